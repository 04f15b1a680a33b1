package selmevia.calendar.backup.ics;

import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;

import com.google.android.material.textfield.TextInputEditText;

import java.util.Hashtable;

/**
 * Day-field counterpart of the month watcher. It advances to the year field and records the last
 * text under "txtDay".
 */
public class AgeGateHelperUtil$2 implements TextWatcher {
    public final SetTextStatus val$status;
    public final Hashtable val$hashChanged;
    public final TextInputEditText val$txtYear;

    public AgeGateHelperUtil$2(SetTextStatus setTextStatus, Hashtable hashtable, TextInputEditText textInputEditText) {
        this.val$status = setTextStatus;
        this.val$hashChanged = hashtable;
        this.val$txtYear = textInputEditText;
    }
    @Override
    public void beforeTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        try {
            if (this.val$status.bSettingText) return;
            String _before = this.val$hashChanged.get("txtDay") == null ? "" : (String)this.val$hashChanged.get("txtDay");
            String _current = s.toString();
            // Deletions only update the record, so focus stays put while erasing.
            if( _before.length() > _current.length()) {
                this.val$hashChanged.put("txtDay", s.toString());
                return;
            } else if (s.length() == 2) {
                this.val$txtYear.requestFocus();
            } else if (s.length() == 1) {
                if (TextUtils.isDigitsOnly(s)) {
                    int i = Integer.parseInt(s.toString());
                    // A single digit 4 to 9 cannot begin a two-digit day, e.g. "5". Digits 0 to 3
                    // wait for the second digit.
                    if (i > 3) {
                        this.val$txtYear.requestFocus();
                    }
                }
            }
            this.val$hashChanged.put("txtDay", s.toString());
        } catch (Exception ex) { ex.printStackTrace(); }
    }

    @Override
    public void afterTextChanged(Editable s) {
    }
}
