/*
 * Runs one of many small pieces of posted work, chosen by type, against a target that each branch
 * casts to the class it needs. The player-side branches send the released event and then release
 * the listeners, wake an audio renderer after enough idle time, run a decoder task, count down
 * codec flushes under a lock, and release a video surface together with its texture. The remaining
 * branches are UI steps: scrolling to the top, moving focus, opening the soft keyboard, showing
 * the exit dialog, caching an image, snapping a scroll view to a card, showing the controls
 * overlay, hiding a seek label, dismissing a dialog, showing a toast, switching off a toggle, and
 * refreshing a view.
 */
package app.player;

import app.control.ChannelController;

import app.audio.AudioClock;
import app.audio.CodecAudioRenderer;

import app.codec.CodecCallback;
import app.decoder.DecoderTask;
import app.exo.PlayerCallbacks;
import app.surface.SurfaceHolderView;

import app.ui.AppUi;
import app.ui.BaseActivity;
import app.ui.ImageLoader;
import app.ui.SeekBarView;
import app.ui.SettlingScrollView;

import app.view.Refresher;
import app.view.ToggleView;

import androidx.media3.exoplayer.analytics.AnalyticsListener;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.SurfaceTexture;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ScrollView;

import androidx.media3.decoder.ffmpeg.FfmpegAudioRenderer;

import java.util.concurrent.CopyOnWriteArrayList;

import uk.syrizo.tv.DetailsActivity;
import uk.syrizo.tv.LiveActivity;
import uk.syrizo.tv.vpn.VpnActivity;

// Posted task; which work it does is chosen by type.
public final class UiRunnable implements Runnable {
    public final int type;
    public final Object target;

    public UiRunnable(int type, Object target) {
        this.type = type;
        this.target = target;
    }

