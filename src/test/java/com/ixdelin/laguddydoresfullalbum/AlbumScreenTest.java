/*
 * Runs every test once per screen class listed in screens. Each test starts a fresh Host, opens
 * the screen through Robolectric and waits until the playlist rows appear. The helpers act as a
 * user would: they lay out rows, long-press them for context menus, choose entries by group
 * number, tap controls and poll through host.await until the player, cache or views reach the
 * expected state. Context menu groups follow PlaylistAdapter: 1 to 6 come from the screen, 11 to
 * 19 from the adapter.
 */
package com.ixdelin.laguddydoresfullalbum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileInputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The jobs of an album screen, through the screen and the services it starts and binds, run over
 * every screen class. The playlist comes from the stand-in media server's podcast feed.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class AlbumScreenTest {

    /** The screens in the build; a later screen joins by adding its class here. */
    @Parameters(name = "{0}")
    public static List<Object[]> screens() {
        // Each entry becomes one run of the whole class, named after the class.
        return Arrays.asList(new Object[][] {{Audio578923.class}, {Audio578930.class}, {Audio578940.class}, {Audio578943.class}, {Audio578965.class}});
    }

    private static final String P = Host.P;

    private final Class<? extends Activity> screen;
    /**
     * player and cache come from the Host and outlive any one activity, so checks still hold after
     * the screen is recreated.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private Host host;
    private ActivityController<? extends Activity> controller;
    private Activity activity;
    private AudioService player;
    private AudioCacheService cache;

    public AlbumScreenTest(Class<? extends Activity> screen) {
        this.screen = screen;
    }

    /**
     * Runs once after every test of the class has finished.
     */
    @AfterClass
    public static void stopServer() {
        MediaServer.stop();
    }

    @Before
    public void openScreen() throws Exception {
        host = new Host();
        player = host.player;
        cache = host.cache;
        open();
    }

    @After
    public void closeScreen() {
        // The screen goes through pause, stop and destroy before the Host is closed.
        controller.pause().stop().destroy();
        host.close();
    }

    // ---- the screen as a user sees it

    private void open() throws Exception {
        // setup drives the activity through create, start, postCreate, resume and visible.
        controller = Robolectric.buildActivity(screen).setup();
        activity = controller.get();
        // The first four rows (Track 1 to Live stream) are not enough; waiting for more than four
        // ensures the feed's episodes are listed.
        host.await(() -> adapter() != null && adapter().getItemCount() > 4);
    }

    private PlaylistAdapter adapter() {
        // Looked up on each call because a recreated screen has a new RecyclerView and adapter.
        return (PlaylistAdapter) ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter();
    }

    private int position(String title) {
        for (int i = 0; i < adapter().getItemCount(); i++) {
            // The first row with the title wins; a missing title fails the test.
            if (adapter().getItem(i).title.equals(title)) {
                return i;
            }
        }
        throw new AssertionError("no row " + title);
    }

    private View row(int position) {
        RecyclerView list = activity.findViewById(R.id.recycler);
        // Robolectric does not lay out on its own, so the list is scrolled, measured and laid out
        // at 480 × 800 first; findViewHolderForAdapterPosition returns null for a row that is not
        // laid out.
        list.scrollToPosition(position);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** The row's long-press menu entry of the group, or null when the row does not offer it. */
    private MenuItem entry(int position, int group) {
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        // createContextMenu calls the row's RowHolder listener, so the menu holds both the
        // screen's entries and the adapter's.
        row(position).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                return menu.getItem(i);
            }
        }
        return null;
    }

    private void choose(int position, int group) {
        MenuItem item = entry(position, group);
        assertNotNull("row " + position + " offers group " + group, item);
        // onContextItemSelected must return true, which means the screen handled the entry.
        assertTrue(activity.onContextItemSelected(item));
    }

    private void click(int id) {
        assertTrue(activity.findViewById(id).performClick());
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private boolean shown(int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private void play(int position) throws Exception {
        // A tap goes through RowHolder.onClick to the screen; the wait ends once the player runs
        // and the pause button shows.
        assertTrue(row(position).performClick());
        host.await(() -> player.isPlaying() && shown(R.id.pause));
    }

    /** The shown track-info dialog (dialog 2), once the lookup has replaced the wait dialog. */
    private Dialog trackInfo(int position) throws Exception {
        choose(position, 6);
        host.await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }

    private static String text(Dialog dialog, int id) {
        TextView view = dialog.findViewById(id);
        // Returns null for a hidden field, so assertNull checks that the dialog hides it.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    // ---- the jobs

    @Test
    public void opensAndListsItsPlaylist() {
        // The expected title is the string named after the screen's simple class name plus
        // "_activity_title".
        String title = app.getString(app.getResources().getIdentifier(
                screen.getSimpleName() + "_activity_title", "string", app.getPackageName()));
        assertEquals(title, ((AppCompatActivity) activity).getSupportActionBar().getTitle().toString());
        String[] titles = {"Track 1", "Track 2", "Track 3", "Live stream", "Episode 2", "Episode 1"};
        assertEquals(titles.length, adapter().getItemCount());
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], ((TextView) row(i).findViewById(R.id.row_title)).getText().toString());
        }
        assertEquals("http://localhost:8765/audio/episode2.ogg", adapter().getItem(4).uri);
        // expanded from the feed and saved for the next start
        assertTrue(app.getFileStreamPath(screen.getSimpleName() + "_playlist.json").exists());
        // Before anything plays, the controls show the no_track text.
        assertEquals(app.getString(R.string.no_track), text(R.id.track_title));
    }

    @Test
    public void tappingARowPlaysItAndTheControlsShowTitleAndTime() throws Exception {
        play(0);

        assertEquals("Track 1", player.getCurrentItem().title);
        assertEquals("Track 1", text(R.id.track_title));
        // The three-second track shows as "0:03" through TimeFormat.
        assertEquals("0:03", text(R.id.time_total));
        assertFalse(shown(R.id.play));
        // Advancing the main looper by 1100 ms moves playback past one second, which is truncated
        // to "0:01".
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertEquals("0:01", text(R.id.time_current));
    }

    @Test
    public void playingShowsTheNotificationThatOpensTheScreen() throws Exception {
        play(0);

        Notification shown = shadowOf(player).getLastForegroundNotification();
        assertFalse(shadowOf(player).isForegroundStopped());
        assertEquals("Track 1", shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        // Sending the notification's content intent must reopen this same screen class with
        // fromNotification set.
        shown.contentIntent.send();
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals(screen.getName(), open.getComponent().getClassName());
        assertTrue(open.getBooleanExtra("fromNotification", false));
    }

    @Test
    public void pauseNextPreviousAndSeek() throws Exception {
        play(0);

        click(R.id.pause);
        host.await(() -> player.isPaused() && shown(R.id.play));
        click(R.id.next);
        host.await(() -> player.isPlaying() && "Track 2".equals(text(R.id.track_title)));
        click(R.id.prev);
        host.await(() -> player.isPlaying() && "Track 1".equals(text(R.id.track_title)));
        SeekBar seekBar = activity.findViewById(R.id.seekbar);
        // fromUser true makes the change count as a user seek to 2000 ms.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 2000, true);
        host.await(() -> "0:02".equals(text(R.id.time_current)));
        assertEquals(2000, player.getCurrentPosition());
    }

    @Test
    public void shuffleAndRepeatChangeModeAndAreRemembered() throws Exception {
        click(R.id.indicator_shuffle);
        // One click on each indicator moves shuffle to SHUFFLE and repeat to ONE_TRACK; the toast
        // confirms the repeat mode.
        click(R.id.indicator_repeat);

        assertEquals(app.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, player.getShuffleMode());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, player.getRepeatMode());
        controller.pause().stop().destroy();
        // The reopened screen must show both modes checked in its options menu, so they survive
        // destroy and create.
        open();
        MenuBuilder menu = new MenuBuilder(activity);
        activity.onCreateOptionsMenu(menu);
        activity.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_single).isChecked());
    }

    @Test
    public void trackInfoOfAnAssetTrackShowsItsTags() throws Exception {
        AssetFileDescriptor asset = app.getAssets().openFd(screen.getSimpleName() + "/track1.ogg");
        // The metadata is keyed by this exact descriptor, offset and length, so the lookup only
        // finds it if the screen opens the same asset under the screen's folder.
        DataSource source = DataSource.toDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
        asset.close();
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The app");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album 1");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");

        Dialog info = trackInfo(0);

        assertEquals("Track 1", text(info, R.id.title_text));
        assertEquals("The app", text(info, R.id.artist_text));
        assertEquals("Album 1", text(info, R.id.album_text));
        assertEquals("2024", text(info, R.id.year_text));
        assertEquals("A three-second test tone at 440 Hz", text(info, R.id.description_text));
        // An asset track's dialog hides the stream status field.
        assertNull(text(info, R.id.shoutcast_text));
    }

    @Test
    public void trackInfoAskedForJustBeforeARotationStillOpens() throws Exception {
        // Group 6 asks for the track info, then the activity is recreated before the lookup
        // answers.
        choose(0, 6);
        // recreated while the lookup runs; an expandable playlist is loaded again after it
        controller.recreate();
        activity = controller.get();
        // Android shows the saved wait dialog (3) again; Robolectric's activity keeps no such dialogs
        activity.showDialog(3);
        host.await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());

        assertEquals("Track 1", text(ShadowDialog.getLatestDialog(), R.id.title_text));
    }

    @Test
    public void trackInfoOfTheLiveStreamShowsItsStatus() throws Exception {
        // The live stream row's dialog shows the status read from the server's status page.
        Dialog info = trackInfo(position("Live stream"));

        assertTrue(text(info, R.id.title_text), text(info, R.id.title_text).startsWith("Live stream"));
        assertTrue(text(info, R.id.title_text).endsWith("track3"));
        String status = text(info, R.id.shoutcast_text);
        assertTrue(status, status.startsWith(app.getString(R.string.metadata_status_online)));
        // The status text starts with the online string and ends with the bitrate string for 64.
        assertTrue(status, status.endsWith(app.getString(R.string.metadata_bitrate, 64)));
        assertNull(text(info, R.id.artist_text));
    }

    @Test
    public void shareSendsTheTrackText() throws Exception {
        int position = position("Episode 2");
        AudioItem episode = adapter().getItem(position);

        // Group 4 shares the track as an ACTION_SEND text built from title, artist, album, year
        // and uri.
        choose(position, 4);

        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals(app.getString(R.string.listening_to, "Episode 2 (The media server, Test podcast, "
                + episode.year + ") " + episode.uri), sent.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void setAsRingtoneThroughThePermissionFlowSetsTheRingtone() throws Exception {
        AppOpsManager ops = app.getSystemService(AppOpsManager.class);
        // With the write-settings app op refused, the screen must ask for the grant before
        // starting the service.
        shadowOf(ops).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), app.getPackageName(),
                AppOpsManager.MODE_ERRORED);
        // Registers the provider for the "media" authority, so the service's media store insert
        // reaches MediaStoreHost.
        ShadowContentResolver.registerProviderInternal("media", new MediaStoreHost());

        // Group 1 sets the track as ringtone.
        choose(0, 1);
        // no grant to change settings yet: the prompt, then the system screen, where the user grants it
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        // The grant is switched on before the settings result returns, as when the user allows it
        // on the system screen.
        shadowOf(ops).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), app.getPackageName(),
                AppOpsManager.MODE_ALLOWED);
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_OK, null);
        // then the storage permission
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED});

        host.await(() -> RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE) != null);
        File ringtones = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_RINGTONES);
        // The file name is the cleaned title plus the extension from the asset uri.
        assertEquals("Track 1.ogg", ringtones.list()[0]);
    }

    /** The host's media store, which takes the sound's entry as a device's would. */
    public static final class MediaStoreHost extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return "audio/ogg";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Appends id 1 to whatever uri it is given, so the service always gets a non-null uri
            // back.
            return ContentUris.withAppendedId(uri, 1);
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void downloadAndDeleteTheRemoteTrackFromTheContextMenu() throws Exception {
        // Track 3 is a remote, non-live track, so the download entries apply to it.
        int position = position("Track 3");
        String uri = adapter().getItem(position).uri;
        List<String> deleted = new ArrayList<>();
        IntentFilter filter = new IntentFilter(P + "AudioCache.broadcast.DELETED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Records the FROM_URI extra of every DELETED broadcast; the filter lists
        // CATEGORY_DEFAULT, as such broadcasts carry it.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                deleted.add(intent.getStringExtra(P + "extra.FROM_URI"));
            }
        }, filter);

        // cancelled while queued, the row offers Download again
        choose(position, 12);
        // Group 13 cancels while the download is still queued; the wait ends when Download (12) is
        // offered again.
        choose(position, 13);
        host.await(() -> entry(position, 12) != null);
        assertFalse(cache.isItemInCache(uri));
        choose(position, 12);
        // scrolled into view, the row shows the track saved once the download is done
        RecyclerView list = activity.findViewById(R.id.recycler);
        list.scrollToPosition(position);
        host.await(() -> cache.isItemInCache(uri));
        // Only a bound row shows the download icon, so the scrolled-to row is read again after the
        // wait.
        ImageView status = list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.row_status);
        assertEquals(View.VISIBLE, status.getVisibility());
        assertEquals(R.drawable.ic_file_download_black_24dp, shadowOf(status.getDrawable()).getCreatedFromResId());
        File file = new File(cache.getItemPath(uri));
        assertTrue(file.exists());
        // A downloaded track no longer offers Download.
        assertNull(entry(position, 12));
        // the file removed while the screen is stopped: started again, the row offers Download again
        controller.pause().stop();
        assertTrue(file.delete());
        controller.restart().resume();
        host.await(() -> entry(position, 12) != null);
        choose(position, 12);
        host.await(() -> cache.isItemInCache(uri));
        // Group 19 deletes the download; the wait ends once the file is gone and Download is
        // offered again.
        choose(position, 19);
        host.await(() -> !file.exists() && entry(position, 12) != null);
        assertFalse(cache.isItemInCache(uri));
        // Exactly one DELETED broadcast, for this uri: the earlier cancel and the file removed
        // outside the app sent none.
        assertEquals(Arrays.asList(uri), deleted);
        // stopped, the screen saves the cache: the record on disk no longer says saved
        controller.pause().stop();
        host.await(() -> true);
        try (FileInputStream saved = new FileInputStream(app.getFileStreamPath("audio_cache.dat"))) {
            // The saved cache file, read back with AudioCacheMap.read, must no longer mark the uri
            // as cached.
            assertFalse(AudioCacheMap.read(saved).isCached(uri));
        }
    }

    @Test
    public void refreshExpandsThePlaylistAgain() throws Exception {
        AudioItem before = adapter().getItem(4);
        // Cleared so that only actions started by the refresh are seen.
        host.started.clear();

        assertTrue(shadowOf(activity).clickMenuItem(R.id.refresh));
        host.await(() -> host.started.contains(P + screen.getSimpleName() + ".PlaylistManager.action.EXPAND"));

        assertEquals(6, adapter().getItemCount());
        assertEquals(before.uri, adapter().getItem(4).uri);
        // Same uri but a new object: expanding again rebuilt the playlist's items.
        assertNotSame(before, adapter().getItem(4));
    }

    @Test
    public void theLaunchTrackPlaysOnceNotAgainWhenTheScreenIsRecreated() throws Exception {
        controller.pause().stop().destroy();
        // AutoPlayTrack is a zero-based row index, so 1 plays Track 2.
        controller = Robolectric.buildActivity(screen, new Intent(app, screen).putExtra("AutoPlayTrack", 1)).setup();
        activity = controller.get();
        host.await(() -> player.isPlaying() && "Track 2".equals(player.getCurrentItem().title));
        assertTrue(shadowOf(activity).clickMenuItem(R.id.stop));
        host.await(() -> player.isStopped());

        // The recreated screen gets the same launch intent, yet the player must stay stopped.
        controller.recreate();
        activity = controller.get();
        host.await(() -> adapter() != null && adapter().getItemCount() > 4);

        assertTrue(player.isStopped());
    }

    @Test
    public void stopAndGoToCurrentFromTheMenu() throws Exception {
        play(1);

        assertTrue(shadowOf(activity).clickMenuItem(R.id.stop));
        host.await(() -> player.isStopped() && shown(R.id.play));
        // After stop the current time resets to "0:00", and going to the current track shows the
        // no_current_track toast.
        assertEquals("0:00", text(R.id.time_current));
        assertTrue(shadowOf(activity).clickMenuItem(R.id.goto_current_track));
        assertEquals(app.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
    }
}
