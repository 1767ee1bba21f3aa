/*
 * Tests the playlist manager through its dialogs. Each test seeds or clears playlists through
 * Screen, launches, and reaches Playlists either directly, when none exists, or through Settings.
 * Save checks the details with the provider before listing a playlist, so the refusal text and the
 * CONNECTED label come from the stub's answers. After each change the tests check both the screen
 * and Screen.store(), so the list shown and the list stored must agree.
 */
package uk.syrizo.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static uk.syrizo.tv.Screen.click;
import static uk.syrizo.tv.Screen.on;
import static uk.syrizo.tv.Screen.shows;
import static uk.syrizo.tv.Screen.type;

import java.io.File;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import host.Host;

@RunWith(RobolectricTestRunner.class)
public class PlaylistsTest {
    /** No playlist: Playlists opens; a wrong password is refused; the stub's account is checked, listed, stored encrypted and not added twice. */
    @Test
    public void firstStartAddsAPlaylistCheckedByTheProvider() throws Exception {
        Host host = new Host();
        host.launch();
        // With no playlist stored, launch lands on Playlists.
        assertTrue(host.until(() -> on(host, PlaylistActivity.class), 20000));
        assertTrue(shows(host, "No playlist has been added yet."));
        click(host, "Add playlist");
        type(host, "Username", "alice");
        type(host, "Password", "not-her-pass");
        click(host, "Save");
        // The stub refuses the wrong password and the dialog stays open, so the password can be
        // typed again.
        assertTrue(host.until(() -> shows(host, "Those details were not accepted. Check the username and password."), 10000));
        type(host, "Password", "alice-pass");
        // An empty name is accepted; the saved entry is then listed under a name the form did not
        // supply.
        type(host, "Playlist name", "");
        click(host, "Save");
        assertTrue(host.until(() -> Host.dialog() == null, 10000));
        assertTrue(shows(host, "Lumen Playlist") && shows(host, "alice") && shows(host, "PANEL") && shows(host, "CONNECTED"));
        assertEquals(1, Screen.store().getPlaylists().size());
        // Reading accounts.bin as ISO-8859-1 maps each byte to one char, so a plain username or
        // password in the file would be found by contains.
        String stored = new String(Files.readAllBytes(
                new File(RuntimeEnvironment.getApplication().getNoBackupFilesDir(), "accounts.bin").toPath()), StandardCharsets.ISO_8859_1);
        assertFalse(stored.contains("alice-pass") || stored.contains("alice"));
        // Adding the same username and password again is refused as a duplicate.
        click(host, "Add playlist");
        type(host, "Username", "alice");
        type(host, "Password", "alice-pass");
        click(host, "Save");
        assertTrue(shows(host, "That playlist is already added."));
    }

    /** Switch playlists (home reloads for the chosen one), edit a name, remove one. */
    @Test
    public void switchEditAndRemove() throws Exception {
        Host host = new Host();
        // A password with a space and a slash checks that such characters still lead to a working
        // connection.
        Screen.playlist("Bob", "bob", "bob pass/2", false);
        Screen.playlist("Alice", "alice", "alice-pass", false);
        host.launch();
        assertTrue(host.until(() -> shows(host, "alice"), 20000));
        click(host, "Settings");
        click(host, "Playlists");
        // Connect on the first row switches to Bob; home reloads with Bob's data and without
        // alice.
        click(host, "Connect");
        assertTrue(host.until(() -> on(host, MainActivity.class) && shows(host, "bob") && shows(host, "Movies"), 20000));
        assertFalse(shows(host, "alice"));
        click(host, "Settings");
        click(host, "Playlists");
        click(host, "Edit");
        type(host, "Playlist name", "Bob at home");
        click(host, "Save");
        assertTrue(host.until(() -> Host.dialog() == null && shows(host, "Bob at home"), 10000));
        // Remove asks first with a button of the same label; confirming closes the dialog and
        // leaves only Alice, both stored and shown.
        click(host, "Edit");
        click(host, "Remove");
        assertTrue(shows(host, "Remove playlist?"));
        click(host, "Remove");
        assertNull(Host.dialog());
        assertFalse(shows(host, "Bob at home"));
        assertEquals("Alice", Screen.store().getPlaylists().get(0).title);
        assertEquals(1, Screen.store().getPlaylists().size());
    }

    /** The code's own messages: missing credentials, no connection URL, a wrong master PIN; Cancel closes the dialog. */
    @Test
    public void missingDetailsAndWrongMasterPinAreRefused() throws Exception {
        Host host = new Host();
        int closed;
        try (ServerSocket socket = new ServerSocket(0)) {
            closed = socket.getLocalPort();
        }
        // With the panel unreachable and no playlist, Settings on the error screen leads to
        // Playlists.
        Screen.store().putPref("panel_url", "https://127.0.0.1:" + closed + "/v1/api.php");
        host.launch();
        assertTrue(host.until(() -> shows(host, "Try again"), 20000));
        click(host, "Settings");
        click(host, "Playlists");
        click(host, "Add playlist");
        click(host, "Save");
        assertTrue(shows(host, "Enter the username and password."));
        type(host, "Username", "alice");
        type(host, "Password", "alice-pass");
        click(host, "Save");
        // With both fields filled, saving still fails because the unreachable panel gives no
        // connection URL.
        assertTrue(shows(host, "No connection URL is available."));
        click(host, "Cancel");
        assertNull(Host.dialog());
        click(host, "Add playlist");
        // Portal connection is behind a six-digit master PIN; a wrong one shows the toast and
        // closes the dialog.
        click(host, "Portal connection");
        assertTrue(shows(host, "Enter the six-digit master PIN"));
        Screen.pin(host, "123456", "Continue");
        assertEquals("Incorrect master PIN.", ShadowToast.getTextOfLatestToast());
        assertNull(Host.dialog());
    }
}
