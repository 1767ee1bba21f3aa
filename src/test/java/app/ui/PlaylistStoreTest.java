/*
 * Robolectric tests for PlaylistStore persistence. A saved account must come back intact from a
 * fresh store and must not sit on disk as readable text. Losing the keystore key must lock the
 * store and leave the file untouched. Each test clears the static instance so that getInstance
 * builds a new store that reads the file again, which is how reopening the app is simulated.
 */
package app.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import host.keystore.AndroidKeyStoreProvider;

@RunWith(RobolectricTestRunner.class)
public class PlaylistStoreTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * The file the tests read raw bytes from; its name and its no-backup directory must match
     * where the store writes.
     */
    private final File stored = new File(context.getNoBackupFilesDir(), "accounts.bin");

    @Before
    public void setUp() {
        // Registers the AndroidKeyStore provider before any store is built, and clears the
        // singleton so one test's store cannot leak into the next.
        AndroidKeyStoreProvider.install();
        PlaylistStore.instance = null;
    }

    @Test
    public void savedPlaylistIsReadBackByANewStoreAndNotStoredAsPlainText() throws Exception {
        Account account = new Account("7", "Home", "http://127.0.0.1:8080", "alice", "s3cret-pass");
        account.expires = "1893456000";
        PlaylistStore.getInstance(context).savePlaylist(account);

        PlaylistStore.instance = null;
        PlaylistStore reopened = PlaylistStore.getInstance(context);
        List<Account> playlists = reopened.getPlaylists();
        assertEquals(1, playlists.size());
        assertEquals("Home", playlists.get(0).title);
        assertEquals("s3cret-pass", playlists.get(0).password);
        assertEquals("1893456000", playlists.get(0).expires);
        assertEquals(account.signature, reopened.activePlaylist.signature);

        // ISO-8859-1 maps every byte to exactly one char, so any ciphertext decodes without loss
        // and the plaintext substring checks below are meaningful.
        String onDisk = new String(Files.readAllBytes(stored.toPath()), StandardCharsets.ISO_8859_1);
        assertFalse(onDisk.contains("s3cret-pass"));
        assertFalse(onDisk.contains("alice"));
    }

    @Test
    public void lostKeyLocksTheStoreAndLeavesTheSavedDataAsItWas() throws Exception {
        PlaylistStore.getInstance(context).savePlaylist(new Account("7", "Home", "http://127.0.0.1:8080", "alice", "s3cret-pass"));
        byte[] before = Files.readAllBytes(stored.toPath());
        KeyStore keys = KeyStore.getInstance("AndroidKeyStore");
        keys.load(null);
        // After this entry is removed the saved data cannot be read by the next store, which must
        // come up locked with no active playlist, refuse writes with IllegalStateException, and
        // leave the file byte-for-byte as it was.
        keys.deleteEntry("euro_glass_accounts_v1");

        PlaylistStore.instance = null;
        PlaylistStore reopened = PlaylistStore.getInstance(context);
        assertTrue(reopened.getPlaylists().isEmpty());
        assertTrue(reopened.locked);
        assertNull(reopened.activePlaylist);
        assertThrows(IllegalStateException.class,
                () -> reopened.savePlaylist(new Account("8", "Other", "http://127.0.0.1:8080", "bob", "pw")));
        assertArrayEquals(before, Files.readAllBytes(stored.toPath()));
    }
}
