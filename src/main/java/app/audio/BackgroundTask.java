/*
 * Runs one of several jobs chosen by kind, with its inputs held untyped in five slots whose
 * meaning depends on the kind. Kind 0 flushes and releases an AudioTrack and notifies listeners;
 * kind 1 fetches cast credits and posts them to a details screen; kind 2 fades a loaded bitmap
 * into an image view; kind 3 delegates a user fetch; kinds 4 and 5 check account credentials
 * against a player API and save the playlist; any other kind finishes an update. Results go back
 * to the UI through runOnUiThread or a Handler.
 */
package app.audio;

import app.ui.Account;
import app.ui.AppUi;
import app.ui.StopFlag;
import app.ui.Background;
import app.ui.FlagRunnable;
import app.ui.NameValue;
import app.ui.PanelUpdateTask;
import app.ui.PlaylistStore;
import app.ui.PortalConnectionListener;
import app.ui.ToastRunnable;

import app.media.ChannelController;
import app.concurrent.ReleaseHandle;
import app.player2.UiTask;
import app.player2.UiTask2;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.media.AudioTrack;
import android.net.Uri;
import android.os.Handler;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

import uk.syrizo.tv.DetailsActivity;
import uk.syrizo.tv.MainActivity;
import uk.syrizo.tv.PlaylistActivity;

public final class BackgroundTask implements Runnable {
    /**
     * Selects the branch in run; the slot values must have the types that branch casts them to, or
     * run throws ClassCastException.
     */
    public final int kind;
    public final Object first;
    public final Object second;
    public final Object third;
    public final Object fourth;
    public final Object fifth;

    /**
     * Slots are stored as given; which may be null depends on the kind, for example the fifth slot
     * of kind 2 is optional.
     */
    public BackgroundTask(Object first, Object second, Object third, Object fourth, Object fifth, int kind) {
        this.kind = kind;
        this.first = first;
        this.second = second;
        this.third = third;
        this.fourth = fourth;
        this.fifth = fifth;
    }

