// Stand-in for the media engine's internals: only the members the first commit's engine code uses.
package app.common;

/**
 * isEmpty is always false; getPeriod returns null.
 */
public class MediaTimeline {
    public boolean isEmpty() {
        return false;
    }

    public Object getPeriod(Object uid, PeriodInfo period) {
        return null;
    }
}
