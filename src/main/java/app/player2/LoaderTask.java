/*
 * Deferred load-lifecycle report. run passes the holder's window index and period id, along with
 * the event info and load data, to the listener. Opcode 0 reports the load as started, 1 as
 * completed, and any other value as canceled.
 */
package app.player2;

import app.media.LoadHolder;

/** Runnable that reports a load event to the listener; the opcode selects which event. */
public final class LoaderTask implements Runnable {
    public final int opcode; public final LoadHolder first; public final Object second; public final LoadEventInfo third; public final MediaLoadData fourth;
    public LoaderTask(LoadHolder first, LoadEventListener second, LoadEventInfo third, MediaLoadData fourth, int opcode) { this.opcode = opcode; this.first = first; this.second = second; this.third = third; this.fourth = fourth; }
    @Override
    public void run() { switch(opcode){ case 0: ((LoadEventListener)second).onLoadStarted(first.windowIndex, first.mediaPeriodId, third, fourth); break; case 1: ((LoadEventListener)second).onLoadCompleted(first.windowIndex, first.mediaPeriodId, third, fourth); break; default: ((LoadEventListener)second).onLoadCanceled(first.windowIndex, first.mediaPeriodId, third, fourth); break; } }
}
