// Stand-in for the media engine's internals: only the members the first commit's engine code uses.
package app.audio;

import app.control.ChannelController;

/**
 * Plain mutable fields only; nothing here updates them.
 */
public class AudioClock {
    public long idleUs;
    public ChannelController wakeupListener;
}
