/*
 * Plays one media URL full screen with a Media3 ExoPlayer and draws its own overlay on top: a
 * controls bar, a delayed loading card and an "Up next" panel for a season queue. onCreate reads
 * the intent extras, and buildLayout then creates the views and the player and picks the start
 * position. Keys, touches and buttons lead into seekBy, togglePlayPause, showControls and
 * hideControls, and each shown-controls path re-arms a 5-second hide timer on the shared
 * main-thread handler. onStop cancels every posted task, records position and play state, stores
 * resume and watched progress, and releases the player. A later onStart rebuilds everything from
 * that recorded state if the activity was stopped without finishing.
 */
package uk.syrizo.tv;

import app.lifecycle.LifecycleTask;



import androidx.media3.common.TrackSelectionParameters;

import app.playback.PlaybackController;


import app.ui.AppUi;
import app.ui.BaseActivity;
import app.ui.FadeGradientDrawable;
import app.ui.PlaylistStore;
import app.ui.PlaybackTicker;
import app.ui.PlayerClickListener;
import app.ui.PlayerEventListener;
import app.ui.PlayerUpdateTask;
import app.ui.RefreshState;
import app.ui.SeekBarView;


import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.Player;


import androidx.media3.ui.PlayerView;

import androidx.media3.exoplayer.ExoPlayer;

public final class PlayerActivity extends BaseActivity {
   /**
    * Static, so the queue outlives any single activity instance; each entry is read as a String[]
    * with the title at index 0, the url at 1 and the resume key at 2.
    */
   public static ArrayList episodes = new ArrayList<>();
   /**
    * Index into episodes of the entry now playing; loadEpisode pre-increments it, and
    * finishOrPlayNext only offers a next entry while episodeIndex + 1 is below the list size.
    */
   public static int episodeIndex;
   /**
    * Together with recentId, passed to markRecent by loadEpisode when the type is non-null and the
    * content is not private; the same pair is used for every queued episode.
    */
   public static String recentType;
   public static String recentId;
   public PlaylistStore prefs;
   public FrameLayout container;
   public PlayerView playerView;
   public ExoPlayer player;
   public TextView titleView;
   public TextView timeElapsedView;
   public TextView timeRemainingView;
   public TextView catchUpLabel;
   public Button pauseButton;
   public SeekBarView seekBar;
   public LinearLayout controlsView;
   public LinearLayout loadingView;
   public LinearLayout upNextPanel;
   public TextView nextTitleView;
   public TextView countdownView;
   /**
    * Every timer in this class is posted here, so the tasks run on the UI thread and can touch
    * views and the player directly.
    */
   public final Handler handler = new Handler(Looper.getMainLooper());
   public final PlayerUpdateTask hideControlsTask;
   public final LifecycleTask progressTask;
   public final PlaybackController playbackController;
   public final RefreshState refresh;
   public final PlayerUpdateTask showLoadingTask;
   public final PlayerUpdateTask hideLoadingTask;
   public final PlayerUpdateTask countdownTask;
   /**
    * Uptime stamp taken by seekBy just before seekTo; showLoading compares against it to keep the
    * loading card hidden for 1200 ms after a seek.
    */
   public long lastSeekTime;
   public long lastSeekDispatchTime;
   /**
    * Set from the intent only while null, so a url set by loadEpisode survives the rebuild that
    * onStart performs.
    */
   public String url;
   public String key;
   public boolean live;
   public boolean privateContent;
   public boolean startFromBeginning;
   public boolean seasonQueue;
   public long startPosition;
   /**
    * savedPosition, savedPlayWhenReady, pausedAtStop and resumeOnStart are written by onStop and
    * consumed by onStart; restoreSaved tells buildLayout to use them instead of the stored resume
    * point.
    */
   public long savedPosition;
   public boolean savedPlayWhenReady;
   public boolean restoreSaved;
   public boolean resumeOnStart;
   public boolean pausedAtStop;
   /**
    * Seconds still to show in the up-next panel; finishOrPlayNext sets it to 8 and countdownNext
    * decrements it once per call.
    */
   public int countdown;

