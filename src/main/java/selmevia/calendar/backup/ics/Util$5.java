package selmevia.calendar.backup.ics;

import android.content.Context;
import android.view.View;

/**
 * Shows a long text, such as the licences, in a dialog when its view is clicked.
 */
public class Util$5 implements View.OnClickListener {
    public final Context val$ctx;
    public final String val$title;
    public final String val$text;
    public final int val$textSizeSp;

    public Util$5(Context ctx, String title, String text, int textSizeSp) {
        this.val$ctx = ctx;
        this.val$title = title;
        this.val$text = text;
        this.val$textSizeSp = textSizeSp;
    }

    @Override
    public void onClick(View v) {
        Util.showOkDialog(this.val$ctx, this.val$title, this.val$text, this.val$ctx.getString(R.string.ok), null, this.val$textSizeSp);
    }
}
