package selmevia.calendar.backup.ics;

import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;

import com.google.android.material.textfield.TextInputEditText;

import java.util.Hashtable;

/**
 * Watches the month field. It moves focus to the day field once the month is complete and records
 * the last text under "txtMonth" to tell typing from deleting.
 */
public class AgeGateHelperUtil$1 implements TextWatcher {
    public final SetTextStatus val$status;
    public final Hashtable val$hashChanged;
    public final TextInputEditText val$txtDay;

    public AgeGateHelperUtil$1(SetTextStatus setTextStatus, Hashtable hashtable, TextInputEditText textInputEditText) {
        this.val$status = setTextStatus;
        this.val$hashChanged = hashtable;
        this.val$txtDay = textInputEditText;
    }
    @Override
    public void beforeTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        try {
            // Text written by code while bSettingText is set must not move focus.
            if (this.val$status.bSettingText) return;
            String _before = this.val$hashChanged.get("txtMonth") == null ? "" : (String)this.val$hashChanged.get("txtMonth");
            String _current = s.toString();
            // When the text got shorter (a deletion), only record it, so backspacing never jumps
            // to the day field.
            if( _before.length() > _current.length()) {
                this.val$hashChanged.put("txtMonth", s.toString());
                return;
            } else if (_current.length() == 2) {
                this.val$txtDay.requestFocus();
            } else if (_current.length() == 1) {
                if (TextUtils.isDigitsOnly(s)) {
                    int i = Integer.parseInt(s.toString());
                    // A single digit 2 to 9 cannot begin a two-digit month, so "3" is already
                    // complete. "0" and "1" wait for a second digit.
                    if (i > 1) {
                        this.val$txtDay.requestFocus();
                    }
                }
            }
            this.val$hashChanged.put("txtMonth", s.toString());
        } catch (Exception ex) {ex.printStackTrace();}
    }

    @Override
    public void afterTextChanged(Editable s) {
    }
}
