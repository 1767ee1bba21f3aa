/*
 * Client side of the VPN page: it binds to the control service, keeps the last status the service
 * reported, and sends numbered commands through a Messenger. Replies come back to a handler on the
 * main thread. Connect and import requests made while unbound or busy are parked in pendingConnect
 * and pendingProfile. The reply handler replays them once a status arrives with busy cleared.
 * These fields are written by page code, by the reply handler and by the service connection
 * callbacks.
 */
package app.vpn;

import android.content.Intent;
import android.os.RemoteException;

public final class VpnClient {
   public static VpnClient instance;
   public volatile boolean busy;
   public final android.content.Context context;
   public final VpnServiceConnection connection;
   public uk.syrizo.tv.vpn.VpnActivity activity;
   public String pendingProfile;
   public boolean bound;
   public boolean pendingConnect;
   public volatile boolean loaded;
   public volatile boolean up;
   public volatile boolean wanted;
   public android.os.Messenger messenger;
   public String status;
   public final android.os.Messenger replyMessenger;

   public VpnClient(uk.syrizo.tv.vpn.VpnActivity host) {
      // Starts busy so the buttons stay disabled until the first status reply says otherwise.
      busy = true;
      status = "Loading VPN status…";
      replyMessenger = new android.os.Messenger(new android.os.Handler(android.os.Looper.getMainLooper(), new VpnMessageHandler(0, this)));
      connection = new VpnServiceConnection(this);
      context = host.getApplicationContext();
   }

   public final void bind() {
      if (!this.bound) {
         this.busy = true;

         try {
            // A false return or an exception both leave the page unbound with an error.
            this.bound = this.context.bindService(new Intent(this.context, uk.syrizo.tv.vpn.VpnControlService.class), this.connection, android.content.Context.BIND_AUTO_CREATE);
         } catch (RuntimeException e) {
            this.bound = false;
         }

         if (!this.bound) {
            this.busy = false;
            this.status = "VPN service unavailable. Reopen this page.";
            this.updateUi();
         }
      }

   }

   public final void updateUi() {
      uk.syrizo.tv.vpn.VpnActivity current = this.activity;
      if (current != null && !current.isDestroyed()) {
         current.updateButtons();
      }
   }

   public final void connectIfIdle() {
      // If the service is reachable but no profile is loaded, or the tunnel is already up, the
      // request is dropped rather than parked.
      if (this.messenger == null || this.busy) {
         this.pendingConnect = true;
      } else {
         if (!this.busy && this.loaded && !this.up) {
            this.busy = true;
            this.sendMessage(3, null);
            this.updateUi();
         }

      }
   }

   public final void importProfile(String profile) {
      // Only one profile can be parked, so a second import made while busy replaces the first.
      if (this.messenger == null || this.busy) {
         this.pendingProfile = profile;
      } else {
         if (!this.busy && !this.up && !this.wanted) {
            this.busy = true;
            this.sendMessage(2, profile);
            this.updateUi();
         }

      }
   }

   public final void unbind() {
      if (this.bound) {
         this.context.unbindService(this.connection);
         this.bound = false;
      }

      // Cleared even when not bound, so sendMessage does nothing until onServiceConnected supplies
      // a new messenger.
      this.messenger = null;
   }

   public final void sendMessage(int what, String profile) {
      // With no messenger the command is dropped without any status change.
      if (this.messenger != null) {
         android.os.Message message = android.os.Message.obtain(null, what);
         message.replyTo = this.replyMessenger;
         if (profile != null) {
            android.os.Bundle bundle = new android.os.Bundle();
            bundle.putString("profile", profile);
            message.setData(bundle);
         }

         try {
            this.messenger.send(message);
         } catch (RemoteException e) {
            this.busy = false;
            this.up = false;
            this.status = "VPN service unavailable; connection not confirmed.";
            this.updateUi();
         }

      }
   }
}
