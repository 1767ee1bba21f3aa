/*
 * Exercises the VPN page and the tunnel manager behind it, with TestVpnService as the VPN service
 * that Host runs. Most tests open the page through page(), import the stub's WireGuard profile by
 * pasting it or by answering the file picker, then connect and check the status text, Host's
 * running services and VpnManager.instance's flags. A restart or reboot is modelled by building a
 * new Host, which clears the app's singletons while the saved profile on disk survives. confRules
 * calls ProfileParser directly, without any screen.
 */
package uk.syrizo.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;
import static uk.syrizo.tv.Screen.click;
import static uk.syrizo.tv.Screen.on;
import static uk.syrizo.tv.Screen.shows;
import static uk.syrizo.tv.Screen.type;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import app.tunnel.ProfileParser;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import app.vpn.VpnManager;
import host.Host;
import uk.syrizo.tv.vpn.TestVpnService;
import uk.syrizo.tv.vpn.VpnActivity;

@RunWith(RobolectricTestRunner.class)
public class VpnTest {
    /**
     * Key into Host.services, which maps running services by class name.
     */
    private static final String SERVICE = TestVpnService.class.getName();
    /**
     * shows() matches by prefix, so the time after "Last handshake: " can be anything; the zero
     * byte counts place the check right after connecting.
     */
    private static final String UP = "Gateway handshake confirmed. Euro Glass traffic is tunneled.\nReceived: 0 bytes \u00b7 Sent: 0 bytes\nLast handshake: ";

    private static String conf() throws Exception {
        return new String(Files.readAllBytes(Paths.get("stubs/data/vpn-profile.conf")), StandardCharsets.UTF_8);
    }

    /** Opens the VPN page from Settings on a direct-mode home. */
    private static Host page() throws Exception {
        Host host = new Host();
        Screen.playlist("Home", "alice", "alice-pass", true);
        host.launch();
        assertTrue(host.until(() -> shows(host, "Reload"), 20000));
        click(host, "Settings");
        click(host, "VPN connection");
        assertTrue(on(host, VpnActivity.class));
        // Waiting until "Loading" is gone keeps later lookups from hitting the page before its
        // state is shown.
        assertTrue(host.until(() -> !shows(host, "Loading"), 10000));
        return host;
    }

    private static void paste(Host host, String text) {
        click(host, "Paste configuration");
        type(host, "Paste WireGuard configuration", text);
        click(host, "Import");
    }

    private static void connect(Host host) {
        click(host, "Connect VPN");
        assertTrue(host.until(() -> shows(host, UP), 10000));
        assertTrue(host.services.containsKey(SERVICE));
    }

    private static File saved(String name) {
        return new File(RuntimeEnvironment.getApplication().getNoBackupFilesDir(), name);
    }

    /** A pasted profile is stored encrypted; a broken one is refused and the first is kept. */
    @Test
    public void pasteSavesEncryptedAndRefusesInvalid() throws Exception {
        Host host = page();
        assertTrue(shows(host, "Import a WireGuard configuration to connect."));
        paste(host, conf());
        assertTrue(host.until(() -> shows(host, "Profile encrypted on this device. Press Connect."), 10000));
        // ISO-8859-1 maps every byte to one char, so the binary file can be searched as text;
        // neither the PrivateKey field name nor the start of the key's value may appear in it.
        String stored = new String(Files.readAllBytes(saved("glass-vpn-profile.bin").toPath()), StandardCharsets.ISO_8859_1);
        assertFalse(stored.contains("PrivateKey") || stored.contains("SYq03/5AQVE"));
        // Renaming the [Peer] header leaves the profile without a peer section, so the import is
        // refused while the earlier profile stays saved and readable.
        paste(host, conf().replace("[Peer]", "[Pier]"));
        assertTrue(host.until(() -> shows(host, "Could not validate or securely save this profile. Use a complete WireGuard .conf file. Previous profile retained."), 10000));
        assertTrue(VpnManager.instance.hasSavedProfile);
        assertTrue(new app.player.SecureStore(host.current(), 16).readSavedProfile().contains("8Ooka3wP4uFC28NJ4zYnc"));
    }

