package uk.syrizo.tv;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.view.View;
import android.widget.TextView;
import java.nio.file.Files;
import java.nio.file.Paths;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import host.Host;

@RunWith(RobolectricTestRunner.class)
public class VpnScratchTest {
    @Test
    public void probe() throws Exception {
        Host host = new Host();
        ((ClipboardManager) RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(
                ClipData.newPlainText("clipboard", new String(Files.readAllBytes(Paths.get("stubs/data/vpn-profile.conf")), "UTF-8")));
        host.launch();
        host.idle(3000);
        for (String key : System.getProperty("keys", "").trim().split("\\s+")) {
            if (key.isEmpty()) continue;
            host.press(key);
            host.idle(1500);
            View f = host.window().findFocus();
            System.out.println("PROBE " + key + " -> " + host.current().getClass().getSimpleName() + (Host.dialog() != null ? "(dialog)" : "") + " focus=" + (f == null ? null : f.getClass().getSimpleName() + ":" + (f instanceof TextView ? ((TextView) f).getText() + "|" + ((TextView) f).getHint() : Host.texts(f).toString())));
        }
        if (System.getProperty("alltexts") != null) for (String t : Host.texts(host.window())) System.out.println("PROBE T " + t);
    }
}
