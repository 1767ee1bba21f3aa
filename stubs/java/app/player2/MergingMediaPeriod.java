// Stand-in for the media engine's internals: only the members the first commit's engine code uses.
package app.player2;

import app.alloc.Allocator;

public class MergingMediaPeriod implements MediaPeriod {
    public MediaPeriod[] periods;

    public MergingMediaPeriod(Allocator allocator, long[] offsetsUs, MediaPeriod[] periods) {
    }
}
