// Stand-in for the media engine's internals: only the members the first commit's engine code uses.
package app.media;

import java.util.List;

import app.cues.CueGroup;

public interface PlayerListener {
    void onMediaUtilsChanged(MediaUtils metadata);

    void onAudioAttributesChanged(AudioAttributes2 attributes);

    void onCues(CueGroup cues);

    void onMediaMetadataChanged(MediaMetadata metadata);

    void onCueList(List cues);

    void onStateChanged(int state);

    void onVideoSizeChanged(VideoSize size);
}
