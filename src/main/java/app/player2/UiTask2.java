/*
 * Runs one of several small jobs chosen by kind, using four untyped slots whose meaning changes
 * per kind. Kinds 2, 6 and the default make blocking network calls and then post a follow-up
 * Runnable with runOnUiThread; the other kinds update views or forward an event directly. Kind 2
 * posts a kind 3 UiTask2 to build the category section, so those two run as a pair.
 */
package app.player2;

import app.alloc.LoadHolder;
import app.audio.TaskRunnable;
import app.model.ImageDetails;
import app.ui.Account;
import app.ui.AppUi;
import app.ui.BackgroundTask;
import app.ui.FlagRunnable;
import app.ui.IconDrawable;
import app.ui.ImageLoader;
import app.ui.Background;
import app.ui.OutlinedImageView;
import app.ui.PlaylistStore;
import app.ui.PortalConnectionListener;
import app.ui.ToastRunnable;

import android.app.Activity;
import android.app.AlertDialog;
import android.net.Uri;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.concurrent.ExecutorService;

import org.json.JSONArray;
import org.json.JSONObject;

import uk.syrizo.tv.CatalogueActivity;
import uk.syrizo.tv.CategorySettingsActivity;
import uk.syrizo.tv.DetailsActivity;
import uk.syrizo.tv.PlaylistActivity;
import uk.syrizo.tv.SettingsActivity;

// Runnable that performs one of several small background or UI-thread tasks, selected by kind.
public final class UiTask2 implements Runnable {

    public final int kind;

    /**
     * The four slots are cast per kind; passing the wrong types for a kind fails with
     * ClassCastException when run.
     */
    public final Object first;

    public final Object second;

    public final Object third;

    public final Object fourth;

