package uk.syrizo.tv;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import host.Host;

@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
public class LiveScratchTest {
    @Test
    public void probe() throws Exception {
        Host host = new Host();
        host.launch();
        host.idle(3000);
        for (String k : System.getProperty("probe.keys").split(" ")) {
            host.press(k);
            host.idle(500);
            android.view.View f = host.window().findFocus();
            System.out.println("F " + k + " " + (f == null ? null : f.getClass().getSimpleName()) + " " + (f != null && f.getContentDescription() != null ? "cd=" + f.getContentDescription() + " " : "") + (f instanceof android.widget.TextView ? "'" + ((android.widget.TextView) f).getText() + "' hint=" + ((android.widget.TextView) f).getHint() : "") + " dlg=" + (Host.dialog() != null) + " " + host.current().getClass().getSimpleName());
        }
    }
}
