// Stand-in for the media engine's internals: only the members the first commit's engine code uses.
package app.player;

import app.player2.AdPeriodId;

public class EventCollector {
    public Periods periods;

    public Object timeForPeriod(AdPeriodId periodId) {
        return null;
    }

    public Object currentTime() {
        return null;
    }

    public void sendEvent(Object time, int type, Object event) {
    }

    public static class Periods {
        public Object current;
    }
}
