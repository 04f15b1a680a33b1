/*
 * Asks for a date of birth in a non-cancelable bottom sheet with month, day and year fields, and
 * stores it once it is valid. showAgeGate wires the listeners: MonthWatcher and DayWatcher move
 * focus forward as digits are typed, YearDoneListener fills missing fields and widens short years
 * on the keyboard's Done, and OkClickListener validates, saves and then runs the ad runnable. The
 * watchers and YearDoneListener share one SetTextStatus, whose bSettingText flag makes the
 * watchers ignore text set by code. The watchers also share one Hashtable holding each field's
 * last text, so deleting can be told apart from typing. Done and OK both check the date through
 * validateAgeInput.
 */
package selmevia.calendar.backup.ics;

import android.app.Activity;
import android.content.Context;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.preference.PreferenceManager;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.textfield.TextInputEditText;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Hashtable;

/**
 * The age gate: a bottom sheet asking for the date of birth.
 */
public class AgeGateHelperUtil {
    /**
     * Checks the month (1-12), the four-digit year (1900 on), the day of that month and that the
     * date is not in the future. On failure the error shows and false returns, so true means all
     * three fields parse as int.
     */
    public static boolean validateAgeInput(Context ctx, TextView tvErrorMessage, TextInputEditText txtMonth, TextInputEditText txtDay, TextInputEditText txtYear) {
        String month = txtMonth.getText().toString().trim();
        String day = txtDay.getText().toString().trim();
        String year = txtYear.getText().toString().trim();
        // 0 means no error so far; Android resource IDs are never 0, so any set errorId marks a
        // failure. Only the first failing check is reported, in the order month, year, day,
        // future.
        int errorId = 0;
        if (month.length() == 0 || month.length() > 2 || !TextUtils.isDigitsOnly(month)
                || Integer.parseInt(month) < 1 || Integer.parseInt(month) > 12) {
            errorId = R.string.age_gate_invalid_month;
        } else if (year.length() != 4 || !TextUtils.isDigitsOnly(year) || Integer.parseInt(year) < 1900) {
            errorId = R.string.age_gate_invalid_year;
        } else {
            // Calendar months are 0-based, so month 3 becomes 2 (March). The day is fixed at 1
            // here only so that getActualMaximum can give that month's length.
            Calendar birthday = new GregorianCalendar(Integer.parseInt(year), Integer.parseInt(month) - 1, 1);
            // The bound follows the month and leap years. For month 2 of 2001 the maximum is 28,
            // so day 29 fails; for 2000 it is 29, so day 29 passes.
            if (day.length() == 0 || day.length() > 2 || !TextUtils.isDigitsOnly(day) || Integer.parseInt(day) < 1
                    || Integer.parseInt(day) > birthday.getActualMaximum(Calendar.DAY_OF_MONTH)) {
                errorId = R.string.age_gate_invalid_day;
            } else {
                birthday.set(Calendar.DAY_OF_MONTH, Integer.parseInt(day));
                // The birthday keeps the constructor's 00:00 time, so today's date is never after
                // now and passes, while tomorrow's date fails.
                if (birthday.after(Calendar.getInstance())) {
                    errorId = R.string.age_gate_future_date;
                }
            }
        }
        if (errorId != 0) {
            tvErrorMessage.setText(ctx.getString(errorId));
            tvErrorMessage.setVisibility(View.VISIBLE);
            return false;
        }
        return true;
    }

    /**
     * Keeps the birthday (ms) and whether the user is outside the EEA.
     */
    public static void saveBirthday(Context ctx, long birthdayMs, boolean bOutsideEEA) {
        // commit() writes synchronously, so the value is on disk before the callers go on to show
        // an ad.
        PreferenceManager.getDefaultSharedPreferences(ctx).edit()
                .putLong("sp_age_check_birthdate_timestamp_num", birthdayMs).commit();
        // The static copy is what AppHelper.IsUserOlderThan reads, so it must be updated along
        // with the preference.
        PrefsUtil.ageCheckBirthdateTimestampNum = birthdayMs;
        ConsentHelper2022.savePreference(ctx, bOutsideEEA);
    }

