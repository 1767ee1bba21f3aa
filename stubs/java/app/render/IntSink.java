// Stand-in for the media engine's internals: only the members the first commit's engine code uses.
package app.render;

public interface IntSink {
    void accept(int value);
}
