/*
 * Immutable, value-compared key for a media period, optionally narrowed to one ad inside it. The
 * short constructors fill -1 for ad group, ad index and window index, and the one-argument form
 * also uses -1 for the position. withUid changes only the uid and keeps every other field.
 */
package app.player2;

/**
 * Identifies a period and, when an ad group index is set, an ad within it.
 */
public final class AdPeriodId {

    public final Object uid;

    public final int windowIndex;

    /** Index of the ad group, or -1 when this is not an ad. */
    public final int adGroupIndex;

    /**
     * Every constructor except the full one sets this to -1.
     */
    public final int adIndex;

    public final long positionUs;

    public AdPeriodId(Object uid) {
        this(-1L, uid);
    }

    public AdPeriodId(long positionUs, Object uid) {
        this(uid, -1, -1, positionUs, -1);
    }

    public AdPeriodId(int windowIndex, long positionUs, Object uid) {
        this(uid, -1, -1, positionUs, windowIndex);
    }

    public AdPeriodId(Object uid, int adGroupIndex, int adIndex, long positionUs, int windowIndex) {
        this.uid = uid;
        this.adGroupIndex = adGroupIndex;
        this.adIndex = adIndex;
        this.positionUs = positionUs;
        this.windowIndex = windowIndex;
    }

    /**
     * Returns a period identifier for the specified new {@code uid}, retaining all other properties of
     * this period identifier.
     */
    public AdPeriodId withUid(Object newUid) {
        // When the uid is equal, the same instance is returned and nothing is allocated.
        if (this.uid.equals(newUid)) {
            return this;
        }
        return new AdPeriodId(newUid, this.adGroupIndex, this.adIndex, this.positionUs, this.windowIndex);
    }

    /** Returns whether this period identifier identifies an ad in a period. */
    public boolean isAd() {
        return this.adGroupIndex != -1;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof AdPeriodId)) {
            return false;
        }
        AdPeriodId other = (AdPeriodId)obj;
        return this.uid.equals(other.uid) 
            && this.adGroupIndex == other.adGroupIndex 
            && this.adIndex == other.adIndex 
            && this.positionUs == other.positionUs 
            && this.windowIndex == other.windowIndex;
    }

    @Override
    public int hashCode() {
        int result = 17;
        result = 31 * result + uid.hashCode();
        result = 31 * result + adGroupIndex;
        result = 31 * result + adIndex;
        // Only the low 32 bits of positionUs feed the hash, so ids that differ only in the high
        // bits collide, and equals then tells them apart.
        result = 31 * result + (int) positionUs;
        result = 31 * result + windowIndex;
        return result;
    }
}
