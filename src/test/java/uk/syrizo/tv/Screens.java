package uk.syrizo.tv;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

import app.ui.Account;
import app.ui.PlaylistStore;
import host.Host;
import stub.StubServer;

/** What the library, details and guide tests share: the stub playlist, and finding and clicking texts. */
final class Screens {
    static final Context app = RuntimeEnvironment.getApplication();

    /** Connects the stub's provider as the active playlist, through the app's own save path. */
    static PlaylistStore connect(String base) {
        PlaylistStore store = PlaylistStore.getInstance(app);
        // a fresh install: the prefs of earlier tests stay in this JVM
        store.prefs.edit().clear().commit();
        store.savePlaylist(new Account("1", "Stub", base, "alice", "alice-pass"));
        return store;
    }

    static List<String> texts(Activity activity) {
        return Host.texts(activity.getWindow().getDecorView());
    }

    /** The shown view whose text starts with the given text, or null. */
    static View find(View root, String text) {
        if (root.getVisibility() != View.VISIBLE) return null;
        if (root instanceof TextView && ((TextView) root).getText().toString().trim().startsWith(text)) return root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = find(((ViewGroup) root).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Clicks the row or button that shows the text, as a D-pad centre press would; returns the intent it started, if any. */
    static Intent click(Host host, View root, String text) {
        View view = find(root, text);
        while (!view.isClickable()) view = (View) view.getParent();
        view.performClick();
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
        host.idle(300);
        return started;
    }

    interface Edit {
        void apply(JSONObject data) throws Exception;
    }

    /** A second stub server on a data file changed by edit; the test stops it. */
    static StubServer server(Edit edit) throws Exception {
        JSONObject data = new JSONObject(new String(Files.readAllBytes(Path.of("stubs/data/stub-data.json")), StandardCharsets.UTF_8));
        edit.apply(data);
        Path file = Files.createTempFile("stub-data", ".json");
        Files.write(file, data.toString().getBytes(StandardCharsets.UTF_8));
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
