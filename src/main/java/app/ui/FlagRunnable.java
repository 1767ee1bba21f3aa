/*
 * Runnable that reports a fixed result to a PortalConnectionListener, true for value 0 and false
 * for any other value, so one class can post either outcome.
 */
package app.ui;

public final class FlagRunnable implements Runnable {
    public final int value;
    public final PortalConnectionListener listener;

    public FlagRunnable(PortalConnectionListener listener, int value) {
        this.value = value;
        this.listener = listener;
    }

    @Override
    public final void run() {
        switch (value) {
            case 0:
                listener.onResult(true);
                return;
            default:
                listener.onResult(false);
                return;
        }
    }
}
