// Stand-in for the media engine's internals: only the members the first commit's engine code uses.
package app.collect;

import java.io.Serializable;

/**
 * Every factory returns null; queries give 0, null or false.
 */
public class ChannelRepository implements Serializable {
    public static ReadOnlyIterator EMPTY_ITERATOR;

    public static ChannelEntry asList(int count, Object[] items) {
        return null;
    }

    public static ChannelRepository copyOf(Object items) {
        return null;
    }

    public static ChannelRepository fromEntries(EntryList entries) {
        return null;
    }

    public int size() {
        return 0;
    }

    public Object get(int index) {
        return null;
    }

    public boolean isEmpty() {
        return false;
    }

    public boolean contains(Object o) {
        return false;
    }
}