    /** Connect shows the tunnel's figures; Disconnect (button or notification) takes it down; a restart loads the profile. */
    @Test
    public void connectDisconnectAndRestart() throws Exception {
        Host host = page();
        paste(host, conf());
        connect(host);
        click(host, "Disconnect VPN");
        assertTrue(host.until(() -> shows(host, "Disconnected manually. Automatic recovery is off."), 10000));
        assertFalse(host.services.containsKey(SERVICE));
        connect(host);
        TestVpnService service = (TestVpnService) host.services.get(SERVICE).get();
        // Sending the PendingIntent of the foreground notification's first action must stop the
        // service just as the button did.
        shadowOf(service).getLastForegroundNotification().actions[0].actionIntent.send();
        assertTrue(host.until(() -> shows(host, "Disconnected manually."), 10000));
        assertFalse(host.services.containsKey(SERVICE));

        // A new Host clears VpnManager.instance and the other singletons, so the page must load
        // the saved profile from disk.
        Host restarted = page();
        assertTrue(shows(restarted, "Saved profile ready. Connect when needed."));
        connect(restarted);
    }

    /** After a reboot the receiver brings a wanted tunnel back; an unwanted one stays down. */
    @Test
    public void bootStartsWantedTunnel() throws Exception {
        Host host = page();
        paste(host, conf());
        connect(host);
        Application app = RuntimeEnvironment.getApplication();
        // The booted Host clears the singletons before the broadcast, so the tunnel comes back
        // from the saved state alone.
        Host booted = new Host();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertTrue(booted.until(() -> VpnManager.instance != null && VpnManager.instance.tunnelUp, 10000));
        // After stop() the tunnel is no longer wanted, so the second boot, given half a second,
        // must start no service.
        VpnManager.instance.stop();
        assertTrue(booted.until(() -> !booted.services.containsKey(SERVICE), 10000));
        Host again = new Host();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        again.idle(500);
        assertTrue(again.services.isEmpty());
    }

    /** Forget removes the stored profile and its key. */
    @Test
    public void forgetRemovesProfileAndKey() throws Exception {
        Host host = page();
        paste(host, conf());
        assertTrue(host.until(() -> shows(host, "Profile encrypted"), 10000));
        KeyStore keys = KeyStore.getInstance("AndroidKeyStore");
        // A KeyStore must be loaded before it can be queried; the AndroidKeyStore type comes from
        // the provider Host installs.
        keys.load(null);
        assertTrue(keys.containsAlias("euro_glass_vpn_profile_v1"));
        click(host, "Forget saved profile");
        assertTrue(host.until(() -> shows(host, "Saved VPN profile and encryption key removed. Source file unchanged."), 10000));
        assertFalse(saved("glass-vpn-profile.bin").exists());
        assertFalse(keys.containsAlias("euro_glass_vpn_profile_v1"));
    }

    /** A picked .conf file is imported; one over 64 KiB is refused. */
    @Test
    public void importFile() throws Exception {
        Host host = page();
        Uri picked = Uri.parse("content://com.android.externalstorage.documents/document/primary%3Aglass.conf");
        // The shadow resolver serves these bytes for the picked URI; the picker runs outside the
        // app, so Host.answer delivers its result.
        shadowOf(host.current().getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(conf().getBytes(StandardCharsets.UTF_8)));
        click(host, "Import WireGuard .conf");
        host.answer(Activity.RESULT_OK, new Intent().setData(picked));
        assertTrue(host.until(() -> shows(host, "Profile encrypted on this device. Press Connect."), 10000));

        Uri large = Uri.parse("content://com.android.externalstorage.documents/document/primary%3Alarge.conf");
        // 64 * 1024 + 1 = 65537 bytes, one over 64 KiB, so the read is refused.
        shadowOf(host.current().getContentResolver()).registerInputStream(large, new ByteArrayInputStream(new byte[64 * 1024 + 1]));
        click(host, "Import WireGuard .conf");
        host.answer(Activity.RESULT_OK, new Intent().setData(large));
        assertTrue(host.until(() -> "That profile could not be read.".equals(ShadowToast.getTextOfLatestToast()), 10000));
    }

