// Stand-in for the media engine's internals: only the members the first commit's engine code uses.
package app.decoder;

import app.player2.TrackGroupList;

/**
 * ensureReady does nothing; trackGroups starts null.
 */
public class DecoderSource {
    public TrackGroupList trackGroups;

    public void ensureReady() {
    }
}
