/*
 * Drives the AudioCacheService cache jobs under Robolectric, with a JDK HttpServer on a free local
 * port. The server serves a 20000-byte track and an HTML page. Each test registers a
 * LocalBroadcastManager receiver for the cache and loader broadcasts and calls onStartCommand on
 * the service directly. It then runs the worker service that was started (FileDownloader,
 * AudioCacheLoader or AudioCacheSaver) on the test thread through onHandleIntent, idling the main
 * looper so that posted broadcasts arrive. The assertions check the newest broadcast, the stored
 * bytes, the item state, whether foreground was stopped, and the static map registry.
 */
package com.ixdelin.laguddydoresfullalbum;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;

import com.ixdelin.laguddydoresfullalbum.CacheItem.CacheItemState;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** The cache jobs through AudioCacheService, with a local HTTP server for the remote tracks. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    /**
     * Prefix shared by every action, broadcast and extra name the service uses.
     */
    private static final String P = "com.ixdelin.laguddydoresfullalbum.";
    /**
     * Filled with a repeating pattern of period 251, so a dropped or shifted chunk changes the
     * bytes and the array comparison fails.
     */
    private static final byte[] TRACK = new byte[20000];
    private static HttpServer server;
    private static String base;

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every broadcast in arrival order; lastAction reads only the newest one.
     */
    private final List<Intent> received = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            received.add(intent);
        }
    };
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;

    @BeforeClass
    public static void startServer() throws Exception {
        for (int i = 0; i < TRACK.length; i++) {
            TRACK[i] = (byte) (i % 251);
        }
        // Port 0 lets the system choose a free port, and base is built from the port actually
        // bound.
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        serve("/audio/track3.ogg", "audio/ogg", TRACK);
        serve("/index.html", "text/html; charset=utf-8", "<html></html>".getBytes("UTF-8"));
        server.start();
        base = "http://localhost:" + server.getAddress().getPort();
    }

    private static void serve(String path, String type, byte[] body) {
        server.createContext(path, exchange -> {
            exchange.getResponseHeaders().set("Content-Type", type);
            // The body length is given up front, so each response carries a fixed Content-Length.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
    }

    @AfterClass
    public static void stopServer() {
        server.stop(0);
    }

    @Before
    public void setUp() {
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {"AudioCache.broadcast.DOWNLOADED", "AudioCache.broadcast.ALREADY_IN_CACHE",
                "AudioCache.broadcast.ERROR", "AudioCacheLoader.broadcast.LOADED",
                "AudioCacheLoader.broadcast.FILE_NOT_FOUND", "AudioCacheLoader.broadcast.ERROR"}) {
            filter.addAction(P + action);
        }
        // An intent's categories must all appear in the filter, so adding DEFAULT lets broadcasts
        // that carry CATEGORY_DEFAULT still match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        // the registry is static, so it outlives a test
        AudioCacheService.registerMap("audio_cache.dat", null);
        // Only create() is run; commands go through command(), which calls onStartCommand itself
        // with start id 1.
        controller = Robolectric.buildService(AudioCacheService.class).create();
        service = controller.get();
    }

    @After
    public void tearDown() {
        // LocalBroadcastManager is static too: a service left registered would answer later tests
        controller.destroy();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
    }

    /**
     * The intent carries the action and the source URL extra and names the service class
     * explicitly; idling afterwards delivers any broadcast the service posted.
     */
    private void command(String action, String url) {
        service.onStartCommand(new Intent(P + "AudioCache.action." + action, null, app, AudioCacheService.class)
                .putExtra(P + "extra.FROM_URI", url), 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the next started service of the type, as its worker thread would. */
    private void run(Class<?> type) {
        // Started services of other types are taken off the queue and dropped until one of the
        // requested class is found.
        Intent next = shadowOf(app).getNextStartedService();
        while (next != null && !next.getComponent().getClassName().equals(type.getName())) {
            next = shadowOf(app).getNextStartedService();
        }
        assertNotNull(type.getSimpleName() + " started", next);
        if (type == FileDownloader.class) {
            Robolectric.buildService(FileDownloader.class, next).create().get().onHandleIntent(next);
        } else if (type == AudioCacheLoader.class) {
            Robolectric.buildService(AudioCacheLoader.class, next).create().get().onHandleIntent(next);
        } else {
            Robolectric.buildService(AudioCacheSaver.class, next).create().get().onHandleIntent(next);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String lastAction() {
        return received.isEmpty() ? null : received.get(received.size() - 1).getAction();
    }

    /**
     * Polls up to 500 times, sleeping 10 ms each time (about 5 seconds in all), and idles the
     * looper each round. It is meant for work that finishes off the test thread, and the final
     * assertion fails the test if the condition never held.
     */
    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    /**
     * Sends one download command for the served track and runs the FileDownloader it starts, so
     * the item is cached before the caller's checks.
     */
    private String download() {
        String url = base + "/audio/track3.ogg";
        command("DOWNLOAD", url);
        run(FileDownloader.class);
        return url;
    }

    @Test
    public void downloadStoresTheTrackInTheCache() throws Exception {
        String url = download();

        assertEquals(P + "AudioCache.broadcast.DOWNLOADED", lastAction());
        File file = new File(service.getItemPath(url));
        // The stored file must sit in an audio_cache folder inside the no-backup files directory.
        assertEquals(new File(ContextCompat.getNoBackupFilesDir(app), "audio_cache"), file.getParentFile());
        assertArrayEquals(TRACK, Files.readAllBytes(file.toPath()));
        assertTrue(service.isItemInCache(url));
        assertEquals(CacheItemState.DOWNLOADED, service.getItem(url).state);
        assertTrue(shadowOf(service).isForegroundStopped());
        // gathered before any cache was current, the record survives the first setCurrentCache
        service.setCurrentCache("audio_cache.dat");
        assertTrue(AudioCacheService.getRegisteredMap("audio_cache.dat").isCached(url));
    }

    @Test
    public void secondRequestIsAlreadyInCacheWithNoNotification() {
        String url = download();
        received.clear();

        command("DOWNLOAD", url);

        assertEquals(P + "AudioCache.broadcast.ALREADY_IN_CACHE", lastAction());
        // A cached URL starts no downloader and posts no download notification.
        assertNull(shadowOf(app).getNextStartedService());
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNull(shadowOf(nm).getNotification(R.id.audio_download_notification));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void refusedTypeAndUnreachableUrlEndInError() throws Exception {
        // Binding to port 0 and then closing the socket gives a port with nothing listening, so
        // the connection is refused.
        ServerSocket closed = new ServerSocket(0);
        closed.close();
        String unreachable = "http://localhost:" + closed.getLocalPort() + "/audio/track3.ogg";
        // The HTML page stands for a refused content type, and the closed port stands for an
        // unreachable host.
        for (String url : new String[] {base + "/index.html", unreachable}) {
            received.clear();
            command("DOWNLOAD", url);
            run(FileDownloader.class);

            assertEquals(url, P + "AudioCache.broadcast.ERROR", lastAction());
            assertEquals(CacheItemState.ERROR, service.getItem(url).state);
            assertFalse(service.isItemInCache(url));
            assertFalse(new File(service.getItemPath(url)).exists());
            // Neither the final file nor its .part companion may be left behind after a failure.
            assertFalse(new File(service.getItemPath(url) + ".part").exists());
            assertTrue(shadowOf(service).isForegroundStopped());
            String message = received.get(received.size() - 1).getStringExtra(P + "extra.FILE");
            // The reference comparison works because the loop iterates the very String object held
            // in unreachable.
            assertTrue(message, message.contains(url == unreachable ? "Connect" : "text/html"));
        }
    }

    @Test
    public void savedMapIsLoadedBack() {
        // Three URLs cover a cached file with a name, a progress value alone, and an item still
        // downloading.
        AudioCacheMap map = new AudioCacheMap(null);
        map.setFileName("http://a/1.ogg", "one.ogg");
        map.setCached("http://a/1.ogg", true);
        map.setState("http://a/1.ogg", CacheItemState.DOWNLOADED);
        map.setProgress("http://a/2.ogg", 42);
        map.setState("http://a/3.ogg", CacheItemState.DOWNLOADING);
        AudioCacheService.registerMap("round.dat", map);
        app.startService(new Intent(app, AudioCacheSaver.class).putExtra(P + "extra.FILENAME", "round.dat"));
        run(AudioCacheSaver.class);
        // Clearing the registry entry makes the loader rebuild the map from the saved file, not
        // return the object already in memory.
        AudioCacheService.registerMap("round.dat", null);

        app.startService(new Intent(app, AudioCacheLoader.class).putExtra(P + "extra.FILENAME", "round.dat"));
        run(AudioCacheLoader.class);

        assertEquals(P + "AudioCacheLoader.broadcast.LOADED", lastAction());
        AudioCacheMap loaded = AudioCacheService.getRegisteredMap("round.dat");
        CacheItem one = loaded.getItem("http://a/1.ogg");
        assertEquals("one.ogg", one.fileName);
        assertTrue(one.cached);
        assertEquals(CacheItemState.DOWNLOADED, one.state);
        assertEquals(42, loaded.getItem("http://a/2.ogg").progress);
        // no download outlives its process
        assertEquals(CacheItemState.QUEUED, loaded.getState("http://a/3.ogg"));
    }

    @Test
    public void badOrMissingMapFileIsReported() throws Exception {
        // Four bytes the loader cannot read as a saved map must give ERROR, and a name with no
        // file at all must give FILE_NOT_FOUND.
        FileOutputStream out = new FileOutputStream(app.getFileStreamPath("bad.dat"));
        out.write(new byte[] {0, 0, 0, 7});
        out.close();
        app.startService(new Intent(app, AudioCacheLoader.class).putExtra(P + "extra.FILENAME", "bad.dat"));
        run(AudioCacheLoader.class);
        assertEquals(P + "AudioCacheLoader.broadcast.ERROR", lastAction());

        app.startService(new Intent(app, AudioCacheLoader.class).putExtra(P + "extra.FILENAME", "none.dat"));
        run(AudioCacheLoader.class);
        assertEquals(P + "AudioCacheLoader.broadcast.FILE_NOT_FOUND", lastAction());
    }

    @Test
    public void mergeOfScreenCacheKeepsBothSetsOfEntries() throws Exception {
        // Making a cache current starts an AudioCacheLoader, which is run here so its queued start
        // does not get in the way of the merge run below.
        service.setCurrentCache("audio_cache.dat");
        run(AudioCacheLoader.class);
        service.setItemState("http://a/current.ogg", CacheItemState.QUEUED);
        // a playing mark without a file must not wipe the screen cache's downloaded record
        service.setItemState("http://a/screen.ogg", CacheItemState.PLAYING);
        AudioCacheMap screen = new AudioCacheMap(null);
        screen.setFileName("http://a/screen.ogg", "screen.ogg");
        screen.setCached("http://a/screen.ogg", true);
        // The screen map is written straight to a file with the static writer, and that write must
        // succeed before the merge is requested.
        assertTrue(AudioCacheSaver.write(app, "Audio578923_cache.dat", screen));

        // The merge is carried out by an AudioCacheLoader started for the screen cache file, which
        // run() then executes.
        service.requestMerge("Audio578923_cache.dat");
        run(AudioCacheLoader.class);

        AudioCacheMap current = AudioCacheService.getRegisteredMap("audio_cache.dat");
        assertEquals(CacheItemState.QUEUED, current.getState("http://a/current.ogg"));
        // The merged item keeps the current map's PLAYING state while taking the screen map's
        // cached flag and file name.
        assertEquals(CacheItemState.PLAYING, current.getState("http://a/screen.ogg"));
        assertTrue(current.isCached("http://a/screen.ogg"));
        assertTrue(service.isItemInCache("http://a/screen.ogg"));
        // The merged screen file is removed after the merge, off the test thread, so the test
        // polls for that.
        await(() -> !app.getFileStreamPath("Audio578923_cache.dat").exists());
    }
}
