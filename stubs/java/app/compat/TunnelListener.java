// Stand-in for the WireGuard tunnel library's tunnel interface: the backend reports the tunnel's state
// through it.
package app.compat;

/**
 * Declares setState only.
 */
public interface TunnelListener {
    void setState(TunnelState state);
}
