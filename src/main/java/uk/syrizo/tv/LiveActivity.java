/*
 * Builds and runs a three-column live TV screen with categories, a filtered channel list and a
 * preview pane that plays the chosen channel above its now/next guide. onCreate takes the category
 * and channel arrays from the store's cache and calls buildLayout; without a cache it shows a
 * loading screen and starts a background task instead. From there rebuildCategories counts
 * channels per category with countChannels, refreshChannelList filters and sorts channels into
 * visibleChannels, and selectChannel shows the channel's details, starts ExoPlayer playback and
 * loads the guide. enterFullscreen hides every view around the preview frame and records undo
 * steps in restoreActions, which exitFullscreen replays. While fullscreen, key and back presses go
 * to controlsOverlay. onStop releases the player, and onResume starts it again when a channel is
 * still selected.
 */
package uk.syrizo.tv;

import app.player.ImageDecoder;

import app.control.ChannelController;
import app.lifecycle.LifecycleTask;

import app.audio.TaskRunnable;

import sorting.RecentComparator;

import app.player2.UiTask;

import androidx.media3.common.TrackSelectionParameters;

import app.playback.PlaybackController;

import app.ui.NumSortKey;
import app.ui.PlayerEventListener;
import app.ui.CategoryItem;
import app.ui.ProgressBarView;
import app.ui.ChannelOverlay;
import app.ui.AppUi;
import app.ui.Background;
import app.ui.BaseActivity;
import app.ui.RefreshState;
import app.ui.Account;
import app.ui.PlaylistStore;
import app.ui.ViewClickListener;
import app.ui.ImageLoader;
import app.ui.FocusChangeHandler;
import app.ui.CardAdapter;
import app.ui.PlaceholderRunnable;
import app.ui.TextChangeHandler;
import app.ui.ScrollableRecycler;
import app.ui.LiveTvTask;
import app.ui.LiveChannelBinder;
import app.ui.LiveControlClickListener;
import app.ui.PlayerHeightSyncListener;
import app.ui.ActionRunnable;
import app.ui.PaddingRunnable;
import app.ui.IconDrawable;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Space;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.Player;

import androidx.media3.ui.PlayerView;

import androidx.media3.exoplayer.ExoPlayer;

/**
 * Live TV hub: categories, channels and a preview pane with the current
 * programme guide, which can be expanded to full-screen playback.
 */
public final class LiveActivity extends BaseActivity {
    /**
     * View fields assigned only in buildLayout, so they stay null until it has run; methods such
     * as updateFavouriteButton and showNowNext dereference them without checks.
     */
    public LinearLayout guideList;
    public ProgressBarView progressBar;
    public Button fullGuideButton;
    public Button favouriteButton;

    /** Currently playing channel. */
    public JSONObject currentStream;

    /** Channel whose details are shown in the preview pane. */
    public JSONObject pendingStream;

    // True while the preview pane is expanded to full screen.
    public boolean fullscreen;
    // Remembered system chrome + preview layout while fullscreen.
    public int savedSystemUiVisibility;

    /**
     * The three nested containers that enterFullscreen collapses level by level: contentPanel is
     * the screen root, listPanels is the row of columns inside it, and previewPanel is the column
     * that holds previewFrame.
     */
    public LinearLayout contentPanel;
    public LinearLayout listPanels;
    public LinearLayout previewPanel;         // the right column

    /**
     * Created at the end of buildLayout around previewFrame; savedLayoutParams holds
     * previewFrame's own params from before fullscreen so that exitFullscreen can put them back
     * unchanged.
     */
    public ChannelOverlay controlsOverlay;
    public ViewGroup.LayoutParams savedLayoutParams;

    /**
     * Read under the appStore monitor in buildLayout, so it reflects the store version that was
     * current when the layout was built.
     */
    public int storeVersion;     // appStore.version we last synced with
    public long lastUpdateTime;

    /**
     * The listener attached to the current player; startPlayback removes it from a reused player
     * before attaching a new one, so a player carries at most one of these. streamUrl is the last
     * URL built from the active playlist, stream id and live_format preference.
     */
    public PlayerEventListener playerListener;
    public String streamUrl;

    /**
     * Set true in onStop and false in onStart. When pendingReload is true at onStart, the whole
     * layout is rebuilt once and the flag is cleared.
     */
    public boolean stopped;
    public PlaylistStore appStore;
    public boolean pendingReload;
    /**
     * Guide cache that loadGuide checks first, keyed by the active playlist signature and the
     * stream id.
     */
    public ChannelController guideCache;

    /**
     * Created in buildLayout with a TextChangeHandler watcher; clearSearch is the only code here
     * that writes to it.
     */
    public EditText searchField;
    // Suppresses the search watcher while we clear the field ourselves.
    public boolean suppressSearchCallback;

    /**
     * categoryAdapter holds CategoryItem rows from rebuildCategories; channelAdapter holds the
     * filtered JSONObject list from refreshChannelList, in the same order as visibleChannels.
     */
    public ScrollableRecycler categoryList;
    public ScrollableRecycler channelList;
    public CardAdapter categoryAdapter;
    public CardAdapter channelAdapter;

    public FrameLayout previewFrame;          // holds the video surface + status card
    /**
     * Built with no controller and no buffering indicator, so previewStatus is the only loading
     * feedback; player is null after stopPlayback until startPlayback creates a new one.
     */
    public PlayerView previewView;
    public ExoPlayer player;
    /**
     * Status card laid over the video; its visibility is changed only through setStatusVisible and
     * the delayed showStatusTask, apart from the reset in startPlayback.
     */
    public LinearLayout previewStatus;

    /**
     * Header views filled by bindChannelInfo; nowTitle and nowTime are written by loadGuide while
     * waiting and by showNowNext once a guide is available.
     */
    public ImageView channelLogo;
    public TextView channelNumber;
    public TextView channelName;
    public TextView categoryName;
    public TextView nowTitle;
    public TextView nowTime;

    /**
     * Both start empty and are replaced by the cached arrays in onCreate. Channel objects are read
     * through the keys stream_id, category_id, name, num and stream_icon.
     */
    public JSONArray categories = new JSONArray();
    public JSONArray channels = new JSONArray();

    /** "*" = all channels, "fav" = favourites, "recent" = recently watched, otherwise a category id. */
    public String selectedCategory = "*";
    /**
     * A non-empty searchQuery replaces the category filter in refreshChannelList, where it is
     * tested as a substring of the channel name lower-cased with Locale.ROOT. visibleChannels is
     * the last filtered, sorted result, and indexOfChannel positions refer to it.
     */
    public String searchQuery = "";
    public ArrayList<JSONObject> visibleChannels = new ArrayList<>();

    /**
     * Handlers are kept separate so each can cancel its own callbacks: refreshGuideTask is posted
     * on uiHandler 2000 ms after onStart and removed in onStop, while statusHandler only carries
     * showStatusTask.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Undo steps appended by collapseAround while entering fullscreen; exitFullscreen runs them in
     * insertion order and then empties the list.
     */
    public final ArrayList<Runnable> restoreActions = new ArrayList<>();
    /**
     * Category ids exempted from isCategoryExcluded; the code here reads this set but never adds
     * to it.
     */
    public final HashSet<String> unlockedCategoryIds = new HashSet<>();
    public final Handler uiHandler = new Handler();
    public final LifecycleTask refreshGuideTask = new LifecycleTask(3, this);
    public final Handler postHandler = new Handler(Looper.getMainLooper());
    public Runnable placeholderTask = new PlaceholderRunnable(1);
    /**
     * mode is set to 0 by enterFullscreen and back to 3 by exitFullscreen; startPlayback resets
     * the controller and zeroes count for every new stream.
     */
    public final PlaybackController playbackController = new PlaybackController(3, 3);
    /**
     * Acts as the stall watchdog: startPlayback gives it the player and an onStall task, then
     * posts its checkTask, and stopPlayback and startPlayback both stop it first.
     */
    public final RefreshState refreshState = new RefreshState(15000L, true);
    /**
     * showStatusTask shows the status card after the delay set in setStatusVisible; stopPlayback
     * and setStatusVisible remove it so that a stale show cannot fire.
     */
    public final Handler statusHandler = new Handler(Looper.getMainLooper());
    public final LiveTvTask showStatusTask = new LiveTvTask(this, 4);