   /**
    * Each task is created once and reused, so handler.removeCallbacks with the same instance
    * cancels a pending post before it is reposted.
    */
   public PlayerActivity() {
      this.hideControlsTask = new PlayerUpdateTask(this, 1);
      this.progressTask = new LifecycleTask(5, this);
      this.playbackController = new PlaybackController(5, 3);
      this.refresh = new RefreshState(30000L, false);
      this.showLoadingTask = new PlayerUpdateTask(this, 2);
      this.hideLoadingTask = new PlayerUpdateTask(this, 3);
      this.countdownTask = new PlayerUpdateTask(this, 4);
   }

   /**
    * Sets only title, url, key and live; the other extras onCreate reads (start_from_beginning,
    * private_content, season_queue, recent_type, recent_id) therefore take their defaults unless a
    * caller adds them.
    */
   public static Intent createIntent(Context context, String title, String url, String key, boolean live) {
      return (new Intent(context, PlayerActivity.class)).putExtra("title", title).putExtra("url", url).putExtra("key", key).putExtra("live", live);
   }

   /**
    * Needs prefs, key, live and privateContent already set, which onCreate and onStart ensure.
    * Views are added to the FrameLayout in z-order: video, centred loading card, bottom controls,
    * then the bottom-right up-next panel on top. Each call builds a fresh view tree and a fresh
    * player.
    */
   public final void buildLayout() {
      this.container = new FrameLayout(this);
      this.container.setBackgroundColor(Color.BLACK);
      this.playerView = new PlayerView(this);
      // The built-in buffering spinner and controller are turned off because the loading card and
      // controlsView take their place.
      this.playerView.setShowBuffering(PlayerView.SHOW_BUFFERING_NEVER);
      this.playerView.setUseController(false);
      this.container.addView(this.playerView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
      this.loadingView = AppUi.createInfoCard(this, "Loading…");
      this.loadingView.setVisibility(View.GONE);
      this.container.addView(this.loadingView, new FrameLayout.LayoutParams(AppUi.dpToPx(this, 210.0F), ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
      this.controlsView = AppUi.createVerticalLayout(this);
      this.controlsView.setBackground(new FadeGradientDrawable(1.0F, AppUi.backgroundColor));
      this.controlsView.setPadding(AppUi.dpToPx(this, 34.0F), AppUi.dpToPx(this, 96.0F), AppUi.dpToPx(this, 34.0F), AppUi.dpToPx(this, 26.0F));
      this.titleView = AppUi.createTitleText(this, this.getIntent().getStringExtra("title"), 22.0F);
      this.titleView.setMaxLines(1);
      this.titleView.setEllipsize(TextUtils.TruncateAt.END);
      this.controlsView.addView(this.titleView);
      // Text is "Catch-up" only for live playback; otherwise the label stays empty but keeps its
      // padding.
      this.catchUpLabel = AppUi.createLabel(this, this.live ? "Catch-up" : "", 13.0F, AppUi.textSecondaryColor);
      this.catchUpLabel.setPadding(0, AppUi.dpToPx(this, 2.0F), 0, AppUi.dpToPx(this, 10.0F));
      this.controlsView.addView(this.catchUpLabel);
      LinearLayout seekRow = AppUi.createHorizontalLayout(this);
      seekRow.setGravity(Gravity.CENTER_VERTICAL);
      this.timeElapsedView = AppUi.createLabel(this, "0:00", 13.0F, AppUi.textColor);
      this.timeElapsedView.setGravity(Gravity.CENTER);
      seekRow.addView(this.timeElapsedView, new LinearLayout.LayoutParams(AppUi.dpToPx(this, 70.0F), ViewGroup.LayoutParams.WRAP_CONTENT));
      this.seekBar = new SeekBarView(this);
      this.seekBar.dragListener = new PlaybackTicker(this, 0);
      this.seekBar.seekListener = new PlaybackTicker(this, 1);
      seekRow.addView(this.seekBar, new LinearLayout.LayoutParams(0, AppUi.dpToPx(this, 54.0F), 1.0F));
      this.timeRemainingView = AppUi.createLabel(this, "", 13.0F, AppUi.textSecondaryColor);
      this.timeRemainingView.setGravity(Gravity.CENTER);
      seekRow.addView(this.timeRemainingView, new LinearLayout.LayoutParams(AppUi.dpToPx(this, 80.0F), ViewGroup.LayoutParams.WRAP_CONTENT));
      this.controlsView.addView(seekRow);
      LinearLayout buttonRow = AppUi.createHorizontalLayout(this);
      buttonRow.setGravity(Gravity.CENTER_VERTICAL);
      buttonRow.setPadding(0, AppUi.dpToPx(this, 12.0F), 0, 0);
      this.addControlButton(buttonRow, 32, "10s", new PlayerClickListener(this, 1));
      this.pauseButton = this.addControlButton(buttonRow, 30, "Pause", new PlayerClickListener(this, 2));
      this.addControlButton(buttonRow, 31, "10s", new PlayerClickListener(this, 3));
      this.addControlButton(buttonRow, 29, "Audio", new PlayerClickListener(this, 4));
      this.addControlButton(buttonRow, 12, "Subtitles", new PlayerClickListener(this, 5));
      this.addControlButton(buttonRow, 27, "Aspect", new PlayerClickListener(this, 6));
      this.controlsView.addView(buttonRow);
      TextView hint = AppUi.createLabel(this, "◀ ▶  Seek on the bar      OK  Play / pause      Back  Hide", 12.0F, AppUi.hintColor);
      hint.setPadding(0, AppUi.dpToPx(this, 10.0F), 0, 0);
      this.controlsView.addView(hint);
      this.container.addView(this.controlsView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
      this.upNextPanel = AppUi.createVerticalLayout(this);
      this.upNextPanel.setVisibility(View.GONE);
      this.upNextPanel.setBackground(AppUi.buildPanelDrawable(14.0F, AppUi.withAlpha(AppUi.panelColorStart, 242), this));
      this.upNextPanel.setPadding(AppUi.dpToPx(this, 24.0F), AppUi.dpToPx(this, 18.0F), AppUi.dpToPx(this, 24.0F), AppUi.dpToPx(this, 18.0F));
      this.upNextPanel.addView(AppUi.createCategoryLabel(this, "Up next"));
      this.nextTitleView = AppUi.createTitleText(this, "", 20.0F);
      this.nextTitleView.setMaxLines(1);
      this.nextTitleView.setEllipsize(TextUtils.TruncateAt.END);
      this.nextTitleView.setPadding(0, AppUi.dpToPx(this, 6.0F), 0, 0);
      this.upNextPanel.addView(this.nextTitleView);
      this.countdownView = AppUi.createLabel(this, "", 13.0F, AppUi.textSecondaryColor);
      this.countdownView.setPadding(0, AppUi.dpToPx(this, 4.0F), 0, AppUi.dpToPx(this, 12.0F));
      this.upNextPanel.addView(this.countdownView);
      LinearLayout nextButtons = AppUi.createHorizontalLayout(this);
      Button playNow = AppUi.createIconButton(this, 21, "Play now", true);
      playNow.setOnClickListener(new PlayerClickListener(this, 7));
      nextButtons.addView(playNow, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, AppUi.dpToPx(this, 48.0F)));
      Button dismiss = AppUi.createIconButton(this, 26, "Stop", false);
      dismiss.setOnClickListener(new PlayerClickListener(this, 0));
      LinearLayout.LayoutParams dismissParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, AppUi.dpToPx(this, 48.0F));
      dismissParams.setMarginStart(AppUi.dpToPx(this, 12.0F));
      nextButtons.addView(dismiss, dismissParams);
      this.upNextPanel.addView(nextButtons);
      // The panel is 520 dp wide unless the screen is narrower. For example, at density 2 on a
      // 1920-px-wide screen, min(1040, 1920 - 192) = 1040 px.
      int upNextWidth = Math.min(AppUi.dpToPx(this, 520.0F), this.getResources().getDisplayMetrics().widthPixels - AppUi.dpToPx(this, 96.0F));
      FrameLayout.LayoutParams upNextParams = new FrameLayout.LayoutParams(upNextWidth, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.RIGHT);
      upNextParams.setMargins(0, 0, AppUi.dpToPx(this, 34.0F), AppUi.dpToPx(this, 34.0F));
      this.container.addView(this.upNextPanel, upNextParams);
      this.setContentView(this.container);
      this.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN);
      // A new player is built on every call, which is why onStop releases and nulls the previous
      // one before onStart calls this again.
      this.player = AppUi.buildPlayer(this, this.live);
      TrackSelectionParameters trackParams = this.player.getTrackSelectionParameters();
      TrackSelectionParameters.Builder trackParamsBuilder = trackParams.buildUpon();
      // Subtitles are disabled unless the subtitles preference is on; the preference defaults to
      // on.
      trackParamsBuilder.setTrackTypeDisabled(C.TRACK_TYPE_TEXT, !this.prefs.prefs.getBoolean("subtitles", true));
      this.player.setTrackSelectionParameters(trackParamsBuilder.build());
      this.playerView.setPlayer(this.player);
      this.player.addListener(new PlayerEventListener(this, 1));
      // Keeps a url already set by loadEpisode when the layout is rebuilt after a stop.
      if (this.url == null) {
         this.url = this.getIntent().getStringExtra("url");
      }

      long resumePosition = 0L;
      // A stored resume point is used only for non-live, non-private playback without saved state.
      // With start_from_beginning it is reset to 0. Otherwise a stored 8000 ms is ignored (start
      // at 0) and a stored 45000 ms is used, since only values above 10 s count.
      if (!this.restoreSaved && !this.live && !this.privateContent) {
         if (this.startFromBeginning) {
            this.prefs.saveResume(this.key, 0L);
         } else {
            long stored = this.prefs.prefs.getLong(this.prefs.scopedKey("resume", this.key), 0L);
            if (stored > 10000L) {
               resumePosition = stored;
            }
         }
      }

      // Saved state from onStop takes precedence over the stored resume point.
      long initialPosition = this.restoreSaved ? this.savedPosition : resumePosition;
      // Assemble the media item for the current url
      Uri uri = this.url == null ? null : Uri.parse(this.url);
      MediaItem item = MediaItem.fromUri(uri);
      this.player.setMediaItem(item, initialPosition);
      this.player.prepare();
      // restoreSaved is cleared once used so that only the rebuild immediately after onStart
      // resumes from savedPosition and savedPlayWhenReady.
      if (this.restoreSaved) {
         this.player.setPlayWhenReady(this.savedPlayWhenReady);
         this.restoreSaved = false;
      } else {
         this.player.play();
      }

      // The refresh checker is pointed at the new player on every build. Removing any pending
      // checkTask before posting it again means a rebuild never leaves two checks queued; the
      // first check runs 2 s after start.
      RefreshState refreshState = this.refresh;
      refreshState.player = this.player;
      refreshState.onStall = new PlayerUpdateTask(this, 7);
      refreshState.resetState();
      refreshState.handler.removeCallbacks(refreshState.checkTask);
      refreshState.handler.postDelayed(refreshState.checkTask, 2000L);
      // showControls arms the 5-second hide timer; progressTask is posted to run as soon as the
      // handler is free.
      this.showControls();
      this.handler.post(this.progressTask);
   }

   /**
    * Returns the button so the caller can keep a reference, as buildLayout does for pauseButton.
    * On television the background is a state drawable built from three panel drawables with alphas
    * 192, 230 (plus a 2 dp white stroke) and 242; elsewhere it is a solid button background.
    */
   public final Button addControlButton(LinearLayout row, int iconCode, String label, View.OnClickListener listener) {
      Button button = AppUi.createIconButton(this, iconCode, label, false);
      button.setOnClickListener(listener);
      StateListDrawable bg;
      if (!AppUi.isTelevision) {
         bg = AppUi.buildSolidButtonBackground(this, AppUi.panelColorEnd);
      } else {
         Drawable normal = AppUi.buildPanelDrawable(12.0F, AppUi.withAlpha(AppUi.panelColorStart, 192), this);
         // The cast relies on buildPanelDrawable returning a GradientDrawable, which setStroke
         // needs.
         GradientDrawable focused = (GradientDrawable)AppUi.buildPanelDrawable(12.0F, AppUi.withAlpha(AppUi.panelColorStart, 230), this);
         focused.setStroke(AppUi.dpToPx(this, 2.0F), AppUi.withAlpha(Color.WHITE, 230));
         bg = AppUi.buildStateDrawable(normal, focused, AppUi.buildPanelDrawable(12.0F, AppUi.withAlpha(AppUi.panelColorStart, 242), this));
      }

      button.setBackground(bg);
      LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, AppUi.dpToPx(this, 46.0F));
      params.setMarginEnd(AppUi.dpToPx(this, 8.0F));
      row.addView(button, params);
      return button;
   }

