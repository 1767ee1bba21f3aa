/*
 * Packs many unrelated deferred actions into one Runnable: kind picks a branch in run(), which
 * casts target and payload to the types that branch expects. The branches cover player audio and
 * video events, media period setup, surface swaps, merging of queued state updates, screen loads
 * that post results back with runOnUiThread, and saving a tunnel profile. Some branches chain:
 * kind 10 fetches details and queues kind 11 or 12 onto the UI thread, while kinds 8 and 17 hand
 * results to UiTask. A mismatch between kind and argument types shows up only as a
 * ClassCastException when run.
 */
package app.audio;

import app.common.MediaTimeline;
import app.common.ObjectRef;
import app.common.PeriodInfo;
import app.common.VideoSize;
import app.engine.CompositeTimeline;
import app.engine.DecoderStats;
import app.engine.ExoPlayer;
import app.engine.FormatInfo;
import app.engine.InternalPlayer;
import app.engine.PlaybackState;
import app.engine.PlayerCallbacks;
import app.engine.PlayerError;
import app.engine.QueuedMessage;
import app.engine.StateUpdate;
import app.engine.TimelineEntry;
import app.extractor.FixedSeekIndex;
import app.extractor.SeekIndex;
import app.header.StreamHeader;
import app.loader.UriLoader;
import app.media.ChannelController;
import app.media.AudioEventDispatcher;
import app.player.EventCollector;
import app.player.SessionAction;
import app.player.SimpleEvent;
import app.player2.AdPeriodId;
import app.player2.StreamPeriod;
import app.player2.UiTask;
import app.player2.WindowWrapper;
import app.render.IntSink;
import app.tunnel.TunnelProfile;
import app.ui.Account;
import app.ui.AppUi;
import app.ui.GuideResult;
import app.ui.Background;
import app.ui.PanelUpdateTask;
import app.ui.PlaylistStore;
import app.ui.StatusUpdater;
import app.ui.StopFlag;
import app.util.Checks;
import app.util.IntSource;
import app.util.Platform;
import app.playback.PlaybackController;
import app.video.SurfaceSource;
import app.vpn.VpnManager;

import androidx.media3.exoplayer.analytics.AnalyticsListener;
import androidx.media3.common.Player;
import androidx.media3.common.C;
import android.app.Activity;
import android.graphics.SurfaceTexture;
import android.net.Uri;
import android.os.Handler;
import android.text.Layout;
import android.view.Surface;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.media3.decoder.ffmpeg.FfmpegAudioRenderer;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;

import org.json.JSONObject;

import uk.syrizo.tv.CatalogueActivity;
import uk.syrizo.tv.CategorySettingsActivity;
import uk.syrizo.tv.DetailsActivity;
import uk.syrizo.tv.GuideActivity;
import uk.syrizo.tv.LiveActivity;
import uk.syrizo.tv.vpn.VpnActivity;

public final class TaskRunnable implements Runnable {
    /**
     * Selects the branch in run(): values 0 to 23 are listed cases, and any other value, negatives
     * included, delivers the QueuedMessage held in payload.
     */
    public final int kind;
    public final Object payload;
    public final Object target;

    /**
     * Always builds a kind-5 task, so run() stores the format as the player's video format and
     * then reports the input-format change.
     */
    public TaskRunnable(AudioEventDispatcher dispatcher, ObjectRef format, FormatInfo info) {
        kind = 5;
        target = dispatcher;
        payload = format;
    }

    /**
     * Reports EVENT_AUDIO_DISABLED for the collector's current period.
     */
    private final void notifyPlaybackEvent() {
        AudioEventDispatcher dispatcher = (AudioEventDispatcher) this.target;
        DecoderStats stats = (DecoderStats) this.payload;
        synchronized (stats) {
        }
        // The payload must be DecoderStats and the listener a PlayerCallbacks, reached through
        // NavigationListener, or the casts throw ClassCastException.
        NavigationListener listener = (NavigationListener) dispatcher.listener;
        EventCollector collector = ((PlayerCallbacks) listener).player.collector;
        // The event time is computed for the collector's current period, which must be an
        // AdPeriodId.
        collector.sendEvent(collector.timeForPeriod((AdPeriodId) collector.periods.current), AnalyticsListener.EVENT_AUDIO_DISABLED, new SimpleEvent(18));
    }

