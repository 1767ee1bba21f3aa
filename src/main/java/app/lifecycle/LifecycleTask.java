package app.lifecycle;

/**
 * Runnable whose meaning is chosen by kind; target is cast per case in run.
 */
public final class LifecycleTask implements Runnable {
    public final int kind;
    public final Object target;

    public LifecycleTask(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            default:
                return;
        }
    }
}
