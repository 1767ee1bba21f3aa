/*
 * Process-wide store that keeps the playlist list in SecureStore and per-playlist choices in
 * SharedPreferences. It also holds in-memory catalogue, logo and request maps. Methods that mutate
 * the in-memory maps synchronize on the instance. invalidate bumps a per-id generation and a
 * global version counter while dropping cached entries. loadStreams serves a fresh enough cache or
 * lets concurrent callers share one FutureTask keyed by cache key plus generation. Logo matching
 * turns channel names and guide ids into normalized keys so icons found for one channel can fill
 * in channels without their own.
 */
package app.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import app.player.SecureStore;

import java.util.Objects;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Local repository and caches for playlists and channel data. */
public final class PlaylistStore {
    /**
     * Created lazily by getInstance.
     */
    public static PlaylistStore instance;

    static final String PANEL_CACHE_KEY = "panel_cache";

    public final SecureStore secureStore;
    public final SharedPreferences prefs;
    /**
     * Incremented by invalidate, by cacheLogos, and by applyEpgIcons when it adds matches.
     */
    public int version;

    /**
     * Both keyed by cacheKey, that is signature plus ":" plus category.
     */
    public final HashMap<String, JSONArray> categoryCache = new HashMap<>(), streamCache = new HashMap<>();
    /**
     * generations is keyed by playlist id. cacheTimes is keyed like the catalogue caches, in
     * milliseconds derived from System.nanoTime.
     */
    public final HashMap<String, Long> generations = new HashMap<>(), cacheTimes = new HashMap<>();
    /**
     * Keyed by the cache key plus ":" plus the generation current when the fetch started.
     */
    public final HashMap<String, FutureTask<GuideResult>> inFlight = new HashMap<>();
    /**
     * Account signature to channel key to icon URL.
     */
    public final HashMap<String, Map<String, String>> logoMatches = new HashMap<>();
    public final HashSet<String> seenIds = new HashSet<>();
    /**
     * Set to true by a failed loadPlaylists and cleared by a successful one.
     */
    public boolean locked;
    public JSONObject settings;
    public Account activePlaylist;

    public PlaylistStore(Context context) {
        prefs = context.getSharedPreferences("glass_state", Context.MODE_PRIVATE);
        // The flag makes this theme default apply once, so a later theme change is not overwritten
        // on the next start.
        if (!prefs.getBoolean("liquid_glass_default_154", false))
            prefs.edit().putString("theme", "liquid-glass").putBoolean("liquid_glass_default_154", true).apply();
        secureStore = new SecureStore(context, 14);
        // Called for its side effect of repairing a missing or malformed stored PIN.
        parentPin();
        if (!prefs.getBoolean("direct_flag_migrated", false)) {
            String direct = prefs.getString("direct_portal_url", "");
            // When direct mode with a direct URL is configured, playlists whose URL equals that
            // URL are marked direct. Otherwise the migration is just recorded as done.
            if ("direct".equals(prefs.getString("connection_mode", "panel")) && !direct.isEmpty()) {
                try {
                    ArrayList<Account> obsolete = loadPlaylists();
                    boolean changed = false;
                    for (Account p : obsolete) if (!p.direct && direct.equals(p.url)) { p.direct = true; changed = true; }
                    if (changed) writePlaylists(obsolete);
                    // The flag is written only after success. If the playlists cannot be loaded,
                    // it stays unset and the migration is tried again on the next construction.
                    prefs.edit().putBoolean("direct_flag_migrated", true).apply();
                } catch (IllegalStateException ignored) {}
            } else prefs.edit().putBoolean("direct_flag_migrated", true).apply();
        }
        String activeId = prefs.getString("active", "");
        // getPlaylists returns an empty list when the store cannot be read, so activePlaylist then
        // stays null.
        for (Account p : getPlaylists()) if (p.id.equals(activeId)) { activePlaylist = p; break; }
    }

    public static synchronized PlaylistStore getInstance(Context context) {
        // Keeping the application context means the singleton does not hold on to an Activity.
        if (instance == null) instance = new PlaylistStore(context.getApplicationContext());
        return instance;
    }

    public synchronized List<Account> getPlaylists() {
        try { return loadPlaylists(); } catch (IllegalStateException ignored) { return Collections.emptyList(); }
    }

