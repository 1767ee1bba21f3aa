// Stand-in for the media engine's internals: only the members the first commit's engine code uses.
package app.text;

import app.media.ObjectRef;
import app.util.ParsableBytes;

public class CueWriter {
    public ObjectRef format;
    public ParsableBytes scratch;
    public Output output;

    public interface Output {
        void sampleData(int length, ParsableBytes data);

        void sampleMetadata(long timeUs, int flags, int size, int offset, Object cryptoData);
    }
}
