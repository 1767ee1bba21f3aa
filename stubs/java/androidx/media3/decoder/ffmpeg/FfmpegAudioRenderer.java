// Stand-in for the media engine's internals: only the members the first commit's engine code uses.
package androidx.media3.decoder.ffmpeg;

import app.media.ImageDetails;

public class FfmpegAudioRenderer {
    public ImageDetails z;
    public boolean W;
}
