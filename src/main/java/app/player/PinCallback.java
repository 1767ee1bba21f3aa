package app.player;

import app.ui.IndexFilter;
import app.ui.IntCallback;
import app.ui.StringCallback;

/**
 * Callback whose meaning is chosen by kind; activity and value are cast per case.
 */
public final class PinCallback implements IntCallback, StringCallback, IndexFilter {
    public final int kind;
    public final Object activity;
    public final Object value;

    public PinCallback(Object activity, Object value, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.value = value;
    }

    @Override
    public final void onValue(int index) {
        switch (this.kind) {
            default:
                return;
        }
    }

    @Override
    public final void onResult(String pin) {
        switch (this.kind) {
            default:
                return;
        }
    }

    @Override
    public final boolean accept2(int keyCode) {
        switch (this.kind) {
            default:
                return false;
        }
    }
}