    /**
     * Takes epoch seconds, so it multiplies by 1000 for Date and formats in the default time zone;
     * zero or negative input gives "--:--". For example, 3600 gives "01:00" when the default zone
     * is UTC. A new SimpleDateFormat is built on every call.
     */
    public static String formatTime(long seconds) {
        if (seconds <= 0) return "--:--";

        return new java.text.SimpleDateFormat(
                "HH:mm",
                java.util.Locale.getDefault()
        ).format(
                new java.util.Date(seconds * 1000L)
        );
    }

    /** Puts focus back on the channel list, or on the category list when there are no channels. */
    public static void restoreListFocus(LiveActivity activity) {
        // Acts only when nothing has focus or focus is on one of the two list containers or the
        // preview frame itself, not on a row inside them. Math.max turns -1, meaning the current
        // stream is not in the visible list or is null, into row 0.
        View currentFocus = activity.getCurrentFocus();
        if (currentFocus == null || currentFocus == activity.channelList || currentFocus == activity.categoryList
                || currentFocus == activity.previewFrame) {
            CardAdapter adapter = activity.channelAdapter;
            if (adapter != null && adapter.items.size() > 0) {
                AppUi.scrollToPosition(activity.channelList,
                        Math.max(0, activity.indexOfChannel(activity.currentStream)));
            } else {
                ScrollableRecycler list = activity.categoryList;
                if (list != null) {
                    AppUi.scrollToPosition(list,
                            Math.max(0, activity.indexOfCategory(activity.selectedCategory)));
                }
            }
        }
    }

    public final void toggleFavourite(JSONObject stream) {
        // Flips the stored flag, then rebuilds categories because the Favourites count changes.
        // When the Favourites list is on screen it is filtered again so the channel appears or
        // disappears; otherwise only the channel list scroll position is restored.
        String streamId = stream.optString("stream_id");
        boolean favourite = appStore.isLiveFavorite(streamId);
        appStore.setFavorite("live", streamId, !favourite);
        AppUi.showToast(this, !favourite ? "Added to favourites" : "Removed from favourites");
        rebuildCategories();
        if ("fav".equals(selectedCategory)) {
            refreshChannelList();
        } else {
            AppUi.restoreScrollPosition(channelList);
        }
        updateFavouriteButton();
    }

    public final void updateFavouriteButton() {
        // Prefers the channel shown in the preview pane over the playing one, and falls back to
        // the playing one; with neither, the button shows the not-favourited text and icon.
        JSONObject stream = pendingStream;
        if (stream == null) {
            stream = currentStream;
        }
        boolean favourite = stream != null && appStore.isLiveFavorite(stream.optString("stream_id"));
        favouriteButton.setText(favourite ? "Favourited" : "Favourite");
        AppUi.setButtonIcon(this, favouriteButton, favourite ? 23 : 22,
                favourite ? AppUi.favouriteColor : AppUi.iconColor);
    }

    public final boolean isAdultCategory(String categoryId) {
        // Scans categories in order and lets the first entry with a matching id decide, through
        // PlaylistStore.isAdult on its name; an id with no matching entry gives false. Each call
        // walks the whole array.
        for (int i = 0; i < categories.length(); i++) {
            JSONObject category =
                    categories.optJSONObject(i);

            if (category != null
                    && categoryId.equals(
                    category.optString("category_id")
            )) {
                return PlaylistStore.isAdult(
                        category.optString(
                                "category_name"
                        )
                );
            }
        }

        return false;
    }

    public final void bindCategoryRow(LinearLayout row, CategoryItem item) {
        // Expects a row whose first two children are TextViews for name and count. A row is
        // highlighted when its id equals selectedCategory; alpha 51 out of 255 gives the count
        // pill a 20% tint of the icon colour.
        boolean selected = item.id.equals(selectedCategory);

        TextView name = (TextView) row.getChildAt(0);
        TextView count = (TextView) row.getChildAt(1);

        name.setText(item.title);
        name.setTextColor(selected ? AppUi.iconColor : AppUi.textSecondaryColor);
        name.setTypeface(android.graphics.Typeface.create("sans-serif-medium", android.graphics.Typeface.NORMAL));

        count.setText(String.valueOf(item.count));
        count.setTextColor(selected ? AppUi.iconColor : AppUi.textSecondaryColor);
        count.setBackground(
                AppUi.buildRoundedBackground(6f, selected ? AppUi.withAlpha(AppUi.iconColor, 51) : AppUi.panelColorEnd,
                        0, this)
        );

        row.setBackground(AppUi.makeFocusBackground(this, selected));
        row.setContentDescription(item.title + " (" + item.count + ")");
        // New click and focus listeners are set on every bind, so a recycled row always acts on
        // the item it currently shows.
        row.setOnClickListener(new ViewClickListener(this, item, 5));
        row.setOnFocusChangeListener(new FocusChangeHandler(this, item, 1));
    }

    @Override
    public final boolean dispatchKeyEvent(KeyEvent event) {
        // Keys are taken over only when fullscreen, the overlay is active, the event is a key down
        // and the key is not BACK. Key-ups and BACK always reach super, so BACK ends in
        // onBackPressed.
        if (fullscreen) {
            ChannelOverlay overlay = controlsOverlay;
            if (overlay.active
                    && event.getAction() == KeyEvent.ACTION_DOWN
                    && event.getKeyCode() != KeyEvent.KEYCODE_BACK) {
                int key = event.getKeyCode();
                // While the overlay's list panel is visible, every key falls through to super so
                // the panel's own views handle navigation.
                if (overlay.listPanel.getVisibility() != View.VISIBLE) {
                    Handler h = overlay.handler;
                    // Digits build up a channel number to jump to.
                    if (key >= KeyEvent.KEYCODE_0 && key <= KeyEvent.KEYCODE_9) {
                        // At most four digits collect: a fifth press clears the buffer and starts
                        // over, so "1234" then 5 gives "5". Each digit re-posts digitRunnable 1800
                        // ms later, so it runs only after 1.8 s without another digit.
                        StringBuilder sb = overlay.digitBuffer;
                        if (sb.length() == 4) {
                            sb.setLength(0);
                        }
                        StringBuilder digits = sb.append(key - KeyEvent.KEYCODE_0);
                        overlay.bigNumberText.setText(digits);
                        overlay.nameBadge.setVisibility(View.VISIBLE);
                        h.removeCallbacks(overlay.digitRunnable);
                        h.postDelayed(overlay.digitRunnable, 1800L);
                        return true;
                    }
                    // Channel zap with the classic channel keys.
                    if (key == KeyEvent.KEYCODE_CHANNEL_UP
                            || key == KeyEvent.KEYCODE_CHANNEL_DOWN) {
                        // Channel up passes +1 and channel down -1; what the sign does is up to
                        // ChannelOverlay.zap.
                        overlay.zap(key == KeyEvent.KEYCODE_CHANNEL_UP ? 1 : -1);
                        return true;
                    }
                    // Playback keys.
                    if (key == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE
                            || key == KeyEvent.KEYCODE_MEDIA_PLAY
                            || key == KeyEvent.KEYCODE_MEDIA_PAUSE) {
                        // MEDIA_PLAY becomes "play", MEDIA_PAUSE becomes "pause" and
                        // MEDIA_PLAY_PAUSE becomes "toggle".
                        String action = (key == KeyEvent.KEYCODE_MEDIA_PLAY) ? "play"
                                : (key == KeyEvent.KEYCODE_MEDIA_PAUSE) ? "pause" : "toggle";
                        overlay.controller.sendCommand(action);
                        return true;
                    }
                    if (key == KeyEvent.KEYCODE_MENU
                            || key == KeyEvent.KEYCODE_INFO
                            || key == KeyEvent.KEYCODE_GUIDE) {
                        overlay.show(true);
                        return true;
                    }
                    // Digits, channel keys, media keys and MENU/INFO/GUIDE were handled above, so
                    // only D-pad and enter keys reach here. When the list is shown, these keys are
                    // not consumed and pass on to super after the hide timer restarts.
                    if (!overlay.listShown) {
                        // Up/down zap, left/right toggle the channel list.
                        if (key == KeyEvent.KEYCODE_DPAD_UP
                                || key == KeyEvent.KEYCODE_DPAD_DOWN) {
                            overlay.zap(key == KeyEvent.KEYCODE_DPAD_UP ? 1 : -1);
                            return true;
                        }
                        if (key == KeyEvent.KEYCODE_DPAD_LEFT
                                || key == KeyEvent.KEYCODE_DPAD_RIGHT) {
                            overlay.showChannelList();
                            return true;
                        }
                        if (key == KeyEvent.KEYCODE_DPAD_CENTER
                                || key == KeyEvent.KEYCODE_ENTER
                                || key == KeyEvent.KEYCODE_NUMPAD_ENTER) {
                            overlay.show(true);
                            return true;
                        }
                    } else {
                        // Keep the auto-hide clock alive while the list is in use.
                        h.removeCallbacks(overlay.hideRunnable);
                        h.postDelayed(overlay.hideRunnable, 7000L);
                    }
                }
            }
        }
        return super.dispatchKeyEvent(event);
    }

