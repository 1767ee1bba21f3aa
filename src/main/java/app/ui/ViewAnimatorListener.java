/*
 * Forwards a ValueAnimator's float value to a view, chosen by kind. Kind 0 treats the target as a
 * LoadingSpinnerView and sets its startAngle. Any other kind treats it as an AnimatedView and sets
 * animatedValue. The target's class must match the kind, or the cast throws ClassCastException.
 */
package app.ui;

import android.animation.ValueAnimator;
import android.view.View;

import app.widget.AnimatedView;

public final class ViewAnimatorListener implements ValueAnimator.AnimatorUpdateListener {
    public final int kind;
    public final View target;

    public ViewAnimatorListener(View view, int kind) {
        this.kind = kind;
        this.target = view;
    }

    @Override
    public final void onAnimationUpdate(ValueAnimator valueAnimator) {
        switch (this.kind) {
            case 0: {
                LoadingSpinnerView loadingSpinnerView = (LoadingSpinnerView) this.target;
                // The value is read as a Float, so this listener only fits animators built with
                // ofFloat, as LoadingSpinnerView's is.
                loadingSpinnerView.startAngle = ((Float) valueAnimator.getAnimatedValue()).floatValue();
                loadingSpinnerView.invalidate();
                return;
            }
            default: {
                AnimatedView animatedView = (AnimatedView) this.target;
                animatedView.animatedValue = ((Float) valueAnimator.getAnimatedValue()).floatValue();
                // Only dirtyBounds is invalidated, not the whole view.
                animatedView.invalidate(animatedView.dirtyBounds);
                return;
            }
        }
    }
}
