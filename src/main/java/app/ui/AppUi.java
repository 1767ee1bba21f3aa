/*
 * Builds every screen's views in code from shared static theme state. applyThemeFrom copies a
 * palette into the colour fields and applySystemBarColors sets the television flag; the layout,
 * text, button and drawable builders read those fields when they create views, so both must run
 * before a screen is built. Composite builders return layouts whose children sit at fixed indexes,
 * and binders such as bindStatRow, setSplitWeight and setStatText find their views by those
 * indexes. Further helpers cover themed dialogs, the update check, download and install, cached
 * TMDB lookups, the player and track choice.
 */
package app.ui;

import android.view.ViewGroup;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.text.InputType;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.ScrollView;
import android.widget.Space;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.common.Tracks;
import androidx.media3.common.audio.AudioProcessor;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.exoplayer.DefaultRenderersFactory;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.audio.AudioSink;
import androidx.media3.exoplayer.audio.DefaultAudioSink;
import androidx.media3.exoplayer.source.ProgressiveMediaSource;
import androidx.media3.ui.AspectRatioFrameLayout;
import androidx.media3.ui.PlayerView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

import app.player2.UrlEntry;
import uk.syrizo.tv.MainActivity;

/**
 * The screens' shared UI helper: theme colours, dp conversion, layout builders, text views,
 * inputs, buttons, drawables, dialogs, focus and list helpers, and formatting. Screens are built
 * in code from these.
 */
public abstract class AppUi {
    // Theme colours, copied from the selected ThemePalette by applyThemeFrom.
    public static int backgroundColor;
    /** Top of the screen background gradient. */
    public static int cardColor;
    /**
     * Fill of info cards, dialog frames, raised tiles and the flat panel; it also tints the glass
     * backdrop's surroundings through the palette.
     */
    public static int panelColorStart;
    /**
     * Fill of list cards, plain buttons and input fields.
     */
    public static int panelColorEnd;
    /** Fill of focused and pressed tiles. */
    public static int secondaryColor;
    /** Border of focused and selected tiles. */
    public static int colorSurfaceAlt;
    /**
     * Hairline colour for list dividers, card and panel borders and the resting input border.
     */
    public static int strokeColor;
    public static int borderColor;
    /**
     * Default text colour for labels, titles, fields, buttons and radio buttons.
     */
    public static int textColor;
    public static int textPrimaryColor;
    /**
     * Colour of secondary labels: info-card messages, category names and counts, tile subtitles.
     */
    public static int textSecondaryColor;
    /**
     * Hint text and the search field's magnifier.
     */
    public static int hintColor;
    public static int textMutedColor;
    /** Main accent: selected text, icons, seek bar. */
    public static int iconColor;
    /** Primary actions and the loading spinner's track. */
    public static int focusColor;
    public static int accentColor;
    public static int accentColorAlt;
    /** Secondary actions. */
    public static int colorPrimary;
    /** Accent for details text, season titles and checked boxes. */
    public static int colorSurface;
    /** Favourites, ratings and warnings. */
    public static int highlightAccent;
    public static int favouriteColor;
    /** NOW and LIVE badges, pending update. */
    public static int secondaryHighlight;
    public static int liveColor;
    public static int dangerColor;
    /** Text of a working connection. */
    public static int colorHighlight;
    /** True when the palette's background is light; dialogs then use the light frame. */
    private static boolean lightTheme;

    /**
     * True on a television (the test BaseActivity.attachBaseContext uses): panels then draw the
     * blurred glass backdrop. flatStyle is the same flag under LiveActivity's name.
     */
    public static boolean isTelevision;
    public static boolean flatStyle;
    /** Channel cap for DownmixProcessor; 0 leaves audio as it is. */
    public static int maxChannelCount;

    // The shared glass backdrop: BackgroundDrawable writes it, RoundedBlurDrawable reads it, both
    // under the AppUi class lock, with its screen position and size.
    public static Bitmap blurredBitmap;
    public static int backdropX;
    public static int backdropY;
    public static int backdropWidth;
    public static int backdropHeight;
    /** Scratch buffer for getLocationOnScreen. */
    public static final int[] scratchPair = new int[2];

    /**
     * The palette's values are taken by position: background, three surfaces, divider, a second
     * stroke, text, secondary text, hint, four accents, then gold, green, white, red and light
     * red.
     */
    public static void applyThemeFrom(ThemePalette palette) {
        backgroundColor = palette.backgroundColor;
        panelColorStart = palette.surfaceColor;
        panelColorEnd = palette.surfaceVariantColor;
        cardColor = palette.cardColor;
        secondaryColor = palette.cardColor;
        strokeColor = borderColor = palette.dividerColor;
        colorSurfaceAlt = palette.primaryTextColor;
        textColor = textPrimaryColor = palette.secondaryTextColor;
        textSecondaryColor = palette.accentColor;
        hintColor = textMutedColor = palette.accentStrongColor;
        focusColor = accentColor = palette.accentSoftColor;
        accentColorAlt = colorSurface = palette.focusColor;
        iconColor = palette.selectedColor;
        colorPrimary = palette.tintColor;
        highlightAccent = favouriteColor = palette.iconColor;
        colorHighlight = palette.errorColor;
        secondaryHighlight = liveColor = palette.shadowColor;
        dangerColor = palette.strokeColor;
        // Weighted brightness with 299/587/114 weights, scaled by 1000: white gives 255 × 1000 =
        // 255000, which is above 128000 and so light, while 0x121212 gives 18 × 1000 = 18000,
        // which is dark.
        lightTheme = Color.red(backgroundColor) * 299 + Color.green(backgroundColor) * 587
                + Color.blue(backgroundColor) * 114 > 128000;
        // The backdrop is drawn in the old colours, so it is rendered again on the next draw.
        synchronized (AppUi.class) {
            // Cleared under the class lock the backdrop drawables take, so renderBackdrop builds a
            // fresh bitmap in the new colours on the next draw.
            blurredBitmap = null;
        }
    }

    /**
     * BaseActivity calls this from onCreate before any screen is built, so the television test is
     * also made here.
     */
    public static void applySystemBarColors(Activity activity) {
        Configuration configuration = activity.getResources().getConfiguration();
        PackageManager packageManager = activity.getPackageManager();
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        // Any one test is enough: a television UI mode, the leanback or television-hardware
        // feature, or no touchscreen with a longest side of at least 1000 px, so a 1920×1080 box
        // without touch counts.
        isTelevision = flatStyle = (configuration.uiMode & Configuration.UI_MODE_TYPE_MASK) == Configuration.UI_MODE_TYPE_TELEVISION
                || packageManager.hasSystemFeature("android.software.leanback")
                || packageManager.hasSystemFeature("android.hardware.type.television")
                || (!packageManager.hasSystemFeature("android.hardware.touchscreen")
                && Math.max(metrics.widthPixels, metrics.heightPixels) >= 1000);
        Window window = activity.getWindow();
        // The bars take backgroundColor as it is now, so applyThemeFrom has to run before this for
        // the bars to match the palette.
        window.setStatusBarColor(backgroundColor);
        window.setNavigationBarColor(backgroundColor);
    }

    /** Replaces the alpha byte: withAlpha(0xFF123456, 51) is 0x33123456. */
    public static int withAlpha(int color, int alpha) {
        return (color & 0xFFFFFF) | (alpha << 24);
    }

    /**
     * Draws the shared backdrop for a screen of the given size at a sixteenth of that size, so
     * scaling it up blurs it. Callers hold the AppUi class lock; it is drawn again only when the
     * size or the theme changes.
     */
    public static void renderBackdrop(int width, int height) {
        // A 1920×1080 screen gives a 120×67 bitmap; Math.max keeps a very small view at 1×1,
        // because createBitmap refuses a zero size.
        int w = Math.max(1, width / 16);
        int h = Math.max(1, height / 16);
        // The bitmap is reused while its size matches; applyThemeFrom nulls it, which forces a
        // redraw after a theme change.
        if (blurredBitmap != null && blurredBitmap.getWidth() == w && blurredBitmap.getHeight() == h) return;
        // ARGB_8888 keeps the glows' partial alpha when the small bitmap is scaled up.
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // The same layers as the flat screen background, with stronger glows.
        paint.setShader(new LinearGradient(0, 0, 0, h, cardColor, backgroundColor, Shader.TileMode.CLAMP));
        canvas.drawRect(0, 0, w, h, paint);
        // Top-right glow: centred at 88% of the width and 5% of the height, with a radius of 55%
        // of the width, fading from focusColor at alpha 140 to transparent.
        paint.setShader(new RadialGradient(w * 0.88f, h * 0.05f, w * 0.55f, withAlpha(focusColor, 140),
                Color.TRANSPARENT, Shader.TileMode.CLAMP));
        canvas.drawRect(0, 0, w, h, paint);
        // Bottom-left glow in iconColor at alpha 110, centred at 8% of the width and 95% of the
        // height, with a radius of half the width.
        paint.setShader(new RadialGradient(w * 0.08f, h * 0.95f, w * 0.5f, withAlpha(iconColor, 110),
                Color.TRANSPARENT, Shader.TileMode.CLAMP));
        canvas.drawRect(0, 0, w, h, paint);
        // Assigned only after every layer is drawn, so a reader holding the lock never gets a
        // half-drawn bitmap.
        blurredBitmap = bitmap;
    }

