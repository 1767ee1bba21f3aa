/*
 * Holds a WireGuard profile as ordered key maps, one for the interface and one per peer, and turns
 * it back into .conf text by writing each section header followed by its key lines.
 */
package app.tunnel;

import app.config.TunnelConfig;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A validated WireGuard profile (built by ProfileParser.parse): the [Interface] section and the [Peer] sections,
 * each as its keys in wg-quick spelling with normalised values, in the order they were written.
 */
public final class TunnelProfile implements TunnelConfig {
    public final Map<String, String> iface = new LinkedHashMap<>();
    public final List<Map<String, String>> peers = new ArrayList<>();

    /** The profile as .conf text; ProfileParser.parse reads it back to the same profile. */
    public String export() {
        StringBuilder out = new StringBuilder();
        section(out, "Interface", iface);
        for (Map<String, String> peer : peers) {
            // A blank line goes before every peer header so the sections stay apart; with no peers
            // the text is the interface section alone.
            section(out.append('\n'), "Peer", peer);
        }
        return out.toString();
    }

    private static void section(StringBuilder out, String name, Map<String, String> keys) {
        out.append('[').append(name).append("]\n");
        for (Map.Entry<String, String> key : keys.entrySet()) {
            // Each key becomes "Key = value" on its own line, in the map's insertion order.
            out.append(key.getKey()).append(" = ").append(key.getValue()).append('\n');
        }
    }
}
