/*
 * Checks a playlist's account against its player API and routes the outcome back to the UI thread.
 * Action 0 does the network work: a missing user_info or an auth value other than 1 counts as a
 * rejection, and success hands the expiry string to a UiTask with action 11. A rejection posts
 * this class again with action 1, and any other exception posts it with action 2. Both of those
 * handlers act only while the same playlist is still active and the activity is neither finishing
 * nor destroyed.
 */
package app.ui;

import android.content.Intent;

import org.json.JSONObject;

import app.player2.UiTask;
import uk.syrizo.tv.MainActivity;
import uk.syrizo.tv.PlaylistActivity;

public final class AccountCheckTask implements Runnable {
        public final int action;
        public final MainActivity activity;
        public final Account playlist;

        // Checks the playlist credentials; rejected credentials and unreachable
        // services are reported on the UI thread as separate actions.
        public AccountCheckTask(MainActivity activity, Account playlist, int action) {
            this.action = action;
            this.activity = activity;
            this.playlist = playlist;
        }

        @Override
        public void run() {
            switch (action) {
                case 0:
                    {
            try {
                JSONObject root = Background.fetchJson(
                        Background.buildPlayerApiUrl(playlist, ""));
                JSONObject user = root.optJSONObject("user_info");
                // Throwing SecurityException sends control to the rejection branch instead of the
                // generic catch. Its catch clause must stay above catch (Exception), because a
                // more general clause placed first would make it unreachable.
                if (user == null || user.optInt("auth") != 1) throw new SecurityException();
                // A missing exp_date yields the empty string, not null.
                String expiry = user.optString("exp_date", "");
                activity.runOnUiThread(new UiTask(activity, playlist, expiry, 11));
            } catch (SecurityException denied) {
                activity.runOnUiThread(new AccountCheckTask(activity, playlist, 1));
            } catch (Exception unavailable) {
                activity.runOnUiThread(new AccountCheckTask(activity, playlist, 2));
            }
                    }
                    break;
                case 1:
                    {
            // The reference comparison drops the result when another playlist became active while
            // the check ran.
            if (activity.appState.activePlaylist == playlist && !activity.isFinishing()
                    && !activity.isDestroyed()) {
                AppUi.showToast(activity, "This playlist needs attention.");
                activity.startActivity(new Intent(activity, PlaylistActivity.class));
            }
                    }
                    break;
                default:
                    {
            if (activity.appState.activePlaylist == playlist && !activity.isFinishing() && !activity.isDestroyed()) {
                AppUi.showToast(activity, "The service check is temporarily unavailable.");
                activity.buildHomeLayout();
            }
                    }
                    break;
            }
        }
}
