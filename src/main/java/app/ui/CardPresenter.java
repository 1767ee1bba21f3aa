/*
 * Builds and fills the views for catalogue title cards and category rows, and handles keys on
 * category rows. The value given at construction picks the role: getLayout builds a category row
 * for 1 and a poster card otherwise, while bindItem fills a category for 2 and a title card
 * otherwise. Binding a title reads the activity's shared rowCache, favourites and stored progress,
 * and records the image's key in pendingTasks before any background artwork lookup is queued, so a
 * late result can be checked against the title the recycled view now shows.
 */
package app.ui;

import android.view.Gravity;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

import app.player.PinCallback;
import androidx.recyclerview.widget.RecyclerView;
import uk.syrizo.tv.CatalogueActivity;

public final class CardPresenter implements KeyFilter, LayoutProvider, ItemBinder {
    public final int value;
    public final CatalogueActivity activity;

    public CardPresenter(CatalogueActivity activity, int value) {
        this.value = value;
        this.activity = activity;
    }

    @Override
    public void bindItem(View view, Object item, int index) {
        switch (value) {
            case 2: {
                LabelValue category = (LabelValue) item;
                activity.bindCategory((LinearLayout) view, category);
                return;
            }
            default: {
                JSONObject title = (JSONObject) item;
                LinearLayout card = (LinearLayout) view;
                // This key ties the title to rowCache, pendingKeys, favouriteKeys, the watched
                // preference and the background lookup.
                String key = activity.streamKey(title);
                String name = title.optString("name", "Untitled");
                // These child indexes depend on the order getLayout adds views: the poster frame
                // then the label, and inside the poster the image, rating badge, heart and
                // progress bar.
                FrameLayout poster = (FrameLayout) card.getChildAt(0);
                ImageView image = (ImageView) poster.getChildAt(0);
                TextView rating = (TextView) poster.getChildAt(1);
                ImageView heart = (ImageView) poster.getChildAt(2);
                View progress = poster.getChildAt(3);
                TextView label = (TextView) card.getChildAt(1);
                // Recording the key marks which title this recycled image now shows; the
                // background lookup compares pendingTasks against its own key before applying a
                // result.
                image.setTag(2131165307, key);
                activity.pendingTasks.put(image, key);
                // Series prefer cover first and other types prefer stream_icon; the remaining
                // fields follow in the same order.
                String[] keys = "series".equals(activity.contentType)
                        ? new String[]{"cover", "stream_icon", "movie_image", "cover_big", "poster"}
                        : new String[]{"stream_icon", "cover", "movie_image", "cover_big", "poster"};
                // First usable artwork field, in order of preference
                String url = "";
                for (String field : keys) {
                    String candidate = title.optString(field, "").trim();
                    // Blank values and the literal text null count as missing, so a stream_icon of
                    // "null" falls through to cover.
                    if (!candidate.isEmpty() && !"null".equalsIgnoreCase(candidate)) {
                        url = candidate;
                        break;
                    }
                }
                // An artwork URL found earlier by a lookup for this key, or empty when none is
                // cached.
                String extended = (String) activity.rowCache.getOrDefault(key, "");
                // With tmdbSource set to extend, a cached lookup result wins over the feed URL;
                // any other source uses the feed URL whenever it exists.
                boolean canBeReplaced = !"extend".equals(activity.store.tmdbSource()) || extended.isEmpty();
                // For example, extend with a cached URL shows the cached one even when stream_icon
                // is set, while any other source with no feed URL falls back to the cached value,
                // which may be empty.
                String shown = url.isEmpty() || !canBeReplaced ? extended : url;

                // Requests the image at 320 by 480 and passes an IconDrawable whose variant
                // depends on whether the content is series.
                ImageLoader.loadInto(activity, image, shown, 320, 480, null, null, new IconDrawable(activity, "series".equals(activity.contentType) ? 4 : 3, AppUi.hintColor));
                image.setScaleType(ImageView.ScaleType.CENTER_CROP);
                // A lookup is queued only when the feed has no artwork or the source is extend,
                // the source is not off, the key is non-empty and uncached, and pendingKeys.add
                // reports the key as newly added, so a title already waiting is not queued twice.
                if ((url.isEmpty() || "extend".equals(activity.store.tmdbSource())) && !"off".equals(activity.store.tmdbSource()) && !key.isEmpty() && !activity.rowCache.containsKey(key) && activity.pendingKeys.add(key)) {
                    String query = title.optString("name", "");
                    // The release text falls back from year to releaseDate to release_date.
                    String released = title.optString("year", title.optString("releaseDate", title.optString("release_date", ""))).trim();
                    // Takes the first 19xx or 20xx run from the release text, or from the name
                    // when that is empty; a name ending in "(2019)" with no release fields gives
                    // 2019, and no match gives an empty year.
                    Matcher matcher = Pattern.compile("(19|20)\\d{2}").matcher(released.isEmpty() ? title.optString("name", "") : released);
                    String year = matcher.find() ? matcher.group() : "";
                    String tmdbId = title.optString("tmdb_id", "").trim();
                    // Hands the key, image, tmdb_id, name and year to TaskRunnable mode 0 on the
                    // shared loaderPool.
                    TaskRunnable task = new TaskRunnable(activity, key, image, tmdbId, query, year);
                    CatalogueActivity.loaderPool.execute(task);
                }
                // rating is preferred over rating_5based; an empty, 0, 0.0 or null value hides the
                // badge instead of showing a zero.
                String rate = title.optString("rating", title.optString("rating_5based", "")).trim();
                boolean known = !rate.isEmpty() && !"0".equals(rate) && !"0.0".equals(rate) && !"null".equalsIgnoreCase(rate);
                rating.setVisibility(known ? View.VISIBLE : View.GONE);
                if (known) rating.setText("★ " + rate);
                heart.setVisibility(activity.favouriteKeys.contains(key) ? View.VISIBLE : View.GONE);
                int watched;
                // Series cards always show no progress; movies read a watched value stored under a
                // scoped key made from movie_ and the title key.
                if ("series".equals(activity.contentType)) {
                    watched = 0;
                } else {
                    PlaylistStore store = activity.store;
                    String watchedKey = store.scopedKey("watched", "movie_" + key);
                    watched = store.prefs.getInt(watchedKey, 0);
                }
                AppUi.setSplitWeight(progress, watched);
                label.setText(name);
                card.setContentDescription(name);
                // The listeners capture this bind's title, key and index, so they are set again on
                // every rebind of a recycled card.
                card.setOnClickListener(new ViewClickListener(activity, title, 1));
                card.setOnLongClickListener(new FavouriteLongClickListener(activity, key, index));
                return;
            }
        }
    }

