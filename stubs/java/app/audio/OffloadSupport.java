// Stand-in for the media engine's internals: only the members the first commit's engine code uses.
package app.audio;

/**
 * Empty type with one shared NONE instance.
 */
public class OffloadSupport {
    public static final OffloadSupport NONE = new OffloadSupport();
}
