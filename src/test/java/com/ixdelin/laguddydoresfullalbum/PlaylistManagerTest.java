package com.ixdelin.laguddydoresfullalbum;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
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

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** A screen's playlist through its manager: a stale or broken file, EXPAND without a template. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    private static final String PREFIX = "com.ixdelin.laguddydoresfullalbum.Audio578923.PlaylistManager.";
    private static final String EXTRA = "com.ixdelin.laguddydoresfullalbum.PlaylistManager.extra.";
    private static final String FILE = "Audio578923_playlist.json";

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> received = new ArrayList<>();

    @Before
    public void listen() {
        IntentFilter filter = new IntentFilter();
        for (String b : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(PREFIX + "broadcast." + b);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
    }

    private Intent run(String action, long maxAge) {
        Intent intent = new Intent(PREFIX + "action." + action, null, app, Audio578923_PlaylistManager.class)
                .putExtra(EXTRA + "FILENAME", FILE);
        if (maxAge >= 0) {
            intent.putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
        }
        received.clear();
        Robolectric.buildIntentService(Audio578923_PlaylistManager.class, intent).create().handleIntent();
        shadowOf(Looper.getMainLooper()).idle();
        return received.get(0);
    }

    private static String name(Intent broadcast) {
        return broadcast.getAction().substring((PREFIX + "broadcast.").length());
    }

    @Test
    public void aSavedPlaylistPastTheMaxAgeIsStale() throws Exception {
        // the screen's template of the playlist, saved
        Playlist.PlaylistExpander template = new Playlist.PlaylistExpander(app);
        template.path = "Audio578923/playlist_1019090_823661_578923";
        Audio578923_PlaylistManager.setCurrentPlaylist(template.build());
        assertEquals("PLAYLIST_SAVED", name(run("SAVE", -1)));

        // saved a day and an hour ago: past the default max age (24 h); max age 0 takes any age
        File file = new File(app.getFilesDir(), FILE);
        JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        json.put("timestamp", System.currentTimeMillis() - 25 * 3600 * 1000L);
        Files.write(file.toPath(), json.toString().getBytes(StandardCharsets.UTF_8));
        Intent stale = run("LOAD", -1);
        assertEquals("PLAYLIST_NOT_LOADED", name(stale));
        assertEquals("STALE", stale.getStringExtra(EXTRA + "STATUS"));
        assertEquals("PLAYLIST_LOADED", name(run("LOAD", 0)));
    }

    @Test
    public void aFileThatIsNoJsonFailsTheLoadWithoutThrowing() throws Exception {
        Files.write(new File(app.getFilesDir(), FILE).toPath(), "not json".getBytes(StandardCharsets.UTF_8));
        assertEquals("PLAYLIST_NOT_LOADED", name(run("LOAD", -1)));
    }

    @Test
    public void expandWithoutATemplateIsAnError() {
        Audio578923_PlaylistManager.setCurrentPlaylist(null);
        Intent result = run("EXPAND", -1);
        assertEquals("ERROR", name(result));
        assertEquals("ERROR_EXPANDING", result.getStringExtra(EXTRA + "STATUS"));
    }
}
