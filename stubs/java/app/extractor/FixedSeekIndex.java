// Stand-in for the media engine's internals: only the members the first commit's engine code uses.
package app.extractor;

public class FixedSeekIndex implements SeekIndex {
    public FixedSeekIndex(long durationUs) {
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
