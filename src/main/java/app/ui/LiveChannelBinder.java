/*
 * Builds the row views for the live screen's lists, fills them with channel or category data, and
 * filters D-pad keys. getLayout creates empty rows and bindItem later fills them by child index,
 * so the two must agree on child order. Every listener attached here calls back into the same
 * LiveActivity, which supplies the playing stream, the favourites and the channel list.
 */
package app.ui;

import android.view.Gravity;
import android.graphics.Typeface;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONObject;

import uk.syrizo.tv.LiveActivity;

/**
 * One class serves several roles, chosen by mode. bindItem binds a channel row for mode 0 and a
 * category row otherwise. getLayout builds a track row for mode 3 and a channel row otherwise.
 * onKey handles keys for mode 1 and for the default.
 */
public final class LiveChannelBinder implements ItemBinder, KeyFilter, LayoutProvider {
    public final int mode;
    public final LiveActivity activity;
    public LiveChannelBinder(LiveActivity liveActivity, int i) {
        mode = i;
        activity = liveActivity;
    }
    @Override
    public final void bindItem(View view, Object obj, int i) {
        switch (mode) {
            case 0:
                JSONObject channel = (JSONObject) obj;
                LiveActivity liveActivity = activity;
                LinearLayout row = (LinearLayout) view;
                String streamId = channel.optString("stream_id");
                String name = channel.optString("name", "Untitled");
                JSONObject current = liveActivity.currentStream;
                // A row counts as playing when its stream_id string equals the current stream's.
                // With no current stream, no row is highlighted.
                boolean playing = current != null && streamId.equals(current.optString("stream_id"));
                TextView numberView = (TextView) row.getChildAt(0);
                ImageView iconView = (ImageView) row.getChildAt(1);
                TextView nameView = (TextView) row.getChildAt(2);
                ImageView favouriteView = (ImageView) row.getChildAt(3);
                int number = channel.optInt("num", 0);
                // A missing or non-positive num gives an empty label hidden with GONE (8), so the
                // icon takes the number's place.
                numberView.setText(number > 0 ? String.valueOf(number) : "");
                numberView.setVisibility(number > 0 ? 0 : 8);
                numberView.setTextColor(playing ? AppUi.iconColor : AppUi.textSecondaryColor);
                // The icon is requested at 96 by 96, together with the store's matched icon for
                // this channel and an IconDrawable in the hint colour.
                ImageLoader.loadInto(liveActivity, iconView, channel.optString("stream_icon"), 96, 96, null, liveActivity.appStore.matchedIcon(channel), new IconDrawable(liveActivity, 2, AppUi.hintColor));
                nameView.setText(name);
                nameView.setTextColor(AppUi.textColor);
                // The playing row's name uses style 1 (bold) and all other rows use style 0
                // (normal).
                nameView.setTypeface(Typeface.create("sans-serif-medium", playing ? 1 : 0));
                int favouriteVisibility;
                // Non-favourites use INVISIBLE (4) rather than GONE, so the star keeps its 18dp
                // slot and names stay the same width across rows.
                if (liveActivity.appStore.isLiveFavorite(streamId)) {
                    favouriteVisibility = 0;
                } else {
                    favouriteVisibility = 4;
                }
                favouriteView.setVisibility(favouriteVisibility);
                // Every visual and listener is set on each call, so a row bound earlier for
                // another channel is fully overwritten. For example, num 5 named News gets the
                // description "5 News".
                row.setBackground(AppUi.makeFocusBackground(liveActivity, playing));
                row.setContentDescription((number > 0 ? number + " " : "") + name);
                // The click action captures the playing flag as it was at bind time, together with
                // the channel object.
                row.setOnClickListener(new ClickAction(liveActivity, playing, channel));
                row.setOnLongClickListener(new JsonLongClickListener(liveActivity, channel));
                return;
            default:
                // Every mode other than 0 binds a category row, and the activity does the work.
                activity.bindCategoryRow((LinearLayout) view, (CategoryItem) obj);
                return;
        }
    }
    @Override
    public final LinearLayout getLayout() {
        LiveActivity liveActivity = activity;
        switch (mode) {
            case 3:
                // Track rows pass keys to a mode 2 binder, which takes the default branch of
                // onKey.
                LinearLayout trackRow = AppUi.createCategoryRow(liveActivity);
                // Track rows have a fixed 50dp height; channel rows below use 54dp.
                trackRow.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, AppUi.dpToPx(liveActivity, 50.0f)));
                AppUi.bindKeyListener(trackRow, new LiveChannelBinder(liveActivity, 2));
                return trackRow;
            default:
                // Children are added in the order bindItem reads them: 0 number, 1 icon, 2 name, 3
                // favourite.
                LinearLayout row = AppUi.createHorizontalLayout(liveActivity);
                row.setGravity(Gravity.CENTER_VERTICAL);
                row.setPadding(AppUi.dpToPx(liveActivity, 8.0f), 0, AppUi.dpToPx(liveActivity, 10.0f), 0);
                row.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, AppUi.dpToPx(liveActivity, 54.0f)));
                AppUi.makeFocusable(row);
                TextView numberView = AppUi.createLabel(liveActivity, "", 12.0f, AppUi.textSecondaryColor);
                numberView.setGravity(Gravity.CENTER);
                numberView.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
                row.addView(numberView, new LinearLayout.LayoutParams(AppUi.dpToPx(liveActivity, 36.0f), ViewGroup.LayoutParams.MATCH_PARENT));
                // The number starts hidden; bindItem shows it only for channels with a positive
                // num.
                numberView.setVisibility(View.GONE);
                ImageView iconView = new ImageView(liveActivity);
                iconView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                // The rounded tile behind the icon is drawn only when not running on television.
                if (!AppUi.isTelevision) {
                    iconView.setBackground(AppUi.buildRoundedBackground(8.0f, AppUi.panelColorEnd, 0, liveActivity));
                }
                iconView.setPadding(AppUi.dpToPx(liveActivity, 4.0f), AppUi.dpToPx(liveActivity, 4.0f), AppUi.dpToPx(liveActivity, 4.0f), AppUi.dpToPx(liveActivity, 4.0f));
                row.addView(iconView, new LinearLayout.LayoutParams(AppUi.dpToPx(liveActivity, 40.0f), AppUi.dpToPx(liveActivity, 40.0f)));
                TextView nameView = AppUi.createLabel(liveActivity, "", 14.0f, AppUi.textColor);
                nameView.setMaxLines(1);
                nameView.setEllipsize(TextUtils.TruncateAt.END);
                nameView.setPadding(AppUi.dpToPx(liveActivity, 10.0f), 0, AppUi.dpToPx(liveActivity, 6.0f), 0);
                // Zero width with weight 1 lets the name fill the space left between the 40dp icon
                // and the 18dp star, ellipsizing on one line.
                row.addView(nameView, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1.0f));
                ImageView favouriteView = new ImageView(liveActivity);
                favouriteView.setImageDrawable(new IconDrawable(liveActivity, 23, AppUi.highlightAccent));
                favouriteView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                row.addView(favouriteView, new LinearLayout.LayoutParams(AppUi.dpToPx(liveActivity, 18.0f), AppUi.dpToPx(liveActivity, 18.0f)));
                row.setOnFocusChangeListener(new FocusChangeHandler(liveActivity, row, 2));
                // Keys on channel rows go to a PinConfirmAction in mode 7, not to this class's
                // onKey.
                AppUi.bindKeyListener(row, new app.player.PinConfirmAction(liveActivity, row, 7));
                return row;
        }
    }
    @Override
    public final boolean onKey(int keyCode) {
        LiveActivity liveActivity = activity;
        switch (mode) {
            case 1:
                // DPAD left jumps back to the channel list; up and down are consumed
                if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
                    AppUi.scrollToSelected(liveActivity.channelList);
                } else if (keyCode != KeyEvent.KEYCODE_DPAD_DOWN && keyCode != KeyEvent.KEYCODE_DPAD_UP) {
                    return false;
                }
                return true;
            default:
                // In this mode every key first stamps the activity's last update time, including
                // keys that are not consumed. Only DPAD right is consumed, and it moves to the
                // channel list.
                liveActivity.lastUpdateTime = SystemClock.uptimeMillis();
                if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                    AppUi.scrollToSelected(liveActivity.channelList);
                    return true;
                }
                return false;
        }
    }
}
