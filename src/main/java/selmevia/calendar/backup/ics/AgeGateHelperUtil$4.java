package selmevia.calendar.backup.ics;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.textfield.TextInputEditText;

import java.util.Calendar;

/**
 * OK button handler. It validates the date, saves the birthday, runs the ad callback and closes
 * the sheet.
 */
public class AgeGateHelperUtil$4 implements View.OnClickListener{
    public final Context val$context;
    public final Toolbar val$toolbar;
    public final TextView val$tvErrorMessage;
    public final TextInputEditText val$txtMonth;
    public final TextInputEditText val$txtDay;
    public final TextInputEditText val$txtYear;
    public final boolean val$bOutsideEEA;
    public final Runnable val$showAdRunnable;
    public final BottomSheetDialog val$bottomSheetDialog;

    public AgeGateHelperUtil$4(Context context, Toolbar toolbar, TextView textView, TextInputEditText textInputEditText, TextInputEditText textInputEditText2, TextInputEditText textInputEditText3, boolean z, Runnable runnable, BottomSheetDialog bottomSheetDialog) {
        this.val$context = context;
        this.val$toolbar = toolbar;
        this.val$tvErrorMessage = textView;
        this.val$txtMonth = textInputEditText;
        this.val$txtDay = textInputEditText2;
        this.val$txtYear = textInputEditText3;
        this.val$bOutsideEEA = z;
        this.val$showAdRunnable = runnable;
        this.val$bottomSheetDialog = bottomSheetDialog;
    }

    @Override
    public void onClick(View view) {
        try {
            // The toolbar is hidden in landscape and shown in portrait.
            if (! Util.IsPortrait(this.val$context)) {
                this.val$toolbar.setVisibility(View.GONE);
            } else {
                this.val$toolbar.setVisibility(View.VISIBLE);
            }
            this.val$tvErrorMessage.setVisibility(View.GONE);
            boolean bValid = AgeGateHelperUtil.validateAgeInput(this.val$context, this.val$tvErrorMessage, this.val$txtMonth, this.val$txtDay, this.val$txtYear);
            // Invalid input returns early and leaves the sheet open.
            if (!bValid) {
                return;
            }
            String day = this.val$txtDay.getText().toString().trim();
            String month = this.val$txtMonth.getText().toString().trim();
            String year = this.val$txtYear.getText().toString().trim();
            Calendar calendar = Calendar.getInstance();
            // Fields 11 to 14 are hour of day, minute, second and millisecond, so the saved time
            // is local midnight.
            calendar.set(11, 0);
            calendar.set(12, 0);
            calendar.set(13, 0);
            calendar.set(14, 0);
            calendar.set(5, Integer.parseInt(day));
            // Calendar months are zero-based: "03" is stored as 2 (March).
            calendar.set(2, Integer.parseInt(month) - 1);
            calendar.set(1, Integer.parseInt(year));
            long result = calendar.getTimeInMillis();
            AgeGateHelperUtil.saveBirthday(this.val$context, result, this.val$bOutsideEEA);
            // The ad callback runs only for a live, non-finishing activity. The sheet is dismissed
            // either way.
            if (this.val$showAdRunnable != null && this.val$context != null &&
                    this.val$context instanceof AppCompatActivity &&
                    !((AppCompatActivity)this.val$context).isFinishing()) {
                this.val$showAdRunnable.run();
            }
            this.val$bottomSheetDialog.dismiss();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
