/*
 * Mutable player setup: the context, the empty processor chain and the listener hub are fixed at
 * construction, while enabled, renderer and settings stay false or null until assigned.
 */
package app.audio;

import android.content.Context;

import app.media.AudioEventDispatcher;
import app.media.RendererFactory;

public final class PlayerConfig {
    public boolean enabled;
    public final AudioProcessorChain clock;
    public final Context context;
    public final AnalyticsHub eventListeners;
    public RendererFactory renderer;
    public AudioEventDispatcher settings;

    public PlayerConfig(Context context) {
        this.context = context;
        this.clock = AudioProcessorChain.EMPTY;
        this.eventListeners = AnalyticsHub.EMPTY;
    }
}