    public ArrayList<Account> loadPlaylists() {
        try {
            // Any failure, whether reading, decrypting or parsing, sets locked and is rethrown as
            // IllegalStateException. Callers never get a partial list.
            JSONArray source = new JSONArray(secureStore.readPlaylists());
            ArrayList<Account> result = new ArrayList<>();
            for (int index = 0; index < source.length(); index++) result.add(Account.fromJson(source.getJSONObject(index)));
            locked = false;
            return result;
        } catch (Exception error) {
            locked = true;
            throw new IllegalStateException("Saved playlists could not be unlocked. Existing data has been preserved.", error);
        }
    }

    public void writePlaylists(ArrayList<Account> playlists) {
        JSONArray storage = new JSONArray();
        try {
            // The whole list is serialized and saved in one write. A failure in either step
            // becomes an IllegalStateException.
            for (Account playlist : playlists) storage.put(playlist.toJson());
            secureStore.save(storage.toString());
        } catch (Exception error) { throw new IllegalStateException("Could not protect account data", error); }
    }

    public synchronized void savePlaylist(Account account) {
        ArrayList<Account> playlists = loadPlaylists();
        // A playlist that is new counts as changed, so its caches are invalidated too.
        boolean exists = false, credentialsChanged = true;
        for (int index = 0; index < playlists.size(); index++) {
            if (playlists.get(index).id.equals(account.id)) {
                Account previous = playlists.get(index);
                credentialsChanged = !Objects.equals(previous.url, account.url)
                        || !Objects.equals(previous.username, account.username)
                        || !Objects.equals(previous.password, account.password);
                // An existing entry is replaced at its position, so list order is kept.
                exists = true; playlists.set(index, account); break;
            }
        }
        if (!exists) playlists.add(account);
        writePlaylists(playlists);
        // Editing only other fields keeps the caches and generation.
        if (credentialsChanged) invalidate(account.id);
        // Saving always makes the saved account the active one.
        activePlaylist = account; prefs.edit().putString("active", account.id).apply();
    }

    public synchronized void removePlaylist(String id) {
        // If loading fails, nothing is written and nothing is invalidated or cleared. Removing an
        // id that is not present still invalidates it and clears its preferences.
        ArrayList<Account> playlists = loadPlaylists(); playlists.removeIf(p -> p.id.equals(id)); writePlaylists(playlists);
        invalidate(id); clearSelection(id);
        if (activePlaylist != null && activePlaylist.id.equals(id)) { activePlaylist = null; prefs.edit().remove("active").apply(); }
    }

    /**
     * True only the first time a signature is added. A null account gives false.
     */
    public synchronized boolean addSeen(Account account) { return account != null && seenIds.add(account.signature); }

    public synchronized void cacheCatalogue(Account account, String type, JSONArray categories, JSONArray streams) {
        String key = cacheKey(account, type);
        categoryCache.put(key, categories);
        streamCache.put(key, streams);
    }

    public synchronized JSONArray getCachedCategories(String category) { return categoryCache.get(cacheKey(activePlaylist, category)); }

    public synchronized JSONArray getCachedStreams(Account account, String category) { return streamCache.get(cacheKey(account, category)); }

    public synchronized JSONArray getCachedStreams(String category) { return streamCache.get(cacheKey(activePlaylist, category)); }

    public static String cacheKey(Account account, String category) {
        // Example: signature "abc" and category "live" give "abc:live". A null account gives
        // ":live".
        return (account == null ? "" : account.signature) + ":" + category;
    }

    /**
     * Ids that were never invalidated report generation 0.
     */
    public synchronized long getGeneration(Account account) { return generations.getOrDefault(account.id, 0L); }

    /**
     * Bumping the generation changes the in-flight token used by loadStreams, so later callers start a
     * new fetch instead of joining one started before this call.
     */
    public synchronized void invalidate(String id) {
        generations.put(id, generations.getOrDefault(id, 0L) + 1);
        String prefix = id + ":";
        // Removes every entry whose key begins with the id followed by a colon. The catalogue
        // maps, logoMatches and seenIds are filled under account signatures.
        cacheTimes.keySet().removeIf(k -> k.startsWith(prefix)); categoryCache.keySet().removeIf(k -> k.startsWith(prefix)); streamCache.keySet().removeIf(k -> k.startsWith(prefix));
        logoMatches.keySet().removeIf(k -> k.startsWith(prefix)); seenIds.removeIf(k -> k.startsWith(prefix));
        version++;
    }

