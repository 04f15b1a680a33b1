// Stand-in for SafeDK's start hook (not served by any registry): there is no SDK monitor to start.
package com.safedk.android.internal;

import android.content.Context;

public class DexBridge {
    public static void appClassOnCreateBefore(Context application) {
    }
}
