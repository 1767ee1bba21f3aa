/*
 * Shows the details screen for one movie or series and lets the user start playback or pick a
 * season. onCreate reads the intent extras, shows a loading screen and queues a get_vod_info or
 * get_series_info request on Background.executor. showMovie builds the real screen from an info
 * response for both content types: a poster, a metadata line, the plot, up to five cast cards, and
 * then either play or resume buttons or a season grid. Optional TMDB lookups also run on the
 * executor. selectedSeason, seriesInfo and needsRefresh tie showSeasons, onBackPressed,
 * getEpisodes, playMovie and onResume together.
 */
package uk.syrizo.tv;

import app.audio.BackgroundTask;
import app.player.UiRunnable;
import app.player2.UiTask;
import app.ui.AppUi;
import app.ui.BaseActivity;
import app.ui.DetailsClickHandler;
import app.ui.DetailsClickListener;
import app.ui.EpisodeNumberParser;
import app.ui.ImageLoader;
import app.ui.InitialsDrawable;
import app.ui.Background;
import app.ui.OutlinedImageView;
import app.ui.PlaylistStore;
import app.ui.PosterOutlineProvider;
import app.ui.TaskRunnable;
import app.ui.ViewClickListener;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Details screen for a movie (plays directly) or a series (lets the user pick a season).
 */
public final class DetailsActivity extends BaseActivity {
    /**
     * Shared playlist store; it holds the TMDB setting, the active playlist, recents, and resume
     * and watched values under scoped preference keys.
     */
    public PlaylistStore settings;
    public String contentType;
    public String contentId;
    public String contentName;
    /**
     * When non-null, the back key returns to the season grid instead of leaving; showSeasons reads
     * it to refocus that season's button and then clears it.
     */
    public String selectedSeason;
    /**
     * Full series response, set only on the non-movie path of showMovie; getEpisodes reads its
     * "episodes" object keyed by season.
     */
    public JSONObject seriesInfo;
    /**
     * Kept so onResume can rebuild the movie screen after playback without a new request.
     */
    public JSONObject movieInfo;
    public LinearLayout seasonsContainer;
    public LinearLayout actionBar;
    public LinearLayout castContainer;
    /**
     * Button of the season the user came back from; only valid during one showSeasons call, which
     * resets it to null once focus is posted.
     */
    public Button focusedSeasonButton;
    public TextView castLabel;
    /**
     * Button that gets focus after showMovie lays out the screen: the primary play button for
     * movies, the first season button for series.
     */
    public Button initialFocusButton;
    /**
     * Set by playMovie and consumed by onResume, so returning from the player redraws resume or
     * watched state.
     */
    public boolean needsRefresh;
    /**
     * From the intent; when true, existing recents and resume positions for this item are cleared
     * and new ones are not recorded.
     */
    public boolean privateContent;
    /**
     * Views keyed by episode id; onResume sets each one's split weight from the stored "watched"
     * percent under "series_" plus that key.
     */
    public final HashMap<String, View> watchedViews = new HashMap<>();

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        settings = PlaylistStore.getInstance(this);
        contentType = getIntent().getStringExtra("type");
        contentId = getIntent().getStringExtra("id");
        contentName = getIntent().getStringExtra("name");
        privateContent = getIntent().getBooleanExtra("private_content", false);
        // Clears any recent entry for a private item before anything is shown.
        if (privateContent) {
            settings.clearRecent(contentType, contentId);
        }
        // Placeholder until showMovie calls setContentView with the real layout.
        setContentView(AppUi.createLoadingScreen(this, "DETAILS",
                "series".equals(contentType) ? "Show details" : "Movie details",
                "Bringing the details into focus…"));

