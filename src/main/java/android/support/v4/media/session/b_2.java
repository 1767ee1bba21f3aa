// i stands in for the media engine's helper (Objects.equals), used by app.player.TrackSelectionHelper.
package android.support.v4.media.session;

import java.util.Objects;

public final class b_2 {
    public static boolean i(Object a, Object b) {
        return Objects.equals(a, b);
    }
}
