/*
 * Carries one of two jobs as a Runnable, chosen by the constructor used. One applies the outcome
 * of a TMDB key check to SettingsActivity. The other downloads and parses the update manifest,
 * then hands the result to UpdateCheckTask on the UI thread. The shared fields mean different
 * things per mode: flag and payload are the check result and the entered key in mode 0, and the
 * background-check flag and an array of entries in mode 1.
 */
package app.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.widget.Button;

import java.io.Serializable;

import org.json.JSONObject;

import app.player2.UrlEntry;
import uk.syrizo.tv.SettingsActivity;

/**
 * Runnable for the result of a TMDB key check (mode 0) and for fetching the update
 * manifest off the UI thread (mode 1).
 */
public final class BackgroundTask implements Runnable {
    public final int mode;
    public final Activity context;
    public final boolean flag;
    public final AlertDialog dialog;
    public final Button button;
    public final Serializable payload;

    /** Reports whether TMDB accepted the entered key. */
    public BackgroundTask(SettingsActivity activity, boolean valid, String newKey,
                          AlertDialog dialog, Button button) {
        this.mode = 0;
        this.context = activity;
        this.flag = valid;
        this.payload = newKey;
        this.dialog = dialog;
        this.button = button;
    }

    /** Fetches the update manifest and hands the outcome back to the UI thread. */
    public BackgroundTask(Activity context, AlertDialog dialog, Button button, UrlEntry[] installable,
                          boolean isBackgroundCheck) {
        this.mode = 1;
        this.context = context;
        this.dialog = dialog;
        this.button = button;
        this.payload = installable;
        this.flag = isBackgroundCheck;
    }

    @Override
    public void run() {
        switch (mode) {
            case 0: {
                final boolean valid = flag;
                final SettingsActivity a = (SettingsActivity) context;
                if (valid) {
                    // The key is stored trimmed, the dialog is closed and the settings screen is
                    // rebuilt so the new value shows.
                    a.settings.putPref("tmdb_key", ((String) payload).trim());
                    dialog.dismiss();
                    AppUi.showToast(a, "TMDB key accepted.");
                    a.buildUi();
                } else {
                    a.getClass();
                    // The Save button is enabled again and its label reset so the user can edit
                    // the key and retry; the dialog stays open.
                    button.setEnabled(true);
                    button.setText("Save");
                    AppUi.showToast(a, "TMDB did not accept that key.");
                }
                break;
            }
            default: {
                UrlEntry installable = null;
                String error = null;
                try {
                    // The base can be overridden by the update.secure_base system property, and
                    // the manifest path is appended to whichever base is used.
                    String bodyText = Background.fetchText(System.getProperty("update.secure_base", "https://203.0.113.10") + "/downloads/manifest.json");
                    JSONObject m = new JSONObject(bodyText);
                    UrlEntry candidate = new UrlEntry(m);
                    // installable is set only when the manifest parsed and the entry reports
                    // itself installable; otherwise error holds a message saying why.
                    if (candidate.isInstallable()) installable = candidate;
                    else error = "The download site did not describe a build that can be installed.";
                } catch (Exception e) {
                    // Any failure in fetching or parsing becomes a readable message instead of
                    // propagating out of run.
                    error = AppUi.friendlyErrorMessage(e);
                }
                // This branch does network I/O and touches no views itself, so the outcome is
                // posted back; payload and flag pass through unchanged.
                context.runOnUiThread(new UpdateCheckTask(context, dialog, button, installable, error, (UrlEntry[]) payload, flag));
                break;
            }
        }
    }

}
