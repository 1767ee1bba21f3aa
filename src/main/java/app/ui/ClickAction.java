/*
 * Handles a click in a mode fixed by the constructor used: mode 0 holds a LiveActivity with a JSON
 * channel payload, and mode 1 holds a PlaylistActivity with an Account payload. In mode 0 the flag
 * chooses fullscreen over selecting the channel. In mode 1 the flag is inverted into the
 * reload_panel extra.
 */
package app.ui;

import android.content.Intent;
import android.view.View;

import org.json.JSONObject;

import uk.syrizo.tv.LiveActivity;
import uk.syrizo.tv.MainActivity;
import uk.syrizo.tv.PlaylistActivity;

/**
 * Click handler that either enters fullscreen or selects a channel in
 * {@link LiveActivity}, or makes an account the active playlist and returns to
 * {@link MainActivity}.
 */
public final class ClickAction implements View.OnClickListener {
   public final Object payload;
   public final BaseActivity target;
   public final boolean flag;
   public final int mode;

   public ClickAction(LiveActivity activity, boolean flag, JSONObject payload) {
      this.mode = 0;
      this.target = activity;
      this.flag = flag;
      this.payload = payload;
   }

   public ClickAction(PlaylistActivity activity, Account acc, boolean flag) {
      this.mode = 1;
      this.target = activity;
      this.payload = acc;
      this.flag = flag;
   }

   @Override
   public void onClick(View view) {
      boolean flag = this.flag;
      Object payload = this.payload;
      BaseActivity target = this.target;
      switch (this.mode) {
         case 0:
            LiveActivity liveActivity = (LiveActivity) target;
            if (flag) {
               liveActivity.enterFullscreen();
               return;
            }

            liveActivity.selectChannel((JSONObject) payload);
            return;
         default:
            PlaylistActivity playlistActivity = (PlaylistActivity) target;
            PlaylistStore store = playlistActivity.repository;
            // Sets the active account in memory, then persists its id under the "active" key
            // before navigating. apply writes in the background.
            store.activePlaylist = (Account) payload;
            store.prefs.edit().putString("active", ((Account) payload).id).apply();
            // CLEAR_TOP with SINGLE_TOP returns to an existing MainActivity instead of stacking a
            // new one. reload_panel is true exactly when flag is false.
            playlistActivity.startActivity(new Intent(playlistActivity, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP).putExtra("reload_panel", flag ^ true));
            playlistActivity.finish();
      }
   }
}