    public final String categoryName(String categoryId) {
        // Returns the name of the first category with this id, or "" when none matches or the name
        // is missing; bindChannelInfo uses it for the header label.
        for (int i = 0; i < categories.length(); i++) {
            JSONObject category =
                    categories.optJSONObject(i);

            if (category != null && categoryId.equals(
                    category.optString("category_id")
            )) {
                return category.optString(
                        "category_name",
                        ""
                );
            }
        }

        return "";
    }

    public final void selectCategory(String category) {
        // Both indices are read before selectedCategory changes, so the old and new rows are
        // rebound with the correct highlight; a -1 index, meaning the id is not listed, skips that
        // rebind.
        int previousIndex =
                indexOfCategory(selectedCategory);

        int newIndex =
                indexOfCategory(category);

        if (!category.equals(selectedCategory)) {
            AppUi.flashView(channelList);
        }

        // Must come before refreshChannelList, because a non-empty searchQuery would replace the
        // new category filter.
        clearSearch();

        selectedCategory = category;

        appStore.saveCategory(
                "live",
                category
        );

        if (previousIndex >= 0) {
            categoryAdapter.notifyItemChanged(previousIndex);
        }

        if (newIndex >= 0) {
            categoryAdapter.notifyItemChanged(newIndex);
        }

        // Scrolls the category list only while it holds focus, so a selection made from elsewhere
        // does not move it.
        if (newIndex >= 0
                && categoryList.hasFocus()) {
            AppUi.scrollToPosition(
                    categoryList,
                    newIndex
            );
        }

        refreshChannelList();

        scrollToSelected();
    }

    public final void clearSearch() {
        // Does nothing when the field is missing or already empty, so searchQuery is reset only
        // together with visible text.
        if (searchField != null && searchField.getText().length() != 0) {
            suppressSearchCallback = true;
            searchField.setText("");
            suppressSearchCallback = false;
            searchQuery = "";
        }
    }

    public final void exitFullscreen() {
        // Does nothing unless enterFullscreen set the flag. The rest undoes enterFullscreen step
        // by step: overlay, controller mode, system bars, frame params and clipping, the collapsed
        // views and the screen-on flag.
        if (!fullscreen) {
            return;
        }
        controlsOverlay.reset();
        fullscreen = false;
        playbackController.mode = 3;
        getWindow().getDecorView().setSystemUiVisibility(savedSystemUiVisibility);
        previewFrame.setLayoutParams(savedLayoutParams);
        previewFrame.setClipToOutline(true);
        // Replays the visibility and padding undo steps in the order collapseAround recorded them,
        // then empties the list so the next fullscreen starts with no old actions.
        for (Runnable action : restoreActions) {
            action.run();
        }
        restoreActions.clear();
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        channelList.post(new LiveTvTask(this, 1));
    }

    /**
     * Counts channels in a category using exactly the same filters as
     * refreshChannelList().
     */
    public final int countChannels(String category) {
        // The recent map is fetched only when it will be used; other categories get an empty map
        // that is never read.
        java.util.Map recent = "recent".equals(category)
                        ? appStore.getRecent("live")
                        : java.util.Collections.emptyMap();

        int count = 0;

        for (int i = 0; i < channels.length(); i++) {
            JSONObject channel =
                    channels.optJSONObject(i);

            if (channel == null) continue;

                        // Channels in hidden categories are never counted, whatever category is
                        // asked for.
                        String hiddenCategoryId =
                                channel.optString("category_id");

                        if (appStore.isHidden("live", hiddenCategoryId)) {
                                continue;
                        }

            String categoryId =
                    channel.optString(
                            "category_id"
                    );

            String streamId =
                    channel.optString(
                            "stream_id"
                    );

            // The adult exclusion applies only to the three virtual lists; for a concrete category
            // id this loop still counts the channels of an excluded category. Example with
            // channels A (category 5, favourite), B (category 5) and C (hidden category 7): "*"
            // gives 2, "fav" 1, "5" 2 and "7" 0.
            if ((
                    "*".equals(category)
                            || "fav".equals(category)
                            || "recent".equals(category)
            )
                    && isCategoryExcluded(categoryId)) {
                continue;
            }

            boolean match;

            if ("fav".equals(category)) {
                match = appStore.isLiveFavorite(
                        streamId
                );
            } else if ("recent".equals(category)) {
                match = recent.containsKey(
                        streamId
                );
            } else {
                match = "*".equals(category)
                        || category.equals(
                        categoryId
                );
            }

            if (match) {
                count++;
            }
        }

        return count;
    }

    /**
     * Hides every child of the layout except the one to keep and drops its
     * padding, recording how to undo both when leaving full screen.
     */
    public final void collapseAround(LinearLayout layout, ViewGroup keep) {
        // The padding undo step is recorded before the padding is zeroed, so the values it
        // restores are the original ones.
        int paddingLeft = layout.getPaddingLeft();
        int paddingTop = layout.getPaddingTop();
        int paddingRight = layout.getPaddingRight();
        int paddingBottom = layout.getPaddingBottom();
        restoreActions.add(new PaddingRunnable(layout, paddingLeft, paddingTop, paddingRight, paddingBottom));
        layout.setPadding(0, 0, 0, 0);
        for (int i = 0; i < layout.getChildCount(); i++) {
            View child = layout.getChildAt(i);
            // Every other child's current visibility is recorded, so children that were already
            // GONE or INVISIBLE return to that state rather than to VISIBLE.
            if (child != keep) {
                int visibility = child.getVisibility();
                restoreActions.add(new ActionRunnable(visibility, 1, child));
                child.setVisibility(View.GONE);
            }
        }
    }

