/*
 * Contract for an audio output. It is configured with a format and a channel map, fed byte buffers
 * with a time in microseconds and a count, and driven through play, pause, flush, reset and
 * release. It also reports position, end state and pending data, and takes volume, attributes,
 * session, device and listener settings.
 */
package app.audio;

import android.media.AudioDeviceInfo;

import java.nio.ByteBuffer;

import app.common.AudioOptions;
import app.common.ObjectRef;
import app.common.PlaybackParameters;
import app.common.ProcessorChain;
import app.media.ChannelController;
import app.player.AnalyticsListener;
import app.util.SessionCallback;

public interface AudioSink {
    int getFormatSupport(ObjectRef format);

    PlaybackParameters getPlaybackParameters();

    void setPlaybackParameters(PlaybackParameters parameters);

    boolean supportsFormat(ObjectRef format);

    long getCurrentPositionUs(boolean sourceEnded);

    void reset();

    void setAudioAttributes(AudioOptions attributes);

    void setPlayerListener(ChannelController listener);

    void setAudioSessionId(int sessionId);

    void setAudioSessionListener(SessionCallback callback);

    void setVolume(float volume);

    void setSkipSilence(boolean enabled);

    void setAudioProcessorChain(ProcessorChain chain);

    void setPreferredDevice(AudioDeviceInfo audioDeviceInfo);

    void play();

    boolean isEnded();

    boolean hasPendingData();

    void handleDiscontinuity();

    /**
     * Of all the methods here, only this one declares AudioTrackInitException. Only configure
     * declares AudioSinkException.
     */
    boolean handleBuffer(ByteBuffer buffer, long timeUs, int count) throws AudioTrackInitException;

    void playToEndOfStream();

    void flush();

    void configure(ObjectRef format, int[] channelMap) throws AudioSinkException;

    void setStartMediaTimeUs(long timeUs);

    void setAnalyticsListener(AnalyticsListener listener);

    void updateTimestamp();

    void release();

    void pause();
}
