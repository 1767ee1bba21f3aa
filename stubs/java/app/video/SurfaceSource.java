// Stand-in for the media engine's internals: only the members the first commit's engine code uses.
package app.video;

import android.graphics.SurfaceTexture;
import android.view.Surface;

public class SurfaceSource {
    public SurfaceTexture texture;
    public Surface surface;
    public Object listeners;
}