    /** A revoked VPN permission takes the tunnel down and turns automatic recovery off. */
    @Test
    public void permissionRevoked() throws Exception {
        Host host = page();
        paste(host, conf());
        connect(host);
        ((TestVpnService) host.services.get(SERVICE).get()).onRevoke();
        assertTrue(host.until(() -> !host.services.containsKey(SERVICE) && !VpnManager.instance.busy, 10000));
        assertFalse(VpnManager.instance.tunnelUp || VpnManager.instance.wanted);
        // The persisted request flag, the file's first byte, must read 0 alongside wanted being
        // false.
        assertEquals(0, Files.readAllBytes(saved("glass-vpn-requested.bin").toPath())[0]);
    }

    /** A wanted tunnel whose service dies comes back by itself after the back-off. */
    @Test
    public void automaticRetry() throws Exception {
        Host host = page();
        paste(host, conf());
        connect(host);
        // Destroying the service without a stop from the app models it dying; Host no longer lists
        // it.
        host.services.remove(SERVICE).destroy();
        assertFalse(VpnManager.instance.tunnelUp);
        // Trace: right after the drop the delay reads 10 seconds; once the tunnel is back up, it
        // reads 5.
        assertTrue(host.until(() -> VpnManager.instance.retryDelaySeconds == 10, 5000));
        assertTrue(host.until(() -> shows(host, UP), 20000));
        assertNotNull(host.services.get(SERVICE));
        assertEquals(5, VpnManager.instance.retryDelaySeconds);
    }

    /** The .conf rules: what must be there, what is refused, and the export read back. */
    @Test
    public void confRules() throws Exception {
        // An ExcludedApplications line is added; the export must replace it with
        // IncludedApplications naming only the app's own package.
        String conf = conf().replace("DNS = 10.8.0.1", "DNS = 10.8.0.1\nExcludedApplications = com.other.app");
        String exported = ProfileParser.parse(conf, "uk.syrizo.tv").export();
        assertTrue(exported, exported.contains("IncludedApplications = uk.syrizo.tv\n") && !exported.contains("com.other.app"));
        // Parsing the export and exporting again gives the same text, so the format round-trips.
        assertEquals(exported, ProfileParser.parse(exported, "uk.syrizo.tv").export());
        // Each variant breaks one rule: no PrivateKey, a key one character short, no [Peer]
        // section, an IPv4 prefix of 33, a malformed IPv6 address, port 70000 above 65535, an
        // unknown key name, and MTU given twice.
        String[] broken = {
                conf.replace("PrivateKey = SYu76/8ZAXK/9gTMT0Ms5uo+ByI58gD9rRBVjS+ERTd=", ""),
                conf.replace("SYq03/5AQVE", "SYq03/5AQV"),
                conf.substring(0, conf.indexOf("[Peer]")),
                conf.replace("10.8.0.2/32", "10.8.0.2/33"),
                conf.replace("fd08::2", "fd08:::2"),
                conf.replace(":51820", ":70000"),
                conf.replace("PersistentKeepalive", "Keepalive"),
                conf.replace("DNS = 10.8.0.1", "MTU = 1280\nMTU = 1400"),
        };
        for (String text : broken) {
            try {
                ProfileParser.parse(text, "uk.syrizo.tv");
                // fail throws AssertionError, which the catch below does not take, so a variant
                // the parser accepts fails the test with its text.
                fail(text);
            } catch (IllegalArgumentException expected) {
                // refused
            }
        }
    }
}
