/*
 * Runs each screen's PlaylistManager IntentService, found by name as P + screen +
 * "_PlaylistManager", synchronously on the test thread. run builds the service for one intent,
 * calls handleIntent, idles the main looper so local broadcasts arrive, and returns the first
 * broadcast received. One receiver hears the five result broadcasts of all three screens. The
 * template a manager works from is static state set through setCurrentPlaylist. That state
 * outlives a test, so each test sets or clears it before the intent that reads it.
 */
package com.ixdelin.laguddydoresfullalbum;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * A screen's playlist through its manager: a stale or broken file, EXPAND without a template, a
 * cancel before EXPAND, and the expanded playlist handed to the player.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    private static final String P = "com.ixdelin.laguddydoresfullalbum.";
    /**
     * Prefix of the managers' extras, distinct from the P + "extra." names that AudioService
     * reads.
     */
    private static final String EXTRA = P + "PlaylistManager.extra.";
    private static final String[] SCREENS = {"Audio578923", "Audio578940", "Audio578965"};

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> received = new ArrayList<>();

    @Before
    public void listen() {
        IntentFilter filter = new IntentFilter();
        for (String screen : SCREENS) {
            // Result actions carry the screen's name, so each screen's five broadcasts need their
            // own entries.
            for (String b : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
                filter.addAction(P + screen + ".PlaylistManager.broadcast." + b);
            }
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
    }

    /**
     * Reflection lets one test reach every screen's class; Class.forName throws
     * ClassNotFoundException for a screen that has no manager.
     */
    private static Class<? extends IntentService> manager(String screen) throws Exception {
        return Class.forName(P + screen + "_PlaylistManager").asSubclass(IntentService.class);
    }

    /** The screen's template of the playlist, as the manager's current one. */
    private static void setTemplate(String screen, String id) throws Exception {
        Playlist.PlaylistExpander template = new Playlist.PlaylistExpander(RuntimeEnvironment.getApplication());
        template.path = id;
        // The target of invoke is null because setCurrentPlaylist is static.
        manager(screen).getDeclaredMethod("setCurrentPlaylist", Playlist.class).invoke(null, template.build());
    }

    private Intent intent(String screen, String action) throws Exception {
        // Each screen reads and writes its own file in the files directory, so the screens never
        // share one.
        return new Intent(P + screen + ".PlaylistManager.action." + action, null, app, manager(screen))
                .putExtra(EXTRA + "FILENAME", screen + "_playlist.json");
    }

    private Intent load(String screen, long maxAge) throws Exception {
        Intent intent = intent(screen, "LOAD");
        // A negative maxAge leaves the extra out so the manager's default applies, while 0 is sent
        // as given.
        if (maxAge >= 0) {
            intent.putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
        }
        return run(intent);
    }

    private Intent run(Intent intent) throws Exception {
        received.clear();
        // handleIntent runs the intent the controller was built with on the test thread, with no
        // worker thread involved.
        Robolectric.buildIntentService(Class.forName(intent.getComponent().getClassName()).asSubclass(IntentService.class),
                intent).create().handleIntent();
        shadowOf(Looper.getMainLooper()).idle();
        // get(0) throws when nothing was broadcast, so a manager that stays silent fails the test
        // here.
        return received.get(0);
    }

    private static String name(Intent broadcast) {
        // E.g. "...Audio578923.PlaylistManager.broadcast.PLAYLIST_SAVED" gives "PLAYLIST_SAVED".
        return broadcast.getAction().substring(broadcast.getAction().indexOf(".broadcast.") + ".broadcast.".length());
    }

    @Test
    public void aSavedPlaylistPastTheMaxAgeIsStale() throws Exception {
        setTemplate("Audio578923", "Audio578923/playlist_1019090_823661_578923");
        // SAVE writes the template to the screen's file, so the stale case starts from a real
        // saved playlist.
        assertEquals("PLAYLIST_SAVED", name(run(intent("Audio578923", "SAVE"))));

        // saved a day and an hour ago: past the default max age (24 h); max age 0 takes any age
        File file = new File(app.getFilesDir(), "Audio578923_playlist.json");
        JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        // Puts the saved time 90,000,000 ms in the past.
        json.put("timestamp", System.currentTimeMillis() - 25 * 3600 * 1000L);
        Files.write(file.toPath(), json.toString().getBytes(StandardCharsets.UTF_8));
        Intent stale = load("Audio578923", -1);
        assertEquals("PLAYLIST_NOT_LOADED", name(stale));
        assertEquals("STALE", stale.getStringExtra(EXTRA + "STATUS"));
        assertEquals("PLAYLIST_LOADED", name(load("Audio578923", 0)));
    }

    @Test
    public void aFileThatIsNoJsonFailsTheLoadWithoutThrowing() throws Exception {
        for (String screen : new String[] {"Audio578923", "Audio578940"}) {
            // Overwrites whatever file an earlier test left for this screen.
            Files.write(new File(app.getFilesDir(), screen + "_playlist.json").toPath(), "not json".getBytes(StandardCharsets.UTF_8));
            Intent result = load(screen, -1);
            assertEquals("PLAYLIST_NOT_LOADED", name(result));
            // no load runs on: the status is an error, not LOADING
            assertEquals(screen, "ERROR_LOADING", result.getStringExtra(EXTRA + "STATUS"));
        }
    }

    @Test
    public void expandWithoutATemplateIsAnError() throws Exception {
        // Clears the static template directly, so EXPAND has nothing to expand.
        Audio578923_PlaylistManager.setCurrentPlaylist(null);
        Intent result = run(intent("Audio578923", "EXPAND"));
        assertEquals("ERROR", name(result));
        assertEquals("ERROR_EXPANDING", result.getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void aCancelBeforeTheExpandIsReportedOnce() throws Exception {
        for (String screen : SCREENS) {
            setTemplate(screen, screen + "/playlist");
            IntentServiceController<? extends IntentService> controller =
                    Robolectric.buildIntentService(manager(screen), intent(screen, "EXPAND")).create();
            received.clear();
            // CANCEL arrives through onStartCommand before the EXPAND from the controller's intent
            // runs in handleIntent, so the expand starts out already cancelled.
            controller.get().onStartCommand(intent(screen, "CANCEL"), 0, 1);
            controller.handleIntent();
            shadowOf(Looper.getMainLooper()).idle();
            // Exactly one broadcast is allowed; the screen name in the message tells which manager
            // failed.
            assertEquals(screen, 1, received.size());
            assertEquals("CANCELLED_EXPANDING", received.get(0).getStringExtra(EXTRA + "STATUS"));
        }
    }

    @Test
    public void theExpandedPlaylistIsTheOneThePlayerTakes() throws Exception {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        for (String screen : new String[] {"Audio578940", "Audio578965"}) {
            setTemplate(screen, screen + "/expanded");
            Intent expand = intent(screen, "EXPAND");
            // Pairs each extra name with its array suffix, e.g. FILES with
            // "Audio578940_track_files"; getIdentifier gives 0 when a screen has no such array.
            for (String[] array : new String[][] {{"FILES", "files"}, {"TITLES", "titles"},
                    {"DESCRIPTIONS", "descriptions"}, {"TRACK_TYPES", "types"}}) {
                expand.putExtra(EXTRA + array[0] + "_RES_ID", app.getResources().getIdentifier(
                        screen + "_track_" + array[1], "array", app.getPackageName()));
            }
            assertEquals("PLAYLIST_EXPANDED", name(run(expand)));

            // a PLAY that names the playlist, as after a download
            AudioService player = Robolectric.buildService(AudioService.class).create().get();
            player.onStartCommand(new Intent(player.getPlayAction(), null, app, AudioService.class)
                    .putExtra(P + "extra.TRACK_INDEX", 0).putExtra(P + "extra.PLAYER_TYPE", 0)
                    .putExtra(P + "extra.PLAYLIST_ID", screen + "/expanded"), 0, 1);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(screen, "Track 1", player.getCurrentItem().title);
            player.onDestroy();
        }
    }
}
