/*
 * Process-wide owner of the WireGuard tunnel state. Slow work runs as VpnTask jobs on one
 * single-thread executor, so those jobs never overlap and run in the order they were submitted.
 * That work is loading or deleting the saved profile, bringing the tunnel up or down, and reading
 * statistics. Retries and status pushes run on the main-thread handler. busy marks a job in
 * flight, wanted records the user's wish to stay connected, and notifyStatus pushes the current
 * fields to the control service.
 */
package app.vpn;

import android.os.Handler;
import android.os.Looper;

import app.control.ChannelController;
import app.player.SecureStore;
import app.config.TunnelConfig;
import app.player.DelegatingAction;

import com.wireguard.android.backend.GoBackend;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

public final class VpnManager {
   public static VpnManager instance;
   public volatile long rxBytes;
   public TunnelConfig profile;
   public volatile boolean busy = true;
   public final android.content.Context context;
   public volatile boolean hasSavedProfile;
   public final ChannelController tunnel = new ChannelController(17, this);
   public volatile DelegatingAction serviceRef;
   public volatile boolean stopping;
   public final ExecutorService executor = Executors.newSingleThreadExecutor();
   public final Handler handler = new Handler(Looper.getMainLooper());
   public volatile boolean tunnelUp;
   /**
    * Retry backoff in seconds. It is reset to 5 by an explicit connect command or by a bring-up
    * that kept wanted set.
    */
   public int retryDelaySeconds = 5;
   public volatile long txBytes;
   public final AtomicBoolean statsRunning = new AtomicBoolean();
   public volatile long lastHandshake;
   public GoBackend backend;
   public volatile boolean wanted;
   public volatile String statusText = "Loading saved VPN configuration…";
   public final SecureStore store;
   public final VpnTask retryTask = new VpnTask(this, 0);

   public VpnManager(android.content.Context appContext) {
      context = appContext.getApplicationContext();
      store = new SecureStore(this.context, 16);
      // The first job loads the saved profile, and busy stays true until that job finishes.
      executor.execute(new VpnTask(this, 1));
   }

   public static synchronized VpnManager getInstance(android.content.Context appContext) {
      VpnManager current = instance;
      if (current == null) {
         current = new VpnManager(appContext);
         instance = current;
      }

      return current;
   }

   public final void stop() {
      this.stopping = true;
      this.wanted = false;
      // Cancelling the pending retry keeps a scheduled reconnect from undoing this stop.
      this.handler.removeCallbacks(this.retryTask);
      this.busy = true;
      this.notifyStatus();
      this.executor.execute(new VpnTask(this, 3));
   }

   public final void notifyStatus() {
      this.handler.post(new VpnTask(this, 6));
   }

   public final void refreshStats() {
      // compareAndSet lets only one statistics read be queued at a time. Task 5 clears the flag
      // when it is done.
      if (!this.busy && this.tunnelUp && this.statsRunning.compareAndSet(false, true)) {
         this.executor.execute(new VpnTask(this, 5));
      }
   }

   public final void reconnectIfWanted() {
      if (this.wanted && this.hasSavedProfile && !this.tunnelUp && !this.busy) {
         this.connect();
      }
   }

   public final void scheduleRetry() {
      this.handler.removeCallbacks(this.retryTask);
      if (this.wanted) {
         // Each call doubles the next delay, capped at 60 seconds. Starting from 5, retries come
         // after 5, 10, 20 and 40 seconds, then every 60 seconds.
         int retryDelaySeconds = this.retryDelaySeconds;
         this.handler.postDelayed(this.retryTask, (long)retryDelaySeconds * 1000L);
         this.retryDelaySeconds = Math.min(60, retryDelaySeconds * 2);
      }
   }

   public final void connect() {
      // A non-null intent from prepare means this app no longer holds VPN consent, so the wish to
      // connect is dropped instead of retried.
      if (android.net.VpnService.prepare(this.context) != null) {
         this.stop();
         this.statusText = "VPN permission was revoked or another VPN took over. Reconnect manually when ready.";
      } else {
         this.busy = true;
         this.statusText = "Connecting VPN…";
         this.handler.removeCallbacks(this.retryTask);
         this.notifyStatus();

         try {
            android.content.Intent serviceIntent = new android.content.Intent(this.context, uk.syrizo.tv.vpn.TestVpnService.class);
            // If Android refuses the foreground start, the tunnel job is never queued and busy is
            // cleared so the page can try again.
            app.compat.AndroidCompat.startForegroundService(this.context, serviceIntent);
         } catch (RuntimeException e) {
            this.busy = false;
            this.statusText = "Android blocked the background start. Disconnect, then connect from this page.";
            this.notifyStatus();
            return;
         }

         this.executor.execute(new VpnTask(this, 2));
      }
   }
}
