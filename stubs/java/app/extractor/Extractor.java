// Stand-in for the media engine's internals: only the members the first commit's engine code uses.
package app.extractor;

import java.io.IOException;

public interface Extractor {
    Extractor unwrap();

    int read(ExtractorInput input, DataSourceFactory holder) throws IOException;

    void seek(long position, long timeUs);

    void init(ExtractorOutput output);

    boolean sniff(ExtractorInput input) throws IOException;

    void release();
}
