/*
 * Builds the settings screen as a grid of tappable cards, one per preference, each showing its
 * current value read from the shared PlaylistStore preferences. buildUi creates the whole view
 * tree and installs it with setContentView, so after a change the screen is rebuilt from the
 * stored values rather than updated in place; toggle is one caller that does this. Each card is
 * made by addRow, which also records the card whose label matches selectedTitle so focus can be
 * moved back to it once the new layout is posted. showThemePicker lists the palettes in a choice
 * dialog with the saved theme preselected.
 */
package uk.syrizo.tv;

import app.player.PinCallback;

import app.ui.AppUi;
import app.ui.FocusRequester;
import app.ui.BaseActivity;
import app.ui.PlaylistStore;
import app.ui.ActionClickListener;
import app.ui.SettingsClickHandler;
import app.ui.SettlingScrollView;
import app.ui.ThemePalette;

import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.GridLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.Locale;

public final class SettingsActivity extends BaseActivity {
  public PlaylistStore settings;
  public GridLayout grid;
  public LinearLayout selectedRow;
  public String selectedTitle;
  /**
   * Maps a stored ad mode to its display text; any value not matched below, including null or
   * empty, falls through to "New movies".
   */
  public static String adModeLabel(String mode) {
    return "popular".equals(mode) ? "Popular movies" :
        "trending".equals(mode) ? "Trending movies" :
        "indian".equals(mode) ? "Indian movies" :
        "kids".equals(mode) ? "Kids movies" : "New movies";
  }
  @Override public final void onCreate(Bundle s) { super.onCreate(s); settings = PlaylistStore.getInstance(this); buildUi(); }
  /**
   * Clearing selectedRow first matters because addRow only sets it on a label match, so a stale
   * view from the previous tree is never refocused.
   */
  public final void buildUi() {
    selectedRow = null;
    ViewGroup root = AppUi.createHeroScreen(this, "CONTROL", "Settings");
    LinearLayout top = AppUi.createHorizontalLayout(this);
    top.setGravity(Gravity.CENTER_VERTICAL);
    top.addView(AppUi.createLabel(this, "Playback, privacy and viewing preferences", 14, AppUi.textSecondaryColor),
        new LinearLayout.LayoutParams(0, AppUi.dpToPx(this, 54), 1));
    Button back = AppUi.createTintedIconButton(this, 20, "Back", false, AppUi.iconColor);
    AppUi.setButtonStyle(this, back, AppUi.iconColor); back.setOnClickListener(new SettingsClickHandler(this, 0));
    top.addView(back, new LinearLayout.LayoutParams(AppUi.dpToPx(this, 130), AppUi.dpToPx(this, 50)));
    root.addView(top, AppUi.buildRowParams(this));
    ScrollView scroll = new SettlingScrollView(this); grid = new GridLayout(this);
    // Column count comes from the screen width in dp: under 760 gives 2, under 1050 gives 3, under
    // 1200 gives 4, otherwise 5; for example 960 dp gives 3 columns.
    grid.setColumnCount(AppUi.screenWidthDp(this) < 760 ? 2 : AppUi.screenWidthDp(this) < 1050 ? 3 :
        AppUi.screenWidthDp(this) < 1200 ? 4 : 5); grid.setPadding(0, 0, 0, AppUi.dpToPx(this, 20)); scroll.setFillViewport(true); scroll.addView(grid); root.addView(scroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
    addRow(8, "Playlists", "Switch, add or remove",
        "The services Lumora plays from", new SettingsClickHandler(this, 13), false);
    // An empty override means none is set, so the label falls through to "Follow panel · " plus
    // the mode from movieAdMode; "glass" and the five known modes are shown directly.
    String mode = settings.prefs.getString("ad_mode_override", "");
    addRow(9, "Home adverts",
        "new".equals(mode) || "popular".equals(mode) || "trending".equals(mode) ||
        "indian".equals(mode) || "kids".equals(mode) ? adModeLabel(mode) :
        "glass".equals(mode) ? "Lumora image" :
        "Follow panel · " + adModeLabel(settings.movieAdMode()),
        "What fills the panel beside the cards", new SettingsClickHandler(this, 14), false);
    addRow(21, "Player", AppUi.usesExternalPlayer(settings) ? "External app" : "Internal player",
        "Which player films, episodes and channels open in", new SettingsClickHandler(this, 15), false);
    // The stored format is upper-cased with Locale.ROOT so a default such as "m3u8" reads "M3U8"
    // on every device locale.
    addRow(10, "Live stream format", settings.prefs.getString("live_format", "m3u8").toUpperCase(Locale.ROOT),
        "How live channels are asked for", new SettingsClickHandler(this, 1), false);
    addRow(12, "Subtitles", settings.prefs.getBoolean("subtitles", true) ? "On when available" : "Off",
        "Show subtitles when a stream carries them", new SettingsClickHandler(this, 2), false);
    addRow(13, "Grid density", settings.prefs.getBoolean("compact_grid", false) ? "Compact" : "Comfortable",
        "How many posters fit across a row", new SettingsClickHandler(this, 3), false);
    addRow(27, "Theme colours", ThemePalette.loadSelected(this).title,
        "The colours used everywhere in the app", new SettingsClickHandler(this, 4), false);
    addRow(14, "Adult PIN", "Always on · PIN protected",
        "Adult categories ask for a PIN first", new SettingsClickHandler(this, 5), false);
    // The VPN card is only added on API 26 (Android O) or later, so on older devices the grid has
    // one card fewer.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      addRow(15, "VPN connection", "Private app routing",
          "Send only this app through a VPN", new SettingsClickHandler(this, 6), false); }
    addRow(16, "Category visibility", "Hide selected groups",
        "Choose which groups appear in the lists", new SettingsClickHandler(this, 7), false);
    // A key that is empty or only whitespace counts as unset, so the card reports the built-in
    // key.
    addRow(19, "Cast artwork", settings.prefs.getString("tmdb_key", "").trim().isEmpty() ? "Built-in TMDB key" : "Your own TMDB key",
        "Where cast photographs are fetched from", new SettingsClickHandler(this, 8), false);
    String source = settings.tmdbSource();
    // An empty key from tmdbApiKey wins over the stored source, so "No connections" is shown
    // whatever tmdbSource returns.
    addRow(10, "Data sources",
        AppUi.tmdbApiKey(this).isEmpty() ? "No connections" :
        "off".equals(source) ? "TMDB off" : "extend".equals(source) ? "TMDB extending" : "TMDB as fallback",
        "The addresses Lumora may connect to", new SettingsClickHandler(this, 9), false);
    addRow(2, "Live TV", settings.isLiveHidden() ? "Hidden" : "Shown",
        "Show the Live TV card on the home page", new SettingsClickHandler(this, 10), false);
    addRow(18, "Clear viewing history", "Recently watched and resume positions",
        "Forget everything watched so far", new SettingsClickHandler(this, 11), false);
    // A positive pending version replaces the installed version label and also turns on the card's
    // warning colours through the warn argument below.
    int update = AppUi.pendingUpdateVersion(this); String version;
    if (update > 0) { version = "Version " + update + " is ready to install"; }
    else { version = "Lumora 1.0 beta";
      // If the package lookup throws, the fixed beta label set just above is kept.
      try { PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
        version = "Lumora " + info.versionName + " (" + info.versionCode + ")"; } catch (Exception ignored) { /* keep the fallback label */ } }
    addRow(38, "Software update", version, "Check for and install a newer build",
        new SettingsClickHandler(this, 12), AppUi.pendingUpdateVersion(this) > 0);
    setContentView(root);
    // Focus is posted to the row rather than requested now, so it runs after the new content view
    // has been laid out.
    LinearLayout focused = selectedRow;
    if (focused != null) focused.post(new FocusRequester(focused, 0));
  }
  /**
   * Builds exactly 14 labels, so ThemePalette.themes must hold at least 14 entries; if no id
   * matches the saved theme, the first entry stays selected.
   */
  public final void showThemePicker() { ThemePalette[] themes = ThemePalette.themes;
    ThemePalette current = ThemePalette.loadSelected(this); String[] labels = new String[14];
    int selected = 0; for (int i = 0; i < 14; i++)
    { labels[i] = themes[i].title + "   ·   " + themes[i].description; if (themes[i].id.equals(current.id))  selected = i; }
    AppUi.showChoiceDialog(this, "Theme colours", labels, selected, new PinCallback(this, themes, current), null); }
  /**
   * The first argument is passed unchanged to createIconBadge; warn switches the badge and value
   * text from the normal icon colour to secondaryHighlight.
   */
  public final void addRow(int key, String label, String value, String detail, View.OnClickListener action, boolean warn) {
    int iconColor = warn ? AppUi.secondaryHighlight : AppUi.iconColor; LinearLayout row = AppUi.createVerticalLayout(this);
    row.setGravity(Gravity.CENTER_VERTICAL); row.setBackground(AppUi.buildStateDrawable(
      AppUi.buildRaisedBackground(14, AppUi.panelColorStart, this), AppUi.buildBorderedBackground(14, AppUi.secondaryColor, AppUi.colorSurfaceAlt, this),
      AppUi.buildRoundedBackground(14, AppUi.secondaryColor, AppUi.iconColor, this)));
    row.setPadding(AppUi.dpToPx(this, 18), AppUi.dpToPx(this, 18), AppUi.dpToPx(this, 18),
        AppUi.dpToPx(this, 18)); row.setContentDescription(label + ": " + value + ". " + detail);
    AppUi.makeFocusable(row); row.addView(AppUi.createIconBadge(this, key, 44, iconColor, AppUi.dpToPx(this, 12)));
    TextView title = AppUi.createTitleText(this, label, 16); title.setMaxLines(1);
    title.setEllipsize(TextUtils.TruncateAt.END); title.setIncludeFontPadding(false); row.addView(title, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    // The value uses secondary text colour unless the warning colour is in use, in which case it
    // takes that colour too.
    TextView valueText = AppUi.createLabel(this, value, 13, iconColor == AppUi.iconColor
      ? AppUi.textSecondaryColor : iconColor); valueText.setMaxLines(1); valueText.setEllipsize(TextUtils.TruncateAt.END);
    valueText.setLineSpacing(0, 1.10f); valueText.setPadding(0, AppUi.dpToPx(this, 4), 0, 0); valueText.setGravity(Gravity.TOP);
    row.addView(valueText, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, AppUi.dpToPx(this, 22)));
    TextView description = AppUi.createLabel(this, detail, 12, AppUi.hintColor); description.setMaxLines(2);
    description.setEllipsize(TextUtils.TruncateAt.END); description.setLineSpacing(0, 1.05f); description.setPadding(0, AppUi.dpToPx(this, 2), 0, 0);
    description.setGravity(Gravity.TOP); row.addView(description, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, AppUi.dpToPx(this, 34)));
    // The click listener wraps the card's own action together with its label; a card whose label
    // equals selectedTitle becomes the one refocused after the rebuild.
    row.setOnClickListener(new ActionClickListener(this, label, action, 2)); if (label.equals(selectedTitle)) selectedRow = row;
    // Width 0 with a column weight of 1 makes all columns share the width equally, while every
    // card has the same fixed 182 dp height.
    GridLayout.LayoutParams params = new GridLayout.LayoutParams(); params.width = 0; params.height = AppUi.dpToPx(this, 182);
    params.columnSpec = GridLayout.spec(GridLayout.UNDEFINED, 1, 1); params.setMargins(AppUi.dpToPx(this, 6), AppUi.dpToPx(this, 6), AppUi.dpToPx(this, 6), AppUi.dpToPx(this, 6)); grid.addView(row, params); }
  // Flips a boolean preference and redraws the screen.
  public final void toggle(String key, boolean defaultValue) {
    PlaylistStore prefs = settings;
    // The default is used when the key was never stored, so the first toggle of "subtitles"
    // (default true) writes false.
    boolean value = !prefs.prefs.getBoolean(key, defaultValue);
    prefs.prefs.edit().putBoolean(key, value).apply();
    // The screen is rebuilt rather than patched, and SharedPreferences apply updates the in-memory
    // value at once, so buildUi reads the new setting.
    buildUi(); }
}
