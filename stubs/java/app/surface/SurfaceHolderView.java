// Stand-in for the media engine's internals: only the members the first commit's engine code uses.
package app.surface;

import android.graphics.SurfaceTexture;
import android.view.Surface;

public class SurfaceHolderView {
    public Surface surface;
    public SurfaceTexture surfaceTexture;
    public Object listeners;
}
