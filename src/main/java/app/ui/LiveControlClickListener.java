/*
 * Click handler for the live screen's control buttons, one action per mode. Mode 0 enters
 * fullscreen or, when already fullscreen, shows the controls overlay. Mode 1 opens the guide, mode
 * 2 toggles a favourite, and any other value finishes the activity. Modes 1 and 2 do nothing when
 * neither a pending nor a current stream exists.
 */
package app.ui;

import android.content.Intent;
import android.view.View;

import org.json.JSONObject;

import uk.syrizo.tv.GuideActivity;
import uk.syrizo.tv.LiveActivity;

public final class LiveControlClickListener implements View.OnClickListener {
    public final int mode;
    public final LiveActivity activity;
    public LiveControlClickListener(LiveActivity liveActivity, int i) {
        mode = i;
        activity = liveActivity;
    }
    @Override
    public final void onClick(View view) {
        LiveActivity liveActivity = activity;
        switch (mode) {
            case 0:
                // In fullscreen a click only reveals the overlay; outside fullscreen the same
                // button enters fullscreen.
                if (liveActivity.fullscreen) {
                    liveActivity.controlsOverlay.show(true);
                    return;
                } else {
                    liveActivity.enterFullscreen();
                    return;
                }
            case 1: {
                // prefer the highlighted channel over the playing one
                JSONObject channel = liveActivity.pendingStream;
                if (channel == null) {
                    channel = liveActivity.currentStream;
                }
                if (channel != null) {
                    // tv_archive counts as enabled whether it arrives as the number 1 or the
                    // string "1". A missing archive duration is sent as 0.
                    liveActivity.startActivity(new Intent(liveActivity, GuideActivity.class).putExtra("stream_id", channel.optString("stream_id")).putExtra("channel_name", channel.optString("name", "Channel")).putExtra("tv_archive", channel.optInt("tv_archive", 0) == 1 || "1".equals(channel.optString("tv_archive"))).putExtra("tv_archive_duration", channel.optInt("tv_archive_duration", 0)));
                    return;
                }
                return;
            }
            case 2: {
                JSONObject channel = liveActivity.pendingStream;
                if (channel == null) {
                    channel = liveActivity.currentStream;
                }
                if (channel != null) {
                    liveActivity.toggleFavourite(channel);
                    return;
                }
                return;
            }
            default:
                liveActivity.finish();
                return;
        }
    }
}