    @Override
    public LinearLayout getLayout() {
        LinearLayout layout2;
        LinearLayout card;
        switch (value) {
            case 1:
                // Category rows are a fixed 50 dp tall, and a CardPresenter with value 0 is bound
                // as their key listener.
                card = AppUi.createCategoryRow(activity);
                card.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, AppUi.dpToPx(activity, 50.0F)));
                AppUi.bindKeyListener(card, new CardPresenter(activity, 0));
                return card;
            default:
                layout2 = AppUi.createVerticalLayout(activity);
                // Card size comes from the activity's cardWidth and cardHeight, with a 6 dp margin
                // on every side.
                layout2.setLayoutParams(new RecyclerView.LayoutParams(activity.cardWidth, activity.cardHeight));
                ((ViewGroup.MarginLayoutParams) layout2.getLayoutParams()).setMargins(AppUi.dpToPx(activity, 6.0F), AppUi.dpToPx(activity, 6.0F), AppUi.dpToPx(activity, 6.0F), AppUi.dpToPx(activity, 6.0F));
                layout2.setPadding(AppUi.dpToPx(activity, 5.0F), AppUi.dpToPx(activity, 5.0F), AppUi.dpToPx(activity, 5.0F), AppUi.dpToPx(activity, 6.0F));
                // Three backgrounds with the same 14 dp corner radius are combined by
                // buildStateDrawable.
                layout2.setBackground(AppUi.buildStateDrawable(AppUi.buildRaisedBackground(14.0F, AppUi.panelColorStart, activity), AppUi.buildBorderedBackground(14.0F, AppUi.secondaryColor, 0, activity), AppUi.buildRoundedBackground(14.0F, AppUi.secondaryColor, AppUi.iconColor, activity)));
                AppUi.makeFocusable(layout2);
                // The poster's children must stay in this order, image, rating, heart, progress
                // bar, because bindItem reads them by index 0 to 3.
                FrameLayout poster = new FrameLayout(activity);
                // Clipping to the outline keeps the center-cropped image inside the rounded
                // background's corners.
                poster.setClipToOutline(true);
                poster.setBackground(AppUi.buildRoundedBackground(10.0F, AppUi.panelColorEnd, 0, activity));
                ImageView image = new ImageView(activity);
                image.setScaleType(ImageView.ScaleType.CENTER_CROP);
                poster.addView(image, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                TextView rating = AppUi.createBadge(activity, "", AppUi.withAlpha(AppUi.backgroundColor, 204), AppUi.highlightAccent);
                ViewGroup.MarginLayoutParams bottomLeft = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.LEFT);
                bottomLeft.setMargins(AppUi.dpToPx(activity, 6.0F), 0, 0, AppUi.dpToPx(activity, 6.0F));
                poster.addView(rating, bottomLeft);
                ImageView heart = new ImageView(activity);
                heart.setImageDrawable(new IconDrawable(activity, 23, AppUi.highlightAccent));
                heart.setBackground(AppUi.buildRoundedBackground(8.0F, AppUi.withAlpha(AppUi.backgroundColor, 176), 0, activity));
                heart.setPadding(AppUi.dpToPx(activity, 5.0F), AppUi.dpToPx(activity, 5.0F), AppUi.dpToPx(activity, 5.0F), AppUi.dpToPx(activity, 5.0F));
                ViewGroup.MarginLayoutParams topRight = new FrameLayout.LayoutParams(AppUi.dpToPx(activity, 28.0F), AppUi.dpToPx(activity, 28.0F), 53);
                topRight.setMargins(0, AppUi.dpToPx(activity, 6.0F), AppUi.dpToPx(activity, 6.0F), 0);
                poster.addView(heart, topRight);
                poster.addView(AppUi.createProgressBar(activity), new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, AppUi.dpToPx(activity, 4.0F), Gravity.BOTTOM));
                // Zero height with weight 1 lets the poster take all the height left after the
                // fixed 44 dp label.
                layout2.addView(poster, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1.0F));
                TextView label = AppUi.createLabel(activity, "", 13.0F, AppUi.textColor);
                label.setMaxLines(2);
                label.setEllipsize(TextUtils.TruncateAt.END);
                label.setLineSpacing(0.0F, 1.05F);
                label.setPadding(AppUi.dpToPx(activity, 4.0F), AppUi.dpToPx(activity, 6.0F), AppUi.dpToPx(activity, 4.0F), 0);
                label.setGravity(Gravity.TOP);
                layout2.addView(label, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, AppUi.dpToPx(activity, 44.0F)));
                AppUi.bindKeyListener(layout2, new PinCallback(activity, layout2, 4));
                return layout2;
        }
    }

    @Override
    public boolean onKey(int keyCode) {
        // The time is recorded for every key, whether or not the key is handled.
        activity.lastEventTime = SystemClock.uptimeMillis();
        boolean handled = false;
        // D-pad right moves focus over to the title grid
        if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
            AppUi.scrollToSelected(activity.titleList);
            handled = true;
        }
        // Only D-pad right reports handled; every other key returns false.
        return handled;
    }
}
