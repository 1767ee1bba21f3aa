// Stand-in for the media engine's internals: only the members the first commit's engine code uses.
package app.media;

import app.player2.AdPeriodId;

public class LoadHolder {
    public int windowIndex;
    public AdPeriodId mediaPeriodId;
}
