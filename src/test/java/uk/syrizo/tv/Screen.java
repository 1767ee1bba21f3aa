/*
 * Acts on the app's screens as a user would. A depth-first walk of the view tree that has input (a
 * showing dialog, else the top activity) finds a visible TextView by exact text, by text prefix or
 * by an EditText's hint, and the helpers click it, type into it or tap PIN digits. Clicking
 * helpers then idle the Host, so its follow step launches whatever the click started before the
 * next lookup. Setup helpers save playlists through the app's own PlaylistStore and start extra
 * stub servers on edited stub data.
 */
package uk.syrizo.tv;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.UUID;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

import app.ui.Account;
import app.ui.PlaylistStore;
import host.Host;
import stub.StubServer;

/** Test helper: finds shown views by text or hint and uses them as the user would. */
final class Screen {
    private Screen() {}

    /** The shown text of the dialog on top, else of the top activity. */
    static List<String> texts(Host host) {
        return Host.texts(host.window());
    }

    /**
     * Reads only the activity's own decor view, so text in a dialog above it is left out, unlike
     * texts(Host).
     */
    static List<String> texts(Activity activity) {
        return Host.texts(activity.getWindow().getDecorView());
    }

    /**
     * Prefix match on the trimmed texts, so a long status line can be checked by its opening
     * words.
     */
    static boolean shows(Host host, String start) {
        for (String text : texts(host)) if (text.startsWith(start)) return true;
        return false;
    }

    static boolean on(Host host, Class<? extends Activity> screen) {
        // An activity that called finish stays on Host's stack until the next follow step pops it,
        // so the isFinishing check keeps a closing screen from counting.
        return screen.isInstance(host.current()) && !host.current().isFinishing();
    }

    /** The first shown view whose text is text, else the first whose text starts with it. */
    static View find(View root, String text) {
        // The exact pass covers the whole tree first: with "Update failed" laid out before an
        // "Update" button, a prefix-only search would return the message instead.
        View exact = find(root, text, 0);
        return exact != null ? exact : find(root, text, 1);
    }

    /** Match 0: text equals; 1: text starts with; 2: an EditText's hint equals. */
    private static View find(View view, String text, int match) {
        if (view.getVisibility() != View.VISIBLE) return null;
        if (view instanceof TextView) {
            // Hints are compared untrimmed and only on EditTexts; shown text is trimmed, so
            // padding spaces in a label don't stop a match.
            String shown = (match == 2 ? ((TextView) view).getHint() : ((TextView) view).getText()) + "";
            if (match == 2 ? view instanceof EditText && shown.equals(text)
                    : match == 0 ? shown.trim().equals(text) : shown.trim().startsWith(text)) return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text, match);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Clicks the clickable view that holds the text (a button, a tile), then lets the app work. */
    static void click(Host host, String start) {
        View view = find(host.window(), start);
        if (view == null) throw new AssertionError("not shown: " + start + " in " + texts(host));
        while (!view.isClickable()) view = (View) view.getParent();
        view.performClick();
        host.idle(400);
    }

    /** Clicks the row or button under root that shows the text; returns the intent it started, if any. */
    static Intent click(Host host, View root, String text) {
        View view = find(root, text);
        while (!view.isClickable()) view = (View) view.getParent();
        view.performClick();
        // Peeked before idling, because the idle's follow step takes started intents off this
        // queue to launch them, and afterwards this intent could no longer be read.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
        host.idle(300);
        return started;
    }

    static void type(Host host, String hint, String value) {
        ((EditText) find(host.window(), hint, 2)).setText(value);
    }

    /** Enters digits on the PIN pad that is showing and confirms with the button labelled confirm. */
    static void pin(Host host, String digits, String confirm) {
        // Each digit is found with the exact pass first and clicked directly, with no idle between
        // digits; the confirm click does the idling.
        for (char digit : digits.toCharArray()) find(host.window(), String.valueOf(digit)).performClick();
        click(host, confirm);
    }

    /** Saves a playlist on the stub provider through the app's store, which makes it the active one. */
    static Account playlist(String title, String username, String password, boolean direct) throws Exception {
        // A random id gives each call a new playlist rather than replacing an earlier one.
        Account account = new Account(UUID.randomUUID().toString(), title, Host.server().httpBase(), username, password);
        account.direct = direct;
        PlaylistStore.getInstance(RuntimeEnvironment.getApplication()).savePlaylist(account);
        return account;
    }

    /** Connects the stub's provider as the active playlist, through the app's own save path. */
    static PlaylistStore connect(String base) {
        PlaylistStore store = store();
        store.savePlaylist(new Account("1", "Stub", base, "alice", "alice-pass"));
        return store;
    }

    static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    static PlaylistStore store() {
        return PlaylistStore.getInstance(RuntimeEnvironment.getApplication());
    }

    static JSONObject stubData() throws Exception {
        return new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/data/stub-data.json")), "UTF-8"));
    }

    interface Edit {
        void apply(JSONObject data) throws Exception;
    }

    /** A second stub server on a data file changed by edit; the test stops it. */
    static StubServer server(Edit edit) throws Exception {
        JSONObject data = stubData();
        edit.apply(data);
        Path file = Files.createTempFile("stub-data", ".json");
        Files.write(file, data.toString().getBytes(StandardCharsets.UTF_8));
        // The property is set only while the server starts and is restored in finally, even when
        // start fails, so servers started later in this JVM read the earlier data file again.
        String before = System.getProperty("stub.data");
        System.setProperty("stub.data", file.toString());
        try {
            return StubServer.start(0, 0);
        } finally {
            if (before == null) System.clearProperty("stub.data");
            else System.setProperty("stub.data", before);
        }
    }
}
