/*
 * Builds player-API, stream and XMLTV guide URLs from an account's base URL and credentials, and
 * downloads from them with HttpURLConnection. fetchText is the shared download path: it sets
 * timeouts, rejects non-2xx statuses and caps the body at 20,000,000 bytes. fetchJson parses what
 * fetchText returns, and fetchStreamInfo chains fetchJson calls with a short-EPG fallback.
 * fetchEpgChannelIcons opens its own gzip-aware connection, reads the XML through
 * LimitedInputStream and collects channel logos. Every fetch blocks the calling thread; executor
 * is a fixed pool of five threads.
 */
package app.ui;

import android.net.Uri;
import android.util.Xml;

import java.util.HashSet;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.GZIPInputStream;

import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import uk.syrizo.tv.GuideActivity;

/**
 * Network helpers for the provider's player API and XMLTV guide. The fetch methods block
 * and belong off the main thread.
 */
public abstract class Background {
    /** Shared worker pool. */
    public static final ExecutorService executor = Executors.newFixedThreadPool(5);

    public static String buildPlayerApiUrl(Account account, String action) {
        String result = account.url.replaceAll("/+$", "") + "/player_api.php?username=" + Uri.encode(account.username) + "&password=" + Uri.encode(account.password);
        return (action == null || action.isEmpty()) ? result : result + "&action=" + action;
    }

    /**
     * Fetches the programme listings for a stream, falling back to the short EPG when the
     * full table fails or has no listings.
     */
    public static JSONObject fetchStreamInfo(Account account, String streamId) throws IOException, JSONException {
        // The id is encoded here because buildPlayerApiUrl splices the action string in unencoded.
        String id = Uri.encode(streamId);
        JSONObject result;
        try {
            result = fetchJson(buildPlayerApiUrl(account, "get_simple_data_table&stream_id=" + id));
        } catch (Exception e) {
            // Any failure of the full-table request triggers this retry: a network error, a
            // non-2xx status or a JSON parse error. An exception from the retry itself propagates
            // to the caller.
            result = fetchJson(buildPlayerApiUrl(account, "get_short_epg&stream_id=" + id + "&limit=100"));
        }
        // A full table that parsed but holds no listings is also replaced by the short EPG.
        if (GuideActivity.getListings(result).length() == 0) {
            result = fetchJson(buildPlayerApiUrl(account, "get_short_epg&stream_id=" + id + "&limit=100"));
        }
        return result;
    }

    /** Returns the response body or throws IOException on any HTTP/network error. */
    public static String fetchText(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // The connection waits 12 s to connect and 25 s between reads.
        connection.setConnectTimeout(12000);
        connection.setReadTimeout(25000);
        connection.setRequestProperty("Accept", "application/json");
        connection.setRequestProperty("User-Agent", "TvClient/1.0");
        int httpStatus;
        try {
            // getResponseCode sends the request. If that fails, the connection is released before
            // the exception is rethrown.
            httpStatus = connection.getResponseCode();
        } catch (IOException e) {
            connection.disconnect();
            throw e;
        }
        // Any status outside 200–299 disconnects and throws before the body is read.
        if (httpStatus < 200 || httpStatus >= 300) {
            connection.disconnect();
            throw new IOException("Server returned " + httpStatus);
        }
        try (InputStream stream = connection.getInputStream();
             ByteArrayOutputStream buffer = new ByteArrayOutputStream()) {
            byte[] chunk = new byte[16384];
            int total = 0, read;
            // Reads in 16 KB chunks. The running total is checked before each write, so a body of
            // exactly 20,000,000 bytes passes, while 20,000,001 bytes throws and the buffered part
            // is discarded.
            while ((read = stream.read(chunk)) != -1) {
                total += read;
                if (total > 20000000) throw new IOException("Response too large");
                buffer.write(chunk, 0, read);
            }
            // The body is decoded as UTF-8, whatever charset the server declares.
            return buffer.toString(StandardCharsets.UTF_8.name());
        } finally {
            connection.disconnect();
        }
    }

    public static JSONObject fetchJson(String url) throws IOException, JSONException {
        // IOExceptions from fetchText pass through. A body that is not a JSON object, such as a
        // top-level array, throws JSONException.
        return new JSONObject(fetchText(url));
    }

    /** Builds a stream URL of the form base/type/username/password/streamId.extension. */
    public static String buildStreamUrl(Account account, String type, String streamId, String extension) {
        return account.url.replaceAll("/+$", "") + "/" + type + "/" + Uri.encode(account.username) + "/" + Uri.encode(account.password) + "/" + streamId + "." + extension;
    }

