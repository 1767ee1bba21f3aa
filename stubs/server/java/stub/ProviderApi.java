// Stand-in for the IPTV provider's Xtream-style server: player_api.php (account, categories,
// streams, VOD and series info, EPG), xmltv.php and the stream files under /live, /movie, /series
// and /timeshift. Answers are computed from the "provider" part of stubs/data/stub-data.json, the
// caller's credentials (each user sees the categories of their bouquet) and the current time.
package stub;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.zip.GZIPOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;

final class ProviderApi {
    private static final DateTimeFormatter TEXT_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    private static final DateTimeFormatter XMLTV_TIME = DateTimeFormatter.ofPattern("yyyyMMddHHmmss Z");
    private static final DateTimeFormatter TIMESHIFT_START = DateTimeFormatter.ofPattern("yyyy-MM-dd:HH-mm");
    /** Fields of the data that the server uses itself and never sends in a list. */
    private static final String[] INTERNAL = {"file", "schedule", "offset_minutes", "epg_icon", "info", "seasons"};

    private final StubServer server;
    private final JSONObject p;
    private final ZoneId zone;

    ProviderApi(StubServer server) throws Exception {
        this.server = server;
        p = server.data.getJSONObject("provider");
        zone = ZoneId.of(p.optString("timezone", "UTC"));
    }

    private JSONObject user(String username, String password) throws Exception {
        JSONArray users = p.getJSONArray("users");
        for (int i = 0; i < users.length(); i++) {
            JSONObject u = users.getJSONObject(i);
            if (u.getString("username").equals(username) && u.getString("password").equals(password)) return u;
        }
        return null;
    }

    /** A user without a bouquet sees every category. */
    private static boolean allowed(JSONObject user, String categoryId) throws Exception {
        JSONArray bouquet = user.optJSONArray("bouquet");
        if (bouquet == null) return true;
        for (int i = 0; i < bouquet.length(); i++) if (bouquet.optString(i).equals(categoryId)) return true;
        return false;
    }

    void playerApi(StubServer.Req r) throws Exception {
        JSONObject user = user(r.q("username"), r.q("password"));
        String action = r.q("action");
        if (user == null) {
            // The account call reports auth 0; data calls are refused outright.
            r.json(action.isEmpty() ? 200 : 401, new JSONObject().put("user_info", new JSONObject().put("auth", 0)));
            return;
        }
        switch (action) {
            case "": r.json(200, account(r, user)); break;
            case "get_live_categories": r.json(200, categories("live_categories", user)); break;
            case "get_vod_categories": r.json(200, categories("vod_categories", user)); break;
            case "get_series_categories": r.json(200, categories("series_categories", user)); break;
            case "get_live_streams": r.json(200, list("live", "live", user, r.q("category_id"))); break;
            case "get_vod_streams": r.json(200, list("vod", "movie", user, r.q("category_id"))); break;
            case "get_series": r.json(200, list("series", "series", user, r.q("category_id"))); break;
            case "get_vod_info": r.json(200, vodInfo(user, r.q("vod_id"))); break;
            case "get_series_info": r.json(200, seriesInfo(user, r.q("series_id"))); break;
            case "get_short_epg": r.json(200, epg(user, r.q("stream_id"), r.q("limit"), false)); break;
            case "get_simple_data_table": r.json(200, epg(user, r.q("stream_id"), "", true)); break;
            default: r.json(200, new JSONArray());
        }
    }

    private JSONObject account(StubServer.Req r, JSONObject user) throws Exception {
        long now = System.currentTimeMillis() / 1000L;
        // active_cons is fixed at 0 and status at Active whatever exp_date holds, where a provider
        // counts open streams and marks lapsed accounts as expired.
        JSONObject info = new JSONObject()
                .put("username", user.getString("username"))
                .put("password", user.getString("password"))
                .put("message", p.optString("message"))
                .put("auth", 1)
                .put("status", "Active")
                .put("exp_date", user.opt("exp_date"))
                .put("is_trial", user.optString("is_trial", "0"))
                .put("active_cons", "0")
                .put("created_at", user.optString("created_at"))
                .put("max_connections", user.optString("max_connections", "1"))
                .put("allowed_output_formats", new JSONArray().put("m3u8").put("ts"));
        JSONObject serverInfo = new JSONObject()
                .put("url", r.host)
                .put("port", String.valueOf(server.httpPort()))
                .put("https_port", String.valueOf(server.httpsPort()))
                .put("server_protocol", r.secure ? "https" : "http")
                .put("rtmp_port", "0")
                .put("timezone", zone.getId())
                .put("timestamp_now", now)
                .put("time_now", TEXT_TIME.format(Instant.ofEpochSecond(now).atZone(zone)));
        return new JSONObject().put("user_info", info).put("server_info", serverInfo);
    }