    /**
     * Shows the non-cancelable sheet; its OK saves the birthday and runs showAdRunnable.
     */
    public static void showAgeGate(Context ctx, boolean bOutsideEEA, Runnable showAdRunnable) {
        BottomSheetDialog bottomSheetDialog = new BottomSheetDialog(ctx);
        bottomSheetDialog.setContentView(R.layout.age_gate_bottom_sheet);
        Toolbar toolbar = bottomSheetDialog.findViewById(R.id.toolbar);
        TextView tvErrorMessage = bottomSheetDialog.findViewById(R.id.tvErrorMessage);
        TextInputEditText txtMonth = bottomSheetDialog.findViewById(R.id.txtMonth);
        TextInputEditText txtDay = bottomSheetDialog.findViewById(R.id.txtDay);
        TextInputEditText txtYear = bottomSheetDialog.findViewById(R.id.txtYear);
        Button btnAgeOk = bottomSheetDialog.findViewById(R.id.btnAgeOk);

        // One status object and one hashtable are shared by all listeners of this sheet, so each
        // showAgeGate call gets its own set.
        SetTextStatus status = new SetTextStatus();
        Hashtable hashChanged = new Hashtable();
        txtMonth.addTextChangedListener(new MonthWatcher(status, hashChanged, txtDay));
        txtDay.addTextChangedListener(new DayWatcher(status, hashChanged, txtYear));
        txtYear.setOnEditorActionListener(new YearDoneListener(tvErrorMessage, txtDay, txtMonth, status, txtYear, btnAgeOk, ctx));
        btnAgeOk.setOnClickListener(new OkClickListener(ctx, toolbar, tvErrorMessage, txtMonth, txtDay, txtYear, bOutsideEEA, showAdRunnable, bottomSheetDialog));

        // Back and outside touches do not close the sheet; only a successful OK dismisses it.
        bottomSheetDialog.setCancelable(false);
        bottomSheetDialog.show();
        txtMonth.requestFocus();
        // The keyboard is requested 300 ms later, after the sheet has been shown and the month
        // field has focus.
        txtMonth.postDelayed(new ShowKeyboardRunnable(ctx), 300);
    }

    /**
     * Moves focus to the day field once the month cannot grow any further. It reads and updates
     * the "txtMonth" entry of the shared hashtable.
     */
    public static class MonthWatcher implements TextWatcher {
        public final SetTextStatus status;
        public final Hashtable hashChanged;
        public final TextInputEditText txtDay;

        public MonthWatcher(SetTextStatus status, Hashtable hashChanged, TextInputEditText txtDay) {
            this.status = status;
            this.hashChanged = hashChanged;
            this.txtDay = txtDay;
        }
        @Override
        public void beforeTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            try {
                // Text set by YearDoneListener, such as a default "01", must not move focus.
                if (this.status.bSettingText) return;
                String _before = this.hashChanged.get("txtMonth") == null ? "" : (String)this.hashChanged.get("txtMonth");
                String _current = s.toString();
                // A shorter text than last time means a deletion. The text is recorded but focus
                // stays put, so backspace does not jump to the next field.
                if( _before.length() > _current.length()) {
                    this.hashChanged.put("txtMonth", s.toString());
                    return;
                } else if (_current.length() == 2) {
                    this.txtDay.requestFocus();
                } else if (_current.length() == 1) {
                    if (TextUtils.isDigitsOnly(s)) {
                        int i = Integer.parseInt(s.toString());
                        // A single digit from 2 to 9 can only be a one-digit month (e.g. "3" is
                        // March), so focus moves on. "0" and "1" wait, because "01" to "12" may
                        // follow.
                        if (i > 1) {
                            this.txtDay.requestFocus();
                        }
                    }
                }
                this.hashChanged.put("txtMonth", s.toString());
            } catch (Exception ex) {ex.printStackTrace();}
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    }