   /**
    * Only ACTION_DOWN is handled here; key-up events and Back go to the superclass, so Back
    * reaches onBackPressed.
    */
   @Override
   public final boolean dispatchKeyEvent(KeyEvent event) {
      if (event.getAction() != KeyEvent.ACTION_DOWN) {
         return super.dispatchKeyEvent(event);
      }
      int keyCode = event.getKeyCode();
      if (keyCode == KeyEvent.KEYCODE_BACK) {
         return super.dispatchKeyEvent(event);
      }
      // Media keys are handled whatever the overlay state; fast-forward and rewind jump 30 s
      // either way through seekBy's clamping.
      if (keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE) {
         this.togglePlayPause();
         return true;
      }
      if (keyCode == KeyEvent.KEYCODE_MEDIA_PLAY || keyCode == KeyEvent.KEYCODE_MEDIA_PAUSE) {
         if (this.player != null) {
            if (keyCode == KeyEvent.KEYCODE_MEDIA_PLAY) {
               this.player.play();
            } else {
               this.player.setPlayWhenReady(false);
            }
         }

         this.showControls();
         return true;
      }
      if (keyCode == KeyEvent.KEYCODE_MEDIA_FAST_FORWARD) {
         this.seekBy(30000L);
         return true;
      }
      if (keyCode == KeyEvent.KEYCODE_MEDIA_REWIND) {
         this.seekBy(-30000L);
         return true;
      }
      // While the overlay is hidden, left and right seek 10 s and OK toggles playback. Any other
      // key only shows the controls and is consumed, so a first Up or Down press wakes the overlay
      // without moving focus.
      if (!this.isControlsVisible()) {
         switch(keyCode) {
         case KeyEvent.KEYCODE_DPAD_LEFT:
            this.seekBy(-10000L);
            return true;
         case KeyEvent.KEYCODE_DPAD_RIGHT:
            this.seekBy(10000L);
            return true;
         case KeyEvent.KEYCODE_DPAD_CENTER:
         case KeyEvent.KEYCODE_ENTER:
         case KeyEvent.KEYCODE_NUMPAD_ENTER:
            this.togglePlayPause();
            return true;
         default:
            this.showControls();
            return true;
         }
      }

      // With controls visible, every key press restarts the 5-second hide countdown.
      this.handler.removeCallbacks(this.hideControlsTask);
      this.handler.postDelayed(this.hideControlsTask, 5000L);
      // Left and right seek only while the seek bar has focus; otherwise they fall through to the
      // superclass and move focus between buttons. NUMPAD_ENTER is not matched on this path.
      if (this.seekBar.isFocused()) {
         switch(keyCode) {
         case KeyEvent.KEYCODE_DPAD_LEFT:
            this.seekBy(-10000L);
            return true;
         case KeyEvent.KEYCODE_DPAD_RIGHT:
            this.seekBy(10000L);
            return true;
         case KeyEvent.KEYCODE_DPAD_CENTER:
         case KeyEvent.KEYCODE_ENTER:
            this.togglePlayPause();
            return true;
         }
      }

      return super.dispatchKeyEvent(event);
   }

