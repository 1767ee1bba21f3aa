// The start command: launches the app as Android does, under Robolectric, against the stub servers.
// It presses the D-pad keys given in -Dkeys (space separated KeyEvent names without KEYCODE_, e.g.
// "DPAD_DOWN DPAD_CENTER BACK"; PASTE pastes the text of the file -Dclipboard names), then prints the texts
// on screen and saves a screenshot (target/screen.png).
package host;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Drives the app through one scripted session under Robolectric in a 1280x720 landscape television
 * mdpi configuration, with native graphics so the views really draw for the screenshot. Steps run
 * in a fixed order: optional clipboard seeding, launch, a settle wait, a press and wait per key,
 * then a dump of the current activity's texts, the open dialog's texts if any, and the image file.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1280dp-h720dp-land-television-mdpi")
public class Start {
    @Test
    public void start() throws Exception {
        Host host = new Host();
        System.out.println("Stub servers: " + Host.server().httpBase() + " " + Host.server().httpsBase());
        // The clipboard must be filled before launch so the app can find it when it starts; an
        // unset property leaves the clipboard untouched.
        String clip = System.getProperty("clipboard", "");
        if (!clip.isEmpty()) {
            // what the user copied before starting
            ((ClipboardManager) RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(
                    ClipData.newPlainText("clipboard", new String(Files.readAllBytes(Paths.get(clip)), StandardCharsets.UTF_8)));
        }
        host.launch();
        host.idle(3000);
        // Splitting the trimmed property on whitespace runs means "DPAD_DOWN  BACK" gives two
        // presses, while an unset or blank value yields one empty string that the next line skips,
        // so nothing is pressed.
        for (String key : System.getProperty("keys", "").trim().split("\\s+")) {
            if (key.isEmpty()) continue;
            System.out.println("> " + key);
            host.press(key);
            host.idle(1500);
        }
        // The dialog is looked up through the static accessor each time rather than held, so this
        // reflects whatever is showing after the last key.
        System.out.println("== " + host.current().getClass().getSimpleName() + (Host.dialog() != null ? " (dialog)" : ""));
        for (String text : Host.texts(host.current().getWindow().getDecorView())) System.out.println(text);
        if (Host.dialog() != null) {
            System.out.println("-- dialog");
            for (String text : Host.texts(Host.dialog().getWindow().getDecorView())) System.out.println(text);
        }
        // The start.screenshot property overrides the output path.
        File shot = new File(System.getProperty("start.screenshot", "target/screen.png"));
        host.screenshot(shot);
        System.out.println("Screenshot: " + shot.getAbsolutePath());
    }
}
