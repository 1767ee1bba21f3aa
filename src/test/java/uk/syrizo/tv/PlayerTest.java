/*
 * Covers the on-demand player reached from the details screen. details starts DetailsActivity with
 * the type, id and name extras, and play clicks a button there and waits until PlayerActivity's
 * media3 player is ready. Screen.connect sets up the stub account and returns the PlaylistStore,
 * whose scoped keys hold resume points and watched values, and whose prefs hold player settings.
 * Lifecycle changes go through host.top() and key presses through host.press, so resuming,
 * releasing and seeking follow the activity's own handlers. Film 1001 on the stub lasts 60 s.
 */
package uk.syrizo.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import androidx.media3.ui.AspectRatioFrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import app.ui.PlaylistStore;
import host.Host;

@RunWith(RobolectricTestRunner.class)
public class PlayerTest {
    /**
     * Set at the start of each test, since the helpers below read it.
     */
    private Host host;

    /** The details screen as the library opens it. */
    private void details(String type, String id, String name) {
        // Starts DetailsActivity with the same extras the private-content test builds by hand,
        // plus its private_content flag.
        host.start(new Intent(RuntimeEnvironment.getApplication(), DetailsActivity.class).putExtra("type", type).putExtra("id", id).putExtra("name", name));
    }

    /** Clicks a button of the details screen once it shows, and waits for the player to be ready. */
    private PlayerActivity play(String button) {
        // Waits for the button, checks the click opened PlayerActivity at once, then waits for
        // state 3, which is Player.STATE_READY.
        assertTrue(host.until(() -> Screen.shows(host, button), 15000));
        Screen.click(host, button);
        assertTrue(host.current() instanceof PlayerActivity);
        PlayerActivity player = (PlayerActivity) host.current();
        assertTrue(host.until(() -> player.player != null && player.player.getPlaybackState() == 3, 20000));
        return player;
    }

    private static long position(PlayerActivity player) {
        return player.player.getCurrentPosition();
    }

    @Test
    public void filmFromItsDetailsPlaysWithMovingTimesPauseAndTenSecondSeeks() throws Exception {
        host = new Host();
        Screen.connect(Host.server().httpBase());
        details("movie", "1001", "Harbour Lights (2023)");
        PlayerActivity player = play("Play movie");
        assertEquals("Harbour Lights (2023)", player.titleView.getText().toString());
        String elapsed = player.timeElapsedView.getText().toString();
        // The elapsed label must change within 5 s, showing the time views update during playback.
        assertTrue(host.until(() -> !player.timeElapsedView.getText().toString().equals(elapsed), 5000));
        // With a 60000 ms film a few seconds in, the remaining time reads -0:5x; for example 4 s
        // played gives -0:56.
        assertTrue(player.timeRemainingView.getText().toString().startsWith("-0:5"));
        assertTrue(player.seekBar.position > 0 && player.seekBar.duration == 60000);

        Screen.click(host, "Pause");
        // Pause clears playWhenReady and relabels the button Play; an unchanged position after 1.5
        // s shows playback really stopped.
        assertFalse(player.player.getPlayWhenReady());
        assertEquals("Play", player.pauseButton.getText().toString().trim());
        long paused = position(player);
        host.idle(1500);
        assertEquals(paused, position(player));
        // The button is clicked directly because its label is now Play, not Pause.
        player.pauseButton.performClick();
        host.idle(300);
        assertTrue(player.player.getPlayWhenReady() && Screen.shows(host, "Pause"));

        // After resuming, focus sits on the seek bar, so DPAD_RIGHT moves at least 10 s ahead;
        // DPAD_LEFT gets 5 s of slack because playback keeps moving between reads.
        assertTrue(player.seekBar.isFocused());
        long before = position(player);
        host.press("DPAD_RIGHT");
        assertTrue(position(player) >= before + 10000);
        long after = position(player);
        host.press("DPAD_LEFT");
        assertTrue(position(player) < after - 5000);
    }

    @Test
    public void leavingKeepsTheResumePointAndReopeningResumesPastTenSeconds() throws Exception {
        host = new Host();
        PlaylistStore store = Screen.connect(Host.server().httpBase());
        details("movie", "1001", "Harbour Lights (2023)");
        PlayerActivity player = play("Play movie");
        // Two forward seeks of 10 s each put the position past 20 s.
        host.press("DPAD_RIGHT");
        host.press("DPAD_RIGHT");
        long left = position(player);
        assertTrue(left > 20000);
        // To the home screen and back: the player is released and rebuilt where it was.
        host.top().pause().stop();
        assertEquals(null, player.player);
        host.top().restart().resume();
        assertTrue(host.until(() -> player.player.getPlaybackState() == 3, 20000));
        assertTrue(position(player) >= left);
        // Back hides the controls, then leaves; the details offer the point kept in onStop.
        host.press("BACK");
        host.press("BACK");
        assertTrue(host.current() instanceof DetailsActivity);
        // The resume point and watched value are read back from the scoped keys; Resume must then
        // start at or after that point.
        long kept = store.prefs.getLong(store.scopedKey("resume", "movie_1001"), 0);
        assertTrue(kept > 20000 && store.prefs.getInt(store.scopedKey("watched", "movie_1001"), 0) > 30);
        PlayerActivity reopened = play("Resume");
        assertTrue(position(reopened) >= kept);
    }

