// Stand-in for the media engine's internals: only the members the first commit's engine code uses.
package app.media;

public class ObjectRef {
    public String sampleMimeType;
    public int width;
    public long subsampleOffsetUs;

    public ObjectRef(FormatBuilder builder) {
    }

    public FormatBuilder buildUpon() {
        return null;
    }
}