    public void clearSelection(String id) {
        SharedPreferences.Editor editor = prefs.edit();
        String[] types = {"selected_", "category_", "fav_", "resume_", "recent_", "watched_", "hidden_"};
        // Iterates over a copied key set. A key is removed when it starts with one of the listed
        // types plus the id plus "_", for example "fav_42_live" for id 42.
        for (String key : new HashSet<>(prefs.getAll().keySet())) for (String type : types) if (key.startsWith(type + id + "_"))
            { editor.remove(key); break; }
        editor.apply();
    }

    /**
     * Example: type "fav", suffix "live" and active id "42" give "fav_42_live". With no active
     * playlist the middle part is "none".
     */
    public String scopedKey(String type, String suffix) { return type + "_" + (activePlaylist == null ? "none" : activePlaylist.id) + "_" + suffix; }
    public String categoryKey(String type) { return scopedKey("category", type); }
    public String selectedKey(String type) { return scopedKey("selected", type); }
    public void putPref(String key, String value) { prefs.edit().putString(key, value).apply(); }
    public void saveCategory(String type, String id) { if (id != null && !id.isEmpty()) prefs.edit().putString(categoryKey(type), id).apply(); }
    public HashMap<String, Long> getRecent(String id) {
        HashMap<String, Long> result = new HashMap<>();
        // For id "7" and active id "42" the prefix is "recent_42_7_". The result maps what follows
        // the prefix to the stored time, and non-Long values are skipped.
        String prefix = scopedKey("recent", id + "_");
        for (Map.Entry<String, ?> entry : prefs.getAll().entrySet())
            if (entry.getKey().startsWith(prefix) && entry.getValue() instanceof Long)
                result.put(entry.getKey().substring(prefix.length()), (Long) entry.getValue());
        return result;
    }
    /**
     * Stores wall-clock milliseconds, unlike the nanoTime-based cacheTimes.
     */
    public void markRecent(String id, String type) { prefs.edit().putLong(scopedKey("recent", id + "_" + type), System.currentTimeMillis()).apply(); }
    public void clearRecent(String id, String type) { prefs.edit().remove(scopedKey("recent", id + "_" + type)).apply(); }
    public void saveResume(String id, long position) { prefs.edit().putLong(scopedKey("resume", id), position).apply(); }
    public void clearResume(String id) { prefs.edit().remove(scopedKey("resume", id)).apply(); }
    public boolean isLiveHidden() { return prefs.getBoolean("hide_live", false); }
    public boolean isLiveFavorite(String id) { return prefs.getStringSet(scopedKey("fav", "live"), Collections.emptySet()).contains(id); }
    public boolean isHidden(String type, String id) { return prefs.getStringSet(scopedKey("hidden", type), Collections.emptySet()).contains(id); }
    public boolean isDirectMode() {
        return activePlaylist != null ? activePlaylist.direct : "direct".equals(prefs.getString("connection_mode", "panel"));
    }
    public void setFavorite(String type, String id, boolean enabled) {
        String key = scopedKey("fav", type);
        // The set returned by getStringSet must not be changed in place, so a copy is edited and
        // written back.
        HashSet<String> values = new HashSet<>(prefs.getStringSet(key, Collections.emptySet()));
        if (enabled) values.add(id); else values.remove(id);
        prefs.edit().putStringSet(key, values).apply();
    }

    public String parentPin() {
        String pin = prefs.getString("parent_pin", "0000");
        // Anything other than exactly four digits is reset to "0000" and saved.
        if (pin == null || !pin.matches("\\d{4}")) { pin = "0000"; prefs.edit().putString("parent_pin", pin).apply(); }
        return pin;
    }

    /**
     * Only "off" and "extend" are kept. Any other stored value is treated as "fallback".
     */
    public String tmdbSource() { String source = prefs.getString("source_tmdb", "fallback"); return "off".equals(source) || "extend".equals(source) ? source : "fallback"; }

    /**
     * Falls back to "new" when settings is null or holds a value outside the five accepted modes.
     */
    public String movieAdMode() { String value = settings == null ? "" : settings.optString("movie_ad_mode", ""); return "new".equals(value) || "popular".equals(value) || "trending".equals(value) || "indian".equals(value) || "kids".equals(value) ? value : "new"; }

    public JSONObject loadPanelCache() {
        // Returns null both when nothing is stored and when the stored text is not valid JSON.
        try { String text = prefs.getString(PANEL_CACHE_KEY, ""); return text.isEmpty() ? null : new JSONObject(text); }
        catch (JSONException ignored) { return null; }
    }

