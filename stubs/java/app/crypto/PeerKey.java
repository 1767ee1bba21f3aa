// Stand-in for the WireGuard tunnel library's key type, used as a peer's key in the statistics map.
package app.crypto;

/**
 * Memberless type; equality is identity.
 */
public final class PeerKey {
}
