/*
 * Builds and fills the rows of a programme guide list for a GuideActivity. getLayout creates a row
 * with three children in a fixed order: a time label, a one-line title and a status badge.
 * bindItem fetches those children by position 0, 1 and 2, so the two methods must keep the same
 * order. For each programme JSON object, bindItem works out whether it is live, upcoming, ended or
 * available as catch-up, then sets the texts, colours, badge background, accessibility description
 * and click listener to match.
 */
package app.ui;

import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONObject;

import uk.syrizo.tv.GuideActivity;

public final class GuideRowAdapter implements LayoutProvider, ItemBinder {
    public final GuideActivity activity;

    public GuideRowAdapter(GuideActivity activity) {
        this.activity = activity;
    }

    @Override public LinearLayout getLayout() {
        final GuideActivity p = activity;
        LinearLayout item = AppUi.createHorizontalLayout(p);
        item.setGravity(Gravity.CENTER_VERTICAL);
        item.setPadding(AppUi.dpToPx(p, 14), 0, AppUi.dpToPx(p, 12), 0);
        item.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, AppUi.dpToPx(p, 58)));
        AppUi.makeFocusable(item);
        TextView time = AppUi.createLabel(p, "", 14, AppUi.iconColor);
        time.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        item.addView(time, new LinearLayout.LayoutParams(AppUi.dpToPx(p, 170), ViewGroup.LayoutParams.MATCH_PARENT));
        TextView title = AppUi.createLabel(p, "", 15, AppUi.textColor);
        title.setMaxLines(1);
        title.setEllipsize(TextUtils.TruncateAt.END);
        item.addView(title, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
        TextView status = AppUi.createBadge(p, "", AppUi.panelColorEnd, AppUi.textSecondaryColor);
        item.addView(status, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return item;
    }

    @Override public void bindItem(View view, Object raw, int index) {
        JSONObject item = (JSONObject) raw;
        final GuideActivity p = activity;
        LinearLayout item_view = (LinearLayout) view;
        // Programme timestamps are compared in seconds, so the current time is converted from
        // milliseconds.
        long now = System.currentTimeMillis() / 1000;
        long start = GuideActivity.parseTimestamp(item, "start_timestamp", "start");
        long end = GuideActivity.parseTimestamp(item, "stop_timestamp", "end");
        // Live means start has passed and end has not, so a programme ending exactly now is not
        // live.
        boolean live = start <= now && end > now;
        // Catch-up needs a finished programme with an archive that is still inside the allowed number of days
        boolean catchup = false;
        if (p.archiveEnabled && start > 0 && end > start && end < now) {
            // A programme with no has_archive key is treated as archived; otherwise the flag must
            // be the number 1 or the string "1".
            catchup = !item.has("has_archive") || item.optInt("has_archive", 0) == 1
                    || "1".equals(item.optString("has_archive"));
            int days = p.archiveDays;
            // With archiveDays 7, anything starting more than 604800 seconds ago is outside the
            // window. The 86400L keeps the product a long, so a large day count cannot overflow
            // int. A days value of zero or less applies no limit.
            if (catchup && days > 0 && start < now - days * 86400L) {
                catchup = false;
            }
        }
        TextView time_view = (TextView) item_view.getChildAt(0);
        TextView title_view = (TextView) item_view.getChildAt(1);
        TextView status_view = (TextView) item_view.getChildAt(2);
        time_view.setText(GuideActivity.formatTime(start) + " – " + GuideActivity.formatTime(end));
        title_view.setText(GuideActivity.decodeTitle(item.optString("title")));
        time_view.setTextColor(live ? AppUi.iconColor : AppUi.textSecondaryColor);
        // Upcoming and live titles use the primary text colour; ended ones are dimmed.
        title_view.setTextColor(start > now || live ? AppUi.textColor : AppUi.textSecondaryColor);
        if (catchup) {
            status_view.setText("▶  Catch-up");
            status_view.setTextColor(AppUi.backgroundColor);
            GradientDrawable catchup_bg = new GradientDrawable(GradientDrawable.Orientation.TL_BR,
                    new int[]{AppUi.focusColor, AppUi.accentColorAlt, AppUi.iconColor});
            catchup_bg.setCornerRadius(AppUi.dpToPx(p, 6));
            status_view.setBackground(catchup_bg);
        } else if (live) {
            status_view.setText("LIVE");
            status_view.setTextColor(AppUi.textColor);
            status_view.setBackground(AppUi.buildRoundedBackground(6, AppUi.secondaryHighlight, 0, p));
        } else {
            status_view.setText(start > now ? "Upcoming" : "Ended");
            status_view.setTextColor(AppUi.textSecondaryColor);
            status_view.setBackground(AppUi.buildRoundedBackground(6, AppUi.panelColorEnd, 0, p));
        }
        item_view.setBackground(AppUi.makeFocusBackground(p, live));
        item_view.setContentDescription(GuideActivity.formatTime(start) + " " + GuideActivity.decodeTitle(item.optString("title"))
                + (catchup ? " catch-up" : (live ? " live" : "")));
        // Catch-up rows open the programme through ViewClickListener kind 4. Every other row only
        // shows a toast explaining its state, using the now captured here at bind time rather than
        // at click time.
        item_view.setOnClickListener(catchup ? new ViewClickListener(p, item, 4)
                : new ProgrammeClickListener(p, live, start, now));
    }
}
