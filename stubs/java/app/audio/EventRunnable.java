// Stand-in for the media engine's internals: only the members the first commit's engine code uses.
package app.audio;

import app.media.ImageDetails;

public class EventRunnable implements Runnable {
    public EventRunnable(int kind, ImageDetails dispatcher, Object payload) {
    }

    @Override
    public void run() {
    }
}
