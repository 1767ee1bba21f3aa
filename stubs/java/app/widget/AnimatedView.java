// Stand-in for the media engine's internals: only the members the first commit's engine code uses.
package app.widget;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;

public class AnimatedView extends View {
    public float animatedValue;
    public Rect dirtyBounds;

    public AnimatedView(Context context) {
        super(context);
    }
}
