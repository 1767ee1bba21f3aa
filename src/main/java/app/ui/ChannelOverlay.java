/*
 * Builds the live-TV overlay and adds its three parts to the given FrameLayout container: a bottom
 * info bar, a channel-number badge in the top-right corner, and a channel-list panel on the right.
 * refreshInfo fills the info bar from the activity's current stream, its guide views and its
 * progress bar. show and hide toggle the bar, and each show restarts a 7-second auto-hide posted
 * on a main-thread Handler. zap, showChannelList and OverlayTask find the playing channel in the
 * controller's list by its stream_id. The constructor ends with reset, which clears active, so
 * show and refreshInfo do nothing until active is set to true.
 */
package app.ui;

import android.view.ViewGroup;
import android.view.Gravity;

import app.control.ChannelController;
import app.lifecycle.LifecycleTask;
import uk.syrizo.tv.LiveActivity;

public final class ChannelOverlay {
    public final LiveActivity activity;
    public final ChannelController controller;
    public final android.widget.LinearLayout root;
    public final android.widget.LinearLayout nameBadge;
    public final android.widget.LinearLayout listPanel;
    public final android.widget.ImageView logo;
    public final android.widget.TextView numberText;
    public final android.widget.TextView titleText;
    public final android.widget.TextView countText;
    public final android.widget.TextView currentText;
    public final android.widget.TextView programText;
    public final android.widget.TextView nextText;
    public final ProgressBarView progress;
    public final android.widget.LinearLayout menuRow;
    public final android.widget.Button channelsButton;
    public final android.widget.Button favouriteButton;
    public final android.widget.TextView bigNumberText;
    public final android.widget.TextView hintText;
    public final android.widget.TextView listTitleText;
    public final ScrollableRecycler listView;
    public final CardAdapter listAdapter;
    public final android.os.Handler handler;
    /**
     * Posted by show with a 7000 ms delay. Because it is an OverlayTask with action 0, running it
     * calls hide.
     */
    public final OverlayTask hideRunnable;
    /**
     * OverlayTask with action 1: when it runs, it turns the digits in digitBuffer into a channel
     * number and tunes to it.
     */
    public final OverlayTask digitRunnable;
    /**
     * Holds the channel digits typed so far. digitRunnable parses and empties it, and reset clears
     * it.
     */
    public final StringBuilder digitBuffer;
    public final LifecycleTask ticker;
    /**
     * When false, show and refreshInfo return at once. reset sets it to false.
     */
    public boolean active;
    /**
     * Set to show's focusMenu argument, so it is true only while the menu row was requested. hide
     * and reset set it back to false.
     */
    public boolean listShown;

