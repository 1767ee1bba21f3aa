/*
 * Runs one of three deferred actions selected by kind, with value as the argument and target as
 * the object acted on. Kind 0 scrolls a LiveActivity's channel or category list, kind 1 sets a
 * View's visibility, and any other kind applies an audio focus change to a FocusHolder's manager
 * and its player's volume.
 */
package app.ui;

import android.view.View;

import uk.syrizo.tv.LiveActivity;

import app.logging.Logger;
import app.playback.AudioFocusManager;
import app.playback.ExoPlayer;
import app.playback.FocusHolder;
import app.playback.FocusTarget;

public final class ActionRunnable implements Runnable {
   public final int value;
   public final int kind;
   public final Object target;

   public ActionRunnable(int value, int kind, Object target) {
      this.kind = kind;
      this.target = target;
      this.value = value;
   }

   @Override
   public void run() {
      int value = this.value;
      Object target = this.target;
      switch (kind) {
         case 0:
            {
               LiveActivity activity = (LiveActivity) target;
               // Only scroll when not fullscreen and neither list already holds focus.
               if (!activity.fullscreen && !activity.channelList.hasFocus() && !activity.categoryList.hasFocus()) {
                  // With channels present, value is the channel position to scroll to. Otherwise
                  // value is ignored.
                  if (activity.channelAdapter.items.size() > 0) {
                     AppUi.scrollToPosition(activity.channelList, value);
                     return;
                  }
                  // No channels: scroll the category list to the selected category instead.
                  int index = activity.indexOfCategory(activity.selectedCategory);
                  // A negative index, for example -1, is clamped to 0 so the category list scrolls
                  // to its top.
                  AppUi.scrollToPosition(activity.categoryList, Math.max(0, index));
               }
               return;
            }
         case 1:
            {
               ((View) target).setVisibility(value);
               return;
            }
         default:

            // -3 only sets manager state 3. -2 calls applyVolume(0, …) and sets state 2. -1 calls
            // applyVolume(-1, …) and then abandons focus. 1 sets state 1 and calls applyVolume(1,
            // 1, …). Any other value is only logged. Each volume call is skipped when playerTarget
            // is null.
            AudioFocusManager audioFocusManager = ((FocusHolder) target).manager;
            if (value != -3 && value != -2) {
               if (value != -1) {
                  if (value != 1) {
                     Logger.i("Unknown focus change type: ", value, "AudioFocusManager");
                  } else {
                     audioFocusManager.setState(1);
                     FocusTarget listener = audioFocusManager.playerTarget;
                     if (listener != null) {
                        ExoPlayer player = listener.player;
                        player.applyVolume(1, 1, player.isPlaying());
                     }
                  }
               } else {
                  FocusTarget listener = audioFocusManager.playerTarget;
                  if (listener != null) {
                     ExoPlayer player = listener.player;
                     boolean playing = player.isPlaying();
                     // The second argument is 2 while playing and 1 otherwise; for example, a
                     // paused player gets applyVolume(-1, 1, false).
                     player.applyVolume(-1, !playing ? 1 : 2, playing);
                  }

                  audioFocusManager.abandon();
               }
            } else if (value != -2) {
               audioFocusManager.setState(3);
            } else {
               FocusTarget listener = audioFocusManager.playerTarget;
               if (listener != null) {
                  ExoPlayer player = listener.player;
                  boolean playing = player.isPlaying();
                  player.applyVolume(0, playing ? 2 : 1, playing);
               }

               audioFocusManager.setState(2);
            }
            return;
      }
   }
}
