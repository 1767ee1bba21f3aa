/*
 * Holds one peer's received and sent byte counts and latest handshake time as an immutable value.
 * Equality, hashing and the text form all come from the array built by arguments(), so they stay
 * consistent.
 */
package app.compat;

import java.util.Arrays;

/**
 * A peer's traffic counters and the time of its latest handshake.
 */
public final class PeerStats {
    public final long rxBytes;
    public final long txBytes;
    public final long latestHandshakeEpochMillis;

    public PeerStats(long rxBytes, long txBytes, long latestHandshakeEpochMillis) {
        this.rxBytes = rxBytes;
        this.txBytes = txBytes;
        this.latestHandshakeEpochMillis = latestHandshakeEpochMillis;
    }

    /**
     * The order rx, tx, handshake is relied on by equals, hashCode and toString.
     */
    public final Object[] arguments() {
        return new Object[]{rxBytes, txBytes, latestHandshakeEpochMillis};
    }

    @Override
    public boolean equals(Object other) {
        // Requires the exact same runtime class, then compares the three boxed values element by
        // element.
        return other != null && getClass() == other.getClass() && Arrays.equals(this.arguments(), ((PeerStats) other).arguments());
    }

    @Override
    public int hashCode() {
        return 31 * Arrays.hashCode(arguments()) + getClass().hashCode();
    }

    @Override
    public String toString() {
        Object[] arguments = this.arguments();
        // The labels pair with arguments() by position, e.g. "PeerStats[a=10, b=20, c=0]".
        String[] names = (("a;b;c").length() == 0 ? new String[0] : "a;b;c".split(";"));
        StringBuilder out = new StringBuilder();
        out.append(getClass().getSimpleName());
        out.append("[");
        for (int i = 0; i < names.length; i++) {
            out.append(names[i]);
            out.append("=");
            out.append(arguments[i]);
            if (i != names.length - 1) {
                out.append(", ");
            }
        }
        out.append("]");
        return out.toString();
    }
}
