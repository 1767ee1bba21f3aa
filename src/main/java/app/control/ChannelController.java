package app.control;

import android.app.Activity;
import android.net.Uri;
import android.util.AtomicFile;

import androidx.media3.common.Player;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

import app.compat.TunnelState;
import app.compat.TunnelListener;
import app.ui.AppUi;
import app.ui.CategoryItem;
import app.ui.LiveControlClickListener;
import app.vpn.VpnManager;
import uk.syrizo.tv.LiveActivity;

/**
 * Controller whose role is chosen by type; target is the object it acts for.
 */
public final class ChannelController implements TunnelListener {
    public final int type;
    public final Object target;
    public final Activity activity;

    public ChannelController(int type, Object target) {
        this.type = type;
        this.target = target;
        this.activity = target instanceof Activity ? (Activity) target : null;
    }

    /** The guide cache of a screen (GuideActivity, LiveActivity). */
    public ChannelController(Activity activity) {
        this(0, activity);
    }

    /** Type 16: the title of the live category row that is selected. */
    public String getGroupName() {
        LiveActivity live = (LiveActivity) activity;
        int index = live.indexOfCategory(live.selectedCategory);
        return index >= 0 ? ((CategoryItem) live.categoryAdapter.items.get(index)).title
                : live.categoryName(live.selectedCategory);
    }

    /** Type 16: the channels the live list shows. */
    public ArrayList<JSONObject> getChannels() {
        return ((LiveActivity) activity).visibleChannels;
    }

    /** Type 16: tunes to a channel from the zap keys or a typed number. */
    public void playChannel(JSONObject stream) {
        selectChannel(stream);
    }

    /** Type 16: tunes to a channel picked in the overlay's list. */
    public void selectChannel(JSONObject stream) {
        ((LiveActivity) activity).selectChannel(stream);
    }

    /** Type 16: the overlay menu keys other than "channels". */
    public void selectCategory(String key) {
        LiveActivity live = (LiveActivity) activity;
        switch (key) {
            case "guide":
                new LiveControlClickListener(live, 1).onClick(null);
                return;
            case "favourite":
                new LiveControlClickListener(live, 2).onClick(null);
                live.controlsOverlay.refreshInfo();
                return;
            case "audio":
                AppUi.showTrackPicker(live, live.player, live.appStore, 1, null);
                return;
            case "subtitles":
                AppUi.showTrackPicker(live, live.player, live.appStore, 3, null);
                return;
            case "aspect":
                AppUi.showToast(live, "Aspect: " + AppUi.toggleResizeMode(live.previewView));
                return;
            default:
                return;
        }
    }

    /** Type 16: the media keys in fullscreen: "play", "pause" or "toggle". */
    public void sendCommand(String command) {
        Player player = ((LiveActivity) activity).player;
        if ("toggle".equals(command)) {
            player.setPlayWhenReady(!player.getPlayWhenReady());
        } else if ("play".equals(command)) {
            player.play();
        } else {
            player.pause();
        }
    }

    /** Type 17: the VPN tunnel's state, reported by the backend. */
    @Override
    public void setState(TunnelState state) {
        VpnManager manager = (VpnManager) target;
        manager.tunnelUp = state == TunnelState.UP;
        if (state == TunnelState.DOWN) manager.lastHandshake = 0L;
        manager.notifyStatus();
    }

    // The guide cache: guides by playlist signature and stream id, kept in memory and, when saved
    // is true, also under cacheDir/guide so they outlast the screen and the connection.

    static final long GUIDE_FRESH_MS = 15 * 60 * 1000L;
    private final HashMap<String, JSONObject> guides = new HashMap<>();
    private final HashMap<String, Long> guideTimes = new HashMap<>();

    /** The guide saved within the last 15 minutes, or null. */
    public synchronized JSONObject getCachedGuide(String signature, String streamId, boolean saved) {
        String key = signature + "-" + streamId;
        if (!guides.containsKey(key) && saved) {
            JSONObject stored = readGuide(guideFile(signature, streamId));
            if (stored != null) {
                guides.put(key, stored);
                guideTimes.put(key, guideFile(signature, streamId).getBaseFile().lastModified());
            }
        }
        Long time = guideTimes.get(key);
        return time != null && System.currentTimeMillis() - time < GUIDE_FRESH_MS ? guides.get(key) : null;
    }

    public JSONObject findCachedGuide(String signature, String streamId, boolean saved) {
        return getCachedGuide(signature, streamId, saved);
    }

    public JSONObject getGuide(String signature, String streamId, boolean saved) {
        return getCachedGuide(signature, streamId, saved);
    }

    public synchronized void saveGuide(String signature, String streamId, JSONObject guide, boolean saved) throws IOException {
        String key = signature + "-" + streamId;
        guides.put(key, guide);
        guideTimes.put(key, System.currentTimeMillis());
        if (!saved) return;
        AtomicFile file = guideFile(signature, streamId);
        file.getBaseFile().getParentFile().mkdirs();
        FileOutputStream out = file.startWrite();
        try {
            out.write(guide.toString().getBytes(StandardCharsets.UTF_8));
            file.finishWrite(out);
        } catch (IOException error) {
            file.failWrite(out);
            throw error;
        }
    }

    public void cacheEpg(String signature, String streamId, JSONObject guide, boolean saved) throws IOException {
        saveGuide(signature, streamId, guide, saved);
    }

    /** The last guide saved, however old, or null when there is none. */
    public synchronized JSONObject loadSavedGuide(String signature, String streamId, boolean saved) {
        JSONObject guide = guides.get(signature + "-" + streamId);
        return guide != null || !saved ? guide : readGuide(guideFile(signature, streamId));
    }

    private AtomicFile guideFile(String signature, String streamId) {
        return new AtomicFile(new File(new File(activity.getCacheDir(), "guide"), Uri.encode(signature + "-" + streamId) + ".json"));
    }

    private static JSONObject readGuide(AtomicFile file) {
        try {
            return new JSONObject(new String(file.readFully(), StandardCharsets.UTF_8));
        } catch (Exception missingOrUnreadable) {
            return null;
        }
    }
}
