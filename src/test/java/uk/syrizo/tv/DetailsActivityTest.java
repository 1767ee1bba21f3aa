/*
 * Robolectric tests for the title details screen. Each test connects the app to the local provider
 * server, opens DetailsActivity with a title's extras, and waits for a given label to appear. Play
 * buttons are clicked through Screen.click, whose returned Intent carries the player's extras, so
 * the tests check both what started and how. They cover movie metadata, stream URLs, resume,
 * private viewing, series seasons and episode queues, TMDB enrichment with and without a key, and
 * unknown titles.
 */
package uk.syrizo.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import app.ui.OutlinedImageView;
import app.ui.PlaylistStore;
import host.Host;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land")
public class DetailsActivityTest {
    private Host host;

    /** Opens a title's details with the extras the library's title card sends, and waits for the provider's answer. */
    private DetailsActivity open(String type, String id, String name, String ready) {
        // Here private_content is always false; the private-viewing test builds its own Intent
        // with true.
        DetailsActivity details = (DetailsActivity) host.start(new Intent(Screen.app(), DetailsActivity.class)
                .putExtra("type", type).putExtra("id", id).putExtra("name", name).putExtra("private_content", false));
        // The ready label is whatever appears once the provider has answered, such as a play
        // button, a resume label or an error text; the wait lasts up to 10 s.
        assertTrue(host.until(() -> Screen.find(details.getWindow().getDecorView(), ready) != null, 10000));
        host.idle(300);
        return details;
    }

    private Intent play(DetailsActivity details, String button) {
        // Returns what Screen.click gives back, the Intent fired by the labelled button.
        return Screen.click(host, details.getWindow().getDecorView(), button);
    }

    @Test
    public void aMovieShowsItsTitlePlotRatingAndCastFromTheProvider() throws Exception {
        host = new Host();
        Screen.connect(Host.server().httpBase());
        List<String> texts = Screen.texts(open("movie", "1001", "Harbour Lights (2023)", "Play movie"));
        assertTrue(texts.contains("Harbour Lights (2023)"));
        assertTrue(texts.contains("A lighthouse keeper's daughter returns to her coastal town to settle her father's estate."));
        // The metadata line joins release date, genre, duration and a rating out of 10, with two
        // spaces, a bullet and two spaces between parts.
        assertTrue(texts.contains("2023-04-14  •  Drama  •  01:47:00  •  7.4 / 10"));
        assertTrue(texts.containsAll(List.of("Cast", "Ada Brent", "Tomas Reyes", "Ilse Marr")));
    }

    @Test
    public void playStartsThePlayerOnTheStubsStreamUrl() throws Exception {
        host = new Host();
        Screen.connect(Host.server().httpBase());
        String url = play(open("movie", "1002", "Iron Ridge", "Play movie"), "Play movie").getStringExtra("url");
        // The stream URL is the base, the type, the account's user and password as path segments,
        // then the id with .mp4.
        assertEquals(Host.server().httpBase() + "/movie/alice/alice-pass/1002.mp4", url);
        assertTrue(host.current() instanceof PlayerActivity);
    }

    @Test
    public void theKeptPositionOffersResumeAndStartFromTheBeginning() throws Exception {
        host = new Host();
        PlaylistStore store = Screen.connect(Host.server().httpBase());
        // A kept position of 25 000 ms shows as "Resume · 0:25", that is 25 s as minutes and
        // seconds, which is the label the open call waits for.
        store.saveResume("movie_1001", 25_000L);
        DetailsActivity details = open("movie", "1001", "Harbour Lights (2023)", "Resume · 0:25");
        Intent resume = play(details, "Resume · 0:25");
        assertEquals("movie_1001", resume.getStringExtra("key"));
        // The default is true, so this passes only when the extra is present and set to false.
        assertFalse(resume.getBooleanExtra("start_from_beginning", true));
        PlayerActivity player = (PlayerActivity) host.current();
        // The player must actually seek to the kept position, not just receive it.
        assertTrue(host.until(() -> player.player != null && player.player.getCurrentPosition() >= 25_000L, 5000));
        player.finish();
        host.idle(300);
        // The same details screen is reused after the player closes; starting from the beginning
        // must keep the position under 10 s.
        assertTrue(play(details, "Start from beginning").getBooleanExtra("start_from_beginning", false));
        PlayerActivity again = (PlayerActivity) host.current();
        assertTrue(host.until(() -> again.player != null && again.player.getCurrentPosition() < 10_000L, 5000));
    }

