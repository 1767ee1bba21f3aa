// Stand-in for the media engine's internals: only the members the first commit's engine code uses.
package app.audio;

/**
 * build ignores the flags and returns null.
 */
public class OffloadSupportBuilder {
    public boolean supported;
    public boolean gapless;
    public boolean spatialized;

    public OffloadSupport build() {
        return null;
    }
}
