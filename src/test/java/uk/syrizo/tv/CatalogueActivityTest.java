/*
 * Robolectric UI tests that drive the movie and series library on a 1280x720 landscape layout
 * against a local provider server. Each test builds a Host and points the app at the server with
 * Screen.connect. It then opens the library through open, which waits until the title grid has
 * bound every adapter item. Assertions read the visible texts, and titles narrows the grid's texts
 * to known movie names so that labels and counts never enter order checks. The tests cover
 * categories, search, sorting, D-pad focus, favourites, recent and resume lists, and the
 * PIN-locked adult category.
 */
package uk.syrizo.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import app.ui.PlaylistStore;
import host.Host;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land")
public class CatalogueActivityTest {
    /**
     * The six movie titles expected outside the locked category, which matches the "All  ·  6"
     * count; titles filters grid texts down to these.
     */
    static final List<String> MOVIES = Arrays.asList("Harbour Lights (2023)", "Iron Ridge", "The Last Convoy", "Paper Moons", "Little Lantern", "Midnight Freight");

    private Host host;

    /** Opens the library as home's Movies and Shows cards do, and waits for the provider's titles. */
    private CatalogueActivity open(String type, String title) {
        // The type extra chooses between movie and series content, with "movie" and "series" being
        // the values used below.
        CatalogueActivity library = (CatalogueActivity) host.start(new Intent(Screen.app(), CatalogueActivity.class).putExtra("type", type).putExtra("title", title));
        // The grid counts as ready only when it exists, neither loading flag is set and every
        // adapter item has a child view, so the test never asserts on a half-bound grid; the wait
        // fails after 15 s.
        assertTrue(host.until(() -> library.titleList != null && !library.loadingTitles && !library.fetching
                && library.titleList.getChildCount() == library.titleAdapter.getItemCount(), 15000));
        // The extra idle lets pending layout and posted work settle before callers read texts.
        host.idle(300);
        return library;
    }

    /** The movie titles the grid shows, in grid order. */
    private static List<String> titles(CatalogueActivity library) {
        // A fresh list so that retainAll can drop every non-movie text while keeping the grid's
        // order.
        List<String> shown = new ArrayList<>(Host.texts(library.titleList));
        shown.retainAll(MOVIES);
        return shown;
    }

    @Test
    public void moviesAndShowsOpenWithTheProvidersCategoriesAndTitles() throws Exception {
        host = new Host();
        // Connecting first gives every screen an account that points at the local server.
        Screen.connect(Host.server().httpBase());
        List<String> movies = Screen.texts(open("movie", "Movies"));
        // Header labels are the section name, two spaces, a middle dot, two spaces and the count,
        // for example "All  ·  6".
        assertTrue(movies.containsAll(Arrays.asList("All", "Favourites", "Recently watched", "Continue watching",
                "Movies | Action", "Movies | Drama", "Movies | Family & Kids", "All  ·  6")));
        assertTrue(movies.containsAll(MOVIES));
        List<String> shows = Screen.texts(open("series", "Shows"));
        assertTrue(shows.containsAll(Arrays.asList("Series | Crime", "Series | Comedy", "Coastal Division", "Quiet Street", "Flat Share")));
        // Continue watching is listed for movies but not for series.
        assertFalse(shows.contains("Continue watching"));
    }

    @Test
    public void theHeaderSwitchesToAnotherSectionAndLeavesThisOne() throws Exception {
        host = new Host();
        Screen.connect(Host.server().httpBase());
        CatalogueActivity movies = open("movie", "Movies");
        // A header click on another section must finish this library and start a new one rather
        // than reuse it.
        Screen.click(host, movies.getWindow().getDecorView(), "Shows");
        assertTrue(movies.isFinishing());
        assertTrue(host.current() instanceof CatalogueActivity && host.current() != movies);
        assertTrue(host.until(() -> Screen.texts(host.current()).contains("Coastal Division"), 15000));
    }

