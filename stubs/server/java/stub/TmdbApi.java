// Stand-in for TMDB (api.themoviedb.org and image.tmdb.org): /3/configuration, /3/search/<movie|tv>,
// /3/<movie|tv>/<id>, /3/<movie|tv>/<id>/credits, /3/tv/<id>/aggregate_credits and images under
// /t/p/<size>/<file>, answered from the "tmdb" part of stubs/data/stub-data.json. Only the keys
// listed there are accepted, as the real service accepts only issued keys.
package stub;


import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Answers TMDB-style paths from the tmdb section of the data. api first checks api_key against
 * api_keys, then splits the path after /3/ to choose configuration, search, details or credits,
 * and turns any other shape or unknown id into a 404 with status_code 34. image ignores the size
 * and serves the named media file.
 */
final class TmdbApi {
    private final JSONObject t;

    TmdbApi(StubServer server) throws Exception {
        t = server.data.getJSONObject("tmdb");
    }

    private boolean validKey(String key) throws Exception {
        JSONArray keys = t.getJSONArray("api_keys");
        for (int i = 0; i < keys.length(); i++) if (keys.getString(i).equals(key)) return true;
        return false;
    }

    private static JSONObject error(int code, String message) throws Exception {
        return new JSONObject().put("status_code", code).put("status_message", message).put("success", false);
    }

    void api(StubServer.Req r) throws Exception {
        if (!validKey(r.q("api_key"))) {
            r.json(401, error(7, "Invalid API key: You must be granted a valid key."));
            return;
        }
        String[] parts = r.path.substring(3).split("/");
        JSONObject answer = null;
        if (parts.length == 1 && "configuration".equals(parts[0])) {
            answer = configuration();
        } else if (parts.length == 2 && "search".equals(parts[0]) && parts[1].matches("movie|tv")) {
            answer = search(parts[1], r);
        } else if (parts.length >= 2 && parts[0].matches("movie|tv")) {
            JSONObject item = find(parts[0], parts[1]);
            if (item != null && parts.length == 2) answer = details(parts[0], item);
            else if (item != null && parts.length == 3 && "credits".equals(parts[2])) answer = credits(item, false);
            else if (item != null && parts.length == 3 && "tv".equals(parts[0]) && "aggregate_credits".equals(parts[2])) answer = credits(item, true);
        }
        if (answer == null) r.json(404, error(34, "The resource you requested could not be found."));
        else r.json(200, answer);
    }

    /** Images: /t/p/<size>/<file>, the file taken from the media folder. */
    void image(StubServer.Req r) throws Exception {
        String[] parts = r.path.split("/");
        if (parts.length == 5 && parts[3].matches("w\\d+|h\\d+|original")) r.file(parts[4], null);
        else r.file("", null);
    }

    private static JSONObject configuration() throws Exception {
        JSONObject images = new JSONObject()
                .put("base_url", "{http}/t/p/")
                .put("secure_base_url", "{https}/t/p/")
                .put("backdrop_sizes", new JSONArray().put("w300").put("w780").put("w1280").put("original"))
                .put("logo_sizes", new JSONArray().put("w92").put("w185").put("w500").put("original"))
                .put("poster_sizes", new JSONArray().put("w92").put("w185").put("w342").put("w500").put("w780").put("original"))
                .put("profile_sizes", new JSONArray().put("w45").put("w185").put("h632").put("original"))
                .put("still_sizes", new JSONArray().put("w92").put("w185").put("w300").put("original"));
        return new JSONObject().put("images", images)
                .put("change_keys", new JSONArray().put("cast").put("overview").put("images").put("release_dates"));
    }

    private JSONObject find(String kind, String id) throws Exception {
        JSONArray items = t.getJSONArray(kind);
        for (int i = 0; i < items.length(); i++) if (items.getJSONObject(i).optString("id").equals(id)) return items.getJSONObject(i);
        return null;
    }