    /**
     * Works like MonthWatcher for the day field, using the "txtDay" entry, and moves focus to the
     * year field.
     */
    public static class DayWatcher implements TextWatcher {
        public final SetTextStatus status;
        public final Hashtable hashChanged;
        public final TextInputEditText txtYear;

        public DayWatcher(SetTextStatus status, Hashtable hashChanged, TextInputEditText txtYear) {
            this.status = status;
            this.hashChanged = hashChanged;
            this.txtYear = txtYear;
        }
        @Override
        public void beforeTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            try {
                if (this.status.bSettingText) return;
                String _before = this.hashChanged.get("txtDay") == null ? "" : (String)this.hashChanged.get("txtDay");
                String _current = s.toString();
                if( _before.length() > _current.length()) {
                    this.hashChanged.put("txtDay", s.toString());
                    return;
                } else if (s.length() == 2) {
                    this.txtYear.requestFocus();
                } else if (s.length() == 1) {
                    if (TextUtils.isDigitsOnly(s)) {
                        int i = Integer.parseInt(s.toString());
                        // No day starts with 4 to 9 and has two digits, so "4" jumps to the year
                        // field. "3" waits for a possible 30 or 31.
                        if (i > 3) {
                            this.txtYear.requestFocus();
                        }
                    }
                }
                this.hashChanged.put("txtDay", s.toString());
            } catch (Exception ex) { ex.printStackTrace(); }
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    }

    /**
     * Runs on the year field's editor actions. On Done it completes the date and shows any error
     * right away.
     */
    public static class YearDoneListener implements TextView.OnEditorActionListener{

        public final TextView tvErrorMessage;
        public final TextInputEditText txtDay;
        public final TextInputEditText txtMonth;
        public final SetTextStatus status;
        public final TextInputEditText txtYear;
        public final Button btnAgeOk;
        public final Context context;

        public YearDoneListener(TextView tvErrorMessage, TextInputEditText txtDay, TextInputEditText txtMonth, SetTextStatus status, TextInputEditText txtYear, Button btnAgeOk, Context context) {
            this.tvErrorMessage = tvErrorMessage;
            this.txtDay = txtDay;
            this.txtMonth = txtMonth;
            this.status = status;
            this.txtYear = txtYear;
            this.btnAgeOk = btnAgeOk;
            this.context = context;
        }
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            // Any editor action first clears an earlier error, so a stale message does not stay
            // beside corrected input.
            this.tvErrorMessage.setVisibility(View.GONE);
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                try {
                    String day = this.txtDay.getText().toString().trim();
                    String month = this.txtMonth.getText().toString().trim();
                    String year = v.getText().toString().trim();
                    if (!TextUtils.isEmpty(year)) {
                        // Empty day and month become "01" only when a year was entered. The flag
                        // is raised around the setText calls so the watchers skip them.
                        this.status.bSettingText = true;
                        if (TextUtils.isEmpty(day)) this.txtDay.setText("01");
                        if (TextUtils.isEmpty(month)) this.txtMonth.setText("01");
                        this.status.bSettingText = false;
                    }
                    if (TextUtils.isDigitsOnly(year) && year.length() > 0) {
                        int y = Integer.parseInt(year);
                        // A two-digit year from 50 to 99 becomes 19xx: "85" becomes "1985". The
                        // cursor goes to the end and focus moves to OK.
                        if (y >= 50 && y < 100) {
                            year = "19" + year;
                            this.txtYear.setText(year);
                            this.txtYear.setSelection(this.txtYear.getText().length());
                            this.btnAgeOk.requestFocus();
                        } else if (y >= 0 && y < 15) {
                            y = 2000 + y;
                            this.txtYear.setText(y+"");
                            this.txtYear.setSelection(this.txtYear.getText().length());
                            this.btnAgeOk.requestFocus();
                        }
                    }
                    // The result is not used here; the call only shows the error message early. OK
                    // validates again.
                    AgeGateHelperUtil.validateAgeInput(this.context, this.tvErrorMessage, this.txtMonth, this.txtDay, this.txtYear);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
            // The action is never reported as consumed, so the keyboard's default handling of the
            // action still takes place.
            return false;
        }
    }

