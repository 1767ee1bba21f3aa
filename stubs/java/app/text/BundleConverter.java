// Stand-in for the media engine's internals: only the members the first commit's engine code uses.
package app.text;

public class BundleConverter {
    public BundleConverter(int kind) {
    }

    public Object apply(Object cue) {
        return null;
    }
}
