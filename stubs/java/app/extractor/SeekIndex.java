// Stand-in for the media engine's internals: only the members the first commit's engine code uses.
package app.extractor;

import app.data.DurationSource;

public interface SeekIndex extends DurationSource {
    long durationUs();

    boolean isSeekable();
}
