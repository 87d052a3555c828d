package cloud.torviria.muhammadayyub;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.net.InetAddress;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;

import feedstub.FeedServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Does the system's part that Robolectric leaves out, and no more: it creates the app's real
 * services, hands each started intent to onStartCommand, registers each bound service's real
 * binder for bindService, idles the loopers and waits for worker threads and AsyncTasks. Used
 * by the tests and by the start (StartApp).
 */
final class AppHost {

    /** The services the screens bind, with the actions of the intents they bind with. */
    private static final String[][] BOUND = {
            {"cloud.torviria.muhammadayyub.AudioService",
                    "cloud.torviria.muhammadayyub.audio.action.START",
                    "cloud.torviria.muhammadayyub.audio.action.PLAY"},
            {"cloud.torviria.muhammadayyub.AudioCacheService",
                    "cloud.torviria.muhammadayyub.AudioCache.action.START"},
    };

    private static final Map<String, Service> services = new HashMap<>();
    private static final Map<String, Integer> lastStartIds = new HashMap<>();
    private static final LinkedBlockingQueue<Future<?>> tasks = new LinkedBlockingQueue<>();
    private static final ExecutorService taskThreads = Executors.newCachedThreadPool();
    private static Application application;
    private static FeedServer feed;
    private static int startId;

    private AppHost() {
    }

    /**
     * Starts the feed stub on this machine's loopback address and points the JVM's HTTP proxy at
     * it, so the feed's host resolves to the stub.
     */
    static void startFeed() throws IOException {
        init();
        if (feed == null) {
            feed = FeedServer.start(Paths.get("stubs/site"), 0);
        }
        System.setProperty("http.proxyHost", InetAddress.getLoopbackAddress().getHostAddress());
        System.setProperty("http.proxyPort", String.valueOf(feed.port()));
    }

    static void stopFeed() {
        if (feed != null) {
            feed.stop();
            feed = null;
        }
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }

    static <T extends Activity> ActivityController<T> launch(Class<T> activityClass, Intent intent) {
        init();
        ActivityController<T> controller = Robolectric.buildActivity(activityClass, intent).setup();
        settle();
        return controller;
    }

    @SuppressWarnings("unchecked")
    static <T extends Service> T service(Class<T> serviceClass) {
        init();
        return (T) services.get(serviceClass.getName());
    }

    /**
     * Runs the main looper, delivers started services and waits for background work, until a
     * whole round finds nothing to do.
     */
    static void settle() {
        init();
        ShadowApplication shadowApplication = shadowOf(application);
        for (int round = 0; round < 500; round++) {
            boolean busy = false;
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent;
            while ((intent = shadowApplication.getNextStartedService()) != null) {
                deliver(intent);
                busy = true;
            }
            // idle() on a worker looper also waits for the message it is running now.
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                if (looper != Looper.getMainLooper() && looper.getThread().isAlive()) {
                    busy |= !shadowOf(looper).isIdle();
                    shadowOf(looper).idle();
                }
            }
            Future<?> task;
            while ((task = tasks.poll()) != null) {
                try {
                    task.get();
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
                busy = true;
            }
            busy |= destroyStoppedServices();
            if (!busy && shadowOf(Looper.getMainLooper()).isIdle()
                    && shadowApplication.peekNextStartedService() == null && tasks.isEmpty()) {
                return;
            }
        }
        throw new IllegalStateException("the app did not settle");
    }

    /** A new Robolectric application means a new test: forget the last one's services. */
    private static void init() {
        if (application == RuntimeEnvironment.getApplication()) {
            return;
        }
        application = RuntimeEnvironment.getApplication();
        services.clear();
        lastStartIds.clear();
        tasks.clear();
        ShadowPausedAsyncTask.overrideExecutor(command -> tasks.add(taskThreads.submit(command)));
        ShadowMediaPlayer.setMediaInfoProvider(
                (DataSource source) -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        for (String[] bound : BOUND) {
            Service service = create(bound[0]);
            ComponentName component = new ComponentName(application, bound[0]);
            for (int i = 1; i < bound.length; i++) {
                Intent intent = new Intent(bound[i]).setComponent(component);
                shadowOf(application).setComponentNameAndServiceForBindServiceForIntent(
                        intent, component, service.onBind(intent));
            }
        }
    }

    private static Service create(String className) {
        Service service = services.get(className);
        if (service == null) {
            try {
                service = Robolectric.setupService(
                        Class.forName(className).asSubclass(Service.class));
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            services.put(className, service);
        }
        return service;
    }

    private static void deliver(Intent intent) {
        String className = intent.getComponent().getClassName();
        Service service = create(className);
        lastStartIds.put(className, ++startId);
        service.onStartCommand(intent, 0, startId);
    }

    /** A service that stopped itself after its last start and that nothing binds is destroyed. */
    private static boolean destroyStoppedServices() {
        boolean destroyed = false;
        for (Map.Entry<String, Service> entry : new HashMap<>(services).entrySet()) {
            if (isBound(entry.getKey())) {
                continue;
            }
            Service service = entry.getValue();
            Integer lastStart = lastStartIds.get(entry.getKey());
            if (shadowOf(service).isStoppedBySelf() && lastStart != null
                    && (shadowOf(service).getStopSelfId() == lastStart
                    || shadowOf(service).getStopSelfId() == 0)) {
                service.onDestroy();
                services.remove(entry.getKey());
                destroyed = true;
            }
        }
        return destroyed;
    }

    private static boolean isBound(String className) {
        for (String[] bound : BOUND) {
            if (bound[0].equals(className)) {
                return true;
            }
        }
        return false;
    }
}
