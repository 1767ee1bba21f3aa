// Stand-in for the media engine's internals: only the members the first commit's engine code uses.
package app.source;

public class ForwardingEventListener {
    public Object holder;
}