    // What target and payload hold depends on kind.
    @Override // java.lang.Runnable
    public final void run() {
        // failureKind is the UiTask kind for a failed live load in kind 17, liveMode the mode
        // stored for a live period in kind 3, and targetPosition the position handed to applyState
        // in kind 23.
        int failureKind = 8;
        int liveMode = 7;
        long targetPosition = C.TIME_UNSET;
        switch (this.kind) {
            case 0:
                notifyPlaybackEvent();
                return;
            case 1:
                ChannelController channelController = (ChannelController) this.target;
                AudioTrackInfo trackInfo = (AudioTrackInfo) this.payload;
                // Only controller kind 1 routes to the FfmpegAudioRenderer's dispatcher; every
                // other kind assumes a CodecAudioRenderer owner, so a mismatched owner fails the
                // cast.
                switch (channelController.kind) {
                    case 1:
                        AudioEventDispatcher ffmpegEvents = ((FfmpegAudioRenderer) channelController.owner).events;
                        Handler ffmpegHandler = (Handler) ffmpegEvents.handler;
                        // With no handler set, the track info is dropped and no event goes out;
                        // otherwise an EventRunnable of kind 2 is posted rather than run inline.
                        // The codec branch below behaves the same way.
                        if (ffmpegHandler != null) {
                            ffmpegHandler.post(new EventRunnable(2, ffmpegEvents, trackInfo));
                            return;
                        }
                        return;
                    default:
                        AudioEventDispatcher codecEvents = ((CodecAudioRenderer) channelController.owner).events;
                        Handler codecHandler = (Handler) codecEvents.handler;
                        if (codecHandler != null) {
                            codecHandler.post(new EventRunnable(2, codecEvents, trackInfo));
                            return;
                        }
                        return;
                }
            case 2:
                UriLoader loader = (UriLoader) this.target;
                // Because the flag is cleared before load runs, load can set pending again and
                // that value survives this task.
                loader.pending = false;
                Uri uri = (Uri) this.payload;
                loader.load(uri);
                return;
            case 3:
                StreamPeriod period = (StreamPeriod) this.target;
                StreamHeader header = period.header;
                SeekIndex seekIndex = (SeekIndex) this.payload;
                // When a stream header is present, the delivered index is replaced by a
                // FixedSeekIndex of unknown duration; without one, the delivered index is stored
                // as is.
                period.seekIndex = header == null ? seekIndex : new FixedSeekIndex(C.TIME_UNSET);
                // If the delivered index has no duration but the period already knows one, the
                // stored index is wrapped in a WindowWrapper together with the period.
                if (seekIndex.durationUs() == C.TIME_UNSET && period.durationUs != C.TIME_UNSET) {
                    period.seekIndex = new WindowWrapper(period, period.seekIndex);
                }
                period.durationUs = period.seekIndex.durationUs();
                // Live means the length is not known and the delivered index gives no duration. A
                // live period gets mode 7 and any other gets mode 1; for example, lengthKnown
                // false with an unset durationUs() gives live true and mode 7.
                period.live = (!period.lengthKnown && seekIndex.durationUs() == C.TIME_UNSET);
                period.mode = !period.live ? 1 : liveMode;
                long durationUs = period.durationUs;
                // Seekability is read from the delivered index, not from the stored one, before
                // the callback receives duration, seekability and the live flag.
                boolean seekable = seekIndex.isSeekable();
                boolean live = period.live;
                period.callback.onInfoUpdated(durationUs, seekable, live);
                // finishPrepare runs only while the period is not yet marked prepared.
                if (!period.prepared) {
                    period.finishPrepare();
                    return;
                }
                return;
            case 4:
                AudioEventDispatcher sizeDispatcher = (AudioEventDispatcher) this.target;
                ExoPlayer sizePlayer = ((PlayerCallbacks) sizeDispatcher.listener).player;
                VideoSize videoSize = (VideoSize) this.payload;
                // The size is stored before listeners get the event, so they read the new value.
                sizePlayer.videoSize = videoSize;
                SessionAction action = new SessionAction(videoSize);
                sizePlayer.listeners.send(Player.EVENT_VIDEO_SIZE_CHANGED, action);
                return;
            case 5:
                AudioEventDispatcher formatDispatcher = (AudioEventDispatcher) this.target;
                PlayerCallbacks callbacks = (PlayerCallbacks) formatDispatcher.listener;
                ObjectRef format = (ObjectRef) this.payload;
                ExoPlayer formatPlayer = callbacks.player;
                formatPlayer.videoFormat = format;
                EventCollector collector = formatPlayer.collector;
                // The format is stored first, then the event goes out with the current time.
                collector.sendEvent(collector.currentTime(), AnalyticsListener.EVENT_VIDEO_INPUT_FORMAT_CHANGED, new SimpleEvent(20));
                return;
            case 6:
                SurfaceSource surfaceSource = (SurfaceSource) this.target;
                SurfaceTexture surfaceTexture = surfaceSource.texture;
                Surface surface = surfaceSource.surface;
                SurfaceTexture newTexture = (SurfaceTexture) this.payload;
                // The new texture gets a fresh Surface, and both are stored before listeners are
                // told. The old texture and surface are released only after every listener's
                // player has been pointed at the new surface.
                Surface newSurface = new Surface(newTexture);
                surfaceSource.texture = newTexture;
                surfaceSource.surface = newSurface;
                // Its iterator walks a snapshot, so changes to the list during the loop do not
                // disturb it; each element must be a PlayerCallbacks.
                CopyOnWriteArrayList listeners = (CopyOnWriteArrayList) surfaceSource.listeners;
                Iterator iterator = listeners.iterator();
                while (iterator.hasNext()) {
                    ((PlayerCallbacks) iterator.next()).player.setSurface(newSurface);
                }
                // Null checks cover the case where no texture or surface was held yet.
                if (surfaceTexture != null) {
                    surfaceTexture.release();
                }
                if (surface != null) {
                    surface.release();
                    return;
                }
                return;
            case 7:
                ((CatalogueActivity) this.target).pendingKeys.remove((String) this.payload);
                return;
            case 8:
                Account account = (Account) this.payload;
                ExecutorService executorService = CatalogueActivity.loaderPool;
                CatalogueActivity catalogueActivity = (CatalogueActivity) this.target;
                try {
                    PlaylistStore playlistStore = catalogueActivity.store;
                    String type = catalogueActivity.contentType;
                    // Action names follow contentType. "movie" picks get_vod_categories and
                    // get_vod_streams; any other value, null included, picks get_series_categories
                    // and get_series.
                    GuideResult result = playlistStore.loadStreams(account, type, "movie".equals(type) ? "get_vod_categories" : "get_series_categories", "movie".equals(catalogueActivity.contentType) ? "get_vod_streams" : "get_series");
                    // Success posts a kind-1 UiTask with the result and failure a kind-2 UiTask
                    // with the exception, both via runOnUiThread. The load itself runs on whatever
                    // thread runs this task.
                    catalogueActivity.runOnUiThread(new UiTask(catalogueActivity, account, result, 1));
                    return;
                } catch (Exception catalogueError) {
                    catalogueActivity.runOnUiThread(new UiTask(catalogueActivity, account, catalogueError, 2));
                    return;
                }
            case 9:
                CategorySettingsActivity categorySettingsActivity = (CategorySettingsActivity) this.target;
                LinearLayout linearLayout = (LinearLayout) this.payload;
                // All existing children are removed first, so only the error label of size 14
                // remains.
                linearLayout.removeAllViews();
                linearLayout.addView(AppUi.createLabel(categorySettingsActivity, "Could not load categories.", 14.0f, AppUi.textSecondaryColor));
                return;
            case 10:
                String itemId = (String) this.payload;
                DetailsActivity detailsActivity = (DetailsActivity) this.target;
                try {
                    // Fetches details for the item from a URL built from the active playlist, then
                    // queues kind 11 with the JSON or kind 12 with the exception onto the UI
                    // thread.
                    JSONObject details = Background.fetchJson(Background.buildPlayerApiUrl(detailsActivity.settings.activePlaylist, itemId));
                    detailsActivity.runOnUiThread(new TaskRunnable(detailsActivity, details, 11));
                    return;
                } catch (Exception detailsError) {
                    detailsActivity.runOnUiThread(new TaskRunnable(detailsActivity, detailsError, 12));
                    return;
                }
            case 11:
                ((DetailsActivity) this.target).showMovie((JSONObject) this.payload);
                return;
            case 12:
                DetailsActivity errorActivity = (DetailsActivity) this.target;
                // getMessage may return null, which the string concatenation below prints as
                // "null".
                String message = ((Exception) this.payload).getMessage();
                // A contentType of "series" titles the screen "Show details"; any other value
                // gives "Movie details".
                ViewGroup createHeroScreen = AppUi.createHeroScreen(errorActivity, "DETAILS", "series".equals(errorActivity.contentType) ? "Show details" : "Movie details");
                TextView createLabel = AppUi.createLabel(errorActivity, "Details are unavailable.\n" + message, 17.0f, AppUi.textSecondaryColor);
                // Gravity 17 is Gravity.CENTER. The params give full width, zero height and weight
                // 1, so in a vertical LinearLayout the label takes the leftover height.
                createLabel.setGravity(17);
                createHeroScreen.addView(createLabel, new LinearLayout.LayoutParams(-1, 0, 1.0f));
                errorActivity.setContentView(createHeroScreen);
                return;
            case 13:
                Layout layout = ((TextView) this.target).getLayout();
                // With no layout yet or no lines there is nothing to measure, so the width stays.
                if (layout == null || layout.getLineCount() == 0) {
                    return;
                }
                int round = Math.round(layout.getLineWidth(0));
                FrameLayout frameLayout = (FrameLayout) this.payload;
                ViewGroup.LayoutParams layoutParams = frameLayout.getLayoutParams();
                int width = layoutParams.width;
                // Only widens: the frame takes the rounded width of the first line when that
                // exceeds its current width. Example: 120.4 rounds to 120; a width of 150 stays, a
                // width of 100 becomes 120, and a negative width constant such as -2 is replaced
                // as well.
                if (round <= width || width == round) {
                    return;
                }
                layoutParams.width = round;
                frameLayout.setLayoutParams(layoutParams);
                return;
            case 14:
                ((GuideActivity) this.target).showGuide((JSONObject) this.payload, "Updated now");
                return;
            case 15:
                StopFlag stopFlag = (StopFlag) this.target;
                PanelUpdateTask panelUpdateTask = (PanelUpdateTask) this.payload;
                // The cancelled flag is read when the task runs, not when it was queued, so a
                // later cancel still stops it.
                if (stopFlag.cancelled) {
                    return;
                }
                panelUpdateTask.run();
                return;
            case 16:
                LiveActivity liveActivity = (LiveActivity) this.target;
                JSONObject pending = liveActivity.pendingStream;
                JSONObject stream = (JSONObject) this.payload;
                // This is a reference comparison: the guide loads only if this exact JSONObject is
                // still the activity's pending stream, so a task queued for an earlier selection
                // does nothing.
                if (pending == stream) {
                    liveActivity.loadGuide(stream);
                    return;
                }
                return;
            case 17:
                Account liveAccount = (Account) this.payload;
                LiveActivity liveScreen = (LiveActivity) this.target;
                try {
                    // Same pattern as kind 8 with fixed live action names; results go to UiTask
                    // kind 7 and failures to kind 8.
                    GuideResult liveResult = liveScreen.appStore.loadStreams(liveAccount, "live", "get_live_categories", "get_live_streams");
                    liveScreen.runOnUiThread(new UiTask(liveScreen, liveAccount, liveResult, 7));
                    return;
                } catch (Exception liveError) {
                    liveScreen.runOnUiThread(new UiTask(liveScreen, liveAccount, liveError, failureKind));
                    return;
                }
            case 18:
                ((PlaybackController) this.target).pendingTask = null;
                ((Runnable) this.payload).run();
                return;
            case 19:
                Activity activity = (Activity) this.target;
                // A finishing or destroyed activity skips the update, so a closing screen's views
                // are not touched.
                if (activity.isFinishing() || activity.isDestroyed()) {
                    return;
                }
                ((StatusUpdater) this.payload).run();
                return;
            case 20:
                ((VpnActivity) this.target).controller.importProfile((String) this.payload);
                return;
            case 21:
                VpnManager vpnManager = (VpnManager) this.target;
                String configText = (String) this.payload;
                try {
                    // The profile is parsed with the app's package name and saved in exported
                    // form. It becomes the current profile only after the save succeeds.
                    TunnelProfile profile = app.tunnel.ProfileParser.parse(configText, vpnManager.context.getPackageName());
                    vpnManager.store.save(profile.export());
                    vpnManager.profile = profile;
                    vpnManager.hasSavedProfile = true;
                    vpnManager.statusText = "Profile encrypted on this device. Press Connect.";
                    return;
                } catch (Exception saveError) {
                    // On any failure the current profile fields stay untouched; the message
                    // mentions a retained profile only when one was saved before.
                    StringBuilder sb = new StringBuilder("Could not validate or securely save this profile. Use a complete WireGuard .conf file.");
                    sb.append(vpnManager.hasSavedProfile ? " Previous profile retained." : "");
                    vpnManager.statusText = sb.toString();
                    return;
                } finally {
                    // Runs on every path, including the returns in try and catch, so busy is
                    // always cleared and the status always announced.
                    vpnManager.busy = false;
                    vpnManager.notifyStatus();
                }
            case 22:
                // Pulls one int from the source and hands it to the sink on the thread running
                // this task.
                int value = ((IntSource) this.target).value();
                ((IntSink) this.payload).accept(value);
                return;
            case 23:
                ExoPlayer statePlayer = (ExoPlayer) this.target;
                StateUpdate update = (StateUpdate) this.payload;
                // Pending operations are counted down by update.count, with reason and change
                // collected from each update, and the state is applied only when the count reaches
                // zero. Example: pendingCount 3 and count 2 leave 1, so nothing is applied; a
                // later update with count 1 reaches 0 and applies.
                int remaining = statePlayer.pendingCount - update.count;
                statePlayer.pendingCount = remaining;
                if (update.hasReason) {
                    statePlayer.pendingReason = update.reason;
                    statePlayer.hasPendingReason = true;
                }
                if (update.hasChange) {
                    statePlayer.pendingChange = update.change;
                }
                if (remaining == 0) {
                    MediaTimeline timeline = update.state.timeline;
                    MediaTimeline currentTimeline = statePlayer.state.timeline;
                    // When the timeline goes from non-empty to empty, the masked index becomes -1
                    // and the masked position 0.
                    if (!currentTimeline.isEmpty() && timeline.isEmpty()) {
                        statePlayer.maskIndex = -1;
                        statePlayer.maskPosition = 0L;
                    }
                    if (!timeline.isEmpty()) {
                        // A non-empty timeline must be a CompositeTimeline whose part count equals
                        // the entry count. After the check, each entry takes the part at its own
                        // index.
                        List parts = Arrays.asList(((CompositeTimeline) timeline).parts);
                        Checks.check(parts.size() == statePlayer.entries.size());
                        for (int index = 0; index < parts.size(); index++) {
                            ((TimelineEntry) statePlayer.entries.get(index)).timeline = (MediaTimeline) parts.get(index);
                        }
                    }
                    boolean changed = true;
                    long position = C.TIME_UNSET;
                    // A target position is reported only when a reason was collected. It counts as
                    // unchanged when the period id matches and the new start position equals the
                    // current position.
                    if (statePlayer.hasPendingReason) {
                        if (update.state.periodId.equals(statePlayer.state.periodId) && update.state.startPosition == statePlayer.state.position) {
                            changed = false;
                        }
                        if (changed) {
                            // Empty timelines and ad periods use the start position as is;
                            // otherwise the offset read into the scratch period is added. Example:
                            // start 5000000 and offset 2000000 give 7000000.
                            if (timeline.isEmpty() || update.state.periodId.isAd()) {
                                position = update.state.startPosition;
                            } else {
                                PlaybackState state = update.state;
                                AdPeriodId periodId = state.periodId;
                                long startPosition = state.startPosition;
                                Object uid = periodId.uid;
                                PeriodInfo scratch = statePlayer.periodScratch;
                                timeline.getPeriod(uid, scratch);
                                position = startPosition + scratch.offset;
                            }
                            targetPosition = position;
                        }
                    } else {
                        targetPosition = C.TIME_UNSET;
                        changed = false;
                    }
                    // Only the reason flag is reset before applying; pendingChange and
                    // pendingReason keep their values for the next batch.
                    statePlayer.hasPendingReason = false;
                    statePlayer.applyState(update.state, 1, statePlayer.pendingChange, changed, statePlayer.pendingReason, targetPosition, -1, false);
                    return;
                }
                return;
            default:
                // Any unlisted kind delivers a queued message to its target. finish(true) runs
                // whether handleMessage returns or throws, and a PlayerError is logged and
                // rethrown wrapped in a RuntimeException.
                QueuedMessage queued = (QueuedMessage) this.payload;
                try {
                    if (false) {
                        throw (PlayerError) null;
                    }
                    synchronized (queued) {
                    }
                    try {
                        queued.target.handleMessage(queued.type, queued.data);
                        return;
                    } finally {
                        queued.finish(true);
                    }
                } catch (PlayerError deliveryError) {
                    Checks.logError("ExoPlayerImplInternal", "Unexpected error delivering message on external thread.", deliveryError);
                    throw new RuntimeException(deliveryError);
                }
        }
    }

    /**
     * General constructor for every kind, including the chained kinds 11 and 12. Arguments are
     * stored without checks, so a type mismatch appears only as a ClassCastException in run().
     */
    public TaskRunnable(Object obj, Object obj2, int kind) {
        this.kind = kind;
        target = obj;
        payload = obj2;
    }
}
