/*
 * Drives AudioService the way a screen does, by sending it intents through onStartCommand, and
 * records the state and error broadcasts it sends over LocalBroadcastManager. setUp registers the
 * receiver before it creates the service, so no early broadcast is lost. Each test hands over a
 * playlist with setPlaylist before its first command. command then runs the main looper, so
 * prepare and start callbacks have landed before the asserts. Later looper time is advanced with
 * idleFor, which lets the 3 s tracks reach completion.
 */
package com.ixdelin.laguddydoresfullalbum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Playing a screen's asset tracks through AudioService, as the screens command it. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    /**
     * Every action, extra and broadcast name is built on this prefix; a mismatch makes the
     * receiver hear nothing, and the asserts then fail on empty lists.
     */
    private static final String P = "com.ixdelin.laguddydoresfullalbum.";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Holds each STATE extra in arrival order; command clears it before every command, while
     * errors is never cleared and gathers over the whole test.
     */
    private final List<String> states = new ArrayList<>();
    private final List<String> errors = new ArrayList<>();
    private AudioService service;

    @Before
    public void setUp() {
        // the host's part: every source is a 3 s track that prepares at once
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        IntentFilter filter = new IntentFilter(P + "broadcast.STATE_CHANGED");
        filter.addAction(P + "broadcast.ERROR");
        // An intent category that the filter lacks makes the match fail, so broadcasts that carry
        // the default category need it here.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Any received broadcast without a STATE extra counts as an error, and its message
                // is recorded, or null if it has none.
                if (intent.hasExtra(P + "extra.STATE")) {
                    states.add(intent.getStringExtra(P + "extra.STATE"));
                } else {
                    errors.add(intent.getStringExtra(P + "extra.ERROR_MESSAGE"));
                }
            }
        }, filter);
        // Created only after the receiver is registered, so broadcasts sent from onCreate are
        // heard too.
        service = Robolectric.buildService(AudioService.class).create().get();
    }

    /** The screen's own playlist; its podcast entry is skipped when no feed can be read. */
    private Playlist screenPlaylist() {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
        expander.path = "Audio578923/playlist_1019090_823661_578923";
        return expander.addTracks(app, R.array.Audio578923_track_files, R.array.Audio578923_track_titles,
                R.array.Audio578923_track_descriptions, R.array.Audio578923_track_types).build();
    }

    /**
     * Every command uses flags 0 and start id 1; an index of -1 is how the tests send no track
     * index.
     */
    private void command(String action, int index) {
        states.clear();
        service.onStartCommand(new Intent(action, null, app, AudioService.class)
                .putExtra(P + "extra.TRACK_INDEX", index).putExtra(P + "extra.PLAYER_TYPE", 0), 0, 1);
        // Runs what the service posted, so the states of this command are in the list when command
        // returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aFinishedTrackGoesOnByTheRepeatMode() {
        Playlist playlist = screenPlaylist();
        service.setPlaylist(playlist);
        command(service.getPlayAction(), 1);
        // With 3 s tracks, 4 s after starting index 1 that track has completed and the default
        // mode has moved on to index 2, whose title is "Track 3".
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertEquals("Track 3", service.getNowPlayingText());

        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        // Index 2 completes about 2 s into this wait; ONE_TRACK replays it instead of leaving the
        // end of the list, so the index stays 2 and the player keeps playing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertEquals(2, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());
    }

    @Test
    public void playWithoutAnIndexStartsAnotherAlbumRatherThanResumingThePausedOne() {
        service.setPlaylist(screenPlaylist());
        command(service.getPlayAction(), 1);
        command(service.getPauseAction(), -1);

        // another album's screen, never played, hands over its playlist and presses Play
        service.setPlaylist(new Playlist.PlaylistExpander("Audio578930/p", null).addTracks(new String[] {"track1.ogg"},
                new String[] {"Other album"}, new String[] {""}, new String[] {"asset"}).build());
        // Play with no index after a new playlist starts that playlist's item instead of resuming
        // the paused one.
        command(service.getPlayAction(), -1);

        assertEquals("Other album", service.getCurrentItem().title);
        assertTrue(service.isPlaying());
    }

    @Test
    public void anAssetThatCannotBeOpenedStopsWithAnError() {
        // No asset of this name is packaged, so opening it fails during the Play command.
        service.setPlaylist(new Playlist.PlaylistExpander("Audio578923/p", null).addTracks(new String[] {"none.ogg"},
                new String[] {"Missing"}, new String[] {""}, new String[] {"asset"}).build());
        command(service.getPlayAction(), 0);
        // Only the last state is checked, since others may come before the stop.
        assertEquals("Stopped", states.get(states.size() - 1));
        assertEquals(Arrays.asList("Could not play Missing"), errors);
        assertTrue(service.isStopped());
    }
}
