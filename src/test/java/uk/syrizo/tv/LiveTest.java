/*
 * Exercises the live TV screen. open reaches it the way a user does, through home and the Live TV
 * card, and the tests then read LiveActivity's fields (player, currentStream, visibleChannels, the
 * overlay views) alongside the text on screen. Key presses go through Host.press, so the
 * activity's own key handling decides fullscreen, overlay, list panel and channel-number
 * behaviour. Channels, groups and EPG data come from the test server, and playback runs media3
 * against its streams, so tests wait for the ready state before acting. The screen is run at a
 * 1280 by 720 dp landscape size.
 */
package uk.syrizo.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static uk.syrizo.tv.Screen.click;
import static uk.syrizo.tv.Screen.shows;

import android.util.Base64;
import android.view.View;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import host.Host;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land")
public class LiveTest {
    /** Home with alice's playlist, then the Live TV card, as the user does. */
    private static LiveActivity open(Host host) throws Exception {
        Screen.playlist("Live", "alice", "alice-pass", true);
        host.launch();
        assertTrue(host.until(() -> shows(host, "Live TV"), 20000));
        click(host, "Live TV");
        assertTrue(host.until(() -> host.current() instanceof LiveActivity && shows(host, "UK: City Today"), 20000));
        return (LiveActivity) host.current();
    }

    private static boolean ready(LiveActivity live) {
        // State 3 is Player.STATE_READY in media3; a null player counts as not ready.
        return live.player != null && live.player.getPlaybackState() == 3;
    }

    private static String playing(LiveActivity live) {
        // Gives null when no stream is selected; optString gives an empty string if the stream has
        // no name.
        return live.currentStream == null ? null : live.currentStream.optString("name");
    }

    /** The stub's groups and channels; a group filters the list; search narrows it across groups. */
    @Test
    public void listsGroupsAndChannelsFiltersByGroupAndSearch() throws Exception {
        Host host = new Host();
        LiveActivity live = open(host);
        // The group name is the assertion message, so a failure names the missing group.
        for (String group : new String[] {"All channels", "Favourites", "Recently watched", "UK | News", "UK | Sports", "Adults 18+"}) {
            assertTrue(group, shows(host, group));
        }
        // The opening list holds the news channel but not Sport Arena 1, so that channel can only
        // appear once UK | Sports is chosen.
        assertTrue(shows(host, "UK: Euro News 24 HD") && !shows(host, "UK: Sport Arena 1"));
        click(host, "UK | Sports");
        assertTrue(shows(host, "UK: Sport Arena 1") && shows(host, "UK: Motor Live") && !shows(host, "UK: City Today"));
        // Typing Arena leaves exactly two visible channels; the short idle lets the filter apply
        // before counting.
        Screen.type(host, "Search channels", "Arena");
        host.idle(300);
        assertEquals(2, live.visibleChannels.size());
        // The lowercase "city" still finds City Today, so the search ignores case.
        Screen.type(host, "Search channels", "city");
        host.idle(300);
        assertTrue(shows(host, "UK: City Today") && !shows(host, "UK: Sport Arena 1"));
    }

