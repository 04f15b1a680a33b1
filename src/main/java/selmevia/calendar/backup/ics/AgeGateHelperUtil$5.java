package selmevia.calendar.backup.ics;

import android.app.Activity;
import android.content.Context;
import android.view.inputmethod.InputMethodManager;

public class AgeGateHelperUtil$5 implements Runnable {

    public final Context val$context;

    public AgeGateHelperUtil$5(Context context) {
        this.val$context = context;
    }

    @Override
    public void run() {
        try {
            // Only a non-finishing activity gets the keyboard. toggleSoftInput toggles, so calling
            // it while the keyboard is visible hides it.
            if (this.val$context instanceof Activity && !((Activity)this.val$context).isFinishing()) {
                if (this.val$context != null) {
                    try {
                        InputMethodManager imm = (InputMethodManager) this.val$context.getSystemService(Context.INPUT_METHOD_SERVICE);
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
