/*
 * Callback that receives a failure value together with a Tracks object.
 */
package app.player2;

import app.playback.Tracks;

public interface FailureListener {
    void onFailure(PayloadValue failure, Tracks tracks);
}
