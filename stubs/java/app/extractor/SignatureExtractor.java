// Stand-in for the media engine's internals: only the members the first commit's engine code uses.
package app.extractor;

public class SignatureExtractor implements Extractor {
    public SignatureExtractor(int signature, int length, String mimeType) {
    }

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
