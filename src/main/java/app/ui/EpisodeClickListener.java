/*
 * Click handler with two roles chosen by mode. Mode 0 takes the details activity as target and a
 * JSON array of episodes as data. It builds a play queue and plays from the clicked position,
 * either in an external player or in PlayerActivity with the whole queue. Any other mode takes a
 * one-slot dialog array and an IntCallback, closes the dialog and then reports the index.
 */
package app.ui;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import uk.syrizo.tv.DetailsActivity;
import uk.syrizo.tv.PlayerActivity;

public final class EpisodeClickListener implements View.OnClickListener {
    public final int mode;
    public final Object target;
    public final Object data;
    public final int index;
    public EpisodeClickListener(Object target, Object data, int index, int mode) {
        this.mode = mode;
        this.target = target;
        this.data = data;
        this.index = index;
    }
    @Override
    public final void onClick(View view) {
        int position = index;
        Object payload = data;
        Object owner = target;
        switch (mode) {
            case 0:
                DetailsActivity detailsActivity = (DetailsActivity) owner;
                // each entry is {title, stream url, playback id}
                ArrayList episodes = new ArrayList();
                // Entries that are not JSON objects are skipped, so queue positions can differ
                // from array positions. A missing episode_num falls back to the array position
                // plus one, so the third entry shows as E3.
                for (int n = 0; n < ((JSONArray) payload).length(); n++) {
                    JSONObject episode = ((JSONArray) payload).optJSONObject(n);
                    if (episode != null) {
                        String episodeId = episode.optString("id");
                        episodes.add(new String[]{"E" + episode.optString("episode_num", String.valueOf(n + 1)) + "  " + episode.optString("title", "Episode"), Background.buildStreamUrl(detailsActivity.settings.activePlaylist, "series", episodeId, episode.optString("container_extension", "mp4")), "series_" + episodeId});
                    }
                }
                detailsActivity.needsRefresh = true;
                // Clamps the index into the queue: with 4 episodes an index of 7 becomes 3.
                int start = Math.min(position, Math.max(0, episodes.size() - 1));
                // Falls through to the in-app player when no external player is set, when the
                // queue is empty or when playExternally returns false.
                if (!AppUi.usesExternalPlayer(detailsActivity.settings) || episodes.isEmpty() || !AppUi.playExternally(detailsActivity, ((String[]) episodes.get(start))[1], ((String[]) episodes.get(start))[0])) {
                    boolean privateContent = detailsActivity.privateContent;
                    String seriesId = detailsActivity.contentId;
                    // These static fields must be set before startActivity. The list is copied, so
                    // PlayerActivity does not share this one.
                    PlayerActivity.episodes = new ArrayList(episodes);
                    PlayerActivity.episodeIndex = start;
                    PlayerActivity.recentType = "series";
                    PlayerActivity.recentId = seriesId;
                    String[] item = (String[]) episodes.get(start);
                    Intent intent = PlayerActivity.createIntent(detailsActivity, item[0], item[1], item[2], false).putExtra("private_content", privateContent).putExtra("season_queue", true);
                    if (!privateContent) {
                        intent.putExtra("recent_type", "series").putExtra("recent_id", seriesId);
                    }
                    detailsActivity.startActivity(intent);
                    return;
                }
                // After a successful external launch only the recent entry is recorded here, and
                // not for private content.
                if (!detailsActivity.privateContent) {
                    detailsActivity.settings.markRecent("series", detailsActivity.contentId);
                    return;
                }
                return;
            default:
                AlertDialog[] dialogs = (AlertDialog[]) owner;
                AlertDialog dialog = dialogs[0];
                // The callback receives the index even when the slot holds no dialog.
                if (dialog != null) {
                    dialog.dismiss();
                }
                ((IntCallback) payload).onValue(position);
                return;
        }
    }
}
