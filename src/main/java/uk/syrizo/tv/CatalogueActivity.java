/*
 * Shows one content type from the active playlist as two panes: a category sidebar and a grid of
 * titles. Streams in hidden categories or in locked adult categories are filtered out of both
 * panes. onCreate reads the cached categories and streams and builds the layout only when
 * categories are cached; otherwise it shows a loading screen. buildLayout creates the views and
 * then calls reloadCounts, refreshCategories and refreshTitles in that order. That order matters
 * because the key sets and counts feed the filters, and the restored category decides which titles
 * appear. onResume starts a guarded background load, and onRestart recomputes counts and both
 * lists.
 */
package uk.syrizo.tv;

import app.audio.TaskRunnable;

import app.ui.Account;
import app.ui.AppUi;
import app.ui.BaseActivity;
import app.ui.CardAdapter;
import app.ui.CardPresenter;
import app.ui.CatalogueClickListener;
import app.ui.LabelValue;
import app.ui.CenteringGridLayoutManager;
import app.ui.Background;
import app.ui.ItemComparator;
import app.ui.PlaceholderRunnable;
import app.ui.PlaylistStore;
import app.ui.ScrollableRecycler;
import app.ui.TextChangeHandler;
import app.ui.ViewClickListener;
import app.ui.FocusChangeHandler;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public final class CatalogueActivity extends BaseActivity {

    /**
     * Static, so one pool of two threads is shared by every instance of this activity.
     */
    public static final ExecutorService loaderPool = Executors.newFixedThreadPool(2);

    public PlaylistStore store;
    public String contentType;
    public String screenTitle;
    /**
     * "*" is the value of the All entry; "fav", "recent" and "resume" are the other virtual
     * category values built in refreshCategories, and any other value is a real category_id.
     */
    public String selectedCategory = "*";
    public String selectedLabel = "All";
    public String searchQuery = "";
    public JSONArray categories = new JSONArray();
    public JSONArray streams = new JSONArray();
    public boolean loadingTitles;
    public boolean resumed;
    public boolean fetching;
    public boolean categoriesReady;
    /**
     * While true, the next refreshTitles scrolls to the saved title once; refreshTitles and
     * selectCategory both clear it.
     */
    public boolean restoreSelection = true;
    public ScrollableRecycler categoryList;
    public ScrollableRecycler titleList;
    public TextView countLabel;
    public CardAdapter categoryAdapter;
    public CardAdapter titleAdapter;
    public int sortMode;
    public long lastEventTime;

    /**
     * Per category_id count of streams outside hidden categories, filled by reloadCounts; locked
     * categories are still counted here because the lock check comes after the increment.
     */
    public final java.util.HashMap<String, Integer> streamCounts = new java.util.HashMap<String, Integer>();

    /**
     * Totals for the virtual categories; favourite, resume and recent count distinct normalised
     * names, not streams.
     */
    public int allCount, favouriteCount, resumeCount, recentCount;
    public final java.util.HashSet<String> unlockedCategoryIds = new java.util.HashSet<String>();
    public final java.util.HashSet<String> adultCategoryIds = new java.util.HashSet<String>();
    public Set<String> favouriteKeys = Collections.emptySet();
    public Set<String> hiddenKeys = Collections.emptySet();
    /**
     * Filled from store.getRecent and then stripped of adult stream keys; recentKeys is this map's
     * key set.
     */
    public java.util.Map<String, Long> progressByKey = Collections.emptyMap();
    public Set<String> recentKeys = Collections.emptySet();
    public Set<String> resumeKeys = Collections.emptySet();

    /**
     * Fills a sidebar row whose child 0 is the name and child 1 is the count badge, styled by
     * whether the row's value equals selectedCategory.
     */
    public final void bindCategory(LinearLayout row, LabelValue c) {
        boolean selected = c.value.equals(selectedCategory);
        TextView name = (TextView) row.getChildAt(0);
        TextView count = (TextView) row.getChildAt(1);

        name.setText(c.label);
        name.setTextColor(selected ? AppUi.iconColor : AppUi.textSecondaryColor);

        int displayCount;
        // While loadingTitles is set the badge shows "…", so displayCount is only a placeholder;
        // real category ids fall back to 0 when absent from streamCounts.
        if (loadingTitles) displayCount = 0;
        else if ("*".equals(c.value)) displayCount = allCount;
        else if ("fav".equals(c.value)) displayCount = favouriteCount;
        else if ("recent".equals(c.value)) displayCount = recentCount;
        else if ("resume".equals(c.value)) displayCount = resumeCount;
        else displayCount = streamCounts.getOrDefault(c.value, 0);

        count.setText(loadingTitles ? "…" : String.valueOf(displayCount));
        count.setTextColor(selected ? AppUi.iconColor : AppUi.textSecondaryColor);
        // Alpha 51 of 255 gives the selected badge a tint at about 20% opacity of iconColor.
        count.setBackground(AppUi.buildRoundedBackground(6f,
                selected ? AppUi.withAlpha(AppUi.iconColor, 51) : AppUi.panelColorEnd,
                0, this));

        row.setBackground(AppUi.makeFocusBackground(this, selected));
        // Built after setText, so it reads like "Favourites (3)", or "Favourites (…)" while
        // loading.
        row.setContentDescription(c.label + " (" + count.getText() + ")");
        row.setOnClickListener(new ViewClickListener(this, c, 0));
        // Each focus change first delegates to FocusChangeHandler, then rebinds the row so colours
        // match the new selection. On gaining focus it also scrolls the sidebar to this entry.
        row.setOnFocusChangeListener((v, has) -> {
            new FocusChangeHandler(this, c, 0).onFocusChange(v, has);
            bindCategory(row, c);
            if (has) {
                AppUi.scrollToPosition(categoryList, indexOfCategory(c.value));
                AppUi.zoomFocus(v);
            } else {
                AppUi.zoomUnfocus(v);
            }
        });
    }

    /**
     * The old index is read before selectedCategory is overwritten so both the previous and new
     * rows are redrawn. Search is cleared first so refreshTitles filters by category rather than
     * by the old query.
     */
    public final void selectCategory(LabelValue c) {
        AppUi.flashView(titleList);
        clearSearch();
        int old = indexOfCategory(selectedCategory);
        int changed = indexOfCategory(c.value);
        selectedCategory = c.value;
        selectedLabel = c.label;
        store.saveCategory(contentType, selectedCategory);
        // A deliberate category change starts the grid at the top instead of jumping to the saved
        // title.
        restoreSelection = false;
        if (old >= 0) categoryAdapter.notifyItemChanged(old);
        if (changed >= 0) categoryAdapter.notifyItemChanged(changed);
        // Only scrolls when the sidebar itself holds focus, so a selection made elsewhere does not
        // move the sidebar.
        if (changed >= 0 && categoryList.hasFocus()) {
            AppUi.scrollToPosition(categoryList, changed);
        }
        refreshTitles();
        if (titleList != null) {
            // -1 means no title is selected; the grid then returns to its first item.
            titleList.selectedIndex = -1;
            titleList.scrollToPosition(0);
        }
    }

    /**
     * Rebuilds every key set and count from preferences and streams, and as a side effect deletes
     * stored recent, resume and watched entries that point at adult streams.
     */
    public final void reloadCounts() {
        streamCounts.clear();
        allCount = favouriteCount = resumeCount = recentCount = 0;

        // Read into new HashSets, so the fields hold their own sets rather than the ones returned
        // by getStringSet.
        favouriteKeys = new java.util.HashSet<>(store.prefs.getStringSet(store.scopedKey("fav", contentType), Collections.<String>emptySet()));
        hiddenKeys = new java.util.HashSet<>(store.prefs.getStringSet(store.scopedKey("hidden", contentType), Collections.<String>emptySet()));
        Set<String> resumeIds;
        // Only movies have resume ids. An entry counts when its key starts with the scoped
        // "resume"/"movie_" prefix and its value is a Long above 10000; for example, the prefix
        // plus "123" holding 45000L yields id "123".
        if ("movie".equals(contentType)) {
            HashSet<String> ids = new HashSet<>();
            String resumePrefix = store.scopedKey("resume", "movie_");
            for (Map.Entry<String, ?> entry : store.prefs.getAll().entrySet()) {
                if (entry.getKey().startsWith(resumePrefix) && entry.getValue() instanceof Long
                        && (Long) entry.getValue() > 10000L) {
                    ids.add(entry.getKey().substring(resumePrefix.length()));
                }
            }
            resumeIds = ids;
        } else {
            resumeIds = Collections.emptySet();
        }
        progressByKey = store.getRecent(contentType);

        // Purge adult streams from continue/recently watched
        HashSet<String> adultStreamKeys = new HashSet<>();
        // Collects stream keys whose category is adult, whether or not that category is currently
        // unlocked.
        for (int j = 0; j < streams.length(); j++) {
            JSONObject s = streams.optJSONObject(j);
            if (s == null || !adultCategoryIds.contains(s.optString("category_id"))) continue;
            adultStreamKeys.add(streamKey(s));
        }
        boolean isMovie = "movie".equals(contentType);
        if (!adultStreamKeys.isEmpty()) {
            Account account = store.activePlaylist;
            // Prefixes are rebuilt by hand here as kind + account id (or "none") + "_" +
            // contentType + "_", so a movie recent entry looks like "recent_" + id + "_movie_" +
            // streamId.
            String scope = (account == null ? "none" : account.id) + "_";
            String recentPrefix = "recent_" + scope + contentType + "_";
            String resumePrefix = "resume_" + scope + contentType + "_";
            String watchedPrefix = "watched_" + scope + contentType + "_";
            SharedPreferences prefs = store.prefs;
            SharedPreferences.Editor editor = prefs.edit();
            boolean removed = false;
            // Removals are collected in one editor and applied once, only if something matched;
            // resume and watched keys are considered only for movies.
            for (String prefKey : prefs.getAll().keySet()) {
                String streamId;
                if (prefKey.startsWith(recentPrefix)) {
                    streamId = prefKey.substring(recentPrefix.length());
                } else if (isMovie && prefKey.startsWith(resumePrefix)) {
                    streamId = prefKey.substring(resumePrefix.length());
                } else if (isMovie && prefKey.startsWith(watchedPrefix)) {
                    streamId = prefKey.substring(watchedPrefix.length());
                } else {
                    streamId = null;
                }
                if (streamId != null && adultStreamKeys.contains(streamId)) {
                    editor.remove(prefKey);
                    removed = true;
                }
            }
            if (removed) {
                editor.apply();
            }
        }
        // Resume ids minus adult streams become resumeKeys.
        HashSet<String> visibleResume = new HashSet<>(resumeIds);
        visibleResume.removeAll(adultStreamKeys);
        resumeKeys = visibleResume;

        // Adult keys are removed from a copy of the recent map, and recentKeys then takes that
        // copy's key set.
        HashMap<String, Long> cleaned = new HashMap<>(progressByKey);
        for (String adultKey : adultStreamKeys) cleaned.remove(adultKey);
        progressByKey = cleaned;
        recentKeys = progressByKey.keySet();

        // Names are trimmed and lower-cased for de-duplication, so "Film " and "film" add one to
        // favouriteCount even when they have different stream keys.
        java.util.HashSet<String> seenFav = new java.util.HashSet<>();
        java.util.HashSet<String> seenResume = new java.util.HashSet<>();
        java.util.HashSet<String> seenRecent = new java.util.HashSet<>();
        for (int i = 0; i < streams.length(); i++) {
            JSONObject item = streams.optJSONObject(i);
            if (item == null) continue;
            String catId = item.optString("category_id");
            String key = streamKey(item);
            // hiddenKeys is matched against the category id here, so a hidden category drops its
            // streams from every count.
            if (hiddenKeys.contains(catId)) continue;
            streamCounts.put(catId, streamCounts.getOrDefault(catId, 0) + 1);
            // Locked streams are counted per category above, but they are left out of allCount and
            // the virtual totals.
            if (isLocked(catId)) continue;
            String nk = item.optString("name", "").trim().toLowerCase(Locale.ROOT);
            allCount++;
            if (favouriteKeys.contains(key) && seenFav.add(nk)) favouriteCount++;
            if (resumeKeys.contains(key) && seenResume.add(nk)) resumeCount++;
            // Recent excludes anything already in resume, matching the filter in refreshTitles.
            if (recentKeys.contains(key) && !resumeKeys.contains(key) && seenRecent.add(nk)) recentCount++;
        }
    }

    /**
     * Linear search over the sidebar items by value; returns -1 when absent, which callers check
     * before notifying or scrolling.
     */
    public final int indexOfCategory(String value) {
        List list = categoryAdapter.items;
        for (int i = 0; i < list.size(); i++) {
            if (((LabelValue) list.get(i)).value.equals(value)) return i;
        }
        return -1;
    }

    /**
     * Acts only when the box holds text. ignoreSearchChange is true only for the duration of
     * setText, and searchQuery is reset directly rather than through the text listener.
     */
    public final void clearSearch() {
        if (searchBox != null && searchBox.getText().length() != 0) {
            ignoreSearchChange = true;
            searchBox.setText("");
            ignoreSearchChange = false;
            searchQuery = "";
        }
    }

    /**
     * The fetching flag stops a second TaskRunnable from being queued while one is outstanding;
     * the task runs on the shared Background executor with mode 8.
     */
    public final void loadTitles() {
        if (fetching) return;
        fetching = true;
        Background.executor.execute(new TaskRunnable(this, store.activePlaylist, 8));
    }

    /**
     * Does nothing before buildLayout has created the grid.
     */
    public final void refreshTitles() {
        if (titleList == null) return;
        // Returns before restoreSelection is cleared, so scrolling to the saved title stays
        // pending until titles arrive.
        if (loadingTitles) {
            countLabel.setText(selectedLabel + "  ·  loading titles…");
            titleAdapter.setItems(new ArrayList<>());
            return;
        }
        ArrayList<JSONObject> filtered = new ArrayList<>();
        // Only the virtual categories collapse same-named titles; a real category keeps every
        // stream.
        boolean deduplicate = "fav".equals(selectedCategory) || "recent".equals(selectedCategory) || "resume".equals(selectedCategory);
        java.util.HashSet<String> seenNames = new java.util.HashSet<>();

        for (int i = 0; i < streams.length(); i++) {
            JSONObject item = streams.optJSONObject(i);
            if (item == null) continue;
            String key = streamKey(item);
            String name = item.optString("name", "");
            String catId = item.optString("category_id");
            if (hiddenKeys.contains(catId) || isLocked(catId)) continue;

            // A non-empty query overrides the category: any visible stream whose lower-cased name
            // contains searchQuery is included, with no de-duplication.
            if (!searchQuery.isEmpty()) {
                if (name.toLowerCase(Locale.ROOT).contains(searchQuery)) filtered.add(item);
            } else {
                if ("fav".equals(selectedCategory) && !favouriteKeys.contains(key)) continue;
                if ("recent".equals(selectedCategory) && (!recentKeys.contains(key) || resumeKeys.contains(key))) continue;
                if ("resume".equals(selectedCategory) && !resumeKeys.contains(key)) continue;
                if (deduplicate && !seenNames.add(name.trim().toLowerCase(Locale.ROOT))) continue;
                // For a real category such as "12", only streams with category_id "12" pass; the
                // virtual categories have already been filtered above.
                if ("*".equals(selectedCategory) || "fav".equals(selectedCategory) || "recent".equals(selectedCategory) || "resume".equals(selectedCategory) || selectedCategory.equals(catId)) {
                    filtered.add(item);
                }
            }
        }

        // Any non-zero sortMode sorts every list with comparator mode 0; otherwise only Recently
        // watched is sorted, with mode 1, and other lists keep stream order.
        if (sortMode != 0) java.util.Collections.sort(filtered, new ItemComparator(this, 0));
        else if ("recent".equals(selectedCategory)) java.util.Collections.sort(filtered, new ItemComparator(this, 1));

        String prefix = searchQuery.isEmpty() ? selectedLabel : "Search";
        countLabel.setText(prefix + "  ·  " + filtered.size());
        titleAdapter.setItems(filtered);

        // Scrolls to the title whose key matches the saved selection, if present; the flag is
        // cleared even when nothing matches.
        if (restoreSelection) {
            String saved = store.prefs.getString(store.selectedKey(contentType), "");
            for (int i = 0; i < filtered.size(); i++) {
                if (saved.equals(streamKey(filtered.get(i)))) { AppUi.scrollToPosition(titleList, i); break; }
            }
        }
        restoreSelection = false;
    }

    /**
     * The virtual entries always come first, with Continue watching for movies only, followed by
     * categories not hidden in the store; missing names show as "Untitled".
     */
    public final void refreshCategories() {
        ArrayList<LabelValue> items = new ArrayList<>();
        items.add(new LabelValue("All", "*"));
        items.add(new LabelValue("Favourites", "fav"));
        items.add(new LabelValue("Recently watched", "recent"));
        if ("movie".equals(contentType)) items.add(new LabelValue("Continue watching", "resume"));
        for (int i = 0; i < categories.length(); i++) {
            JSONObject c = categories.optJSONObject(i);
            if (c == null || store.isHidden(contentType, c.optString("category_id"))) continue;
            items.add(new LabelValue(c.optString("category_name", "Untitled"), c.optString("category_id")));
        }
        categoryAdapter.setItems(items);

        // Runs only on the first call, so the saved category is applied once and later refreshes
        // keep the user's choice. A locked or no-longer-listed saved category is ignored.
        if (!categoriesReady) {
            categoriesReady = true;
            String saved = store.prefs.getString(store.categoryKey(contentType), "");
            if (!saved.isEmpty() && !saved.equals(selectedCategory) && !isLocked(saved)) {
                for (LabelValue c : items) {
                    if (c.value.equals(saved)) { selectedCategory = c.value; selectedLabel = c.label; break; }
                }
            }
        }
    }

    /**
     * Series are keyed by series_id and everything else by stream_id; optString yields "" when the
     * field is missing.
     */
    public final String streamKey(JSONObject o) {
        return o.optString("series".equals(contentType) ? "series_id" : "stream_id");
    }

    /**
     * Must run after categories is set, because adultCategoryIds drives isLocked and the purge in
     * reloadCounts.
     */
    public final void collectAdultCategories() {
        adultCategoryIds.clear();
        for (int i = 0; i < categories.length(); i++) {
            JSONObject o = categories.optJSONObject(i);
            if (o != null && PlaylistStore.isAdult(o.optString("category_name")))
                adultCategoryIds.add(o.optString("category_id"));
        }
    }
    /**
     * A category is locked only when it is adult and not in unlockedCategoryIds; non-adult ids are
     * never locked.
     */
    public final boolean isLocked(String categoryId) {
        return adultCategoryIds.contains(categoryId) && !unlockedCategoryIds.contains(categoryId);
    }

    public boolean ignoreSearchChange;
    public EditText searchBox;
    public int columnCount, cardWidth, cardHeight;
    public Button sortButton;
    
    public final Handler handler2 = new Handler(Looper.getMainLooper());
    public Runnable refreshTask = new PlaceholderRunnable(0);
    
    public final java.util.HashMap<Object, Object> rowCache = new java.util.HashMap<>();
    public final java.util.HashSet<String> pendingKeys = new java.util.HashSet<>();
    public final ConcurrentHashMap<android.widget.ImageView, String> pendingTasks = new ConcurrentHashMap<>();

    public final void buildLayout() {
        // screenTitle must be non-null here, since it is lower-cased for the search hint.
        searchBox = AppUi.createSearchField(this, "Search " + screenTitle.toLowerCase(Locale.ROOT));
        searchBox.addTextChangedListener(new TextChangeHandler(this, 0));
        
        ViewGroup searchRow = AppUi.createLibraryScreen(this, contentType, searchBox);
        LinearLayout container = AppUi.createHorizontalLayout(this);
        container.setPadding(0, AppUi.dpToPx(this, 12), 0, 0);
        searchRow.addView(container, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

        // Screens narrower than 1000dp get a 220dp sidebar and smaller heading text; wider ones
        // get 270dp.
        boolean isCompact = AppUi.screenWidthDp(this) < 1000;
        int sidebarDp = isCompact ? 220 : 270;
        
        // Left Sidebar
        LinearLayout sidebar = AppUi.createVerticalLayout(this);
        sidebar.setBackground(AppUi.panelDrawable(this));
        sidebar.setPadding(AppUi.dpToPx(this, 18), AppUi.dpToPx(this, 18), AppUi.dpToPx(this, 18), AppUi.dpToPx(this, 18));
        
        Button backBtn = AppUi.createTintedIconButton(this, 20, "Back", false, AppUi.iconColor);
        AppUi.setButtonStyle(this, backBtn, AppUi.iconColor);
        backBtn.setOnClickListener(new CatalogueClickListener(this, 1));
        sidebar.addView(backBtn, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, AppUi.dpToPx(this, 46)));
        
        TextView label = AppUi.createCategoryLabel(this, "Categories");
        label.setPadding(AppUi.dpToPx(this, 6), AppUi.dpToPx(this, 16), 0, AppUi.dpToPx(this, 8));
        sidebar.addView(label);
        
        categoryList = AppUi.createVerticalList(this);
        categoryAdapter = new CardAdapter(new CardPresenter(this, 1), new CardPresenter(this, 2));
        categoryList.setAdapter(categoryAdapter);
        sidebar.addView(categoryList, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        container.addView(sidebar, new LinearLayout.LayoutParams(AppUi.dpToPx(this, sidebarDp), ViewGroup.LayoutParams.MATCH_PARENT));

        // Right Content
        LinearLayout content = AppUi.createVerticalLayout(this);
        content.setPadding(AppUi.dpToPx(this, 12), 0, 0, 0);
        
        LinearLayout heading = AppUi.createHorizontalLayout(this);
        heading.setGravity(Gravity.CENTER_VERTICAL);
        heading.setPadding(0, 0, 0, AppUi.dpToPx(this, 12));
        
        countLabel = AppUi.createTitleText(this, "", isCompact ? 18 : 22);
        countLabel.setMaxLines(1);
        countLabel.setEllipsize(TextUtils.TruncateAt.END);
        heading.addView(countLabel, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        
        sortButton = AppUi.createTintedIconButton(this, 18, "Newest first", false, AppUi.iconColor);
        AppUi.setButtonStyle(this, sortButton, AppUi.iconColor);
        sortButton.setOnClickListener(new CatalogueClickListener(this, 2));
        heading.addView(sortButton, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, AppUi.dpToPx(this, 44)));
        content.addView(heading, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        
        // Grid width is the screen width less the sidebar and 70dp of margins, with a 320dp floor.
        // For example, 1280dp with a 270dp sidebar gives 940dp.
        int width = Math.max(320, AppUi.screenWidthDp(this) - sidebarDp - 70);
        boolean compact = store.prefs.getBoolean("compact_grid", false);
        int minWidth = compact ? 135 : 165;
        int maxCols = compact ? 8 : 6;
        int minCols = compact ? 3 : 2;
        // Columns are width / minimum card width, clamped to the range for the mode. The
        // non-compact 940dp case gives 940/165 = 5 columns, each card dp(188) - dp(12) wide and
        // dp(50) + 1.5 × width tall.
        columnCount = Math.max(minCols, Math.min(maxCols, width / minWidth));
        cardWidth = AppUi.dpToPx(this, width / columnCount) - AppUi.dpToPx(this, 12);
        cardHeight = AppUi.dpToPx(this, 50) + Math.round(cardWidth * 1.5f);
        
        titleList = new ScrollableRecycler(this);
        titleList.setLayoutManager(new CenteringGridLayoutManager(Math.max(1, columnCount)));
        AppUi.configureRecycler(titleList);
        titleList.setPadding(0, 0, 0, AppUi.dpToPx(this, 18));
        titleAdapter = new CardAdapter(new CardPresenter(this, 3), new CardPresenter(this, 4));
        titleList.setAdapter(titleAdapter);
        content.addView(titleList, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        
        container.addView(content, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
        
        setContentView(searchRow);
        
        // Counts and key sets must exist before categories and titles are filtered, and
        // refreshCategories may restore the saved category that refreshTitles then uses.
        reloadCounts();
        refreshCategories();
        refreshTitles();
    }


    @Override public final void onCreate(Bundle saved) {
        super.onCreate(saved);
        store = PlaylistStore.getInstance(this);
        contentType = getIntent().getStringExtra("type");
        screenTitle = getIntent().getStringExtra("title");
        // Without a content type or an active playlist the activity closes at once and no views
        // are built.
        if (contentType == null || store.activePlaylist == null) { finish(); return; }
        JSONArray cats = store.getCachedCategories(contentType);
        JSONArray epg = store.getCachedStreams(contentType);
        // With categories cached the layout is built immediately; missing streams only set
        // loadingTitles, so the grid shows a loading label. Without categories only a loading
        // screen is shown, titleList stays null, and later refreshes are no-ops.
        if (cats != null) {
            categories = cats;
            collectAdultCategories();
            if (epg != null) streams = epg;
            else loadingTitles = true;
            buildLayout();
        } else {
            setContentView(AppUi.createLoadingScreen(this, "LIBRARY", screenTitle, "Loading categories and titles…"));
        }
    }
    @Override public final void onResume() {
        super.onResume();
        resumed = true;
        // A load is requested on every resume, and loadTitles' fetching flag keeps at most one in
        // flight.
        if (store != null && store.activePlaylist != null && contentType != null) loadTitles();
    }
    @Override public final void onPause() { resumed = false; super.onPause(); }
    /**
     * Returning to the activity re-reads preferences, since watch state or favourites may have
     * changed. It also sets restoreSelection so the grid scrolls back to the saved title.
     */
    @Override public final void onRestart() {
        super.onRestart();
        if (titleList == null) return;
        restoreSelection = true;
        reloadCounts();
        refreshCategories();
        refreshTitles();
    }
}
