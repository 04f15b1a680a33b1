/*
 * Runs the app's first start in one test method, building each activity by hand from the intent
 * the one before recorded, since Robolectric records started activities without launching them.
 * Each screen goes through save, which idles the main looper, draws the view tree into a PNG and
 * prints the visible texts that collectTexts gathers depth-first. click searches the same tree for
 * an exact label.
 */
package selmevia.calendar.backup.ics;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.providers.calendar.CalendarProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app as the launcher and the user would, on Robolectric's device: registers the
 * calendar provider stand-in, opens StartActivity, presses Done, grants the calendar permissions
 * when the app asks, and saves a PNG of each screen (and of a dialog the main screen opens) under
 * target/screens/ while printing its texts.
 * Run it with the README's start command; surefire's default includes leave it out of the tests.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h780dp-xhdpi")
public class StartApp {
    @Test
    public void start() throws Exception {
        // Registered before any activity is built, so calendar queries from the activities reach
        // the in-memory provider.
        Robolectric.setupContentProvider(CalendarProvider.class, "com.android.calendar");
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        // setup() takes the activity through create, start and resume and makes it visible, so its
        // decor view is attached and measured before it is drawn.
        StartActivity start = Robolectric.buildActivity(StartActivity.class, launch).setup().get();
        save(start, "1-intro");

        // If no view reads exactly DONE, the click reports false unchecked and the next line finds
        // no recorded request.
        click(start.getWindow().getDecorView(), "DONE");
        String[] asked = Shadows.shadowOf(start).getLastRequestedPermission().requestedPermissions;
        Shadows.shadowOf(start.getApplication()).grantPermissions(asked);
        // Robolectric neither grants nor calls back on its own, so the permissions are granted on
        // the application's shadow and the callback is called by hand with request code 1 and two
        // results of 0 (PERMISSION_GRANTED), one per expected permission.
        start.onRequestPermissionsResult(1, asked, new int[]{0, 0});

        Intent next = Shadows.shadowOf(start).getNextStartedActivity();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        save(main, "2-main-export");
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            // The dialog has its own window, outside the activity's decor view, so it is drawn
            // from the dialog's decor view.
            save(dialog.getWindow().getDecorView(), "2-main-dialog", "dialog");
            dialog.dismiss();
        }
        int[] tabs = {R.id.navigation_import, R.id.navigation_manage, R.id.navigation_help};
        String[] names = {"3-main-import", "4-main-manage", "5-main-help"};
        for (int i = 0; i < tabs.length; i++) {
            // Selecting by id runs the bottom navigation's listener as a tap would; tabs and names
            // are paired by index.
            main.navView.setSelectedItemId(tabs[i]);
            save(main, names[i]);
        }
    }

    private static void save(Activity activity, String name) throws Exception {
        save(activity.getWindow().getDecorView(), name, activity.getTitle());
    }

    private static void save(View root, String name, CharSequence title) throws Exception {
        ShadowLooper.idleMainLooper();
        // Bitmap.createBitmap throws for a width or height of 0, so the root must be laid out by
        // now.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target/screens/" + name + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        StringBuilder texts = new StringBuilder();
        collectTexts(root, texts);
        System.out.println("== " + file + " (" + title + ")" + texts);
    }

    private static void collectTexts(View view, StringBuilder texts) {
        // An invisible or gone view is skipped along with all its children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.append("\n  ").append(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    private static boolean click(View view, String text) {
        // Matching is exact and case-sensitive, and a Button is a TextView, so buttons match by
        // label. When performClick returns false because no listener is set, the search goes on
        // with later views.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view.performClick();
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (click(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }
}
