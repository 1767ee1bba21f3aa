// Stand-in for the media engine's internals: only the members the first commit's engine code uses.
package app.text;

import java.util.Collection;

public class TimedCues {
    public Collection cues;
    public long startTimeUs;
    public long durationUs;
}
