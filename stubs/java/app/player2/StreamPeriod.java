// Stand-in for the media engine's internals: only the members the first commit's engine code uses.
package app.player2;

import app.extractor.SeekIndex;
import app.header.StreamHeader;

public class StreamPeriod extends PlayerCore {
    public StreamHeader header;
    public SeekIndex seekIndex;
    public boolean lengthKnown;
    public boolean live;
    public boolean prepared;
    public int mode;
    public Callback callback;

    public void finishPrepare() {
    }

    public interface Callback {
        void onInfoUpdated(long durationUs, boolean seekable, boolean live);
    }
}
