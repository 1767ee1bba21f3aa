/*
 * Deferred load-error report. Opcode 0 takes the window index and period id from a LoadHolder and
 * calls the LoadEventListener held in second. Any other opcode takes the PlayerSession from a
 * ForwardingEventListener's SessionHolder and passes it the Integer and AdPeriodId from a Pair.
 */
package app.player2;

import android.util.Pair;

import java.io.IOException;

import app.engine.SessionHolder;
import app.media.LoadHolder;
import app.player.PlayerSession;
import app.source.ForwardingEventListener;

/** Runnable that reports a load error; the opcode selects the receiver. */
public final class ErrorTask implements Runnable {
    public final int opcode; public final Object first; public final Object second; public final LoadEventInfo third; public final MediaLoadData fourth; public final IOException fifth; public final boolean sixth;
    public ErrorTask(Object first, Object second, LoadEventInfo third, MediaLoadData fourth, IOException fifth, boolean sixth, int opcode) { this.opcode = opcode; this.first = first; this.second = second; this.third = third; this.fourth = fourth; this.fifth = fifth; this.sixth = sixth; }
    /**
     * Every opcode other than 0 takes the default branch. There, first must be a
     * ForwardingEventListener whose holder is a SessionHolder, or the casts throw
     * ClassCastException.
     */
    @Override
    @SuppressWarnings({"unchecked","rawtypes"}) public void run() { switch(opcode){ case 0: { LoadHolder metadata=(LoadHolder)first; ((LoadEventListener)second).onLoadError(metadata.windowIndex, metadata.mediaPeriodId, third, fourth, fifth, sixth); break; } default: { PlayerSession session=((SessionHolder)((ForwardingEventListener)first).holder).session; Pair<Integer,AdPeriodId> pair=(Pair<Integer,AdPeriodId>)second; session.onLoadError(pair.first,pair.second,third,fourth,fifth,sixth); } } }
}