    @Test
    public void aCategoryShowsOnlyItsTitlesAndSearchNarrowsThem() throws Exception {
        host = new Host();
        Screen.connect(Host.server().httpBase());
        CatalogueActivity library = open("movie", "Movies");
        Screen.click(host, library.categoryList, "Movies | Action");
        assertTrue(Screen.texts(library).contains("Movies | Action  ·  3"));
        // Compared in order: the default sort is Newest first, so the category's three titles
        // appear in that order.
        assertEquals(Arrays.asList("The Last Convoy", "Iron Ridge", "Midnight Freight"), titles(library));

        // search looks through every category
        library.searchBox.setText("Moon");
        // Idle so the text change has reached the views before they are read.
        host.idle(300);
        // The header label becomes Search with the match count, and the grid shows just the one
        // match.
        assertTrue(Screen.texts(library).contains("Search  ·  1"));
        assertEquals(Arrays.asList("Paper Moons"), titles(library));
    }

    @Test
    public void eachSortOrdersTheTitlesAsLabelled() throws Exception {
        host = new Host();
        Screen.connect(Host.server().httpBase());
        CatalogueActivity library = open("movie", "Movies");
        // The button label names the current sort; trim removes any whitespace around it.
        assertEquals("Newest first", library.sortButton.getText().toString().trim());
        assertEquals(Arrays.asList("The Last Convoy", "Iron Ridge", "Harbour Lights (2023)", "Little Lantern", "Paper Moons", "Midnight Freight"), titles(library));
        // Each click advances one step, from Newest first to A – Z and then to Z – A; the click
        // finds the button by its current label.
        Screen.click(host, library.sortButton, "Newest first");
        assertEquals("A – Z", library.sortButton.getText().toString().trim());
        // A – Z compares whole titles, so "The Last Convoy" sorts under T and "Harbour Lights
        // (2023)" under H.
        assertEquals(Arrays.asList("Harbour Lights (2023)", "Iron Ridge", "Little Lantern", "Midnight Freight", "Paper Moons", "The Last Convoy"), titles(library));
        Screen.click(host, library.sortButton, "A – Z");
        assertEquals("Z – A", library.sortButton.getText().toString().trim());
        assertEquals(Arrays.asList("The Last Convoy", "Paper Moons", "Midnight Freight", "Little Lantern", "Iron Ridge", "Harbour Lights (2023)"), titles(library));
    }

    @Test
    public void theDpadSelectsTheCategoryItRestsOnAndMovesBetweenCategoriesAndTitles() throws Exception {
        host = new Host();
        Screen.connect(Host.server().httpBase());
        CatalogueActivity library = open("movie", "Movies");
        View window = library.getWindow().getDecorView();
        // from All down the categories to Movies | Drama
        ((View) Screen.find(library.categoryList, "All").getParent()).requestFocus();
        // The row holding the All text takes focus, not the text view itself; five presses down
        // then land on the row the assertions expect, Movies | Drama.
        for (int i = 0; i < 5; i++) host.press("DPAD_DOWN");
        assertEquals(List.of("Movies | Drama", "2"), Host.texts(window.findFocus()));
        // Focus resting on a row is enough to select it: its id becomes selectedCategory and the
        // grid reloads without a click.
        assertEquals("11", library.selectedCategory);
        assertEquals(Arrays.asList("Harbour Lights (2023)", "Paper Moons"), titles(library));
        // Right moves focus into the grid, and left returns to the same category row rather than
        // to the top of the list.
        host.press("DPAD_RIGHT");
        assertTrue(Host.texts(window.findFocus()).contains("Harbour Lights (2023)"));
        host.press("DPAD_LEFT");
        assertEquals(List.of("Movies | Drama", "2"), Host.texts(window.findFocus()));
    }

    @Test
    public void aLongPressMarksAFavouriteAndASecondUnmarksIt() throws Exception {
        host = new Host();
        Screen.connect(Host.server().httpBase());
        CatalogueActivity library = open("movie", "Movies");
        // A long press toggles the favourite state, and the toast text shows which way it went.
        longPress(library, "Iron Ridge");
        assertEquals("Added to favourites", ShadowToast.getTextOfLatestToast());
        Screen.click(host, library.categoryList, "Favourites");
        assertTrue(Screen.texts(library).contains("Favourites  ·  1"));
        assertEquals(Arrays.asList("Iron Ridge"), titles(library));
        longPress(library, "Iron Ridge");
        assertEquals("Removed from favourites", ShadowToast.getTextOfLatestToast());
        // The header count updates in place while Favourites stays selected, dropping from 1 to 0.
        assertTrue(Screen.texts(library).contains("Favourites  ·  0"));
        assertTrue(titles(library).isEmpty());
    }