    @Test
    public void privateContentLeavesNoRecentOrResumeTrace() throws Exception {
        host = new Host();
        PlaylistStore store = Screen.connect(Host.server().httpBase());
        // Both traces are seeded before opening, so the final checks show that a private viewing
        // clears existing entries and does not merely avoid writing new ones.
        store.saveResume("movie_1004", 30_000L);
        store.markRecent("movie", "1004");
        DetailsActivity details = (DetailsActivity) host.start(new Intent(Screen.app(), DetailsActivity.class)
                .putExtra("type", "movie").putExtra("id", "1004").putExtra("name", "Paper Moons").putExtra("private_content", true));
        assertTrue(host.until(() -> Screen.find(details.getWindow().getDecorView(), "Play movie") != null, 10000));
        Intent play = play(details, "Play movie");
        assertTrue(play.getBooleanExtra("private_content", false));
        assertFalse(play.hasExtra("recent_id"));
        // Gives the player time to start and run before it is closed, so any late writes would
        // already have happened.
        host.idle(1000);
        if (host.current() instanceof PlayerActivity) host.current().finish();
        host.idle(300);
        // scopedKey builds the stored preference name from a kind and a key, so these checks look
        // at the exact entries seeded above.
        assertFalse(store.prefs.contains(store.scopedKey("recent", "movie_1004")));
        assertFalse(store.prefs.contains(store.scopedKey("resume", "movie_1004")));
    }

    @Test
    public void aSeriesShowsSeasonsAndEpisodesAndAnEpisodePlaysWithTheRestOfTheSeasonQueued() throws Exception {
        host = new Host();
        Screen.connect(Host.server().httpBase());
        // For a series the screen is ready once the season buttons appear.
        DetailsActivity details = open("series", "2001", "Coastal Division", "Season 1");
        // Season buttons show the season number, with the episode count on a second line.
        assertTrue(Screen.find(details.seasonsContainer, "Season 2\n2 episodes") != null);
        Screen.click(host, details.seasonsContainer, "Season 1");
        assertTrue(Host.texts(details.seasonsContainer).containsAll(List.of("E1  Low Tide", "E2  Salt", "E3  Breakwater")));
        // Episode labels are "E", the episode number, two spaces and the title.
        Intent episode = play(details, "E2  Salt");
        assertEquals(Host.server().httpBase() + "/series/alice/alice-pass/30012.mp4", episode.getStringExtra("url"));
        // Playing from a season queues the whole season: episodeIndex is 0-based, so E2 is 1, and
        // each entry in episodes is a String[] whose first element is the label.
        assertTrue(episode.getBooleanExtra("season_queue", false));
        assertEquals(1, PlayerActivity.episodeIndex);
        assertEquals("E3  Breakwater", ((String[]) PlayerActivity.episodes.get(2))[0]);
        // The player is closed first so that the back press reaches the details screen under test.
        if (host.current() instanceof PlayerActivity) host.current().finish();
        host.idle(300);
        // back leaves the episodes for the seasons
        details.onBackPressed();
        assertTrue(Screen.find(details.seasonsContainer, "Season 2") != null);
    }