    public UiTask2(Object first, Object second, Object third, Object fourth, int kind) {
        this.kind = kind;
        this.first = first;
        this.second = second;
        this.third = third;
        this.fourth = fourth;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.kind) {
            case 0:
                // Forwards an upstream-discarded event to the listener, using the window index
                // held by the LoadHolder.
                int windowIndex = ((LoadHolder) this.first).windowIndex;
                MediaLoadData mediaLoadData = (MediaLoadData) this.fourth;
                ((LoadEventListener) this.second).onUpstreamDiscarded(windowIndex, (AdPeriodId) this.third, mediaLoadData);
                return;
            case 1:
                ExecutorService executorService = CatalogueActivity.loaderPool;
                CatalogueActivity catalogueActivity = (CatalogueActivity) this.first;
                // Nothing is done for a finishing or destroyed activity, not even caching.
                if (catalogueActivity.isFinishing() || catalogueActivity.isDestroyed()) {
                    return;
                }
                String key = (String) this.second;
                String url = (String) this.third;
                // The url is cached under the key even when it is empty or the view has moved on,
                // so later binds can reuse it.
                catalogueActivity.rowCache.put(key, url);
                ImageView imageView = (ImageView) this.fourth;
                // Skip if the view has since been bound to another item
                if (url.isEmpty() || !key.equals(imageView.getTag(2131165307))) {
                    return;
                }
                boolean isSeries = "series".equals(catalogueActivity.contentType);
                int placeholderColor = AppUi.hintColor;
                ImageLoader.loadInto(catalogueActivity, imageView, url, 320, 480, null, null, new IconDrawable(catalogueActivity, isSeries ? 4 : 3, placeholderColor));
                return;
            case 2:
                CategorySettingsActivity categorySettingsActivity = (CategorySettingsActivity) this.first;
                String type = (String) this.second;
                Account account = (Account) this.third;
                LinearLayout linearLayout = (LinearLayout) this.fourth;
                // The type picks the category action: live and movie map to their own actions, and
                // any other value, including null, falls through to series.
                String action = "live".equals(type) ? "get_live_categories" : "movie".equals(type) ? "get_vod_categories" : "get_series_categories";
                try {
                    JSONArray categories = new JSONArray(Background.fetchText(Background.buildPlayerApiUrl(account, action)));
                    PlaylistStore playlistStore = categorySettingsActivity.settings;
                    // Writes to the shared category cache are synchronized on the store.
                    synchronized (playlistStore) {
                        playlistStore.categoryCache.put(PlaylistStore.cacheKey(account, type), categories);
                    }
                    // The UI work is posted back as kind 3, with the parsed array in the fourth
                    // slot.
                    categorySettingsActivity.runOnUiThread(new UiTask2(categorySettingsActivity, linearLayout, type, categories, 3));
                    return;
                } catch (Exception e) {
                    // Any failure, from the request or from parsing, skips the cache and posts the
                    // error runnable instead.
                    categorySettingsActivity.runOnUiThread(new TaskRunnable(categorySettingsActivity, linearLayout, 9));
                    return;
                }
            case 3:
                ((CategorySettingsActivity) this.first).buildGroupSection((LinearLayout) this.second, (String) this.third, (JSONArray) this.fourth);
                return;
            case 4:
                DetailsActivity detailsActivity = (DetailsActivity) this.first;
                if (detailsActivity.isFinishing() || detailsActivity.isDestroyed()) {
                    return;
                }
                ImageDetails imageDetails = (ImageDetails) this.third;
                OutlinedImageView outlinedImageView = (OutlinedImageView) this.second;
                // The poster loads only when a view is given and the url is non-empty; the text
                // below is handled independently.
                if (outlinedImageView != null && !((String) imageDetails.url).isEmpty()) {
                    ImageLoader.loadInto(detailsActivity, outlinedImageView, (String) imageDetails.url, 680, 1020, null, null, null);
                }
                TextView textView = (TextView) this.fourth;
                // The text view is shown only when it exists and the text is non-empty; otherwise
                // its visibility is left unchanged.
                if (textView == null || ((String) imageDetails.text).isEmpty()) {
                    return;
                }
                textView.setText((String) imageDetails.text);
                textView.setVisibility(View.VISIBLE);
                return;
            case 5:
                PlaylistActivity playlistActivity = (PlaylistActivity) this.first;
                Button button = (Button) this.second;
                // Puts the save button back to its enabled Save state and shows the status message
                // from the fourth slot.
                button.setEnabled(true);
                int iconColor = AppUi.accentColor;
                button.setText("Save");
                AppUi.setButtonIcon(playlistActivity, button, 33, iconColor);
                TextView statusView = (TextView) this.third;
                statusView.setText((String) this.fourth);
                statusView.setVisibility(View.VISIBLE);
                return;
            case 6:
                String panelUrl = (String) this.first;
                PlaylistStore store = (PlaylistStore) this.second;
                Activity activity = (Activity) this.third;
                PortalConnectionListener portalConnectionListener = (PortalConnectionListener) this.fourth;
                try {
                    JSONObject panelInfo = Background.fetchJson(panelUrl);
                    // Anything but api_version 1, including a missing field that optInt reads as
                    // 0, is treated as a failed connection.
                    if (panelInfo.optInt("api_version") != 1) {
                        throw new Exception();
                    }
                    // Preferences and the cached panel JSON are written only after the version
                    // check passes, so a rejected panel leaves stored settings untouched.
                    store.putPref("connection_mode", "panel");
                    store.putPref("panel_url", panelUrl);
                    store.settings = panelInfo;
                    store.prefs.edit().putString("panel_cache", panelInfo.toString()).apply();
                    activity.runOnUiThread(new FlagRunnable(portalConnectionListener, 1));
                    return;
                } catch (Exception e) {
                    activity.runOnUiThread(new ToastRunnable(activity, 1));
                    return;
                }
            default:
                SettingsActivity settingsActivity = (SettingsActivity) this.first;
                String apiKey = (String) this.second;
                String trimmed = apiKey.trim();
                boolean valid = false;
                // A blank key is never sent and counts as invalid; otherwise the key is valid only
                // if the configuration response has an images field, and any exception leaves it
                // invalid.
                if (!trimmed.isEmpty()) {
                    try {
                        valid = new JSONObject(Background.fetchText(System.getProperty("tmdb.api", "https://api.themoviedb.org") + "/3/configuration?api_key=" + Uri.encode(apiKey.trim()))).has("images");
                    } catch (Exception e) {
                    }
                }
                // The result always goes to the UI thread, together with the original untrimmed
                // key and the dialog and button to update.
                settingsActivity.runOnUiThread(new BackgroundTask(settingsActivity, valid, apiKey, (AlertDialog) this.third, (Button) this.fourth));
                return;
        }
    }

}