    private void longPress(CatalogueActivity library, String title) {
        // Climbs from the matched text view to its nearest long-clickable ancestor, which receives
        // the long press.
        View view = Screen.find(library.titleList, title);
        while (!view.isLongClickable()) view = (View) view.getParent();
        view.performLongClick();
        // The idle lets the toast and the list update appear before the caller asserts.
        host.idle(300);
    }

    @Test
    public void aTitlePlayedIsUnderRecentlyWatchedAndOneWithAKeptPositionUnderContinueWatching() throws Exception {
        host = new Host();
        PlaylistStore store = Screen.connect(Host.server().httpBase());
        CatalogueActivity library = open("movie", "Movies");
        // The title opens its details page, and the Play movie button there starts the player;
        // playing is what puts the title under Recently watched.
        Screen.click(host, library.titleList, "Paper Moons");
        assertTrue(host.until(() -> host.current() instanceof DetailsActivity && Screen.find(host.current().getWindow().getDecorView(), "Play movie") != null, 10000));
        Screen.click(host, host.current().getWindow().getDecorView(), "Play movie");
        assertTrue(host.current() instanceof PlayerActivity);
        // back from the player and the details
        while (host.current() != library) {
            // Closes each screen above the library one at a time, idling so that the screen below
            // resumes.
            host.current().finish();
            host.idle(300);
        }
        Screen.click(host, library.categoryList, "Recently watched");
        assertEquals(Arrays.asList("Paper Moons"), titles(library));

        // the player keeps a position past 10 s as the resume point
        store.saveResume("movie_1005", 95_000L);
        // The resume key is the type, an underscore and the title id, and movie_1005 is the title
        // Continue watching then lists. A fresh library is opened so the check does not rely on
        // the open one noticing the store change.
        library.finish();
        library = open("movie", "Movies");
        Screen.click(host, library.categoryList, "Continue watching");
        assertEquals(Arrays.asList("Little Lantern"), titles(library));
    }

    @Test
    public void theAdultCategoryAsksForThePinRefusesAWrongOneAndOpensWithTheRightOne() throws Exception {
        host = new Host();
        Screen.connect(Host.server().httpBase());
        CatalogueActivity library = open("movie", "Movies");
        // a locked category lists its size but keeps its titles out of All and search
        assertTrue(Screen.texts(library).contains("All  ·  6"));
        library.searchBox.setText("velvet");
        host.idle(300);
        // The search finds nothing because the only match sits in the locked category.
        assertTrue(Screen.texts(library).contains("Search  ·  0"));
        // Clears the box so the following clicks act on the plain category list.
        library.searchBox.setText("");

        Screen.click(host, library.categoryList, "Adults 18+");
        // Choosing the locked category opens a PIN dialog instead of selecting it.
        assertEquals("Adult content locked", shadowOf((AlertDialog) Host.dialog()).getTitle().toString());
        pin("1234");
        assertEquals("Incorrect PIN.", ShadowToast.getTextOfLatestToast());
        // A wrong PIN closes the dialog and shows the toast, and the previous selection, All with
        // id "*", stays.
        assertNull(Host.dialog());
        assertEquals("*", library.selectedCategory);

        Screen.click(host, library.categoryList, "Adults 18+");
        pin("0000");
        // The right PIN selects the category's id, 13, and its single title appears in the grid.
        assertEquals("13", library.selectedCategory);
        assertTrue(Screen.texts(library).contains("Adults 18+  ·  1"));
        assertTrue(Host.texts(library.titleList).contains("Velvet Hours"));
    }

    private void pin(String digits) {
        View keypad = Host.dialog().getWindow().getDecorView();
        // Taps each digit on the dialog's keypad by its label, then taps Open to submit.
        for (char digit : digits.toCharArray()) Screen.click(host, keypad, String.valueOf(digit));
        Screen.click(host, keypad, "Open");
    }
}