        // The id is URL-encoded so spaces or '&' in it cannot break the query string; any type
        // other than "series" is requested as a movie.
        String action = "series".equals(contentType)
                ? "get_series_info&series_id=" + Uri.encode(contentId)
                : "get_vod_info&vod_id=" + Uri.encode(contentId);
        Background.executor.execute(new app.audio.TaskRunnable(this, action, 10));
    }

    /**
     * Builds the whole screen from scratch for movies and series alike; onResume calls it again,
     * so nothing from a previous layout may be reused.
     */
    public final void showMovie(JSONObject response) {
        movieInfo = response;
        // Reset so a button from an earlier layout is never focused after a rebuild.
        initialFocusButton = null;
        JSONObject info = response.optJSONObject("info");
        // A missing "info" object becomes empty, so every later lookup yields "" instead of
        // failing.
        if (info == null) info = new JSONObject();

        boolean compactLayout = AppUi.screenWidthDp(this) < 900;
        ViewGroup root = AppUi.createHeroScreen(this, "DETAILS",
                "series".equals(contentType) ? "Show details" : "Movie details");
        LinearLayout body = AppUi.createHorizontalLayout(this);
        body.setPadding(0, AppUi.dpToPx(this, 12), 0, 0);
        root.addView(body, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

        OutlinedImageView poster = new OutlinedImageView(this);
        poster.setScaleType(AppUi.isTelevision ? ImageView.ScaleType.FIT_CENTER : ImageView.ScaleType.CENTER_CROP);
        if (AppUi.isTelevision) poster.setPadding(AppUi.dpToPx(this, 6), AppUi.dpToPx(this, 6), AppUi.dpToPx(this, 6), AppUi.dpToPx(this, 6));
        poster.setBackground(AppUi.panelDrawable(this));
        poster.setClipToOutline(true);
        poster.setOutlineProvider(android.view.ViewOutlineProvider.BACKGROUND);
        String imageUrl = optFirstString(info, "movie_image", "cover_big", "cover", "stream_icon", "poster");
        ImageLoader.loadInto(this, poster, imageUrl, 680, 1020, null, null, null);
        // Usable height in dp minus 108, never under 200; e.g. 1080 px at density 2 gives 540 −
        // 108 = 432 dp.
        int decorHeightDp = Math.max(200, Math.round(getResources().getDisplayMetrics().heightPixels / getResources().getDisplayMetrics().density) - 108);
        int maxPosterHeightPx = AppUi.dpToPx(this, decorHeightDp);
        int posterWidthDp = compactLayout ? 240 : Math.round(AppUi.screenWidthDp(this) * 0.34f);
        // Width is capped at two thirds of that height to keep a 2:3 poster; e.g. 1280 dp wide
        // gives 435 dp, but 432 dp of height caps it at 288 dp.
        int posterWidthPx = Math.min(AppUi.dpToPx(this, posterWidthDp), Math.round(maxPosterHeightPx * 2f / 3f));
        LinearLayout.LayoutParams posterParams = new LinearLayout.LayoutParams(posterWidthPx, ViewGroup.LayoutParams.MATCH_PARENT);
        posterParams.gravity = Gravity.TOP;
        posterParams.setMarginEnd(AppUi.dpToPx(this, 12));
        // On TV the poster sits in a frame with no panel background and uses PosterOutlineProvider
        // for its clip.
        if (AppUi.isTelevision) {
            FrameLayout posterFrame = new FrameLayout(this);
            poster.setBackground(null);
            poster.setOutlineProvider(new PosterOutlineProvider(this));
            posterFrame.addView(poster, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            body.addView(posterFrame, posterParams);
        } else {
            body.addView(poster, posterParams);
        }
        // Asks TMDB for a poster only when no image URL was found or the source is "extend"; the
        // null plot means the text is left alone.
        if (imageUrl.isEmpty() || "extend".equals(settings.tmdbSource())) fetchTmdbDetails(info, poster, null);

        ScrollView detailsScroll = new ScrollView(this);
        detailsScroll.setBackground(AppUi.panelDrawable(this));
        // The scroll view itself takes no focus and lets its children take focus first, so D-pad
        // focus lands on buttons.
        detailsScroll.setFocusable(false);
        detailsScroll.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
        LinearLayout details = AppUi.createVerticalLayout(this);
        actionBar = AppUi.createVerticalLayout(this);
        details.setPadding(AppUi.dpToPx(this, 18), AppUi.dpToPx(this, 18), AppUi.dpToPx(this, 18), AppUi.dpToPx(this, 18));

        details.addView(AppUi.createCategoryLabel(this, "series".equals(contentType) ? "SHOW" : "MOVIE"));
        LinearLayout titleRow = AppUi.createHorizontalLayout(this);
        titleRow.setGravity(Gravity.CENTER_VERTICAL);
        // Falls back to the name from the intent when the response has none.
        TextView title = AppUi.createTitleText(this, info.optString("name", contentName), compactLayout ? 25 : 31);
        title.setMaxLines(2);
        title.setEllipsize(android.text.TextUtils.TruncateAt.END);
        titleRow.addView(title, new LinearLayout.LayoutParams(0, AppUi.dpToPx(this, 70), 1));
        if ("series".equals(contentType)) {
            Button backButton = AppUi.createTintedIconButton(this, 20, "Back", false, AppUi.iconColor);
            AppUi.setButtonStyle(this, backButton, AppUi.iconColor);
            backButton.setOnClickListener(new DetailsClickHandler(this, 0));
            titleRow.addView(backButton, new LinearLayout.LayoutParams(AppUi.dpToPx(this, compactLayout ? 112 : 130), AppUi.dpToPx(this, 50)));
        }
        details.addView(titleRow, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, AppUi.dpToPx(this, 70)));

        String rating = optFirstString(info, "rating", "rating_5based");
        // Empty parts are dropped before joining with bullets. A rating of "7.5" shows as "7.5 /
        // 10", and a five-point rating alone as "3.8 / 5".
        String[] detailParts = {
                optFirstString(info, "releaseDate", "releasedate", "release_date", "year"),
                optFirstString(info, "genre"),
                optFirstString(info, "duration", "episode_run_time", "runtime"),
                rating.isEmpty() ? "" : rating + (optFirstString(info, "rating").isEmpty() ? " / 5" : " / 10") };
        ArrayList<String> detailValues = new ArrayList<>();
        for (String part : detailParts) {
            if (part != null && !part.trim().isEmpty()) detailValues.add(part);
        }
        // When every part is blank the string is empty and the metadata row is left out.
        String detailSummary = TextUtils.join("  •  ", detailValues);
        if (!detailSummary.isEmpty()) {
            TextView meta = AppUi.createLabel(this, detailSummary, 14, AppUi.colorSurface);
            details.addView(meta, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, AppUi.dpToPx(this, 42)));
        }
        String plot = optFirstString(info, "plot", "description", "overview");
        TextView plotView = AppUi.createLabel(this, plot, 15, AppUi.textColor); plotView.setLineSpacing(AppUi.dpToPx(this, 3), 1);
        plotView.setMaxLines(4);
        plotView.setEllipsize(android.text.TextUtils.TruncateAt.END);
        // The plot view is always added, even when hidden, so a later TMDB lookup has a view to
        // fill.
        plotView.setPadding(0, AppUi.dpToPx(this, 5), 0, AppUi.dpToPx(this, 13)); plotView.setVisibility(plot.isEmpty() ? View.GONE : View.VISIBLE);
        details.addView(plotView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // Plot lookup runs only when the plot is empty or the source is "extend"; the null poster
        // leaves the image alone.
        if (plot.isEmpty() || "extend".equals(settings.tmdbSource())) fetchTmdbDetails(info, null, plotView);

        ArrayList<String[]> castPeople = new ArrayList<>();
        JSONArray actorInfo = info.optJSONArray("actors");
        // Actors are read from info first, then from the top level of the response.
        if (actorInfo == null) actorInfo = response.optJSONArray("actors");
        if (actorInfo != null) {
            // Takes entries until five people are collected; non-object entries and entries with
            // neither a name nor an image are skipped.
            for (int i = 0; i < actorInfo.length() && castPeople.size() < 5; i++) {
                JSONObject actor = actorInfo.optJSONObject(i);
                if (actor == null) continue;
                String name = optFirstString(actor, "name", "actor");
                String image = optFirstString(actor, "image", "photo", "profile_path");
                if (!name.isEmpty() || !image.isEmpty()) castPeople.add(new String[] { name, image });
            }
        }
        // Fallback to the "cast" field: an array of objects or strings is joined with ", ", and
        // anything else is used as text.
        if (castPeople.isEmpty()) {
            Object cast = info.opt("cast");
            String castText = cast instanceof JSONArray ? android.text.TextUtils.join(", ", new java.util.ArrayList<String>() {{
                JSONArray array = (JSONArray) cast; for (int i = 0; i < array.length(); i++) { Object item = array.opt(i); String name = item instanceof JSONObject ? optFirstString((JSONObject) item, "name", "actor") : item == null ? "" : String.valueOf(item); if (!name.isEmpty()) add(name); }
            }}) : cast == null ? "" : String.valueOf(cast).trim();
            // The text is split on commas; e.g. "A, B,,C" gives A, B and C, and at most five names
            // are kept, each with no image.
            for (String name : castText.split(",")) {
                String cleanName = name.trim();
                if (!cleanName.isEmpty()) { castPeople.add(new String[] { cleanName, "" }); if (castPeople.size() >= 5) break; }
            }
        }
        castLabel = AppUi.createCategoryLabel(this, "Cast"); castLabel.setPadding(0, AppUi.dpToPx(this, 12), 0, AppUi.dpToPx(this, 8));
        castContainer = AppUi.createHorizontalLayout(this);
        boolean castVisible = !castPeople.isEmpty();
        castLabel.setVisibility(castVisible ? View.VISIBLE : View.GONE); castContainer.setVisibility(castVisible ? View.VISIBLE : View.GONE);
        details.addView(castLabel); details.addView(castContainer, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        if (castVisible) showCast(castPeople);

        String tmdbId = optFirstString(info, "tmdb_id", "tmdb");
        String tmdbTitle = optFirstString(info, "name", "title").isEmpty() ? contentName : optFirstString(info, "name", "title");
        // A trailing year in brackets is stripped; e.g. "Heat (1995)" becomes "Heat".
        tmdbTitle = tmdbTitle == null ? "" : tmdbTitle.replaceAll("\\s*\\((19|20)\\d{2}\\)\\s*$", "").trim();
        String tmdbYear = optFirstString(info, "year");
        // "year" is cut to four characters; when it is empty, the first four of a release date
        // such as "2019-05-03" give "2019".
        if (tmdbYear.length() > 4) tmdbYear = tmdbYear.substring(0, 4);
        if (tmdbYear.isEmpty()) {
            String release = optFirstString(info, "releaseDate", "releasedate", "release_date");
            if (release.length() >= 4) tmdbYear = release.substring(0, 4);
        }
        // The lookup runs only when TMDB is not "off", an API key is set, and there is an id or a
        // title to search by.
        if (!"off".equals(settings.tmdbSource()) && !(AppUi.tmdbApiKey(this).isEmpty() || (tmdbId.isEmpty() && tmdbTitle.isEmpty()))) {
            final String seriesId = contentId;
            Background.executor.execute(new BackgroundTask(DetailsActivity.this, tmdbId, tmdbTitle, tmdbYear, seriesId, 1));
        }

        // Only "movie" gets play buttons; every other type, series included, takes the season path
        // below.
        if ("movie".equals(contentType)) {
            JSONObject data = response.optJSONObject("movie_data"); if (data == null) data = new JSONObject();
            // Without "movie_data" the stream uses the "mp4" extension and the content id as its
            // stream id.
            String extension = data.optString("container_extension", "mp4");
            String streamId = data.optString("stream_id", contentId);
            final String streamUrl = Background.buildStreamUrl(settings.activePlaylist, "movie", streamId, extension);
            final String resumeKey = "movie_" + contentId;
            if (privateContent) settings.clearResume(resumeKey);
            // Resume position in milliseconds, read under the scoped "resume" key; private items
            // always start at 0.
            long resumePosition = privateContent ? 0L : settings.prefs.getLong(settings.scopedKey("resume", resumeKey), 0);

            LinearLayout movieActions = AppUi.createHorizontalLayout(this); movieActions.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
            Button primary;
            // A resume offer appears only past 10 seconds; e.g. 754321 ms is 754 s, shown as
            // "12:34", and hours are not split off, so 3725 s is "62:05".
            if (resumePosition > 10_000L) {
                long seconds = resumePosition / 1000L;
                String label = "Resume · " + String.format(Locale.UK, "%d:%02d", seconds / 60, seconds % 60);
                primary = AppUi.createTintedIconButton(this, 21, label, false, AppUi.focusColor);
                AppUi.setButtonStyle(this, primary, AppUi.focusColor);
                primary.setOnClickListener(new DetailsClickListener(DetailsActivity.this, streamUrl, resumeKey, 2));
                addActionButton(movieActions, primary);
                Button startButton = AppUi.createTintedIconButton(this, 5, "Start from beginning", false, AppUi.colorPrimary);
                AppUi.setButtonStyle(this, startButton, AppUi.colorPrimary);
                startButton.setOnClickListener(new DetailsClickListener(DetailsActivity.this, streamUrl, resumeKey, 0));
                addActionButton(movieActions, startButton);
            } else {
                primary = AppUi.createTintedIconButton(this, 21, "Play movie", false, AppUi.focusColor);
                AppUi.setButtonStyle(this, primary, AppUi.focusColor);
                primary.setOnClickListener(new DetailsClickListener(DetailsActivity.this, streamUrl, resumeKey, 1));
                addActionButton(movieActions, primary);
            }
            Button movieBack = AppUi.createTintedIconButton(this, 20, "Back", false, AppUi.iconColor);
            AppUi.setButtonStyle(this, movieBack, AppUi.iconColor); movieBack.setOnClickListener(new DetailsClickHandler(this, 1)); addActionButton(movieActions, movieBack);
            LinearLayout.LayoutParams actionParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, AppUi.dpToPx(this, 68)); actionParams.topMargin = AppUi.dpToPx(this, 4);
            actionBar.addView(movieActions, actionParams);
            // The primary button, either Resume or Play, receives the initial focus.
            initialFocusButton = primary;
        } else {
            seriesInfo = response;
            // For private series, each episode's "series_" resume key is cleared across all
            // seasons.
            if (privateContent) {
                JSONObject allEpisodes = getEpisodes();
                for (java.util.Iterator<String> seasonIterator = allEpisodes.keys(); seasonIterator.hasNext();) {
                    JSONArray episodes = allEpisodes.optJSONArray(seasonIterator.next());
                    if (episodes == null) continue;
                    for (int episodeIndex = 0; episodeIndex < episodes.length(); episodeIndex++) {
                        JSONObject episode = episodes.optJSONObject(episodeIndex);
                        if (episode != null) settings.clearResume("series_" + episode.optString("id"));
                    }
                }
            }
            seasonsContainer = AppUi.createVerticalLayout(this);
            details.addView(seasonsContainer, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            // Must run after seriesInfo and seasonsContainer are set, since showSeasons reads
            // both.
            showSeasons();
        }
        detailsScroll.post(new UiRunnable(5, detailsScroll));
        detailsScroll.addView(details);
        LinearLayout detailsSide = AppUi.createVerticalLayout(this);
        detailsSide.addView(detailsScroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        detailsSide.addView(actionBar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        body.addView(detailsSide, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
        // Replaces the loading screen, or the previous layout on a rebuild.
        setContentView(root);
        AppUi.requestFocusDeferred(getWindow().getDecorView());
        // Focus is posted so it is applied after the new layout is attached.
        View focusTarget = initialFocusButton;
        if (focusTarget != null) {
            focusTarget.post(new UiRunnable(6, focusTarget));
        }
    }

    /**
     * Returns the first trimmed value that is non-empty and not the text "null" in any case, or ""
     * if none; e.g. {"rating":"null","rating_5based":" 3.8 "} for rating, rating_5based gives
     * "3.8". It never returns null.
     */
    public static String optFirstString(JSONObject object, String... names) {
        for (String name : names) {
            String value = object.optString(name, "").trim();
            if (!value.isEmpty() && !"null".equalsIgnoreCase(value)) return value;
        }
        return "";
    }

    /**
     * Buttons take weight 1 and share the row equally, with a 12 dp gap before every button except
     * the first; below 1000 dp the text drops to 13 sp.
     */
    public final void addActionButton(LinearLayout actions, Button button) {
        button.setMinWidth(0);
        button.setMinimumWidth(0);
        button.setMaxLines(2);
        if (AppUi.screenWidthDp(this) < 1000) button.setTextSize(13);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, AppUi.dpToPx(this, 58), 1);
        if (actions.getChildCount() > 0) params.setMarginStart(AppUi.dpToPx(this, 12));
        actions.addView(button, params);
    }

    /**
     * Either poster or plot may be null; the runnable receives whichever target the caller wants
     * filled.
     */
    public final void fetchTmdbDetails(final JSONObject info, final OutlinedImageView poster, final TextView plot) {
        if ("off".equals(settings.tmdbSource())) return;
        final String tmdbId = optFirstString(info, "tmdb_id", "tmdb");
        final String title = optFirstString(info, "name", "title");
        // A trailing bracketed year is stripped from the release value; if nothing is left, the
        // year is searched for in the title.
        String releaseValue = optFirstString(info, "releaseDate", "releasedate", "release_date", "year").replaceAll("\\s*\\((19|20)\\d{2}\\)\\s*$", "").trim();
        String releaseText = releaseValue.isEmpty() ? title : releaseValue;
        Matcher yearMatcher = Pattern.compile("(19|20)\\d{2}").matcher(releaseText);
        // First 19xx or 20xx found anywhere; e.g. release "2019-05-03" gives "2019", and an empty
        // release with title "Heat (1995)" gives "1995"; otherwise "".
        final String year = yearMatcher.find() ? yearMatcher.group() : "";
        Background.executor.execute(new TaskRunnable(DetailsActivity.this, tmdbId, title, year, poster, plot, 1));
    }

    /**
     * Each entry is {name, image URL}; old cards are removed first, so calling it again replaces
     * the row.
     */
    public final void showCast(ArrayList<String[]> cast) {
        castContainer.removeAllViews();
        for (final String[] person : cast) {
            LinearLayout item = AppUi.createVerticalLayout(this); item.setGravity(Gravity.CENTER_HORIZONTAL);
            ImageView actorImage = new ImageView(this); actorImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
            actorImage.setClipToOutline(true); actorImage.setOutlineProvider(android.view.ViewOutlineProvider.BACKGROUND);
            actorImage.setBackground(AppUi.buildRoundedBackground(14, AppUi.panelColorEnd, AppUi.strokeColor, this));
            // With no image URL, the card shows an initials drawable; otherwise that drawable is
            // also passed to the loader along with the URL.
            if (person[1].isEmpty()) actorImage.setImageDrawable(new InitialsDrawable(person[0]));
            else ImageLoader.loadInto(this, actorImage, person[1], 240, 240, null, null, new InitialsDrawable(person[0]));
            item.addView(actorImage, new LinearLayout.LayoutParams(AppUi.dpToPx(this, 84), AppUi.dpToPx(this, 84)));
            TextView name = AppUi.createLabel(this, person[0], 12, AppUi.textSecondaryColor); name.setGravity(Gravity.CENTER_HORIZONTAL); name.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
            name.setMaxLines(2);
            name.setEllipsize(android.text.TextUtils.TruncateAt.END); name.setLineSpacing(0, 1.05f);
            LinearLayout.LayoutParams nameParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, AppUi.dpToPx(this, 32));
            nameParams.topMargin = AppUi.dpToPx(this, 6); item.addView(name, nameParams);
            LinearLayout.LayoutParams cardParams = new LinearLayout.LayoutParams(AppUi.dpToPx(this, 98), ViewGroup.LayoutParams.WRAP_CONTENT);
            // A 12 dp gap before every card except the first.
            if (castContainer.getChildCount() > 0) cardParams.setMarginStart(AppUi.dpToPx(this, 12));
            castContainer.addView(item, cardParams);
        }
    }

    public final void showSeasons() {
        // selectedSeason is cleared so a back press from the grid leaves the screen; its old value
        // is kept to restore focus.
        final String returnSeason = selectedSeason;
        selectedSeason = null;
        seasonsContainer.removeAllViews();
        ArrayList<String> seasonNumbers = new ArrayList<>();
        JSONObject episodes = getEpisodes();
        for (java.util.Iterator<String> iterator = episodes.keys(); iterator.hasNext();) seasonNumbers.add(iterator.next());
        // Seasons are ordered by the integer that EpisodeNumberParser extracts from each key, not
        // by string order.
        java.util.Collections.sort(seasonNumbers, java.util.Comparator.comparingInt(new EpisodeNumberParser(DetailsActivity.this)));
        // With no seasons, only a message is shown and no focus button is set.
        if (seasonNumbers.isEmpty()) {
            seasonsContainer.addView(AppUi.createLabel(this, "No seasons were returned.", 15, AppUi.textSecondaryColor));
            AppUi.requestFocusDeferred(getWindow().getDecorView());
            return;
        }

        TextView title = AppUi.createTitleText(this, "Seasons", 22);
        title.setTextColor(AppUi.colorSurface);
        seasonsContainer.addView(title, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, AppUi.dpToPx(this, 52)));
        GridLayout grid = new GridLayout(this);
        // Columns follow the width: under 900 dp gives 2, under 1200 dp gives 3, otherwise 4; e.g.
        // 1000 dp gives 3.
        grid.setColumnCount(AppUi.screenWidthDp(this) < 900 ? 2 : AppUi.screenWidthDp(this) < 1200 ? 3 : 4);
        grid.setPadding(0, 0, 0, AppUi.dpToPx(this, 8));
        for (final String season : seasonNumbers) {
            JSONArray episodeArray = getEpisodes().optJSONArray(season);
            int count = episodeArray == null ? 0 : episodeArray.length();
            // Singular only for exactly one episode; e.g. "Season 2" over "1 episode", or "3
            // episodes".
            String line1 = "Season " + season; String line2 = count + " episode" + (count == 1 ? "" : "s");
            android.text.SpannableString text = new android.text.SpannableString(line1 + "\n" + line2);
            text.setSpan(new android.text.style.ForegroundColorSpan(AppUi.iconColor), 0, line1.length(), android.text.Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            // The second color starts after the newline, so the line break itself carries no span.
            text.setSpan(new android.text.style.ForegroundColorSpan(AppUi.textColor), line1.length() + 1, text.length(), android.text.Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            Button seasonButton = AppUi.createButton(this, "", false); seasonButton.setText(text); seasonButton.setTextSize(15);
            seasonButton.setBackground(AppUi.buildStateDrawable(AppUi.buildRaisedBackground(10, AppUi.panelColorEnd, this), AppUi.buildBorderedBackground(10, AppUi.secondaryColor, 0, this), AppUi.buildRoundedBackground(10, AppUi.secondaryColor, AppUi.iconColor, this)));
            seasonButton.setOnClickListener(new ViewClickListener(this, season, 2));
            // Zero width with column weight 1 makes every column share the grid width equally.
            GridLayout.LayoutParams params = new GridLayout.LayoutParams(); params.width = 0; params.height = AppUi.dpToPx(this, 120); params.columnSpec = GridLayout.spec(GridLayout.UNDEFINED, 1, 1);
            params.setMargins(AppUi.dpToPx(this, 4), AppUi.dpToPx(this, 4), AppUi.dpToPx(this, 4), AppUi.dpToPx(this, 4)); grid.addView(seasonButton, params);
            // Set only while still null, so after the reset in showMovie it holds the first season
            // button.
            if (initialFocusButton == null) initialFocusButton = seasonButton;
            if (season.equals(returnSeason)) focusedSeasonButton = seasonButton;
        }
        seasonsContainer.addView(grid, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        AppUi.requestFocusDeferred(getWindow().getDecorView());
        // Focus goes to the season the user came back from, else to the first button; the field is
        // cleared so it cannot carry over to the next call.
        if (grid.getChildCount() > 0) { View focusChild = grid.getChildAt(0); if (focusedSeasonButton != null) focusChild = focusedSeasonButton; focusedSeasonButton = null;
            focusChild.post(new UiTask(this, returnSeason, focusChild, 5)); }
    }

    public final void playMovie(String title, String streamUrl, String resumeKey, boolean resumeChoice, String recentId) {
        // Set before leaving so onResume rebuilds the screen with the new resume position.
        needsRefresh = true;
        // When an external player is used and accepts the stream, only the recent entry is
        // recorded; if it fails, playback falls through to the built-in player.
        if (AppUi.usesExternalPlayer(settings) && AppUi.playExternally(this, streamUrl, title)) {
            if (!privateContent) settings.markRecent("movie", recentId);
            return;
        }
        Intent intent = PlayerActivity.createIntent(this, title, streamUrl, resumeKey, false)
                .putExtra("start_from_beginning", resumeChoice)
                .putExtra("private_content", privateContent);
        // Private playback passes no recent extras, so no recent entry is recorded.
        if (!privateContent) intent.putExtra("recent_type", "movie").putExtra("recent_id", recentId);
        startActivity(intent);
    }

    /**
     * Back first closes an open season and returns to the grid; only from the grid does it leave
     * the screen.
     */
    @Override public final void onBackPressed() { if (selectedSeason != null) showSeasons(); else super.onBackPressed(); }

    /**
     * Never returns null: with no series info or no "episodes" object, it returns an empty object.
     */
    public final JSONObject getEpisodes() { JSONObject episodes = seriesInfo == null ? null : seriesInfo.optJSONObject("episodes"); return episodes == null ? new JSONObject() : episodes; }

    @Override public final void onResume() {
        super.onResume();
        // Nothing happens unless playMovie set the flag since the last resume.
        if (!needsRefresh) return;
        if ("movie".equals(contentType) && movieInfo != null) {
            needsRefresh = false;
            showMovie(movieInfo);
            return;
        }
        // With no watched views the flag stays set, so a later resume can still refresh.
        if (watchedViews.isEmpty()) return;
        needsRefresh = false;
        for (java.util.Map.Entry<String, View> entry : watchedViews.entrySet()) {
            View view = entry.getValue();
            String watchKey = settings.scopedKey("watched", "series_" + entry.getKey());
            // Stored percent, 0 when missing, becomes the view's split weight.
            int percent = settings.prefs.getInt(watchKey, 0);
            AppUi.setSplitWeight(view, percent);
        }
    }
}
