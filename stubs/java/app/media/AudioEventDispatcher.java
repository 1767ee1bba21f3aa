// Stand-in for the media engine's internals: only the members the first commit's engine code uses.
package app.media;

public class AudioEventDispatcher {
    public Object listener;
    public Object handler;
}
