// The host's part that Android does for the app, done under Robolectric: starts the stub servers and
// points the app's fixed hosts at them, provides the AndroidKeyStore and VPN consent, launches the
// manifest's launcher activity, follows the activities it starts and finishes, runs the services it
// starts, stops and binds, and delivers D-pad keys.
// Used by the start command (Start) and by the tests.
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Binder;
import android.os.IInterface;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowVpnService;

import com.wireguard.android.backend.GoBackend;

import app.ui.ImageLoader;
import app.ui.PlaylistStore;
import app.vpn.VpnClient;
import app.vpn.VpnManager;
import host.keystore.AndroidKeyStoreProvider;
import stub.StubServer;

public final class Host {
    /**
     * One stub server per JVM, shared by every Host, so the app's fixed host properties stay valid
     * across tests.
     */
    private static StubServer server;
    /** The activity stack, top last. */
    public final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    /** The app's running services by class name. */
    public final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    /** The app's service that is only bound, never started. */
    private static final String BOUND = "uk.syrizo.tv.vpn.VpnControlService";
    /**
     * Start id handed to onStartCommand; it rises by one for every started intent across all
     * services of this Host, starting at 1.
     */
    private int startId;
    /** Intents for other apps' activities (document picker, system dialogs), latest last. */
    public final List<Intent> outside = new ArrayList<>();

    /** Starts the stub servers once per JVM and points the app's fixed hosts at them. */
    public static synchronized StubServer server() throws Exception {
        // The properties are set only on the first start, so tests that change them must restore
        // them themselves; the stub's trust store lets the app's HTTPS requests to the stub
        // verify.
        if (server == null) {
            server = StubServer.start(0, 0);
            System.setProperty("javax.net.ssl.trustStore", StubServer.truststorePath());
            System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
            System.setProperty("panel.base", server.httpsBase());
            System.setProperty("update.secure_base", server.httpsBase());
            System.setProperty("tmdb.api", server.httpsBase());
            System.setProperty("tmdb.images", server.httpsBase());
        }
        return server;
    }

