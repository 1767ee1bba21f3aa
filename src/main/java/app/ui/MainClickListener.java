/*
 * Handles clicks, with the action number choosing what the button does. Action 0 drops the active
 * playlist's cached data and reloads, and 4 retries the load. Actions 1 and 5 open settings, 2
 * shows the update dialog, 3 shows the exit dialog. Action 6 opens the live catalogue, 7 the movie
 * catalogue, and any other value the series catalogue.
 */
package app.ui;

import android.content.Intent;
import android.view.View;

import uk.syrizo.tv.MainActivity;
import uk.syrizo.tv.SettingsActivity;

public final class MainClickListener implements View.OnClickListener {
    public final int action;
    public final MainActivity activity;

    public MainClickListener(MainActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        switch (action) {
            case 0:
                Account account = activity.appState.activePlaylist;
                // The invalidation runs under the store's monitor, so it cannot interleave with
                // other code that synchronizes on the same store. With no active playlist the
                // invalidation is skipped, but the reload still happens.
                if (account != null)
                    synchronized (activity.appState) { activity.appState.invalidate(account.id); }
                // The loading screen replaces the current layout before loadPanel starts.
                activity.setContentView(AppUi.createLoadingScreen(activity, "WELCOME", "Aurora View",
                        "Refreshing your service\u2026"));
                activity.loadPanel();
                break;
            case 1:
                activity.startActivity(new Intent(activity, SettingsActivity.class));
                break;
        case 2:
            AppUi.showUpdateDialog(activity);
            break;
        case 3:
            activity.showExitDialog();
            break;
        case 4:
            // Unlike action 0, a retry keeps any cached playlist data.
            activity.setContentView(AppUi.createLoadingScreen(activity, "WELCOME", "Aurora View",
                    "Trying again\u2026"));
            activity.loadPanel();
            break;
        case 5:
            activity.startActivity(new Intent(activity, SettingsActivity.class));
            break;
        case 6:
            activity.openCatalogue("live", "Live");
            break;
        case 7:
            activity.openCatalogue("movie", "Movies");
            break;
        default:
            activity.openCatalogue("series", "Shows");
            break;
        }
    }
}