    @Test
    public void privateContentKeepsNoResumePoint() throws Exception {
        host = new Host();
        PlaylistStore store = Screen.connect(Host.server().httpBase());
        // A 30 s resume point is saved before the private launch, so starting under 10 s shows it
        // was not used, and reading 0 afterwards shows no point is stored.
        store.saveResume("movie_1001", 30000L);
        host.start(new Intent(RuntimeEnvironment.getApplication(), DetailsActivity.class).putExtra("type", "movie")
                .putExtra("id", "1001").putExtra("name", "Harbour Lights (2023)").putExtra("private_content", true));
        PlayerActivity player = play("Play movie");
        assertTrue(position(player) < 10000);
        host.press("DPAD_RIGHT");
        host.press("DPAD_RIGHT");
        player.finish();
        host.idle(300);
        assertEquals(0L, store.prefs.getLong(store.scopedKey("resume", "movie_1001"), 0));
    }

    @Test
    public void anEpisodeEndsIntoTheUpNextCountdownAndPlaysTheNext() throws Exception {
        host = new Host();
        Screen.connect(Host.server().httpBase());
        details("series", "2001", "Coastal Division");
        // The season has to be opened before its episode buttons show.
        assertTrue(host.until(() -> Screen.shows(host, "Season 1"), 15000));
        Screen.click(host, "Season 1");
        PlayerActivity player = play("E1  Low Tide");
        // Near the end of episode 1 the up-next panel names E2 with a Starting in countdown; when
        // it runs out the player takes E2's title and episode 30012's URL and hides the panel once
        // ready.
        assertTrue(host.until(() -> player.upNextPanel.getVisibility() == View.VISIBLE, 20000));
        assertEquals("E2  Salt", player.nextTitleView.getText().toString());
        assertTrue(player.countdownView.getText().toString().startsWith("Starting in "));
        assertTrue(host.until(() -> player.titleView.getText().toString().equals("E2  Salt"), 15000));
        assertTrue(player.url.endsWith("/series/alice/alice-pass/30012.mp4"));
        assertTrue(host.until(() -> player.player.getPlaybackState() == 3, 20000));
        assertEquals(View.GONE, player.upNextPanel.getVisibility());
    }

    @Test
    public void trackPickersListTheStreamsTracksAndAspectCyclesItsLabel() throws Exception {
        host = new Host();
        PlaylistStore store = Screen.connect(Host.server().httpBase());
        details("movie", "1001", "Harbour Lights (2023)");
        PlayerActivity player = play("Play movie");
        // Track groups fill in a little after the ready state, so the pickers wait for them.
        assertTrue(host.until(() -> !player.player.getCurrentTracks().getGroups().isEmpty(), 5000));
        Screen.click(host, "Audio");
        // The audio dialog lists exactly its title, Automatic, the stream's two audio tracks and
        // Cancel.
        assertEquals(java.util.Arrays.asList("Audio", "Automatic", "English (1 ch)", "French (1 ch)", "Cancel"), Screen.texts(host));
        Screen.click(host, "French");
        // Choosing French sets a track-selection override whose format language is fr.
        assertEquals("fr", player.player.getTrackSelectionParameters().overrides.keySet().iterator().next().getFormat(0).language);
        Screen.click(host, "Subtitles");
        assertTrue(Screen.shows(host, "Off") && Screen.shows(host, "English"));
        Screen.click(host, "Off");
        // Turning subtitles off stores false under the unscoped subtitles pref.
        assertFalse(store.prefs.getBoolean("subtitles", true));

        Screen.click(host, "Aspect");
        // Each Aspect click moves the resize mode on through Zoom, Stretch and Fit, and shows its
        // name in catchUpLabel.
        assertEquals("Aspect: Zoom", player.catchUpLabel.getText().toString());
        assertEquals(AspectRatioFrameLayout.RESIZE_MODE_ZOOM, player.playerView.getResizeMode());
        Screen.click(host, "Aspect");
        assertEquals("Aspect: Stretch", player.catchUpLabel.getText().toString());
        Screen.click(host, "Aspect");
        assertEquals("Aspect: Fit", player.catchUpLabel.getText().toString());
    }

    @Test
    public void aMissingStreamEndsInPlaybackStoppedAfterTheRetries() throws Exception {
        host = new Host();
        Screen.connect(Host.server().httpBase());
        // The stub serves no stream for film 1006, so each attempt fails with a bad HTTP status.
        details("movie", "1006", "Midnight Freight");
        assertTrue(host.until(() -> Screen.shows(host, "Play movie"), 15000));
        Screen.click(host, "Play movie");
        PlayerActivity player = (PlayerActivity) host.current();
        // The retry number is shown while retrying; after three attempts a toast names the error
        // code and the screen shows Playback stopped.
        assertTrue(host.until(() -> Screen.shows(host, "Retrying\u2026 (1/3)"), 10000));
        assertTrue(host.until(() -> "Playback stopped: ERROR_CODE_IO_BAD_HTTP_STATUS".equals(ShadowToast.getTextOfLatestToast()), 40000));
        assertEquals(3, player.playbackController.count);
        assertTrue(Screen.shows(host, "Playback stopped"));
    }

    @Test
    public void theExternalPlayerSettingHandsTheStreamToAnotherApp() throws Exception {
        host = new Host();
        PlaylistStore store = Screen.connect(Host.server().httpBase());
        store.putPref("player", "external");
        details("movie", "1001", "Harbour Lights (2023)");
        assertTrue(host.until(() -> Screen.shows(host, "Play movie"), 15000));
        View button = Screen.find(host.window(), "Play movie");
        while (!button.isClickable()) button = (View) button.getParent();
        button.performClick();
        // With the external setting, the click sends an ACTION_VIEW intent with the stream URL
        // built as /movie/user/password/id.mp4 and a title extra, and the details screen stays on
        // top.
        Intent sent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, sent.getAction());
        assertEquals(Host.server().httpBase() + "/movie/alice/alice-pass/1001.mp4", sent.getDataString());
        assertEquals("Harbour Lights (2023)", sent.getStringExtra("title"));
        host.idle(300);
        assertTrue(host.current() instanceof DetailsActivity);
    }
}