    /**
     * Handles OK: validates the fields, stores the birthday as local midnight, runs the ad
     * runnable, then closes the sheet.
     */
    public static class OkClickListener implements View.OnClickListener{
        public final Context context;
        public final Toolbar toolbar;
        public final TextView tvErrorMessage;
        public final TextInputEditText txtMonth;
        public final TextInputEditText txtDay;
        public final TextInputEditText txtYear;
        public final boolean bOutsideEEA;
        public final Runnable showAdRunnable;
        public final BottomSheetDialog bottomSheetDialog;

        public OkClickListener(Context context, Toolbar toolbar, TextView tvErrorMessage, TextInputEditText txtMonth, TextInputEditText txtDay, TextInputEditText txtYear, boolean bOutsideEEA, Runnable showAdRunnable, BottomSheetDialog bottomSheetDialog) {
            this.context = context;
            this.toolbar = toolbar;
            this.tvErrorMessage = tvErrorMessage;
            this.txtMonth = txtMonth;
            this.txtDay = txtDay;
            this.txtYear = txtYear;
            this.bOutsideEEA = bOutsideEEA;
            this.showAdRunnable = showAdRunnable;
            this.bottomSheetDialog = bottomSheetDialog;
        }

        @Override
        public void onClick(View view) {
            try {
                // The toolbar shows only in portrait.
                if (! Util.IsPortrait(this.context)) {
                    this.toolbar.setVisibility(View.GONE);
                } else {
                    this.toolbar.setVisibility(View.VISIBLE);
                }
                this.tvErrorMessage.setVisibility(View.GONE);
                // On failure validateAgeInput has already shown the message, and the sheet stays
                // open for correction.
                boolean bValid = AgeGateHelperUtil.validateAgeInput(this.context, this.tvErrorMessage, this.txtMonth, this.txtDay, this.txtYear);
                if (!bValid) {
                    return;
                }
                String day = this.txtDay.getText().toString().trim();
                String month = this.txtMonth.getText().toString().trim();
                String year = this.txtYear.getText().toString().trim();
                Calendar calendar = Calendar.getInstance();
                // The saved time is local midnight.
                calendar.set(Calendar.HOUR_OF_DAY, 0);
                calendar.set(Calendar.MINUTE, 0);
                calendar.set(Calendar.SECOND, 0);
                calendar.set(Calendar.MILLISECOND, 0);
                // The fields come from input that has just passed validation, so parseInt
                // succeeds. Calendar resolves the three fields together when the time is read, so
                // 29 February 2000 comes out as that date.
                calendar.set(Calendar.DAY_OF_MONTH, Integer.parseInt(day));
                calendar.set(Calendar.MONTH, Integer.parseInt(month) - 1);
                calendar.set(Calendar.YEAR, Integer.parseInt(year));
                long result = calendar.getTimeInMillis();
                AgeGateHelperUtil.saveBirthday(this.context, result, this.bOutsideEEA);
                // The ad runs only while the context is an AppCompatActivity that is not
                // finishing. Any other context still saves the birthday but shows no ad.
                if (this.showAdRunnable != null && this.context != null &&
                        this.context instanceof AppCompatActivity &&
                        !((AppCompatActivity)this.context).isFinishing()) {
                    this.showAdRunnable.run();
                }
                // An exception thrown before this line is printed and leaves the sheet open.
                this.bottomSheetDialog.dismiss();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Opens the soft keyboard for the month field after the delay set in showAgeGate.
     */
    public static class ShowKeyboardRunnable implements Runnable {

        public final Context context;

        public ShowKeyboardRunnable(Context context) {
            this.context = context;
        }

        @Override
        public void run() {
            try {
                // Only an Activity that is not finishing gets the keyboard. Any other context type
                // does nothing.
                if (this.context instanceof Activity && !((Activity)this.context).isFinishing()) {
                    if (this.context != null) {
                        try {
                            InputMethodManager imm = (InputMethodManager) this.context.getSystemService(Context.INPUT_METHOD_SERVICE);
                            // SHOW_FORCED toggles the keyboard open.
                            imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }
}
