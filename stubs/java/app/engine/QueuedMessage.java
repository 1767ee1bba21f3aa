// Stand-in for the media engine's internals: only the members the first commit's engine code uses.
package app.engine;

public class QueuedMessage {
    public Target target;
    public int type;
    public Object data;

    public void finish(boolean processed) {
    }

    public interface Target {
        void handleMessage(int type, Object data) throws PlayerError;
    }
}