    public final void refreshChannelList() {
        boolean restoreFocus = false;

        View focused = getCurrentFocus();

        // Walks up the parent chain from the focused view, so focus on any row inside channelList
        // counts, not only focus on the list itself.
        while (focused != null) {
            if (focused == channelList) {
                restoreFocus = true;
                break;
            }

            ViewParent parent =
                    focused.getParent();

            focused = parent instanceof View
                    ? (View) parent
                    : null;
        }

                // Fetched once for the whole pass; it is used both to filter and to sort the
                // Recently watched list.
                java.util.Map recent =
                        appStore.getRecent("live");

        java.util.ArrayList<JSONObject> filtered =
                new java.util.ArrayList<>();

        for (int i = 0; i < channels.length(); i++) {
            JSONObject channel =
                    channels.optJSONObject(i);

            if (channel == null) continue;

            String streamId =
                    channel.optString(
                            "stream_id"
                    );

            String categoryId =
                    channel.optString(
                            "category_id"
                    );

            String channelName =
                    channel.optString(
                            "name",
                            ""
                    );

                // Hidden and excluded categories are skipped before the search test, so a search
                // never shows their channels.
                if (appStore.isHidden("live", categoryId)) {
                        continue;
                }

			if (isCategoryExcluded(categoryId)) {
                continue;
            }

            boolean include;

            // Without a query the category decides: "fav" keeps favourites only, "recent" keeps
            // streams in the recent map, "*" keeps all, and any other value keeps channels whose
            // category_id equals it. With a query, only the lower-cased name is tested and
            // selectedCategory is ignored.
            if (searchQuery.isEmpty()) {
                                boolean favouriteSelection =
                                        "fav".equals(selectedCategory);
                                boolean recentSelection =
                                        "recent".equals(selectedCategory);

                                boolean match =
                                        "*".equals(selectedCategory)
                                                || favouriteSelection
                                                || recentSelection
                                                || selectedCategory.equals(categoryId);

                                // Example: with selectedCategory "fav", match is true for every
                                // channel, so include reduces to isLiveFavorite(streamId); with
                                // "12", both guards are true and include reduces to categoryId
                                // equal to "12".
                                include = (!favouriteSelection
                                        || appStore.isLiveFavorite(streamId))
                                        && (!recentSelection
                                        || recent.containsKey(streamId))
                                        && match;
            } else {
                include = channelName.toLowerCase(
                        java.util.Locale.ROOT
                ).contains(searchQuery);
            }

            if (include) {
                filtered.add(channel);
            }
        }

                // Recently watched is ordered by RecentComparator using the recent map; every
                // other list is ordered by the int key from NumSortKey.
                if ("recent".equals(selectedCategory)) {
        filtered.sort(new RecentComparator(1, recent));
    } else {
        filtered.sort(
                java.util.Comparator.comparingInt(new NumSortKey())
        );
    }

        // Replaced before the adapter update so that indexOfChannel below and later callers see
        // the same order as the adapter.
        visibleChannels = filtered;

        channelAdapter.setItems(filtered);

        // When focus was inside the channel list, the playing channel is scrolled into view (row 0
        // if it was filtered out); otherwise a LiveTvTask is posted to the list to run after this
        // update.
        if (restoreFocus) {
            int index = indexOfChannel(currentStream);

            AppUi.scrollToPosition(
                    channelList,
                    Math.max(0, index)
            );
        } else {
            channelList.post(new LiveTvTask(this, 0));
        }
    }

    public final void rebuildCategories() {
                java.util.ArrayList<CategoryItem> data =
                        new java.util.ArrayList<>();

                // The three virtual entries always come first in this fixed order, so "*", "fav"
                // and "recent" sit at adapter positions 0, 1 and 2.
                data.add(new CategoryItem(
                        "All channels",
                        countChannels("*"),
                        "*"
                ));

                data.add(new CategoryItem(
                        "Favourites",
                        countChannels("fav"),
                        "fav"
                ));

                data.add(new CategoryItem(
                        "Recently watched",
                        countChannels("recent"),
                        "recent"
                ));

        for (int i = 0; i < categories.length(); i++) {
            JSONObject category =
                    categories.optJSONObject(i);

            // Real categories follow in array order, skipping null entries and hidden categories;
            // excluded categories are still listed with their full counts. Each countChannels call
            // scans every channel, so one rebuild makes three plus one pass per category.
            if (category == null) continue;

            String hiddenCategoryId =
                    category.optString("category_id");

			if (appStore.isHidden("live", hiddenCategoryId)) {
                    continue;
            }

            String title = category.optString("category_name", "Untitled");
            String id = category.optString("category_id");
            int count = countChannels(category.optString("category_id"));

            data.add(new CategoryItem(
                    title,
                    count,
                    id
            ));
        }

        // Replaces the whole list, so indexes from indexOfCategory are only valid until the next
        // rebuild.
        categoryAdapter.setItems(data);
    }

