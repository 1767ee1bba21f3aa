// Stand-in for the media engine's internals: only the members the first commit's engine code uses.
package app.events;

import android.os.Handler;

import app.flags.Snapshot;

public class Dispatcher {
    public Object subscriptions;
    public Sink sink;
    public Queue queue;

    public void send(int eventFlag, Object event) {
    }

    public void release() {
    }

    public interface Sink {
        void deliver(Object key, Snapshot snapshot);
    }

    public static class Queue {
        public Handler handler;
    }
}
