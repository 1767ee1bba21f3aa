/*
 * Background job with three modes chosen by mode, whose generic fields hold different things in
 * each. Mode 0 looks up artwork for a catalogue card and mode 1 looks up media details for the
 * details screen, each posting its result with runOnUiThread. Any other mode downloads an update
 * file, checks its hash and package name, and posts the outcome. Views are touched only through
 * runnables posted to the UI thread, never from this worker.
 */
package app.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.pm.PackageInfo;
import android.view.KeyEvent;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

import app.audio.BackgroundTask;
import app.player2.UiTask2;
import app.player2.UrlEntry;
import app.model.ImageDetails;
import uk.syrizo.tv.CatalogueActivity;
import uk.syrizo.tv.DetailsActivity;

public final class TaskRunnable implements Runnable {
    /**
     * The fields are untyped because each mode casts them differently; a mode paired with the
     * wrong arguments fails with ClassCastException.
     */
    public final int mode;
    public final Object value;
    public final Object tag;
    public final Object entry;
    public final Object directProgress;
    public final Object cancelled;
    public final KeyEvent.Callback dialog;

    public TaskRunnable(Object value, Object tag, Object entry, Object directProgress, Object cancelled, KeyEvent.Callback dialog, int mode) {
        this.mode = mode;
        this.value = value;
        this.tag = tag;
        this.entry = entry;
        this.directProgress = directProgress;
        this.cancelled = cancelled;
        this.dialog = dialog;
    }

    /**
     * Mode 0 constructor: value is the activity, tag the title key, dialog the card image, and
     * entry, directProgress and cancelled hold the tmdb_id, name and year in that order.
     */
    public TaskRunnable(CatalogueActivity value, String tag, ImageView dialog, String entry, String directProgress, String cancelled) {
        this.mode = 0;
        this.value = value;
        this.tag = tag;
        this.dialog = dialog;
        this.entry = entry;
        this.directProgress = directProgress;
        this.cancelled = cancelled;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0: {
                // Look up artwork for a catalogue card, unless the card was rebound meanwhile
                CatalogueActivity catalogueActivity = (CatalogueActivity) value;
                ImageView image = (ImageView) dialog;
                // pendingTasks holds the key each image was last bound to, so a recycled image now
                // showing another title no longer matches.
                Object boundKey = catalogueActivity.pendingTasks.get(image);
                String key = (String) tag;
                if (!key.equals(boundKey)) {
                    // On a mismatch no lookup is made and app.audio.TaskRunnable mode 7 is posted
                    // with the key.
                    catalogueActivity.runOnUiThread(new app.audio.TaskRunnable(catalogueActivity, key, 7));
                } else {
                    String contentType = catalogueActivity.contentType;
                    // The lookup runs on this worker thread; a null result becomes an empty URL,
                    // which is still posted.
                    ImageDetails result = AppUi.loadMediaInfo(catalogueActivity, contentType, (String) entry, (String) directProgress, (String) cancelled);
                    String contentInfo = result == null ? "" : (String) result.url;
                    catalogueActivity.runOnUiThread(new UiTask2(catalogueActivity, key, contentInfo, image, 1));
                }
                return;
            }
            case 1: {
                DetailsActivity detailsActivity = (DetailsActivity) value;
                String categoryPropertyName = detailsActivity.contentType;
                String categoryValue = (String) entry;
                // Mode 1: an empty entry falls back to the activity's contentName, and nothing is
                // posted when the lookup finds nothing.
                if (categoryValue.isEmpty()) {
                    categoryValue = detailsActivity.contentName;
                }
                ImageDetails details = AppUi.loadMediaInfo(detailsActivity, categoryPropertyName, (String) tag, categoryValue, (String) directProgress);
                if (details != null) {
                    TextView text = (TextView) dialog;
                    OutlinedImageView outlined = (OutlinedImageView) cancelled;
                    detailsActivity.runOnUiThread(new UiTask2(detailsActivity, outlined, details, text, 4));
                }
                return;
            }
            default: {
                // Download an update, verify it and hand the result to the UI
                File downloadDir = (File) value;
                Activity activity = (Activity) tag;
                UrlEntry release = (UrlEntry) entry;
                File apkFile = (File) directProgress;
                AtomicBoolean cancelFlag = (AtomicBoolean) cancelled;
                AlertDialog progressDialog = (AlertDialog) dialog;
                String detail;
                try {
                    // Passes when the directory exists or can be created.
                    if (!downloadDir.isDirectory() && !downloadDir.mkdirs()) {
                        throw new Exception("There is nowhere to save the download.");
                    }
                    // Downloads into apkFile and returns its hash, handing the cancel flag and
                    // progress dialog through.
                    String apkHash = AppUi.downloadApkAndHash(activity, release, apkFile, cancelFlag, progressDialog);
                    String expected = (String) release.checksum;
                    // A hash that differs from the offered checksum is not final yet: the file may
                    // still be accepted against the manifest's checksum instead.
                    if (!apkHash.equals(expected)) {
                        // The published manifest may list a newer build than the one offered
                        UrlEntry manifestEntry;
                        try {
                            JSONObject metadata = new JSONObject(Background.fetchText(System.getProperty("update.secure_base", "https://203.0.113.10") + "/tidewaterdl/dl/tidewater.json"));
                            manifestEntry = new UrlEntry(metadata);
                            // A manifest entry that is invalid or repeats the offered checksum
                            // gives no alternative, so it is dropped.
                            if (!manifestEntry.isValid() || ((String) manifestEntry.checksum).equals(expected)) {
                                manifestEntry = null;
                            }
                        } catch (Exception ignored) {
                            // Any failure fetching or parsing the manifest also leaves no
                            // alternative.
                            manifestEntry = null;
                        }
                        // The file is downloaded again only when its hash does not already match
                        // the manifest checksum, so a file that already matches that entry is kept
                        // without a second download.
                        String finalHash = manifestEntry != null && !apkHash.equals((String) manifestEntry.checksum)
                                ? AppUi.downloadApkAndHash(activity, manifestEntry, apkFile, cancelFlag, progressDialog)
                                : apkHash;
                        // With no manifest entry, or a hash that still differs, the file is
                        // refused.
                        if (manifestEntry == null || !finalHash.equals((String) manifestEntry.checksum)) {
                            throw new Exception("The download did not arrive complete, or does not match what the site says it published, so it has not been installed. Try again.");
                        }
                    }
                    boolean ownBuild = false;
                    try {
                        // The archive must parse and carry this app's own package name; a parse
                        // error counts as a mismatch.
                        PackageInfo packageArchiveInfo = activity.getPackageManager().getPackageArchiveInfo(apkFile.getPath(), 0);
                        ownBuild = packageArchiveInfo != null && activity.getPackageName().equals(packageArchiveInfo.packageName);
                    } catch (Exception ignored) {
                    }
                    if (!ownBuild) {
                        throw new Exception("The download is not a Tidewater build, so it has not been installed.");
                    }
                    // detail stays null only when every check passed.
                    detail = null;
                } catch (InterruptedException ignored) {
                    // Interruption deletes the partial file and returns without posting anything
                    // to the UI.
                    apkFile.delete();
                    return;
                } catch (Exception e) {
                    // Any other failure deletes the file and posts a readable message instead.
                    apkFile.delete();
                    detail = AppUi.friendlyErrorMessage(e);
                }
                // Success and failure both reach the UI through BackgroundTask mode 6, with the
                // file and either the message or null.
                activity.runOnUiThread(new BackgroundTask(cancelFlag, activity, progressDialog, detail, apkFile, 6));
                return;
            }
        }
    }
}