    public JSONObject buildDirectPortalJson() {
        try {
            // The URL comes from the active playlist when it is direct and has a non-empty URL,
            // otherwise from the stored direct_portal_url. The same choice feeds both the revision
            // and the single connection.
            return new JSONObject().put("api_version", 1).put("app_name", "Euro Glass").put("direct_portal", true)
                    .put("revision", "direct:" + (activePlaylist != null && activePlaylist.direct && !activePlaylist.url.isEmpty() ? activePlaylist.url : prefs.getString("direct_portal_url", "")))
                    .put("refresh_after_seconds", 3600).put("movie_ad_mode", "new")
                    .put("connections", new JSONArray().put(new JSONObject().put("id", 0).put("title", "Direct portal")
                            .put("url", activePlaylist != null && activePlaylist.direct && !activePlaylist.url.isEmpty() ? activePlaylist.url : prefs.getString("direct_portal_url", ""))))
                    .put("ads", new JSONArray());
        } catch (JSONException error) { throw new IllegalStateException(error); }
    }

    /**
     * Case-insensitive substring match, so "Adult Movies" and "XXX HD" both return true, and null
     * returns false.
     */
    public static boolean isAdult(String category) { return category != null && category.toLowerCase(Locale.ROOT).matches(".*(adult|xxx|18\\+|porn).*"); }

    public static ArrayList<String> channelKeys(JSONObject channel) {
        ArrayList<String> keys = new ArrayList<>();
        // At most two keys: "id:" plus the trimmed, lowercased guide id, then the normalized name.
        // Empty parts are left out.
        String id = channel.optString("epg_channel_id"); String key = id == null ? "" : id.trim().toLowerCase(Locale.ROOT);
        if (!key.isEmpty()) keys.add("id:" + key);
        String name = normalizeName(channel.optString("name"));
        if (!name.isEmpty()) keys.add(name);
        return keys;
    }

    public static String normalizeName(String value) {
        // Accents are split off by NFKD and their marks removed, so "Télé" becomes "tele".
        String text = Normalizer.normalize(value == null ? "" : value, Normalizer.Form.NFKD).replaceAll("\\p{M}+", "").toLowerCase(Locale.ROOT);
        text = text.replaceAll("\\b(?:uhd|fhd|hd|sd|4k|8k|1080p|720p|hevc|h\\.?265)\\b", " ").replaceAll("[^a-z0-9+]+", " ").trim().replaceAll("\\s+", " ");
        // Example: "BBC One HD" loses the "hd" tag and becomes "name:bbc one". A result shorter
        // than 3 characters, such as "TV", gives "".
        return text.length() < 3 ? "" : "name:" + text;
    }

    /**
     * Looks only at matches for the active playlist. It returns the first key's icon that differs
     * from the channel's own URL, otherwise "".
     */
    public synchronized String matchedIcon(JSONObject channel) {
        if (activePlaylist == null || channel == null) return "";
        Map<String, String> matches = logoMatches.get(activePlaylist.signature); if (matches == null) return "";
        String original = sanitizeUrl(channel.optString("stream_icon"));
        for (String key : channelKeys(channel)) {
            String icon = matches.getOrDefault(key, "");
            if (!icon.isEmpty() && !icon.equals(original)) return icon;
        }
        return "";
    }

    public static String sanitizeUrl(String value) {
        String text = value == null ? "" : value.trim();
        return text.startsWith("https://") || text.startsWith("http://") ? text : "";
    }

    /**
     * The in-flight token is the cache key plus the generation, so an invalidate during a fetch
     * makes later callers start a separate request.
     */
    public GuideResult loadStreams(Account account, String category, String categoriesAction, String streamsAction) throws Exception {
        long plays; String key; FutureTask<GuideResult> request; boolean owner;
        synchronized (this) {
            // The generation is read together with the cache check in one lock, so the token
            // matches the state that was seen.
            plays = getGeneration(account); key = cacheKey(account, category);
            JSONArray categories = categoryCache.get(key), streams = streamCache.get(key);
            // Cached lists are reused for a minute; concurrent callers share one fetch.
            if (categories != null && streams != null && System.nanoTime() / 1_000_000 - cacheTimes.getOrDefault(key, 0L) < 60_000) {
                return new GuideResult(categories, streams, plays);
            }
            // The first caller for a token creates and registers the task, and later callers with
            // the same token reuse it.
            String token = key + ":" + plays; request = inFlight.get(token); owner = request == null;
            if (owner) { request = new FutureTask<>(new GuideFetchTask(this, account, categoriesAction, streamsAction, category, categories, streams, plays)); inFlight.put(token, request); }
        }
        try {
            // Only the creator runs the task, on its own thread. Other callers block in get until
            // it finishes.
            if (owner) request.run();
            return request.get();
        } catch (ExecutionException error) {
            // Unwraps the task's failure so callers see the original exception. A non-Exception
            // cause is rethrown still wrapped.
            Throwable cause = error.getCause(); if (cause instanceof Exception) throw (Exception) cause; throw error;
        } finally {
            // Removes the entry only when this same finished task is still registered under the
            // token, so another task registered there is kept.
            synchronized (this) { if (request.isDone() && inFlight.get(key + ":" + plays) == request) inFlight.remove(key + ":" + plays); }
        }
    }

