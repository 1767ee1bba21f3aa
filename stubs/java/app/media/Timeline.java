// Stand-in for the media engine's internals: only the members the first commit's engine code uses.
package app.media;

public class Timeline {
    public boolean isEmpty() {
        return false;
    }

    public int getIndexOfPeriod(Object uid) {
        return 0;
    }

    public Object getUidOfPeriod(int index) {
        return null;
    }

    public int getPeriodCount() {
        return 0;
    }

    public Period getPeriod(int index, Period period, boolean setIds) {
        return null;
    }
}
