/*
 * Plays one track at a time from a held Playlist through a single MediaPlayer. The source is an
 * app asset, or a cached file when the registered "audio_cache.dat" map has it on disk, or else
 * the network uri. onStartCommand turns commands into play, playIndex and startTrack. A PLAY for a
 * playlist that is not held either takes one a manager published, or sends the manager's load
 * PendingIntent and waits for its broadcast. The prepared, completion and error listeners carry
 * playback on from there. Every state change goes through setState, which mirrors the state into
 * the playlist, broadcasts it and refreshes the notification. The static instance and
 * loadedPlaylist let manager worker threads reach the service; the resumed play is posted to the
 * main looper.
 */
package com.ixdelin.laguddydoresfullalbum;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * The player: one MediaPlayer driven by started commands (PLAY, PAUSE, STOP, PREVIOUS, NEXT),
 * bound by the screens, reporting its state through local broadcasts. While it plays it runs in
 * the foreground with a media notification.
 */
public class AudioService extends Service {

    /**
     * Preparing covers both a MediaPlayer preparing and a PLAY waiting for its playlist. The names
     * go out as the STATE extra.
     */
    public enum PlayerState { Preparing, Playing, Paused, Stopped }

    /**
     * Screens get these through the getAction methods; onStartCommand matches them exactly.
     */
    private static final String ACTION_PLAY = "com.ixdelin.laguddydoresfullalbum.audio.action.PLAY";
    private static final String ACTION_PAUSE = "com.ixdelin.laguddydoresfullalbum.audio.action.PAUSE";
    private static final String ACTION_STOP = "com.ixdelin.laguddydoresfullalbum.audio.action.STOP";
    private static final String ACTION_PREVIOUS = "com.ixdelin.laguddydoresfullalbum.audio.action.PREVIOUS";
    private static final String ACTION_NEXT = "com.ixdelin.laguddydoresfullalbum.audio.action.NEXT";

    private static final String EXTRA_TRACK_INDEX = "com.ixdelin.laguddydoresfullalbum.extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = "com.ixdelin.laguddydoresfullalbum.extra.PLAYER_TYPE";
    private static final String EXTRA_PLAYLIST_ID = "com.ixdelin.laguddydoresfullalbum.extra.PLAYLIST_ID";
    private static final String EXTRA_PLAYLIST_MANAGER_PREFIX = "com.ixdelin.laguddydoresfullalbum.extra.PLAYLIST_MANAGER_PREFIX";
    private static final String EXTRA_TITLE = "com.ixdelin.laguddydoresfullalbum.extra.TITLE";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.ixdelin.laguddydoresfullalbum.extra.PLAYLIST_LOAD_INTENT";
    /**
     * Read from the manager's PLAYLIST_LOADED broadcast, not from a PLAY intent: it names the
     * playlist that was just loaded.
     */
    private static final String EXTRA_MANAGER_PLAYLIST_ID = "com.ixdelin.laguddydoresfullalbum.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Created in onCreate on O and later; NotificationCompat ignores the channel on older
     * versions.
     */
    private static final String CHANNEL_ID = "audio_player";

    /**
     * Set in onCreate and cleared in onDestroy, so the playlist hooks can reach the service.
     */
    private static volatile AudioService instance;
    /**
     * The playlist a manager loaded or expanded last, kept for a PLAY that waits for its playlist.
     */
    private static volatile Playlist loadedPlaylist;

    /**
     * The position (ms) at which the next track that starts begins; consumed when it starts.
     */
    public int resumePosition;

    private boolean keepPosition = true;
    /**
     * Set by a PAUSE that arrives while Preparing. onPrepared, startTrack and toStopped clear it.
     */
    private boolean pauseWhenPrepared;
    /**
     * True only when startTrack fell back to the network uri; each startTrack resets it.
     */
    private boolean streaming;
    /**
     * Kept from the last PLAY that carried PLAYER_TYPE and sent with every STATE_CHANGED.
     */
    private int playerType;
    /**
     * Only the fallback that getRepeatMode reports while no playlist is held.
     */
    private Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
    private PlayerState state = PlayerState.Stopped;
    private Playlist playlist;
    private AudioItem currentItem;
    /**
     * Created once in onCreate and reused through reset for every track; released only in
     * onDestroy.
     */
    private MediaPlayer mediaPlayer;

    private NotificationManager notificationManager;
    /**
     * Taken once per service instance and used for startForeground, notify and cancel alike.
     */
    private int notificationId;
    private LocalBroadcastManager broadcastManager;

