// Stand-in for the media engine's internals: only the members the first commit's engine code uses.
package app.exif;

import java.nio.ByteOrder;

public class ExifAttribute {
    public int getIntValue(ByteOrder order) {
        return 0;
    }
}
