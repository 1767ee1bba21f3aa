// Stand-in for the app maker's server: the panel config (any path ending in /api.php), the
// movie-ads list (/movies.php?mode=), the three update manifests and the APK they point to.
// Answers come from the "panel", "movie_ads" and "update" parts of stubs/data/stub-data.json.
package stub;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

final class MakerApi {
    private final StubServer server;

    MakerApi(StubServer server) throws Exception {
        this.server = server;
    }

    void panel(StubServer.Req r) throws Exception {
        r.json(200, server.data.getJSONObject("panel"));
    }

    /**
     * new: released since January of last year, newest first; popular: all, best rated first;
     * trending: those marked trending; indian: country IN; kids: genre Family or Kids (both best
     * rated first). A missing or unknown mode counts as new, as in the app.
     */
    void movieAds(StubServer.Req r) throws Exception {
        String mode = r.q("mode");
        LocalDate today = LocalDate.now();
        List<JSONObject> rows = new ArrayList<>();
        JSONArray ads = server.data.getJSONArray("movie_ads");
        for (int i = 0; i < ads.length(); i++) {
            JSONObject ad = ads.getJSONObject(i);
            String released = ad.has("released_days_ago")
                    ? today.minusDays(ad.getLong("released_days_ago")).toString() : ad.optString("release_date");
            JSONObject row = new JSONObject()
                    .put("id", ad.getInt("tmdb_id"))
                    .put("title", ad.getString("title"))
                    .put("url", "{https}/3/movie/" + ad.getInt("tmdb_id"))
                    .put("image", ad.getString("image"))
                    .put("release_date", released)
                    .put("country", ad.optString("country"))
                    .put("genres", ad.optJSONArray("genres") == null ? new JSONArray() : ad.getJSONArray("genres"))
                    .put("rating", ad.optDouble("rating", 0))
                    .put("duration", ad.optString("duration"));
            boolean keep;
            switch (mode) {
                case "popular": keep = true; break;
                case "trending": keep = ad.optBoolean("trending"); break;
                case "indian": keep = "IN".equals(ad.optString("country")); break;
                case "kids": keep = hasGenre(ad, "Family") || hasGenre(ad, "Kids"); break;
                default:
                    mode = "new";
                    keep = released.length() >= 4 && Integer.parseInt(released.substring(0, 4)) >= today.getYear() - 1;
            }
            if (keep) rows.add(row);
        }
        if ("new".equals(mode)) rows.sort(Comparator.comparing((JSONObject row) -> row.optString("release_date")).reversed());
        else if (!"trending".equals(mode)) rows.sort(Comparator.comparingDouble((JSONObject row) -> row.optDouble("rating")).reversed());
        r.json(200, new JSONArray(rows));
    }

    private static boolean hasGenre(JSONObject ad, String genre) {
        JSONArray genres = ad.optJSONArray("genres");
        for (int i = 0; genres != null && i < genres.length(); i++) if (genre.equalsIgnoreCase(genres.optString(i))) return true;
        return false;
    }

    /**
     * A manifest path gets {versionCode, versionName, buildName, notes, downloadSize, checksum,
     * url}: versionCode and names from the data, size and SHA-256 of the APK file, url on the host
     * asked. A manifest's APK
     * path serves that file (404 when it is missing). False for other paths.
     */
    boolean update(StubServer.Req r) throws Exception {
        JSONObject update = server.data.getJSONObject("update");
        JSONObject manifests = update.getJSONObject("manifests");
        JSONObject manifest = manifests.optJSONObject(r.path);
        if (manifest != null) {
            r.json(200, new JSONObject()
                    .put("versionCode", update.getInt("versionCode"))
                    .put("versionName", manifest.optString("versionName", update.getString("versionName")))
                    .put("buildName", manifest.optString("buildName", update.getString("buildName")))
                    .put("notes", manifest.optString("notes", update.getString("notes")))
                    .put("downloadSize", server.apkSize)
                    .put("checksum", server.apkSha256)
                    .put("url", "{base}" + manifest.getString("apk_path")));
            return true;
        }
        for (Iterator<String> keys = manifests.keys(); keys.hasNext(); ) {
            if (manifests.getJSONObject(keys.next()).getString("apk_path").equals(r.path)) {
                if (Files.isRegularFile(server.apk)) {
                    r.sendBytes(Files.readAllBytes(server.apk), "application/vnd.android.package-archive");
                } else {
                    r.send(404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
                }
                return true;
            }
        }
        return false;
    }
}
