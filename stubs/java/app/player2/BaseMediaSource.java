// Stand-in for the media engine's internals: only the members the first commit's engine code uses.
package app.player2;

import android.os.Handler;

import app.media.Timeline;
import app.transfer.TransferListener;

public abstract class BaseMediaSource implements PayloadValue {
    public TransferListener transferListener;
    public Handler handler;

    public void maybeThrowSourceInfoRefreshError() {
    }

    public abstract void prepareSourceInternal(TransferListener listener);

    public void releaseSourceInternal() {
    }

    public abstract AdPeriodId getPeriodIdForChild(Object id, AdPeriodId periodId);

    public abstract void onChildSourceInfoRefreshed(Object id, PayloadValue source, Timeline timeline);

    public void prepareChildSource(Object id, PayloadValue source) {
    }

    public void refreshSourceInfo(Timeline timeline) {
    }
}