    // A PLAY waiting for its playlist to be loaded by a manager
    private String pendingPlaylistId;
    private int pendingIndex;
    private String pendingTitle;
    /**
     * Registered only while pendingPlaylistId is non-null; endWait unregisters it.
     */
    private BroadcastReceiver pendingReceiver;

    private final MediaPlayer.OnPreparedListener preparedListener = new MediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(MediaPlayer mp) {
            // The seek is applied only when positive, then zeroed, so the next track starts at 0
            // unless something sets it again.
            if (resumePosition > 0) {
                mp.seekTo(resumePosition);
            }
            resumePosition = 0;
            keepPosition = true;
            // The prepared track stays at its position, Paused, ready for a later PLAY with a
            // negative index to start it.
            if (pauseWhenPrepared) {
                pauseWhenPrepared = false;
                setState(PlayerState.Paused);
            } else {
                mp.start();
                setState(PlayerState.Playing);
                // The text was already sent by startTrack, and it is sent again now that the track
                // has really started.
                broadcastNowPlayingText();
            }
        }
    };

    private final MediaPlayer.OnCompletionListener completionListener = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mp) {
            // ONE_TRACK stays on the track; OFF ends on the last one, which stays current.
            if (playlist != null && playlist.moveToNext(Playlist.AdvanceReason.COMPLETED)) {
                startTrack(playlist.getCurrentItem());
            } else {
                // toStopped clears currentItem but leaves the playlist and its current index in
                // place.
                toStopped();
            }
        }
    };

    private final MediaPlayer.OnErrorListener errorListener = new MediaPlayer.OnErrorListener() {
        @Override
        public boolean onError(MediaPlayer mp, int what, int extra) {
            // Returning true marks the error as handled, so MediaPlayer does not also call the
            // completion listener.
            fail(currentItem != null ? currentItem.title : "");
            return true;
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        // Published first so that onPlaylistLoaded's posted task can find this service.
        instance = this;
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        notificationId = NotificationIds.nextId();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationManager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_player_notification_channel),
                    NotificationManager.IMPORTANCE_LOW));
        }
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnPreparedListener(preparedListener);
        mediaPlayer.setOnCompletionListener(completionListener);
        mediaPlayer.setOnErrorListener(errorListener);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or an unknown action falls through every branch and does nothing.
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            // A PLAY without the extra keeps the previous player type.
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
            play(intent);
        } else if (ACTION_PAUSE.equals(action)) {
            if (state == PlayerState.Playing) {
                mediaPlayer.pause();
                setState(PlayerState.Paused);
            } else if (state == PlayerState.Preparing) {
                // A PAUSE while Stopped or Paused does nothing; during Preparing it is carried out
                // by onPrepared.
                pauseWhenPrepared = true;
            }
        } else if (ACTION_STOP.equals(action)) {
            toStopped();
            stopSelf();
        } else if (ACTION_PREVIOUS.equals(action) && playlist != null && playlist.moveToPrevious()) {
            resumePosition = 0;
            startTrack(playlist.getCurrentItem());
        } else if (ACTION_NEXT.equals(action) && playlist != null
                && playlist.moveToNext(Playlist.AdvanceReason.MANUAL)) {
            resumePosition = 0;
            startTrack(playlist.getCurrentItem());
        }
        // If the process is killed, the system does not recreate the service to redeliver a
        // command.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder<AudioService>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // The service ends when the last client unbinds and nothing is loaded. Returning true has
        // onRebind called for later binds.
        if (state == PlayerState.Stopped) {
            stopSelf();
        }
        return true;
    }

    @Override
    public void onDestroy() {
        // The wait ends before release, so no receiver stays registered after the service is gone.
        endWait();
        mediaPlayer.release();
        notificationManager.cancel(notificationId);
        // The static is cleared only while it still refers to this service.
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    /**
     * Called by a manager on its worker thread after a fresh load; a PLAY waiting for this
     * playlist then goes on. It never replaces the held playlist by itself.
     */
    public static void onPlaylistLoaded(final Playlist p) {
        if (p == null) {
            return;
        }
        // Stored even when no service exists, so a later PLAY for this id can take it without
        // loading again.
        loadedPlaylist = p;
        // The play runs on the main thread, where the commands and the player listeners also run.
        // playPending ignores the playlist unless a wait for its id is on.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AudioService service = instance;
                if (service != null) {
                    service.playPending(p);
                }
            }
        });
    }

    /**
     * Called by a manager on its worker thread with the expanded playlist, which a later request
     * for its id then takes, as after a load.
     */
    public static void onPlaylistExpanded(Playlist expanded) {
        // Nothing is posted: the playlist is used only when a later PLAY names its id.
        loadedPlaylist = expanded;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * Holds p for the next PLAY, NEXT, PREVIOUS or completion; the current track plays on.
     */
    public void setPlaylist(Playlist p) {
        if (p != null) {
            playlist = p;
            // The playlist mirrors the current state at once rather than waiting for the next
            // setState.
            p.playerState = state;
        }
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public PlayerState getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlayerState.Playing;
    }

    public boolean isPaused() {
        return state == PlayerState.Paused;
    }

    public boolean isStopped() {
        return state == PlayerState.Stopped;
    }

    /**
     * The loaded track plays from its network URL, not from an asset or a cached file.
     */
    public boolean isStreaming() {
        return isTrackLoaded() && streaming;
    }

    public boolean isTrackLoaded() {
        return state != PlayerState.Stopped && currentItem != null;
    }

    public int getCurrentPosition() {
        // -1 while Preparing or Stopped, when the player has no position to report.
        return isPrepared() ? mediaPlayer.getCurrentPosition() : -1;
    }

    /**
     * In ms; -1 when unknown (not prepared, or a live stream).
     */
    public int getDuration() {
        int duration = isPrepared() ? mediaPlayer.getDuration() : -1;
        // A player duration of 0 or less, as a live stream may report, also becomes -1.
        return duration > 0 ? duration : -1;
    }

    /**
     * The loaded track's title (its uri when untitled), the title of a PLAY waiting for its
     * playlist, or "".
     */
    public String getNowPlayingText() {
        if (isTrackLoaded()) {
            return currentItem.title.isEmpty() ? currentItem.uri : currentItem.title;
        }
        return pendingPlaylistId != null ? pendingTitle : "";
    }

    /**
     * With true (the default) a PLAY of the paused track resumes it; with false the next PLAY
     * starts from resumePosition. It returns to true once a track has started.
     */
    public void setKeepPosition(boolean keep) {
        keepPosition = keep;
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        repeatMode = mode;
        // The held playlist's mode is what completion uses; the field covers the time when none is
        // held.
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : repeatMode;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /**
     * Seeks when prepared; before that the position is kept for the start.
     */
    public void seekTo(int ms) {
        if (isPrepared()) {
            // For example, seekTo(30000) while Preparing stores 30000, and onPrepared then seeks
            // there. While Stopped the value waits for the next track to start.
            mediaPlayer.seekTo(ms);
            Intent intent = new Intent("com.ixdelin.laguddydoresfullalbum.broadcast.POSITION_CHANGED");
            intent.putExtra("com.ixdelin.laguddydoresfullalbum.extra.SEEK_POSITION", ms);
            broadcast(intent);
        } else {
            resumePosition = ms;
        }
    }

    private boolean isPrepared() {
        return state == PlayerState.Playing || state == PlayerState.Paused;
    }

    /**
     * A PLAY that names another playlist first takes the one a manager loaded, or asks the
     * manager to load it and waits (the autoplay after a download).
     */
    private void play(Intent intent) {
        // -1 when the extra is missing, which plays or resumes the current track.
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
        String id = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        // A PLAY without a playlist id, or for the held playlist, goes straight to playIndex.
        if (id != null && (playlist == null || !id.equals(playlist.id))) {
            Playlist loaded = loadedPlaylist;
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
            if (loaded != null && id.equals(loaded.id)) {
                // When neither branch applies, the index is played in whatever playlist is already
                // held.
                setPlaylist(loaded);
            } else if (loadIntent != null) {
                String title = intent.getStringExtra(EXTRA_TITLE);
                waitForPlaylist(id, index, title != null ? title : "",
                        intent.getStringExtra(EXTRA_PLAYLIST_MANAGER_PREFIX), loadIntent);
                // Playback goes on later through playPending, once the manager's playlist arrives.
                return;
            }
        }
        playIndex(index);
    }

    /**
     * A negative index resumes a paused track, or plays the current one (the first of the play
     * order when there is none). A held playlist with no current track has not paused one.
     */
    private void playIndex(int index) {
        if (index < 0) {
            // This resume path does not check keepPosition; it restarts the paused player where it
            // stopped.
            if (state == PlayerState.Paused && playlist != null && playlist.getCurrentIndex() >= 0) {
                mediaPlayer.start();
                setState(PlayerState.Playing);
                return;
            }
            if (playlist != null && playlist.getCurrentIndex() == -1) {
                // With no current track, the playlist's own move picks the first track of its play
                // order.
                playlist.moveToNext(Playlist.AdvanceReason.MANUAL);
            }
            index = playlist != null ? playlist.getCurrentIndex() : -1;
        }
        AudioItem item = playlist != null ? playlist.getItem(index) : null;
        if (item == null) {
            // No playlist, or no item at the index, stops the player and broadcasts a generic
            // error.
            fail("");
            return;
        }
        // The index is set before starting, so the playlist follows the track on the resume path
        // too.
        playlist.setCurrentIndex(index);
        // Only the same track, while paused with keepPosition on, resumes in place; anything else
        // restarts through startTrack at resumePosition.
        if (state == PlayerState.Paused && keepPosition && item.isSameAs(currentItem)) {
            mediaPlayer.start();
            setState(PlayerState.Playing);
        } else {
            startTrack(item);
        }
    }

    private void startTrack(AudioItem item) {
        // A direct start ends any PLAY still waiting for a playlist.
        endWait();
        pauseWhenPrepared = false;
        // reset returns the player to its idle state, which setDataSource requires.
        mediaPlayer.reset();
        // currentItem is set before setState, so the broadcasts and the notification title already
        // show the new track.
        currentItem = item;
        streaming = false;
        setState(PlayerState.Preparing);
        broadcast(new Intent("com.ixdelin.laguddydoresfullalbum.broadcast.TRACK_CHANGED"));
        broadcastNowPlayingText();
        try {
            if (item.isAsset()) {
                String folder = playlist.audioFolder;
                AssetFileDescriptor fd = getAssets().openFd(
                        folder == null || folder.isEmpty() ? item.uri : folder + "/" + item.uri);
                // An asset descriptor covers part of a larger file, so the offset and length are
                // needed. The player holds its own reference, so closing it here does not stop
                // playback.
                mediaPlayer.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                fd.close();
            } else {
                AudioCacheMap map = AudioCacheService.getRegisteredMap("audio_cache.dat");
                // The cached file is used only when the map is registered, marks the uri cached
                // and the file still exists; a deleted file falls back to streaming.
                if (map != null && map.isCached(item.uri) && new File(map.getPath(item.uri)).exists()) {
                    mediaPlayer.setDataSource(map.getPath(item.uri));
                } else {
                    mediaPlayer.setDataSource(item.uri);
                    streaming = true;
                }
            }
            // It returns at once; the state stays Preparing until onPrepared or onError.
            mediaPlayer.prepareAsync();
        } catch (IOException e) {
            // An IOException from openFd or setDataSource stops the player and reports the track's
            // title.
            fail(item.title);
        }
    }

    private void toStopped() {
        endWait();
        pauseWhenPrepared = false;
        mediaPlayer.reset();
        currentItem = null;
        setState(PlayerState.Stopped);
        broadcastNowPlayingText();
    }

    private void fail(String title) {
        // The player is stopped first, so receivers see STATE_CHANGED Stopped before ERROR.
        toStopped();
        broadcast(new Intent("com.ixdelin.laguddydoresfullalbum.broadcast.ERROR")
                .putExtra("com.ixdelin.laguddydoresfullalbum.extra.ERROR_MESSAGE",
                        getString(R.string.audio_player_error, title)));
    }

    private void waitForPlaylist(String id, int index, String title, String prefix,
            PendingIntent loadIntent) {
        // currentItem is cleared so getNowPlayingText shows pendingTitle while the wait lasts.
        // endWait drops any earlier wait before the new one is stored.
        mediaPlayer.reset();
        currentItem = null;
        endWait();
        pendingPlaylistId = id;
        pendingIndex = index;
        pendingTitle = title;
        // The actions come from the manager's prefix; a prefix "p." gives
        // "p.broadcast.PLAYLIST_LOADED".
        final String loadedAction = prefix + "broadcast.PLAYLIST_LOADED";
        IntentFilter filter = new IntentFilter(loadedAction);
        filter.addAction(prefix + "broadcast.PLAYLIST_NOT_LOADED");
        filter.addAction(prefix + "broadcast.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        pendingReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // NOT_LOADED or ERROR ends the wait with an error. A LOADED for another playlist
                // id is ignored.
                if (!loadedAction.equals(intent.getAction())) {
                    fail(pendingTitle);
                } else if (pendingPlaylistId.equals(intent.getStringExtra(EXTRA_MANAGER_PLAYLIST_ID))) {
                    // This works only if the manager set loadedPlaylist through onPlaylistLoaded
                    // first. Whichever of the two arrives first plays the track; the second finds
                    // no wait and does nothing.
                    playPending(loadedPlaylist);
                }
            }
        };
        broadcastManager.registerReceiver(pendingReceiver, filter);
        // Preparing puts the service in the foreground while it waits.
        setState(PlayerState.Preparing);
        broadcastNowPlayingText();
        try {
            loadIntent.send();
        } catch (PendingIntent.CanceledException e) {
            // A cancelled load intent ends the wait at once with an error.
            fail(title);
        }
    }

    private void playPending(Playlist p) {
        if (pendingPlaylistId != null && p != null && pendingPlaylistId.equals(p.id)) {
            int index = pendingIndex;
            // endWait clears pendingPlaylistId, so the same wait cannot play twice.
            endWait();
            setPlaylist(p);
            playIndex(index);
        }
    }

    private void endWait() {
        // Calling it with no wait only clears the id.
        if (pendingReceiver != null) {
            broadcastManager.unregisterReceiver(pendingReceiver);
            pendingReceiver = null;
        }
        pendingPlaylistId = null;
    }

    private void setState(PlayerState newState) {
        state = newState;
        if (playlist != null) {
            // The held playlist always carries the same state as the service.
            playlist.playerState = newState;
        }
        broadcast(new Intent("com.ixdelin.laguddydoresfullalbum.broadcast.STATE_CHANGED")
                .putExtra("com.ixdelin.laguddydoresfullalbum.extra.STATE", newState.name())
                .putExtra(EXTRA_PLAYER_TYPE, playerType));
        updateNotification();
    }

    private void broadcastNowPlayingText() {
        broadcast(new Intent("com.ixdelin.laguddydoresfullalbum.broadcast.NOW_PLAYING_TEXT_CHANGED")
                .putExtra("com.ixdelin.laguddydoresfullalbum.extra.NOW_PLAYING_TEXT", getNowPlayingText()));
    }

    private void broadcast(Intent intent) {
        // Every broadcast is sent with CATEGORY_DEFAULT, so receivers' filters must list it to
        // match.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * In the foreground while preparing or playing; a plain notification while paused; none
     * when stopped.
     */
    private void updateNotification() {
        if (state == PlayerState.Stopped) {
            // stopForeground(true) removes a foreground notification. cancel removes the one that
            // a Paused state posted with notify.
            stopForeground(true);
            notificationManager.cancel(notificationId);
            return;
        }
        Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(getNowPlayingText())
                .setContentText(playlist != null && playlist.name != null ? playlist.name
                        : getApplicationInfo().loadLabel(getPackageManager()))
                .setOngoing(state == PlayerState.Playing)
                .setShowWhen(false)
                .setCategory(NotificationCompat.CATEGORY_TRANSPORT)
                .setContentIntent(contentIntent())
                .build();
        if (state == PlayerState.Paused) {
            // Paused leaves the foreground but keeps a notification. Preparing and Playing use
            // startForeground, which also updates the shown notification.
            stopForeground(false);
            notificationManager.notify(notificationId, notification);
        } else {
            startForeground(notificationId, notification);
        }
    }

    /**
     * Opens the playlist's screen, or the app's launch screen when that class does not load.
     * It carries no AutoPlayTrack, which would restart playback.
     */
    private PendingIntent contentIntent() {
        Intent intent = null;
        if (playlist != null && playlist.activityClassName != null) {
            try {
                // The class name is checked by loading it before it is used in an intent.
                Class.forName(playlist.activityClassName);
                intent = new Intent().setClassName(this, playlist.activityClassName);
            } catch (ClassNotFoundException e) {
                // falls back on the launch screen
            }
        }
        if (intent == null) {
            intent = getPackageManager().getLaunchIntentForPackage(getPackageName());
        }
        intent.putExtra("fromNotification", true);
        // SINGLE_TOP lets an activity already on top receive the intent instead of a new copy
        // being created.
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // With request code 0 and FLAG_UPDATE_CURRENT, intents for the same screen share one
        // PendingIntent whose extras are replaced on each update.
        return PendingIntent.getActivity(this, 0, intent, pendingIntentFlags());
    }

    private static int pendingIntentFlags() {
        return PendingIntent.FLAG_UPDATE_CURRENT
                | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0);
    }
}