    // Metrics

    /** Uses the density BaseActivity.attachBaseContext may have rescaled. */
    public static int dpToPx(Context context, float dp) {
        // A 14 dp value at density 1.5 gives Math.round(21.0) = 21 px; the result is rounded, not
        // truncated.
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    public static int screenWidthDp(Context context) {
        // The configuration's width in dp, which does not depend on the density rescaling dpToPx
        // uses.
        return context.getResources().getConfiguration().screenWidthDp;
    }

    // Layout builders. The plain layouts are returned empty: callers index the children they add.

    public static LinearLayout createVerticalLayout(Context context) {
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        return layout;
    }

    public static LinearLayout createHorizontalLayout(Context context) {
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        return layout;
    }

    /**
     * Screen root: a vertical layout over the theme background. Child 0 is the header row: child 0
     * of the header is a FrameLayout holding an ImageView icon, child 1 the eyebrow and title.
     * Callers append to the header and add their body with weight 1.
     */
    public static LinearLayout createHeroScreen(Activity activity, String eyebrow, String title) {
        LinearLayout root = createVerticalLayout(activity);
        // BackgroundDrawable paints the screen background; on television it also writes the shared
        // glass backdrop the panels read.
        root.setBackground(new BackgroundDrawable());
        root.setPadding(dpToPx(activity, 32), dpToPx(activity, 24), dpToPx(activity, 32), dpToPx(activity, 24));
        LinearLayout header = createHorizontalLayout(activity);
        header.setGravity(Gravity.CENTER_VERTICAL);
        FrameLayout iconFrame = new FrameLayout(activity);
        // On television the icon square is glass; elsewhere it is a 14 dp rounded square tinted
        // with iconColor at alpha 36, with an alpha 80 outline.
        iconFrame.setBackground(isTelevision ? new RoundedBlurDrawable(14, 0, activity)
                : buildRoundedBackground(14, withAlpha(iconColor, 36), withAlpha(iconColor, 80), activity));
        ImageView icon = new ImageView(activity);
        icon.setImageDrawable(new IconDrawable(activity, 1, iconColor));
        icon.setPadding(dpToPx(activity, 10), dpToPx(activity, 10), dpToPx(activity, 10), dpToPx(activity, 10));
        iconFrame.addView(icon, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // A fixed 48 dp square, so the 10 dp padding leaves 28 dp for the icon.
        header.addView(iconFrame, new LinearLayout.LayoutParams(dpToPx(activity, 48), dpToPx(activity, 48)));
        LinearLayout titles = createVerticalLayout(activity);
        titles.addView(createCategoryLabel(activity, eyebrow));
        TextView titleView = createTitleText(activity, title, 26);
        titleView.setMaxLines(1);
        titleView.setEllipsize(TextUtils.TruncateAt.END);
        titles.addView(titleView);
        // Width 0 with weight 1 lets the titles take whatever the header leaves, so a long title
        // is ellipsized instead of pushing the buttons and fields that callers append out of view.
        LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        titleParams.setMarginStart(dpToPx(activity, 14));
        header.addView(titles, titleParams);
        root.addView(header, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return root;
    }

    /** A hero screen whose body is a loading card with the message. */
    public static View createLoadingScreen(Activity activity, String eyebrow, String title, String message) {
        LinearLayout root = createHeroScreen(activity, eyebrow, title);
        FrameLayout body = new FrameLayout(activity);
        body.addView(createInfoCard(activity, message), new FrameLayout.LayoutParams(dpToPx(activity, 280), ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        root.addView(body, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        return root;
    }

    /** A hero screen for a library type ("live", "movie", "series") with the search field in its header. */
    public static LinearLayout createLibraryScreen(Activity activity, String type, EditText field) {
        // "live" gives LIVE over Channels, "series" gives LIBRARY over Shows, and any other type
        // gives LIBRARY over Movies.
        LinearLayout root = createHeroScreen(activity, "live".equals(type) ? "LIVE" : "LIBRARY",
                "live".equals(type) ? "Channels" : "series".equals(type) ? "Shows" : "Movies");
        // The header is child 0, as createHeroScreen builds it; the section buttons and the field
        // are appended after the titles.
        LinearLayout header = (LinearLayout) root.getChildAt(0);
        // The other sections, switched to by ViewClickListener mode 3.
        String[] sections = {"home", "live", "movie", "series"};
        String[] labels = {"Home", "Live TV", "Movies", "Shows"};
        for (int i = 0; i < sections.length; i++) {
            // The current section gets no button, so a known type gets three; a type not in the
            // list gets all four.
            if (sections[i].equals(type)) continue;
            Button section = createButton(activity, labels[i], false);
            section.setOnClickListener(new ViewClickListener(activity, sections[i], 3));
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, dpToPx(activity, 50));
            params.setMarginEnd(dpToPx(activity, 10));
            header.addView(section, params);
        }
        // The search field comes last, at a fixed 360 dp, after the section buttons.
        header.addView(field, new LinearLayout.LayoutParams(dpToPx(activity, 360), dpToPx(activity, 50)));
        return root;
    }

    /** Params for a row under the hero header. */
    public static LinearLayout.LayoutParams buildRowParams(Context context) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.topMargin = dpToPx(context, 14);
        return params;
    }

    /** A vertical list card; rows go in through addRowWithDivider. */
    public static LinearLayout createCardLayout(Context context) {
        LinearLayout card = createVerticalLayout(context);
        // A 16 dp rounded card in panelColorEnd with a strokeColor hairline; the 6 dp padding
        // keeps row highlights clear of the border.
        card.setBackground(buildRoundedBackground(16, panelColorEnd, strokeColor, context));
        card.setPadding(dpToPx(context, 6), dpToPx(context, 6), dpToPx(context, 6), dpToPx(context, 6));
        return card;
    }

    /** Adds the row at heightDp, with a hairline divider above every row but the first. */
    public static void addRowWithDivider(Context context, LinearLayout list, View row, int heightDp) {
        // A divider goes in only when the list already has children, so the rows and dividers
        // alternate and row k ends up at child index 2k.
        if (list.getChildCount() > 0) {
            View divider = new View(context);
            divider.setBackgroundColor(strokeColor);
            // Math.max keeps the hairline at least 1 px on densities below 1, where 1 dp would
            // round to 0.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Math.max(1, dpToPx(context, 1)));
            params.setMargins(dpToPx(context, 12), 0, dpToPx(context, 12), 0);
            list.addView(divider, params);
        }
        list.addView(row, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dpToPx(context, heightDp)));
    }

    /** Status card: child 0 is a loading spinner, child 1 the message TextView. */
    public static LinearLayout createInfoCard(Activity activity, String message) {
        LinearLayout card = createVerticalLayout(activity);
        card.setGravity(Gravity.CENTER_HORIZONTAL);
        card.setPadding(dpToPx(activity, 18), dpToPx(activity, 16), dpToPx(activity, 18), dpToPx(activity, 16));
        // Alpha 235 of 255 leaves the panel nearly opaque, with the background just showing
        // through.
        card.setBackground(buildPanelDrawable(16, withAlpha(panelColorStart, 235), activity));
        // The spinner must be added first: bindStatRow reads child 0 as the spinner and child 1 as
        // the text.
        card.addView(new LoadingSpinnerView(activity), new LinearLayout.LayoutParams(dpToPx(activity, 44), dpToPx(activity, 44)));
        TextView text = createLabel(activity, message, 14, textSecondaryColor);
        text.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.topMargin = dpToPx(activity, 8);
        card.addView(text, params);
        return card;
    }

    /** Sets the message of an info card; the spinner shows only while loading. */
    public static void bindStatRow(LinearLayout card, String text, boolean loading) {
        ((TextView) card.getChildAt(1)).setText(text);
        // GONE rather than INVISIBLE, so the spinner's 44 dp is freed and the message moves up
        // when loading ends.
        card.getChildAt(0).setVisibility(loading ? View.VISIBLE : View.GONE);
    }

    /** Category row: child 0 is the name, child 1 the count pill. */
    public static LinearLayout createCategoryRow(Context context) {
        LinearLayout row = createHorizontalLayout(context);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(dpToPx(context, 12), 0, dpToPx(context, 10), 0);
        // Focusable and clickable so D-pad navigation can land on the row and select it.
        makeFocusable(row);
        TextView name = createLabel(context, "", 15, textSecondaryColor);
        name.setMaxLines(1);
        name.setEllipsize(TextUtils.TruncateAt.END);
        // The name takes the remaining width with weight 1, which pushes the count pill to the
        // row's end.
        row.addView(name, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        TextView count = createLabel(context, "", 12, textSecondaryColor);
        count.setGravity(Gravity.CENTER);
        // The 30 dp minimum keeps one-digit and two-digit counts the same width.
        count.setMinWidth(dpToPx(context, 30));
        count.setPadding(dpToPx(context, 8), dpToPx(context, 2), dpToPx(context, 8), dpToPx(context, 2));
        LinearLayout.LayoutParams countParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        countParams.setMarginStart(dpToPx(context, 8));
        row.addView(count, countParams);
        return row;
    }

    /** Watched-progress bar: child 0 is the watched part, child 1 the rest; setSplitWeight sets them. */
    public static LinearLayout createProgressBar(Context context) {
        LinearLayout bar = createHorizontalLayout(context);
        View done = new View(context);
        done.setBackgroundColor(iconColor);
        // The watched part starts at weight 0 against 100 for the rest, and the bar stays hidden
        // until setSplitWeight gives it a percentage.
        bar.addView(done, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 0));
        View rest = new View(context);
        rest.setBackgroundColor(withAlpha(textColor, 34));
        bar.addView(rest, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 100));
        bar.setVisibility(View.GONE);
        return bar;
    }

    /** Fills percent (0 to 100) of a createProgressBar bar; an unwatched bar is hidden. */
    public static void setSplitWeight(View bar, int percent) {
        LinearLayout layout = (LinearLayout) bar;
        // Out-of-range input is clamped, so 130 fills the whole bar and -5 counts as unwatched and
        // hides it.
        int watched = Math.max(0, Math.min(100, percent));
        ((LinearLayout.LayoutParams) layout.getChildAt(0).getLayoutParams()).weight = watched;
        ((LinearLayout.LayoutParams) layout.getChildAt(1).getLayoutParams()).weight = 100 - watched;
        // The two weights always add up to 100, so 40 gives 40 to the watched part and 60 to the
        // rest.
        layout.setVisibility(watched > 0 ? View.VISIBLE : View.GONE);
        // The weights are changed directly on the existing params, which does not trigger a new
        // layout by itself.
        layout.requestLayout();
    }

    /**
     * Home tile: icon, title, subtitle and, as the last child, the stat line setStatText writes.
     * A stacked tile is a wide one and gets larger text.
     */
    public static LinearLayout createHomeTile(Context context, int icon, String title, String subtitle, boolean stacked, int color) {
        LinearLayout card = createVerticalLayout(context);
        card.setPadding(dpToPx(context, 22), dpToPx(context, 20), dpToPx(context, 22), dpToPx(context, 18));
        makeFocusable(card);
        // At rest the tile is a raised panel; focused it gets a 2 dp border in the tile's own
        // colour, and pressed a 1 dp outline in that colour, both over secondaryColor.
        StateListDrawable states = buildStateDrawable(buildRaisedBackground(22, panelColorStart, context),
                buildBorderedBackground(22, secondaryColor, color, context),
                buildRoundedBackground(22, secondaryColor, color, context));
        // A CircleDrawable sized 22 dp is layered over the state backgrounds;
        // NoPaddingLayerDrawable is used for the stack.
        card.setBackground(new NoPaddingLayerDrawable(new Drawable[] {states, new CircleDrawable(dpToPx(context, 22))}));
        ImageView image = new ImageView(context);
        image.setImageDrawable(new IconDrawable(context, icon, color));
        // Stacked tiles get a 52 dp icon and 26 sp title; the others get 44 dp and 22 sp.
        int size = dpToPx(context, stacked ? 52 : 44);
        card.addView(image, new LinearLayout.LayoutParams(size, size));
        // The weighted Space soaks up the spare height, which keeps the icon at the top and pushes
        // the text lines to the tile's bottom.
        card.addView(new Space(context), new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        TextView name = createTitleText(context, title, stacked ? 26 : 22);
        name.setMaxLines(1);
        card.addView(name);
        TextView detail = createLabel(context, subtitle, 14, textSecondaryColor);
        detail.setMaxLines(1);
        detail.setEllipsize(TextUtils.TruncateAt.END);
        card.addView(detail);
        // The stat line starts empty, in the tile's colour; it must stay the last child because
        // setStatText finds it that way.
        TextView stat = createLabel(context, "", 13, color);
        stat.setPadding(0, dpToPx(context, 6), 0, 0);
        card.addView(stat);
        // The screen reader announces the title and subtitle together; the stat line is not part
        // of it.
        card.setContentDescription(title + ", " + subtitle);
        return card;
    }

    /** Writes the stat line of a poster card; a hidden card is null and is skipped. */
    public static void setStatText(LinearLayout card, String text) {
        if (card == null) return;
        ((TextView) card.getChildAt(card.getChildCount() - 1)).setText(text);
    }

    /** The app's name for the home brand chip; the caller sets background and padding. */
    public static View createBrandHeader(Context context, int textSp) {
        // The text is the application label from the package manager, so it follows the app's
        // declared name.
        TextView brand = createTitleText(context, context.getApplicationInfo().loadLabel(context.getPackageManager()).toString(), textSp);
        brand.setGravity(Gravity.CENTER_VERTICAL);
        brand.setLetterSpacing(0.06f);
        return brand;
    }

    /** Icon square heading a settings tile. */
    public static View createIconBadge(Context context, int icon, int sizeDp, int color, int paddingPx) {
        ImageView badge = new ImageView(context);
        badge.setImageDrawable(new IconDrawable(context, icon, color));
        badge.setPadding(paddingPx, paddingPx, paddingPx, paddingPx);
        badge.setBackground(buildRoundedBackground(12, withAlpha(color, 36), 0, context));
        // Purely decorative, so the screen reader skips it and reads the tile's own text.
        badge.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(dpToPx(context, sizeDp), dpToPx(context, sizeDp));
        // The 12 dp bottom margin is set on the params here, so callers can add the badge without
        // their own params.
        params.bottomMargin = dpToPx(context, 12);
        badge.setLayoutParams(params);
        return badge;
    }

    /** A vertical list; ScrollableRecycler keeps the focused row centred in it. */
    public static ScrollableRecycler createVerticalList(BaseActivity activity) {
        ScrollableRecycler list = new ScrollableRecycler(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        configureRecycler(list);
        return list;
    }

    /** Common list setup; the layout manager is left as the caller set it. */
    public static void configureRecycler(ScrollableRecycler list) {
        // Rows are re-bound in place, so change animations would only make them flicker.
        list.setItemAnimator(null);
        // With clipping off, rows are drawn inside the list's padding as they scroll, instead of
        // being cut at its edge.
        list.setClipToPadding(false);
        // No overscroll glow at either end.
        list.setOverScrollMode(View.OVER_SCROLL_NEVER);
    }

    // Text views

    public static TextView createLabel(Context context, String text, float sp, int color) {
        TextView label = new TextView(context);
        label.setText(text);
        label.setTextSize(sp);
        label.setTextColor(color);
        return label;
    }

    public static TextView createTitleText(Context context, String text, float sp) {
        TextView title = createLabel(context, text, sp, textColor);
        // The bold medium sans-serif face marks titles apart from createLabel text.
        title.setTypeface(Typeface.create("sans-serif-medium", Typeface.BOLD));
        return title;
    }

    /** Small eyebrow label over a section. */
    public static TextView createCategoryLabel(Context context, String text) {
        TextView label = createLabel(context, text, 12, iconColor);
        label.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        // Wide letter spacing for the small eyebrow text.
        label.setLetterSpacing(0.12f);
        return label;
    }

    /** Pill label: text in fg on a rounded bg. */
    public static TextView createBadge(Context context, String text, int bg, int fg) {
        TextView badge = createLabel(context, text, 12, fg);
        badge.setTypeface(Typeface.create("sans-serif-medium", Typeface.BOLD));
        badge.setGravity(Gravity.CENTER);
        // A stroke of 0 means buildRoundedBackground draws no outline, so the pill is a plain
        // fill.
        badge.setBackground(buildRoundedBackground(6, bg, 0, context));
        badge.setPadding(dpToPx(context, 8), dpToPx(context, 3), dpToPx(context, 8), dpToPx(context, 3));
        return badge;
    }

    // Inputs

    /** Single-line field; password masks the input. */
    public static EditText createTextField(Context context, String hint, boolean password) {
        EditText field = new EditText(context);
        field.setHint(hint);
        field.setTextSize(15);
        field.setTextColor(textColor);
        field.setHintTextColor(hintColor);
        field.setBackground(buildInputBackground(context));
        // Only horizontal padding is set: the height comes from the caller's layout params and the
        // text is centred in it by gravity.
        field.setPadding(dpToPx(context, 14), 0, dpToPx(context, 14), 0);
        field.setGravity(Gravity.CENTER_VERTICAL);
        // Single line first: setSingleLine would otherwise replace the password masking.
        field.setSingleLine(true);
        // The password variation is combined with TYPE_CLASS_TEXT, which masks the characters on
        // screen.
        if (password) field.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        return field;
    }

    /** Search box with a magnifier; the caller adds the TextWatcher. */
    public static EditText createSearchField(Context context, String hint) {
        EditText field = createTextField(context, hint, false);
        // The keyboard's action key shows as search instead of done or next.
        field.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        IconDrawable icon = new IconDrawable(context, 24, hintColor);
        // A compound drawable is drawn at its own bounds, so the icon needs an explicit 18 dp
        // size.
        icon.setBounds(0, 0, dpToPx(context, 18), dpToPx(context, 18));
        // The relative start slot puts the magnifier on the left in left-to-right layouts and on
        // the right in right-to-left ones.
        field.setCompoundDrawablesRelative(icon, null, null, null);
        field.setCompoundDrawablePadding(dpToPx(context, 10));
        return field;
    }

    public static RadioButton createRadioButton(Context context, String text) {
        RadioButton radio = new RadioButton(context);
        radio.setText(text);
        radio.setTextSize(15);
        radio.setTextColor(textColor);
        // Tints the radio circle in the accent colour in place of the platform default.
        radio.setButtonTintList(ColorStateList.valueOf(iconColor));
        return radio;
    }

    // Buttons

    /** Text button; a primary one is styled in focusColor, others on a plain panel fill. */
    public static Button createButton(Context context, String text, boolean primary) {
        Button button = new Button(context);
        button.setText(text);
        // All caps would drop the icon span setButtonIcon puts in the text.
        button.setAllCaps(false);
        button.setTextSize(15);
        button.setTextColor(textColor);
        // Removing the state list animator drops the platform's pressed-elevation lift, so buttons
        // stay flat in every state.
        button.setStateListAnimator(null);
        button.setPadding(dpToPx(context, 16), 0, dpToPx(context, 16), 0);
        // A primary button's text colour is replaced by focusColor in setButtonStyle; a plain one
        // keeps textColor.
        if (primary) setButtonStyle(context, button, focusColor);
        else button.setBackground(buildSolidButtonBackground(context, panelColorEnd));
        return button;
    }

    public static Button createIconButton(Context context, int icon, String label, boolean primary) {
        // A primary button's icon matches its focusColor label; a plain button's icon is drawn in
        // iconColor against its textColor label.
        return createTintedIconButton(context, icon, label, primary, primary ? focusColor : iconColor);
    }

    /** Button with a label and an icon drawn in color. */
    public static Button createTintedIconButton(Context context, int icon, String label, boolean primary, int color) {
        Button button = createButton(context, label, primary);
        setButtonIcon(context, button, icon, color);
        return button;
    }

    /** Colours the button's label and its resting, focused and pressed backgrounds in color. */
    public static void setButtonStyle(Context context, Button button, int color) {
        button.setTextColor(color);
        // Resting: focus colour at alpha 38 with an alpha 90 outline; focused: alpha 80 with a
        // full-colour 2 dp border; pressed: alpha 120 with a full-colour hairline.
        button.setBackground(buildStateDrawable(buildRoundedBackground(12, withAlpha(color, 38), withAlpha(color, 90), context),
                buildBorderedBackground(12, withAlpha(color, 80), color, context),
                buildRoundedBackground(12, withAlpha(color, 120), color, context)));
    }

    /**
     * Puts the icon in front of the button's current text as a DrawableSpan, replacing an icon set
     * before. setText drops it, so callers set it again after each setText.
     */
    public static void setButtonIcon(Context context, Button button, int icon, int color) {
        SpannableStringBuilder text = new SpannableStringBuilder(button.getText());
        // Each earlier icon span is removed together with the placeholder character it covered, so
        // calling this twice leaves a single icon.
        for (DrawableSpan old : text.getSpans(0, text.length(), DrawableSpan.class)) {
            int start = text.getSpanStart(old);
            int end = text.getSpanEnd(old);
            text.removeSpan(old);
            text.delete(start, end);
        }
        IconDrawable drawable = new IconDrawable(context, icon, color);
        int size = dpToPx(context, 18);
        drawable.setBounds(0, 0, size, size);
        // The span stands on one placeholder character; padding separates it from a label.
        text.insert(0, " ");
        // For "Play" the text becomes " Play" of length 5, which gets an 8 dp gap; an empty label
        // leaves just " " of length 1, with no gap.
        text.setSpan(new DrawableSpan(drawable, text.length() > 1 ? dpToPx(context, 8) : 0), 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        button.setText(text);
    }

    // Drawables

    /** Rounded rectangle with a hairline stroke; a stroke of 0 draws none. */
    public static Drawable buildRoundedBackground(float radiusDp, int fill, int stroke, Context context) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setCornerRadius(dpToPx(context, radiusDp));
        drawable.setColor(fill);
        // The stroke is at least 1 px, so it stays visible on low densities.
        if (stroke != 0) drawable.setStroke(Math.max(1, dpToPx(context, 1)), stroke);
        return drawable;
    }

    /** As buildRoundedBackground with a 2 dp border, for focused and selected states. */
    public static Drawable buildBorderedBackground(float radiusDp, int fill, int stroke, Context context) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setCornerRadius(dpToPx(context, radiusDp));
        drawable.setColor(fill);
        // The border is 2 dp, without the 1 px floor buildRoundedBackground has.
        if (stroke != 0) drawable.setStroke(dpToPx(context, 2), stroke);
        return drawable;
    }

    /** Resting tile: the fill over a soft shadow 2 dp lower. */
    public static Drawable buildRaisedBackground(float radiusDp, int fill, Context context) {
        NoPaddingLayerDrawable raised = new NoPaddingLayerDrawable(new Drawable[] {
                buildRoundedBackground(radiusDp, withAlpha(0xFF000000, 70), 0, context),
                buildRoundedBackground(radiusDp, fill, withAlpha(textColor, 20), context)});
        // The fill is inset 2 dp from the bottom only, so the shadow shows as a 2 dp strip below
        // the tile.
        raised.setLayerInset(1, 0, 0, 0, dpToPx(context, 2));
        return raised;
    }

    /** A plain rounded fill; always a GradientDrawable, so callers may add a stroke. */
    public static Drawable buildPanelDrawable(float radiusDp, int fill, Context context) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setCornerRadius(dpToPx(context, radiusDp));
        drawable.setColor(fill);
        return drawable;
    }

    /** Pressed, then focused or selected, then resting; the catch-all state goes last. */
    public static StateListDrawable buildStateDrawable(Drawable normal, Drawable focused, Drawable pressed) {
        StateListDrawable states = new StateListDrawable();
        // StateListDrawable uses the first set that matches, so pressed has to come before
        // focused, or a pressed focused view would show the focused look.
        states.addState(new int[] {android.R.attr.state_pressed}, pressed);
        states.addState(new int[] {android.R.attr.state_focused}, focused);
        // Selected shares the focused drawable, so a selected row looks like a focused one.
        states.addState(new int[] {android.R.attr.state_selected}, focused);
        // The empty state set matches every state, so it must be added last or it would hide the
        // entries after it.
        states.addState(new int[0], normal);
        return states;
    }

    /** Flat button: a solid fill at rest, the tile highlight when focused or pressed. */
    public static StateListDrawable buildSolidButtonBackground(Context context, int color) {
        // Only the resting fill takes the given colour; focus and press use the shared
        // secondaryColor fill with an iconColor border.
        return buildStateDrawable(buildRoundedBackground(12, color, 0, context),
                buildBorderedBackground(12, secondaryColor, iconColor, context),
                buildRoundedBackground(12, secondaryColor, iconColor, context));
    }

    public static Drawable buildInputBackground(Context context) {
        StateListDrawable states = new StateListDrawable();
        // A focused field gets a 2 dp accent border; any other state gets the strokeColor
        // hairline.
        states.addState(new int[] {android.R.attr.state_focused}, buildBorderedBackground(12, panelColorEnd, iconColor, context));
        states.addState(new int[0], buildRoundedBackground(12, panelColorEnd, strokeColor, context));
        return states;
    }

    /** Standard panel: frosted glass on television, a near-opaque fill elsewhere. */
    public static Drawable panelDrawable(Context context) {
        // On television the panel is a RoundedBlurDrawable that reads the shared backdrop;
        // elsewhere it is a 20 dp rounded fill at alpha 235 with a hairline.
        if (isTelevision) return new RoundedBlurDrawable(20, 2, context);
        return buildRoundedBackground(20, withAlpha(panelColorStart, 235), strokeColor, context);
    }

    /**
     * List-row background: a highlight when focused or pressed, and for the selected row (current
     * channel, live programme, active playlist) a faint fill and an accent bar at its start.
     */
    public static Drawable makeFocusBackground(Context context, boolean selected) {
        Drawable[] states = {
                buildRoundedBackground(12, selected ? withAlpha(iconColor, 26) : Color.TRANSPARENT, 0, context),
                buildRoundedBackground(12, withAlpha(iconColor, 46), withAlpha(iconColor, 140), context),
                buildRoundedBackground(12, withAlpha(iconColor, 77), iconColor, context)};
        if (selected) {
            for (int i = 0; i < states.length; i++) {
                // Each state is wrapped with the same 2 dp-radius accent bar, so the bar stays in
                // every state; OffsetLayerDrawable takes its placement as 4, 12 and 3 dp.
                states[i] = new OffsetLayerDrawable(new Drawable[] {states[i], buildRoundedBackground(2, iconColor, 0, context)},
                        dpToPx(context, 4), dpToPx(context, 12), dpToPx(context, 3));
            }
        }
        return buildStateDrawable(states[0], states[1], states[2]);
    }

    // Dialogs and toasts

    public static AlertDialog.Builder newDialogBuilder(Context context) {
        // The dialog theme follows lightTheme, so text and controls match the palette's background
        // brightness.
        return new AlertDialog.Builder(context, lightTheme
                ? android.R.style.Theme_Material_Light_Dialog_Alert : android.R.style.Theme_Material_Dialog_Alert);
    }

    /** Shows the dialog on a themed panel with its buttons in the accent colour. */
    public static void styleDialog(AlertDialog dialog) {
        Window window = dialog.getWindow();
        // getWindow can be null, in which case the dialog keeps its default frame.
        if (window != null) {
            window.setBackgroundDrawable(buildRoundedBackground(18, panelColorStart, strokeColor, dialog.getContext()));
        }
        // AlertDialog creates its buttons only when shown, so getButton would return null before
        // show; the styling loop has to come after it.
        dialog.show();
        for (int which : new int[] {DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_NEUTRAL}) {
            Button button = dialog.getButton(which);
            // A button left out of the builder is null and is skipped.
            if (button != null) {
                button.setAllCaps(false);
                button.setTextColor(iconColor);
            }
        }
    }

    public static void showToast(Context context, String text) {
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
    }

    public static void showInfoDialog(Activity activity, String title, String message) {
        styleDialog(newDialogBuilder(activity).setTitle(title).setMessage(message).setPositiveButton("OK", null).create());
    }

    /** Masked PIN display: a filled dot per entered digit and a hollow one per digit left. */
    public static String dotsString(int entered, int max) {
        StringBuilder dots = new StringBuilder();
        for (int i = 0; i < max; i++) {
            if (i > 0) dots.append(' ');
            // dotsString(2, 4) gives "● ● ○ ○": two filled, two hollow, separated by spaces.
            dots.append(i < entered ? '●' : '○');
        }
        return dots.toString();
    }

    /**
     * Keypad dialog for a PIN of exactly digits digits. The confirm button hands the entry to
     * result; a wrong length keeps the dialog open.
     */
    public static void showPinDialog(Activity activity, String title, String message, String confirmLabel, int digits, StringCallback result) {
        // One buffer is shared by every key listener and by the confirm listener, so the digits
        // typed are what the confirm button reads.
        StringBuilder entered = new StringBuilder();
        LinearLayout content = createVerticalLayout(activity);
        content.setPadding(dpToPx(activity, 24), dpToPx(activity, 8), dpToPx(activity, 24), 0);
        TextView display = createTitleText(activity, dotsString(0, digits), 26);
        display.setGravity(Gravity.CENTER);
        content.addView(display, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dpToPx(activity, 56)));
        // Twelve keys in four rows of three, with Clear to the left of 0 and Delete to its right.
        String[] keys = {"1", "2", "3", "4", "5", "6", "7", "8", "9", "Clear", "0", "Delete"};
        // A one-element array, so InitialFocusListener can be built with a reference the loop
        // fills in.
        Button[] first = new Button[1];
        LinearLayout row = null;
        for (int i = 0; i < keys.length; i++) {
            // Every third key starts a new row; the first key is at index 0, so row is always set
            // before the first addView.
            if (i % 3 == 0) {
                row = createHorizontalLayout(activity);
                content.addView(row, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dpToPx(activity, 54)));
            }
            Button key = createButton(activity, keys[i], false);
            key.setOnClickListener(new KeypadClickListener(keys[i], entered, digits, display));
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1);
            params.setMargins(dpToPx(activity, 4), dpToPx(activity, 4), dpToPx(activity, 4), dpToPx(activity, 4));
            row.addView(key, params);
            // Only the first key, "1", is kept, and it is the one focused when the dialog opens.
            if (first[0] == null) first[0] = key;
        }
        AlertDialog dialog = newDialogBuilder(activity).setTitle(title).setMessage(message).setView(content)
                .setNegativeButton("Cancel", null).setPositiveButton(confirmLabel, null).create();
        dialog.setOnShowListener(new InitialFocusListener(first));
        // styleDialog shows the dialog, which creates the positive button the next line needs.
        styleDialog(dialog);
        // Set after show, so a click no longer dismisses by itself.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new DialogClickListener(entered, digits, activity, dialog, result));
    }

    /**
     * Single-choice list; picking an option dismisses the dialog and passes its index to callback.
     * The selected option carries a check and gets the first focus. onDismiss may be null.
     */
    public static void showChoiceDialog(Activity activity, String title, String[] options, int selected, IntCallback callback, Runnable onDismiss) {
        // The holder is filled only after create, so the option listeners, which are built before
        // the dialog exists, can reach it when clicked.
        AlertDialog[] holder = new AlertDialog[1];
        Button[] current = new Button[1];
        LinearLayout list = createVerticalLayout(activity);
        list.setPadding(dpToPx(activity, 16), dpToPx(activity, 8), dpToPx(activity, 16), dpToPx(activity, 8));
        for (int i = 0; i < options.length; i++) {
            Button option = createButton(activity, options[i], false);
            option.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
            // Each option's listener carries its index i, which is passed to callback when the
            // option is picked.
            option.setOnClickListener(new EpisodeClickListener(holder, callback, i, 1));
            // If selected is outside the options, no option is marked and current stays null.
            if (i == selected) {
                option.setTextColor(iconColor);
                setButtonIcon(activity, option, 33, iconColor);
                current[0] = option;
            }
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dpToPx(activity, 52));
            // 6 dp between options and none above the first.
            params.topMargin = i > 0 ? dpToPx(activity, 6) : 0;
            list.addView(option, params);
        }
        // The ScrollView lets a long option list scroll inside the dialog.
        ScrollView scroll = new ScrollView(activity);
        scroll.addView(list);
        AlertDialog dialog = newDialogBuilder(activity).setTitle(title).setView(scroll).setNegativeButton("Cancel", null).create();
        holder[0] = dialog;
        dialog.setOnShowListener(new InitialFocusListener(current));
        // The dismiss listener is attached only when onDismiss is given, so null leaves the
        // dialog's default behaviour.
        if (onDismiss != null) dialog.setOnDismissListener(new DismissRunnableListener(onDismiss));
        styleDialog(dialog);
    }

    // Focus, keys and lists

    /** Focusable and clickable, for rows and tiles. */
    public static void makeFocusable(View view) {
        view.setFocusable(true);
        view.setClickable(true);
    }

    /** Key-down events go to filter.onKey(keyCode). */
    public static void bindKeyListener(View view, KeyFilter filter) {
        // The KeyNavListener is created in mode 1 with the given filter.
        view.setOnKeyListener(new KeyNavListener(1, filter));
    }

    /** Runs assignFocusOrder after the current layout pass. */
    public static void requestFocusDeferred(View view) {
        // Posting puts the focus check after the current layout pass, when the views are attached
        // and can take focus.
        view.post(new FocusRunnable(view, 1));
    }

    /**
     * When nothing under root holds focus, or the holder can no longer take it, focus goes to the
     * first focusable view in D-pad order.
     */
    public static void assignFocusOrder(View root) {
        View focused = root.findFocus();
        // isShown also checks the ancestors, so focus inside a hidden parent counts as lost.
        if (focused != null && focused.isEnabled() && focused.isFocusable() && focused.isShown()) return;
        ArrayList<View> focusables = root.getFocusables(View.FOCUS_FORWARD);
        // getFocusables(FOCUS_FORWARD) lists views in D-pad order, so the first is where forward
        // navigation would start; with none, focus is left alone.
        if (!focusables.isEmpty()) focusables.get(0).requestFocus();
    }

    /** Focuses the row at position, scrolling to it first when it is not laid out. */
    public static void scrollToPosition(ScrollableRecycler list, int position) {
        // The runnable is run at once on the calling thread, not posted; it is created with mode
        // 0.
        new ScrollFocusRunnable(list, position, 0).run();
    }

    /** Focuses the list's selected row, or the first when none is selected. */
    public static void scrollToSelected(ScrollableRecycler list) {
        // A selectedIndex of -1 becomes 0, which focuses the first row.
        scrollToPosition(list, Math.max(0, list.selectedIndex));
    }

    /** Binds every row again in place, without scrolling. */
    public static void restoreScrollPosition(ScrollableRecycler list) {
        RecyclerView.Adapter<?> adapter = list.getAdapter();
        // notifyItemRangeChanged rebinds the rows without moving or recreating them, and
        // configureRecycler turned change animations off, so the rows update without a flicker.
        if (adapter != null) adapter.notifyItemRangeChanged(0, adapter.getItemCount());
    }

    /** Brief fade as the list's content is replaced. */
    public static void flashView(View view) {
        if (view == null) return;
        // The view starts at 35% opacity and fades back to full over 220 ms.
        view.setAlpha(0.35f);
        view.animate().alpha(1f).setDuration(220).start();
    }

    public static void zoomFocus(View view) {
        // The focused view grows to 104% over 120 ms; zoomUnfocus returns it to 100%.
        view.animate().scaleX(1.04f).scaleY(1.04f).setDuration(120).start();
    }

    public static void zoomUnfocus(View view) {
        view.animate().scaleX(1f).scaleY(1f).setDuration(120).start();
    }

    // Formatting

    /** "m:ss", or "h:mm:ss" from an hour up; negative times show as 0:00. */
    public static String formatDuration(long ms) {
        // 3725000 ms gives 3725 s and 1 hour, so "1:02:05"; 65000 ms gives "1:05". Locale.UK keeps
        // the digits ASCII.
        long seconds = Math.max(0, ms) / 1000;
        long hours = seconds / 3600;
        if (hours > 0) return String.format(Locale.UK, "%d:%02d:%02d", hours, seconds / 60 % 60, seconds % 60);
        return String.format(Locale.UK, "%d:%02d", seconds / 60, seconds % 60);
    }

    /** 1572864 bytes gives "1.5 MB". */
    public static String formatMegabytes(long bytes) {
        // Divides by 1048576, which is 2 to the 20th, so a "MB" here means 1024 × 1024 bytes.
        return String.format(Locale.UK, "%.1f MB", bytes / 1048576.0);
    }

    /** Failure text for a dialog: network failures in words, otherwise the exception's message. */
    public static String friendlyErrorMessage(Exception e) {
        // Host lookup and refused connections get the same connection message.
        if (e instanceof UnknownHostException || e instanceof ConnectException) {
            return "The server could not be reached. Check the connection and try again.";
        }
        if (e instanceof SocketTimeoutException) return "The server took too long to answer. Try again.";
        String message = e.getMessage();
        // A null or blank message falls back to the exception's class name, for example "Something
        // went wrong (IOException)."
        return message == null || message.trim().isEmpty() ? "Something went wrong (" + e.getClass().getSimpleName() + ")." : message;
    }

    // Update: the check dialog, the download and the installer

    /** The installed build's version code. */
    public static int getVersionCode(Context context) {
        try {
            // The int versionCode field; 0 when the package is not found.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }

    /** App name, version name and code of the installed build, e.g. "Euro Glass 1.0 (1)". */
    public static String buildVersionString(Context context) {
        PackageManager pm = context.getPackageManager();
        String name = "";
        try {
            name = pm.getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException ignored) {
            // the code alone is shown
        }
        return context.getApplicationInfo().loadLabel(pm) + " " + name + " (" + getVersionCode(context) + ")";
    }

    /** Version code of a newer build the last check found; 0 when there is none. */
    public static int pendingUpdateCode(Context context) {
        // Stored as a long in PlaylistStore's prefs and cast to int.
        return (int) PlaylistStore.getInstance(context).prefs.getLong("update_pending_code", 0L);
    }

    /**
     * Same value as pendingUpdateCode.
     */
    public static int pendingUpdateVersion(Context context) { return pendingUpdateCode(context); }

    /**
     * Both names open the same update dialog.
     */
    public static void showUpdateDialog(Activity activity) { checkForUpdates(activity); }

    /**
     * The update dialog looks on the download site at once. Its button then downloads a newer
     * build, or checks again. With an update already pending, a newer build is downloaded
     * straight away where installs are allowed.
     */
    public static void checkForUpdates(Activity activity) {
        // The pending code is read before the dialog opens and handed to the check listener with
        // the dialog.
        int pending = pendingUpdateCode(activity);
        AlertDialog dialog = newDialogBuilder(activity).setTitle("Software update")
                .setMessage("You are on " + buildVersionString(activity))
                .setNegativeButton("Close", null).setPositiveButton("Check for update", null).create();
        // Home's Update button shows what the check found once the dialog closes.
        if (activity instanceof MainActivity) dialog.setOnDismissListener(new DismissRunnableListener(new StatusUpdater((MainActivity) activity, 6)));
        styleDialog(dialog);
        // The button exists only because styleDialog has already shown the dialog.
        Button button = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        // The one-element UrlEntry array is shared across clicks, holding what a check found for
        // the next click.
        DialogClickListener check = new DialogClickListener(new UrlEntry[1], dialog, activity, button, pending);
        button.setOnClickListener(check);
        // The first check starts immediately, without waiting for the user to press the button.
        check.onClick(button);
    }

    /** True when this app may open the package installer; otherwise offers the system setting. */
    public static boolean ensureInstallPermission(Activity activity) {
        // Before API 26 there is no per-app install permission to check, so installs are allowed
        // as far as this method goes.
        if (Build.VERSION.SDK_INT < 26 || activity.getPackageManager().canRequestPackageInstalls()) return true;
        // The settings intent names this package, so the system opens this app's own switch.
        Intent settings = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:" + activity.getPackageName()));
        styleDialog(newDialogBuilder(activity).setTitle("Allow updates")
                .setMessage("To install updates, allow this app to install unknown apps in the system settings.")
                .setNegativeButton("Not now", null).setPositiveButton("Open settings", new DialogClickListener3(activity, settings, 1)).create());
        // Returns false while the dialog is still on screen; callers must try again after the user
        // changes the setting.
        return false;
    }

    /** Downloads the build to files/update/novaview.apk behind a progress dialog that can cancel it. */
    public static void startUpdateDownload(Activity activity, UrlEntry entry) {
        // The flag is shared by the dialog listeners and the download loop, which polls it between
        // reads.
        AtomicBoolean cancelled = new AtomicBoolean();
        AlertDialog progress = newDialogBuilder(activity).setTitle("Downloading update").setMessage("Starting the download…")
                .setNegativeButton("Cancel", new DialogClickListener2(2, cancelled)).create();
        progress.setOnCancelListener(new CancelFlagListener(cancelled));
        styleDialog(progress);
        File dir = new File(activity.getFilesDir(), "update");
        // The download runs on Background.executor, away from the UI thread; the task is given the
        // folder, the target file, the flag and the dialog.
        Background.executor.execute(new TaskRunnable(dir, activity, entry, new File(dir, "novaview.apk"), cancelled, progress, 2));
    }

    /**
     * Writes the entry's APK to file, posting the progress to the dialog, and returns its SHA-256
     * in lowercase hex. Throws InterruptedException once cancelled.
     */
    public static String downloadApkAndHash(Activity activity, UrlEntry entry, File file, AtomicBoolean cancelled, AlertDialog progress) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(entry.url).openConnection();
        // 12 seconds to connect and 25 seconds without data before a SocketTimeoutException, which
        // friendlyErrorMessage puts into words.
        connection.setConnectTimeout(12000);
        connection.setReadTimeout(25000);
        try {
            int status = connection.getResponseCode();
            // Any status outside 200–299 fails before anything is written; redirects
            // HttpURLConnection does not follow end up here too.
            if (status < 200 || status >= 300) throw new IOException("The download site returned " + status + ".");
            long length = connection.getContentLengthLong();
            // totalBytes is only replaced by a positive length, so an unknown length (-1) keeps
            // any size already set on the entry.
            if (length > 0) entry.totalBytes = length;
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            try (InputStream input = connection.getInputStream(); OutputStream output = new FileOutputStream(file)) {
                byte[] buffer = new byte[65536];
                long done = 0;
                int shown = -1;
                int read;
                while ((read = input.read(buffer)) != -1) {
                    // The flag is checked after each read and before that chunk is written or
                    // hashed.
                    if (cancelled.get()) throw new InterruptedException();
                    output.write(buffer, 0, read);
                    // The hash is built from the same bytes as the file, so it matches the file
                    // without reading it again.
                    digest.update(buffer, 0, read);
                    done += read;
                    // With 10 MB expected and 5 MB done, 5 × 100 / 10 gives 50; with no known size
                    // the percentage stays at 0.
                    int percent = entry.totalBytes > 0 ? (int) Math.min(100, done * 100 / entry.totalBytes) : 0;
                    // Progress is posted only when the whole percentage changes, so the UI thread
                    // gets at most 101 updates however small the chunks are.
                    if (percent != shown) {
                        shown = percent;
                        activity.runOnUiThread(new ProgressUpdater(progress, percent, done, entry));
                    }
                }
            }
            StringBuilder hex = new StringBuilder();
            // Masking with 0xff stops the sign extension: byte -1 becomes "ff", not "ffffffff".
            for (byte value : digest.digest()) hex.append(String.format(Locale.ROOT, "%02x", value & 0xff));
            return hex.toString();
        } finally {
            // The connection is released whether the download ends, fails or is cancelled.
            connection.disconnect();
        }
    }

    /** Hands the APK to the system installer; BaseActivity.onActivityResult takes the outcome (7401). */
    public static void installApk(Activity activity, File apk) {
        // A content URI is needed because the installer cannot read the app's private files; the
        // authority is the package name plus ".update".
        Uri uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".update", apk);
        // EXTRA_RETURN_RESULT asks the installer for a result, which comes back with request code
        // 7401.
        activity.startActivityForResult(new Intent(Intent.ACTION_INSTALL_PACKAGE, uri)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION).putExtra(Intent.EXTRA_RETURN_RESULT, true), 7401);
    }

    public static void deleteDownloadedApk(Context context) {
        // Same path startUpdateDownload writes to; the return value of delete is ignored.
        new File(new File(context.getFilesDir(), "update"), "novaview.apk").delete();
    }

    // JSON helpers

    /** Same content; two nulls are equal, null and an array are not. */
    public static boolean jsonEquals(JSONArray first, JSONArray second) {
        // Null only equals null, so jsonEquals(null, null) is true and jsonEquals(null, empty
        // array) is false.
        if (first == null || second == null) return first == second;
        // Compares the serialised text, so element order matters: [1,2] and [2,1] are not equal.
        return first.toString().equals(second.toString());
    }

    /** Cached JSON for a TMDB type and id from the app's cache directory, or null on a miss. */
    public static JSONObject readCachedJson(Context context, String type, String id) {
        File file = cacheFile(context, type, id);
        // A missing file, or a directory in its place, is a miss without any read.
        if (!file.isFile()) return null;
        try (InputStream input = new FileInputStream(file); ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = input.read(buffer)) != -1) output.write(buffer, 0, read);
            // The whole file is read and decoded as UTF-8, the same encoding writeCacheJson uses.
            return new JSONObject(new String(output.toByteArray(), StandardCharsets.UTF_8));
        } catch (Exception e) {
            // An unreadable entry counts as a miss and is fetched again.
            return null;
        }
    }

    public static void writeCacheJson(Context context, String type, String id, JSONObject json) {
        File file = cacheFile(context, type, id);
        // The tmdb folder is created on first use; mkdirs does nothing when it already exists.
        file.getParentFile().mkdirs();
        try (OutputStream output = new FileOutputStream(file)) {
            output.write(json.toString().getBytes(StandardCharsets.UTF_8));
        } catch (Exception ignored) {
            // Without the cache the next lookup fetches again.
        }
    }

    private static File cacheFile(Context context, String type, String id) {
        // Uri.encode keeps an id as a single file name, so "12/3" becomes "12%2F3" and no
        // subfolder is made.
        return new File(new File(context.getApplicationContext().getCacheDir(), "tmdb"), type + "-" + Uri.encode(id) + ".json");
    }

    // TMDB: the user's key, the title search and the poster and overview lookup

    /**
     * The key set on the Sources screen, trimmed. The built-in key is not part of this build, so
     * without the user's key TMDB is asked with an empty one and refuses.
     */
    public static String tmdbApiKey(Context context) {
        return PlaylistStore.getInstance(context).prefs.getString("tmdb_key", "").trim();
    }

    /**
     * TMDB's search for a "movie" or "tv" title, narrowed to the year when given; a trailing "(2019)"
     * is left out of the query. Returns the first result's id, or "" when none or on any failure.
     */
    public static String resolveTmdbId(Context context, String mediaType, String title, String year) {
        // The pattern drops a trailing year from 1900 to 2099 in parentheses, so "Heat (1995)" is
        // searched as "Heat".
        String query = title == null ? "" : title.replaceAll("\\s*\\((19|20)\\d{2}\\)\\s*$", "").trim();
        if (query.isEmpty()) return "";
        // For "tv" and year "2019" the query gets "&first_air_date_year=2019"; for any other type
        // it gets "&year=2019".
        String yearParam = year == null || year.isEmpty() ? "" : ("tv".equals(mediaType) ? "&first_air_date_year=" : "&year=") + Uri.encode(year);
        try {
            // The base address can be overridden with the tmdb.api system property; by default it
            // is TMDB's public API host.
            JSONObject found = Background.fetchJson(System.getProperty("tmdb.api", "https://api.themoviedb.org") + "/3/search/" + mediaType
                    + "?api_key=" + Uri.encode(tmdbApiKey(context)) + "&query=" + Uri.encode(query) + yearParam);
            JSONArray results = found.optJSONArray("results");
            // optJSONObject(0) gives null for an empty array, which results in "".
            JSONObject first = results == null ? null : results.optJSONObject(0);
            // optString turns a numeric id into its text, for example 550 into "550".
            return first == null ? "" : first.optString("id", "");
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Poster URL and overview from TMDB's details of a "movie" or "series" title, found by its TMDB
     * id or else by title and year. Null when the title is not found or TMDB cannot be asked.
     */
    public static app.model.ImageDetails loadMediaInfo(Context context, String type, String tmdbId, String title, String year) {
        // Only "series" maps to TMDB's "tv"; every other type is looked up as a movie.
        String mediaType = "series".equals(type) ? "tv" : "movie";
        // A given id is used trimmed; only a blank one triggers the title search.
        String id = tmdbId == null || tmdbId.trim().isEmpty() ? resolveTmdbId(context, mediaType, title, year) : tmdbId.trim();
        if (id.isEmpty()) return null;
        try {
            JSONObject details = Background.fetchJson(System.getProperty("tmdb.api", "https://api.themoviedb.org") + "/3/" + mediaType + "/"
                    + Uri.encode(id) + "?api_key=" + Uri.encode(tmdbApiKey(context)));
            String poster = details.optString("poster_path", "").trim();
            // A JSON null poster reads back as the text "null", so it is treated like an empty
            // path; otherwise the path is appended to the w500 image size.
            String posterUrl = poster.isEmpty() || "null".equals(poster) ? "" : System.getProperty("tmdb.images", "https://image.tmdb.org") + "/t/p/w500" + poster;
            return new app.model.ImageDetails(posterUrl, details.optString("overview", "").trim());
        } catch (Exception e) {
            return null;
        }
    }

    // Playback: the player, error recovery, track and aspect choices, external players

    /**
     * An ExoPlayer on the calling thread's looper. Sources are read as progressive streams (the HLS
     * module is not part of the build), and DownmixProcessor sits in the audio sink.
     */
    public static ExoPlayer buildPlayer(Context context, boolean live) {
        DefaultRenderersFactory renderers = new DefaultRenderersFactory(context) {
            // The renderers factory is subclassed only to swap in an audio sink whose processor
            // chain is the single DownmixProcessor.
            @Override
            protected AudioSink buildAudioSink(Context sinkContext, boolean enableFloatOutput, boolean enableAudioTrackPlaybackParams) {
                // The float-output and playback-params flags are passed through unchanged, so the
                // platform's choices still apply.
                return new DefaultAudioSink.Builder(sinkContext).setEnableFloatOutput(enableFloatOutput)
                        .setEnableAudioTrackPlaybackParams(enableAudioTrackPlaybackParams)
                        .setAudioProcessors(new AudioProcessor[] {new DownmixProcessor()}).build();
            }
        };
        // The media source factory reads every URL through DefaultHttpDataSource, with its default
        // settings.
        return new ExoPlayer.Builder(context, renderers, new ProgressiveMediaSource.Factory(new DefaultHttpDataSource.Factory())).build();
    }

    /** True when the player only has to start again: it fell behind the live window. */
    public static boolean recoverFromPlaybackError(PlaybackException error) {
        // Every other error code gives false, leaving the error to the caller.
        return error.errorCode == PlaybackException.ERROR_CODE_BEHIND_LIVE_WINDOW;
    }

    /**
     * Lists the current tracks of trackType (1 audio, 3 text) after a first entry that restores the
     * automatic choice (audio) or turns subtitles off, and applies the pick. after, if any, runs when
     * the list closes.
     */
    public static void showTrackPicker(Activity activity, Player player, PlaylistStore store, int trackType, Runnable after) {
        if (player == null) return;
        ArrayList<TrackChoice> choices = new ArrayList<>();
        ArrayList<String> labels = new ArrayList<>();
        // Entry 0 is always the "Off" or "Automatic" choice; track entries start at 1.
        labels.add(trackType == C.TRACK_TYPE_TEXT ? "Off" : "Automatic");
        int selected = 0;
        for (Tracks.Group group : player.getCurrentTracks().getGroups()) {
            if (group.getType() != trackType) continue;
            for (int i = 0; i < group.length; i++) {
                Format format = group.getTrackFormat(i);
                // Name order: the track's label, else the language's display name unless it is
                // "und", else "Track n" numbered among the choices found so far.
                String name = format.label != null ? format.label
                        : format.language != null && !"und".equals(format.language) ? new Locale(format.language).getDisplayLanguage()
                        : "Track " + (choices.size() + 1);
                // A 6-channel track is shown as, for example, "English (6 ch)".
                if (format.channelCount > 0) name += " (" + format.channelCount + " ch)";
                choices.add(new TrackChoice(group, i, name));
                labels.add(name);
                // choices.size() after the add is the track's 1-based position, which matches its
                // index in labels; if no track is selected, 0 keeps the Off or Automatic entry
                // marked.
                if (group.isTrackSelected(i)) selected = choices.size();
            }
        }
        SubtitleTrackSelector selector = new SubtitleTrackSelector(player, trackType, store, choices);
        // The picked index is passed to selector.selectTrack, together with the choices list built
        // above.
        showChoiceDialog(activity, trackType == C.TRACK_TYPE_TEXT ? "Subtitles" : "Audio", labels.toArray(new String[0]), selected, selector::selectTrack, after);
    }

    /** Moves the video to the next resize mode (fit, zoom, stretch) and returns its label. */
    public static String toggleResizeMode(PlayerView view) {
        int mode = view.getResizeMode();
        // Fit goes to zoom, zoom to fill; fill, or any other mode, goes back to fit.
        int next = mode == AspectRatioFrameLayout.RESIZE_MODE_FIT ? AspectRatioFrameLayout.RESIZE_MODE_ZOOM
                : mode == AspectRatioFrameLayout.RESIZE_MODE_ZOOM ? AspectRatioFrameLayout.RESIZE_MODE_FILL : AspectRatioFrameLayout.RESIZE_MODE_FIT;
        view.setResizeMode(next);
        return next == AspectRatioFrameLayout.RESIZE_MODE_ZOOM ? "Zoom" : next == AspectRatioFrameLayout.RESIZE_MODE_FILL ? "Stretch" : "Fit";
    }

    /** The "player" setting: "external" hands streams to another app. */
    public static boolean usesExternalPlayer(PlaylistStore store) {
        // A missing setting counts as "internal".
        return "external".equals(store.prefs.getString("player", "internal"));
    }

    /** Opens url in another app's video player; false when no app takes it. */
    public static boolean playExternally(Activity activity, String url, String title) {
        Intent intent = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse(url), "video/*").putExtra("title", title);
        try {
            activity.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            return false;
        }
    }

    // The same helpers under the names LiveActivity and LiveTvTask use.

    public static int dp(Context context, float dp) { return dpToPx(context, dp); }

    public static LinearLayout verticalLayout(Context context) { return createVerticalLayout(context); }

    public static LinearLayout horizontalLayout(Context context) { return createHorizontalLayout(context); }

    public static LinearLayout createScreen(Activity activity, String type, EditText field) { return createLibraryScreen(activity, type, field); }

    public static LinearLayout createStatusCard(Activity activity, String message) { return createInfoCard(activity, message); }

    public static void setStatus(LinearLayout card, String text, boolean loading) { bindStatRow(card, text, loading); }

    public static ScrollableRecycler createRecycler(BaseActivity activity) { return createVerticalList(activity); }

    public static TextView label(Context context, String text, float sp, int color) { return createLabel(context, text, sp, color); }

    public static TextView titleLabel(Context context, String text, float sp) { return createTitleText(context, text, sp); }

    public static TextView sectionTitle(Context context, String text) { return createCategoryLabel(context, text); }

    public static TextView badge(Context context, String text, int bg, int fg) { return createBadge(context, text, bg, fg); }

    public static EditText createInputField(Context context, String hint, boolean password) { return createTextField(context, hint, password); }

    /**
     * Creates the same field as createInputField; both delegate to createTextField.
     */
    public static EditText createPasteField(Context context, String hint, boolean password) { return createTextField(context, hint, password); }

    /**
     * Overloads createButton by an int first parameter, so an icon button and a text button share
     * the name and the argument types pick which one runs.
     */
    public static Button createButton(Context context, int icon, String label, boolean primary) { return createIconButton(context, icon, label, primary); }

    public static Button createIconButton(Context context, int icon, String label, boolean primary, int color) { return createTintedIconButton(context, icon, label, primary, color); }

    public static void tintButton(Context context, Button button, int color) { setButtonStyle(context, button, color); }

    public static Drawable buildFocusedBackground(float radiusDp, int fill, int stroke, Context context) { return buildBorderedBackground(radiusDp, fill, stroke, context); }

    public static StateListDrawable stateBackground(Drawable normal, Drawable focused, Drawable pressed) { return buildStateDrawable(normal, focused, pressed); }

    public static Drawable panelBackground(Context context) { return panelDrawable(context); }

    public static void setKeyHandler(View view, KeyFilter filter) { bindKeyListener(view, filter); }
}
