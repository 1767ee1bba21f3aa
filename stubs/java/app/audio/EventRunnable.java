// Stand-in for the media engine's internals: only the members the first commit's engine code uses.
package app.audio;

import app.media.AudioEventDispatcher;

/**
 * Constructor arguments are dropped and run does nothing.
 */
public class EventRunnable implements Runnable {
    public EventRunnable(int kind, AudioEventDispatcher dispatcher, Object payload) {
    }

    @Override
    public void run() {
    }
}
