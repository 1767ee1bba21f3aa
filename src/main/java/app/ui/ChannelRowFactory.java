/*
 * Creates and fills the rows of the overlay's channel list. getLayout builds a row whose children
 * are, in this order: number text, logo, name and favourite icon. bindItem reads them back by
 * index 0 to 3, so the two methods must keep the same order. Binding highlights the row at the
 * overlay's currentIndex with the icon colour, a bold name and a focus background. Binding also
 * attaches a ViewClickListener that carries the bound stream back to the overlay.
 */
package app.ui;

import android.view.ViewGroup;
import android.view.Gravity;
import android.widget.LinearLayout;

import app.player.DelegatingAction;
import uk.syrizo.tv.LiveActivity;

public final class ChannelRowFactory implements LayoutProvider, ItemBinder {
    public final ChannelOverlay overlay;

    public ChannelRowFactory(ChannelOverlay overlay) {
        this.overlay = overlay;
    }

    @Override
    public void bindItem(android.view.View view, Object item, int position) {
        org.json.JSONObject stream = (org.json.JSONObject) item;
        ChannelOverlay overlay = this.overlay;
        overlay.getClass();
        android.widget.LinearLayout row = (android.widget.LinearLayout) view;
        // currentIndex scans the whole channel list, so each bind is linear in the list size. Only
        // the row whose position equals that index is styled as current.
        boolean current = position == overlay.currentIndex();
        android.widget.TextView number = (android.widget.TextView) row.getChildAt(0);
        android.widget.ImageView logo = (android.widget.ImageView) row.getChildAt(1);
        android.widget.TextView name = (android.widget.TextView) row.getChildAt(2);
        android.widget.ImageView favourite = (android.widget.ImageView) row.getChildAt(3);
        int num = stream.optInt("num", 0);
        // A missing or non-positive "num" leaves the number text empty.
        number.setText(num > 0 ? String.valueOf(num) : "");
        number.setTextColor(current ? AppUi.iconColor : AppUi.textSecondaryColor);
        String logoUrl = stream.optString("stream_icon");
        LiveActivity activity = overlay.activity;
        String overrideUrl = PlaylistStore.getInstance(activity).matchedIcon(stream);
        IconDrawable fallback = new IconDrawable(activity, 2, AppUi.hintColor);
        ImageLoader.loadInto(overlay.activity, logo, logoUrl, 96, 96, null, overrideUrl, fallback);
        name.setText(stream.optString("name", "Untitled"));
        // In Typeface styles, 1 is BOLD and 0 is NORMAL, so only the current channel's name is
        // bold.
        name.setTypeface(android.graphics.Typeface.create("sans-serif-medium", current ? 1 : 0));
        // INVISIBLE rather than GONE keeps the 18 dp icon slot on every row, so names stay aligned
        // whether or not a channel is a favourite.
        favourite.setVisibility(PlaylistStore.getInstance(activity).isLiveFavorite(stream.optString("stream_id"))
                ? android.view.View.VISIBLE
                : android.view.View.INVISIBLE);
        row.setBackground(AppUi.makeFocusBackground(activity, current));
        // A new listener is attached on every bind, so a recycled row's click always carries the
        // stream it is now showing.
        row.setOnClickListener(new ViewClickListener(overlay, stream, 6));
    }

    @Override
    public android.widget.LinearLayout getLayout() {
        LiveActivity activity = this.overlay.activity;
        android.widget.LinearLayout row = AppUi.createHorizontalLayout(activity);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(AppUi.dpToPx(activity, 8.0F), 0, AppUi.dpToPx(activity, 10.0F), 0);
        // Every row spans the list's width at a fixed height of 54 dp.
        row.setLayoutParams(new android.view.ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, AppUi.dpToPx(activity, 54.0F)));
        AppUi.makeFocusable(row);
        android.widget.TextView number = AppUi.createLabel(activity, "", 12.0F, AppUi.textSecondaryColor);
        number.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams numberLp = new LinearLayout.LayoutParams(AppUi.dpToPx(activity, 36.0F),
                android.view.ViewGroup.LayoutParams.MATCH_PARENT);
        row.addView(number, numberLp);
        // The number column is GONE, so the number text and colour set in bindItem take up no
        // space and are not drawn.
        number.setVisibility(android.view.View.GONE);
        android.widget.ImageView logo = new android.widget.ImageView(activity);
        logo.setScaleType(android.widget.ImageView.ScaleType.CENTER_INSIDE);
        if (!AppUi.isTelevision) {
            logo.setBackground(AppUi.buildRoundedBackground(8.0F, AppUi.panelColorEnd, 0, activity));
        }
        logo.setPadding(AppUi.dpToPx(activity, 4.0F), AppUi.dpToPx(activity, 4.0F), AppUi.dpToPx(activity, 4.0F),
                AppUi.dpToPx(activity, 4.0F));
        row.addView(logo, new LinearLayout.LayoutParams(AppUi.dpToPx(activity, 40.0F), AppUi.dpToPx(activity, 40.0F)));
        android.widget.TextView name = AppUi.createLabel(activity, "", 14.0F, AppUi.textColor);
        name.setMaxLines(1);
        name.setEllipsize(android.text.TextUtils.TruncateAt.END);
        name.setPadding(AppUi.dpToPx(activity, 10.0F), 0, AppUi.dpToPx(activity, 6.0F), 0);
        LinearLayout.LayoutParams nameLp = new LinearLayout.LayoutParams(0,
                android.view.ViewGroup.LayoutParams.MATCH_PARENT, 1.0F);
        row.addView(name, nameLp);
        android.widget.ImageView favourite = new android.widget.ImageView(activity);
        favourite.setImageDrawable(new IconDrawable(activity, 23, AppUi.highlightAccent));
        row.addView(favourite, new LinearLayout.LayoutParams(AppUi.dpToPx(activity, 18.0F), AppUi.dpToPx(activity, 18.0F)));
        AppUi.bindKeyListener(row, new DelegatingAction(9, row));
        return row;
    }
}
