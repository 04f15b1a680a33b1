#!/usr/bin/env bash
# Run by Maven (generate-sources): unpacks the AARs that target/aars holds, puts their classes in
# target/classes, and makes R.java and target/resources.ap_ with Debian's aapt (v1, API 29).
set -eu
cd "$(dirname "$0")"
T=target
rm -rf $T/aar $T/generated-sources/r
mkdir -p $T/aar $T/classes $T/generated-sources/r
packages=()
resdirs=()
for f in $T/aars/*.aar; do
    d=$T/aar/$(basename "$f" .aar)
    unzip -q -o "$f" -d "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
        [ -f "$j" ] && unzip -q -o "$j" -d $T/classes
    done
    packages+=("$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | cut -d'"' -f2)")
    if [ -d "$d/res" ]; then
        # What aapt v1 can't read: folders for API 30 and up, <id> tags, forward "@id/" references,
        # format= on android: attributes of a styleable, and percentages as dimensions.
        rm -rf "$d"/res/*-v3[0-9]*
        find "$d/res" -name '*.xml' -exec sed -i -E \
            -e 's/<id name=/<item type="id" name=/g' \
            -e 's/"@id\//"@+id\//g' \
            -e 's/<attr format="[^"]*" name="android:/<attr name="android:/g' \
            -e 's/<dimen name="([^"]*)">([0-9.]+%)<\/dimen>/<item name="\1" type="fraction">\2<\/item>/g' {} +
        for n in $(grep -rhoE '<item name="[^"]*" type="fraction">' "$d/res" | cut -d'"' -f2); do
            find "$d/res" -name '*.xml' -exec sed -i "s/@dimen\/$n\b/@fraction\/$n/g" {} +
        done
        resdirs+=(-S "$d/res")
    fi
done
aapt package -f --auto-add-overlay \
    -M src/main/AndroidManifest.xml -S src/main/res "${resdirs[@]}" -A src/main/assets \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J $T/generated-sources/r -F $T/resources.ap_
# Debian's aapt writes R.java to the -J folder itself and every --extra-packages R to that one
# file, so the app's R is moved to its package, and each library's R is the app's under the
# library's package.
R=$T/generated-sources/r/selmevia/calendar/backup/ics/R.java
mkdir -p "$(dirname "$R")"
mv $T/generated-sources/r/R.java "$R"
for p in $(printf '%s\n' "${packages[@]}" | sort -u); do
    out=$T/generated-sources/r/${p//.//}/R.java
    [ -f "$out" ] && continue
    mkdir -p "$(dirname "$out")"
    sed "s/^package .*;/package $p;/" "$R" > "$out"
done
