/*
 * Reacts to Media3 player callbacks for two screens, choosing the branch by mode. State changes
 * show or hide a status or loading row, and reaching the ready state resets the owner's
 * PlaybackController and zeroes its count. Errors go first to AppUi.recoverFromPlaybackError. When
 * that returns false, the code decides whether the error deserves a reload and offers a restart
 * task to PlaybackController.schedule. A final failure message is written only when the error is
 * excluded or schedule refuses; errorName turns the code into text for the player screen's failure
 * toast.
 */
package app.ui;

import java.util.List;

import androidx.media3.common.AudioAttributes;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MediaMetadata;
import androidx.media3.common.Metadata;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.PlaybackParameters;
import androidx.media3.common.Player;
import androidx.media3.common.Tracks;
import androidx.media3.common.VideoSize;
import androidx.media3.common.text.CueGroup;

import app.playback.PlaybackController;
import uk.syrizo.tv.LiveActivity;
import uk.syrizo.tv.PlayerActivity;

/**
 * Player callbacks shared by two screens. Mode 0 expects owner to be a LiveActivity, and any other
 * mode a PlayerActivity, so the casts fail if the two are mixed. Only onIsPlayingChanged,
 * onPlaybackStateChanged and onPlayerError act; every other callback is empty.
 */
public final class PlayerEventListener implements Player.Listener {
    /**
     * Read through a cast in every callback that acts, so its runtime class must match mode for
     * the listener's whole life.
     */
    public final BaseActivity owner;
    /**
     * Fixed at construction; 0 selects the LiveActivity branches and any other value selects the
     * PlayerActivity branches.
     */
    public final int mode;

    public PlayerEventListener(BaseActivity owner, int mode) {
        this.mode = mode;
        this.owner = owner;
    }

    private void setShuffleMode(boolean shuffleEnabled) { }

    private void setRepeatEnabled(boolean repeatEnabled) { }

    private void setLoadingState(boolean isLoadingComplete) { }

    private void handlePlaybackChanged(int playWhenReady, boolean idx) { }

    private void handlePlaybackChangedState(int state, boolean idx) { }

    private void handleRepeatMode(int repeatMode) { }

    private void handleRepeatModeCleared(int repeatMode) { }

    private void handleAvailableCommands(int availableCommands, boolean isPlaying) { }

    private void handleAvailableCommandsChanged(int availableCommands, boolean isPlaying) { }

    private void handleSeekStarted() { }

    private void handleSeekEnded() { }

    private void handleSeekBack(int seekBackIncrementMs) { }

    private void handleSeekForward(int seekForwardIncrementMs) { }

    private void handleShuffle(boolean shuffleModeEnabled) { }

    private void handleSkipSilence(boolean skipSilenceEnabled) { }

    private void handleDeviceVolume(boolean streamType) { }

    private void handleCues(List cues) { }

    private void handleDeviceMuted(boolean muted) { }

    private void handleVideoSize(int width, int height) { }

    private void handleSurfaceSize(int width, int height) { }

    private void handleRenderedFirstFrame(int surface) { }

    private void handleVideoFrame(int surface) { }

    private void handleCueListUpdated(List cues) { }

    @Override
    public void onSurfaceSizeChanged(int width, int height) {
    }

    @Override
    public void onRepeatModeChanged(int repeatMode) {
    }

    @Override
    public void onMediaMetadataChanged(MediaMetadata mediaMetadata) {
    }

    @Override
    public void onPositionDiscontinuity(Player.PositionInfo oldPosition, Player.PositionInfo newPosition, int reason) {
    }

    @Override
    public void onIsPlayingChanged(boolean isPlaying) {
        // The live screen ignores play/pause changes; only the player screen updates its pause
        // button.
        switch (mode) {

            case 0 -> { }

            // The button text follows the new state, "Pause" while playing and "Play" otherwise,
            // and the icon id passed to setButtonIcon switches between 30 and 21 in step with it.
            default -> {
                 ((PlayerActivity) owner).pauseButton.setText(isPlaying ? "Pause" : "Play");
                AppUi.setButtonIcon((PlayerActivity) owner,  ((PlayerActivity) owner).pauseButton,isPlaying ? 30 : 21,
                        AppUi.iconColor);
            }
        }
    }

