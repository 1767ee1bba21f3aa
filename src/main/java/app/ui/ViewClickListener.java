/*
 * Single click handler for many screens: the int mode given at construction selects a branch, and
 * target and value are cast to whatever that branch needs, so a mismatched pair throws
 * ClassCastException. Branches cover category selection behind an adult PIN on catalogue and live
 * screens, opening an item's details, building a season's episode list, moving between top-level
 * sections, catch-up playback from a guide listing, channel overlay choices, editing a playlist,
 * and resetting or choosing the TMDB source. State is read from and written to the activities and
 * PlaylistStore preferences rather than kept here; modes above 9 all reach the TMDB source
 * chooser.
 */
package app.ui;

import android.view.Gravity;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.concurrent.ExecutorService;

import org.json.JSONArray;
import org.json.JSONObject;

import app.player.DelegatingAction;
import app.player.PinCallback;
import app.player.UiRunnable;
import app.control.ChannelController;
import uk.syrizo.tv.CatalogueActivity;
import uk.syrizo.tv.DetailsActivity;
import uk.syrizo.tv.GuideActivity;
import uk.syrizo.tv.LiveActivity;
import uk.syrizo.tv.MainActivity;
import uk.syrizo.tv.PlayerActivity;
import uk.syrizo.tv.PlaylistActivity;
import uk.syrizo.tv.SettingsActivity;
import uk.syrizo.tv.SourcesActivity;

public final class ViewClickListener implements View.OnClickListener {
    public final int mode;
    public final Object target;
    public final Object value;

    public ViewClickListener(Object target, Object value, int mode) {
        this.mode = mode;
        this.target = target;
        this.value = value;
    }

