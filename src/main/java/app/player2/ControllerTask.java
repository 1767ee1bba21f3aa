/*
 * Runnable that drives a PlayerCore with one of three actions chosen by kind: 0 raises the
 * stopping flag, 1 runs process(), and any other value hands the player to its listener's
 * dispatch.
 */
package app.player2;

// Runnable that performs one of several PlayerCore actions, selected by kind.
public final class ControllerTask implements Runnable {

    public final int kind;

    public final PlayerCore player;

    public ControllerTask(PlayerCore player, int kind) {
        this.kind = kind;
        this.player = player;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.kind) {
            case 0:
                this.player.stopping = true;
                return;
            case 1:
                this.player.process();
                return;
            default:
                PlayerCore playerCore = this.player;
                // A released player gets no dispatch, so the listener is not called after release.
                if (playerCore.released) {
                    return;
                }
                PeriodCallback callback = playerCore.listener;
                callback.dispatch(playerCore);
                return;
        }
    }
}
