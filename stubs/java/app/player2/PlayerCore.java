// Stand-in for the media engine's internals: only the members the first commit's engine code uses.
package app.player2;

public class PlayerCore {
    public long durationUs;
    public boolean stopping;
    public boolean released;
    public PeriodCallback listener;

    public void process() {
    }
}