    /** The centre pixel of the bitmap an image view shows, or 0 while it shows none. */
    private static int centrePixel(Drawable shown) {
        // Any non-bitmap drawable, including null while an image loads, reads as 0, so the polling
        // waits simply keep retrying.
        if (!(shown instanceof BitmapDrawable)) return 0;
        Bitmap bitmap = ((BitmapDrawable) shown).getBitmap();
        // Integer division picks the middle pixel; a 500x750 bitmap gives (250, 375).
        return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
    }

    private static OutlinedImageView poster(View view) {
        // A depth-first search that returns the first OutlinedImageView it meets, which is taken
        // to be the poster.
        if (view instanceof OutlinedImageView) return (OutlinedImageView) view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            OutlinedImageView found = poster(((ViewGroup) view).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void withATmdbKeyMissingArtworkPlotAndCastPhotosComeFromTmdb() throws Exception {
        host = new Host();
        PlaylistStore store = Screen.connect(Host.server().httpBase());
        // Storing a TMDB key turns on enrichment from TMDB.
        store.putPref("tmdb_key", "stub-tmdb-key-7f3a9c");
        // The ready label is a cast member's name, which does not appear without a key, so the
        // TMDB answer has arrived before the test goes on.
        DetailsActivity details = open("movie", "1003", "The Last Convoy", "Dev Kaur");
        assertTrue(host.until(() -> Screen.texts(details).contains("Six trucks, one border and a cargo nobody will name."), 10000));
        // the stub's poster.png and profile.png, decoded: their centres are these colours
        OutlinedImageView shown = poster(details.getWindow().getDecorView());
        // The NATIVE graphics mode on this test makes decoded PNGs hold real pixels, so a centre
        // colour shows which image was loaded.
        assertTrue(host.until(() -> centrePixel(shown.getDrawable()) == Color.rgb(106, 25, 153), 10000));
        ViewGroup person = (ViewGroup) details.castContainer.getChildAt(0);
        // The first child of the first cast row is that person's photo view.
        assertTrue(host.until(() -> centrePixel(((ImageView) person.getChildAt(0)).getDrawable()) == Color.rgb(139, 108, 98), 10000));

        // the library's card for the same title takes TMDB's poster
        details.finish();
        CatalogueActivity library = (CatalogueActivity) host.start(new Intent(Screen.app(), CatalogueActivity.class).putExtra("type", "movie").putExtra("title", "Movies"));
        String poster = Host.server().httpsBase() + "/t/p/w500/poster.png";
        // rowCache maps a title id to the poster URL resolved for it; a freshly opened library
        // must pick up TMDB's poster for 1003.
        assertTrue(host.until(() -> poster.equals(library.rowCache.get("1003")), 15000));
    }

    @Test
    public void withoutAKeyTmdbRefusesAndTheProvidersDetailsStand() throws Exception {
        host = new Host();
        Screen.connect(Host.server().httpBase());
        DetailsActivity details = open("movie", "1003", "The Last Convoy", "Play movie");
        // Waits 1.5 s so that any TMDB answer would already have changed the screen.
        host.idle(1500);
        assertFalse(Screen.texts(details).contains("Cast"));
        assertEquals(View.GONE, details.castContainer.getVisibility());
        CatalogueActivity library = (CatalogueActivity) host.start(new Intent(Screen.app(), CatalogueActivity.class).putExtra("type", "movie").putExtra("title", "Movies"));
        // For this title the cache ends up holding an empty string, distinct from a missing entry,
        // when TMDB supplies nothing.
        assertTrue(host.until(() -> "".equals(library.rowCache.get("1003")), 15000));
    }

    @Test
    public void aTitleTheProviderDoesNotKnowShowsDetailsAreUnavailable() throws Exception {
        host = new Host();
        Screen.connect(Host.server().httpBase());
        // An id the provider does not know yields the unavailable message, and the header reads
        // Movie details.
        DetailsActivity details = open("movie", "9999", "Gone", "Details are unavailable.");
        assertTrue(Screen.texts(details).contains("Movie details"));
    }
}