    public ChannelOverlay(LiveActivity activity, android.widget.FrameLayout container, ChannelController controller) {
        // The Handler is bound to the main looper, so the delayed tasks run on the UI thread,
        // where touching these views is allowed.
        this.handler = new android.os.Handler(android.os.Looper.getMainLooper());
        this.hideRunnable = new OverlayTask(this, 0);
        this.digitRunnable = new OverlayTask(this, 1);
        this.digitBuffer = new StringBuilder();
        this.ticker = new LifecycleTask(4, this);
        this.activity = activity;
        this.controller = controller;
        this.root = AppUi.createVerticalLayout(activity);
        int surfaceAlt = AppUi.backgroundColor;
        this.root.setBackground(new FadeGradientDrawable(1.0F, surfaceAlt));
        this.root.setPadding(AppUi.dpToPx(activity, 34.0F), AppUi.dpToPx(activity, 92.0F), AppUi.dpToPx(activity, 34.0F), AppUi.dpToPx(activity, 26.0F));
        android.widget.LinearLayout header = AppUi.createHorizontalLayout(activity);
        header.setGravity(Gravity.CENTER_VERTICAL);
        this.logo = new android.widget.ImageView(activity);
        this.logo.setScaleType(android.widget.ImageView.ScaleType.CENTER_INSIDE);
        if (!AppUi.isTelevision)
            this.logo.setBackground(AppUi.buildRoundedBackground(12.0F,
                    AppUi.withAlpha(AppUi.panelColorEnd, 224), AppUi.strokeColor, activity));
        this.logo.setPadding(AppUi.dpToPx(activity, 8.0F), AppUi.dpToPx(activity, 8.0F), AppUi.dpToPx(activity, 8.0F), AppUi.dpToPx(activity, 8.0F));
        android.widget.LinearLayout.LayoutParams logoLp = new android.widget.LinearLayout.LayoutParams(AppUi.dpToPx(activity, 74.0F), AppUi.dpToPx(activity, 74.0F));
        header.addView(this.logo, logoLp);
        android.widget.LinearLayout titleBlock = AppUi.createVerticalLayout(activity);
        titleBlock.setPadding(AppUi.dpToPx(activity, 16.0F), 0, AppUi.dpToPx(activity, 16.0F), 0);
        android.widget.LinearLayout badgeRow = AppUi.createHorizontalLayout(activity);
        badgeRow.setGravity(Gravity.CENTER_VERTICAL);
        this.numberText = AppUi.createBadge(activity, "", AppUi.iconColor, AppUi.backgroundColor);
        this.numberText.setTextSize(13.0F);
        badgeRow.addView(this.numberText);
        this.countText = AppUi.createLabel(activity, "", 13.0F, AppUi.textSecondaryColor);
        this.countText.setPadding(AppUi.dpToPx(activity, 10.0F), 0, 0, 0);
        this.countText.setMaxLines(1);
        this.countText.setEllipsize(android.text.TextUtils.TruncateAt.END);
        // A width of 0 with weight 1 gives the count text whatever is left of the row, and long
        // text is cut with an ellipsis instead of pushing the row wider.
        android.widget.LinearLayout.LayoutParams countLp = new android.widget.LinearLayout.LayoutParams(0,
                android.view.ViewGroup.LayoutParams.WRAP_CONTENT, 1.0F);
        badgeRow.addView(this.countText, countLp);
        titleBlock.addView(badgeRow);
        // The badge row starts GONE. refreshInfo still updates numberText and countText, but
        // nothing in this class makes the row visible.
        badgeRow.setVisibility(android.view.View.GONE);
        this.titleText = AppUi.createTitleText(activity, "", 26.0F);
        this.titleText.setMaxLines(1);
        this.titleText.setEllipsize(android.text.TextUtils.TruncateAt.END);
        this.titleText.setPadding(0, AppUi.dpToPx(activity, 4.0F), 0, 0);
        titleBlock.addView(this.titleText);
        android.widget.LinearLayout.LayoutParams blockLp = new android.widget.LinearLayout.LayoutParams(0,
                android.view.ViewGroup.LayoutParams.WRAP_CONTENT, 1.0F);
        header.addView(titleBlock, blockLp);
        this.root.addView(header);
        android.widget.LinearLayout programBlock = AppUi.createVerticalLayout(activity);
        // The left padding of 90 dp equals the 74 dp logo plus the title block's 16 dp start
        // padding. This lines the programme lines up under the channel title. The hint and menu
        // rows use the same value.
        programBlock.setPadding(AppUi.dpToPx(activity, 90.0F), AppUi.dpToPx(activity, 10.0F), 0, 0);
        android.widget.LinearLayout nowRow = AppUi.createHorizontalLayout(activity);
        nowRow.setGravity(Gravity.CENTER_VERTICAL);
        nowRow.addView(AppUi.createBadge(activity, "NOW", AppUi.secondaryHighlight, AppUi.textColor));
        this.currentText = AppUi.createLabel(activity, "", 13.0F, AppUi.textSecondaryColor);
        this.currentText.setPadding(AppUi.dpToPx(activity, 10.0F), 0, 0, 0);
        nowRow.addView(this.currentText);
        programBlock.addView(nowRow);
        this.programText = AppUi.createLabel(activity, "", 17.0F, AppUi.textColor);
        this.programText.setMaxLines(1);
        this.programText.setEllipsize(android.text.TextUtils.TruncateAt.END);
        this.programText.setPadding(0, AppUi.dpToPx(activity, 4.0F), 0, 0);
        programBlock.addView(this.programText);
        this.progress = new ProgressBarView(activity);
        // The progress bar has a fixed width of 520 dp and a height of 4 dp, whatever the screen
        // size.
        android.widget.LinearLayout.LayoutParams progressLp = new android.widget.LinearLayout.LayoutParams(
                AppUi.dpToPx(activity, 520.0F), AppUi.dpToPx(activity, 4.0F));
        progressLp.setMargins(0, AppUi.dpToPx(activity, 8.0F), 0, AppUi.dpToPx(activity, 6.0F));
        programBlock.addView(this.progress, progressLp);
        this.nextText = AppUi.createLabel(activity, "", 13.0F, AppUi.textSecondaryColor);
        this.nextText.setMaxLines(1);
        this.nextText.setEllipsize(android.text.TextUtils.TruncateAt.END);
        programBlock.addView(this.nextText);
        this.root.addView(programBlock);
        // hintText and menuRow take turns: show(false) displays this hint and hides the menu, and
        // show(true) does the opposite.
        this.hintText = AppUi.createLabel(activity, "OK  Controls      ◀ ▶  Channel list      ▲ ▼  Change channel      Back  Exit", 12.0F, AppUi.textSecondaryColor);
        this.hintText.setPadding(AppUi.dpToPx(activity, 90.0F), AppUi.dpToPx(activity, 12.0F), 0, 0);
        this.root.addView(this.hintText);
        this.menuRow = AppUi.createHorizontalLayout(activity);
        this.menuRow.setGravity(Gravity.CENTER_VERTICAL);
        this.menuRow.setPadding(AppUi.dpToPx(activity, 90.0F), AppUi.dpToPx(activity, 12.0F), 0, 0);
        this.menuRow.setVisibility(android.view.View.GONE);
        // Only the Channels and Favourite buttons are kept in fields. show(true) gives focus to
        // Channels, and refreshInfo rewrites Favourite's label and icon.
        this.channelsButton = addMenuButton(this.menuRow, 28, "Channels", "channels");
        addMenuButton(this.menuRow, 25, "Guide", "guide");
        this.favouriteButton = addMenuButton(this.menuRow, 22, "Favourite", "favourite");
        addMenuButton(this.menuRow, 29, "Audio", "audio");
        addMenuButton(this.menuRow, 12, "Subtitles", "subtitles");
        addMenuButton(this.menuRow, 27, "Aspect", "aspect");
        this.root.addView(this.menuRow);
        // The bar spans the container's width and is anchored to its bottom. Its height wraps its
        // content.
        android.widget.FrameLayout.LayoutParams rootLp = new android.widget.FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM);
        container.addView(this.root, rootLp);
        // The badge is anchored to the top-right corner with margins. OverlayTask hides it
        // whenever digitRunnable runs, and reset hides it too.
        this.nameBadge = AppUi.createVerticalLayout(activity);
        int surface = AppUi.withAlpha(AppUi.panelColorStart, 230);
        nameBadge.setBackground(AppUi.buildPanelDrawable(14.0F, surface, activity));
        nameBadge.setPadding(AppUi.dpToPx(activity, 22.0F), AppUi.dpToPx(activity, 12.0F), AppUi.dpToPx(activity, 22.0F), AppUi.dpToPx(activity, 12.0F));
        nameBadge.setVisibility(android.view.View.GONE);
        nameBadge.addView(AppUi.createCategoryLabel(activity, "Channel"));
        this.bigNumberText = AppUi.createTitleText(activity, "", 34.0F);
        nameBadge.addView(this.bigNumberText);
        android.widget.FrameLayout.LayoutParams badgeLp = new android.widget.FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.RIGHT);
        badgeLp.setMargins(0, AppUi.dpToPx(activity, 30.0F), AppUi.dpToPx(activity, 34.0F), 0);
        container.addView(nameBadge, badgeLp);
        this.listPanel = AppUi.createVerticalLayout(activity);
        this.listPanel.setBackground(AppUi.buildPanelDrawable(0.0F,
                AppUi.withAlpha(AppUi.panelColorStart, 242), activity));
        this.listPanel.setPadding(AppUi.dpToPx(activity, 14.0F), AppUi.dpToPx(activity, 22.0F), AppUi.dpToPx(activity, 14.0F), AppUi.dpToPx(activity, 14.0F));
        this.listPanel.setVisibility(android.view.View.GONE);
        android.widget.LinearLayout listHeader = AppUi.createVerticalLayout(activity);
        listHeader.setPadding(AppUi.dpToPx(activity, 10.0F), 0, AppUi.dpToPx(activity, 10.0F), AppUi.dpToPx(activity, 10.0F));
        listHeader.addView(AppUi.createCategoryLabel(activity, "Channels"));
        // The group name is read once here. showChannelList reads both the name and the channels
        // again each time it opens.
        this.listTitleText = AppUi.createTitleText(activity, controller.getGroupName(), 20.0F);
        this.listTitleText.setMaxLines(1);
        this.listTitleText.setEllipsize(android.text.TextUtils.TruncateAt.END);
        listHeader.addView(this.listTitleText);
        this.listPanel.addView(listHeader);
        this.listView = AppUi.createVerticalList(activity);
        // Two ChannelRowFactory instances are passed. The class implements both LayoutProvider and
        // ItemBinder, so either instance can build a row and bind a channel into it.
        this.listAdapter = new CardAdapter(new ChannelRowFactory(this), new ChannelRowFactory(this));
        this.listView.setAdapter(this.listAdapter);
        this.listAdapter.setItems(controller.getChannels());
        // A height of 0 with weight 1 lets the list fill the panel's height between the header and
        // the hint below it.
        android.widget.LinearLayout.LayoutParams listLp = new android.widget.LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1.0F);
        this.listPanel.addView(this.listView, listLp);
        android.widget.TextView listHint = AppUi.createLabel(activity, "OK  Watch      Back  Close", 12.0F, AppUi.hintColor);
        listHint.setPadding(AppUi.dpToPx(activity, 10.0F), AppUi.dpToPx(activity, 10.0F), 0, 0);
        this.listPanel.addView(listHint);
        // The panel width is the smaller of 460 dp and 45% of the screen width. For example, if
        // 460 dp comes to 920 px on a screen 1920 px wide, 1920*45/100 = 864 px is used.
        // Multiplying before dividing keeps the integer result from truncating early.
        int panelWidth = Math.min(AppUi.dpToPx(activity, 460.0F),
                activity.getResources().getDisplayMetrics().widthPixels * 45 / 100);
        container.addView(this.listPanel, new android.widget.FrameLayout.LayoutParams(panelWidth, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.RIGHT));
        // reset leaves the new overlay inactive, with all three parts hidden and no callbacks
        // pending.
        reset();
    }

    /**
     * Appends an icon button that is 46 dp high, with an 8 dp end margin, to the given row. A
     * ViewClickListener carries the button's action string back to this overlay. The button is
     * returned so the caller can keep the ones it updates later.
     */
    public android.widget.Button addMenuButton(android.widget.LinearLayout menuRow, int icon, String label, String action) {
        LiveActivity activity = this.activity;
        android.widget.Button button = AppUi.createIconButton(activity, icon, label,
                false);
        android.widget.LinearLayout.LayoutParams lp = new android.widget.LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, AppUi.dpToPx(activity, 46.0F));
        lp.setMarginEnd(AppUi.dpToPx(activity, 8.0F));
        menuRow.addView(button, lp);
        button.setOnClickListener(new ViewClickListener(this, action, 7));
        return button;
    }

    public void show(boolean focusMenu) {
        if (!this.active)
            return;
        // listShown simply mirrors focusMenu. It does not reflect whether the list panel is
        // visible.
        this.listShown = focusMenu;
        refreshInfo();
        this.root.setVisibility(android.view.View.VISIBLE);
        this.menuRow.setVisibility(focusMenu ? android.view.View.VISIBLE : android.view.View.GONE);
        this.hintText.setVisibility(focusMenu ? android.view.View.GONE : android.view.View.VISIBLE);
        // The pending hide is removed before a new one is posted, so every call restarts the
        // timer. Repeated show calls keep the bar up until 7 s after the last call.
        this.handler.removeCallbacks(this.hideRunnable);
        this.handler.postDelayed(this.hideRunnable, 7000L);
        // Focus is requested only after the menu row has been made visible, because a view that is
        // GONE cannot take focus.
        if (focusMenu)
            this.channelsButton.requestFocus();
    }

    public void hide() {
        // Focus is cleared first so that it does not stay on a button inside the hidden bar. The
        // pending hideRunnable is not removed, so it may still run later and call hide again.
        android.view.View focused = this.root;
        if (focused.hasFocus())
            focused.clearFocus();
        this.root.setVisibility(android.view.View.GONE);
        this.listShown = false;
    }

    public void refreshInfo() {
        if (!this.active)
            return;
        ChannelController controller = this.controller;
        org.json.JSONObject current = ((LiveActivity) controller.activity).currentStream;
        // A missing stream or a missing or non-positive "num" gives 0, and the badge then reads
        // "LIVE". Likewise, the title is empty with no stream and "Untitled" when the stream has
        // no name.
        int number = current == null ? 0 : current.optInt("num", 0);
        this.numberText.setText(number > 0 ? String.valueOf(number) : "LIVE");
        this.titleText.setText(current == null ? "" : current.optString("name", "Untitled"));
        // currentIndex is 0-based, so 1 is added. For example, group "News" with the third of 15
        // channels playing gives "News   ·   3 / 15". If the stream is not in the list,
        // currentIndex returns 0 and the text shows 1.
        this.countText.setText(controller.getGroupName() + "   ·   " + (currentIndex() + 1) + " / " + controller.getChannels().size());
        LiveActivity activity = this.activity;
        // The logo is loaded only when a stream is playing. Otherwise the image view keeps what it
        // showed before.
        if (current != null) {
            android.widget.ImageView targetView = this.logo;
            String logoUrl = current.optString("stream_icon");
            // Both the stream's own icon URL and any icon PlaylistStore matched for this stream go
            // to ImageLoader, together with a fallback icon drawable and a 140 by 140 size.
            String overrideUrl = PlaylistStore.getInstance(activity).matchedIcon(current);
            IconDrawable fallback = new IconDrawable(activity, 2, AppUi.iconColor);
            ImageLoader.loadInto(this.activity, targetView, logoUrl, 140, 140, null, overrideUrl, fallback);
        }
        LiveActivity app = (LiveActivity) controller.activity;
        // First line is "time  title"; a "Next:" line follows when the guide has an entry.
        String summary = app.nowTime.getText() + "  " + app.nowTitle.getText();
        // The next entry is read only if the guide's first child is a LinearLayout. Its children
        // at index 0 and 1 are cast to the time and name TextViews.
        if (app.guideList.getChildCount() > 0 && app.guideList.getChildAt(0) instanceof android.widget.LinearLayout) {
            android.widget.LinearLayout row = (android.widget.LinearLayout) app.guideList.getChildAt(0);
            android.widget.TextView time = (android.widget.TextView) row.getChildAt(0);
            android.widget.TextView name = (android.widget.TextView) row.getChildAt(1);
            summary = summary + "\nNext: " + time.getText() + "  " + name.getText();
        }
        // Both splits use a limit of 2. For example, "20:00  Evening News\nNext: 21:00  Film"
        // gives "20:00" as the current time, "Evening News" as the programme, and "Next  21:00
        // Film" as the next line. A title containing two spaces stays whole. With no guide entry,
        // lines has one element and nextText is empty.
        String[] lines = summary.split("\\n", 2);
        String[] header = lines[0].split("  ", 2);
        this.currentText.setText(header[0]);
        this.programText.setText(header.length > 1 ? header[1] : "");
        this.nextText.setText(lines.length > 1 ? lines[1].replace("Next: ", "Next  ") : "");
        // Copies the activity progress bar's progress field straight into the overlay's bar.
        int percent = app.progressBar.progress;
        this.progress.setProgress(percent);
        // With nothing playing, the button shows the not-favourited state. Otherwise the stream_id
        // is looked up in the activity's appStore. The label, icon id and icon colour all switch
        // together.
        boolean favourite = false;
        org.json.JSONObject playing = app.currentStream;
        if (playing != null) {
            PlaylistStore prefs = app.appStore;
            String streamId = playing.optString("stream_id");
            favourite = prefs.isLiveFavorite(streamId);
        }
        this.favouriteButton.setText(favourite ? "Favourited" : "Favourite");
        AppUi.setButtonIcon(activity, this.favouriteButton, favourite ? 23 : 22, favourite ? AppUi.highlightAccent : AppUi.iconColor);
    }

    public void showChannelList() {
        // The info bar is hidden first so the bar and the list are not shown at once. The title
        // and items are then reloaded from the controller, so the list matches the current group.
        hide();
        this.listTitleText.setText(this.controller.getGroupName());
        java.util.ArrayList<org.json.JSONObject> channels = this.controller.getChannels();
        this.listAdapter.setItems(channels);
        this.listPanel.setVisibility(android.view.View.VISIBLE);
        AppUi.scrollToPosition(this.listView, currentIndex());
    }

    /**
     * Scans the controller's list and returns the first index whose stream_id string equals that
     * of the playing stream. It returns 0 for an empty list, for no playing stream, or for no
     * match, as well as for a real match at the head of the list.
     */
    public int currentIndex() {
        ChannelController controller = this.controller;
        java.util.ArrayList<org.json.JSONObject> channels = controller.getChannels();
        for (int i = 0; i < channels.size(); i++) {
            org.json.JSONObject stream = channels.get(i);
            org.json.JSONObject current = ((LiveActivity) controller.activity).currentStream;
            if (stream != null && current != null) {
                String id = stream.optString("stream_id");
                String currentId = current.optString("stream_id");
                if (id.equals(currentId))
                    return i;
            }
        }
        return 0;
    }

    public void zap(int direction) {
        ChannelController controller = this.controller;
        java.util.ArrayList<org.json.JSONObject> channels = controller.getChannels();
        // There is no wrap-around. From index 0, a direction of -1 gives -1 and the call returns
        // without changing channel. The same happens past the last channel.
        int target = currentIndex() + direction;
        if (target < 0 || target >= channels.size())
            return;
        org.json.JSONObject stream = channels.get(target);
        controller.playChannel(stream);
        show(false);
    }

    public void reset() {
        this.active = false;
        // Removes every pending callback on the handler, both the auto-hide and the digit tuning,
        // so neither fires after reset. The typed digits are cleared as well.
        this.handler.removeCallbacksAndMessages(null);
        this.digitBuffer.setLength(0);
        this.root.setVisibility(android.view.View.GONE);
        this.listPanel.setVisibility(android.view.View.GONE);
        this.nameBadge.setVisibility(android.view.View.GONE);
        this.listShown = false;
    }
}
