package selmevia.calendar.backup.ics;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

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
        int errorId = 0;
        if (month.length() == 0 || month.length() > 2 || !TextUtils.isDigitsOnly(month)
                || Integer.parseInt(month) < 1 || Integer.parseInt(month) > 12) {
            errorId = R.string.age_gate_invalid_month;
        } else if (year.length() != 4 || !TextUtils.isDigitsOnly(year) || Integer.parseInt(year) < 1900) {
            errorId = R.string.age_gate_invalid_year;
        } else {
            Calendar birthday = new GregorianCalendar(Integer.parseInt(year), Integer.parseInt(month) - 1, 1);
            if (day.length() == 0 || day.length() > 2 || !TextUtils.isDigitsOnly(day) || Integer.parseInt(day) < 1
                    || Integer.parseInt(day) > birthday.getActualMaximum(Calendar.DAY_OF_MONTH)) {
                errorId = R.string.age_gate_invalid_day;
            } else {
                birthday.set(Calendar.DAY_OF_MONTH, Integer.parseInt(day));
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
        PreferenceManager.getDefaultSharedPreferences(ctx).edit()
                .putLong("sp_age_check_birthdate_timestamp_num", birthdayMs).commit();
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

        SetTextStatus status = new SetTextStatus();
        Hashtable hashChanged = new Hashtable();
        txtMonth.addTextChangedListener(new AgeGateHelperUtil$1(status, hashChanged, txtDay));
        txtDay.addTextChangedListener(new AgeGateHelperUtil$2(status, hashChanged, txtYear));
        txtYear.setOnEditorActionListener(new AgeGateHelperUtil$3(tvErrorMessage, txtDay, txtMonth, status, txtYear, btnAgeOk, ctx));
        btnAgeOk.setOnClickListener(new AgeGateHelperUtil$4(ctx, toolbar, tvErrorMessage, txtMonth, txtDay, txtYear, bOutsideEEA, showAdRunnable, bottomSheetDialog));

        bottomSheetDialog.setCancelable(false);
        bottomSheetDialog.show();
        txtMonth.requestFocus();
        txtMonth.postDelayed(new AgeGateHelperUtil$5(ctx), 300);
    }
}
