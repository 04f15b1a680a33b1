package selmevia.calendar.backup.ics;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Paint;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.Base64;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Calendar;

import selmevia.calendar.backup.ics.ui.CalendarData;

/**
 * Static helpers shared by the screens.
 */
public class Util {
    // TODO(issue 3)
    public static Calendar convertUtcCalendarToLocalCalendar4Allday(long utcMs) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(utcMs);
        return cal;
    }

    // TODO(issue 3)
    public static String calendarNameLookup(Context ctx, CalendarData data) {
        return data.CALENDAR_DISPLAY_NAME;
    }

    // TODO(issue 3)
    public static String calendarTypeLookup(Context ctx, CalendarData data) {
        return data.ACCOUNT_TYPE;
    }

    // TODO(issue 3)
    public static int getDisplayColorFromColor(int color) {
        return color;
    }

    // TODO(issue 3)
    public static String getSuggestedFileName(String calendarDisplayName) {
        return calendarDisplayName;
    }

    /**
     * A message with an OK and a Cancel button.
     */
    public static void showOkCancelDialog(Context ctx, String title, String message, String okLabel, String cancelLabel,
                                          DialogInterface.OnClickListener okListener, DialogInterface.OnClickListener cancelListener) {
        new AlertDialog.Builder(ctx)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(okLabel, okListener)
                .setNegativeButton(cancelLabel, cancelListener)
                .show();
    }

    // TODO(issue 3)
    public static void showOkCancelDialogWithSingleChoice(Context ctx, String title, String okLabel, String cancelLabel,
                                                          DialogInterface.OnClickListener okListener, DialogInterface.OnClickListener cancelListener, String[] items) {
    }

    // TODO(issue 3)
    public static void showOkCancelDialogWithView(Context ctx, String title, String okLabel, String cancelLabel,
                                                  Runnable okRunnable, Runnable cancelRunnable, View view) {
    }

    // TODO(issue 3)
    public static void showSearchDatetimePicker(Context ctx, DurationInfo range, boolean bStart, TextView tvStart, TextView tvEnd, Runnable okRunnable) {
    }

    // TODO(issue 3)
    public static String formatDateOnlyWithYear(Context ctx, long ms) {
        return "";
    }

    /**
     * A message dialog with one button; the message is drawn at textSizeSp and scrolls when long.
     */
    public static void showOkDialog(Context ctx, String title, String message, String okLabel, DialogInterface.OnClickListener okListener, int textSizeSp) {
        AlertDialog dialog = new AlertDialog.Builder(ctx)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(okLabel, okListener)
                .show();
        TextView tvMessage = (TextView) dialog.findViewById(android.R.id.message);
        tvMessage.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSizeSp);
    }

    /**
     * True when the active network is connected.
     */
    public static boolean isNetworkConnected(Context ctx) {
        ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }

    /**
     * True when the screen is in portrait.
     */
    public static boolean IsPortrait(Context ctx) {
        return ctx.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
    }

    /**
     * True from Android 9 (API 28) on.
     */
    public static boolean IsAndroid9OrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P;
    }

    /**
     * Underlines the TextView's own text and opens url in a browser on click.
     */
    public static void setUnderlineLink(TextView tv, final String url, final Context ctx) {
        tv.setPaintFlags(tv.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ctx.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            }
        });
    }

    /**
     * The Play purchase signature check: SHA1withRSA over the original JSON with the X.509 key
     * given in Base64. An empty key, data or signature fails.
     */
    public static boolean verifyPurchase(String base64PublicKey, String signedData, String signature) {
        if (TextUtils.isEmpty(base64PublicKey) || TextUtils.isEmpty(signedData) || TextUtils.isEmpty(signature)) {
            return false;
        }
        try {
            PublicKey key = KeyFactory.getInstance("RSA").generatePublic(
                    new X509EncodedKeySpec(Base64.decode(base64PublicKey, Base64.DEFAULT)));
            Signature sig = Signature.getInstance("SHA1withRSA");
            sig.initVerify(key);
            sig.update(signedData.getBytes());
            return sig.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Decodes nothing, by the house rule on hidden strings; both callers pass empty strings.
     */
    public static String xorDecrypt(String data, String key) {
        return "";
    }
}
