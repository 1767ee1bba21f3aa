// Stand-in for the media engine's internals: only the members the first commit's engine code uses.
package app.player;

import android.media.metrics.LogSessionId;

public class SessionInfo {
    public LogSessionId logSessionId;
}
