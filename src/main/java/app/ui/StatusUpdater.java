/*
 * Dispatches UI work by action number. Actions 0 and 1 load the user panel, with 1 first showing a
 * toast that the saved settings are in use. Action 2 replaces the screen with a connection-error
 * layout, 3 starts a panel fetch unless direct mode is on, 4 refreshes the counts, 5 loads the
 * catalogue sections, and any other value refreshes the update button. PanelFetchTask picks 0, 1
 * or 2 depending on whether the remote panel, the cached panel or neither was used.
 */
package app.ui;

import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import uk.syrizo.tv.MainActivity;

public final class StatusUpdater implements Runnable {
    public final int action;
    public final MainActivity activity;

    public StatusUpdater(MainActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override public void run() {
        switch (action) {
            case 0:
                activity.loadUserPanel();
                break;
            case 1:
                AppUi.showToast(activity, "Using the last saved panel settings.");
                activity.loadUserPanel();
                break;
            case 2:
                // The error screen gives the centred message the remaining height (height 0,
                // weight 1). Below it sit two 240x54 dp buttons, 14 dp apart, wired to
                // MainClickListener action 4 (retry) and action 5 (settings).
                ViewGroup content = AppUi.createHeroScreen(activity, "CONNECTION", "Not available");
                TextView message = AppUi.createLabel(activity,
                        "The Aurora View panel could not be reached.\nCheck the connection and try again.",
                        17, AppUi.textSecondaryColor);
                message.setGravity(Gravity.CENTER);
                content.addView(message,
                        new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
                ViewGroup actions = AppUi.createHorizontalLayout(activity);
                View tryAgain = AppUi.createButton(activity, "Try again", true);
                tryAgain.setOnClickListener(new MainClickListener(activity, 4));
                actions.addView(tryAgain, new LinearLayout.LayoutParams(
                        AppUi.dpToPx(activity, 240), AppUi.dpToPx(activity, 54)));
                View settings = AppUi.createButton(activity, "Settings", false);
                settings.setOnClickListener(new MainClickListener(activity, 5));
                LinearLayout.LayoutParams settingsParams = new LinearLayout.LayoutParams(
                        AppUi.dpToPx(activity, 240), AppUi.dpToPx(activity, 54));
                settingsParams.setMarginStart(AppUi.dpToPx(activity, 14));
                actions.addView(settings, settingsParams);
                LinearLayout.LayoutParams actionParams = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                actionParams.gravity = Gravity.CENTER;
                content.addView(actions, actionParams);
                activity.setContentView(content);
                break;
            case 3:
                if (!activity.appState.isDirectMode()) {
                    // A stored panel_url takes precedence. Otherwise the base comes from the
                    // panel.base system property, with the fixed API path appended.
                    String url = activity.appState.prefs.getString("panel_url",
                            System.getProperty("panel.base", "https://panel.example") + "/panels/v1/api.php");
                    // Action 0 makes the result come back through a PanelUpdateTask rather than a
                    // StatusUpdater.
                    Background.executor
                            .execute(new PanelFetchTask(activity, url, 0));
                }
                break;
            case 4:
                activity.refreshCounts();
                break;
            case 5:
                // The live section is skipped when it is hidden. Movies and series always load,
                // each with its own category and stream API action names.
                if (!activity.appState.isLiveHidden())
                    activity.loadSection("live", "get_live_categories", "get_live_streams");
                activity.loadSection("movie", "get_vod_categories", "get_vod_streams");
                activity.loadSection("series", "get_series_categories", "get_series");
                break;
        default:
            activity.updateUpdateButton();
            break;
        }
    }
}
