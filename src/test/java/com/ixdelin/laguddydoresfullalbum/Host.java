/*
 * Builds one Robolectric environment for tests that run whole screens. It starts MediaServer,
 * fixes what ShadowMediaPlayer reports for any source, and creates and binds AudioService and
 * AudioCacheService. After that it stands in for Android's dispatch of started services: the
 * shadow application queues each intent a screen starts, await hands these one at a time to
 * deliver and onStartCommand, and it destroys each IntentService once stopSelf names its last
 * start. close destroys every service still held in running and belongs at the end of a test.
 */
package com.ixdelin.laguddydoresfullalbum;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.net.BindException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * The host's part under Robolectric, for the screen tests and the start command: the stand-in
 * media server, the media that the platform's player finds in the sources, and the services a
 * screen starts and binds, run as Android runs them.
 */
final class Host {

    static final String P = "com.ixdelin.laguddydoresfullalbum.";

    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every delivered action in order; its size after each add is the start id, so ids begin at 1
     * and rise by one per delivery across all services.
     */
    final List<String> started = new ArrayList<>();
    final AudioService player;
    final AudioCacheService cache;
    /**
     * Keyed by class name, which is what deliver reads from a started intent's component to find
     * or create its target.
     */
    private final Map<String, Service> running = new HashMap<>();
    /**
     * Start id of each service's latest delivery, which workersStopped compares with the id the
     * service last passed to stopSelf.
     */
    private final Map<String, Integer> lastStart = new HashMap<>();
    /**
     * FilterComparison compares action, data, type, component and categories but not extras, so a
     * started intent matches a bind intent even when its extras differ.
     */
    private final List<Intent.FilterComparison> binds = new ArrayList<>();

    Host() throws Exception {
        // started in the sandbox, once (start is idempotent); the shipped arrays name port 8765,
        // which another run on this machine may hold for a while
        for (int i = 0; ; i++) {
            try {
                MediaServer.start(8765);
                break;
            } catch (BindException busy) {
                // Retries every 500 ms for 121 attempts, about a minute, then rethrows the last
                // BindException.
                if (i == 120) {
                    throw busy;
                }
                Thread.sleep(500);
            }
        }
        // what the platform's media code finds in the sources (3 s each); an asset's descriptor is
        // known by its offset in the package, so tags can be registered for it
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        // Each asset descriptor becomes a data source key made from its offset, e.g. "asset@4096",
        // which is how tags can be attached to one asset.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AudioCacheService.registerMap("audio_cache.dat", null);
        // Bound with a START action intent, so any later started intent equal to it is treated as
        // the bind and dropped by deliver.
        player = bound(AudioService.class, new Intent(P + "audio.action.START", null, app, AudioService.class));
        cache = bound(AudioCacheService.class, new Intent(app, AudioCacheService.class));
    }

    void close() {
        for (Service service : running.values()) {
            service.onDestroy();
        }
    }

    private <T extends Service> T bound(Class<T> type, Intent bind) {
        // Only created here; onStartCommand is never called for the bind itself.
        T service = Robolectric.buildService(type, bind).create().get();
        running.put(type.getName(), service);
        binds.add(new Intent.FilterComparison(bind));
        // Makes a bindService call with an equal intent connect to this instance and receive the
        // binder that onBind returned.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, new ComponentName(app, type),
                service.onBind(bind));
        return service;
    }

    /**
     * Delivers a started intent to its service through onStartCommand, as Android does: to the
     * running one, or to a new IntentService, whose worker thread then runs it.
     */
    private void deliver(Intent intent) throws Exception {
        // The bound services were already created in the constructor, so an intent matching a bind
        // is neither recorded nor delivered.
        if (binds.contains(new Intent.FilterComparison(intent))) {
            return;
        }
        started.add(intent.getAction());
        String name = intent.getComponent().getClassName();
        // A service that is not running yet is built with the intent that starts it and created
        // once; later intents for it reach the same instance.
        if (!running.containsKey(name)) {
            running.put(name, Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent)
                    .create().get());
        }
        lastStart.put(name, started.size());
        running.get(name).onStartCommand(intent, 0, started.size());
    }

    /** Destroys each IntentService stopped by itself after its last start, as Android does; true when none runs. */
    private boolean workersStopped() {
        boolean stopped = true;
        for (Iterator<Map.Entry<String, Service>> i = running.entrySet().iterator(); i.hasNext(); ) {
            Map.Entry<String, Service> service = i.next();
            if (service.getValue() instanceof IntentService) {
                // E.g. a worker that got starts 3 and 5 has lastStart 5: stopSelf(3) keeps it
                // running, stopSelf(5) destroys it and drops it from running.
                if (shadowOf(service.getValue()).getStopSelfId() == lastStart.get(service.getKey())) {
                    service.getValue().onDestroy();
                    // Removing through the iterator keeps the loop over running valid.
                    i.remove();
                } else {
                    stopped = false;
                }
            }
        }
        return stopped;
    }

    /** Runs the main looper, the started services and their worker threads until these are done and done holds. */
    void await(BooleanSupplier done) throws Exception {
        // 1500 rounds with a 10 ms sleep whenever nothing is ready give at least about 15 s before
        // the test fails.
        for (int i = 0; i < 1500; i++) {
            // stopped before the looper runs, so what the workers sent has arrived
            boolean stopped = workersStopped();
            shadowOf(Looper.getMainLooper()).idle();
            // Only one queued intent is delivered per round, so the looper runs between
            // consecutive deliveries.
            Intent next = shadowOf(app).getNextStartedService();
            if (next != null) {
                deliver(next);
            } else if (stopped && done.getAsBoolean()) {
                return;
            } else {
                Thread.sleep(10);
            }
        }
        fail("timed out");
    }
}