   @Override
   public final boolean onTouchEvent(MotionEvent event) {
      if (event.getAction() == MotionEvent.ACTION_UP) {
         if (this.isControlsVisible()) {
            this.hideControls();
         } else {
            this.showControls();
         }
      }

      return super.onTouchEvent(event);
   }

   @Override
   public final void onBackPressed() {
      if (this.upNextPanel != null && this.upNextPanel.getVisibility() == 0) {
         this.handler.removeCallbacks(this.countdownTask);
         this.upNextPanel.setVisibility(View.GONE);
         this.finish();
      } else if (this.isControlsVisible()) {
         this.hideControls();
      } else {
         this.finish();
      }
   }

   /**
    * Does nothing while the up-next panel is already visible, so a repeat call does not restart
    * the countdown. The resume point is zeroed so the finished item starts from the beginning next
    * time. For example, with 5 queued episodes at index 3 the panel appears (4 < 5); at index 4
    * the activity finishes.
    */
   public final void finishOrPlayNext() {
      if (this.upNextPanel == null || this.upNextPanel.getVisibility() != 0) {
         if (this.key != null) {
            this.prefs.saveResume(this.key, 0L);
         }

         if (this.seasonQueue && episodeIndex + 1 < episodes.size()) {
            this.countdown = 8;
            this.upNextPanel.setVisibility(View.VISIBLE);
            this.upNextPanel.requestFocus();
            this.countdownNext();
         } else {
            this.finish();
         }

      }
   }