    @Override
    public void onMediaItemTransition(MediaItem mediaItem, int reason) {
    }

    @Override
    public void onPlaybackSuppressionReasonChanged(int playbackSuppressionReason) {
    }

    @Override
    public void onAvailableCommandsChanged(Player.Commands availableCommands) {
    }

    @Override
    public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {
    }

    @Override
    public void onPlaybackStateChanged(int playbackState) {

        // Media3 state constants are compared as raw ints here: 1 idle, 2 buffering, 3 ready, 4
        // ended.
        switch (mode) {

            case 0 -> {

                // The status row stays visible in every state except ready, so idle, buffering and
                // ended all keep it on.
                boolean isReady = (playbackState == 3);

                ((LiveActivity) owner).setStatusVisible(!isReady);

                // Once playback is ready, the controller is reset and count is set to zero, so the
                // count < 5 check in onPlayerError starts again from zero after a stream has
                // played.
                if (playbackState == 3) {

                    PlaybackController st = ((LiveActivity) owner).playbackController;
                    st.reset();
                    st.count = 0;
                }
            }

            default -> {

                // Loading shows for buffering and idle; ready and ended hide it. For example,
                // state 4 hides the row and then goes on to finishOrPlayNext.
                boolean buffering = (playbackState == 2 || playbackState == 1);

                ((PlayerActivity) owner).showLoading(buffering);

                if (playbackState == 3) {
                    ((PlayerActivity) owner).playbackController.reset();
                    ((PlayerActivity) owner).playbackController.count = 0;
                    // Puts "Loading…" back on the row, replacing any retry or "Playback stopped"
                    // text that onPlayerError left there.
                    AppUi.bindStatRow(((PlayerActivity) owner).loadingView, "Loading…", true);

                }

                // Ended playback (state 4) is handed to finishOrPlayNext; no other state reaches
                // it.
                if (playbackState == 4) {

                    ((PlayerActivity) owner).finishOrPlayNext();
                }
            }

        }
    }

    @Override
    public void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {
    }

    @Override
    public void onAudioSessionIdChanged(int audioSessionId) {
    }

    @Override
    public void onMetadata(Metadata metadata) {
    }

    @Override
    public void onRenderedFirstFrame() {
    }

    @Override
    public void onIsLoadingChanged(boolean isLoading) {
    }

    @Override
    public void onCues(CueGroup cueGroup) {
    }

    @Override
    public void onVideoSizeChanged(VideoSize videoSize) {
    }

    @Override
    public void onPlaylistMetadataChanged(MediaMetadata mediaMetadata) {
    }

    @Override
    public void onCues(List cues) {
    }

