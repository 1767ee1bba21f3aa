/*
 * An event carrying a video size. For type 0 it fills that size into a PlaybackStatsTracker's
 * current video format entry; for any other type it forwards the size to a PlayerListener's
 * onVideoSizeChanged.
 */
package app.player;

import androidx.media3.common.Format;
import app.media.FormatBuilder;
import app.media.ObjectRef;
import app.media.PlayerListener;
import app.media.VideoSize;

import app.util.Event;

public final class SessionAction implements Event {
    public final VideoSize info;
    public final int type;
    public SessionAction(PayloadValue payload, VideoSize info) {
        this.type = 0;
        this.info = info;
    }
    public SessionAction(VideoSize state) {
        this.type = 1;
        this.info = state;
    }
    @Override
    public final void invoke(Object o1) {
        switch (type) {
            case 0: {
                PlaybackStatsTracker listener = (PlaybackStatsTracker) o1;
                NavigationListener src = listener.videoFormatEntry;
                // With no current video format entry, the size is dropped.
                if (src != null) {
                    ObjectRef baseFormat = (ObjectRef) src.format;
                    // The video size fills in the width and height only when the format's width is
                    // unknown. The entry is replaced, keeping its reason and label, rather than
                    // changed in place.
                    if (baseFormat.width == Format.NO_VALUE) {
                        FormatBuilder builder = baseFormat.buildUpon();
                        builder.width = info.width;
                        builder.height = info.height;
                        // E.g. a format whose width is NO_VALUE, given a 1920x1080 size, becomes a
                        // 1920x1080 entry, while a format already 1280 wide is left alone.
                        listener.videoFormatEntry = new NavigationListener(new ObjectRef(builder), src.reason, (String) src.label);
                    }
                }
                return;
            }
            default:
                ((PlayerListener) o1).onVideoSizeChanged(info);
        }
    }
}
