// Stand-in for the media engine's internals: only the members the first commit's engine code uses.
package app.tracks;

public class TrackParamsBuilder {
    public int maxSubtitle;

    public TrackParamsBuilder(TrackParams params) {
    }

    public void setMode(int mode) {
    }

    public void setFlag(int type, boolean value) {
    }
}