    @Override
    public void onPlayerError(PlaybackException error) {
        // Both branches follow the same order: soft recovery, then a reload-worthiness check, then
        // scheduling through playbackController, then a failure message.
        switch (mode) {

            case 0 -> {

                // When recoverFromPlaybackError returns true, the LiveTvTask is posted straight to
                // statusHandler, bypassing playbackController.schedule and the status text.
                if (AppUi.recoverFromPlaybackError(error)) {

                    ((LiveActivity) owner).statusHandler.post(new LiveTvTask((LiveActivity) owner, 3));

                } else {

                    // Worked cases: 2001 stays reload-worthy and goes to schedule; 4005 is
                    // excluded and falls through to the failure message; 3002 is decided by the
                    // switch below.
                    int err = error.errorCode;

                    // File-not-found and decoder failures are never retried
                    boolean reloadWorthy = err != 2005 && err != 4005 && err != 4001 && err != 4002;

                    // Parsing failures: retry only in fullscreen while fewer than five retries were made
                    switch (err) {

                        // For the four parsing codes the earlier value is overwritten, so only
                        // fullscreen and count matter: 3001 in fullscreen with count 4 retries,
                        // while count 5 or a non-fullscreen view fails.
                        case 3001:
                        case 3002:
                        case 3003:
                        case 3004:

                            reloadWorthy = ((LiveActivity) owner).fullscreen && ((LiveActivity) owner).playbackController.count < 5;
                            break;
                    }

                    if (reloadWorthy) {

                        // The status shows "Loading…" only when playbackController accepts the task. If it
                        // refuses, control falls through to the failure message.
                        if (((LiveActivity) owner).playbackController.schedule(new LiveTvTask((LiveActivity) owner, 3))) {

                            // In this listener, bindStatRow gets true with loading or retry text
                            // and false with failure text.
                            AppUi.bindStatRow(((LiveActivity) owner).previewStatus, "Loading…", true);
                            ((LiveActivity) owner).setStatusVisible(true);

                            // Returning here keeps the failure text below from replacing the
                            // "Loading…" status.
                            return;
                        }
                    }

                    // Three paths arrive here: excluded errors, parsing errors outside the retry
                    // rule, and restarts that schedule refused.
                    String msg;

                    // Non-reloadable / exhausted recovery
                    msg = ((LiveActivity) owner).fullscreen ? "Stream unavailable" : "Preview unavailable";

                    // The pending showStatusTask is removed before the status is forced visible, so
                    // the failure message stays on screen.
                    AppUi.bindStatRow(((LiveActivity) owner).previewStatus, msg, false);

                    ((LiveActivity) owner).statusHandler.removeCallbacks(((LiveActivity) owner).showStatusTask);
                    ((LiveActivity) owner).previewStatus.setVisibility(android.view.View.VISIBLE);
                }
            }

            // The player screen has no parsing-code exception: 3001 to 3004 pass the general check
            // and are always offered to schedule.
            default -> {

                // Soft recovery posts PlayerUpdateTask mode 6 to the activity's handler without
                // going through playbackController.
                if (AppUi.recoverFromPlaybackError(error)) {

                    // Soft recovery
                    ((PlayerActivity) owner).handler.post(new PlayerUpdateTask((PlayerActivity) owner, 6));

                } else {

                    ((PlayerActivity) owner).loadingView.setVisibility(android.view.View.VISIBLE);

                    // The loading row is already made visible at this point, so it is on screen
                    // whether a restart is scheduled or playback stops.
                    int err = error.errorCode;

                    // File-not-found and decoder failures are never retried
                    boolean reloadWorthy = err != 2005 && err != 4005 && err != 4001 && err != 4002;

                    if (reloadWorthy) {

                        // Uses the same task type and code as the soft-recovery path, but here
                        // playbackController decides whether it runs.
                        Runnable restart = new PlayerUpdateTask((PlayerActivity) owner, 6);

                        if (((PlayerActivity) owner).playbackController.schedule(restart)) {

                            // The loading row shows playbackController's own message, not a fixed text.
                            AppUi.bindStatRow(((PlayerActivity) owner).loadingView, ((PlayerActivity) owner).playbackController.getMessage(),
                                    true);

                            ((PlayerActivity) owner).showLoadingNow();

                            // Returning skips the "Playback stopped" text and toast; they appear
                            // only when the error is excluded or schedule returns false.
                            return;
                        }
                    }

                    // Final fallback
                    AppUi.bindStatRow(((PlayerActivity) owner).loadingView, "Playback stopped", false);

                    ((PlayerActivity) owner).showLoadingNow();

                    // For example, error 2004 ends with the toast "Playback stopped:
                    // ERROR_CODE_IO_BAD_HTTP_STATUS".
                    AppUi.showToast((PlayerActivity) owner, "Playback stopped: " + errorName(err));
                }
            }
        }
    }

    @Override
    public void onAudioAttributesChanged(AudioAttributes attributes) {
    }

    @Override
    public void onDeviceVolumeChanged(int volume, boolean muted) {
    }

    @Override
    public void onPlayerErrorChanged(PlaybackException error) {
    }

    @Override
    public void onPlayWhenReadyChanged(boolean playWhenReady, int reason) {
    }

