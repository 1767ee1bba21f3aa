/*
 * Holds one account's connection details and derives a signature that identifies it by id plus a
 * SHA-256 over its url and credentials. The constructor computes the signature once from the final
 * fields. fromJson and toJson convert to and from a JSONObject. The signature is never written to
 * JSON; fromJson recomputes it from the loaded fields. expires and direct stay mutable and are set
 * after construction.
 */
package app.ui;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public final class Account {
    public final String id;
    public final String title;
    public final String url;
    public final String username;
    public final String password;
    public final String signature;
    public String expires;
    public boolean direct;

    public Account(String id, String title, String url, String username, String password) {
        this.id = id;
        this.title = title;
        this.url = url;
        this.username = username;
        this.password = password;
        // Signature is the id followed by a SHA-256 over the length-prefixed url and credentials
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            // Each part is hashed as its UTF-8 byte length, a colon, then the bytes, so "ab"
            // becomes "2:ab". Without the prefix, username "ab" with password "c" would hash the
            // same as "a" with "bc".
            for (String part : new String[]{url, username, password}) {
                // A null part is hashed the same as an empty string, as "0:".
                byte[] bytes = ((part != null) ? part : "").getBytes(StandardCharsets.UTF_8);
                digest.update(Integer.toString(bytes.length).getBytes(StandardCharsets.UTF_8));
                digest.update((byte) ':');
                digest.update(bytes);
            }
            StringBuilder sig = new StringBuilder(id).append(':');
            for (byte value : digest.digest()) {
                // Each digest byte is masked to 0..255 and written as two lowercase hex digits, so
                // a 32-byte digest gives 64 characters after "id:".
                sig.append(String.format(Locale.ROOT, "%02x", value & 0xff));
            }
            this.signature = sig.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException("SHA-256 unavailable", e);
        }
    }

    /**
     * optString yields an empty string for a missing key, so absent fields hash as empty and a
     * missing direct reads as false.
     */
    public static Account fromJson(JSONObject obj) {
        Account acc = new Account(obj.optString("id"), obj.optString("title"), obj.optString("url"),
                obj.optString("username"), obj.optString("password"));
        acc.expires = obj.optString("expires");
        acc.direct = obj.optBoolean("direct");
        return acc;
    }

    public JSONObject toJson() throws JSONException {
        return new JSONObject().put("id", id).put("title", title).put("url", url).put("username", username)
                .put("password", password).put("expires", expires).put("direct", direct);
    }
}
