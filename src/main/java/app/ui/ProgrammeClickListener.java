/*
 * Shows a toast for a guide programme that cannot be played as catch-up. The message depends on
 * whether it was live or had not yet started when the row was bound, which is when now was
 * captured.
 */
package app.ui;

import android.view.View;

import uk.syrizo.tv.GuideActivity;

public final class ProgrammeClickListener implements View.OnClickListener {
    public final GuideActivity activity;
    public final boolean isLive;
    public final long startTime;
    public final long now;

    public ProgrammeClickListener(GuideActivity activity, boolean isLive, long startTime, long now) {
        this.activity = activity;
        this.isLive = isLive;
        this.startTime = startTime;
        this.now = now;
    }

    @Override public void onClick(View v) {
        final GuideActivity p = activity;
        AppUi.showToast(p,
                isLive ? "This programme is on now."
                        : (startTime > now ? "This programme has not started yet."
                        : "Catch-up is not available for this programme."));
    }
}