    public void cacheLogos(Account account, JSONArray channels) {
        if (account == null || channels == null) return;
        HashMap<String, Set<String>> candidates = new HashMap<>();
        for (int index = 0; index < channels.length(); index++) {
            JSONObject channel = channels.optJSONObject(index); if (channel == null) continue;
            String icon = sanitizeUrl(channel.optString("stream_icon")); if (icon.isEmpty()) continue;
            // Every key of every channel with a valid icon collects the set of distinct icon URLs
            // seen for it.
            for (String key : channelKeys(channel)) candidates.computeIfAbsent(key, k -> new HashSet<>()).add(icon);
        }
        HashMap<String, String> matches = new HashMap<>();
        // Keys with exactly one candidate are kept. Two "BBC One" channels with different icons
        // leave "name:bbc one" unmatched.
        for (Map.Entry<String, Set<String>> entry : candidates.entrySet()) if (entry.getValue().size() == 1) matches.put(entry.getKey(), entry.getValue().iterator().next());
        // The map is built outside the lock and then replaces any earlier map for this signature
        // in one step.
        synchronized (this) { logoMatches.put(account.signature, matches); version++; }
        Log.i("SyriZo", "Background channel-logo matches: " + countMatched(channels, matches) + " of " + countMissingOriginal(channels) + " missing");
    }

    public synchronized void applyEpgIcons(Account account, HashMap<String, String> icons, JSONArray channels) {
        if (account == null || icons.isEmpty()) return;
        HashMap<String, Set<String>> candidates = new HashMap<>();
        icons.forEach((rawKey, rawIcon) -> {
            String icon = sanitizeUrl(rawIcon), key;
            if (icon.isEmpty()) return;
            // Guide keys are normalized the same way as channelKeys, either "id:" plus a
            // lowercased id or a normalized name with any "name:" prefix removed first.
            if (rawKey.startsWith("id:")) { String id = rawKey.substring(3); key = id == null ? "" : id.trim().toLowerCase(Locale.ROOT); key = key.isEmpty() ? "" : "id:" + key; }
            else key = normalizeName(rawKey.startsWith("name:") ? rawKey.substring(5) : rawKey);
            if (!key.isEmpty()) candidates.computeIfAbsent(key, k -> new HashSet<>()).add(icon);
        });
        Map<String, String> logos = logoMatches.computeIfAbsent(account.signature, ignored -> new HashMap<>());
        int before = countMatched(channels, logos);
        // Unambiguous guide icons only fill gaps. Keys already matched keep their icon.
        candidates.forEach((key, set) -> { if (set.size() == 1) logos.putIfAbsent(key, set.iterator().next()); });
        // version is bumped only when more channels without their own icon are now covered.
        if (countMatched(channels, logos) - before > 0) version++;
    }

    public static int countMatched(JSONArray channels, Map<String, String> logos) {
        int count = 0;
        for (int index = 0; index < channels.length(); index++) {
            JSONObject channel = channels.optJSONObject(index);
            if (channel == null || !sanitizeUrl(channel.optString("stream_icon")).isEmpty()) continue;
            // Counts each channel without a valid icon of its own once, if any of its keys has a
            // match.
            for (String key : channelKeys(channel)) if (logos.containsKey(key)) { count++; break; }
        }
        return count;
    }

    private static int countMissingOriginal(JSONArray channels) {
        int count = 0;
        for (int index = 0; index < channels.length(); index++) {
            JSONObject channel = channels.optJSONObject(index);
            if (channel != null && sanitizeUrl(channel.optString("stream_icon")).isEmpty()) count++;
        }
        return count;
    }
}