    public final int indexOfCategory(String selected) {
        // Returns -1 when the id is not listed; callers either guard with a check for zero or
        // above or clamp with Math.max.
        java.util.List<CategoryItem> list = categoryAdapter.items;

        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).id.equals(selected)) {
                return i;
            }
        }

        return -1;
    }

    public final int indexOfChannel(JSONObject stream) {
        // Matches by stream_id rather than by object, so the same channel from a reloaded array is
        // still found; null or an absent stream gives -1.
        if (stream == null) return -1;
        String streamId = stream.optString("stream_id");

        for (int i = 0; i < visibleChannels.size(); i++) {
            if (streamId.equals(
                    visibleChannels.get(i)
                            .optString("stream_id")
            )) {
                return i;
            }
        }

        return -1;
    }

    public final void loadGuide(JSONObject stream) {
        String streamId =
                stream.optString("stream_id");

        // A cache hit fills the guide at once and skips the placeholder and the network fetch.
        JSONObject cached =
                guideCache.getGuide(
                        appStore.activePlaylist.signature,
                        streamId,
                        false
                );

        if (cached != null) {
            showNowNext(cached);
            return;
        }

        // Clears the previous channel's guide while waiting, so stale programmes are not shown for
        // the new channel.
        nowTime.setText("");
        nowTitle.setText("Loading programme guide\u2026");
        guideList.removeAllViews();
        progressBar.setProgress(0);

        Account account =
                appStore.activePlaylist;

        // The fetch runs on the Background executor, and the placeholder above stays until it
        // completes.
        Background.executor.execute(new UiTask(this, account, streamId, 6));
    }

    @Override
    public final void onBackPressed() {
        // In fullscreen BACK steps back one layer at a time and never reaches super: an open list
        // panel is hidden first and the overlay is shown, then a visible overlay is hidden, and
        // only then does fullscreen end. If the list panel is not visible but listShown is still
        // true, the overlay is just shown.
        if (fullscreen) {
            ChannelOverlay overlay = controlsOverlay;
            if (overlay.listPanel.getVisibility() == View.VISIBLE) {
                View listPanel = overlay.listPanel;
                listPanel.clearFocus();
                listPanel.setVisibility(View.GONE);
            } else if (!overlay.listShown) {
                if (overlay.root.getVisibility() == View.VISIBLE) {
                    overlay.hide();
                    return;
                }
                exitFullscreen();
                return;
            }
            overlay.show(false);
            return;
        }
        super.onBackPressed();
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appStore = PlaylistStore.getInstance(this);
        guideCache = new ChannelController(this);

        // Without an active playlist nothing can be loaded, so the activity closes before any
        // views are built.
        if (appStore.activePlaylist == null) {
            finish();
            return;
        }

        // initial state from cache
        JSONArray cachedCategories = appStore.getCachedCategories("live");
        JSONArray cachedStreams = appStore.getCachedStreams("live");
        // Both cached arrays are needed to build straight away; if either is missing, the loading
        // screen stays as content and a background TaskRunnable is started for the active
        // playlist.
        if (cachedCategories != null && cachedStreams != null) {
            categories = cachedCategories;
            channels = cachedStreams;
            buildLayout();
        } else {
            setContentView(AppUi.createLoadingScreen(this, "LIVE", "Channels", "Loading groups and channels\u2026"));
            Account account = appStore.activePlaylist;
            Background.executor.execute(new TaskRunnable(this, account, 17));
        }
    }

    @Override
    public final void onResume() {
        super.onResume();
        // Outside fullscreen a LiveTvTask is posted to the channel list after it is laid out.
        View list = channelList;
        if (list != null && !fullscreen) {
            list.post(new LiveTvTask(this, 0));
        }
        // Resume playback if the player was released while stopped.
        if (currentStream != null && previewView != null) {
            // A null player here means onStop released it, so playback, guide, category counts,
            // rows and the favourite button are all refreshed for the remembered channel.
            if (player == null) {
                startPlayback(currentStream);
                loadGuide(currentStream);
                rebuildCategories();
                channelAdapter.notifyDataSetChanged();
                updateFavouriteButton();
                if (!fullscreen) {
                    AppUi.scrollToPosition(channelList, Math.max(0, indexOfChannel(currentStream)));
                }
            }
            // Restart the full-screen overlay clock.
            if (fullscreen) {
                // Re-arms the fullscreen overlay as enterFullscreen does, with the ticker
                // re-posted 30 s ahead after any pending copy is removed.
                ChannelOverlay overlay = controlsOverlay;
                overlay.active = true;
                overlay.show(false);
                Handler handler = overlay.handler;
                handler.removeCallbacks(overlay.ticker);
                handler.postDelayed(overlay.ticker, 30000L);
            }
        }
    }

    @Override
    public final void onStart() {
            super.onStart();
            stopped = false;
            // Starts the guide refresh 2 s after the screen becomes visible; onStop removes it
            // again.
            uiHandler.postDelayed(refreshGuideTask, 2000L);

            if (pendingReload) {
                    pendingReload = false;
                    buildLayout();
            }
    }

    @Override
    public final void onStop() {
            // stopped is set before anything else; the overlay is reset and the player released
            // before super.onStop, so nothing keeps playing in the background.
            stopped = true;
            uiHandler.removeCallbacks(refreshGuideTask);
            if (controlsOverlay != null) controlsOverlay.reset();
            stopPlayback();
            super.onStop();
    }

    /**
     * True only for ids that isAdultCategory flags and that are not in unlockedCategoryIds.
     */
    public final boolean isCategoryExcluded(String categoryId) {
        return !unlockedCategoryIds.contains(categoryId)
                && isAdultCategory(categoryId);
    }

    public final void enterFullscreen() {
        // Runs only with a playing channel and when not already fullscreen.
        if (currentStream != null && !fullscreen) {
            // With an external player the internal one is released first. If the external launch
            // reports success the preview stays stopped, and onResume restarts it because player
            // is null; if not, preview playback starts again.
            if (AppUi.usesExternalPlayer(appStore)) {
                stopPlayback();
                JSONObject stream = currentStream;
                if (AppUi.playExternally(this,
                        Background.buildStreamUrl(appStore.activePlaylist, "live", stream.optString("stream_id"),
                                appStore.prefs.getString("live_format", "m3u8")),
                        currentStream.optString("name", "Live"))) {
                    return;
                }
                startPlayback(currentStream);
                return;
            }
            fullscreen = true;
            // The current chrome flags are saved before being overwritten, so exitFullscreen can
            // restore them exactly.
            savedSystemUiVisibility = getWindow().getDecorView().getSystemUiVisibility();
            // Immersive sticky: hide status and navigation bars.
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN);
            playbackController.mode = 0;
            // Order matters: the root keeps only the column row, the row keeps only the preview
            // column, and that column keeps only the frame, leaving previewFrame as the one
            // visible view. Each call records its own undo steps.
            collapseAround(contentPanel, listPanels);
            collapseAround(listPanels, previewPanel);
            collapseAround(previewPanel, previewFrame);
            // Saved before being replaced. The new params make the frame fill its parent, and the
            // height comes from weight 1.
            savedLayoutParams = previewFrame.getLayoutParams();
            previewFrame.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1.0F));
            // Clipping is turned off so the video is not cut to the rounded outline at full size;
            // exitFullscreen turns it back on.
            previewFrame.setClipToOutline(false);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            ChannelOverlay overlay = controlsOverlay;
            overlay.active = true;
            overlay.show(false);
            Handler handler = overlay.handler;
            handler.removeCallbacks(overlay.ticker);
            handler.postDelayed(overlay.ticker, 30000L);
            // The previously focused view now sits inside a GONE parent, so its focus is cleared.
            View focused = getCurrentFocus();
            if (focused != null) {
                focused.clearFocus();
            }
        }
    }

    public final void startPlayback(JSONObject stream) {
        RefreshState watchdog = refreshState;
        // The watchdog is stopped before the stream changes so it cannot act on the old stream
        // while the new one loads.
        watchdog.stop();
        ExoPlayer previous = player;
        // A player is reused across channels and built only when none exists, so the old listener
        // must be detached to keep events from being handled twice.
        if (previous != null) {
            PlayerEventListener listener = playerListener;
            if (listener != null) {
                previous.removeListener(listener);
            }
        }
        PlaybackController controller = playbackController;
        controller.reset();
        controller.reset();
        controller.count = 0;
        streamUrl = Background.buildStreamUrl(appStore.activePlaylist, "live", stream.optString("stream_id"),
                appStore.prefs.getString("live_format", "m3u8"));
        // Hiding the card first makes setStatusVisible(true) below schedule showStatusTask after
        // 1500 ms instead of finding the card already visible.
        previewStatus.setVisibility(View.GONE);
        AppUi.setStatus(previewStatus, "Loading\u2026", true);
        setStatusVisible(true);
        // New players get text tracks disabled when the "subtitles" preference is false; the
        // preference defaults to true, which leaves subtitles enabled.
        if (player == null) {
            ExoPlayer created = AppUi.buildPlayer(getApplicationContext(), true);
            player = created;
            TrackSelectionParameters params = created.getTrackSelectionParameters();
            TrackSelectionParameters.Builder builder = params.buildUpon();
            // Subtitles are disabled unless enabled in settings.
            builder.setTrackTypeDisabled(C.TRACK_TYPE_TEXT, !appStore.prefs.getBoolean("subtitles", true));
            created.setTrackSelectionParameters(builder.build());
        }
        previewView.setPlayer(player);
        PlayerEventListener listener = playerListener = new PlayerEventListener(this, 0);
        player.addListener(listener);
        player.setMediaItem(MediaItem.fromUri(streamUrl));
        player.prepare();
        player.play();
        // If the player is already READY this cancels the pending status card and hides it;
        // otherwise it re-posts the 1500 ms delay.
        setStatusVisible(player.getPlaybackState() != Player.STATE_READY);
        watchdog.player = player;
        // The first stall check runs 2 s after playback starts, and any earlier pending check is
        // removed first.
        watchdog.onStall = new LiveTvTask(this, 2);
        watchdog.start();
        Handler handler = watchdog.handler;
        handler.removeCallbacks(watchdog.checkTask);
        handler.postDelayed(watchdog.checkTask, 2000L);
    }

    public final void stopPlayback() {
        // Cancels the watchdog, controller and pending status card before releasing the player.
        // Setting player to null is what onResume and selectChannel test, and a second call skips
        // the release.
        refreshState.stop();
        playbackController.reset();
        statusHandler.removeCallbacks(showStatusTask);
        ExoPlayer current = player;
        if (current != null) {
            current.release();
            player = null;
        }
    }

    public final void buildLayout() {
        // Every call makes new views and assigns them to the fields, so a rebuild from onStart
        // replaces all earlier view references and the overlay.
        EditText field = AppUi.createSearchField(this, "Search channels");
        searchField = field;
        field.addTextChangedListener(new TextChangeHandler(this, 2));
        LinearLayout root = AppUi.createScreen(this, "live", field);
        LinearLayout columns = AppUi.horizontalLayout(this);
        columns.setPadding(0, AppUi.dp(this, 12.0F), 0, 0);
        contentPanel = root;
        listPanels = columns;
        root.addView(columns, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1.0F));
        // Screens narrower than 1050 dp get 200 dp and 300 dp columns for categories and channels,
        // others 270 dp and 400 dp; the preview column takes the rest by weight 1.
        boolean narrow = AppUi.screenWidthDp(this) < 1050;
        int categoryWidth = narrow ? 200 : 270;
        int channelWidth = narrow ? 300 : 400;

        LinearLayout categoryPanel = AppUi.verticalLayout(this);
        categoryPanel.setBackground(AppUi.panelBackground(this));
        categoryPanel.setPadding(AppUi.dp(this, 18.0F), AppUi.dp(this, 18.0F), AppUi.dp(this, 18.0F),
                AppUi.dp(this, 18.0F));
        Button back = AppUi.createIconButton(this, 20, "Back", false, AppUi.iconColor);
        AppUi.tintButton(this, back, AppUi.iconColor);
        back.setOnClickListener(new LiveControlClickListener(this, 3));
        categoryPanel.addView(back, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, AppUi.dp(this, 46.0F)));
        TextView categoriesTitle = AppUi.sectionTitle(this, "Categories");
        categoriesTitle.setPadding(AppUi.dp(this, 6.0F), AppUi.dp(this, 16.0F), 0, AppUi.dp(this, 8.0F));
        categoryPanel.addView(categoriesTitle);
        categoryList = AppUi.createRecycler(this);
        categoryAdapter = new CardAdapter(new LiveChannelBinder(this, 3), new LiveChannelBinder(this, 4));
        categoryList.setAdapter(categoryAdapter);
        categoryPanel.addView(categoryList, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1.0F));
        columns.addView(categoryPanel, new LinearLayout.LayoutParams(AppUi.dp(this, categoryWidth), ViewGroup.LayoutParams.MATCH_PARENT));

        LinearLayout channelPanel = AppUi.verticalLayout(this);
        channelPanel.setBackground(AppUi.panelBackground(this));
        channelPanel.setPadding(AppUi.dp(this, 18.0F), AppUi.dp(this, 18.0F), AppUi.dp(this, 18.0F),
                AppUi.dp(this, 18.0F));
        ViewGroup.MarginLayoutParams channelParams = new LinearLayout.LayoutParams(AppUi.dp(this, channelWidth), ViewGroup.LayoutParams.MATCH_PARENT);
        channelParams.setMargins(AppUi.dp(this, 12.0F), 0, AppUi.dp(this, 12.0F), 0);
        TextView channelsTitle = AppUi.sectionTitle(this, "Channels");
        channelsTitle.setPadding(AppUi.dp(this, 6.0F), 0, 0, AppUi.dp(this, 8.0F));
        channelPanel.addView(channelsTitle);
        channelList = AppUi.createRecycler(this);
        channelAdapter = new CardAdapter(new LiveChannelBinder(this, 5), new LiveChannelBinder(this, 0));
        channelList.setAdapter(channelAdapter);
        channelPanel.addView(channelList, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1.0F));
        columns.addView(channelPanel, channelParams);

        LinearLayout infoPanel = AppUi.verticalLayout(this);
        infoPanel.setBackground(AppUi.panelBackground(this));
        infoPanel.setPadding(AppUi.dp(this, 18.0F), AppUi.dp(this, 18.0F), AppUi.dp(this, 18.0F),
                AppUi.dp(this, 18.0F));
        previewPanel = infoPanel;
        columns.addView(infoPanel, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1.0F));

        // The frame starts 160 dp high; PlayerHeightSyncListener is attached to the preview
        // column's layout changes.
        previewFrame = new FrameLayout(this);
        previewFrame.setBackground(AppUi.buildRoundedBackground(14.0F, 0, 0, this));
        previewFrame.setClipToOutline(true);
        previewView = new PlayerView(this);
        previewView.setShowBuffering(PlayerView.SHOW_BUFFERING_NEVER);
        previewView.setUseController(false);
        previewFrame.addView(previewView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        LinearLayout status = AppUi.createStatusCard(this, "Select a channel");
        previewStatus = status;
        AppUi.setStatus(status, "Select a channel", false);
        previewFrame.addView(status, new FrameLayout.LayoutParams(AppUi.dp(this, 200.0F), ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        // Not focusable, so D-pad focus stays on the lists, but clickable so a click can act on
        // the preview.
        previewFrame.setFocusable(false);
        previewFrame.setClickable(true);
        previewFrame.setBackground(AppUi.stateBackground(AppUi.buildRoundedBackground(14.0F, 0, 0, this),
                AppUi.buildFocusedBackground(14.0F, 0, 0, this),
                AppUi.buildRoundedBackground(14.0F, 0, AppUi.iconColor, this)));
        previewFrame.setOnClickListener(new LiveControlClickListener(this, 0));
        previewFrame.setContentDescription("Preview: select to watch fullscreen");
        infoPanel.addView(previewFrame, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, AppUi.dp(this, 160.0F)));
        infoPanel.addOnLayoutChangeListener(new PlayerHeightSyncListener(this, infoPanel));

        LinearLayout infoBlock = AppUi.verticalLayout(this);
        infoBlock.setPadding(0, AppUi.dp(this, 12.0F), 0, 0);
        LinearLayout headerRow = AppUi.horizontalLayout(this);
        headerRow.setGravity(Gravity.CENTER_VERTICAL);
        channelLogo = new ImageView(this);
        channelLogo.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        if (!AppUi.flatStyle) {
            channelLogo.setBackground(AppUi.buildRoundedBackground(10.0F, AppUi.panelColorEnd, AppUi.borderColor, this));
        }
        channelLogo.setPadding(AppUi.dp(this, 6.0F), AppUi.dp(this, 6.0F), AppUi.dp(this, 6.0F), AppUi.dp(this, 6.0F));
        headerRow.addView(channelLogo, new LinearLayout.LayoutParams(AppUi.dp(this, 40.0F), AppUi.dp(this, 40.0F)));
        LinearLayout titleColumn = AppUi.verticalLayout(this);
        titleColumn.setPadding(AppUi.dp(this, 12.0F), 0, 0, 0);
        LinearLayout badgeRow = AppUi.horizontalLayout(this);
        badgeRow.setGravity(Gravity.CENTER_VERTICAL);
        badgeRow.addView(channelNumber = AppUi.badge(this, "", AppUi.withAlpha(AppUi.iconColor, 51), AppUi.iconColor));
        categoryName = AppUi.label(this, "", 12.0F, AppUi.textSecondaryColor);
        categoryName.setPadding(AppUi.dp(this, 8.0F), 0, 0, 0);
        categoryName.setMaxLines(1);
        TextUtils.TruncateAt end = TextUtils.TruncateAt.END;
        categoryName.setEllipsize(end);
        badgeRow.addView(categoryName, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0F));
        titleColumn.addView(badgeRow);
        // The badge row starts hidden; no code in this class shows it again.
        badgeRow.setVisibility(View.GONE);
        channelName = AppUi.titleLabel(this, "Choose a channel", narrow ? 17.0F : 19.0F);
        channelName.setMaxLines(1);
        channelName.setEllipsize(end);
        channelName.setPadding(0, AppUi.dp(this, 3.0F), 0, 0);
        titleColumn.addView(channelName);
        headerRow.addView(titleColumn, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0F));
        infoBlock.addView(headerRow);

        LinearLayout nowBlock = AppUi.verticalLayout(this);
        nowBlock.setPadding(0, AppUi.dp(this, 6.0F), 0, 0);
        LinearLayout nowRow = AppUi.horizontalLayout(this);
        nowRow.setGravity(Gravity.CENTER_VERTICAL);
        nowRow.addView(AppUi.badge(this, "NOW", AppUi.liveColor, AppUi.textPrimaryColor));
        nowTime = AppUi.label(this, "", 12.0F, AppUi.textSecondaryColor);
        nowTime.setPadding(AppUi.dp(this, 8.0F), 0, 0, 0);
        nowRow.addView(nowTime);
        nowBlock.addView(nowRow);
        nowTitle = AppUi.label(this, "", 15.0F, AppUi.textPrimaryColor);
        nowTitle.setMaxLines(1);
        nowTitle.setEllipsize(end);
        nowTitle.setPadding(0, AppUi.dp(this, 4.0F), 0, 0);
        nowBlock.addView(nowTitle);
        progressBar = new ProgressBarView(this);
        ViewGroup.MarginLayoutParams progressParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, AppUi.dp(this, 4.0F));
        progressParams.setMargins(0, AppUi.dp(this, 4.0F), 0, 0);
        nowBlock.addView(progressBar, progressParams);
        infoBlock.addView(nowBlock);
        infoPanel.addView(infoBlock, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        TextView comingUp = AppUi.sectionTitle(this, "Coming up");
        LinearLayout.LayoutParams comingUpParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        comingUpParams.topMargin = AppUi.dp(this, 4.0F);
        infoPanel.addView(comingUp, comingUpParams);
        infoPanel.addView(guideList = AppUi.verticalLayout(this), new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        infoPanel.addView(new Space(this), new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1.0F));

        LinearLayout buttonRow = AppUi.horizontalLayout(this);
        buttonRow.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
        buttonRow.setPadding(0, AppUi.dp(this, 6.0F), 0, 0);
        fullGuideButton = AppUi.createButton(this, 25, "Full guide", false);
        fullGuideButton.setOnClickListener(new LiveControlClickListener(this, 1));
        Button guideButton = fullGuideButton;
        guideButton.setMinHeight(0);
        guideButton.setMinimumHeight(0);
        guideButton.setMinWidth(0);
        guideButton.setMinimumWidth(0);
        guideButton.setTextSize(14.0F);
        guideButton.setPadding(AppUi.dp(this, 14.0F), 0, AppUi.dp(this, 14.0F), 0);
        buttonRow.addView(fullGuideButton, new LinearLayout.LayoutParams(0, AppUi.dp(this, 36.0F), 1.0F));
        favouriteButton = AppUi.createButton(this, 22, "Favourite", false);
        favouriteButton.setOnClickListener(new LiveControlClickListener(this, 2));
        Button favButton = favouriteButton;
        favButton.setMinHeight(0);
        favButton.setMinimumHeight(0);
        favButton.setMinWidth(0);
        favButton.setMinimumWidth(0);
        favButton.setTextSize(14.0F);
        favButton.setPadding(AppUi.dp(this, 14.0F), 0, AppUi.dp(this, 14.0F), 0);
        ViewGroup.MarginLayoutParams favouriteParams = new LinearLayout.LayoutParams(0, AppUi.dp(this, 36.0F), 1.0F);
        favouriteParams.setMarginStart(AppUi.dp(this, 12.0F));
        buttonRow.addView(favouriteButton, favouriteParams);
        infoPanel.addView(buttonRow, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        AppUi.setKeyHandler(fullGuideButton, new LiveChannelBinder(this, 1));
        AppUi.setKeyHandler(favouriteButton, new ImageDecoder(26));
        // Both buttons start disabled at half opacity until bindChannelInfo has a channel to act
        // on.
        setGuideButtonsEnabled(false);
        // Created only after previewFrame exists, since the overlay is built around it.
        controlsOverlay = new ChannelOverlay(this, previewFrame, new ChannelController(16, this));

        // Drop recently watched entries that belong to filtered categories.
        HashMap recent = appStore.getRecent("live");
        // Removes recently watched entries whose channel belongs to a category flagged by
        // isAdultCategory.
        for (int i = 0; i < channels.length(); i++) {
            JSONObject channel = channels.optJSONObject(i);
            if (channel != null && isAdultCategory(channel.optString("category_id"))
                    && recent.containsKey(channel.optString("stream_id"))) {
                appStore.clearRecent("live", channel.optString("stream_id"));
            }
        }
        int version;
        // The version is read under the store's monitor, matching any writer that locks the same
        // object.
        synchronized (appStore) {
            version = appStore.version;
        }
        storeVersion = version;
        // The content view is set before rebuildCategories and selection, so the adapters fill
        // views that are already attached.
        setContentView(root);
        rebuildCategories();

        // Restore the last category, or fall back to the first visible one.
        String categoryKey = appStore.categoryKey("live");
        String savedCategory = appStore.prefs.getString(categoryKey, "");
        // With no saved category, the first non-hidden, non-excluded category with a non-empty id
        // is chosen, or "*" if there is none. A saved category is used only if it is listed and
        // not excluded; otherwise selectedCategory keeps its current value.
        if (savedCategory.isEmpty()) {
            String first = "*";
            for (int i = 0; i < categories.length(); i++) {
                JSONObject category = categories.optJSONObject(i);
                if (category != null) {
                    String id = category.optString("category_id");
                    if (!id.isEmpty() && !appStore.isHidden("live", id) && !isCategoryExcluded(id)) {
                        first = id;
                        break;
                    }
                }
            }
            selectedCategory = first;
            AppUi.restoreScrollPosition(categoryList);
        } else if (!savedCategory.equals(selectedCategory)
                && (indexOfCategory(savedCategory) >= 0 && !isCategoryExcluded(savedCategory))) {
            selectedCategory = savedCategory;
            AppUi.restoreScrollPosition(categoryList);
        }
        refreshChannelList();

        // Restore the last channel, or fall back to the first in the list.
        String streamKey = appStore.selectedKey("live");
        String savedStream = appStore.prefs.getString(streamKey, "");
        JSONObject initial = null;
        // The saved stream is looked up in the filtered list only, so a channel outside the
        // restored category falls back to the first visible channel.
        for (JSONObject channel : visibleChannels) {
            if (savedStream.equals(channel.optString("stream_id"))) {
                initial = channel;
                break;
            }
        }
        if (initial == null && !visibleChannels.isEmpty()) {
            initial = visibleChannels.get(0);
        }
        if (initial != null) {
            selectChannel(initial);
            int position = Math.max(0, indexOfChannel(initial));
            if (!fullscreen) {
                AppUi.scrollToPosition(channelList, position);
                // Scrolls now and again 400 ms later through ActionRunnable, after the list has
                // laid out.
                channelList.postDelayed(new ActionRunnable(position, 0, this), 400L);
            }
        } else {
            // No channel to select, so the category list is scrolled to its top instead.
            ScrollableRecycler list = categoryList;
            if (list != null) {
                AppUi.scrollToPosition(list, 0);
            }
        }
    }

    public final void scrollToSelected() {
        if (channelList == null) return;
        int index = indexOfChannel(currentStream);
        ScrollableRecycler list = channelList;
        // selectedIndex gets the raw index, which can be -1, while the scroll target is clamped to
        // row 0.
        list.selectedIndex = index;
        list.scrollToPosition(Math.max(0, index));
    }

    public final void selectChannel(JSONObject stream) {
        String streamId = stream.optString("stream_id");

        // Choosing the playing channel again returns early while its player is active. With an
        // idle or released player it falls through and restarts the stream.
        if (currentStream != null
                && streamId.equals(currentStream.optString("stream_id"))) {
            // Already playing this channel unless the player is idle.
            if (player != null && player.getPlaybackState() != Player.STATE_IDLE) return;
        }

                // The stream id is saved as the last selection, which buildLayout reads back on
                // the next build.
                currentStream = stream;
                if (streamId != null && !streamId.isEmpty()) {
                        appStore.prefs.edit().putString(appStore.selectedKey("live"), streamId).apply();
                }

                String categoryId =
                                stream.optString("category_id");

                // Channels from categories flagged by isAdultCategory are removed from recents
                // instead of being added.
                if (isAdultCategory(categoryId)) {
                        appStore.clearRecent(
                                        "live",
                                        streamId
                        );
                } else {
                        appStore.markRecent(
                                        "live",
                                        streamId
                        );
                }

				// Categories are rebuilt because the Recently watched count may have changed.
				rebuildCategories();
                AppUi.restoreScrollPosition(channelList);

        // Order: the header is filled and buttons enabled first, then playback and guide start,
        // and the fullscreen overlay refreshes last so it sees the new details.
        pendingStream = stream;
        bindChannelInfo(stream);
        startPlayback(stream);
		loadGuide(stream);
		if (controlsOverlay != null) controlsOverlay.refreshInfo();
    }

    public final void setGuideButtonsEnabled(boolean enabled) {
        // Disabled buttons are drawn at 50% opacity; enabled ones at full opacity.
        for (Button button : new Button[] {
                fullGuideButton,
                favouriteButton
        }) {
            button.setEnabled(enabled);
            button.setAlpha(
                    enabled
                            ? 1f
                            : 0.5f
            );
        }
    }

    public final void setStatusVisible(boolean visible) {
        // Any pending showStatusTask is cancelled first, so only the latest call takes effect.
        // Showing a card that is already visible schedules nothing.
        statusHandler.removeCallbacks(showStatusTask);
        if (!visible) {
            previewStatus.setVisibility(View.GONE);
        } else if (previewStatus.getVisibility() != View.VISIBLE) {
            // A later call within 1500 ms removes this task before the card appears, so a stream
            // that is ready quickly never shows the card.
            statusHandler.postDelayed(showStatusTask, 1500);
        }
    }

    public final void showNowNext(JSONObject guide) {
        JSONArray listings = GuideActivity.getListings(guide);
        // Guide timestamps are compared in seconds, so the clock is divided by 1000.
        long now = System.currentTimeMillis() / 1000L;
        int index = 0;
        JSONObject current;
        // Find the programme airing now, or the one just before the next upcoming.
        while (true) {
            int length = listings.length();
            current = null;
            if (index >= length) {
                index = -1;
                break;
            }
            JSONObject entry = listings.optJSONObject(index);
            // Null entries are skipped; the loop stops at the first entry airing now or the first
            // that has not started yet.
            if (entry != null) {
                long start = GuideActivity.parseTimestamp(entry, "start_timestamp", "start");
                long stop = GuideActivity.parseTimestamp(entry, "stop_timestamp", "end");
                if (start <= now && stop > now) {
                    current = entry;
                    break;
                }
                // Trace with listings 9:00–10:00 and 11:00–12:00 at 10:30: entry 0 is neither
                // current nor future, entry 1 starts later, so index goes back to 0 and the ended
                // 9:00 programme becomes current.
                if (start > now) {
                    // When the first programme that has not started yet is found, index steps back
                    // to the entry before it, which stands as current in a gap between two
                    // listings. When that upcoming entry is listing 0, current stays null.
                    index--;
                    current = listings.optJSONObject(index);
                    break;
                }
            }
            index++;
        }
        // A negative index with no current entry happens when the first listing is still in the
        // future or every listing has ended; in both cases listing 0 is shown.
        if (current == null && index < 0 && listings.length() > 0) {
            current = listings.optJSONObject(0);
            index = 0;
        }
        guideList.removeAllViews();
        if (current == null) {
            nowTime.setText("");
            nowTitle.setText("Programme information is not available.");
            progressBar.setProgress(0);
            return;
        }
        long programmeStart = GuideActivity.parseTimestamp(current, "start_timestamp", "start");
        long programmeEnd = GuideActivity.parseTimestamp(current, "stop_timestamp", "end");
        nowTime.setText(formatTime(programmeStart) + " \u2013 " + formatTime(programmeEnd));
        nowTitle.setText(GuideActivity.decodeTitle(current.optString("title")));
        int progress;
        // Elapsed share clamped to 0–100; for example, start 36000, end 39600 and now 37800 give
        // 1800 × 100 / 3600 = 50. A stop time not after the start gives 0.
        if (programmeEnd > programmeStart) {
            progress = (int) Math.max(0L,
                    Math.min(100L, (now - programmeStart) * 100L / (programmeEnd - programmeStart)));
        } else {
            progress = 0;
        }
        progressBar.setProgress(progress);
        // Upcoming rows start just after the current entry, skip nulls and stop at four rows.
        for (int i = index + 1; i < listings.length() && guideList.getChildCount() < 4; i++) {
            JSONObject entry = listings.optJSONObject(i);
            if (entry != null) {
                LinearLayout row = AppUi.horizontalLayout(this);
                row.setGravity(Gravity.CENTER_VERTICAL);
                row.addView(AppUi.label(this, formatTime(GuideActivity.parseTimestamp(entry, "start_timestamp", "start")),
                                13.0F, AppUi.iconColor),
                        new LinearLayout.LayoutParams(AppUi.dp(this, 58.0F), ViewGroup.LayoutParams.WRAP_CONTENT));
                TextView title = AppUi.label(this, GuideActivity.decodeTitle(entry.optString("title")), 13.0F,
                        AppUi.textSecondaryColor);
                title.setMaxLines(1);
                title.setEllipsize(TextUtils.TruncateAt.END);
                row.addView(title, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0F));
                guideList.addView(row, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, AppUi.dp(this, 22.0F)));
            }
        }
        if (guideList.getChildCount() == 0) {
            guideList.addView(AppUi.label(this, "No further programmes listed.", 13.0F, AppUi.textMutedColor));
        }
        // The fullscreen overlay is refreshed after every guide update so its details match the
        // preview pane.
        if (controlsOverlay != null) controlsOverlay.refreshInfo();
    }

    public final void bindChannelInfo(JSONObject stream) {
        // A missing or non-positive number shows "LIVE" instead.
        int number = stream.optInt("num", 0);
        channelNumber.setText(number > 0 ? String.valueOf(number) : "LIVE");
        channelName.setText(stream.optString("name", "Untitled"));
        categoryName.setText(categoryName(stream.optString("category_id")));
        // The logo is requested at 120 × 120 with the stream_icon URL, the store's matched icon
        // for this stream, and an IconDrawable in the icon colour.
        ImageLoader.loadInto(this, channelLogo, stream.optString("stream_icon"), 120, 120, null,
                appStore.matchedIcon(stream), new IconDrawable(this, 2, AppUi.iconColor));
        setGuideButtonsEnabled(true);
        updateFavouriteButton();
    }
}
