/*
 * Runnable that reports the result of an update check into an open dialog. It does nothing once
 * the activity is finishing or destroyed, or once the dialog is no longer showing. With no build
 * info it shows the given message. Otherwise it compares version codes, records or clears the
 * pending update in preferences and in the shared one-slot holder, relabels the button, and may
 * start the download at once.
 */
package app.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.widget.Button;

public final class UpdateCheckTask implements Runnable {
    public final Activity activity;
    public final AlertDialog dialog;
    public final Button button;
    public final app.player2.UrlEntry update;
    public final String message;
    /**
     * Slot 0 is set to the newer build or cleared to null, so other code holding the same array
     * sees the outcome.
     */
    public final app.player2.UrlEntry[] updateHolder;
    public final boolean autoInstall;
    public UpdateCheckTask(Activity activity, AlertDialog dialog, Button button, app.player2.UrlEntry update, String message, app.player2.UrlEntry[] updateHolder, boolean autoInstall) {
        this.activity = activity;
        this.dialog = dialog;
        this.button = button;
        this.update = update;
        this.message = message;
        this.updateHolder = updateHolder;
        this.autoInstall = autoInstall;
    }
    @Override
    public final void run() {
        Activity activity = this.activity;
        if (!activity.isFinishing() && !activity.isDestroyed()) {
            AlertDialog alertDialog = dialog;
            if (alertDialog.isShowing()) {
                // The button is re-enabled for every outcome while the dialog is showing.
                button.setEnabled(true);
                app.player2.UrlEntry buildInfo = update;
                if (buildInfo == null) {
                    alertDialog.setMessage(message);
                    return;
                }
                int versionCode = AppUi.getVersionCode(activity);
                app.player2.UrlEntry[] holder = updateHolder;
                int newCode = buildInfo.versionCode;
                // An equal code counts as up to date. For example, installed 42 and offered 42
                // resets update_pending_code to 0 and clears the holder.
                if (newCode <= versionCode) {
                    PlaylistStore.getInstance(activity).prefs.edit().putLong("update_pending_code", 0L).apply();
                    holder[0] = null;
                    button.setText("Check for update");
                    alertDialog.setMessage("This is already the newest build.\n\n" + AppUi.buildVersionString(activity));
                    return;
                }
                // A newer code is saved as update_pending_code, so it outlives this dialog.
                PlaylistStore.getInstance(activity).prefs.edit().putLong("update_pending_code", newCode).apply();
                holder[0] = buildInfo;
                button.setText("Update");
                StringBuilder builder = new StringBuilder("Aurora Stream ");
                builder.append((String) buildInfo.versionName);
                builder.append(" (");
                builder.append(newCode);
                builder.append(")");
                String buildName = (String) buildInfo.buildName;
                // An empty build name or empty notes are left out of the message. Both must be
                // non-null, because isEmpty is called on them directly.
                if (!buildName.isEmpty()) {
                    builder.append("\nBuild ");
                    builder.append(buildName);
                }
                builder.append("\n");
                // The download size goes through AppUi.formatMegabytes before " to download" is
                // appended.
                builder.append(AppUi.formatMegabytes(buildInfo.downloadSize));
                builder.append(" to download");
                String notes = (String) buildInfo.notes;
                if (!notes.isEmpty()) {
                    builder.append("\n\n");
                    builder.append(notes);
                }
                builder.append("\n\nYou are on ");
                builder.append(AppUi.buildVersionString(activity));
                alertDialog.setMessage(builder.toString());
                // Auto install goes ahead only when ensureInstallPermission returns true. The
                // dialog is dismissed before the download starts.
                if (autoInstall && AppUi.ensureInstallPermission(activity)) {
                    alertDialog.dismiss();
                    AppUi.startUpdateDownload(activity, buildInfo);
                }
            }
        }
    }
}
