package app.player2;

import android.os.Handler;

// Pairs a Handler with an associated object.
public final class HandlerHolder {

    /**
     * Both fields start null and are filled in by whoever uses the holder.
     */
    public Handler handler;

    public Object payload;
}
