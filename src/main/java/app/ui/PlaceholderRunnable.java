/*
 * Runnable whose both branches return at once; the value only picks which empty branch runs, so
 * running it has no effect.
 */
package app.ui;

public final class PlaceholderRunnable implements Runnable {
    public final int value;

    public PlaceholderRunnable(int value) {
        this.value = value;
    }

    @Override
    public final void run() {
        switch (value) {
            case 0:
                // Nothing to do for the catalogue screen
                return;
            default:
                // Nothing to do for the live screen
                return;
        }
    }
}
