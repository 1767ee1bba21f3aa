/*
 * Numbered jobs for VpnManager, chosen by the action passed at construction. Actions 1, 2, 3, 5
 * and 7 are submitted to the manager's single-thread executor and do blocking work: loading the
 * saved profile, bringing the tunnel up, taking it down, reading statistics and deleting the
 * profile. Actions 0, 6, 8 and 9 are posted to the main-thread handler. They handle the retry, the
 * status push, and the follow-ups after loading and after connecting, which decide whether to
 * reconnect, stop the service or schedule a retry.
 */
package app.vpn;

import android.content.Intent;
import android.util.AtomicFile;

import com.wireguard.android.backend.GoBackend;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Iterator;

import app.compat.TunnelState;
import app.compat.PeerStats;
import app.compat.TunnelStatistics;
import app.crypto.PeerKey;
import app.player.DelegatingAction;

import uk.syrizo.tv.vpn.TestVpnService;
import uk.syrizo.tv.vpn.VpnControlService;

public final class VpnTask implements Runnable {
   public final int action;
   public final VpnManager manager;

   public VpnTask(VpnManager owner, int type) {
      action = type;
      manager = owner;
   }

   @Override
   public final void run() {
      switch (action) {
         case 0:
            manager.reconnectIfWanted();
            return;
         case 1: {
            VpnManager owner = manager;
            try {
               String saved = owner.store.readSavedProfile();
               if (saved != null) {
                  owner.profile = app.tunnel.ProfileParser.parse(saved, owner.context.getPackageName());
                  owner.hasSavedProfile = true;
               }

               boolean reconnect = false;
               if (owner.hasSavedProfile) {
                  // A single byte 1 means the user asked to stay connected
                  try {
                     // The connect and stop jobs write this flag file. Anything other than exactly
                     // one byte of value 1, including an empty or unreadable file, means do not
                     // reconnect.
                     byte[] flag = owner.store.file.readFully();
                     reconnect = flag.length == 1 && flag[0] == 1;
                  } catch (IOException e) {
                     reconnect = false;
                  }
               }

               owner.wanted = reconnect;
               owner.statusText = owner.hasSavedProfile ? "Saved profile ready. Connect when needed."
                     : "Import a WireGuard configuration to connect.";
            } catch (Exception e) {
               owner.wanted = false;
               owner.statusText = "Saved profile cannot be unlocked. Import it again on this device.";
            } finally {
               owner.busy = false;
               owner.notifyStatus();
               // Task 8 runs on the main thread after busy has been cleared, so reconnectIfWanted
               // is not blocked by the load itself.
               owner.handler.post(new VpnTask(owner, 8));
            }
            return;
         }
         case 2: {
            VpnManager owner = manager;
            try {
               AtomicFile file = owner.store.file;
               // The wish to stay connected is saved before the tunnel comes up, so a restart
               // during bring-up still knows whether to reconnect.
               byte[] flag = new byte[]{(byte) (owner.wanted ? 1 : 0)};
               FileOutputStream stream = null;

               try {
                  // AtomicFile replaces the file only on finishWrite. failWrite discards the
                  // partial write, so the old flag stays.
                  stream = file.startWrite();
                  stream.write(flag);
                  file.finishWrite(stream);
               } catch (IOException e) {
                  if (stream != null) file.failWrite(stream);
                  throw e;
               }

               if (owner.wanted) {
                  if (owner.backend == null) {
                     owner.backend = new GoBackend(owner.context);
                  }

                  owner.backend.setState(owner.tunnel, TunnelState.UP, owner.profile);
                  // wanted is read again because stop can clear it on another thread while
                  // setState blocks. If it was cleared, the tunnel just raised is taken down.
                  if (!owner.wanted) {
                     owner.backend.setState(owner.tunnel, TunnelState.DOWN, null);
                  } else {
                     owner.retryDelaySeconds = 5;
                  }
               }
            } catch (Exception | LinkageError e) {
               owner.tunnelUp = false;
               owner.lastHandshake = 0L;
               owner.statusText = "VPN connection failed. Retrying while requested; no connection confirmed.";
            } finally {
               // If a stop began in the meantime, busy stays true until the queued stop job clears
               // it; that job runs after this one on the same executor.
               owner.busy = owner.stopping;
               owner.notifyStatus();
               // Task 9 schedules a retry if the tunnel is still wanted but not up.
               owner.handler.post(new VpnTask(owner, 9));
            }
            return;
         }
         case 3: {
            VpnManager owner = manager;
            boolean saved = true;
            try {
               AtomicFile file = owner.store.file;
               // Writing 0 first means a restart will not reconnect, even if taking the tunnel
               // down fails below.
               byte[] flag = new byte[]{(byte) 0};
               FileOutputStream stream = null;

               try {
                  stream = file.startWrite();
                  stream.write(flag);
                  file.finishWrite(stream);
               } catch (IOException e) {
                  if (stream != null) file.failWrite(stream);
                  throw e;
               }
            } catch (Exception e) {
               saved = false;
            }

            // The tunnel is taken down even when saving the flag failed; only the status text
            // differs.
            try {
               GoBackend backend = owner.backend;
               if (backend != null) {
                  backend.setState(owner.tunnel, TunnelState.DOWN, null);
               }

               owner.context.stopService(new Intent(owner.context, TestVpnService.class));
               owner.tunnelUp = false;
               owner.lastHandshake = 0L;
               owner.statusText = saved ? "Disconnected manually. Automatic recovery is off."
                     : "Disconnected, but saving the stop preference failed. Forget the profile before restarting the device.";
            } catch (Exception e) {
               owner.statusText = "Disconnect could not finish. Check Android VPN settings.";
            } finally {
               owner.stopping = false;
               owner.busy = false;
               owner.notifyStatus();
            }
            return;
         }
         case 4:
            manager.scheduleRetry();
            return;
         case 5: {
            VpnManager owner = manager;
            try {
               TunnelStatistics statistics = owner.backend.getStatistics(owner.tunnel);
               // The latest handshake is the maximum over all peers. Peers last seen at 1000 and
               // 4000 ms give 4000, and with no peers it stays 0.
               PeerKey[] peers = (PeerKey[]) statistics.peerStats.keySet().toArray(new PeerKey[0]);
               int peerCount = peers.length;
               long latestHandshake = 0L;

               for (int index = 0; index < peerCount; ++index) {
                  PeerKey peer = peers[index];
                  PeerStats peerStats = (PeerStats) statistics.peerStats.get(peer);
                  if (peerStats != null) {
                     latestHandshake = Math.max(latestHandshake, peerStats.latestHandshakeEpochMillis);
                  }
               }

               owner.lastHandshake = latestHandshake;
               Iterator receivedIterator = statistics.peerStats.values().iterator();

               long received;
               // Traffic counters are sums over all peers: for example, 100 and 250 received bytes
               // give 350.
               for (received = 0L; receivedIterator.hasNext(); received += ((PeerStats) receivedIterator.next()).rxBytes) {
               }

               owner.rxBytes = received;
               Iterator sentIterator = statistics.peerStats.values().iterator();

               long sent;
               for (sent = 0L; sentIterator.hasNext(); sent += ((PeerStats) sentIterator.next()).txBytes) {
               }

               owner.txBytes = sent;
            } catch (RuntimeException e) {
               // On failure only the handshake time is reset, and the byte counters keep their
               // previous values.
               owner.lastHandshake = 0L;
            } finally {
               // Clearing statsRunning in finally lets refreshStats queue the next read, even
               // after a failure.
               owner.statsRunning.set(false);
               owner.notifyStatus();
            }
            return;
         }
         case 6: {
            VpnManager owner = manager;
            DelegatingAction listener = owner.serviceRef;
            // While serviceRef is null the status is not pushed. The next notifyStatus after it is
            // set carries the current fields.
            if (listener != null) {
               ((VpnControlService) listener.target).sendStatus();
            }
            return;
         }
         case 7: {
            VpnManager owner = manager;
            try {
               owner.store.deleteSavedProfile();
               owner.profile = null;
               owner.hasSavedProfile = false;
               owner.statusText = "Saved VPN profile and encryption key removed. Source file unchanged.";
            } catch (Exception e) {
               owner.statusText = "Could not remove saved configuration. Try again.";
            } finally {
               // busy is cleared whether or not deletion worked, releasing the gate that command 5
               // set.
               owner.busy = false;
               owner.notifyStatus();
            }
            return;
         }
         case 8: {
            VpnManager owner = manager;
            if (owner.wanted) {
               owner.reconnectIfWanted();
            } else {
               // When the user has not asked to stay connected, the VPN service is stopped once
               // loading is done.
               owner.context.stopService(new Intent(owner.context, TestVpnService.class));
            }
            return;
         }
         default: {
            VpnManager owner = manager;
            // Reached through task 9 after a connect attempt. A tunnel that came up, or a stop
            // that cleared wanted, prevents the retry.
            if (owner.wanted && !owner.tunnelUp) {
               owner.scheduleRetry();
            }
            return;
         }
      }
   }
}