    private static String dateKey(String kind) {
        return "movie".equals(kind) ? "release_date" : "first_air_date";
    }

    /** Titles containing the query (case-insensitive), narrowed to the year when one is given. */
    private JSONObject search(String kind, StubServer.Req r) throws Exception {
        String query = r.q("query").trim().toLowerCase();
        String year = "movie".equals(kind)
                ? (r.q("year").isEmpty() ? r.q("primary_release_year") : r.q("year"))
                : (r.q("first_air_date_year").isEmpty() ? r.q("year") : r.q("first_air_date_year"));
        String titleKey = "movie".equals(kind) ? "title" : "name";
        JSONArray results = new JSONArray();
        JSONArray items = t.getJSONArray(kind);
        for (int i = 0; i < items.length() && !query.isEmpty(); i++) {
            JSONObject item = items.getJSONObject(i);
            if (!item.getString(titleKey).toLowerCase().contains(query)) continue;
            if (!year.isEmpty() && !item.optString(dateKey(kind)).startsWith(year)) continue;
            JSONObject result = summary(kind, item);
            if ("movie".equals(kind)) result.put("adult", false).put("video", false);
            else result.put("origin_country", new JSONArray());
            results.put(result);
        }
        // All matches come back on one page with total_pages 1, whereas TMDB splits results into
        // pages of 20.
        return new JSONObject().put("page", 1).put("results", results)
                .put("total_pages", 1).put("total_results", results.length());
    }

    private static JSONObject summary(String kind, JSONObject item) throws Exception {
        String titleKey = "movie".equals(kind) ? "title" : "name";
        return new JSONObject()
                .put("id", item.getInt("id"))
                .put(titleKey, item.getString(titleKey))
                .put("original_" + titleKey, item.getString(titleKey))
                .put("overview", item.optString("overview"))
                .put("poster_path", item.opt("poster_path"))
                .put("backdrop_path", JSONObject.NULL)
                .put(dateKey(kind), item.optString(dateKey(kind)))
                .put("vote_average", item.optDouble("vote_average", 0))
                .put("original_language", "en")
                .put("genre_ids", new JSONArray());
    }

    private static JSONObject details(String kind, JSONObject item) throws Exception {
        JSONObject result = summary(kind, item).put("genres", new JSONArray()).put("status", "Released");
        if ("movie".equals(kind)) result.put("runtime", item.optInt("runtime")).put("adult", false);
        else result.put("episode_run_time", item.optJSONArray("episode_run_time"));
        return result;
    }

    /**
     * credits: the regular cast (guest stars left out), with character and order. aggregate_credits
     * (TV): everyone with roles[] and total_episode_count.
     */
    private static JSONObject credits(JSONObject item, boolean aggregate) throws Exception {
        JSONArray cast = new JSONArray();
        JSONArray source = item.getJSONArray("cast");
        for (int i = 0; i < source.length(); i++) {
            JSONObject person = source.getJSONObject(i);
            if (!aggregate && person.optBoolean("guest")) continue;
            JSONObject member = new JSONObject()
                    .put("adult", false)
                    .put("id", Math.abs(person.getString("name").hashCode()) % 10000000)
                    .put("known_for_department", "Acting")
                    .put("name", person.getString("name"))
                    .put("original_name", person.getString("name"))
                    .put("profile_path", person.opt("profile_path"))
                    .put("order", cast.length());
            if (aggregate) {
                member.put("roles", new JSONArray().put(new JSONObject().put("character", person.optString("character"))
                        .put("episode_count", person.optInt("episodes", 1))))
                        .put("total_episode_count", person.optInt("episodes", 1));
            } else {
                member.put("character", person.optString("character")).put("credit_id", item.getInt("id") + "-" + i);
            }
            cast.put(member);
        }
        // crew is always empty here, while TMDB lists the crew as well.
        return new JSONObject().put("id", item.getInt("id")).put("cast", cast).put("crew", new JSONArray());
    }
}