    @Override // java.lang.Runnable
    public final void run() {
        // Set only by kind 4, where it staying null means the credential check passed.
        String failure = null;
        switch (this.kind) {
            case 0:
                AudioTrack audioTrack = (AudioTrack) this.first;
                ChannelController channelController = (ChannelController) this.second;
                Handler listenerNotificationQueue = (Handler) this.third;
                AnalyticsHub analyticsHub = (AnalyticsHub) this.fourth;
                ReleaseHandle releaseHandle = (ReleaseHandle) this.fifth;
                try {
                    audioTrack.flush();
                    audioTrack.release();
                    return;
                } finally {
                    if (channelController != null) {
                        // Posting is skipped once the handler's thread has ended, since a message
                        // to a dead looper would never run.
                        if (listenerNotificationQueue.getLooper().getThread().isAlive()) {
                            listenerNotificationQueue.post(new TaskRunnable(channelController, analyticsHub, 1));
                        }
                    }
                    releaseHandle.release();
                    // The shared executor is shut down once the last pending release finishes.
                    synchronized (SharedExecutor.LOCK) {
                        // The count is read and written under the lock so concurrent releases
                        // cannot both miss the zero case.
                        int remaining = SharedExecutor.refCount - 1;
                        SharedExecutor.refCount = remaining;
                        if (remaining == 0) {
                            SharedExecutor.executor.shutdown();
                            SharedExecutor.executor = null;
                        }
                    }
                }
            case 1:
                DetailsActivity detailsActivity = (DetailsActivity) this.first;
                String contentType = detailsActivity.contentType;
                ArrayList cast = new ArrayList();
                // Without an API key no request is made and the cast stays empty, so nothing is
                // posted to the UI.
                if (!AppUi.tmdbApiKey(detailsActivity).isEmpty()) {
                    // Series map to the tv endpoint; every other content type is treated as a
                    // movie.
                    String mediaType = "series".equals(contentType) ? "tv" : "movie";
                    String tmdbId = ((String) this.second).trim();
                    // A blank id is looked up from the third and fourth slots; if that also gives
                    // an empty id, the branch ends with no cast.
                    if (tmdbId.isEmpty()) {
                        tmdbId = AppUi.resolveTmdbId(detailsActivity, mediaType, (String) this.third, (String) this.fourth);
                    }
                    if (!tmdbId.isEmpty()) {
                        // A cached response skips the network entirely; only a successfully parsed
                        // fetch is written back to the cache.
                        JSONObject credits = AppUi.readCachedJson(detailsActivity, mediaType, tmdbId);
                        if (credits == null) {
                            String baseUrl = System.getProperty("tmdb.api", "https://api.themoviedb.org") + "/3/" + mediaType + "/" + Uri.encode(tmdbId) + "/";
                            String keyQuery = "?api_key=" + Uri.encode(AppUi.tmdbApiKey(detailsActivity));
                            JSONObject fetched = null;
                            // For tv, aggregate credits are tried first and kept only if their
                            // cast array is non-empty; network and parse errors are swallowed so
                            // the plain credits request still runs.
                            if ("tv".equals(mediaType)) {
                                try {
                                    JSONObject aggregate = new JSONObject(Background.fetchText(baseUrl + "aggregate_credits" + keyQuery));
                                    JSONArray aggregateCast = aggregate.optJSONArray("cast");
                                    if (aggregateCast != null && aggregateCast.length() > 0) {
                                        fetched = aggregate;
                                    }
                                } catch (Exception ignored) {
                                }
                            }
                            // Plain credits are used when aggregate credits are missing or have no cast.
                            if (fetched == null) {
                                try {
                                    fetched = new JSONObject(Background.fetchText(baseUrl + "credits" + keyQuery));
                                } catch (Exception ignored) {
                                }
                            }
                            if (fetched != null) {
                                AppUi.writeCacheJson(detailsActivity, mediaType, tmdbId, fetched);
                            }
                            credits = fetched;
                        }
                        if (credits != null) {
                            JSONArray castArray = credits.optJSONArray("cast");
                            if (castArray != null) {
                                // Stops after five named members; entries that are not objects or
                                // have blank names are skipped and do not count, so a cast of
                                // blank, A, B, C, D, E, F yields A to E.
                                for (int index = 0; index < castArray.length() && cast.size() < 5; index++) {
                                    JSONObject member = castArray.optJSONObject(index);
                                    if (member != null) {
                                        String name = member.optString("name", "").trim();
                                        if (!name.isEmpty()) {
                                            String profilePath = member.optString("profile_path", "").trim();
                                            // A missing, empty or literal null profile path gives
                                            // an empty image URL rather than a broken link.
                                            cast.add(new NameValue(name, (profilePath.isEmpty() || "null".equalsIgnoreCase(profilePath)) ? "" : (System.getProperty("tmdb.images", "https://image.tmdb.org") + "/t/p/w185").concat(profilePath)));
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                // The UI is updated only when at least one member was found; each row is a name
                // and image URL pair.
                if (!cast.isEmpty()) {
                    ArrayList rows = new ArrayList();
                    Iterator iterator = cast.iterator();
                    while (iterator.hasNext()) {
                        NameValue nameValue = (NameValue) iterator.next();
                        rows.add(new String[]{nameValue.name, nameValue.value});
                    }
                    detailsActivity.runOnUiThread(new UiTask(detailsActivity, (String) this.fifth, rows, 4));
                }
                return;
            case 2:
                StopFlag request = (StopFlag) this.first;
                String tag = (String) this.second;
                ImageView imageView = (ImageView) this.third;
                Bitmap bitmap = (Bitmap) this.fourth;
                PanelUpdateTask panelUpdateTask = (PanelUpdateTask) this.fifth;
                // A cancelled request is dropped, and so is a bitmap whose tag no longer matches
                // the view's tag, because the view now shows something else.
                if (!request.cancelled && tag.equals(imageView.getTag())) {
                    // Alpha is reset to 0 first so the 220 ms animation fades the new image in
                    // from fully transparent.
                    imageView.setAlpha(0.0f);
                    imageView.setImageBitmap(bitmap);
                    imageView.animate().alpha(1.0f).setDuration(220L).start();
                    // The optional follow-up runs only when the bitmap was actually applied.
                    if (panelUpdateTask != null) {
                        panelUpdateTask.run();
                    }
                }
                return;
            case 3:
                MainActivity.fetchForUser((MainActivity) this.first, (Account) this.second, (String) this.third, (String) this.fourth, (String) this.fifth);
                return;
            case 4:
                PlaylistActivity playlistActivity = (PlaylistActivity) this.first;
                Account account = (Account) this.second;
                playlistActivity.getClass();
                JSONObject userInfo = null;
                try {
                    // An IOException is reported as rejected credentials and any other failure,
                    // such as an unparseable reply, as a wrong address; the message is shown by
                    // the UiTask2 below.
                    userInfo = Background.fetchJson(Background.buildPlayerApiUrl(account, "")).optJSONObject("user_info");
                } catch (IOException ignored) {
                    failure = "Those details were not accepted. Check the username, password and connection URL.";
                } catch (Exception ignored) {
                    failure = "That address did not return a playlist service. Check the connection URL.";
                }
                if (failure == null) {
                    // A reply without user_info, or with auth other than 1, counts as rejected
                    // credentials.
                    if (userInfo == null || userInfo.optInt("auth") != 1) {
                        failure = "Those details were not accepted. Check the username and password.";
                    }
                }
                Button button = (Button) this.third;
                TextView textView = (TextView) this.fourth;
                Runnable runnable;
                if (failure != null) {
                    runnable = new UiTask2(playlistActivity, button, textView, failure, 5);
                } else {
                    // A missing exp_date is stored as an empty string.
                    account.expires = userInfo.optString("exp_date", "");
                    try {
                        playlistActivity.repository.savePlaylist(account);
                    } catch (IllegalStateException ignored) {
                        playlistActivity.runOnUiThread(new UiTask(playlistActivity, button, textView, 12));
                        return;
                    }
                    // Set only after a successful save, and before the success task is posted.
                    playlistActivity.pendingOpenId = account.id;
                    runnable = new UiTask(playlistActivity, button, (AlertDialog) this.fifth, 13);
                }
                playlistActivity.runOnUiThread(runnable);
                return;
            case 5:
                Account portalAccount = (Account) this.first;
                PlaylistStore playlistStore = (PlaylistStore) this.second;
                String portalUrl = (String) this.third;
                Activity activity = (Activity) this.fourth;
                PortalConnectionListener portalConnectionListener = (PortalConnectionListener) this.fifth;
                try {
                    JSONObject info = Background.fetchJson(Background.buildPlayerApiUrl(portalAccount, "")).optJSONObject("user_info");
                    // Rejected credentials are thrown into the same catch as network and save
                    // errors, so every failure shows the same toast and no later step runs.
                    if (info == null || info.optInt("auth") != 1) {
                        throw new Exception();
                    }
                    portalAccount.expires = info.optString("exp_date", "");
                    playlistStore.savePlaylist(portalAccount);
                    playlistStore.putPref("direct_portal_url", portalUrl);
                    playlistStore.settings = playlistStore.buildDirectPortalJson();
                    activity.runOnUiThread(new FlagRunnable(portalConnectionListener, 0));
                } catch (Exception ignored) {
                    activity.runOnUiThread(new ToastRunnable(activity, 0));
                }
                return;
            default:
                // A set flag means the update was cancelled, so nothing is shown.
                if (!((AtomicBoolean) this.first).get()) {
                    Activity hostActivity = (Activity) this.second;
                    // Skipped when the activity is finishing or destroyed, since dialogs can no
                    // longer be shown or dismissed on it.
                    if (!hostActivity.isFinishing() && !hostActivity.isDestroyed()) {
                        AlertDialog dialog = (AlertDialog) this.third;
                        if (dialog.isShowing()) {
                            dialog.dismiss();
                        }
                        String message = (String) this.fourth;
                        // A non-null message means the update failed; null means the file in the
                        // fifth slot is ready to install.
                        if (message != null) {
                            AppUi.showInfoDialog(hostActivity, "Update failed", message);
                            return;
                        } else {
                            AppUi.installApk(hostActivity, (File) this.fifth);
                            return;
                        }
                    }
                    return;
                }
                return;
        }
    }
}
