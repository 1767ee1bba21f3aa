/*
 * Runs the home screen. It shows a loading screen, starts a background panel fetch, and, once
 * settings and an active account exist, builds a layout with three parts: catalogue tiles, a
 * rotating spotlight panel and a row of action buttons, linked by an explicit D-pad focus chain.
 * The spotlight draws either from a fetched movie list (adList) or from the "ads" array in the
 * panel settings, and falls back to built-in artwork in "glass" mode or in direct mode without a
 * list. Every timer is a runnable posted on one shared handler: onResume and buildHomeLayout start
 * them, and onPause cancels them all. Background replies are matched against isActive,
 * requestCounter and pendingRequests so that stale or duplicate work is dropped.
 */
package uk.syrizo.tv;

import app.ui.AccountCheckTask;
import app.ui.AppUi;
import app.ui.BaseActivity;
import app.ui.Account;
import app.ui.FadeGradientDrawable;
import app.ui.FocusRequester;
import app.ui.GlassDrawable;
import app.ui.GuideRefreshTask;
import app.ui.IconDrawable;
import app.ui.ImageLoader;
import app.ui.Background;
import app.ui.LoadCategoryTask;
import app.ui.MainClickListener;
import app.ui.PanelFetchTask;
import app.ui.PanelUpdateTask;
import app.ui.PlaylistStore;
import app.ui.RoundedBlurDrawable;
import app.ui.StatusUpdater;
import app.ui.StreamLoadTask;
import app.ui.ThemePalette;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Activity for the home screen; all mutable state is kept in public fields that the helper tasks
 * and listeners are given through their constructor argument.
 */
public final class MainActivity extends BaseActivity {
    /**
     * Shared store fetched in onCreate before anything else runs; it supplies settings, prefs, the
     * active account and the stream caches read throughout this class.
     */
    public PlaylistStore appState;
    public LinearLayout rootLayout;

    /**
     * Spotlight views are created only in buildHomeLayout, so showAd must not run before the first
     * build.
     */
    public TextView spotlightLabel;
    public TextView adTitle;
    public TextView adSubtitle;
    public android.widget.ImageView adImage;

    /**
     * When non-empty, this list takes priority over the settings "ads" array in both adCount and
     * showAd; showAd nulls it when it switches to the built-in artwork.
     */
    public JSONArray adList = null;
    public JSONObject currentAd = null;
    /**
     * showAd reduces this index modulo the list length, so a value larger than the list still
     * selects an entry.
     */
    public int adIndex = 0;

    /**
     * liveTvCard stays null while live TV is hidden; the focus chain and the first-focus choice
     * check for that.
     */
    public LinearLayout liveTvCard;
    public LinearLayout moviesCard;
    public LinearLayout showsCard;
    public Button updateButton;

    /**
     * Built with no Looper argument, so it binds to the thread that constructs the activity; every
     * runnable in this class is posted here.
     */
    public final Handler handler = new Handler();
    /**
     * requestAds pre-increments this to tag each request, and isRequestCurrent accepts only a
     * reply whose token equals the latest value.
     */
    public long requestCounter = 0;
    /**
     * True from buildHomeLayout or onResume until onPause; refreshCounts, fetchForUser and
     * isRequestCurrent do nothing or return false while it is false.
     */
    public boolean isActive = false;
    /**
     * liveTvHidden, appTheme and userLabel are snapshots taken in buildHomeLayout, and onResume
     * compares them with the current values to decide whether to rebuild.
     */
    public boolean liveTvHidden = false;
    public String appTheme;
    public SpannableString userLabel;
    /**
     * Holds "signature:type" keys of section loads in flight. Set.add returns false for a
     * duplicate, which loadSection uses to skip a second request; the synchronized wrapper allows
     * access from more than one thread.
     */
    public final Set pendingRequests =
        Collections.synchronizedSet(new HashSet<>());

    /**
     * Value that buildHomeLayout resets adIndex to; onResume does not reset it.
     */
    public static final int INITIAL_INDEX = 0;