    /** The device's parts the app expects: its key store and the user's VPN consent. */
    public Host() throws Exception {
        // Ensures the stub server and its properties exist before anything the app does.
        server();
        // a new process: the app's singletons and memory caches start empty
        PlaylistStore.instance = null;
        VpnManager.instance = null;
        VpnClient.instance = null;
        ImageLoader.memoryCache = null;
        // and so does the tunnel library's service future
        GoBackend.setVpnServiceFuture(new CompletableFuture<>());
        // and the file provider's roots, which would still name the previous run's data directory
        java.lang.reflect.Field roots = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        AndroidKeyStoreProvider.install();
        // The device's graphics runtime is set up before any app thread decodes; Robolectric's native
        // one sets up on first use and aborts when several image threads come first at once.
        android.graphics.BitmapFactory.decodeFile("stubs/data/media/logo.png");
        // A null prepare result makes VpnService.prepare report that the user has already
        // consented, so the app starts its VPN without a consent screen.
        ShadowVpnService.setPrepareResult(null);
        // Binding the bound service creates it once and hands its binder over, as Android does.
        Application app = RuntimeEnvironment.getApplication();
        ComponentName bound = new ComponentName(app, BOUND);
        // Each queryLocalInterface call goes through service(), so the control service is created
        // on the first query and the same instance answers later ones.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent().setComponent(bound), bound, new Binder() {
            @Override
            public IInterface queryLocalInterface(String descriptor) {
                Intent intent = new Intent().setComponent(bound);
                return service(intent).get().onBind(intent).queryLocalInterface(descriptor);
            }
        });
    }

    /** The running service for the intent, created as Android does on first use. */
    @SuppressWarnings("unchecked")
    public ServiceController<? extends Service> service(Intent intent) {
        // Services are keyed by class name, so at most one instance of each runs, as on Android.
        String name = intent.getComponent().getClassName();
        ServiceController<? extends Service> running = services.get(name);
        if (running == null) {
            try {
                // Only created here; followServices calls onStartCommand for started intents.
                running = Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create();
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            services.put(name, running);
        }
        return running;
    }

    /** Answers the latest outside activity with a result, as the picker or system dialog does. */
    public void answer(int resultCode, Intent data) {
        // Takes the newest outside intent, so a test answers the picker or dialog the app opened
        // last; one must be queued, or the remove throws.
        shadowOf(current()).receiveResult(outside.remove(outside.size() - 1), resultCode, data);
        idle(300);
    }

    /** Launches the activity the manifest names for MAIN/LAUNCHER, as the launcher does. */
    public Activity launch() {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        // as a launcher does: the activity that lists itself for MAIN/LAUNCHER, started by name
        android.content.pm.ActivityInfo info = app.getPackageManager().queryIntentActivities(intent, 0).get(0).activityInfo;
        ComponentName component = new ComponentName(info.packageName, info.name);
        return start(intent.setComponent(component).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    @SuppressWarnings("unchecked")
    public Activity start(Intent intent) {
        try {
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            // Order as on Android: the old top pauses, the new activity is created, started and
            // resumed, and only then is the old top stopped.
            if (!stack.isEmpty()) top().pause();
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
            if (!stack.isEmpty()) top().stop();
            stack.add(controller);
            return controller.get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    public ActivityController<? extends Activity> top() {
        return stack.get(stack.size() - 1);
    }

    public Activity current() {
        return stack.isEmpty() ? null : top().get();
    }

    /** Runs the main looper for about ms of real time, with background threads running beside it. */
    public void idle(long ms) {
        // Each round advances the paused main looper's clock by 50 ms and sleeps at least 10 ms of
        // real time, so looper time runs ahead: idle(300) takes at most about 30 rounds, up to
        // about 1.5 s of scheduled delays. At least one round runs even for 0 ms.
        long end = System.currentTimeMillis() + ms;
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            follow();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                return;
            }
        } while (System.currentTimeMillis() < end);
    }

    /** Idles until the condition holds or ms pass; returns the condition. */
    public boolean until(BooleanSupplier condition, long ms) {
        long end = System.currentTimeMillis() + ms;
        // The condition is checked before any idling, so one that already holds returns at once; a
        // deadline passing mid-idle is noticed only after that 60 ms idle.
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) return false;
            idle(60);
        }
        return true;
    }

    /** Starts the activities the app asked for and removes the finished ones, as the system does. */
    public void follow() {
        Application app = RuntimeEnvironment.getApplication();
        Intent next;
        while ((next = shadowOf(app).getNextStartedActivity()) != null) {
            // Intents with no component or for another package go to outside, where answer can
            // reply to them, instead of being started.
            if (next.getComponent() == null || !next.getComponent().getPackageName().equals(app.getPackageName())) {
                outside.add(next);
                continue;
            }
            int existing = indexOf(next.getComponent().getClassName());
            // With FLAG_ACTIVITY_CLEAR_TOP and an instance already on the stack, the activities
            // above it are popped and it gets the intent through newIntent; without the flag a new
            // instance is pushed even if one exists.
            if (existing >= 0 && (next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
                while (stack.size() > existing + 1) {
                    stack.remove(stack.size() - 1).pause().stop().destroy();
                }
                top().newIntent(next).resume();
            } else {
                start(next);
            }
        }
        // Finishing activities are popped from the top down, and each one uncovered is restarted
        // and resumed, the way going back shows the screen below.
        while (!stack.isEmpty() && top().get().isFinishing()) {
            stack.remove(stack.size() - 1).pause().stop().destroy();
            if (!stack.isEmpty()) top().restart().resume();
        }
        followServices(app);
    }

    /** Runs the services the app started and ends those it stopped or that stopped themselves. */
    private void followServices(Application app) {
        Intent next;
        while ((next = shadowOf(app).getNextStartedService()) != null) {
            // Robolectric lists a bind as a start too
            if (next.getComponent() == null || next.getComponent().getClassName().equals(BOUND)) continue;
            // Each start goes through service(), which creates the service on its first start,
            // then calls onStartCommand with flags 0 and the next start id.
            service(next).get().onStartCommand(next, 0, ++startId);
        }
        while ((next = shadowOf(app).getNextStoppedService()) != null) {
            // A stop for a service that is not running is ignored.
            ServiceController<? extends Service> stopped = next.getComponent() == null ? null : services.remove(next.getComponent().getClassName());
            if (stopped != null) stopped.destroy();
        }
        for (Iterator<ServiceController<? extends Service>> it = services.values().iterator(); it.hasNext(); ) {
            ServiceController<? extends Service> running = it.next();
            // stopSelf leaves the service in the map until this pass notices it and destroys it.
            if (shadowOf(running.get()).isStoppedBySelf()) {
                it.remove();
                running.destroy();
            }
        }
    }

    private int indexOf(String className) {
        for (int i = 0; i < stack.size(); i++) {
            // Searches from the bottom, so with two instances of a class the lower one is found.
            if (stack.get(i).get().getClass().getName().equals(className)) return i;
        }
        return -1;
    }

    /** The dialog on top, if one is showing. */
    public static Dialog dialog() {
        // The list keeps every dialog shown in this run, so it is walked from the newest and only
        // a dialog still showing counts.
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            if (shown.get(i).isShowing()) return shown.get(i);
        }
        return null;
    }

    /** The root view that has input: a showing dialog's, else the top activity's. */
    public View window() {
        Dialog dialog = dialog();
        // Needs a dialog or an activity on the stack; with neither, current() is null and this
        // throws.
        return dialog != null ? dialog.getWindow().getDecorView() : current().getWindow().getDecorView();
    }

    /**
     * Delivers a key (a KeyEvent name without KEYCODE_, e.g. DPAD_DOWN) as the input pipeline does:
     * to the window, and when nobody takes a D-pad move, as a focus move.
     */
    public void press(String name) {
        // For example DPAD_DOWN becomes KEYCODE_DPAD_DOWN; an unknown name yields KEYCODE_UNKNOWN.
        int code = KeyEvent.keyCodeFromString("KEYCODE_" + name);
        View root = window();
        if (root.isInTouchMode()) {
            // A key first leaves touch mode, as the input pipeline does; a D-pad key that moved
            // focus in doing so goes no further.
            View before = root.findFocus();
            root.requestFocusFromTouch();
            if (name.startsWith("DPAD_") && root.findFocus() != before) {
                idle(300);
                return;
            }
        }
        Dialog dialog = dialog();
        KeyEvent down = new KeyEvent(KeyEvent.ACTION_DOWN, code);
        // The key goes to the dialog when one is showing, else to the top activity, the same
        // target for down and up.
        boolean handled = dialog != null ? dialog.dispatchKeyEvent(down) : current().dispatchKeyEvent(down);
        if (!handled) {
            // Only the four D-pad directions map to a focus move; any other unhandled key leaves
            // direction 0 and focus alone.
            int direction = code == KeyEvent.KEYCODE_DPAD_UP ? View.FOCUS_UP
                    : code == KeyEvent.KEYCODE_DPAD_DOWN ? View.FOCUS_DOWN
                    : code == KeyEvent.KEYCODE_DPAD_LEFT ? View.FOCUS_LEFT
                    : code == KeyEvent.KEYCODE_DPAD_RIGHT ? View.FOCUS_RIGHT : 0;
            View focused = window().findFocus();
            // With a focused view the search starts from it; with none, the window root is asked
            // to place focus in that direction.
            if (direction != 0 && focused != null) {
                View next = focused.focusSearch(direction);
                if (next != null) next.requestFocus(direction);
            } else if (direction != 0) {
                window().requestFocus(direction);
            }
        }
        KeyEvent up = new KeyEvent(KeyEvent.ACTION_UP, code);
        if (dialog != null) dialog.dispatchKeyEvent(up);
        else current().dispatchKeyEvent(up);
        idle(300);
    }

    /** The texts shown in a view tree, in layout order. */
    public static List<String> texts(View root) {
        List<String> out = new ArrayList<>();
        collect(root, out);
        return out;
    }

    private static void collect(View view, List<String> out) {
        // Invisible or gone views are skipped with their subtree, and texts are trimmed with blank
        // ones left out, so callers get only what is visibly shown.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.toString().trim().length() > 0) out.add(text.toString().trim());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), out);
        }
    }

    /** Draws the top activity (and a showing dialog over it) into a PNG file. */
    public void screenshot(File file) throws Exception {
        View decor = current().getWindow().getDecorView();
        // A view not laid out yet reports zero size; at least 1 keeps createBitmap from throwing.
        int width = Math.max(1, decor.getWidth());
        int height = Math.max(1, decor.getHeight());
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        decor.draw(canvas);
        Dialog dialog = dialog();
        if (dialog != null) {
            View dialogDecor = dialog.getWindow().getDecorView();
            // The dialog's decor is drawn centred over the activity by translating the canvas by
            // half the size difference.
            canvas.translate((width - dialogDecor.getWidth()) / 2f, (height - dialogDecor.getHeight()) / 2f);
            dialogDecor.draw(canvas);
        }
        // Creates the target's folders first; an existing file is overwritten.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
