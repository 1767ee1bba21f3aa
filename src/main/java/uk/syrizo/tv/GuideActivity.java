/*
 * Shows the programme guide for one channel. onCreate reads the stream id, channel name and
 * archive settings from the launching intent, then builds a control row (status text, refresh,
 * back) and a panel holding a loading card and the list. Its last step is loadGuide(false).
 * loadGuide shows a cached guide when one exists, or else clears the list and hands a GuideLoader
 * to the shared background executor. showGuide filters the programmes against the archive window,
 * sorts them, fills the adapter and scrolls to the programme on air now. The static helpers read
 * listings, timestamps and titles from the guide JSON.
 */
package uk.syrizo.tv;

import app.control.ChannelController;

import app.ui.Account;
import app.ui.AppUi;
import app.ui.BaseActivity;
import app.ui.CardAdapter;
import app.ui.GuideLoader;
import app.ui.GuideRowAdapter;
import app.ui.Background;
import app.ui.PlaylistStore;
import app.ui.ScrollableRecycler;
import app.ui.TimeKeyFunction;

import android.os.Bundle;
import android.util.Base64;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Comparator;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public final class GuideActivity extends BaseActivity {

    public PlaylistStore appSession;
    public ChannelController guideRepository;
    public ScrollableRecycler listView;
    public CardAdapter guideAdapter;
    public TextView statusText;
    public LinearLayout loadingView;
    public String streamId;
    public String channelName;
    /**
     * Only read by showGuide, where it chooses between the intent's archive length and the one-day
     * default when setting how far back ended programmes stay visible.
     */
    public boolean archiveEnabled;
    public int archiveDays;

    @Override public final void onCreate(Bundle state) {
        super.onCreate(state);
        appSession = PlaylistStore.getInstance(this);
        guideRepository = new ChannelController(this);
        streamId = getIntent().getStringExtra("stream_id");
        channelName = getIntent().getStringExtra("channel_name");
        archiveEnabled = getIntent().getBooleanExtra("tv_archive", false);
        archiveDays = getIntent().getIntExtra("tv_archive_duration", 0);

        // Later steps read activePlaylist.signature and pass streamId to the cache and loader, so
        // without either the screen closes before building anything.
        if (appSession.activePlaylist == null || streamId == null) { finish(); return; }

        ViewGroup root = AppUi.createHeroScreen(this, "GUIDE", channelName);

        LinearLayout controls = AppUi.createHorizontalLayout(this);
        controls.setGravity(Gravity.CENTER_VERTICAL);
        statusText = AppUi.createLabel(this, "", 13, AppUi.textSecondaryColor);
        statusText.setPadding(0, 0, 0, 0);
        controls.addView(statusText, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        
        View refreshButton = AppUi.createIconButton(this, 5, "Refresh", false);
        // Passing true skips the cache lookup, so every press starts a background load.
        refreshButton.setOnClickListener(view -> loadGuide(true));
        controls.addView(refreshButton, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, AppUi.dpToPx(this, 46)));
        
        Button backButton = AppUi.createTintedIconButton(this, 20, "Back", false, AppUi.iconColor);
        AppUi.setButtonStyle(this, backButton, AppUi.iconColor);
        backButton.setOnClickListener(view -> finish());
        LinearLayout.LayoutParams backParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, AppUi.dpToPx(this, 46));
        backParams.setMarginStart(AppUi.dpToPx(this, 8));
        controls.addView(backButton, backParams);
        
        root.addView(controls, AppUi.buildRowParams(this));

        LinearLayout panel = AppUi.createVerticalLayout(this);
        panel.setBackground(AppUi.panelDrawable(this));
        panel.setPadding(AppUi.dpToPx(this, 18), AppUi.dpToPx(this, 18), AppUi.dpToPx(this, 18), AppUi.dpToPx(this, 18));
        loadingView = AppUi.createInfoCard(this, "Loading programme guide…");
        loadingView.setVisibility(View.GONE);
        panel.addView(loadingView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        
        listView = AppUi.createVerticalList(this);
        guideAdapter = new CardAdapter(new GuideRowAdapter(this), new GuideRowAdapter(this));
        listView.setAdapter(guideAdapter);
        panel.addView(listView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        root.addView(panel, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        setContentView(root);
        // The first load passes false so a cached guide can appear without a background fetch.
        loadGuide(false);
    }

    public final void loadGuide(boolean forceRefresh) {
        if (!forceRefresh) {
            JSONObject cached = guideRepository.getCachedGuide(appSession.activePlaylist.signature, streamId, true);
            if (cached != null) { showGuide(cached, "Saved guide · up to 15 minutes old"); return; }
        }
        statusText.setText("Updating guide…");
        loadingView.setVisibility(View.VISIBLE);
        // Clearing the adapter stops the previous rows from showing beside the loading card while
        // the background load runs.
        guideAdapter.setItems(new ArrayList<>());
        Account account = appSession.activePlaylist;
        Background.executor.execute(new GuideLoader(this, account, 0));
    }

    public final void showGuide(JSONObject guide, String message) {
        loadingView.setVisibility(View.GONE);
        JSONArray programmes = getListings(guide);
        ArrayList<JSONObject> visible = new ArrayList<>();
        long now = System.currentTimeMillis() / 1000L;
        // Keep programmes that ended within the archive window (one day by default)
        long archiveWindowSeconds = archiveEnabled ? (long) (archiveDays > 0 ? archiveDays : 1) * 24L * 60L * 60L : 24L * 60L * 60L;
        // The window is counted in seconds. With archive on and archiveDays 3 it is 3 * 86400 =
        // 259200. With archive on and archiveDays 0 it is 86400, and with archive off it is always
        // 86400.
        for (int i = 0; i < programmes.length(); i++) {
            JSONObject item = programmes.optJSONObject(i);
            if (item == null) continue;
            long stop = parseTimestamp(item, "stop_timestamp", "end");
            // Entries whose stop time could not be read (0) are kept rather than dropped. For
            // example, with now 1000000 and a window of 86400, a stop of 913600 is kept but 900000
            // is dropped.
            if (stop <= 0L || stop >= now - archiveWindowSeconds) visible.add(item);
        }
        visible.sort(Comparator.comparingLong(new TimeKeyFunction(0)));
        if (visible.isEmpty()) {
            loadingView.setVisibility(View.GONE);
            statusText.setText("Programme information is not available for this channel.");
            guideAdapter.setItems(new ArrayList<>());
            return;
        }
        statusText.setText(message + " · " + visible.size() + " programmes");
        guideAdapter.setItems(visible);
        // The list starts at the top unless a programme is airing. That is the first sorted entry
        // whose start is at or before now and whose stop is after it. An unreadable start of 0
        // still passes the start test, so only the stop decides for that entry.
        int position = 0;
        for (int i = 0; i < visible.size(); i++) {
            JSONObject item = visible.get(i);
            long start = parseTimestamp(item, "start_timestamp", "start");
            long stop = parseTimestamp(item, "stop_timestamp", "end");
            if (start <= now && stop > now) { position = i; break; }
        }
        AppUi.scrollToPosition(listView, position);
    }

    /**
     * Prefers "epg_listings", falls back to "epg_list", and returns an empty array when neither
     * exists, so callers can loop without a null check.
     */
    public static JSONArray getListings(JSONObject guide) {
        JSONArray ordered = guide.optJSONArray("epg_listings");
        if (ordered != null) return ordered;
        JSONArray filtered = guide.optJSONArray("epg_list");
        return filtered != null ? filtered : new JSONArray();
    }

    /**
     * A positive value under unixKey wins outright. Otherwise the dateKey string is parsed in the
     * device's default time zone. A missing key yields an empty string, which fails to parse, so
     * absent or malformed data gives 0, and callers treat 0 as unknown.
     */
    public static long parseTimestamp(JSONObject item, String unixKey, String dateKey) {
        long unixSeconds = item.optLong(unixKey);
        if (unixSeconds > 0L) return unixSeconds;
        try {
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
            return format.parse(item.optString(dateKey)).getTime() / 1000L;
        } catch (Exception ignored) {
            return 0L;
        }
    }

    /**
     * Zero or negative input, the unknown value from parseTimestamp, shows a placeholder. Other
     * values are turned into milliseconds and shown as a weekday abbreviation plus 24-hour time in
     * the device locale.
     */
    public static String formatTime(long seconds) {
        if (seconds <= 0L) return "--:--";
        return new SimpleDateFormat("EEE HH:mm", Locale.getDefault()).format(new Date(seconds * 1000L));
    }

    // Titles may arrive Base64-encoded; fall back to the raw value when decoding yields no letters
    public static String decodeTitle(String value) {
        // Null or empty input gets a generic label rather than an empty row.
        if (value == null || value.isEmpty()) return "Programme";
        try {
            String decoded = new String(Base64.decode(value, Base64.DEFAULT), StandardCharsets.UTF_8);
            return decoded.matches(".*[A-Za-z].*") ? decoded : value;
        } catch (Exception ignored) {
            return value;
        }
    }

}