   /**
    * Stops as soon as the panel is hidden. Each call shows the current value, decrements it and
    * posts countdownTask one second later. Starting from 8, eight calls show 8s down to 1s and the
    * ninth call finds 0 and loads the episode.
    */
   public final void countdownNext() {
      if (this.upNextPanel.getVisibility() == 0) {
         if (this.countdown <= 0) {
            this.loadEpisode();
         } else {
            // Reads the entry after the current index, which finishOrPlayNext checked exists
            // before showing the panel.
            String[] next = (String[])episodes.get(episodeIndex + 1);
            this.nextTitleView.setText(next[0]);
            this.countdownView.setText("Starting in " + this.countdown + "s");
            --this.countdown;
            this.handler.postDelayed(this.countdownTask, 1000L);
         }

      }
   }

   /**
    * Reuses the current player and only swaps its media item, so the new episode starts at the
    * player's default position rather than a stored resume point. The key is replaced before
    * playback so onStop stores progress under the new episode.
    */
   public final void loadEpisode() {
      this.handler.removeCallbacks(this.countdownTask);
      this.upNextPanel.setVisibility(View.GONE);
      String[] next = (String[])episodes.get(++episodeIndex);
      this.key = next[2];
      this.titleView.setText(next[0]);
      if (!this.privateContent && recentType != null) {
         this.prefs.markRecent(recentType, recentId);
      }

      // Shows the loading text and asks for the delayed loading card. If a seek happened in the
      // last 1200 ms, showLoading keeps the card hidden instead.
      AppUi.bindStatRow(this.loadingView, "Loading…", true);
      this.showLoading(true);
      this.url = next[1];
      this.playbackController.reset();
      this.playbackController.count = 0;
      Uri uri = this.url == null ? null : Uri.parse(this.url);
      this.player.setMediaItem(MediaItem.fromUri(uri));
      this.player.prepare();
      this.player.play();
      this.refresh.resetState();
      this.showControls();
   }