    /**
     * Started in onResume and buildHomeLayout by a direct run() after removing any queued copy,
     * and cancelled in onPause.
     */
    public final GuideRefreshTask updateButtonRunnable = new GuideRefreshTask(this, 1);

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appState = PlaylistStore.getInstance(this);
        AppUi.deleteDownloadedApk(this);
        ImageLoader.initCache(this);
        setContentView(
                AppUi.createLoadingScreen(
                        this,
                        "WELCOME",
                        "Euro Glass",
                        "Opening Euro Glass\u2026"));
        loadPanel();
    }

    @Override
    public final void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        if (!intent.getBooleanExtra("reload_panel", false)) {
            return;
        }
        // Clearing rootLayout forces the next onResume to rebuild the home layout even when no
        // theme, label or live-TV flag has changed.
        rootLayout = null;
        setContentView(
                AppUi.createLoadingScreen(
                        this,
                        "WELCOME",
                        "Euro Glass",
                        "Connecting to the portal\u2026"));
        loadPanel();
    }

    @Override
    public final void onBackPressed() {
        showExitDialog();
    }

    @Override
    public final void onResume() {
        super.onResume();
        if (appState.settings == null) {
            return;
        }
        if (appState.activePlaylist == null) {
            startActivity(new Intent(this, PlaylistActivity.class));
            return;
        }
        // liveTvHidden holds isLiveHidden() from the last build. A change in that flag, the theme
        // id or the user label text rebuilds the whole screen. TextUtils.equals compares the
        // characters only, not the spans, and two null labels count as equal. buildHomeLayout
        // restarts every timer itself, hence the return.
        if (rootLayout == null
                || (liveTvHidden != appState.isLiveHidden())
                || !android.text.TextUtils.equals(
                        appTheme, ThemePalette.loadSelected(this).id)
                || !android.text.TextUtils.equals(userLabel, buildUserLabel())) {
            buildHomeLayout();
            return;
        }
        // Unlike buildHomeLayout, this path keeps adIndex, so the spotlight reopens on the entry
        // shown before the pause.
        isActive = true;
        // Each runnable is removed before it is posted, so at most one copy of each is queued,
        // however many times onResume runs.
        handler.removeCallbacks(rotateAdsRunnable);
        handler.removeCallbacks(loadPanelRunnable);
        showAd(adIndex);
        scheduleAdRotation();
        requestAds();
        // In direct mode there is no periodic panel reload, only the initial fetch.
        if (!appState.isDirectMode()) {
            handler.postDelayed(loadPanelRunnable, refreshDelayMillis());
        }
        handler.removeCallbacks(loadSectionsRunnable);
        // Section loading is delayed by 250 ms rather than run inline.
        handler.postDelayed(loadSectionsRunnable, 250);
        refreshCounts();
        updateUpdateButton();
        handler.removeCallbacks(updateButtonRunnable);
        updateButtonRunnable.run();
    }

    @Override
    public final void onPause() {
        isActive = false;
        handler.removeCallbacks(updateButtonRunnable);
        handler.removeCallbacks(rotateAdsRunnable);
        handler.removeCallbacks(loadPanelRunnable);
        handler.removeCallbacks(updateCountsRunnable);
        handler.removeCallbacks(loadSectionsRunnable);
        super.onPause();
    }

    /**
     * Replaces the whole content view. Any earlier views are dropped, and the tile, button and
     * spotlight fields are reassigned to the new views.
     */
    public final void buildHomeLayout() {
        // Stored so that onResume can tell when the account text changes.
        userLabel = buildUserLabel();
        rootLayout = AppUi.createHeroScreen(this, "WELCOME", "Home Page");
        // Requires the hero screen's first child to be a LinearLayout, or the cast throws. The
        // icon lookup beneath it tolerates other shapes through the instanceof checks.
        LinearLayout welcomeText = (LinearLayout) rootLayout.getChildAt(0);
        View welcomeIcon = null;
        View welcomeIconView = welcomeText.getChildAt(0);
        if (welcomeIconView instanceof android.widget.FrameLayout) {
            welcomeIcon = ((android.widget.FrameLayout) welcomeIconView).getChildAt(0);
        }
        if (welcomeIcon instanceof ImageView) {
            ((ImageView) welcomeIcon).setImageDrawable(new IconDrawable(this, 1, AppUi.iconColor));
        }

        LinearLayout accountRow = AppUi.createHorizontalLayout(this);
        accountRow.setGravity(Gravity.CENTER_VERTICAL);

        Account account = appState.activePlaylist;
        // Account chips appear only for a non-empty username, and the expiry chip only when
        // formatExpiry can parse the expiry value.
        if (account != null && account.username != null && !account.username.isEmpty()) {
            LinearLayout userChip = createInfoChip(37, AppUi.iconColor, "User", account.username);
            LinearLayout.LayoutParams userParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    AppUi.dpToPx(this, 44));
            userParams.gravity = Gravity.CENTER_VERTICAL;
            accountRow.addView(userChip, userParams);

            String expiry = formatExpiry(account.expires);
            if (expiry != null) {
                LinearLayout expiryChip = createInfoChip(35, AppUi.colorPrimary, "Expires", expiry);
                LinearLayout.LayoutParams expiryParams = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        AppUi.dpToPx(this, 44));
                expiryParams.gravity = Gravity.CENTER_VERTICAL;
                expiryParams.setMarginStart(AppUi.dpToPx(this, 12));
                accountRow.addView(expiryChip, expiryParams);
            }
        }

        View brandChip = AppUi.createBrandHeader(this, 14);
        // On television the chip gets a blurred rounded background; elsewhere it gets focusColor
        // fill at alpha 46 with a stroke at alpha 85.
        brandChip.setBackground(AppUi.isTelevision
                ? new RoundedBlurDrawable(12, 0, this)
                : AppUi.buildRoundedBackground(
                        12,
                        AppUi.withAlpha(AppUi.focusColor, 46),
                        AppUi.withAlpha(AppUi.focusColor, 85),
                        this));
        brandChip.setPadding(AppUi.dpToPx(this, 12), 0, AppUi.dpToPx(this, 16), 0);
        LinearLayout.LayoutParams brandParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                AppUi.dpToPx(this, 44));
        brandParams.gravity = Gravity.CENTER_VERTICAL;
        brandParams.setMarginStart(AppUi.dpToPx(this, 12));
        accountRow.addView(brandChip, brandParams);

        LinearLayout.LayoutParams accountParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        accountParams.gravity = Gravity.CENTER_VERTICAL;
        welcomeText.addView(accountRow, accountParams);

        ViewGroup.LayoutParams heroTextParams = welcomeText.getLayoutParams();
        // Pins the hero text block to 76 dp high after the account row has been added to it.
        heroTextParams.height = AppUi.dpToPx(this, 76);
        welcomeText.setLayoutParams(heroTextParams);

        // Screens narrower than 900 dp only shrink the spotlight title from 24sp to 20sp.
        boolean compact = AppUi.screenWidthDp(this) < 900;

        LinearLayout content = AppUi.createHorizontalLayout(this);
        content.setPadding(0, AppUi.dpToPx(this, 16), 0, AppUi.dpToPx(this, 6));
        rootLayout.addView(
                content,
                new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        0,
                        1f));

        LinearLayout primary = AppUi.createVerticalLayout(this);
        // Weights 0.6 against the side column's 1 split the remaining width 0.6/1.6, so about
        // 37.5% goes to the tiles and 62.5% to the spotlight and actions, less the 16 dp margin.
        LinearLayout.LayoutParams primaryParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 0.6f);
        primaryParams.setMarginEnd(AppUi.dpToPx(this, 16));
        content.addView(primary, primaryParams);

        // The snapshots are taken here, at the same moment the tiles are chosen, so onResume
        // compares against what is actually on screen.
        liveTvHidden = appState.isLiveHidden();
        appTheme = ThemePalette.loadSelected(this).id;
        // With live TV shown, the live tile gets weight 1.15 against the catalogue group's 1,
        // which is about 53% of the column height.
        if (!liveTvHidden) {
            LinearLayout liveCard = AppUi.createHomeTile(this, 2, "Live TV", "Channels, guide and catch-up", true, AppUi.focusColor);
            liveCard.setOnClickListener(new MainClickListener(this, 6));
            liveTvCard = liveCard;
            primary.addView(liveCard, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1.15f));
        } else {
            liveTvCard = null;
        }

        // With live TV hidden, Movies and Shows stack vertically and fill the column; otherwise
        // they sit side by side below the live tile.
        boolean stackedCatalogue = liveTvHidden;
        LinearLayout catalogueGroup = stackedCatalogue ? AppUi.createVerticalLayout(this) : AppUi.createHorizontalLayout(this);
        if (!stackedCatalogue) {
            catalogueGroup.setPadding(0, AppUi.dpToPx(this, 14), 0, 0);
        }

        LinearLayout moviesCardView = AppUi.createHomeTile(this, 3, "Movies", "Films, new and old", stackedCatalogue, AppUi.iconColor);
        moviesCardView.setOnClickListener(new MainClickListener(this, 7));
        moviesCard = moviesCardView;
        catalogueGroup.addView(
                moviesCardView,
                stackedCatalogue
                        ? new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f)
                        : new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f));

        LinearLayout showsCardView = AppUi.createHomeTile(this, 4, "Shows", "Series, episodes", stackedCatalogue, AppUi.colorPrimary);
        showsCardView.setOnClickListener(new MainClickListener(this, 8));
        showsCard = showsCardView;
        LinearLayout.LayoutParams showsParams = stackedCatalogue
                ? new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f)
                : new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f);
        int gap = AppUi.dpToPx(this, 14);
        // The 14 dp gap becomes a top margin when the tiles are stacked and a start margin when
        // they sit side by side.
        if (stackedCatalogue) {
            showsParams.topMargin = gap;
        } else {
            showsParams.setMarginStart(gap);
        }
        catalogueGroup.addView(showsCardView, showsParams);

        // Weight 2.15 matches the combined live-plus-catalogue weight, although as the only child
        // the group fills the column either way.
        primary.addView(
                catalogueGroup,
                new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        0,
                        stackedCatalogue ? 2.15f : 1f));

        LinearLayout side = AppUi.createVerticalLayout(this);
        content.addView(
                side,
                new LinearLayout.LayoutParams(
                        0,
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        1f));

        android.widget.FrameLayout featureFrame = new android.widget.FrameLayout(this);
        // Clipping to the BACKGROUND outline trims the full-size image to the frame's rounded 22
        // dp corners. On television the stroke is transparent.
        featureFrame.setClipToOutline(true);
        featureFrame.setOutlineProvider(android.view.ViewOutlineProvider.BACKGROUND);
        featureFrame.setBackground(
                AppUi.buildRoundedBackground(
                        22,
                        AppUi.panelColorEnd,
                        AppUi.isTelevision ? Color.TRANSPARENT : AppUi.strokeColor,
                        this));
        // Keeps D-pad focus off the spotlight, which is not part of the focus chain.
        featureFrame.setFocusable(false);
        featureFrame.setClickable(false);

        adImage = new android.widget.ImageView(this);
        adImage.setScaleType(android.widget.ImageView.ScaleType.CENTER_CROP);
        featureFrame.addView(
                adImage,
                new android.widget.FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT));

        View featureOverlay = new View(this);
        featureOverlay.setBackground(
                new FadeGradientDrawable(0.55f, AppUi.backgroundColor));
        // The FrameLayout draws children in the order they are added: image, gradient overlay,
        // glass layer (television only), text block and, last, the ring.
        featureFrame.addView(
                featureOverlay,
                new android.widget.FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT));

        if (AppUi.isTelevision) {
            View glass = new View(this);
            glass.setBackground(new GlassDrawable());
            glass.setImportantForAccessibility(
                    android.view.View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            featureFrame.addView(
                    glass,
                    new android.widget.FrameLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.MATCH_PARENT));
        }

        LinearLayout adContent = AppUi.createVerticalLayout(this);
        adContent.setGravity(Gravity.BOTTOM);
        adContent.setPadding(
                AppUi.dpToPx(this, 24),
                AppUi.dpToPx(this, 20),
                AppUi.dpToPx(this, 24),
                AppUi.dpToPx(this, 20));

        spotlightLabel = AppUi.createCategoryLabel(this, "SPOTLIGHT");
        adContent.addView(spotlightLabel);

        adTitle = AppUi.createTitleText(this, "", compact ? 20f : 24f);
        adTitle.setMaxLines(2);
        adTitle.setEllipsize(android.text.TextUtils.TruncateAt.END);
        adTitle.setPadding(0, AppUi.dpToPx(this, 4), 0, 0);
        adContent.addView(adTitle);

        adSubtitle = AppUi.createLabel(this, "", 13, AppUi.textSecondaryColor);
        adSubtitle.setMaxLines(1);
        adSubtitle.setEllipsize(android.text.TextUtils.TruncateAt.END);
        adSubtitle.setPadding(0, AppUi.dpToPx(this, 4), 0, 0);
        adContent.addView(adSubtitle);

        featureFrame.addView(
                adContent,
                new android.widget.FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT));

        // Off television the stroke is drawn again as a top layer, because the full-size image
        // covers the stroke of the frame's own background.
        if (!AppUi.isTelevision) {
            View featureRing = new View(this);
            featureRing.setBackground(
                    AppUi.buildRoundedBackground(
                            22,
                            Color.TRANSPARENT,
                            AppUi.strokeColor,
                            this));
            featureFrame.addView(
                    featureRing,
                    new android.widget.FrameLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.MATCH_PARENT));
        }

        side.addView(
                featureFrame,
                new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        0,
                        1f));

        LinearLayout actions = AppUi.createHorizontalLayout(this);
        actions.setPadding(0, AppUi.dpToPx(this, 14), 0, 0);

        // createNavButton appends in call order, so this line fixes the left-to-right order and
        // only the first button has no start margin.
        Button refreshButton = createNavButton(actions, 5, "Reload", new MainClickListener(this, 0));
        Button settingsButton = createNavButton(actions, 6, "Settings", new MainClickListener(this, 1));
        updateButton = createNavButton(actions, 38, "Update", new MainClickListener(this, 2));
        Button exitButton = createNavButton(actions, 7, "Exit", new MainClickListener(this, 3));

        side.addView(
                actions,
                new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        AppUi.dpToPx(this, 84)));

        // Explicit focus chain for D-pad navigation.
        View[] order = liveTvCard != null
                ? new View[] {liveTvCard, moviesCard, showsCard,
                              refreshButton, settingsButton, updateButton, exitButton}
                : new View[] {moviesCard, showsCard,
                              refreshButton, settingsButton, updateButton, exitButton};
        // setNextFocus*Id needs view ids, so each view in the chain gets a generated one first.
        for (View view : order) {
            view.setId(View.generateViewId());
        }
        for (int i = 0; i < order.length; i++) {
            // Forward focus wraps around: with seven views, the last (index 6) links to (6 + 1) %
            // 7 = 0, the live tile.
            order[i].setNextFocusForwardId(order[(i + 1) % order.length].getId());
        }
        // The up/down links to the live tile exist only when it is shown; without it, up and down
        // use the framework's default focus search.
        if (liveTvCard != null) {
            liveTvCard.setNextFocusDownId(moviesCard.getId());
            liveTvCard.setNextFocusRightId(refreshButton.getId());
            moviesCard.setNextFocusUpId(liveTvCard.getId());
            showsCard.setNextFocusUpId(liveTvCard.getId());
            refreshButton.setNextFocusUpId(liveTvCard.getId());
        }
        moviesCard.setNextFocusRightId(showsCard.getId());
        showsCard.setNextFocusLeftId(moviesCard.getId());
        showsCard.setNextFocusRightId(refreshButton.getId());

        refreshButton.setNextFocusLeftId(showsCard.getId());
        refreshButton.setNextFocusRightId(settingsButton.getId());
        settingsButton.setNextFocusLeftId(refreshButton.getId());
        settingsButton.setNextFocusRightId(updateButton.getId());
        updateButton.setNextFocusLeftId(settingsButton.getId());
        updateButton.setNextFocusRightId(exitButton.getId());
        exitButton.setNextFocusLeftId(updateButton.getId());

        // Styled before setContentView, because updateUpdateButton does nothing while updateButton
        // is null.
        updateUpdateButton();
        setContentView(rootLayout);

        isActive = true;
        handler.removeCallbacks(rotateAdsRunnable);
        handler.removeCallbacks(loadPanelRunnable);
        // A fresh layout always starts the spotlight at the first entry.
        adIndex = INITIAL_INDEX;
        showAd(adIndex);
        scheduleAdRotation();
        requestAds();
        if (!appState.isDirectMode()) {
            handler.postDelayed(loadPanelRunnable, refreshDelayMillis());
        }

        handler.removeCallbacks(loadSectionsRunnable);
        handler.postDelayed(loadSectionsRunnable, 250);
        refreshCounts();
        handler.removeCallbacks(updateButtonRunnable);
        updateButtonRunnable.run();
        LinearLayout firstCard = liveTvCard != null ? liveTvCard : moviesCard;
        // Posted so that focus is requested after the new layout is attached and laid out.
        firstCard.post(new FocusRequester(firstCard, 0));
    }

    /**
     * All buttons take weight 1 at zero width, so they share the row equally; each button after
     * the first gets a 12 dp start gap.
     */
    public final Button createNavButton(LinearLayout actions, int iconId, String label, View.OnClickListener listener) {
        Button button = AppUi.createIconButton(this, iconId, label, false);
        button.setOnClickListener(listener);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                0,
                ViewGroup.LayoutParams.MATCH_PARENT,
                1f);
        if (actions.getChildCount() > 0) {
            params.setMarginStart(AppUi.dpToPx(this, 12));
        }
        actions.addView(button, params);
        return button;
    }

    /**
     * Does nothing before the first build. A pendingUpdateCode above zero switches the background,
     * icon tint and spoken description to the ready-to-install state; otherwise the button uses a
     * plain panel background.
     */
    public final void updateUpdateButton() {
        if (updateButton == null) {
            return;
        }
        boolean pending = AppUi.pendingUpdateCode(this) > 0;
        if (pending) {
            AppUi.setButtonStyle(
                    this,
                    updateButton,
                    AppUi.secondaryHighlight);
        } else {
            updateButton.setBackground(
                    AppUi.buildSolidButtonBackground(this, AppUi.panelColorEnd));
        }
        AppUi.setButtonIcon(
                this,
                updateButton,
                38,
                pending ? AppUi.secondaryHighlight : AppUi.iconColor);
        updateButton.setContentDescription(
                pending
                        ? "Update, version " + AppUi.pendingUpdateCode(this) + " is ready to install"
                        : "Update, check for a newer version");
    }

    public final void loadPanel() {
        // The panel URL comes from the "panel_url" preference, or else from the panel.base system
        // property with "/v1/api.php" appended.
        String panelUrl = appState.prefs.getString("panel_url", System.getProperty("panel.base", "https://panel.example") + "/v1/api.php");
        // Direct mode builds settings locally and checks the account right away, and still starts
        // a panel fetch, with task code 1 instead of 2.
        if (appState.isDirectMode()) {
            appState.settings = appState.buildDirectPortalJson();
            loadUserPanel();
            Background.executor.execute(new PanelFetchTask(this, panelUrl, 1));
            return;
        }
        Background.executor.execute(new PanelFetchTask(this, panelUrl, 2));
    }

    public final void loadUserPanel() {
        // Without an active account, the playlist picker opens and no account check starts.
        Account active = appState.activePlaylist;
        if (active == null) {
            startActivity(new Intent(this, PlaylistActivity.class));
            return;
        }
        Background.executor.execute(new AccountCheckTask(this, active, 0));
    }

    public final boolean isRequestCurrent(long requestId, String mode, String adsUrl) {
        // The expected URL is resolved exactly as requestAds resolves it, so a reply for a URL
        // built from older settings no longer matches.
        String expected = appState.settings == null
                ? System.getProperty("panel.base", "https://panel.example") + "/v1/movies.php"
                : appState.settings.optString("movie_ads_url", System.getProperty("panel.base", "https://panel.example") + "/v1/movies.php");
        if (!expected.startsWith("https://")) {
            expected = System.getProperty("panel.base", "https://panel.example") + "/v1/movies.php";
        }
        // Example: two quick calls to requestAds tag their requests 5 and 6. The reply for 5 then
        // fails requestId == requestCounter and is ignored, as is any reply that arrives after
        // onPause or after the mode changes.
        return isActive
                && !isFinishing()
                && !isDestroyed()
                && requestId == requestCounter
                && mode.equals(currentAdMode())
                && adsUrl.equals(expected);
    }

    public final String currentAdMode() {
        // An override is used only if it is one of the six accepted modes; an empty or unknown
        // value falls through to the store's own mode.
        String override = appState.prefs.getString("ad_mode_override", "");
        if ("new".equals(override) || "popular".equals(override)
                || "trending".equals(override) || "indian".equals(override)
                || "kids".equals(override) || "glass".equals(override)) return override;
        return appState.movieAdMode();
    }
    /**
     * Keeps entries whose url contains "/movie/" and whose image is non-empty, then filters by
     * mode. The year is the first four characters of release_date; a short or non-numeric date
     * throws inside the try and leaves the year at 0.
     */
    public static JSONArray filterMovies(JSONArray source, String mode) {
        java.util.Calendar now = java.util.Calendar.getInstance();
        // For "new", only the previous and current calendar years pass, so a row whose year stayed
        // 0 is dropped.
        int minimumYear = now.get(java.util.Calendar.YEAR) - 1;
        ArrayList<JSONObject> rows = new ArrayList<>();
        for (int index = 0; index < source.length(); index++) {
            JSONObject item = source.optJSONObject(index);
            if (item == null || !item.optString("url").contains("/movie/")
                    || item.optString("image").isEmpty()) continue;
            String releaseText = item.optString("release_date", "");
            int year = 0;
            try { year = Integer.parseInt(releaseText.substring(0, 4)); }
            catch (Exception ignored) {}
            if ("new".equals(mode) && year < minimumYear) continue;
            if ("indian".equals(mode)
                    && !"IN".equalsIgnoreCase(item.optString("country"))) continue;
            if ("kids".equals(mode)
                    && !hasGenre(item, "Family") && !hasGenre(item, "Kids")) continue;
            rows.add(item);
        }
        // "new" sorts descending by the first seven characters of release_date, which compares
        // year and month as text. popular, indian and kids sort by rating, highest first, with a
        // missing rating read as -1 and so placed last. Other modes keep source order.
        if ("new".equals(mode)) {
            rows.sort((left, right) -> {
                String leftDate = left.optString("release_date", "");
                String rightDate = right.optString("release_date", "");
                return rightDate.substring(0, Math.min(7, rightDate.length()))
                        .compareTo(leftDate.substring(0, Math.min(7, leftDate.length())));
            });
        } else if ("popular".equals(mode) || "indian".equals(mode) || "kids".equals(mode)) {
            rows.sort((left, right) -> Double.compare(
                    right.optDouble("rating", -1), left.optDouble("rating", -1)));
        }
        JSONArray result = new JSONArray();
        // The result holds at most 24 rows, taken after sorting.
        for (int index = 0; index < Math.min(24, rows.size()); index++) {
            result.put(rows.get(index));
        }
        return result;
    }

    public static boolean hasGenre(JSONObject item, String wanted) {
        // Matches genre names case-insensitively; an item without a genres array never matches.
        JSONArray genres = item.optJSONArray("genres");
        if (genres == null) return false;
        for (int index = 0; index < genres.length(); index++) {
            if (wanted.equalsIgnoreCase(genres.optString(index))) return true;
        }
        return false;
    }

    public final void requestAds() {
        // Glass mode shows only built-in artwork, so no request is made and requestCounter is
        // unchanged.
        if ("glass".equals(currentAdMode())) return;
        String url = appState.settings == null
                ? System.getProperty("panel.base", "https://panel.example") + "/v1/movies.php"
                : appState.settings.optString("movie_ads_url", System.getProperty("panel.base", "https://panel.example") + "/v1/movies.php");
        if (!url.startsWith("https://")) {
            url = System.getProperty("panel.base", "https://panel.example") + "/v1/movies.php";
        }
        String mode = currentAdMode();
        // The mode is joined with "&" when the URL already has a query string; for example,
        // ".../movies.php?k=1" becomes ".../movies.php?k=1&mode=new".
        String target = url + (url.contains("?") ? "&" : "?") + "mode=" + mode;
        // The pre-increment gives each request a new token, which isRequestCurrent later compares
        // with the counter.
        long token = ++requestCounter;
        Background.executor.execute(new LoadCategoryTask(this, target, mode, token, url));
    }

    public final long refreshDelayMillis() {
        // The value is clamped to 60 to 3600 seconds: 30 becomes 60000 ms, 7200 becomes 3600000
        // ms, and a missing value gives 300000 ms.
        int seconds = appState.settings == null
                ? 300 : appState.settings.optInt("refresh_after_seconds", 300);
        seconds = Math.max(60, Math.min(3600, seconds));
        return seconds * 1000L;
    }

    /**
     * These runnables are built at construction with this activity and a number, and are posted
     * only through the shared handler.
     */
    public final StatusUpdater loadPanelRunnable = new StatusUpdater(this, 3);

    public final StatusUpdater updateCountsRunnable = new StatusUpdater(this, 4);

    public final StatusUpdater loadSectionsRunnable = new StatusUpdater(this, 5);

    public final GuideRefreshTask rotateAdsRunnable = new GuideRefreshTask(this, 0);

    public final void refreshCounts() {
        // Any queued retry is removed first, so the checks below leave at most one pending.
        handler.removeCallbacks(updateCountsRunnable);
        if (!isActive) return;
        AppUi.setStatText(liveTvCard, countLabel("live", "channel"));
        AppUi.setStatText(moviesCard, countLabel("movie", "film"));
        AppUi.setStatText(showsCard, countLabel("series", "series"));
        // While any visible count is still empty, this retries every 2.5 s. The live count is
        // ignored when live TV is hidden now, checked through the store rather than the snapshot.
        if (rootLayout != null && ((!appState.isLiveHidden()
                && countLabel("live", "channel").isEmpty())
                || countLabel("movie", "film").isEmpty()
                || countLabel("series", "series").isEmpty())) {
            handler.postDelayed(updateCountsRunnable, 2500);
        }
    }

    /**
     * Returns an empty string when the type has no cached list or an empty one. Otherwise it
     * returns a UK-grouped count with a plural "s": 1 gives "1 channel", 1234 gives "1,234
     * channels", and series never adds "s".
     */
    public final String countLabel(String type, String singular) {
        JSONArray list = appState.getCachedStreams(type);
        if (list == null || list.length() == 0) return "";
        String count = NumberFormat
                .getIntegerInstance(Locale.UK)
                .format(list.length());
        if ("series".equals(singular)) return count + " series";
        return count + " " + singular + (list.length() == 1 ? "" : "s");
    }

    public final void scheduleAdRotation() {
        // The pending rotation is always removed; a new one is posted after 9 seconds only when
        // there are at least two entries.
        handler.removeCallbacks(rotateAdsRunnable);
        if (adCount() > 1) {
            handler.postDelayed(rotateAdsRunnable, 9000);
        }
    }

    public final int adCount() {
        // The fetched list wins when it has entries; otherwise the count comes from the settings
        // "ads" array, and it is 0 when neither exists.
        if (adList != null && adList.length() > 0) {
            return adList.length();
        }
        JSONArray list = appState.settings == null
                ? null
                : appState.settings.optJSONArray("ads");
        return list == null ? 0 : list.length();
    }

    public final void showAd(int index) {
        boolean tmdbList = adList != null && adList.length() > 0;
        boolean glass = "glass".equals(currentAdMode());
        // Without movie or panel ads, show the built-in artwork.
        if (glass || !tmdbList && appState.isDirectMode()) {
            currentAd = null;
            adList = null;
            adImage.animate().cancel();
            android.graphics.Bitmap logo =
                    android.graphics.BitmapFactory.decodeResource(getResources(), R.drawable.glass_bg);
            adImage.setImageBitmap(logo);
            adImage.setAlpha(1f);
            adImage.setTranslationX(0f);
            spotlightLabel.setText("EURO GLASS");
            adTitle.setText("A clearer way to watch");
            adSubtitle.setVisibility(View.GONE);
            return;
        }
        JSONArray list = tmdbList ? adList : (appState.settings == null ? null : appState.settings.optJSONArray("ads"));
        // The index wraps around the list: index 7 with 5 entries selects entry 2, shown as "3 /
        // 5".
        currentAd = list == null || list.length() == 0
                ? null
                : list.optJSONObject(index % list.length());
        // With no usable entry, the image is cleared and fixed placeholder text is shown.
        if (currentAd == null) {
            adImage.animate().cancel();
            adImage.setImageDrawable(null);
            spotlightLabel.setText("FEATURED");
            adTitle.setText("A calmer place to watch");
            adSubtitle.setVisibility(View.GONE);
            return;
        }
        // Fetched lists always show a position counter after a mode heading. Panel ads show a
        // counter only when there is more than one ad.
        String spotlight = tmdbList
                ? (("popular".equals(currentAdMode()) ? "POPULAR MOVIES"
                        : "trending".equals(currentAdMode()) ? "TRENDING MOVIES"
                        : "indian".equals(currentAdMode()) ? "INDIAN MOVIES"
                        : "kids".equals(currentAdMode()) ? "KIDS MOVIES"
                        : "NEW MOVIES")
                        + "  \u00b7  " + ((index % adCount()) + 1) + " / " + adCount())
                : (adCount() <= 1
                        ? "PANEL ADVERTISEMENT"
                        : "PANEL ADVERTISEMENT  \u00b7  " + ((index % adCount()) + 1) + " / " + adCount());
        spotlightLabel.setText(spotlight);
        adTitle.setText(currentAd.optString("title", "Advertisement"));
        // Only fetched movies have a subtitle line; panel ads hide it.
        adSubtitle.setVisibility(tmdbList ? View.VISIBLE : View.GONE);
        String subtitle = "";
        if (tmdbList) {
            java.util.ArrayList parts = new java.util.ArrayList();
            String release = currentAd.optString("release_date", "");
            if (release.length() >= 4) {
                parts.add(release.substring(0, 4));
            }
            String duration = currentAd.optString("duration", "");
            if (!duration.isEmpty()) {
                parts.add(duration);
            }
            double rating = currentAd.optDouble("rating", -1);
            // A missing rating reads as -1 and is left out. A present rating is printed with one
            // decimal in the US locale, so 7.46 shows as "★ 7.5".
            if (rating >= 0) {
                parts.add("\u2605 " + String.format(java.util.Locale.US, "%.1f", rating));
            }
            JSONArray genres = currentAd.optJSONArray("genres");
            if (genres != null && genres.length() > 0) {
                java.util.ArrayList genreNames = new java.util.ArrayList();
                // At most the first two genres are shown, joined by a middle dot.
                for (int i = 0; i < Math.min(2, genres.length()); i++) {
                    genreNames.add(genres.optString(i));
                }
                parts.add(TextUtils.join(" \u00b7 ", genreNames));
            }
            subtitle = TextUtils.join("   \u2022   ", parts);
        }
        adSubtitle.setText(subtitle);
        ImageLoader.loadInto(
                this,
                adImage,
                currentAd.optString(tmdbList ? "image" : "image_url"),
                1280,
                720,
                new PanelUpdateTask(this, currentAd, 0),
                null,
                null);
    }

    public final LinearLayout createInfoChip(int iconType, int color, String label, String value) {
        LinearLayout chip = AppUi.createHorizontalLayout(this);
        chip.setGravity(Gravity.CENTER_VERTICAL);
        // On television the chip gets a blurred rounded background; elsewhere it gets the given
        // colour at alpha 46 with a stroke at alpha 85.
        chip.setBackground(AppUi.isTelevision
                ? new RoundedBlurDrawable(12, 0, this)
                : AppUi.buildRoundedBackground(
                        12,
                        AppUi.withAlpha(color, 46),
                        AppUi.withAlpha(color, 85),
                        this));
        chip.setPadding(AppUi.dpToPx(this, 12), 0, AppUi.dpToPx(this, 14), 0);

        ImageView icon = new ImageView(this);
        icon.setImageDrawable(new IconDrawable(this, iconType, color));
        // The icon is hidden from accessibility, and the chip's content description reads the
        // label and value together as one item.
        icon.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(
                AppUi.dpToPx(this, 18),
                AppUi.dpToPx(this, 18));
        iconParams.gravity = Gravity.CENTER_VERTICAL;
        iconParams.setMarginEnd(AppUi.dpToPx(this, 9));
        chip.addView(icon, iconParams);

        LinearLayout text = AppUi.createVerticalLayout(this);
        text.setGravity(Gravity.CENTER_VERTICAL);
        chip.addView(text, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        // The label is upper-cased with Locale.ROOT, so the result does not depend on the device
        // language.
        TextView labelView = AppUi.createLabel(this, label.toUpperCase(java.util.Locale.ROOT), 9, color);
        labelView.setLetterSpacing(0.16f);
        labelView.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        text.addView(labelView, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        TextView valueView = AppUi.createLabel(this, value, 13, AppUi.textColor);
        valueView.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        valueView.setMaxLines(1);
        valueView.setEllipsize(TextUtils.TruncateAt.END);
        text.addView(valueView, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        chip.setContentDescription(label + " " + value);
        return chip;
    }

    public final void openCatalogue(String type, String title) {
        // Live opens its own screen; every other type opens the catalogue screen with the type and
        // title passed as extras.
        if ("live".equals(type)) {
            startActivity(new Intent(this, LiveActivity.class));
            return;
        }
        startActivity(new Intent(this, CatalogueActivity.class)
                .putExtra("type", type)
                .putExtra("title", title));
    }

    public final SpannableString buildUserLabel() {
        // Returns null when there is no username, and onResume's TextUtils.equals treats two null
        // labels as equal.
        Account active = appState.activePlaylist;
        if (active == null || active.username == null || active.username.isEmpty()) {
            return null;
        }
        String expiry = formatExpiry(active.expires);
        // For example, the result is "USER name  -  EXP dd-MM-yyyy", or just "USER name" when the
        // expiry cannot be parsed; the spans colour only the two keywords.
        String text = expiry == null
                ? "USER " + active.username
                : "USER " + active.username + "  -  EXP " + expiry;
        SpannableString label = new SpannableString(text);
        int userStart = text.indexOf("USER");
        if (userStart >= 0) {
            label.setSpan(
                    new ForegroundColorSpan(AppUi.iconColor),
                    userStart,
                    userStart + 4,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        int expiryStart = text.indexOf("EXP");
        if (expiryStart >= 0) {
            label.setSpan(
                    new ForegroundColorSpan(AppUi.iconColor),
                    expiryStart,
                    expiryStart + 3,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return label;
    }

    /**
     * Treats the value as epoch seconds. Null, blank, the literal "null" and any non-numeric text
     * all return null; the date is formatted in the device's default time zone.
     */
    public static String formatExpiry(String epoch) {
        if (epoch == null || epoch.trim().isEmpty() || "null".equals(epoch)) {
            return null;
        }
        try {
            long seconds = Long.parseLong(epoch.trim());
            return new java.text.SimpleDateFormat("dd-MM-yyyy", Locale.UK)
                    .format(new java.util.Date(seconds * 1000L));
        } catch (NumberFormatException exception) {
            return null;
        }
    }

    public final void loadSection(String type, String categoriesAction, String streamsAction) {
        Account active = appState.activePlaylist;
        if (active == null) return;
        // The key pairs the account signature with the section type, so the same section of
        // another account is loaded separately.
        String requestKey = active.signature + ":" + type;
        boolean categoriesCached;
        // categoryCache is read while holding the appState monitor.
        synchronized (appState) {
            categoriesCached = appState.categoryCache.get(PlaylistStore.cacheKey(active, type)) != null;
        }
        // Skip when the section is already cached or a request for it is in flight.
        if (categoriesCached && appState.getCachedStreams(active, type) != null) return;
        // Set.add fails when the key is already present, so a second call for a section in flight
        // returns here.
        if (!pendingRequests.add(requestKey)) return;
        // The account's generation is read before the task is queued and handed to it with the
        // request key.
        long token = appState.getGeneration(active);
        Background.executor.execute(
                new StreamLoadTask(
                        this, active, type, categoriesAction, streamsAction,
                        requestKey, token));
    }

    public static void fetchForUser(
            MainActivity activity,
            Account playlist,
            String type,
            String categoriesAction,
            String streamsAction) {
        // Loads only while the activity is active and the same Account object (compared by
        // reference) is still the active playlist.
        if (activity.isActive && activity.appState.activePlaylist == playlist) {
            activity.loadSection(type, categoriesAction, streamsAction);
        }
    }
}
