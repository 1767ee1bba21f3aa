/*
 * One Handler.Callback serves three roles, picked by the type given at construction. Type 0 runs
 * for the page's VpnClient: it copies each status bundle from the service into the client, then
 * replays at most one parked request. Type 1 runs in the control service: it turns command codes 1
 * to 5 into VpnManager calls and then answers with a status. Any other type flushes pending
 * snapshots from a Dispatcher's subscriptions to its sink.
 */
package app.vpn;

import android.os.BaseBundle;
import android.os.Message;

import java.util.concurrent.CopyOnWriteArraySet;

import app.audio.TaskRunnable;
import app.events.Dispatcher;
import app.events.Subscription;
import app.flags.Collector;
import app.flags.Snapshot;

import uk.syrizo.tv.vpn.VpnControlService;

public final class VpnMessageHandler implements android.os.Handler.Callback {
    public final Object payload;
    public final int type;

    public VpnMessageHandler(int kind, Object target) {
        type = kind;
        payload = target;
    }

    @Override
    public final boolean handleMessage(Message message) {
        switch (type) {
            default:
                Dispatcher dispatcher = (Dispatcher) payload;
                // For each open subscription with pending data, the snapshot is taken and a fresh
                // Collector is swapped in before delivery, so the next batch starts empty.
                for (Subscription subscription : (CopyOnWriteArraySet<Subscription>) dispatcher.subscriptions) {
                    if (!subscription.closed && subscription.pending) {
                        Snapshot snapshot = subscription.collector.snapshot();
                        subscription.collector = new Collector();
                        subscription.pending = false;
                        Object key = subscription.key;
                        dispatcher.sink.deliver(key, snapshot);
                    }
                    // Stop early when another dispatch is already queued
                    if (dispatcher.queue.handler.hasMessages(0)) {
                        // Subscriptions not yet visited keep their pending flag and are left for a
                        // later pass.
                        break;
                    }
                }

                return true;
            case 1:
                VpnControlService service = (VpnControlService) payload;
                // Only accept commands from this app's own process
                if (message.sendingUid == android.os.Process.myUid()) {
                    // The sender's replyTo is stored on the service before dispatch and replaces
                    // any earlier one.
                    service.clientMessenger = message.replyTo;
                    int what = message.what;
                    if (what != 1) {
                        if (what != 2) {
                            if (what != 3) {
                                if (what != 4) {
                                    // Codes outside 1 to 5 return without sending a status.
                                    if (what != 5) {
                                        return true;
                                    }

                                    VpnManager remover = service.manager;
                                    // Forgetting the profile needs an idle, down and unwanted
                                    // tunnel. busy is set before task 7 is queued, so further
                                    // commands are refused until that task clears it.
                                    if (!remover.busy && !remover.tunnelUp && !remover.wanted) {
                                        remover.busy = true;
                                        remover.executor.execute(new VpnTask(remover, 7));
                                    }
                                } else {
                                    service.manager.stop();
                                }
                            } else {
                                VpnManager connector = service.manager;
                                // Connect needs a saved profile and an idle, down tunnel. It
                                // resets the backoff to 5 seconds and clears stopping, so the
                                // connect job's finally leaves busy false.
                                if (!connector.busy && !connector.tunnelUp && connector.hasSavedProfile) {
                                    connector.stopping = false;
                                    connector.wanted = true;
                                    connector.retryDelaySeconds = 5;
                                    connector.connect();
                                }
                            }
                        } else {
                            VpnManager importer = service.manager;
                            String profile = message.getData().getString("profile", "");
                            if (!importer.busy && !importer.tunnelUp && !importer.wanted) {
                                importer.busy = true;
                                importer.statusText = "Validating and securely saving the profile…";
                                importer.notifyStatus();
                                importer.executor.execute(new TaskRunnable(importer, profile, 21));
                            }
                        }
                    } else {
                        // Code 1 is sent on every new binding. It refreshes statistics only when
                        // the tunnel is up and idle, and the status below answers it.
                        service.manager.refreshStats();
                    }

                    // Every code from 1 to 5 gets a status reply, even when its command was
                    // refused.
                    service.sendStatus();
                }

                return true;
            case 0:
                VpnClient client = (VpnClient) payload;
                BaseBundle data = message.getData();
                client.loaded = data.getBoolean("loaded");
                client.up = data.getBoolean("up");
                client.busy = data.getBoolean("busy");
                client.wanted = data.getBoolean("wanted");
                client.status = data.getString("status", "VPN status unavailable");
                String pendingProfile;
                // A parked profile takes priority over a parked connect, and only one request is
                // replayed per reply; the other waits for the next status. Because busy is false
                // here, importProfile or connectIfIdle can send at once instead of parking again.
                if (!client.busy && (pendingProfile = client.pendingProfile) != null) {
                    client.pendingProfile = null;
                    client.importProfile(pendingProfile);
                } else if (!client.busy && client.pendingConnect) {
                    client.pendingConnect = false;
                    client.connectIfIdle();
                }

                client.updateUi();
                return true;
        }
    }
}
