// Stand-in for the media engine's internals: only the members the first commit's engine code uses.
package app.collect;

/**
 * isEmpty is always false; get returns null.
 */
public class EntryList {
    public boolean isEmpty() {
        return false;
    }

    public Object get(int index) {
        return null;
    }
}
