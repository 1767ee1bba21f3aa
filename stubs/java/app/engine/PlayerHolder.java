// Stand-in for the media engine's internals: only the members the first commit's engine code uses.
package app.engine;

import app.player.PlayerSession;

public class PlayerHolder {
    public PlayerSession session;
}