   /**
    * Cancels any running fade and restores full alpha so isControlsVisible is true immediately.
    * The seek bar gets focus only when nothing is focused, for example after hideControls cleared
    * it.
    */
   public final void showControls() {
      this.controlsView.setVisibility(View.VISIBLE);
      this.controlsView.animate().cancel();
      this.controlsView.setAlpha(1.0F);
      if (this.getCurrentFocus() == null) {
         this.seekBar.requestFocus();
      }

      this.handler.removeCallbacks(this.hideControlsTask);
      this.handler.postDelayed(this.hideControlsTask, 5000L);
   }

   /**
    * Focus is cleared so the next showControls puts it back on the seek bar. During the 240 ms
    * fade the alpha stays above 0, so isControlsVisible still reports true until the fade
    * completes.
    */
   public final void hideControls() {
      this.handler.removeCallbacks(this.hideControlsTask);
      View focused = this.getCurrentFocus();
      if (focused != null) {
         focused.clearFocus();
      }

      this.controlsView.animate().alpha(0.0F).setDuration(240L).withEndAction(new PlayerUpdateTask(this, 0)).start();
   }

   /**
    * Needs both VISIBLE and a non-zero alpha, so a view faded to alpha 0 counts as hidden even if
    * its visibility is unchanged.
    */
   public final boolean isControlsVisible() {
      return this.controlsView.getVisibility() == 0 && this.controlsView.getAlpha() > 0.0F;
   }

