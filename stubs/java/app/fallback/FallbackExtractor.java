// Stand-in for the media engine's internals: only the members the first commit's engine code uses.
package app.fallback;

import app.extractor.DataSourceFactory;
import app.extractor.Extractor;
import app.extractor.ExtractorInput;
import app.extractor.ExtractorOutput;

public class FallbackExtractor implements Extractor {
    @Override
    public Extractor unwrap() {
        return this;
    }

    @Override
    public int read(ExtractorInput input, DataSourceFactory holder) {
        return 0;
    }

    @Override
    public void seek(long position, long timeUs) {
    }

    @Override
    public void init(ExtractorOutput output) {
    }

    @Override
    public boolean sniff(ExtractorInput input) {
        return false;
    }

    @Override
    public void release() {
    }
}
