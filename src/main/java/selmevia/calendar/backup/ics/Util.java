package selmevia.calendar.backup.ics;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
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
import android.widget.DatePicker;
import android.widget.TextView;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import selmevia.calendar.backup.ics.ui.CalendarData;

/**
 * Static helpers shared by the screens.
 */
public class Util {
    /**
     * Local midnight of the same year, month and day as the UTC instant, as all-day events are
     * stored at UTC midnight.
     */
    public static Calendar convertUtcCalendarToLocalCalendar4Allday(long utcMs) {
        Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        utc.setTimeInMillis(utcMs);
        Calendar cal = Calendar.getInstance();
        cal.clear();
        cal.set(utc.get(Calendar.YEAR), utc.get(Calendar.MONTH), utc.get(Calendar.DAY_OF_MONTH));
        return cal;
    }

    /**
     * The calendar's display name, or a "no name" text for a calendar created with an empty one.
     */
    public static String calendarNameLookup(Context ctx, CalendarData data) {
        return TextUtils.isEmpty(data.CALENDAR_DISPLAY_NAME) ? ctx.getString(R.string.no_calendar_name) : data.CALENDAR_DISPLAY_NAME;
    }

    /**
     * A label for the account type: local, Google or Exchange, else the type itself ("" when
     * unknown, which hides its row).
     */
    public static String calendarTypeLookup(Context ctx, CalendarData data) {
        String type = data.ACCOUNT_TYPE == null ? "" : data.ACCOUNT_TYPE;
        if (data.isLocalAccount()) {
            return ctx.getString(R.string.account_type_local);
        } else if (type.equals("com.google")) {
            return ctx.getString(R.string.account_type_google);
        } else if (type.toLowerCase(Locale.US).contains("exchange")) {
            return ctx.getString(R.string.account_type_exchange);
        }
        return type;
    }

    /**
     * The colour made opaque, so a colour of 0 shows as black.
     */
    public static int getDisplayColorFromColor(int color) {
        return 0xFF000000 | color;
    }

    /**
     * The name without the characters a file name cannot hold; "calendar" when it is empty.
     */
    public static String getSuggestedFileName(String calendarDisplayName) {
        if (calendarDisplayName == null || calendarDisplayName.trim().isEmpty()) {
            return "calendar";
        }
        return calendarDisplayName.trim().replaceAll("[\\\\/:*?\"<>|]", "_");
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

    /**
     * An android.app.AlertDialog with the items as single choices, item 0 checked; the listeners
     * read the choice from its list view.
     */
    public static void showOkCancelDialogWithSingleChoice(Context ctx, String title, String okLabel, String cancelLabel,
                                                          DialogInterface.OnClickListener okListener, DialogInterface.OnClickListener cancelListener, String[] items) {
        new AlertDialog.Builder(ctx)
                .setTitle(title)
                .setSingleChoiceItems(items, 0, null)
                .setPositiveButton(okLabel, okListener)
                .setNegativeButton(cancelLabel, cancelListener)
                .show();
    }

    /**
     * The view with an OK and a Cancel button, each running its runnable.
     */
    public static void showOkCancelDialogWithView(Context ctx, String title, String okLabel, String cancelLabel,
                                                  final Runnable okRunnable, final Runnable cancelRunnable, View view) {
        new AlertDialog.Builder(ctx)
                .setTitle(title)
                .setView(view)
                .setPositiveButton(okLabel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        okRunnable.run();
                    }
                })
                .setNegativeButton(cancelLabel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        cancelRunnable.run();
                    }
                })
                .show();
    }

    /**
     * A date picker on the range's start or end; the picked day (from its first or to its last
     * second) goes back into the range, both dates are shown again and okRunnable runs.
     */
    public static void showSearchDatetimePicker(final Context ctx, final DurationInfo range, final boolean bStart, final TextView tvStart, final TextView tvEnd, final Runnable okRunnable) {
        final Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(bStart ? range.startTime : range.endTime);
        new DatePickerDialog(ctx, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                cal.set(year, month, dayOfMonth, bStart ? 0 : 23, bStart ? 0 : 59, bStart ? 0 : 59);
                if (bStart) {
                    range.startTime = cal.getTimeInMillis();
                } else {
                    range.endTime = cal.getTimeInMillis();
                }
                tvStart.setText(formatDateOnlyWithYear(ctx, range.startTime));
                tvEnd.setText(formatDateOnlyWithYear(ctx, range.endTime));
                okRunnable.run();
            }
        }, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH)).show();
    }

    /**
     * The date with its year and no time: the 年月日 format for Chinese and Japanese, else the
     * system date format.
     */
    public static String formatDateOnlyWithYear(Context ctx, long ms) {
        MainActivity.initDateFormat(ctx, false);
        if (PrefsUtil.bChineseLocale || PrefsUtil.bJapaneseLocale) {
            return MainActivity.chineseSysDateNoTimeFormat.format(new Date(ms));
        }
        return MainActivity.sysDateFormat.format(new Date(ms));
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
        TextView tvMessage = dialog.findViewById(android.R.id.message);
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

    /**
     * Shows a long text, such as the licences, in a dialog when its view is clicked.
     */
    public static class ShowTextClickListener implements View.OnClickListener {
        public final Context ctx;
        public final String title;
        public final String text;
        public final int textSizeSp;

        public ShowTextClickListener(Context ctx, String title, String text, int textSizeSp) {
            this.ctx = ctx;
            this.title = title;
            this.text = text;
            this.textSizeSp = textSizeSp;
        }

        @Override
        public void onClick(View v) {
            Util.showOkDialog(this.ctx, this.title, this.text, this.ctx.getString(R.string.ok), null, this.textSizeSp);
        }
    }
}
