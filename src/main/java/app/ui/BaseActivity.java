/*
 * Base activity that themes each screen and turns the Back key into two gestures. A short press
 * goes back on key up. Holding Back past the long-press point opens an exit confirmation. The
 * shared exiting flag stops key up from also going back after that dialog has been shown. At
 * attach time, TV-like or large touchless displays get their density rescaled to a 1280x720
 * baseline.
 */
package app.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.ViewConfiguration;

import java.io.File;

import app.player.UiRunnable;

public abstract class BaseActivity extends Activity {
    /**
     * Set by onKeyLongPress once the exit dialog is opened; cleared on each fresh Back press and
     * after every Back key up.
     */
    public boolean exiting;
    public final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Posted on the first Back press and cancelled by key up, long press or destroy, so through
     * the handler it runs only if Back stays held past the long-press timeout.
     */
    public final UiRunnable longPressTask = new UiRunnable(8, this);

    public final void showExitDialog() {
        // The Exit button's listener uses action 0, which calls finishAffinity on this activity;
        // Cancel has no listener.
        AppUi.styleDialog(AppUi.newDialogBuilder(this).setTitle("Exit Nova View?").setMessage("Are you sure you want to close the app?").setNegativeButton("Cancel", null).setPositiveButton("Exit", new DialogClickListener2(0, this)).create());
    }

    @Override
    public void onResume() {
        super.onResume();
        AppUi.applySystemBarColors(this);
    }

    @Override
    public final boolean onKeyDown(int keyCode, KeyEvent keyEvent) {
        if (keyCode != KeyEvent.KEYCODE_BACK) {
            return super.onKeyDown(keyCode, keyEvent);
        }
        if (keyEvent.getRepeatCount() == 0) {
            this.exiting = false;
            keyEvent.startTracking();
            this.handler.postDelayed(this.longPressTask, (long) ViewConfiguration.getLongPressTimeout());
        } else if (keyEvent.isLongPress() && !this.exiting) {
            this.handler.removeCallbacks(this.longPressTask);
            this.longPressTask.run();
        }
        // Back is consumed in every path, so Activity's default key-down handling for it is
        // skipped.
        return true;
    }

    @Override
    public void onActivityResult(int i, int i2, Intent intent) {
        super.onActivityResult(i, i2, intent);
        if (i == 7401) {
            // On RESULT_OK (-1) AppUi.deleteDownloadedApk runs; any other result checks whether
            // files/update/novaview.apk is still present.
            if (i2 == -1) {
                AppUi.deleteDownloadedApk(this);
                return;
            }
            File file = new File(new File(getFilesDir(), "update"), "novaview.apk");
            if (file.isFile()) {
                // When the file remains, the Install button's listener is given that file.
                AppUi.styleDialog(AppUi.newDialogBuilder(this).setTitle("Update ready to install").setMessage("Installation did not complete. The verified download is still ready; you can open the installer again without downloading it again.").setNegativeButton("Close", null).setPositiveButton("Install", new DialogClickListener3(this, file, 0)).create());
                return;
            }
            AppUi.showInfoDialog(this, "Update not installed", "The installer returned without completing the update. Please check for the update again.");
        }
    }

    @Override
    public final boolean onKeyLongPress(int keyCode, KeyEvent keyEvent) {
        if (keyCode != KeyEvent.KEYCODE_BACK) {
            return super.onKeyLongPress(keyCode, keyEvent);
        }
        this.handler.removeCallbacks(this.longPressTask);
        this.exiting = true;
        showExitDialog();
        return true;
    }

    @Override
    public final boolean onKeyUp(int keyCode, KeyEvent keyEvent) {
        if (keyCode != KeyEvent.KEYCODE_BACK) {
            return super.onKeyUp(keyCode, keyEvent);
        }
        this.handler.removeCallbacks(this.longPressTask);
        // Skipped after a long press, so one hold does not both open the exit dialog and go back.
        if (!this.exiting) {
            onBackPressed();
        }
        this.exiting = false;
        return true;
    }

    @Override
    public final void onDestroy() {
        // Removing the pending task keeps the main-looper handler from running it after the
        // activity is destroyed.
        this.handler.removeCallbacks(this.longPressTask);
        super.onDestroy();
    }

    @Override
    public void onCreate(Bundle bundle) {
        // The selected palette is applied before super.onCreate; the window background and bar
        // colors are set from AppUi afterwards.
        AppUi.applyThemeFrom(ThemePalette.loadSelected(this));
        super.onCreate(bundle);
        getWindow().setBackgroundDrawable(new ColorDrawable(AppUi.backgroundColor));
        AppUi.applySystemBarColors(this);
    }

    @Override
    public final void attachBaseContext(Context context) {
        Configuration configuration = context.getResources().getConfiguration();
        boolean television = (configuration.uiMode & Configuration.UI_MODE_TYPE_MASK) == Configuration.UI_MODE_TYPE_TELEVISION;
        PackageManager packageManager = context.getPackageManager();
        // On TV-like devices, rescale the density so the layout fits a 1280x720 baseline
        if (television || packageManager.hasSystemFeature("android.software.leanback") || packageManager.hasSystemFeature("android.hardware.type.television") || (!packageManager.hasSystemFeature("android.hardware.touchscreen") && Math.max(context.getResources().getDisplayMetrics().widthPixels, context.getResources().getDisplayMetrics().heightPixels) >= 1000)) {
            DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
            // Scale is the smaller of longest side/1280 and shortest side/720, times 160, clamped
            // to 120..640 dpi; 1920x1080 gives 1.5 and 240 dpi, 3840x2160 gives 480.
            float min = Math.min(Math.max(displayMetrics.widthPixels, displayMetrics.heightPixels) / 1280.0f, Math.min(displayMetrics.widthPixels, displayMetrics.heightPixels) / 720.0f);
            int max = Math.max(120, Math.min(640, Math.round(min * 160.0f)));
            // When the computed density already matches, the original context is kept.
            if (max != configuration.densityDpi) {
                Configuration configuration2 = new Configuration(configuration);
                configuration2.densityDpi = max;
                // Dp sizes are recomputed from pixels at the new density: 1920x1080 at 240 dpi
                // becomes 1280x720 dp, smallest width 720.
                configuration2.screenWidthDp = Math.round((displayMetrics.widthPixels * 160.0f) / ((float) configuration2.densityDpi));
                configuration2.screenHeightDp = Math.round((displayMetrics.heightPixels * 160.0f) / ((float) configuration2.densityDpi));
                configuration2.smallestScreenWidthDp = Math.min(configuration2.screenWidthDp, configuration2.screenHeightDp);
                context = context.createConfigurationContext(configuration2);
            }
        }
        super.attachBaseContext(context);
    }
}