   /**
    * Uses playWhenReady rather than isPlaying, so a player that is buffering but meant to play is
    * paused by this toggle. It does nothing once onStop has released the player.
    */
   public final void togglePlayPause() {
      if (this.player != null) {
         if (this.player.getPlayWhenReady()) {
            this.player.setPlayWhenReady(false);
         } else {
            this.player.play();
         }

         this.showControls();
      }
   }

   /**
    * The target is clamped to at least 0 and, when the duration is known, to 1 s before the end.
    * For example, at 5000 ms with -10000 the target is 0; with duration 60000 at 55000 and +10000
    * it becomes min(59000, 65000) = 59000. A non-positive duration leaves the upper bound off.
    */
   public final void seekBy(long deltaMs) {
      long duration = this.getDuration();
      long target = Math.max(0L, (this.player == null ? 0L : Math.max(0L, this.player.getCurrentPosition())) + deltaMs);
      if (duration > 0L) {
         target = Math.min(duration - 1000L, target);
      }

      if (this.player != null) {
         this.lastSeekTime = SystemClock.uptimeMillis();
         this.player.seekTo(target);
         // The bar is updated before the player reports the new position. labelVisible then stops
         // updateProgress from overwriting bar position until labelHideTask runs 2 s later.
         this.seekBar.position = target;
         this.seekBar.duration = duration <= 0L ? this.seekBar.duration : duration;
         this.seekBar.labelVisible = true;
         this.seekBar.removeCallbacks(this.seekBar.labelHideTask);
         this.seekBar.postDelayed(this.seekBar.labelHideTask, 2000L);
         this.seekBar.invalidate();
         this.updateProgress();
         this.showControls();
      }
   }

   /**
    * Returns 0 without a player; otherwise the player's value, which callers only trust when it is
    * above 0.
    */
   public final long getDuration() {
      return this.player == null ? 0L : this.player.getDuration();
   }

   /**
    * Remaining time is duration minus position, e.g. 600000 - 150000 shows as minus 7:30 if
    * formatDuration renders minutes and seconds. The bar's position is left alone while the user
    * drags or the seek label is showing. With an unknown duration the bar is zeroed and the
    * remaining text cleared.
    */
   public final void updateProgress() {
      if (this.player != null) {
         long position = this.player == null ? 0L : Math.max(0L, this.player.getCurrentPosition());
         long duration = this.getDuration();
         this.timeElapsedView.setText(AppUi.formatDuration(position));
         if (duration > 0L) {
            this.timeRemainingView.setText("-" + AppUi.formatDuration(duration - position));
            long buffered;
            // The buffered position covers the playing ad while one plays, and otherwise only the
            // content.
            if (this.player.isPlayingAd()) {
               buffered = this.player.getBufferedPosition();
            } else {
               buffered = this.player.getContentBufferedPosition();
            }

            if (!this.seekBar.dragging && !this.seekBar.labelVisible) {
               this.seekBar.position = position;
            }

            this.seekBar.duration = duration;
            this.seekBar.bufferedPosition = buffered;
            this.seekBar.invalidate();
         } else {
            this.timeRemainingView.setText("");
            if (!this.seekBar.dragging && !this.seekBar.labelVisible) {
               this.seekBar.position = 0L;
            }

            this.seekBar.duration = 0L;
            this.seekBar.bufferedPosition = 0L;
            this.seekBar.invalidate();
         }
      }
   }

   /**
    * false hides the card and cancels both pending tasks. true within 1200 ms of a seek keeps the
    * card hidden and posts hideLoadingTask for 1200 ms later. Otherwise, if the card is not shown
    * yet, showLoadingTask is reposted 1500 ms out, so repeated calls push the delay back. For
    * example, buffering reported 500 ms after a seek stays hidden.
    */
   public final void showLoading(boolean buffering) {
      if (!buffering) {
         this.loadingView.setVisibility(View.GONE);
         this.handler.removeCallbacks(this.hideLoadingTask);
         this.handler.removeCallbacks(this.showLoadingTask);
      } else {
         long sinceSeek = SystemClock.uptimeMillis() - this.lastSeekTime;
         this.handler.removeCallbacks(this.hideLoadingTask);
         if (sinceSeek < 1200L) {
            this.loadingView.setVisibility(View.GONE);
            this.handler.postDelayed(this.hideLoadingTask, 1200L);
         } else if (this.loadingView.getVisibility() != 0) {
            this.handler.removeCallbacks(this.showLoadingTask);
            this.handler.postDelayed(this.showLoadingTask, 1500L);
         }
      }

   }

