// Stand-in for the media engine's internals: only the members the first commit's engine code uses.
package app.engine;

public class StateUpdate {
    public int count;
    public int reason;
    public int change;
    public boolean hasReason;
    public boolean hasChange;
    public PlaybackState state;
}
