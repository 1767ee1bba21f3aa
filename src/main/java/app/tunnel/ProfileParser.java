// The app's own WireGuard .conf parser (VpnTask, app.audio.TaskRunnable kind 21).
package app.tunnel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class ProfileParser {
    private static final String[] INTERFACE_KEYS = {"PrivateKey", "Address", "DNS", "ListenPort", "MTU", "IncludedApplications", "ExcludedApplications"};
    private static final String[] PEER_KEYS = {"PublicKey", "PresharedKey", "AllowedIPs", "Endpoint", "PersistentKeepalive"};
    private static final List<String> LISTS = Arrays.asList("Address", "DNS", "AllowedIPs", "IncludedApplications", "ExcludedApplications");

    /**
     * Parses and validates a WireGuard .conf and scopes the tunnel to packageName, the one app routed
     * through it. Invalid input throws IllegalArgumentException naming the first fault.
     */
    public static TunnelProfile parse(String text, String packageName) {
        TunnelProfile profile = new TunnelProfile();
        Map<String, String> section = null;
        boolean sawInterface = false;
        for (String raw : text.split("\\R")) {
            int comment = raw.indexOf('#');
            String line = (comment >= 0 ? raw.substring(0, comment) : raw).trim();
            if (line.isEmpty()) continue;
            if (line.equalsIgnoreCase("[Interface]")) {
                if (sawInterface) throw new IllegalArgumentException("More than one [Interface] section");
                sawInterface = true;
                section = profile.iface;
            } else if (line.equalsIgnoreCase("[Peer]")) {
                section = new LinkedHashMap<>();
                profile.peers.add(section);
            } else {
                int equals = line.indexOf('=');
                if (section == null || equals < 0) throw new IllegalArgumentException("Not a key in a section: " + line);
                String key = canonical(line.substring(0, equals).trim(), section == profile.iface ? INTERFACE_KEYS : PEER_KEYS);
                String value = check(key, line.substring(equals + 1).trim());
                String before = section.get(key);
                if (before != null && !LISTS.contains(key)) throw new IllegalArgumentException("Duplicate " + key);
                section.put(key, before == null ? value : before + ", " + value);
            }
        }
        require(profile.iface, "[Interface]", "PrivateKey", "Address");
        if (profile.peers.isEmpty()) throw new IllegalArgumentException("No [Peer] section");
        for (Map<String, String> peer : profile.peers) {
            require(peer, "[Peer]", "PublicKey", "AllowedIPs", "Endpoint");
        }
        profile.iface.remove("ExcludedApplications");
        profile.iface.remove("IncludedApplications");
        profile.iface.put("IncludedApplications", packageName);
        return profile;
    }

    private static String canonical(String key, String[] keys) {
        for (String known : keys) {
            if (known.equalsIgnoreCase(key)) return known;
        }
        throw new IllegalArgumentException("Unknown key " + key);
    }

    private static void require(Map<String, String> section, String name, String... keys) {
        for (String key : keys) {
            if (!section.containsKey(key)) throw new IllegalArgumentException(name + " has no " + key);
        }
    }

    private static String check(String key, String value) {
        List<String> items = new ArrayList<>();
        for (String item : LISTS.contains(key) ? value.split(",", -1) : new String[] {value}) {
            item = item.trim();
            boolean valid;
            switch (key) {
                case "PrivateKey": case "PublicKey": case "PresharedKey":
                    valid = isKey(item);
                    break;
                case "Address": case "AllowedIPs":
                    int slash = item.indexOf('/');
                    int bits = ipBits(slash < 0 ? item : item.substring(0, slash));
                    valid = bits > 0 && (slash < 0 || number(item.substring(slash + 1), 0, bits));
                    break;
                case "DNS":
                    valid = ipBits(item) > 0 || isHost(item);
                    break;
                case "ListenPort": case "PersistentKeepalive":
                    valid = number(item, 0, 65535);
                    break;
                case "MTU":
                    valid = number(item, 1, 65535);
                    break;
                case "Endpoint":
                    int colon = item.lastIndexOf(':');
                    String host = colon < 0 ? "" : item.substring(0, colon);
                    valid = colon > 0 && number(item.substring(colon + 1), 1, 65535)
                            && (host.startsWith("[") && host.endsWith("]") ? ipBits(host.substring(1, host.length() - 1)) == 128 : isHost(host));
                    break;
                default:
                    valid = item.matches("[A-Za-z0-9_]+(\\.[A-Za-z0-9_]+)*");
            }
            if (!valid) throw new IllegalArgumentException("Invalid " + key + ": " + item);
            items.add(item);
        }
        return String.join(", ", items);
    }

    // A WireGuard key: 32 bytes in base64.
    private static boolean isKey(String key) {
        try {
            return key.length() == 44 && Base64.getDecoder().decode(key).length == 32;
        } catch (IllegalArgumentException notBase64) {
            return false;
        }
    }

    private static boolean isHost(String host) {
        return host.matches("[A-Za-z0-9]([A-Za-z0-9.-]*[A-Za-z0-9])?");
    }

    private static boolean number(String text, int min, int max) {
        return text.matches("\\d{1,5}") && Integer.parseInt(text) >= min && Integer.parseInt(text) <= max;
    }

    // 32 for an IPv4 literal, 128 for an IPv6 literal, 0 for anything else; nothing is looked up.
    private static int ipBits(String address) {
        if (address.matches("(\\d{1,3}\\.){3}\\d{1,3}")) {
            for (String part : address.split("\\.")) {
                if (Integer.parseInt(part) > 255) return 0;
            }
            return 32;
        }
        String[] halves = address.split("::", -1);
        if (!address.contains(":") || halves.length > 2) return 0;
        int groups = 0;
        for (int half = 0; half < halves.length; half++) {
            if (halves[half].isEmpty()) continue;
            String[] parts = halves[half].split(":", -1);
            for (int i = 0; i < parts.length; i++) {
                if (half == halves.length - 1 && i == parts.length - 1 && ipBits(parts[i]) == 32) {
                    groups += 2;
                } else if (parts[i].matches("[0-9A-Fa-f]{1,4}")) {
                    groups++;
                } else {
                    return 0;
                }
            }
        }
        // "::" stands for one or more zero groups.
        return (halves.length == 2 ? groups < 8 : groups == 8) ? 128 : 0;
    }
}
