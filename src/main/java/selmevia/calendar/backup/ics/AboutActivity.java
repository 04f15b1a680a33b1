package selmevia.calendar.backup.ics;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Paint;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Locale;

public class AboutActivity extends AppCompatActivity
{
    /**
     * Holds the activity itself and is used for asset and string lookups.
     */
    public Context ctx = this;

    public TextView tvVersionName;
    /**
     * Stays empty when the package lookup fails, so the version line still builds.
     */
    public String versionName = "";
    public TextView tvBy;
    public TextView tvLicense;
    public TextView tvPrivacyPolicy;
    public TextView tvEmail;
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        try {
            // Flag 0 asks for no extra package data, because only versionName is read.
            PackageInfo pInfo = this.getPackageManager().getPackageInfo(getPackageName(), 0);
            versionName = pInfo.versionName;
        } catch (Exception e) {
            e.printStackTrace();
            versionName = "";
        }//try

        ActionBar ab = getSupportActionBar();
        // The action bar can be null, depending on the theme, so the home button and title are set
        // only when it exists.
        if (ab != null) {
            ab.setDisplayShowHomeEnabled(true);
            ab.setDisplayHomeAsUpEnabled(true);
            setTitle(getString(R.string.about));
        }//if

        // Must run before the findViewById calls, which return null until the layout is inflated.
        setContentView(R.layout.activity_about);
        tvVersionName = findViewById(R.id.tvVersionName);
        tvBy = findViewById(R.id.tvBy);
        tvLicense = findViewById(R.id.tvLicense);
        tvPrivacyPolicy = findViewById(R.id.tvPrivacyPolicy);
        tvEmail = findViewById(R.id.tvEmail);
        Calendar calendar = Calendar.getInstance();
        int yearNow = calendar.get(Calendar.YEAR);
        tvBy.setText(getString(R.string.copyright_notice, yearNow));

        // screen size in pixels
        DisplayMetrics metrics = new DisplayMetrics();
        // Fills metrics with the default display's size in pixels for the version line.
        getWindowManager().getDefaultDisplay().getMetrics(metrics);

        String language;
        // Each locale part is read in its own try, so one failure blanks only that part.
        try {
            language = Locale.getDefault().getLanguage();
        } catch (Exception e) {
            e.printStackTrace();
            language = "";
        }//try
        String country;
        try {
            // Lowercasing with Locale.US keeps the result the same whatever the device language's
            // case rules are.
            country = Locale.getDefault().getCountry().toLowerCase(Locale.US);
        } catch (Exception e) {
            e.printStackTrace();
            country = "";
        }//try
        String script;
        try {
            script = Locale.getDefault().getScript();
            // The null check keeps the text "null" out of the version line.
            if (script == null) {
                script = "";
            }//if
        } catch (Exception e) {
            e.printStackTrace();
            script = "";
        }//try

        // For example, version 1.2 on a 360x640 dp, 1080x1920 px screen in English, United States,
        // with no script gives "1.2 (360x640dp / 1080x1920px / en-us-)".
        tvVersionName.setText(versionName
                + " ("
                + (getResources().getConfiguration().screenWidthDp + "x" + getResources().getConfiguration().screenHeightDp + "dp")
                + " / "
                + (metrics.widthPixels + "x" + metrics.heightPixels + "px")
                + " / "
                + language + "-" + country + "-" + script
                + ")");

        // license.txt
        String licenseText = "";
        try {
            InputStream is = ctx.getAssets().open("license.txt");

            ByteArrayOutputStream os = new ByteArrayOutputStream();
            try {
                // Copies the asset one byte at a time. A read error keeps the bytes read so far,
                // while a failure to open leaves the text empty.
                for(int b = is.read(); b != -1; b = is.read()) {
                    os.write(b);
                }
                is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            // Decodes the bytes with the platform default charset.
            licenseText = os.toString();

        } catch (IOException e) {
            e.printStackTrace();
            licenseText = "";
        }

        // underline the license link and show the license text on click
        String licenseTitle = ctx.getString(R.string.component_license);
        if (tvLicense != null) {
            // ORing in the flag keeps the paint flags already set.
            tvLicense.setPaintFlags(tvLicense.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        }//if
        // The license text is captured now, so the listener always shows the text read above.
        tvLicense.setOnClickListener(new Util.ShowTextClickListener(ctx, licenseTitle, licenseText, 12));
        Util.setUnderlineLink(tvPrivacyPolicy, ctx.getString(R.string.privacy_policy_url), ctx);

        // show e-mail only where the Play Store is missing or on Huawei devices
        if (tvEmail != null) {
            boolean bAndroidPlayStoreExists = false;
            try {
                // Throws NameNotFoundException when the package is absent, so reaching the next
                // line means it is installed.
                getPackageManager().getPackageInfo("com.android.vending", 0);
                bAndroidPlayStoreExists = true;
            } catch (PackageManager.NameNotFoundException e) {
                bAndroidPlayStoreExists = false;
            }//try
            boolean bHuaweiDev = false;

            try {
                // BRAND is tested first. MANUFACTURER is tested when BRAND is empty or has no
                // match, e.g. BRAND "HONOR" with MANUFACTURER "HUAWEI" sets bHuaweiDev through the
                // manufacturer branch.
                if (Build.BRAND != null && !Build.BRAND.equals("")) {
                    String devInfoInLowerCase = Build.BRAND.toLowerCase(Locale.US);
                    if (devInfoInLowerCase.contains("huawei")
                            || devInfoInLowerCase.contains("emotion")
                            || devInfoInLowerCase.contains("emotion ui")
                            || devInfoInLowerCase.contains("emotionui")
                            || devInfoInLowerCase.contains("emui"))
                    {
                        bHuaweiDev = true;
                    } else if (Build.MANUFACTURER != null && !Build.MANUFACTURER.equals("")) {
                        devInfoInLowerCase = Build.MANUFACTURER.toLowerCase(Locale.US);
                        if (devInfoInLowerCase.contains("huawei")
                                || devInfoInLowerCase.contains("emotion")
                                || devInfoInLowerCase.contains("emotion ui")
                                || devInfoInLowerCase.contains("emotionui")
                                || devInfoInLowerCase.contains("emui"))
                        {
                            bHuaweiDev = true;
                        }
                    }
                } else if (Build.MANUFACTURER != null && !Build.MANUFACTURER.equals("")) {
                    String devInfoInLowerCase = Build.MANUFACTURER.toLowerCase(Locale.US);
                    if (devInfoInLowerCase.contains("huawei")
                            || devInfoInLowerCase.contains("emotion")
                            || devInfoInLowerCase.contains("emotion ui")
                            || devInfoInLowerCase.contains("emotionui")
                            || devInfoInLowerCase.contains("emui"))
                    {
                        bHuaweiDev = true;
                    }//if
                }//if
            } catch(Exception e) {
                // Any exception leaves bHuaweiDev false.
                e.printStackTrace();
            }

            // The Play Store check runs first and the Huawei check then forces the line visible,
            // so a Huawei device with the store installed still shows the e-mail.
            if (bAndroidPlayStoreExists) {
                tvEmail.setVisibility(View.GONE);
            } else {
                tvEmail.setVisibility(View.VISIBLE);
            }//if
            if (bHuaweiDev) {
                tvEmail.setVisibility(View.VISIBLE);
            }//if
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The home id belongs to the up button enabled above. The screen closes, and super
            // still gets the item, so its result is returned.
            case android.R.id.home:
                finish();
            break;
        }//switch

        return super.onOptionsItemSelected(item);
    }
}
