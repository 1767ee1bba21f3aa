/*
 * Sorts stream JSON objects by a per-stream time looked up in a shared map, with larger times
 * first.
 */
package sorting;

import java.util.Comparator;
import java.util.Map;

import org.json.JSONObject;

/**
 * Orders streams by the time stored for their "stream_id" in the recently watched map, newest
 * first. Streams without an entry count as 0. Kind 1 is the only ordering the callers use.
 */
public final class RecentComparator implements Comparator<JSONObject> {
    public final int kind;
    public final Map map;

    public RecentComparator(int kind, Map map) {
        this.kind = kind;
        this.map = map;
    }

    @Override
    public final int compare(JSONObject a, JSONObject b) {
        // The arguments are swapped to get descending order: with a at 5 and b at 9 the result is
        // positive, so b comes first.
        return Long.compare(time(b), time(a));
    }

    private long time(JSONObject stream) {
        Object value = map.get(stream.optString("stream_id"));
        // A missing key or any value that is not a Long counts as 0, so such streams sink below
        // every stream with a positive time.
        return value instanceof Long ? (Long) value : 0L;
    }
}
