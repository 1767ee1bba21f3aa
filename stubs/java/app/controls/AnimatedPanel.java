// Stand-in for the media engine's internals: only the members the first commit's engine code uses.
package app.controls;

import android.animation.Animator;

/**
 * resetState does nothing; animators start null.
 */
public class AnimatedPanel {
    public Animator showAnimator;
    public Animator hideAnimator;

    public void resetState() {
    }
}
