// Stand-in for the media engine's internals: only the members the first commit's engine code uses.
package app.exif;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteOrder;

public class ExifReader {
    public ByteOrder byteOrder;

    public ExifReader(InputStream in) throws IOException {
    }

    public ExifAttribute getAttribute(String tag) {
        return null;
    }
}
