/*
 * Drives the home screen end to end under Robolectric. Each test seeds preferences and a playlist
 * through Screen, starts the app with Host.launch, then polls the visible text with Host.until
 * until the expected state appears or the timeout runs out. Expected counts, dates and spotlight
 * labels are read from Screen.stubData, so they follow whatever the test server serves. Panel
 * behaviour is steered through the panel_url and panel_cache preferences, which are written before
 * launch. Unreachable endpoints are made by binding a free local port and closing it again.
 */
package uk.syrizo.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static uk.syrizo.tv.Screen.click;
import static uk.syrizo.tv.Screen.on;
import static uk.syrizo.tv.Screen.shows;

import android.os.Looper;
import android.widget.LinearLayout;

import java.net.ServerSocket;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import app.ui.Account;
import host.Host;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {
    /** Direct mode: user and expiry chips, the three cards with the stub's counts, a spotlight; no rebuild loop. */
    @Test
    public void directPlaylistOpensHomeWithChipsCountsAndSpotlight() throws Exception {
        Host host = new Host();
        // The final true goes with the direct mode named above; the panel tests pass false.
        Screen.playlist("Home", "alice", "alice-pass", true);
        MainActivity home = (MainActivity) host.launch();
        JSONObject provider = Screen.stubData().getJSONObject("provider");
        String live = provider.getJSONArray("live").length() + " channels";
        String films = provider.getJSONArray("vod").length() + " films";
        String series = provider.getJSONArray("series").length() + " series";
        // The card labels are derived from the lengths of the stub's live, vod and series arrays,
        // so a live array of three entries must show as "3 channels".
        assertTrue(host.until(() -> shows(host, live) && shows(host, films) && shows(host, series), 20000));
        // exp_date is in seconds, so it is multiplied by 1000 for Date; the dd-MM-yyyy pattern
        // with the UK locale must match how the expiry chip prints it.
        String expiry = new SimpleDateFormat("dd-MM-yyyy", Locale.UK)
                .format(new Date(provider.getJSONArray("users").getJSONObject(0).getLong("exp_date") * 1000L));
        assertTrue(shows(host, "alice") && shows(host, expiry));
        assertTrue(shows(host, "Live TV") && shows(host, "Movies") && shows(host, "Shows"));
        assertTrue(host.until(() -> shows(host, "NEW MOVIES"), 10000));
        // Keeping the root layout and comparing identity after three idle seconds shows home was
        // built once; any rebuild would put a new LinearLayout in rootLayout.
        LinearLayout built = home.rootLayout;
        host.idle(3000);
        assertSame("home is built once, not in a loop", built, home.rootLayout);
    }

    /** Panel mode: the panel's spotlight list rotates every 9 s; the panel is fetched again in the background. */
    @Test
    public void panelModeRotatesTheSpotlight() throws Exception {
        Host host = new Host();
        // Pointing panel_url at the test server's HTTPS base before launch selects panel mode.
        Screen.store().putPref("panel_url", Host.server().httpsBase() + "/v1/api.php");
        Screen.playlist("Main", "alice", "alice-pass", false);
        host.launch();
        // Only the text up to the slash is matched, so the test does not depend on how many
        // spotlight entries the panel has; seeing 2 after 1 shows the rotation.
        assertTrue(host.until(() -> shows(host, "POPULAR MOVIES  \u00b7  1 / "), 20000));
        assertTrue(host.until(() -> shows(host, "POPULAR MOVIES  \u00b7  2 / "), 20000));
        // the background refresh fetches the panel again after refresh_after_seconds
        Screen.store().prefs.edit().remove("panel_cache").commit();
        // Advancing the main looper by the stub's refresh_after_seconds fires the background
        // refresh without waiting in real time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(Screen.stubData().getJSONObject("panel").getInt("refresh_after_seconds")));
        assertTrue(host.until(() -> Screen.store().loadPanelCache() != null, 10000));
    }

    /** Panel unreachable and nothing cached: the error screen; Try again loads home once it answers. */
    @Test
    public void unreachablePanelShowsErrorScreenAndTryAgainRecovers() throws Exception {
        Host host = new Host();
        int closed;
        // Binding port 0 takes a free port, and closing it leaves nothing listening, so
        // connections to it are refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            closed = socket.getLocalPort();
        }
        Screen.store().putPref("panel_url", "https://127.0.0.1:" + closed + "/v1/api.php");
        Screen.playlist("Main", "alice", "alice-pass", false);
        host.launch();
        assertTrue(host.until(() -> shows(host, "Try again"), 20000));
        assertTrue(shows(host, "The Aurora View panel could not be reached."));
        // Settings stays reachable from the error screen; finishing it and idling returns there.
        click(host, "Settings");
        assertTrue(on(host, SettingsActivity.class));
        host.current().finish();
        host.idle(300);
        // The panel is made reachable only now, so Try again has to read panel_url afresh to
        // succeed.
        Screen.store().putPref("panel_url", Host.server().httpsBase() + "/v1/api.php");
        click(host, "Try again");
        // Reload appears only on the built home, so seeing it with Movies tells home apart from
        // the error screen.
        assertTrue(host.until(() -> shows(host, "Movies") && shows(host, "Reload"), 20000));
    }

    /** Panel unreachable with a saved panel: the saved one is used; provider unreachable: home is built anyway. */
    @Test
    public void savedPanelAndUnreachableProviderStillOpenHome() throws Exception {
        Host host = new Host();
        int closed;
        try (ServerSocket socket = new ServerSocket(0)) {
            closed = socket.getLocalPort();
        }
        Screen.store().putPref("panel_url", "https://127.0.0.1:" + closed + "/v1/api.php");
        // A saved copy of the stub panel lets the unreachable panel_url fall back to it, which the
        // toast reports.
        Screen.store().putPref("panel_cache", Screen.stubData().getJSONObject("panel").toString());
        Account account = Screen.playlist("Main", "alice", "alice-pass", false);
        host.launch();
        assertTrue(host.until(() -> shows(host, "Reload"), 20000));
        assertEquals("Using the last saved panel settings.", ShadowToast.getTextOfLatestToast());
        assertTrue(shows(host, "alice"));
        // Saving the account under the same id with a closed port as its server makes the provider
        // unreachable for the next Reload.
        Screen.store().savePlaylist(new Account(account.id, "Main", "http://127.0.0.1:" + closed, "alice", "alice-pass"));
        click(host, "Reload");
        assertTrue(host.until(() -> "The service check is temporarily unavailable.".equals(ShadowToast.getTextOfLatestToast()), 20000));
        // After the provider toast, home is still shown rather than an error screen.
        assertTrue(host.until(() -> shows(host, "Reload"), 5000));
    }

    /** Reload drops the cached lists and rebuilds; Settings opens settings; Back and Exit ask, Exit closes the app. */
    @Test
    public void reloadSettingsAndExitButtons() throws Exception {
        Host host = new Host();
        Account account = Screen.playlist("Home", "alice", "alice-pass", true);
        host.launch();
        assertTrue(host.until(() -> shows(host, "Reload"), 20000));
        // The generation is read before and after the click, and it must already be one higher
        // when the click returns.
        long before = Screen.store().getGeneration(account);
        click(host, "Reload");
        assertEquals(before + 1, Screen.store().getGeneration(account));
        assertTrue(host.until(() -> shows(host, "Reload"), 20000));
        click(host, "Settings");
        assertTrue(on(host, SettingsActivity.class));
        click(host, "Back");
        assertTrue(on(host, MainActivity.class));
        // BACK and the Exit button open the same question; Cancel keeps the app open, and the
        // second Exit empties the activity stack.
        host.press("BACK");
        assertTrue(shows(host, "Exit Nova View?"));
        click(host, "Cancel");
        click(host, "Exit");
        assertTrue(shows(host, "Exit Nova View?"));
        click(host, "Exit");
        assertTrue(host.stack.isEmpty());
    }

    /** A refused password sends the user to Playlists. */
    @Test
    public void wrongPasswordSendsToPlaylists() throws Exception {
        Host host = new Host();
        // The stub refuses the password "wrong", so the app moves to Playlists with a toast.
        Screen.playlist("Home", "alice", "wrong", true);
        host.launch();
        assertTrue(host.until(() -> on(host, PlaylistActivity.class), 20000));
        assertEquals("This playlist needs attention.", ShadowToast.getTextOfLatestToast());
    }

    /** Hiding Live TV in settings removes its card from home. */
    @Test
    public void hidingLiveTvRemovesTheCard() throws Exception {
        Host host = new Host();
        Screen.playlist("Home", "alice", "alice-pass", true);
        host.launch();
        assertTrue(host.until(() -> shows(host, "Live TV"), 20000));
        click(host, "Settings");
        // Clicking the Live TV row in settings marks it Hidden; on returning, home is rebuilt
        // without that card.
        click(host, "Live TV");
        assertTrue(shows(host, "Hidden"));
        click(host, "Back");
        assertTrue(host.until(() -> shows(host, "Movies"), 5000));
        assertFalse(shows(host, "Live TV"));
    }
}