    @Override
    public final void onClick(View view) {
        Object value = this.value;
        Object target = this.target;
        switch (this.mode) {
            case 0:
                {
                    CatalogueActivity activity = (CatalogueActivity) target;
                    LabelValue item = (LabelValue) value;
                    // Tapping the category already shown does nothing. An adult-named category not
                    // yet in unlockedCategoryIds first needs the four-digit PIN, with PinCallback
                    // mode 5 carrying the item; unlocked or ordinary categories open at once.
                    if (!item.value.equals(activity.selectedCategory)) {
                        if (PlaylistStore.isAdult(item.label) && !activity.unlockedCategoryIds.contains(item.value)) {
                            AppUi.showPinDialog(activity, "Adult content locked", "Enter your four-digit adult PIN.", "Open", 4,
                                    new PinCallback(activity, item, 5));
                        } else {
                            activity.selectCategory(item);
                        }
                    }
                    return;
                }
            case 1:
                {
                    CatalogueActivity activity = (CatalogueActivity) target;
                    JSONObject object = (JSONObject) value;
                    String streamKey = activity.streamKey(object);
                    String name = object.optString("name", "Untitled");
                    PlaylistStore store = activity.store;
                    String contentType = activity.contentType;
                    // The stream key is saved as this content type's selected item before leaving,
                    // but only when it is non-empty; the id extra is passed either way.
                    if (streamKey != null && !streamKey.isEmpty()) {
                        store.prefs.edit().putString(store.selectedKey(contentType), streamKey).apply();
                    }
                    // private_content is true exactly when the item's category_id is among
                    // adultCategoryIds.
                    boolean contains = activity.adultCategoryIds.contains(object.optString("category_id"));
                    activity.startActivity(new Intent(activity, DetailsActivity.class).putExtra("type", activity.contentType)
                            .putExtra("id", streamKey).putExtra("name", name).putExtra("private_content", contains));
                    return;
                }
            case 2:
                {
                    DetailsActivity activity = (DetailsActivity) target;
                    String season = (String) value;
                    // Selecting a season rebuilds the whole section: the watched-bar map and the
                    // container are cleared first so bars from the previous season do not linger.
                    activity.selectedSeason = season;
                    HashMap watched = activity.watchedViews;
                    watched.clear();
                    activity.seasonsContainer.removeAllViews();
                    LinearLayout header = AppUi.createHorizontalLayout(activity);
                    header.setGravity(Gravity.CENTER_VERTICAL);
                    View seasonsButton = AppUi.createIconButton(activity, 20, "Seasons", false);
                    seasonsButton.setOnClickListener(new DetailsClickHandler(activity, 2));
                    // The Seasons button has a fixed 180x50 dp slot, and the label takes the
                    // remaining width through its weight of 1.
                    header.addView(seasonsButton,
                            new LinearLayout.LayoutParams(AppUi.dpToPx(activity, 180.0F), AppUi.dpToPx(activity, 50.0F)));
                    TextView seasonLabel = AppUi.createTitleText(activity, "Season " + season, 22.0F);
                    seasonLabel.setTextColor(AppUi.colorSurface);
                    seasonLabel.setPadding(AppUi.dpToPx(activity, 16.0F), 0, 0, 0);
                    header.addView(seasonLabel, new LinearLayout.LayoutParams(0, AppUi.dpToPx(activity, 50.0F), 1.0F));
                    activity.seasonsContainer.addView(header, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, AppUi.dpToPx(activity, 62.0F)));
                    // Episodes are looked up with the season string as key; a missing or empty
                    // array falls to the message branch below.
                    JSONArray episodes = activity.getEpisodes().optJSONArray(season);
                    UiRunnable focusTask;
                    View focusView;
                    if (episodes != null && episodes.length() != 0) {
                        LinearLayout episodeList = AppUi.createCardLayout(activity);
                        View firstEpisode = null;
                        // Null entries are skipped but i still advances, so fallback numbers keep
                        // array position: a third entry without episode_num is labelled "E3  "
                        // plus its title, or "Episode".
                        for (int i = 0; i < episodes.length(); i++) {
                            JSONObject episode = episodes.optJSONObject(i);
                            if (episode != null) {
                                String episodeId = episode.optString("id");
                                episode.optString("container_extension", "mp4");
                                Button episodeButton = AppUi.createIconButton(activity, 21,
                                        "E" + episode.optString("episode_num", String.valueOf(i + 1)) + "  "
                                        + episode.optString("title", "Episode"), false);
                                episodeButton.setBackground(AppUi.makeFocusBackground(activity, false));
                                // The first button actually built, not index 0, receives initial
                                // focus, since leading entries may be null.
                                if (firstEpisode == null) {
                                    firstEpisode = episodeButton;
                                }
                                episodeButton.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
                                episodeButton.setPadding(AppUi.dpToPx(activity, 18.0F), 0, AppUi.dpToPx(activity, 18.0F), 0);
                                episodeButton.setOnClickListener(new EpisodeClickListener(activity, episodes, i, 0));
                                ViewGroup cell = new FrameLayout(activity);
                                cell.addView(episodeButton, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                                LinearLayout progress = AppUi.createProgressBar(activity);
                                // A 4 dp bar is overlaid at the bottom of the cell, inset by the
                                // same 18 dp as the button text.
                                ViewGroup.MarginLayoutParams barParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                                        AppUi.dpToPx(activity, 4.0F), Gravity.BOTTOM);
                                barParams.setMargins(AppUi.dpToPx(activity, 18.0F), 0, AppUi.dpToPx(activity, 18.0F), 0);
                                cell.addView(progress, barParams);
                                PlaylistStore store = activity.settings;
                                // The bar's split weight is the int stored under the scoped
                                // "watched" key for series_<episode id>, 0 when never saved; the
                                // bar is also kept in watchedViews by episode id.
                                String watchedKey = store.scopedKey("watched", "series_" + episodeId);
                                AppUi.setSplitWeight(progress, store.prefs.getInt(watchedKey, 0));
                                watched.put(episodeId, progress);
                                AppUi.addRowWithDivider(activity, episodeList, cell, 58);
                            }
                        }
                        activity.seasonsContainer.addView(episodeList, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                        AppUi.requestFocusDeferred(activity.getWindow().getDecorView());
                        // If every entry was null no button exists, so the method returns without
                        // posting a focus task.
                        if (firstEpisode == null) {
                            return;
                        }
                        focusView = firstEpisode;
                        focusTask = new UiRunnable(6, focusView);
                    } else {
                        // An empty or missing season shows a message and gives focus to the
                        // Seasons button instead.
                        activity.seasonsContainer.addView(AppUi.createLabel(activity, "No episodes were returned for this season.", 15.0F, AppUi.textSecondaryColor));
                        focusView = seasonsButton;
                        focusTask = new UiRunnable(6, seasonsButton);
                    }
                    // Posting defers the focus task until after the current UI pass, once the new
                    // views are in place.
                    focusView.post(focusTask);
                    return;
                }
            case 3:
                {
                    String type = (String) value;
                    // "home" and "live" open their own screens; any other type opens the
                    // catalogue, titled Movies for "movie" and Shows for anything else.
                    boolean isHome = "home".equals(type);
                    Activity activity = (BaseActivity) target;
                    // Returns to the existing home screen and closes the screens above it.
                    activity.startActivity(isHome ? new Intent(activity, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP)
                            : "live".equals(type) ? new Intent(activity, LiveActivity.class)
                            : new Intent(activity, CatalogueActivity.class).putExtra("type", type)
                            .putExtra("title", "movie".equals(type) ? "Movies" : "Shows"));
                    // Leaving a live or catalogue screen for another section finishes it so
                    // sections do not pile up on the back stack; going home relies on the
                    // clear-top flags instead.
                    if (!"home".equals(type) && (activity instanceof LiveActivity || activity instanceof CatalogueActivity)) {
                        activity.finish();
                    }
                    return;
                }
            case 4:
                {
                    GuideActivity activity = (GuideActivity) target;
                    JSONObject listing = (JSONObject) value;
                    long startTime = GuideActivity.parseTimestamp(listing, "start_timestamp", "start");
                    // Timestamps are in seconds: the span divided by 60 gives whole minutes, at
                    // least 1, e.g. start 1000 and stop 4600 give 60, and a stop at or before the
                    // start gives 1.
                    int durationMinutes = Math.max(1, (int) ((GuideActivity.parseTimestamp(listing, "stop_timestamp", "end") - startTime) / 60L));
                    Account account = activity.appSession.activePlaylist;
                    String streamId = activity.streamId;
                    String start = listing.optString("start");
                    String startText;
                    // The listing's "start" text, read as yyyy-MM-dd HH:mm:ss, is rewritten as
                    // yyyy-MM-dd:HH-mm, so a time of 20:30:00 becomes 20-30 after the colon; if it
                    // cannot be parsed, the start timestamp is formatted instead in the device's
                    // default time zone.
                    try {
                        Locale locale;
                        startText = new SimpleDateFormat("yyyy-MM-dd:HH-mm", locale = Locale.US)
                                .format(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", locale).parse(start));
                    } catch (Exception e) {
                        startText = new SimpleDateFormat("yyyy-MM-dd:HH-mm", Locale.US).format(new Date(1000L * startTime));
                    }
                    ExecutorService executor = Background.executor;
                    // Catch-up stream URL: /timeshift/<user>/<password>/<minutes>/<start>/<stream>.ts
                    String url = account.url.replaceAll("/+$", "") + "/timeshift/" + Uri.encode(account.username) + "/" + Uri.encode(account.password)
                            + "/" + Math.max(1, durationMinutes) + "/" + startText + "/" + streamId + ".ts";
                    // The URL strips trailing slashes from the portal address and URI-encodes the
                    // credentials. The external player is tried first when enabled; if it is
                    // disabled or playExternally reports false, the built-in player opens the same
                    // URL with a catchup_<stream>_<start> key.
                    if (!AppUi.usesExternalPlayer(activity.appSession) || !AppUi.playExternally(activity, url, GuideActivity.decodeTitle(listing.optString("title")))) {
                        activity.startActivity(PlayerActivity.createIntent(activity, GuideActivity.decodeTitle(listing.optString("title")),
                                url, "catchup_" + activity.streamId + "_" + startTime, true));
                    }
                    return;
                }
            case 5:
                {
                    LiveActivity activity = (LiveActivity) target;
                    CategoryItem item = (CategoryItem) value;
                    // Same lock rule as mode 0 for live channels: a CategoryItem is matched by id,
                    // tested as adult by title, and carried through the PIN dialog by PinCallback
                    // mode 6.
                    if (!item.id.equals(activity.selectedCategory)) {
                        boolean adult = PlaylistStore.isAdult(item.title);
                        String categoryValue = item.id;
                        if (adult && !activity.unlockedCategoryIds.contains(categoryValue)) {
                            AppUi.showPinDialog(activity, "Adult content locked", "Enter your four-digit adult PIN.", "Open", 4,
                                    new PinCallback(activity, item, 6));
                        } else {
                            activity.selectCategory(categoryValue);
                        }
                    }
                    return;
                }
            case 6:
                {
                    ChannelOverlay overlay = (ChannelOverlay) target;
                    View listPanel = overlay.listPanel;
                    // Focus is cleared before the list panel is hidden so it does not stay on a
                    // view that is gone.
                    listPanel.clearFocus();
                    listPanel.setVisibility(View.GONE);
                    ChannelController controller = overlay.controller;
                    JSONObject current = ((LiveActivity) controller.activity).currentStream;
                    JSONObject selected = (JSONObject) value;
                    // The channel only changes when its stream_id differs from the current stream;
                    // if either side is null, selectChannel is called regardless. The overlay is
                    // then shown with false either way.
                    if (selected == null || current == null
                            || !selected.optString("stream_id").equals(current.optString("stream_id"))) {
                        controller.selectChannel(selected);
                    }
                    overlay.show(false);
                    return;
                }
            case 7:
                {
                    ChannelOverlay overlay = (ChannelOverlay) target;
                    String key = (String) value;
                    // The "channels" key opens the channel list; any other key is passed on as a
                    // category to select.
                    if ("channels".equals(key)) {
                        overlay.showChannelList();
                    } else {
                        overlay.controller.selectCategory(key);
                    }
                    return;
                }
            case 8:
                {
                    ((PlaylistActivity) target).showPlaylistDialog((Account) value);
                    return;
                }
            case 9:
                {
                    SettingsActivity activity = (SettingsActivity) target;
                    PlaylistStore store = activity.settings;
                    // An empty tmdb_key means the built-in key is used, as the toast says, and the
                    // screen is then rebuilt, matching the blank-input path of
                    // ActionClickListener.
                    store.putPref("tmdb_key", "");
                    ((AlertDialog) value).dismiss();
                    AppUi.showToast(activity, "Using the built-in TMDB key.");
                    activity.buildUi();
                    return;
                }
            default:
                {
                    String title = "TMDB";
                    String[] options = {"Off", "Fallback only — fill what the playlist leaves empty",
                            "Extend — also use it where the playlist has its own"};
                    SourcesActivity activity = (SourcesActivity) target;
                    PlaylistStore store = activity.settings;
                    NamedFlag flag = (NamedFlag) value;
                    // The stored source picks the preselected option: "off" is 0, "extend" is 2,
                    // and any other value is 1.
                    String current = store.tmdbSource();
                    AppUi.showChoiceDialog(activity, title, options, "off".equals(current) ? 0 : "extend".equals(current) ? 2 : 1, new DelegatingAction(activity, flag), null);
                    return;
                }
        }
    }
}
