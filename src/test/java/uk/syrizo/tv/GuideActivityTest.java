/*
 * Robolectric tests for a channel's programme guide against the local provider server. The open
 * helper starts GuideActivity with the channel extras and waits until the status line has the
 * expected prefix and at least one row is shown. The rows helper renders each row as "title|mark",
 * and marks keeps only the part after the bar. The status line tells where the guide came from:
 * the live provider, a saved copy, or the saved copy while offline. Tests reach the saved case by
 * opening the same channel twice.
 */
package uk.syrizo.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import host.Host;
import stub.StubServer;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land")
public class GuideActivityTest {
    /**
     * The programme titles the guide may show; every visible title must be one of these.
     */
    static final List<String> NEWS = List.of("Morning Briefing", "World Report", "Business Today", "Newsroom Live", "Weather Watch", "Evening News");

    private Host host;

    /** Opens a channel's guide with the extras Live TV's Guide button sends, and waits for its status line. */
    private GuideActivity open(String streamId, String name, boolean archive, int days, String status) {
        GuideActivity guide = (GuideActivity) host.start(new Intent(Screen.app(), GuideActivity.class).putExtra("stream_id", streamId)
                .putExtra("channel_name", name).putExtra("tv_archive", archive).putExtra("tv_archive_duration", days));
        // Polling ends once the prefix matches and rows exist, or fails after 10 s; matching only
        // the prefix ignores whatever follows the separator.
        assertTrue(host.until(() -> guide.statusText.getText().toString().startsWith(status) && guide.listView.getChildCount() > 0, 10000));
        host.idle(300);
        return guide;
    }

    /** The rows shown, as "title|mark". */
    private static List<String> rows(GuideActivity guide) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < guide.listView.getChildCount(); i++) {
            ViewGroup row = (ViewGroup) guide.listView.getChildAt(i);
            // Children 1 and 2 of each row are the title and mark text views; child 0 is never
            // read.
            rows.add(((TextView) row.getChildAt(1)).getText() + "|" + ((TextView) row.getChildAt(2)).getText());
        }
        return rows;
    }

    @Test
    public void theGuideListsProgrammesAroundNowWithTheirMarksAndDecodedTitles() throws Exception {
        host = new Host();
        Screen.connect(Host.server().httpBase());
        GuideActivity archived = open("101", "UK: Euro News 24 HD", true, 3, "Live provider guide · ");
        // the programme on now comes first, the earlier ones above it
        assertTrue(rows(archived).get(0).endsWith("|LIVE"));
        // One step up brings earlier programmes into view, so past rows show alongside the live
        // and upcoming ones.
        host.press("DPAD_UP");
        List<String> shown = rows(archived);
        // Exactly one visible row is live.
        assertEquals(1, Collections.frequency(marks(shown), "LIVE"));
        assertTrue(marks(shown).containsAll(List.of("▶  Catch-up", "Upcoming")));
        // The row text doubles as the failure message, so a stray title is named in the report.
        for (String row : shown) assertTrue(row, NEWS.contains(row.substring(0, row.indexOf('|'))));
        archived.finish();

        // Without archive, past programmes read Ended and never offer catch-up.
        GuideActivity plain = open("102", "UK: City Today", false, 0, "Live provider guide · ");
        host.press("DPAD_UP");
        assertTrue(marks(rows(plain)).containsAll(List.of("Ended", "LIVE", "Upcoming")));
        assertFalse(marks(rows(plain)).contains("▶  Catch-up"));
    }

    private static List<String> marks(List<String> rows) {
        List<String> marks = new ArrayList<>();
        for (String row : rows) marks.add(row.substring(row.indexOf('|') + 1));
        return marks;
    }

    @Test
    public void refreshReloadsTheSavedGuideFromTheProvider() throws Exception {
        host = new Host();
        Screen.connect(Host.server().httpBase());
        // The first open fetches and saves the guide; a second open soon after gets the saved
        // copy, whose status gives its age as up to 15 minutes.
        open("104", "UK: Sport Arena 2", true, 7, "Live provider guide · ").finish();
        GuideActivity guide = open("104", "UK: Sport Arena 2", true, 7, "Saved guide · up to 15 minutes old · ");
        // Refresh must bypass the saved copy and go back to the provider.
        Screen.click(host, guide.getWindow().getDecorView(), "Refresh");
        assertTrue(host.until(() -> guide.statusText.getText().toString().startsWith("Live provider guide · "), 10000));
    }

    @Test
    public void aCatchUpRowPlaysTheTimeshiftStreamAndOtherRowsSayWhyNot() throws Exception {
        host = new Host();
        Screen.connect(Host.server().httpBase());
        GuideActivity guide = open("101", "UK: Euro News 24 HD", true, 3, "Live provider guide · ");
        // Tapping an upcoming row only explains why it cannot play.
        Screen.click(host, guide.listView, "Upcoming");
        assertEquals("This programme has not started yet.", ShadowToast.getTextOfLatestToast());
        // Another step up brings a catch-up row into view before it is clicked.
        host.press("DPAD_UP");

        Intent started = Screen.click(host, guide.listView, "▶  Catch-up");
        assertTrue(started.getBooleanExtra("live", false));
        String url = started.getStringExtra("url");
        // The timeshift URL holds the credentials, a number, a start stamp shaped like
        // yyyy-MM-dd:HH-mm, and the stream id with .ts; quote escapes the regex characters in the
        // base URL.
        assertTrue(url, url.matches(java.util.regex.Pattern.quote(Host.server().httpBase()) + "/timeshift/alice/alice-pass/\\d+/\\d{4}-\\d\\d-\\d\\d:\\d\\d-\\d\\d/101\\.ts"));
    }

    @Test
    public void theSavedGuideShowsWhenTheProviderIsDown() throws Exception {
        host = new Host();
        // A server for this test alone, so stopping it does not touch Host.server(); the empty
        // lambda leaves the data it is given as it is.
        StubServer provider = Screen.server(data -> { });
        Screen.connect(provider.httpBase());
        GuideActivity guide = open("103", "UK: Sport Arena 1", false, 0, "Live provider guide · ");
        List<String> shown = rows(guide);
        provider.stop();
        Screen.click(host, guide.getWindow().getDecorView(), "Refresh");
        assertTrue(host.until(() -> guide.statusText.getText().toString().startsWith("Offline · showing the saved guide · "), 10000));
        // While offline, the rows must match those shown before, exactly and in the same order.
        assertEquals(shown, rows(guide));
        // a new guide screen finds the copy on disk
        guide.finish();
        // A new guide screen shows the saved copy with the saved-guide status even though the
        // server is still down.
        assertEquals(shown, rows(open("103", "UK: Sport Arena 1", false, 0, "Saved guide · up to 15 minutes old · ")));
    }
}