   /**
    * Cancels the delayed show as well, so it cannot fire again after the card is already visible.
    */
   public final void showLoadingNow() {
      this.handler.removeCallbacks(this.showLoadingTask);
      this.loadingView.setVisibility(View.VISIBLE);
   }

   /**
    * Keeps the screen on during playback. Extras are read before buildLayout because it relies on
    * key, live, privateContent and prefs. A season queue is honoured only if the static episodes
    * list is non-empty. Private content is not marked recent and has its stored resume point
    * cleared.
    */
   @Override
   public final void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
      this.prefs = PlaylistStore.getInstance(this);
      this.key = this.getIntent().getStringExtra("key");
      this.live = this.getIntent().getBooleanExtra("live", false);
      this.startFromBeginning = this.getIntent().getBooleanExtra("start_from_beginning", false);
      this.privateContent = this.getIntent().getBooleanExtra("private_content", false);
      this.seasonQueue = this.getIntent().getBooleanExtra("season_queue", false) && !episodes.isEmpty();
      String type = this.getIntent().getStringExtra("recent_type");
      String id = this.getIntent().getStringExtra("recent_id");
      if (!this.privateContent && type != null && id != null) {
         this.prefs.markRecent(type, id);
      }

      if (this.privateContent && this.key != null) {
         this.prefs.clearResume(this.key);
      }

      this.buildLayout();
   }

   /**
    * On the first start resumeOnStart is false and onCreate has already built everything. After a
    * stop without finishing, the layout and a new player are rebuilt from the saved state. The
    * title is reset from the queue because buildLayout takes it from the original intent. If
    * playback had ended when stopped, playback is held paused and the ended flow runs.
    */
   @Override
   public final void onStart() {
      super.onStart();
      if (this.resumeOnStart) {
         this.resumeOnStart = false;
         this.restoreSaved = true;
         this.buildLayout();
         if (this.seasonQueue && episodeIndex < episodes.size()) {
            String[] pending = (String[])episodes.get(episodeIndex);
            this.titleView.setText(pending[0]);
         }

         if (this.pausedAtStop) {
            this.player.setPlayWhenReady(false);
            this.finishOrPlayNext();
         }

      }
   }

   /**
    * Pending tasks are cancelled first so none touches the player after release. Position and play
    * state are captured before release. resumeOnStart stays false when the activity is finishing,
    * so no rebuild follows.
    */
   @Override
   public final void onStop() {
      this.handler.removeCallbacks(this.hideLoadingTask);
      this.handler.removeCallbacks(this.showLoadingTask);
      this.playbackController.reset();
      this.refresh.cancel();
      this.handler.removeCallbacks(this.progressTask);
      this.handler.removeCallbacks(this.hideControlsTask);
      this.handler.removeCallbacks(this.countdownTask);
      if (this.player != null) {
         this.savedPosition = Math.max(0L, this.player.getCurrentPosition());
         this.savedPlayWhenReady = this.player.getPlayWhenReady();
         this.pausedAtStop = this.player.getPlaybackState() == Player.STATE_ENDED;
         this.resumeOnStart = !this.isFinishing();
      }

      long duration = this.getDuration();
      long position = this.player == null ? 0L : Math.max(0L, this.player.getCurrentPosition());
      if (!this.live && !this.privateContent && this.key != null && duration > 0L) {
         // Near the end counts as finished: resume point and progress are cleared
         boolean end = position >= duration - 20000L;
         this.prefs.saveResume(this.key, end ? 0L : position);
         this.prefs.prefs.edit().putInt(this.prefs.scopedKey("watched", this.key), end ? 0 : (int)(position * 100L / duration)).apply();
      }

      // The player is nulled after release so the null checks in togglePlayPause, seekBy and
      // updateProgress skip it until onStart builds a new one.
      if (this.player != null) {
         this.player.release();
         this.player = null;
      }

      super.onStop();
   }

}