    /** The first channel previews (player ready) with now and next titles from the stub's EPG. */
    @Test
    public void previewPlaysWithNowAndNextFromTheEpg() throws Exception {
        Host host = new Host();
        LiveActivity live = open(host);
        assertTrue(host.until(() -> ready(live), 20000));
        assertEquals("UK: Euro News 24 HD", playing(live));
        JSONObject epg;
        // Fetches stream 101's EPG straight from the stub, so the expected titles are whatever it
        // serves rather than fixed strings.
        try (InputStream in = new URL(Host.server().httpBase()
                + "/player_api.php?username=alice&password=alice-pass&action=get_short_epg&stream_id=101&limit=8").openStream()) {
            epg = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        String now = title(epg, 0);
        String next = title(epg, 1);
        assertTrue(host.until(() -> shows(host, now) && shows(host, next), 10000));
        // nowTitle must hold the first listing, while the second is shown elsewhere on screen.
        assertEquals(now, live.nowTitle.getText().toString());

        // in a break between two programmes, the one just ended stands as now, the next is listed
        long t = System.currentTimeMillis() / 1000L;
        live.showNowNext(new JSONObject().put("epg_listings", new JSONArray()
                .put(programme("Early Edition", t - 3600, t - 600)).put(programme("Late Edition", t + 300, t + 3600))));
        assertEquals("Early Edition", live.nowTitle.getText().toString());
        assertTrue(shows(host, "Late Edition"));
    }

    private static String title(JSONObject epg, int index) throws Exception {
        // EPG titles arrive Base64-encoded and are decoded as UTF-8.
        String encoded = epg.getJSONArray("epg_listings").getJSONObject(index).getString("title");
        return new String(Base64.decode(encoded, Base64.DEFAULT), StandardCharsets.UTF_8);
    }

    private static JSONObject programme(String title, long start, long stop) throws Exception {
        // Builds a listing in the stub's shape: the title Base64-encoded without line breaks, and
        // start and stop as strings of epoch seconds.
        return new JSONObject().put("title", Base64.encodeToString(title.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP))
                .put("start_timestamp", String.valueOf(start)).put("stop_timestamp", String.valueOf(stop));
    }

    /** A second click goes fullscreen; the overlay shows and hides; Back leaves fullscreen, then the screen. */
    @Test
    public void secondClickGoesFullscreenAndBackLeavesIt() throws Exception {
        Host host = new Host();
        LiveActivity live = open(host);
        assertTrue(host.until(() -> ready(live), 20000));
        // Clicking the channel already previewing is the second click, which enters fullscreen.
        click(host, "UK: Euro News 24 HD");
        assertTrue(live.fullscreen);
        View bar = live.controlsOverlay.root;
        assertEquals(View.VISIBLE, bar.getVisibility());
        assertTrue(shows(host, "OK  Controls"));
        // The overlay hides itself within 15 s; DPAD_CENTER brings it back with the Channels and
        // Aspect controls.
        assertTrue(host.until(() -> bar.getVisibility() == View.GONE, 15000));
        host.press("DPAD_CENTER");
        assertTrue(bar.getVisibility() == View.VISIBLE && shows(host, "Channels") && shows(host, "Aspect"));
        // The first BACK dismisses the Aspect controls without leaving fullscreen.
        host.press("BACK");
        assertTrue(live.fullscreen && !shows(host, "Aspect"));
        // DPAD_RIGHT in fullscreen opens the channel list panel; the next BACK closes only the
        // panel and leaves the bar shown.
        host.press("DPAD_RIGHT");
        assertEquals(View.VISIBLE, live.controlsOverlay.listPanel.getVisibility());
        assertTrue(shows(host, "UK | News") && shows(host, "UK: City Today"));
        host.press("BACK");
        assertTrue(live.controlsOverlay.listPanel.getVisibility() == View.GONE && bar.getVisibility() == View.VISIBLE);
        // Each further BACK undoes one layer: the bar hides, then fullscreen ends with the player
        // still set, then the screen closes back to home.
        host.press("BACK");
        assertTrue(bar.getVisibility() == View.GONE && live.fullscreen);
        host.press("BACK");
        assertFalse(live.fullscreen);
        assertTrue(shows(host, "Categories") && live.player != null);
        host.press("BACK");
        assertTrue(host.until(() -> host.current() instanceof MainActivity, 5000));
    }

    /** Digits in fullscreen play that channel number of the group; an unknown number gives the toast. */
    @Test
    public void typedNumberPlaysThatChannel() throws Exception {
        Host host = new Host();
        LiveActivity live = open(host);
        assertTrue(host.until(() -> ready(live), 20000));
        click(host, "UK: Euro News 24 HD");
        // In fullscreen, the digit 2 picks the second channel of the current group, City Today
        // here.
        host.press("2");
        assertTrue(host.until(() -> "UK: City Today".equals(playing(live)), 5000));
        assertTrue(host.until(() -> ready(live), 20000));
        // The group has no fourth channel; after the 2.5 s idle the number is taken, the toast
        // shows and City Today keeps playing.
        host.press("4");
        host.idle(2500);
        assertEquals("Channel not in this group", ShadowToast.getTextOfLatestToast());
        assertEquals("UK: City Today", playing(live));
        // CHANNEL_DOWN steps from the second channel back to the first.
        host.press("CHANNEL_DOWN");
        assertEquals("UK: Euro News 24 HD", playing(live));
    }

    /** Favourite marks the channel; it shows under Favourites. */
    @Test
    public void favouriteShowsUnderFavourites() throws Exception {
        Host host = new Host();
        LiveActivity live = open(host);
        // Selecting City Today first makes it the channel Favourite acts on; the Favourites group
        // then lists only it.
        click(host, "UK: City Today");
        click(host, "Favourite");
        assertEquals("Added to favourites", ShadowToast.getTextOfLatestToast());
        assertTrue(shows(host, "Favourited"));
        click(host, "Favourites");
        assertEquals(1, live.visibleChannels.size());
        assertTrue(shows(host, "UK: City Today") && !shows(host, "UK: Euro News 24 HD"));
    }

    /** A stream the stub refuses (404) is retried, then ends in "Preview unavailable". */
    @Test
    public void refusedStreamEndsInPreviewUnavailable() throws Exception {
        Host host = new Host();
        LiveActivity live = open(host);
        click(host, "UK | Sports");
        // The stub answers Motor Live's stream with 404; the controller's count reaches 3 attempts
        // before the final message.
        click(host, "UK: Motor Live");
        assertTrue(host.until(() -> shows(host, "Preview unavailable"), 60000));
        assertEquals(3, live.playbackController.count);
    }

    /** The adult group stays out of All channels and opens only with the adult PIN. */
    @Test
    public void adultGroupOpensBehindThePin() throws Exception {
        Host host = new Host();
        LiveActivity live = open(host);
        click(host, "All channels");
        // All channels lists five channels, and the adult channel is not among them.
        assertEquals(5, live.visibleChannels.size());
        click(host, "Adults 18+");
        assertTrue(shows(host, "Adult content locked"));
        // A wrong PIN gives the toast and keeps the group shut; the group has to be clicked again
        // before the other PIN is tried.
        Screen.pin(host, "1234", "Open");
        assertEquals("Incorrect PIN.", ShadowToast.getTextOfLatestToast());
        assertFalse(shows(host, "XXX: Night Lounge"));
        click(host, "Adults 18+");
        Screen.pin(host, "0000", "Open");
        assertTrue(shows(host, "XXX: Night Lounge"));
    }

    /** When the finite stub stream stops moving, the watchdog reconnects and the preview plays again. */
    @Test
    public void stalledStreamReconnects() throws Exception {
        Host host = new Host();
        LiveActivity live = open(host);
        assertTrue(host.until(() -> ready(live), 20000));
        // The stub stream ends after a while, so the watchdog shows Reconnecting and playback then
        // reaches ready again.
        assertTrue(host.until(() -> shows(host, "Reconnecting"), 60000));
        assertTrue(host.until(() -> ready(live), 20000));
    }

    /** Playback stops with the screen and resumes with it. */
    @Test
    public void playbackStopsAndResumesWithTheScreen() throws Exception {
        Host host = new Host();
        LiveActivity live = open(host);
        assertTrue(host.until(() -> ready(live), 20000));
        // Pausing and stopping the activity sets the player to null; restart and resume rebuild it
        // on the same channel.
        host.top().pause().stop();
        assertNull(live.player);
        host.top().restart().resume();
        assertTrue(host.until(() -> ready(live), 20000));
        assertEquals("UK: Euro News 24 HD", playing(live));
    }

    /** Recently watched lists the last channel watched first. */
    @Test
    public void recentlyWatchedListsTheLatestFirst() throws Exception {
        Host host = new Host();
        LiveActivity live = open(host);
        host.idle(50);
        // The first channel was already watched when it previewed on open, so after City Today is
        // clicked the list holds two entries with City Today first.
        click(host, "UK: City Today");
        click(host, "Recently watched");
        assertEquals(2, live.visibleChannels.size());
        assertEquals("UK: City Today", live.visibleChannels.get(0).optString("name"));
    }
}
