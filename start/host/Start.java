// The start command: launches the app as Android does, under Robolectric, against the stub servers.
// It presses the D-pad keys given in -Dkeys (space separated KeyEvent names without KEYCODE_, e.g.
// "DPAD_DOWN DPAD_CENTER BACK"), then prints the texts on screen and saves a screenshot (target/screen.png).
package host;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    @Test
    public void start() throws Exception {
        Host host = new Host();
        System.out.println("Stub servers: " + Host.server().httpBase() + " " + Host.server().httpsBase());
        host.launch();
        host.idle(3000);
        for (String key : System.getProperty("keys", "").trim().split("\\s+")) {
            if (key.isEmpty()) continue;
            System.out.println("> " + key);
            host.press(key);
            host.idle(1500);
        }
        System.out.println("== " + host.current().getClass().getSimpleName() + (Host.dialog() != null ? " (dialog)" : ""));
        for (String text : Host.texts(host.current().getWindow().getDecorView())) System.out.println(text);
        if (Host.dialog() != null) {
            System.out.println("-- dialog");
            for (String text : Host.texts(Host.dialog().getWindow().getDecorView())) System.out.println(text);
        }
        File shot = new File(System.getProperty("start.screenshot", "target/screen.png"));
        host.screenshot(shot);
        System.out.println("Screenshot: " + shot.getAbsolutePath());
    }
}
