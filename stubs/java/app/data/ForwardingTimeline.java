// Stand-in for the media engine's internals: only the members the first commit's engine code uses.
package app.data;

import app.extractor.SeekIndex;

/**
 * Ignores its source; durations are 0, never seekable.
 */
public class ForwardingTimeline implements SeekIndex {
    public ForwardingTimeline(DurationSource source) {
    }

    public long getDurationUs() {
        return 0;
    }

    @Override
    public long durationUs() {
        return 0;
    }

    @Override
    public boolean isSeekable() {
        return false;
    }
}