    private JSONArray categories(String key, JSONObject user) throws Exception {
        JSONArray result = new JSONArray();
        JSONArray all = p.getJSONArray(key);
        for (int i = 0; i < all.length(); i++) {
            JSONObject c = all.getJSONObject(i);
            if (allowed(user, c.getString("category_id"))) result.put(new JSONObject(c.toString()).put("parent_id", 0));
        }
        return result;
    }

    /** The user's items of one kind, numbered across the whole list, then narrowed to a category. */
    private JSONArray list(String key, String streamType, JSONObject user, String categoryId) throws Exception {
        JSONArray result = new JSONArray();
        JSONArray all = p.getJSONArray(key);
        int num = 0;
        for (int i = 0; i < all.length(); i++) {
            JSONObject item = all.getJSONObject(i);
            if (!allowed(user, item.getString("category_id"))) continue;
            num++;
            if (!categoryId.isEmpty() && !categoryId.equals(item.getString("category_id"))) continue;
            JSONObject out = new JSONObject(item.toString()).put("num", num);
            for (String field : INTERNAL) out.remove(field);
            if (!"series".equals(streamType)) out.put("stream_type", streamType).put("custom_sid", "").put("direct_source", "");
            if (item.has("rating")) out.put("rating_5based", fiveBased(item.optString("rating")));
            if ("series".equals(streamType)) out.put("backdrop_path", new JSONArray()).put("youtube_trailer", "");
            result.put(out);
        }
        return result;
    }

    private static double fiveBased(String rating) {
        try {
            return Math.round(Double.parseDouble(rating) * 5.0) / 10.0;
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static JSONObject find(JSONArray items, String idKey, String id) throws Exception {
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i);
            if (item.optString(idKey).equals(id)) return item;
        }
        return null;
    }

