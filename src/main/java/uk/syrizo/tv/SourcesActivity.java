/*
 * Shows the data-sources screen, which has a single card describing the TMDB connection and its
 * mode. buildUi reads the API key and the stored tmdbSource from PlaylistStore, draws the card
 * with a status taken from statusLabel, and hands the card's NamedFlag to a ViewClickListener for
 * taps. After setContentView the first card is given focus through a posted request.
 */
package uk.syrizo.tv;

import app.ui.FocusRequester;
import app.ui.AppUi;
import app.ui.BaseActivity;
import app.ui.PlaylistStore;
import app.ui.ViewClickListener;
import app.ui.ActionClickListener2;
import app.ui.NamedFlag;

import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;

public final class SourcesActivity extends BaseActivity {
  public PlaylistStore settings;
  public LinearLayout list;
  public LinearLayout firstRow;
  @Override
  public final void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    settings = PlaylistStore.getInstance(this);
    buildUi();
  }

  /**
   * Any value other than "off" or "extend", including null, is reported as "Fallback only".
   */
  public final String statusLabel() {
    String source = settings.tmdbSource();
    return "off".equals(source) ? "Off" : "extend".equals(source) ? "Extend" : "Fallback only";
  }

  public final void buildUi() {
    ViewGroup root = AppUi.createHeroScreen(this, "CONNECTIONS", "Data sources");
    LinearLayout top = AppUi.createHorizontalLayout(this);
    top.addView(AppUi.createLabel(this, "Your playlist always comes first. These only fill what it leaves out, unless you let one extend it.",
        14, AppUi.textSecondaryColor), new LinearLayout.LayoutParams(0, AppUi.dpToPx(this, 55), 1));
    View back = AppUi.createIconButton(this, 20, "Settings", false);
    back.setOnClickListener(new ActionClickListener2(2, this));
    top.addView(back, new LinearLayout.LayoutParams(AppUi.dpToPx(this, 145), AppUi.dpToPx(this, 50)));
    root.addView(top, AppUi.buildRowParams(this));

    ScrollView scroll = new ScrollView(this);
    list = AppUi.createVerticalLayout(this);
    scroll.addView(list);
    root.addView(scroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

    // The list holds one NamedFlag whose flag is true only when an API key is present; the loop
    // below draws a card per entry.
    ArrayList<NamedFlag> rows = new ArrayList<>();
    boolean keyMissing = AppUi.tmdbApiKey(this).isEmpty();
    rows.add(new NamedFlag(keyMissing ? "No key — set one in Settings, Cast artwork" : "Connected", !keyMissing));
    for (NamedFlag row : rows) {
      LinearLayout item = AppUi.createVerticalLayout(this);
      item.setPadding(AppUi.dpToPx(this, 18), AppUi.dpToPx(this, 18), AppUi.dpToPx(this, 18), AppUi.dpToPx(this, 18));
      item.setBackground(AppUi.buildStateDrawable(
          AppUi.buildRaisedBackground(14, AppUi.panelColorStart, this),
          AppUi.buildBorderedBackground(14, AppUi.secondaryColor, AppUi.colorSurfaceAlt, this),
          AppUi.buildRoundedBackground(14, AppUi.secondaryColor, AppUi.iconColor, this)));
      AppUi.makeFocusable(item);
      LinearLayout heading = AppUi.createHorizontalLayout(this);
      heading.setGravity(Gravity.CENTER_VERTICAL);
      heading.addView(AppUi.createTitleText(this, "TMDB", 19), new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
      // The status is highlighted only when a key exists and the source is not "off"; a key with
      // source "off" still shows a muted "Off".
      boolean enabled = row.enabled && !"off".equals(settings.tmdbSource());
      TextView status = AppUi.createLabel(this, statusLabel(), 15,
          enabled ? AppUi.iconColor : AppUi.textSecondaryColor);
      status.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
      heading.addView(status, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
      item.addView(heading, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, AppUi.dpToPx(this, 30)));
      item.addView(AppUi.createLabel(this, "Posters, plots and cast photographs", 14, AppUi.textSecondaryColor),
          new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, AppUi.dpToPx(this, 26)));
      // The message line is coloured by the key check alone, separately from the status colour
      // above.
      item.addView(AppUi.createLabel(this, row.name, 13,
          row.enabled ? AppUi.colorHighlight : AppUi.highlightAccent),
          new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, AppUi.dpToPx(this, 24)));
      item.setContentDescription("TMDB: " + statusLabel());
      // The tap handler receives the same NamedFlag used to draw the card, along with the value
      // 10.
      item.setOnClickListener(new ViewClickListener(this, row, 10));
      LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
      params.setMargins(0, 0, 0, AppUi.dpToPx(this, 12));
      list.addView(item, params);
      // Only the first card drawn is kept as the focus target.
      if (firstRow == null) firstRow = item;
    }
    setContentView(root);
    // The deferred request on the decor view comes first, then the first card is focused in a post
    // so it runs after layout.
    AppUi.requestFocusDeferred(getWindow().getDecorView());
    LinearLayout first = firstRow;
    if (first != null) first.post(new FocusRequester(first, 1));
  }

}