    @Override
    public void onSkipSilenceEnabledChanged(boolean skipSilenceEnabled) {
    }

    @Override
    public void onTracksChanged(Tracks tracks) {
    }

    /** Readable name of a playback error code. */
    private static String errorName(int code) {
        // Matches the code in a switch and returns the matching PlaybackException constant name as
        // text.
        switch (code) {
            case 1000: return "ERROR_CODE_UNSPECIFIED";
            case 1001: return "ERROR_CODE_REMOTE_ERROR";
            case 1002: return "ERROR_CODE_BEHIND_LIVE_WINDOW";
            case 1003: return "ERROR_CODE_TIMEOUT";
            case 1004: return "ERROR_CODE_FAILED_RUNTIME_CHECK";
            case 2000: return "ERROR_CODE_IO_UNSPECIFIED";
            case 2001: return "ERROR_CODE_IO_NETWORK_CONNECTION_FAILED";
            case 2002: return "ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT";
            case 2003: return "ERROR_CODE_IO_INVALID_HTTP_CONTENT_TYPE";
            case 2004: return "ERROR_CODE_IO_BAD_HTTP_STATUS";
            case 2005: return "ERROR_CODE_IO_FILE_NOT_FOUND";
            case 2006: return "ERROR_CODE_IO_NO_PERMISSION";
            case 2007: return "ERROR_CODE_IO_CLEARTEXT_NOT_PERMITTED";
            case 2008: return "ERROR_CODE_IO_READ_POSITION_OUT_OF_RANGE";
            case 3001: return "ERROR_CODE_PARSING_CONTAINER_MALFORMED";
            case 3002: return "ERROR_CODE_PARSING_MANIFEST_MALFORMED";
            case 3003: return "ERROR_CODE_PARSING_CONTAINER_UNSUPPORTED";
            case 3004: return "ERROR_CODE_PARSING_MANIFEST_UNSUPPORTED";
            case 4001: return "ERROR_CODE_DECODER_INIT_FAILED";
            case 4002: return "ERROR_CODE_DECODER_QUERY_FAILED";
            case 4003: return "ERROR_CODE_DECODING_FAILED";
            case 4004: return "ERROR_CODE_DECODING_FORMAT_EXCEEDS_CAPABILITIES";
            case 4005: return "ERROR_CODE_DECODING_FORMAT_UNSUPPORTED";
            case 5001: return "ERROR_CODE_AUDIO_TRACK_INIT_FAILED";
            case 5002: return "ERROR_CODE_AUDIO_TRACK_WRITE_FAILED";
            case 5003: return "ERROR_CODE_AUDIO_TRACK_OFFLOAD_WRITE_FAILED";
            case 5004: return "ERROR_CODE_AUDIO_TRACK_OFFLOAD_INIT_FAILED";
            case 6000: return "ERROR_CODE_DRM_UNSPECIFIED";
            case 6001: return "ERROR_CODE_DRM_SCHEME_UNSUPPORTED";
            case 6002: return "ERROR_CODE_DRM_PROVISIONING_FAILED";
            case 6003: return "ERROR_CODE_DRM_CONTENT_ERROR";
            case 6004: return "ERROR_CODE_DRM_LICENSE_ACQUISITION_FAILED";
            case 6005: return "ERROR_CODE_DRM_DISALLOWED_OPERATION";
            case 6006: return "ERROR_CODE_DRM_SYSTEM_ERROR";
            case 6007: return "ERROR_CODE_DRM_DEVICE_REVOKED";
            case 6008: return "ERROR_CODE_DRM_LICENSE_EXPIRED";
            case 7000: return "ERROR_CODE_VIDEO_FRAME_PROCESSOR_INIT_FAILED";
            case 7001: return "ERROR_CODE_VIDEO_FRAME_PROCESSING_FAILED";
            // Unlisted codes are sorted by size: 1000000 and above read "custom error code", and
            // anything lower, such as 2500 or a negative value, reads "invalid error code".
            default: return code >= 1000000 ? "custom error code" : "invalid error code";
        }
    }

}