    @Override
    public void run() {
        switch (type) {
            case 0:
                EventDispatcher m = (EventDispatcher) target;
                // The released event is sent before the listener set is released, so listeners
                // still receive it.
                m.sendEvent(m.currentEventTime(), AnalyticsListener.EVENT_PLAYER_RELEASED, new ImageDecoder(1));
                m.listeners.release();
                return;
            case 1: {
                AudioClock p = (AudioClock) target;
                // After 300000 us (0.3 s) or more of idle time, the renderer behind the wakeup
                // listener is flagged and the idle time restarts from 0; listener type 1 flags the
                // FFmpeg renderer, and any other type flags the codec renderer.
                if (p.idleUs >= 300000L) {
                    ChannelController listener = p.wakeupListener;
                    switch (listener.type) {
                        case 1:
                            ((FfmpegAudioRenderer) listener.target).wakeupRequested = true;
                            break;
                        default:
                            ((CodecAudioRenderer) listener.target).wakeupRequested = true;
                            break;
                    }
                    p.idleUs = 0L;
                }
                return;
            }
            case 2:
                DecoderTask dev = (DecoderTask) target;
                dev.process();
                return;
            case 3:
                CodecCallback callback = (CodecCallback) target;
                // Each run removes one pending flush under the callback's lock, and nothing
                // happens once it is shut down. The flush finishes only when the count reaches
                // exactly 0, while a count below 0 is recorded as an IllegalStateException; e.g.
                // two pending flushes need two runs.
                synchronized (callback.lock) {
                    if (!callback.shutDown) {
                        callback.pendingFlushCount -= 1;
                        if (callback.pendingFlushCount <= 0) {
                            if (callback.pendingFlushCount < 0) {
                                callback.setError(new IllegalStateException());
                            } else {
                                callback.finishFlush();
                            }
                        }
                    }
                }
                return;
            case 4:
                SurfaceHolderView k = (SurfaceHolderView) target;
                Surface s = k.surface;
                // Each listener's player drops its video output before the surface is released.
                if (s != null) {
                    for (PlayerCallbacks listener : (CopyOnWriteArrayList<PlayerCallbacks>) k.listeners) {
                        listener.player.setVideoOutput(null);
                    }
                }
                SurfaceTexture tex = k.surfaceTexture;
                if (tex != null) {
                    tex.release();
                }
                if (s != null) {
                    s.release();
                }
                // Both fields are set to null so a later run finds nothing left to release.
                k.surfaceTexture = null;
                k.surface = null;
                return;
            case 5:
                ((ScrollView) target).scrollTo(0, 0);
                return;
            case 6:
                ((Button) target).requestFocus();
                return;
            case 7:
                EditText field = (EditText) target;
                InputMethodManager imm = (InputMethodManager) field.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                // When the input service is unavailable, nothing is requested.
                if (imm != null) imm.showSoftInput(field, InputMethodManager.SHOW_IMPLICIT);
                return;
            case 8:
                BaseActivity a = (BaseActivity) target;
                // The exiting flag keeps the exit dialog from opening a second time.
                if (!a.exiting) { a.exiting = true; a.showExitDialog(); }
                return;
            case 9:
                String url = (String) target;
                // Any exception thrown by the download is dropped.
                try { ImageLoader.downloadToCache(url); } catch (Exception ignored) {}
                return;
            case 10:
                SettlingScrollView scroll = (SettlingScrollView) target;
                // Settling runs only while a settle is pending, the user is not touching, and the
                // scroll view has a child.
                if (!(!scroll.touching && scroll.settlePending) || scroll.getChildCount() == 0) return;
                // The flag is cleared first, so each request settles only once.
                scroll.settlePending = false;
                ViewGroup row = (ViewGroup) scroll.getChildAt(0);
                int smallestBelow = Integer.MAX_VALUE;
                int largestAbove = 0;
                int nearest = 0;
                for (int i = 0; i < row.getChildCount(); i++) {
                    View child = row.getChildAt(i);
                    // Only children that are visible and can take focus count as scroll stops.
                    if (child.getVisibility() != View.VISIBLE || !child.hasFocusable()) continue;
                    ViewGroup.LayoutParams lp = child.getLayoutParams();
                    int margin = lp instanceof ViewGroup.MarginLayoutParams ? ((ViewGroup.MarginLayoutParams) lp).topMargin : 0;
                    // A card's top is its top minus its top margin and the row's top padding, with
                    // a floor of 0.
                    int cardTop = Math.max(0, child.getTop() - margin - row.getPaddingTop());
                    // largestAbove is the nearest stop at or above the scroll position,
                    // smallestBelow the nearest at or below, and nearest the closest in either
                    // direction; e.g. at scrollY 250 with stops 0, 200 and 400 these are 200, 400
                    // and 200.
                    if (cardTop <= scroll.getScrollY()) largestAbove = Math.max(largestAbove, cardTop);
                    if (cardTop >= scroll.getScrollY()) smallestBelow = Math.min(smallestBelow, cardTop);
                    if (Math.abs(cardTop - scroll.getScrollY()) < Math.abs(nearest - scroll.getScrollY())) nearest = cardTop;
                }

                // Scrolling up snaps to the stop above (0 if none), scrolling down snaps to the
                // stop below when one exists, and otherwise the view snaps to the nearest stop;
                // the direction is then reset.
                int scrollTarget = scroll.scrollDirection < 0 ? largestAbove
                        : scroll.scrollDirection > 0 && smallestBelow != Integer.MAX_VALUE ? smallestBelow
                        : nearest;
                scroll.scrollDirection = 0;
                scroll.smoothScrollTo(0, scrollTarget);
                return;
            case 11:

                ((LiveActivity) ((ChannelController) target).target).controlsOverlay.show(true);
                return;
            case 12:
                SeekBarView sb = (SeekBarView) target;
                // Once the label is turned off, invalidate makes the bar redraw without it.
                sb.labelVisible = false;
                sb.invalidate();
                return;
            case 13:
                AlertDialog dialog = (AlertDialog) target;
                dialog.dismiss();
                return;
            case 14:
                VpnActivity ctx = (VpnActivity) target;
                AppUi.showToast(ctx, "That profile could not be read.");
                return;
            case 15:
                ((ToggleView) target).setActive(false);
                return;
            default:
                ((Refresher) target).refresh();
        }
    }
}
