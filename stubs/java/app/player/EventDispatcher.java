// Stand-in for the media engine's internals: only the members the first commit's engine code uses.
package app.player;

import app.events.Dispatcher;

public class EventDispatcher {
    public Dispatcher listeners;

    public Object currentEventTime() {
        return null;
    }

    public void sendEvent(Object time, int type, Object event) {
    }
}
