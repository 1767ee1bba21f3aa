/*
 * Copies the analytics session's log session id onto an AudioTrack.
 */
package app.audio;

import android.media.AudioTrack;
import android.media.metrics.LogSessionId;

import app.player.AnalyticsListener;
import app.player.SessionInfo;

public abstract class TrackLogSessionHelper {
    public static void applyLogSessionId(AudioTrack track, AnalyticsListener analyticsListener) {
        SessionInfo sessionInfo = analyticsListener.session;
        LogSessionId logSessionId = sessionInfo.logSessionId;
        // The platform's NONE sentinel is skipped so a track is only tagged with a real session.
        if (!logSessionId.equals(LogSessionId.LOG_SESSION_ID_NONE)) {
            track.setLogSessionId(logSessionId);
        }
    }
}
