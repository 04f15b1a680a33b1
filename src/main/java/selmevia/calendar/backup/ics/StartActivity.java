/*
 * Entry screen built on AppIntro2: when the permissions in
 * MainActivity.CALENDAR_PERMISSIONS_REQUIRED are already held it goes straight to MainActivity,
 * otherwise it shows one IntroSlide. Pressing Done requests those permissions, and the result goes
 * to AppHelper.onRequestPermissionHandler together with a runnable that opens MainActivity and
 * finishes this screen.
 */
package selmevia.calendar.backup.ics;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;

import com.github.appintro.AppIntro2;
import com.safedk.android.utils.Logger;

public class StartActivity extends AppIntro2 {
    public static final int defaultValue = 0;

    public StartActivity() {
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Checked on every creation, so a user who already granted the permissions never sees the
        // intro.
        if (AppHelper.hasPermissions(this, MainActivity.CALENDAR_PERMISSIONS_REQUIRED)) {
            this.goToMainActivityAndFinish();
        } else {
            Fragment slide = new IntroSlide();
            Bundle args = new Bundle();
            // IntroSlide reads its layout id from this key.
            args.putInt("app_intro_slide", R.layout.app_intro_slide);
            slide.setArguments(args);
            this.addSlide(slide);
            this.setSkipButtonEnabled(false);
            this.setProgressBarVisibility(true);
            // Cleared so the status bar is drawn normally.
            this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }

    }

    @Override
    public void onDonePressed(Fragment currentFragment) {
        super.onDonePressed(currentFragment);
        if (AppHelper.hasPermissions(this, MainActivity.CALENDAR_PERMISSIONS_REQUIRED)) {
            this.goToMainActivityAndFinish();
        } else {
            // Request code 1 must match the check in onRequestPermissionsResult.
            ActivityCompat.requestPermissions(this, MainActivity.CALENDAR_PERMISSIONS_REQUIRED, 1);
        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 1) {
            String permissionString = this.getString(R.string.require_calendar_permission);
            String[] calendarPermissions = MainActivity.CALENDAR_PERMISSIONS_REQUIRED;
            // The handler receives the message text, request code and permissions alongside the
            // runnable that moves on to MainActivity.
            AppHelper.onRequestPermissionHandler(this, new Runnable() {
                public void run() {
                    StartActivity.this.goToMainActivityAndFinish();
                }
            }, permissionString, requestCode, calendarPermissions);
        }

    }

    public final void goToMainActivityAndFinish() {
        Intent goToMain = new Intent();
        goToMain.setClass(this, MainActivity.class);
        safedk_Activity_startActivity_9d898b58165fa4ba0e12c3900a2b8533(this, goToMain);
        // Called both before and after finish with 0, 0 so that neither the opening of
        // MainActivity nor the closing of this screen animates.
        this.overridePendingTransition(0, 0);
        this.finish();
        this.overridePendingTransition(0, 0);
    }

    /**
     * Logs a fixed line, then starts the intent on the activity; a null intent starts nothing.
     */
    public static void safedk_Activity_startActivity_9d898b58165fa4ba0e12c3900a2b8533(Activity activity, Intent intent) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/app/Activity;->startActivity(Landroid/content/Intent;)V");
        if (intent == null) {
            return;
        }
        activity.startActivity(intent);
    }
}
