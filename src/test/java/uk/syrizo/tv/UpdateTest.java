/*
 * Covers the in-app update flow against the stub, whose update data offers versionCode 2 unless a
 * test starts a server on edited data. Tests launch home and wait for the background check to
 * record a pending code, then drive the update dialogs or call AppUi.startUpdateDownload with a
 * manifest entry. Outcomes are read from intents started for result with request code 7401, the
 * APK file under files/update, shown texts and the download dialog's progress message; installer
 * answers are fed back with receiveResult.
 */
package uk.syrizo.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static uk.syrizo.tv.Screen.click;
import static uk.syrizo.tv.Screen.shows;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.provider.Settings;
import android.widget.TextView;

import java.io.File;
import java.security.MessageDigest;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import app.player2.UrlEntry;
import app.ui.AppUi;
import app.ui.Background;
import host.Host;
import stub.StubServer;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
    /** Home on the stub, which offers version 2 unless told otherwise. */
    private static MainActivity home(Host host) throws Exception {
        Screen.playlist("Home", "alice", "alice-pass", true);
        MainActivity home = (MainActivity) host.launch();
        assertTrue(host.until(() -> shows(host, "Reload"), 20000));
        return home;
    }

    /** The next intent the app started for the installer's result, waiting for the download. */
    private static Intent installIntent(Host host) {
        // The one-element array lets the lambda record a match. Each poll drains every queued
        // for-result intent of the top activity, keeping the last with code 7401 and dropping the
        // rest, so a call consumes intents a later call would otherwise see.
        Intent[] found = new Intent[1];
        host.until(() -> {
            ShadowActivity.IntentForResult next;
            while ((next = shadowOf(host.current()).getNextStartedActivityForResult()) != null) {
                if (next.requestCode == 7401) found[0] = next.intent;
            }
            return found[0] != null;
        }, 20000);
        assertNotNull("no install intent", found[0]);
        return found[0];
    }

    private static File apk(Activity activity) {
        return new File(new File(activity.getFilesDir(), "update"), "novaview.apk");
    }

    /** The background check marks Update; the dialog shows the build; Download verifies and installs. */
    @Test
    public void newerBuildIsMarkedOnHomeShownDownloadedVerifiedAndInstalled() throws Exception {
        Host host = new Host();
        MainActivity home = home(host);
        assertTrue(host.until(() -> AppUi.pendingUpdateCode(home) == 2, 20000));
        // the check keeps the code, then marks the button on the UI thread
        assertTrue(host.until(() -> "Update, version 2 is ready to install".contentEquals(home.updateButton.getContentDescription()), 5000));

        click(host, "Update");
        // pending, so the check goes on to install, but this app may not install yet
        assertTrue(host.until(() -> shows(host, "Allow updates"), 20000));
        click(host, "Open settings");
        // Open settings asks the system page for this app's install permission; its intent is read
        // straight from the activity's queue.
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(home).getNextStartedActivityForResult().intent.getAction());
        String message = String.join("\n", Screen.texts(host));
        // All shown texts are joined into one message, which must name the offered build, its
        // notes and the installed version.
        assertTrue(message, message.contains("1.1.0 (2)") && message.contains("Faster guide loading.")
                && message.contains("You are on Euro Glass 1.0 (1)"));

        click(host, "Update");
        Intent install = installIntent(host);
        assertEquals(Intent.ACTION_INSTALL_PACKAGE, install.getAction());
        // The APK reaches the installer as a content URI of the app's file provider, and the file
        // must already be on disk.
        assertEquals("content://uk.syrizo.tv.update/update/novaview.apk", install.getDataString());
        assertTrue(apk(home).isFile());
        assertTrue(progress().startsWith("100%"));
    }

    /** Allowed to install, a pending update downloads at once; the installer's outcome is handled. */
    @Test
    public void pendingUpdateInstallsWhenAllowedAndInstallerOutcomeIsHandled() throws Exception {
        Host host = new Host();
        // Granting install permission up front lets a pending update download as soon as Update is
        // clicked, without the permission prompt.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setCanRequestPackageInstalls(true);
        MainActivity home = home(host);
        assertTrue(host.until(() -> AppUi.pendingUpdateCode(home) == 2, 20000));
        click(host, "Update");
        Intent install = installIntent(host);

        // A cancelled install keeps the APK and offers it again; the second intent points at the
        // same content URI.
        shadowOf(home).receiveResult(install, Activity.RESULT_CANCELED, null);
        host.idle(300);
        assertTrue(shows(host, "Update ready to install"));
        click(host, "Install");
        Intent again = installIntent(host);
        assertEquals(install.getData(), again.getData());

        shadowOf(home).receiveResult(again, Activity.RESULT_OK, null);
        // A successful install result removes the downloaded file.
        assertFalse(apk(home).exists());
    }

    /** A wrong first checksum falls back to the second manifest; a tampered or foreign APK is refused. */
    @Test
    public void checksumAndPackageRules() throws Exception {
        Host host = new Host();
        MainActivity home = home(host);
        String manifestUrl = Host.server().httpBase() + "/downloads/manifest.json";
        // The manifest is fetched once; each call below works on a fresh copy made from its text,
        // so the puts never change it.
        JSONObject manifest = new JSONObject(Background.fetchText(manifestUrl));

        // 64 zeros have the length of a SHA-256 hex digest but match nothing; the run still
        // reaches the installer, which is how the fallback to the second manifest shows here.
        AppUi.startUpdateDownload(home, new UrlEntry(new JSONObject(manifest.toString()).put("checksum", "0".repeat(64))));
        assertNotNull(installIntent(host));

        // Pointing the URL at the manifest itself downloads JSON whose hash differs from the
        // checksum, so the download is refused and no APK is left behind.
        AppUi.startUpdateDownload(home, new UrlEntry(new JSONObject(manifest.toString()).put("url", manifestUrl)));
        assertTrue(host.until(() -> shows(host, "Update failed"), 20000));
        assertTrue(shows(host, "The download did not arrive complete, or does not match what the site says it published"));
        assertFalse(apk(home).exists());
        click(host, "OK");

        StringBuilder sha = new StringBuilder();
        // Hashes the manifest text as UTF-8 and writes each byte as two lowercase hex digits, 64
        // characters in all, so the checksum matches and only the package check can refuse the
        // file.
        for (byte b : MessageDigest.getInstance("SHA-256").digest(Background.fetchText(manifestUrl).getBytes("UTF-8"))) sha.append(String.format("%02x", b));
        AppUi.startUpdateDownload(home, new UrlEntry(new JSONObject(manifest.toString()).put("url", manifestUrl).put("checksum", sha)));
        assertTrue(host.until(() -> shows(host, "Update failed"), 20000));
        assertTrue(shows(host, "The download is not a Tidewater build"));
    }

    /** Cancel on the download dialog: nothing is installed and no failure is shown. */
    @Test
    public void cancelledDownloadIsNotInstalled() throws Exception {
        Host host = new Host();
        MainActivity home = home(host);
        JSONObject manifest = new JSONObject(Background.fetchText(Host.server().httpBase() + "/downloads/manifest.json"));
        AppUi.startUpdateDownload(home, new UrlEntry(manifest));
        click(host, "Cancel");
        // Three seconds gives a download that was not cancelled time to finish and ask for
        // install; none of the queued for-result intents may carry code 7401.
        host.idle(3000);
        for (ShadowActivity.IntentForResult next; (next = shadowOf(home).getNextStartedActivityForResult()) != null; ) {
            assertFalse(next.requestCode == 7401);
        }
        assertTrue(Host.dialog() == null);
    }

    /** Settings' Check for update opens the same dialog, which finds the app up to date, asked over HTTPS. */
    @Test
    public void settingsCheckFindsNoNewerVersion() throws Exception {
        Host host = new Host();
        StubServer current = Screen.server(data -> data.getJSONObject("update").put("versionCode", 1));
        try {
            // With the plain base unreachable, the expected message can only come from the extra
            // server's secure base.
            System.setProperty("update.base", "http://127.0.0.1:9"); // nothing answers plain HTTP
            System.setProperty("update.secure_base", current.httpsBase());
            home(host);
            click(host, "Settings");
            click(host, "Software update");
            assertTrue(host.until(() -> shows(host, "This is already the newest build."), 20000));
            assertTrue(shows(host, "Check for update"));
            assertEquals(0, AppUi.pendingUpdateCode(host.current()));
        } finally {
            System.clearProperty("update.base");
            // Host.server() sets these properties only once per JVM, so the finally restores them
            // by hand for later tests and stops the extra server even when an assert failed.
            System.setProperty("update.secure_base", Host.server().httpsBase());
            current.stop();
        }
    }

    /** The message the download dialog showed last. */
    private static String progress() {
        // Scans every dialog recorded as shown and returns the first whose message holds a
        // percentage followed by the spaced dot separator; "" when none does.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            TextView message = dialog.findViewById(android.R.id.message);
            if (message != null && message.getText().toString().contains("%   \u00b7   ")) return message.getText().toString();
        }
        return "";
    }
}
