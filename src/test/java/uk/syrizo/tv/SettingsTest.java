/*
 * Drives the Settings screen on a direct-mode playlist served by the stub and checks that each row
 * writes its value to the app's store and that other screens act on it. Every test builds a fresh
 * Host through settings(), then clicks rows by their shown text and reads the outcome from
 * PlaylistStore, its preferences, ThemePalette, the latest toast or fields of the activity on top.
 */
package uk.syrizo.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static uk.syrizo.tv.Screen.click;
import static uk.syrizo.tv.Screen.on;
import static uk.syrizo.tv.Screen.pin;
import static uk.syrizo.tv.Screen.shows;
import static uk.syrizo.tv.Screen.type;

import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import app.ui.AppUi;
import app.ui.ThemePalette;
import host.Host;
import uk.syrizo.tv.vpn.VpnActivity;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /** Opens settings from a direct-mode home on the stub. */
    private static Host settings() throws Exception {
        // A new Host drops the app's singletons before the playlist is saved and home launched;
        // "Reload" showing is taken as home having loaded.
        Host host = new Host();
        Screen.playlist("Home", "alice", "alice-pass", true);
        host.launch();
        assertTrue(host.until(() -> shows(host, "Reload"), 20000));
        click(host, "Settings");
        assertTrue(on(host, SettingsActivity.class));
        return host;
    }

    /** A picked theme is saved, applied at once and shown by home. */
    @Test
    public void themeColoursChangeEverywhere() throws Exception {
        Host host = settings();
        ThemePalette picked = ThemePalette.themes[3];
        // Requires themes[3] to differ from the theme already selected, so the pick is a real
        // change.
        assertFalse(picked.id.equals(ThemePalette.loadSelected(host.current()).id));
        click(host, "Theme colours");
        // The prefix is the title followed by the spaced dot separator, so it picks the theme's
        // row and not a bare title shown elsewhere.
        click(host, picked.title + "   \u00b7   ");
        assertEquals(picked.id, ThemePalette.loadSelected(host.current()).id);
        // AppUi.backgroundColor matching the pick shows the theme was applied at once, not only
        // saved.
        assertEquals(picked.backgroundColor, AppUi.backgroundColor);
        assertTrue(shows(host, picked.title));
        click(host, "Back");
        assertEquals(picked.id, ((MainActivity) host.current()).appTheme);
    }

    /** The current PIN is asked first; a mismatched confirmation keeps the old PIN; the new one unlocks adult channels. */
    @Test
    @Config(qualifiers = "w1280dp-h720dp")
    public void adultPinChange() throws Exception {
        Host host = settings();
        click(host, "Adult PIN");
        // Trace: 1111 is refused at the current-PIN step; 0000 passes it, then 1234 confirmed as
        // 4321 is a mismatch, so 0000 stays; 1234 confirmed as 1234 replaces it.
        pin(host, "1111", "Continue");
        assertEquals("Incorrect PIN.", ShadowToast.getTextOfLatestToast());
        click(host, "Adult PIN");
        pin(host, "0000", "Continue");
        pin(host, "1234", "Continue");
        pin(host, "4321", "Save");
        assertEquals("0000", Screen.store().parentPin());
        click(host, "Adult PIN");
        pin(host, "0000", "Continue");
        pin(host, "1234", "Continue");
        pin(host, "1234", "Save");
        assertEquals("Adult PIN changed.", ShadowToast.getTextOfLatestToast());
        assertEquals("1234", Screen.store().parentPin());
        click(host, "Back");
        click(host, "Live TV");
        assertTrue(host.until(() -> shows(host, "Adults 18+"), 10000));
        click(host, "Adults 18+");
        // The category now wants the new PIN: the old 0000 is refused, and 1234 adds category id
        // "3" to the activity's unlocked set.
        pin(host, "0000", "Open");
        assertEquals("Incorrect PIN.", ShadowToast.getTextOfLatestToast());
        click(host, "Adults 18+");
        pin(host, "1234", "Open");
        assertTrue(((LiveActivity) host.current()).unlockedCategoryIds.contains("3"));
    }

    /** Unticking a group hides it for the active playlist. */
    @Test
    public void categoryVisibility() throws Exception {
        Host host = settings();
        click(host, "Category visibility");
        assertTrue(host.until(() -> shows(host, "UK | News"), 10000));
        click(host, "UK | News");
        // One click on the row hides the group at once: isHidden reports the live category with id
        // "1" as hidden.
        assertTrue(Screen.store().isHidden("live", "1"));
        click(host, "Settings");
        assertTrue(on(host, SettingsActivity.class));
    }

    /** Clearing history removes resume points, recents and watched marks. */
    @Test
    public void clearViewingHistory() throws Exception {
        Host host = settings();
        // A resume point and a recent entry are written straight into the store so the clear has
        // something to remove; afterwards no preference key may start with resume_ or recent_.
        Screen.store().saveResume("movie_101", 5000);
        Screen.store().markRecent("movie", "101");
        click(host, "Clear viewing history");
        click(host, "Clear");
        for (String key : Screen.store().prefs.getAll().keySet()) {
            assertFalse(key, key.startsWith("resume_") || key.startsWith("recent_"));
        }
    }

    /** TMDB refuses an unknown key and accepts the stub's; the source choice is kept. */
    @Test
    public void tmdbKeyAndSource() throws Exception {
        Host host = settings();
        click(host, "Cast artwork");
        type(host, "TMDB API key", "not-a-key");
        click(host, "Save");
        // The answer arrives later, so the test polls the latest toast instead of reading it once
        // after Save.
        assertTrue(host.until(() -> "TMDB did not accept that key.".equals(ShadowToast.getTextOfLatestToast()), 10000));
        type(host, "TMDB API key", "stub-tmdb-key-7f3a9c");
        click(host, "Save");
        assertTrue(host.until(() -> "TMDB key accepted.".equals(ShadowToast.getTextOfLatestToast()), 10000));
        assertEquals("stub-tmdb-key-7f3a9c", Screen.store().prefs.getString("tmdb_key", ""));
        assertTrue(shows(host, "Your own TMDB key"));
        click(host, "Data sources");
        click(host, "TMDB");
        click(host, "Extend");
        assertEquals("extend", Screen.store().tmdbSource());
        click(host, "Settings");
        click(host, "Data sources");
        // Leaving and reopening Data sources shows that the saved choice is read back, not only
        // held on screen.
        assertTrue(shows(host, "Extend"));
    }

    /** Player, live format, subtitles, grid, spotlight source, playlists and VPN rows. */
    @Test
    public void rowsWriteWhatTheySay() throws Exception {
        Host host = settings();
        SharedPreferences prefs = Screen.store().prefs;
        click(host, "Player");
        click(host, "External app");
        assertEquals("external", prefs.getString("player", ""));
        click(host, "Live stream format");
        click(host, "MPEG-TS");
        assertEquals("ts", prefs.getString("live_format", ""));
        click(host, "Subtitles");
        // Defaults are passed opposite to the expected values (true for subtitles, false for
        // compact_grid), so a row that wrote nothing fails these asserts.
        assertFalse(prefs.getBoolean("subtitles", true));
        click(host, "Grid density");
        assertTrue(prefs.getBoolean("compact_grid", false));
        assertTrue(shows(host, "External app") && shows(host, "TS") && shows(host, "Off") && shows(host, "Compact"));
        click(host, "Playlists");
        assertTrue(on(host, PlaylistActivity.class));
        click(host, "Settings");
        click(host, "VPN connection");
        assertTrue(on(host, VpnActivity.class));
        // The VPN page is finished by hand, and the idle lets follow pop it, so Settings is on top
        // again.
        host.current().finish();
        host.idle(300);
        click(host, "Home adverts");
        click(host, "Trending movies");
        assertEquals("trending", prefs.getString("ad_mode_override", ""));
        click(host, "Back");
        // Home picks up the override on return and shows the trending heading.
        assertTrue(host.until(() -> shows(host, "TRENDING MOVIES"), 10000));
    }
}
