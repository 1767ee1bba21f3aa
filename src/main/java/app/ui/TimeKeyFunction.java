/*
 * Gives a long sort key by kind: kind 0 reads a programme JSON object's start timestamp, and any
 * other kind reads a File's last-modified time in milliseconds.
 */
package app.ui;

import java.io.File;
import java.util.function.ToLongFunction;

import org.json.JSONObject;

import uk.syrizo.tv.GuideActivity;

public final class TimeKeyFunction implements ToLongFunction {
    public final int kind;

    public TimeKeyFunction(int kind) {
        this.kind = kind;
    }

    @Override
    public long applyAsLong(Object value) {
        switch (kind) {
            case 0:
                return GuideActivity.parseTimestamp((JSONObject) value, "start_timestamp", "start");
            default:
                return ((File) value).lastModified();
        }
    }
}
