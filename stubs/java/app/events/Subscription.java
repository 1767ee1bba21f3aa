// Stand-in for the media engine's internals: only the members the first commit's engine code uses.
package app.events;

import app.flags.Collector;

public class Subscription {
    public boolean closed;
    public boolean pending;
    public Collector collector;
    public Object key;
}