    private static String clock(long seconds) {
        return String.format("%02d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
    }

    /** Unknown ids, and ids outside the user's bouquet, get the empty array such servers send. */
    private Object vodInfo(JSONObject user, String vodId) throws Exception {
        JSONObject vod = find(p.getJSONArray("vod"), "stream_id", vodId);
        if (vod == null || !allowed(user, vod.getString("category_id"))) return new JSONArray();
        JSONObject extra = vod.optJSONObject("info") == null ? new JSONObject() : vod.getJSONObject("info");
        long seconds = extra.optLong("duration_secs");
        // bitrate, age, trailer and backdrops are fixed empty values here, where a provider fills
        // them from its own metadata.
        JSONObject info = new JSONObject(extra.toString())
                .put("name", vod.getString("name"))
                .put("o_name", vod.getString("name"))
                .put("movie_image", vod.optString("stream_icon"))
                .put("cover_big", vod.optString("stream_icon"))
                .put("tmdb_id", vod.optString("tmdb_id"))
                .put("year", vod.optString("year"))
                .put("rating", vod.optString("rating"))
                .put("rating_5based", fiveBased(vod.optString("rating")))
                .put("actors", extra.optString("cast"))
                .put("description", extra.optString("plot"))
                .put("duration", clock(seconds))
                .put("backdrop_path", new JSONArray())
                .put("youtube_trailer", "")
                .put("age", "")
                .put("bitrate", 0);
        JSONObject movieData = new JSONObject()
                .put("stream_id", vod.getInt("stream_id"))
                .put("name", vod.getString("name"))
                .put("added", vod.optString("added"))
                .put("category_id", vod.getString("category_id"))
                .put("container_extension", vod.optString("container_extension", "mp4"))
                .put("custom_sid", "")
                .put("direct_source", "");
        return new JSONObject().put("info", info).put("movie_data", movieData);
    }

    private Object seriesInfo(JSONObject user, String seriesId) throws Exception {
        JSONObject series = find(p.getJSONArray("series"), "series_id", seriesId);
        if (series == null || !allowed(user, series.getString("category_id"))) return new JSONArray();
        JSONObject info = new JSONObject(series.toString());
        for (String field : INTERNAL) info.remove(field);
        info.put("rating_5based", fiveBased(series.optString("rating")))
                .put("backdrop_path", new JSONArray())
                .put("youtube_trailer", "");
        JSONObject seasons = series.getJSONObject("seasons");
        JSONArray seasonList = new JSONArray();
        JSONObject episodes = new JSONObject();
        List<String> keys = new ArrayList<>();
        seasons.keys().forEachRemaining(keys::add);
        keys.sort((a, b) -> Integer.compare(Integer.parseInt(a), Integer.parseInt(b)));
        for (String season : keys) {
            JSONArray source = seasons.getJSONArray(season);
            JSONArray out = new JSONArray();
            for (int i = 0; i < source.length(); i++) {
                JSONObject e = source.getJSONObject(i);
                long seconds = e.optLong("duration_secs");
                out.put(new JSONObject()
                        .put("id", e.getString("id"))
                        .put("episode_num", i + 1)
                        .put("title", e.getString("title"))
                        .put("container_extension", e.optString("container_extension", "mp4"))
                        .put("season", Integer.parseInt(season))
                        .put("added", series.optString("last_modified"))
                        .put("custom_sid", "")
                        .put("direct_source", "")
                        .put("info", new JSONObject().put("duration_secs", seconds).put("duration", clock(seconds))
                                .put("movie_image", series.optString("cover")).put("plot", e.optString("plot"))));
            }
            episodes.put(season, out);
            seasonList.put(new JSONObject().put("season_number", Integer.parseInt(season)).put("name", "Season " + season)
                    .put("episode_count", out.length()).put("cover", series.optString("cover")).put("cover_big", series.optString("cover")));
        }
        return new JSONObject().put("seasons", seasonList).put("info", info).put("episodes", episodes);
    }

    /** A programme of a channel's repeating schedule: start and stop in epoch seconds. */
    private static final class Programme {
        final long start, stop;
        final JSONObject entry;

        Programme(long start, long stop, JSONObject entry) {
            this.start = start;
            this.stop = stop;
            this.entry = entry;
        }
    }

    /**
     * The channel's programmes overlapping [from, to): its schedule repeats from local midnight of
     * 2024-01-01 in the provider's time zone, shifted by offset_minutes.
     */
    private List<Programme> programmes(JSONObject channel, long from, long to) throws Exception {
        List<Programme> result = new ArrayList<>();
        JSONArray schedule = p.getJSONObject("schedules").optJSONArray(channel.optString("schedule"));
        if (schedule == null || schedule.length() == 0 || channel.optString("epg_channel_id").isEmpty()) return result;
        long cycle = 0;
        for (int i = 0; i < schedule.length(); i++) cycle += schedule.getJSONObject(i).getLong("minutes") * 60L;
        long anchor = LocalDate.of(2024, 1, 1).atStartOfDay(zone).toEpochSecond() + channel.optLong("offset_minutes") * 60L;
        long start = anchor + Math.floorDiv(from - anchor, cycle) * cycle;
        for (int i = 0; start < to; i = (i + 1) % schedule.length()) {
            JSONObject entry = schedule.getJSONObject(i);
            long stop = start + entry.getLong("minutes") * 60L;
            if (stop > from) result.add(new Programme(start, stop, entry));
            start = stop;
        }
        return result;
    }

    private boolean archived(JSONObject channel, Programme programme, long now) throws Exception {
        return channel.optInt("tv_archive") == 1 && programme.stop <= now
                && programme.start >= now - channel.optLong("tv_archive_duration") * 86400L;
    }

    /**
     * get_short_epg: the programme on now and the next ones, limit in all (4 by default).
     * get_simple_data_table: everything from the archive window (at least a day) to a day ahead,
     * with now_playing and has_archive.
     */
    private JSONObject epg(JSONObject user, String streamId, String limitText, boolean table) throws Exception {
        JSONArray listings = new JSONArray();
        JSONObject channel = find(p.getJSONArray("live"), "stream_id", streamId);
        if (channel != null && allowed(user, channel.getString("category_id"))) {
            long now = System.currentTimeMillis() / 1000L;
            int limit = table ? Integer.MAX_VALUE : parseLimit(limitText);
            long from = table ? now - Math.max(1, channel.optLong("tv_archive_duration")) * 86400L : now;
            for (Programme programme : programmes(channel, from, now + 86400L)) {
                if (listings.length() >= limit) break;
                JSONObject item = new JSONObject()
                        .put("id", streamId + programme.start)
                        .put("epg_id", streamId)
                        .put("title", base64(programme.entry.getString("title")))
                        .put("lang", "en")
                        .put("start", TEXT_TIME.format(Instant.ofEpochSecond(programme.start).atZone(zone)))
                        .put("end", TEXT_TIME.format(Instant.ofEpochSecond(programme.stop).atZone(zone)))
                        .put("description", base64(programme.entry.optString("description")))
                        .put("channel_id", channel.getString("epg_channel_id"))
                        .put("start_timestamp", String.valueOf(programme.start))
                        .put("stop_timestamp", String.valueOf(programme.stop));
                if (table) {
                    item.put("now_playing", programme.start <= now && programme.stop > now ? 1 : 0)
                            .put("has_archive", archived(channel, programme, now) ? 1 : 0);
                }
                listings.put(item);
            }
        }
        return new JSONObject().put("epg_listings", listings);
    }

    private static int parseLimit(String text) {
        try {
            return Math.max(1, Integer.parseInt(text));
        } catch (NumberFormatException e) {
            return 4;
        }
    }

    private static String base64(String text) {
        return Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
    }

    /** The user's channels (one per EPG id) with icon and name, then their programmes from 12 h ago to a day ahead. */
    void xmltv(StubServer.Req r) throws Exception {
        JSONObject user = user(r.q("username"), r.q("password"));
        if (user == null) {
            r.send(401, "text/plain", "Unauthorized".getBytes(StandardCharsets.UTF_8));
            return;
        }
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<!DOCTYPE tv SYSTEM \"xmltv.dtd\">\n")
                .append("<tv generator-info-name=\"Euro Glass stub\" generator-info-url=\"").append(r.base()).append("/\">\n");
        List<JSONObject> channels = new ArrayList<>();
        Set<String> seen = new LinkedHashSet<>();
        JSONArray live = p.getJSONArray("live");
        for (int i = 0; i < live.length(); i++) {
            JSONObject channel = live.getJSONObject(i);
            String epgId = channel.optString("epg_channel_id");
            if (epgId.isEmpty() || !allowed(user, channel.getString("category_id")) || !seen.add(epgId)) continue;
            channels.add(channel);
            String icon = channel.optString("epg_icon", channel.optString("stream_icon"));
            xml.append("  <channel id=\"").append(escape(epgId)).append("\">\n")
                    .append("    <display-name>").append(escape(channel.getString("name"))).append("</display-name>\n");
            if (!icon.isEmpty()) xml.append("    <icon src=\"").append(escape(r.expand(icon))).append("\"/>\n");
            xml.append("  </channel>\n");
        }
        long now = System.currentTimeMillis() / 1000L;
        for (JSONObject channel : channels) {
            for (Programme programme : programmes(channel, now - 12 * 3600L, now + 86400L)) {
                xml.append("  <programme start=\"").append(XMLTV_TIME.format(Instant.ofEpochSecond(programme.start).atZone(zone)))
                        .append("\" stop=\"").append(XMLTV_TIME.format(Instant.ofEpochSecond(programme.stop).atZone(zone)))
                        .append("\" channel=\"").append(escape(channel.getString("epg_channel_id"))).append("\">\n")
                        .append("    <title lang=\"en\">").append(escape(programme.entry.getString("title"))).append("</title>\n")
                        .append("    <desc lang=\"en\">").append(escape(programme.entry.optString("description"))).append("</desc>\n")
                        .append("  </programme>\n");
            }
        }
        byte[] body = xml.append("</tv>\n").toString().getBytes(StandardCharsets.UTF_8);
        String accept = r.exchange.getRequestHeaders().getFirst("Accept-Encoding");
        if (accept != null && accept.toLowerCase().contains("gzip")) {
            ByteArrayOutputStream packed = new ByteArrayOutputStream();
            try (GZIPOutputStream gzip = new GZIPOutputStream(packed)) {
                gzip.write(body);
            }
            body = packed.toByteArray();
            r.exchange.getResponseHeaders().set("Content-Encoding", "gzip");
        }
        r.send(200, "application/xml; charset=utf-8", body);
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /**
     * /live|movie|series/U/P/id.ext and /timeshift/U/P/minutes/yyyy-MM-dd:HH-mm/id.ts (after any
     * path prefix of the account's URL). False when the path is none of these.
     */
    boolean stream(StubServer.Req r) throws Exception {
        String[] parts = r.path.split("/");
        int n = parts.length;
        String type;
        int userIndex;
        if (n >= 7 && "timeshift".equals(parts[n - 6])) {
            type = "timeshift";
            userIndex = n - 5;
        } else if (n >= 5 && parts[n - 4].matches("live|movie|series")) {
            type = parts[n - 4];
            userIndex = n - 3;
        } else {
            return false;
        }
        JSONObject user = user(StubServer.Req.decode(parts[userIndex]), StubServer.Req.decode(parts[userIndex + 1]));
        if (user == null) {
            r.send(401, "text/plain", "Unauthorized".getBytes(StandardCharsets.UTF_8));
            return true;
        }
        String last = parts[n - 1];
        int dot = last.lastIndexOf('.');
        String id = dot < 0 ? last : last.substring(0, dot);
        String ext = dot < 0 ? "" : last.substring(dot + 1);
        JSONObject item = null;
        String categoryId = null;
        boolean extensionOk;
        long now = System.currentTimeMillis() / 1000L;
        switch (type) {
            case "live":
                // A provider answers the .m3u8 form with an HLS playlist rather than with TS
                // bytes.
                item = find(p.getJSONArray("live"), "stream_id", id);
                // The .m3u8 form gets the same TS bytes: the app plays progressive sources only.
                extensionOk = ext.equals("ts") || ext.equals("m3u8");
                break;
            case "timeshift":
                item = find(p.getJSONArray("live"), "stream_id", id);
                // Any start and length that pass the check get the channel's one file from its
                // beginning, not the recorded stretch a provider cuts from its archive at that
                // start.
                extensionOk = ext.equals("ts") && item != null && timeshiftOk(item, parts[n - 3], parts[n - 2], now);
                break;
            case "movie":
                item = find(p.getJSONArray("vod"), "stream_id", id);
                extensionOk = item != null && ext.equals(item.optString("container_extension", "mp4"));
                break;
            default:
                JSONArray series = p.getJSONArray("series");
                extensionOk = false;
                for (int i = 0; i < series.length() && item == null; i++) {
                    JSONObject seasons = series.getJSONObject(i).getJSONObject("seasons");
                    for (java.util.Iterator<String> keys = seasons.keys(); keys.hasNext() && item == null; ) {
                        String season = keys.next();
                        JSONObject episode = find(seasons.getJSONArray(season), "id", id);
                        if (episode != null) {
                            item = new JSONObject(episode.toString());
                            if (!item.has("file")) item.put("file", series.getJSONObject(i).optString("file"));
                            categoryId = series.getJSONObject(i).getString("category_id");
                            extensionOk = ext.equals(episode.optString("container_extension", "mp4"));
                        }
                    }
                }
        }
        if (item != null && categoryId == null) categoryId = item.getString("category_id");
        // Neither exp_date nor max_connections is checked when a stream is opened, where a
        // provider refuses lapsed accounts and extra connections.
        if (item == null || !extensionOk) {
            r.send(404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
        } else if (!allowed(user, categoryId)) {
            r.send(403, "text/plain", "Forbidden".getBytes(StandardCharsets.UTF_8));
        } else {
            String file = item.optString("file");
            Path path = server.mediaDir.resolve(file);
            if (file.isEmpty() || !Files.isRegularFile(path)) {
                r.send(404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
            } else {
                // The file goes out whole in one response and then ends, so a live channel here
                // stops where its file does, while a provider's live stream keeps flowing.
                r.sendBytes(Files.readAllBytes(path), StubServer.Req.contentType(file));
            }
        }
        return true;
    }

    /** Catch-up needs an archived channel, a start within its archive days and before now, and a length of at least a minute. */
    private boolean timeshiftOk(JSONObject channel, String minutesText, String startText, long now) throws Exception {
        try {
            long start = LocalDateTime.parse(startText, TIMESHIFT_START).atZone(zone).toEpochSecond();
            return channel.optInt("tv_archive") == 1 && Integer.parseInt(minutesText) >= 1 && start < now
                    && start >= now - channel.optLong("tv_archive_duration") * 86400L;
        } catch (RuntimeException e) {
            return false;
        }
    }
}
