package app.player2;

import org.json.JSONObject;

/**
 * A build described by an update manifest: version, texts shown in the update dialog, and the
 * APK's address, size and SHA-256 (lowercase hex).
 */
public final class UrlEntry {
    public final int versionCode;
    public final String versionName;
    public final String buildName;
    public final String notes;
    public final long downloadSize;
    public final String checksum;
    public final String url;
    /** Size the download progress counts against: the manifest's, or the server's length once known. */
    public long totalBytes;

    public UrlEntry(JSONObject manifest) {
        versionCode = manifest.optInt("versionCode", 0);
        versionName = manifest.optString("versionName", "");
        buildName = manifest.optString("buildName", "");
        notes = manifest.optString("notes", "");
        downloadSize = manifest.optLong("downloadSize", 0L);
        checksum = manifest.optString("checksum", "");
        url = manifest.optString("url", "");
        totalBytes = downloadSize;
    }

    /** The APK can be fetched and checked: an http(s) address and a SHA-256. */
    public boolean isValid() {
        return (url.startsWith("https://") || url.startsWith("http://")) && checksum.matches("[0-9a-f]{64}");
    }

    /** Also carries a version code to compare with the installed one. */
    public boolean isUsable() {
        return isValid() && versionCode > 0;
    }

    /** Also names the version and its size, as the update dialog shows them. */
    public boolean isInstallable() {
        return isUsable() && !versionName.isEmpty() && downloadSize > 0;
    }
}
