package selmevia.calendar.backup.ics;

import android.content.Context;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.TextView;

import com.google.android.material.textfield.TextInputEditText;

/**
 * Handles the Done action on the year field. It fills missing day or month, expands a two-digit
 * year and then validates.
 */
public class AgeGateHelperUtil$3 implements TextView.OnEditorActionListener{

    public final TextView val$tvErrorMessage;
    public final TextInputEditText val$txtDay;
    public final TextInputEditText val$txtMonth;
    public final SetTextStatus val$status;
    public final TextInputEditText val$txtYear;
    public final Button val$btnAgeOk;
    public final Context val$context;

    public AgeGateHelperUtil$3(TextView textView, TextInputEditText textInputEditText, TextInputEditText textInputEditText2, SetTextStatus setTextStatus, TextInputEditText textInputEditText3, Button button, Context context) {
        this.val$tvErrorMessage = textView;
        this.val$txtDay = textInputEditText;
        this.val$txtMonth = textInputEditText2;
        this.val$status = setTextStatus;
        this.val$txtYear = textInputEditText3;
        this.val$btnAgeOk = button;
        this.val$context = context;
    }
    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // The error is hidden on every editor action. Only the validation call below can show it
        // again.
        this.val$tvErrorMessage.setVisibility(View.GONE);
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            try {
                String day = this.val$txtDay.getText().toString().trim();
                String month = this.val$txtMonth.getText().toString().trim();
                String year = v.getText().toString().trim();
                if (!TextUtils.isEmpty(year)) {
                    // Watchers that check bSettingText skip these writes, so filling in "01" does
                    // not move focus.
                    this.val$status.bSettingText = true;
                    if (TextUtils.isEmpty(day)) this.val$txtDay.setText("01");
                    if (TextUtils.isEmpty(month)) this.val$txtMonth.setText("01");
                    this.val$status.bSettingText = false;
                }
                if (TextUtils.isDigitsOnly(year) && year.length() > 0) {
                    int y = Integer.parseInt(year);
                    // Short years are expanded: 50 to 99 become 19xx ("85" becomes 1985), and 0 to
                    // 14 become 20xx ("07" becomes 2007). 15 to 49 are left as typed for
                    // validation.
                    if (y >= 50 && y < 100) {
                        year = "19" + year;
                        this.val$txtYear.setText(year);
                        // setText leaves the cursor at the start, so it is moved to the end of the
                        // new text.
                        this.val$txtYear.setSelection(this.val$txtYear.getText().length());
                        this.val$btnAgeOk.requestFocus();
                    } else if (y >= 0 && y < 15) {
                        y = 2000 + y;
                        this.val$txtYear.setText(y+"");
                        this.val$txtYear.setSelection(this.val$txtYear.getText().length());
                        this.val$btnAgeOk.requestFocus();
                    }
                }
                AgeGateHelperUtil.validateAgeInput(this.val$context, this.val$tvErrorMessage, this.val$txtMonth, this.val$txtDay, this.val$txtYear);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        // Returning false lets the IME's default handling of the action run as well.
        return false;
    }
}
