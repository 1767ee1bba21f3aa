/*
 * Callbacks for the load lifecycle of a media period, each keyed by window index and period id:
 * started, completed, canceled or failed, plus downstream format changes and discarded upstream
 * data.
 */
package app.player2;

import java.io.IOException;

// Receives load and media data events for media periods.
public interface LoadEventListener {

    void onDownstreamFormatChanged(int windowIndex, AdPeriodId periodId, MediaLoadData mediaLoadData);

    void onLoadCanceled(int windowIndex, AdPeriodId periodId, LoadEventInfo loadEventInfo, MediaLoadData mediaLoadData);

    void onLoadCompleted(int windowIndex, AdPeriodId periodId, LoadEventInfo loadEventInfo, MediaLoadData mediaLoadData);

    /**
     * Only the error callback carries the IOException and a flag telling whether the load was
     * canceled.
     */
    void onLoadError(int windowIndex, AdPeriodId periodId, LoadEventInfo loadEventInfo, MediaLoadData mediaLoadData, IOException exception, boolean wasCanceled);

    void onLoadStarted(int windowIndex, AdPeriodId periodId, LoadEventInfo loadEventInfo, MediaLoadData mediaLoadData);

    void onUpstreamDiscarded(int windowIndex, AdPeriodId periodId, MediaLoadData mediaLoadData);
}
