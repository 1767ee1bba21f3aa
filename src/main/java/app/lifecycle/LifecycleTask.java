package app.lifecycle;

import android.os.SystemClock;

import androidx.media3.common.Player;

import org.json.JSONObject;

import app.ui.AppUi;
import app.ui.ChannelOverlay;
import app.ui.RefreshState;
import app.vpn.VpnManager;
import uk.syrizo.tv.LiveActivity;
import uk.syrizo.tv.PlayerActivity;
import uk.syrizo.tv.vpn.TestVpnService;
import uk.syrizo.tv.vpn.VpnActivity;

/**
 * Runnable whose meaning is chosen by kind; target is cast per case in run.
 */
public final class LifecycleTask implements Runnable {
    public final int kind;
    public final Object target;

    public LifecycleTask(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 3: {
                // Live TV, every 60 s while started: rebinds the channel rows once the store has
                // changed (logos matched in the background) and brings the now/next panel up to date.
                LiveActivity live = (LiveActivity) target;
                if (live.stopped) return;
                live.uiHandler.postDelayed(this, 60000L);
                // Nothing to refresh while the loading screen is shown.
                if (live.channelAdapter == null) return;
                int version;
                synchronized (live.appStore) {
                    version = live.appStore.version;
                }
                if (version != live.storeVersion) {
                    live.storeVersion = version;
                    AppUi.restoreScrollPosition(live.channelList);
                }
                JSONObject stream = live.pendingStream != null ? live.pendingStream : live.currentStream;
                if (stream != null) live.loadGuide(stream);
                return;
            }
            case 4: {
                // Fullscreen overlay, every 30 s while active: copies the latest now/next into the
                // info bar.
                ChannelOverlay overlay = (ChannelOverlay) target;
                if (!overlay.active) return;
                overlay.refreshInfo();
                overlay.handler.postDelayed(this, 30000L);
                return;
            }
            case 5: {
                // Player, every 500 ms while started: moves the time labels and the seek bar.
                PlayerActivity player = (PlayerActivity) target;
                player.updateProgress();
                player.handler.postDelayed(this, 500L);
                return;
            }
            case 6: {
                // Stall watchdog, every second until stopped: runs onStall once the player, meant
                // to play, has not moved for the interval. An ended stream counts when enabled
                // (live streams have no end).
                RefreshState watchdog = (RefreshState) target;
                Player watched = watchdog.player;
                if (watched == null) return;
                watchdog.handler.postDelayed(this, 1000L);
                long now = SystemClock.uptimeMillis();
                long position = watched.getCurrentPosition();
                int state = watched.getPlaybackState();
                boolean expected = watched.getPlayWhenReady() && (state == Player.STATE_BUFFERING
                        || state == Player.STATE_READY || (state == Player.STATE_ENDED && watchdog.enabled));
                if (!expected || position != watchdog.lastTime || watchdog.startTime == 0) {
                    watchdog.lastTime = position;
                    watchdog.startTime = now;
                    watchdog.elapsed = 0;
                    return;
                }
                watchdog.elapsed = now - watchdog.startTime;
                if (watchdog.elapsed >= watchdog.interval) {
                    watchdog.resetState();
                    if (watchdog.onStall != null) watchdog.onStall.run();
                }
                return;
            }
            case 7: {
                // VPN service, 30 s after it was created: a tunnel that is not up by then ends the
                // service; its onDestroy schedules the retry while the tunnel is still wanted.
                TestVpnService service = (TestVpnService) target;
                if (!VpnManager.getInstance(service).tunnelUp) service.stopSelf();
                return;
            }
            case 8: {
                // VPN page, every second while resumed: asks the service for fresh figures.
                VpnActivity page = (VpnActivity) target;
                page.controller.sendMessage(1, null);
                page.handler.postDelayed(this, 1000L);
                return;
            }
            default:
                return;
        }
    }
}