    /**
     * Fetches a channel-key → logo-URL map from the XMLTV guide feed (xmltv.php). Keys are
     * "id:" plus the channel id and "name:" plus each display name; keys that point to more
     * than one logo are left out. Parsing stops at the first programme element.
     */
    public static HashMap fetchEpgChannelIcons(Account account) throws IOException, XmlPullParserException {
        String guideUrl = account.url.replaceAll("/+$", "") + "/xmltv.php?username=" + Uri.encode(account.username) + "&password=" + Uri.encode(account.password);
        HttpURLConnection connection2 = (HttpURLConnection) new URL(guideUrl).openConnection();
        connection2.setConnectTimeout(12000);
        connection2.setReadTimeout(25000);
        // gzip is only requested. Decompression below is applied only when the response's
        // Content-Encoding says gzip.
        connection2.setRequestProperty("Accept-Encoding", "gzip");
        connection2.setRequestProperty("User-Agent", "TvClient/1.0");
        try {
            int status = connection2.getResponseCode();
            if (status < 200 || status >= 300) {
                throw new IOException("Guide unavailable");
            }
            InputStream stream = connection2.getInputStream();
            if ("gzip".equalsIgnoreCase(connection2.getContentEncoding())) {
                stream = new GZIPInputStream(stream);
            }
            // The limit wraps the decompressed stream, so the 8,000,000-byte cap counts inflated
            // bytes. Closing it closes the wrapped streams as well.
            try (LimitedInputStream limited = new LimitedInputStream(stream)) {
                XmlPullParser parser = Xml.newPullParser();
                parser.setInput(limited, "UTF-8");
                HashMap<String, Set<String>> map = new HashMap<>();
                ArrayList displayNames = new ArrayList<>();
                int type = parser.getEventType();
                String iconUrl = "";
                String channelId = "";
                boolean inChannel = false;
                // These are XmlPullParser's event constants: 1 is END_DOCUMENT, 2 START_TAG and 3
                // END_TAG.
                while (type != 1) {
                    if (type == 2) {
                        String name = parser.getName();
                        // XMLTV lists channels before programmes, so stopping here avoids parsing
                        // the listings.
                        if ("programme".equals(name)) {
                            break;
                        }
                        if ("channel".equals(name)) {
                            // Each channel start resets the id, names and icon, so values never
                            // carry over from the previous channel. The id is null when the
                            // attribute is missing.
                            channelId = parser.getAttributeValue((String) null, "id");
                            displayNames.clear();
                            iconUrl = "";
                            inChannel = true;
                        } else if (inChannel && "icon".equals(name)) {
                            // A later icon element in the same channel overwrites an earlier one.
                            iconUrl = parser.getAttributeValue((String) null, "src");
                        } else if (inChannel && "display-name".equals(name)) {
                            // nextText consumes everything up to the display-name end tag, so the
                            // parser.next() at the bottom of the loop moves past it.
                            displayNames.add(parser.nextText());
                        }
                    } else if (type == 3 && inChannel && "channel".equals(parser.getName())) {
                        // Only http and https icons are recorded. A channel with no icon, or with
                        // another scheme, adds no keys.
                        if (iconUrl != null && (iconUrl.startsWith("https://") || iconUrl.startsWith("http://"))) {
                            if (channelId != null && !channelId.isEmpty()) {
                                ((Set) map.computeIfAbsent("id:" + channelId, k -> new HashSet<>())).add(iconUrl);
                            }
                            Iterator iterator = displayNames.iterator();
                            while (iterator.hasNext()) {
                                String displayName = (String) iterator.next();
                                if (displayName != null && !displayName.trim().isEmpty()) {
                                    ((Set) map.computeIfAbsent("name:" + displayName, k -> new HashSet<>())).add(iconUrl);
                                }
                            }
                        }
                        // Clearing the flag makes icon and display-name tags outside a channel be
                        // ignored.
                        inChannel = false;
                    }
                    type = parser.next();
                }
                HashMap icons = new HashMap<>();
                for (Map.Entry<String, Set<String>> entry : map.entrySet()) {
                    // Only keys with exactly one distinct URL survive. Two channels named "News"
                    // with different logos drop "name:News". The same logo listed twice is kept,
                    // because the set holds it once.
                    if ((entry.getValue()).size() == 1) {
                        icons.put((String) entry.getKey(), (String) (entry.getValue()).iterator().next());
                    }
                }
                return icons;
            }
        } finally {
            connection2.disconnect();
        }
    }
}
