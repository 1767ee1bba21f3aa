// Stand-in for the media engine's internals: only the members the first commit's engine code uses.
package app.player;

import app.player2.AdPeriodId;

public class PayloadValue {
    public AdPeriodId periodId;
    public Object timeline;
}
