package com.ixdelin.laguddydoresfullalbum;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Audio578923
    extends AndromoActivity
    implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Background pass that compares each tracked playlist entry's cache record with the files on
     * disk and with the live player state, then rewrites flags and states in the cache service to
     * match. It reaches the playlist, audioService and audioCacheService through the activity
     * field without locking. Its Boolean result tells onPostExecute whether anything changed and
     * the list needs repainting.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Object> {

        /**
         * Assigned by startCacheSync after construction and before execute. doInBackground
         * dereferences it on the worker thread without a null check, so the task must not be
         * executed before this is set.
         */
        Audio578923 activity;

        @Override
        protected final Object doInBackground(Object... params) {
            // Becomes true as soon as any cache record is rewritten and is returned as the task
            // result.
            boolean modified = false;
            // With no playlist or no bound cache service nothing is examined and the result stays
            // false, so onPostExecute does not repaint.
            if ((this.activity.playlist != null) && (this.activity.audioCacheService != null)) {
                // Both settings are read once per pass. With caching off, every cached-file test
                // below counts as missing, so records flagged as cached lose their flag and
                // DOWNLOADED records drop to NONE.
                boolean caching = CacheSettings.isCacheEnabled();
                boolean autodownload = CacheSettings.isAutoDownloadEnabled();
                // There are two branches. With the player bound, stale PLAYING and STREAMING
                // markers are corrected and the current item's state is set from the player.
                // Without the player, only the flag-versus-file check runs.
                if (this.activity.audioService != null) {
                    // isCurrentPlaylist means the service holds this same playlist, whether or not
                    // audio is audible. isCurrentPlayingItem is used only together with it.
                    boolean isCurrentPlaylist = this.activity.playlist.isSamePlaylist(this.activity.audioService.getPlaylist());
                    // When the service holds some other playlist, the comparison target for
                    // isSameAs below is AudioItem.empty() rather than the player's item, and the
                    // current-item block further down is skipped anyway because isCurrentPlaylist
                    // is false.
                    AudioItem currentAudioItem = isCurrentPlaylist ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    int playlistSize = this.activity.playlist.size();
                    // The loop tests isCancelled on every step, so the cancel(true) in onStop ends
                    // the scan between items. Records already rewritten stay rewritten.
                    for (int index = 0; index < playlistSize && !isCancelled(); index++) {
                        AudioItem audioItem = this.activity.playlist.getItem(index);
                        if (audioItem != null) {
                            String url = audioItem.uri;
                            boolean isCurrentPlayingItem = audioItem.isSameAs(currentAudioItem);
                            // URLs the cache service does not track skip the reconciliation here,
                            // but they can still reach the current-item block below, which sets
                            // their state directly.
                            if (this.activity.audioCacheService.isItemTracked(url)) {
                                CacheItem cacheItem = this.activity.audioCacheService.getItem(url);
                                // A record flagged as cached whose file is gone, or any cached
                                // record while caching is off, has its flag cleared. A record
                                // whose file is still present is left unchanged and does not count
                                // as a change.
                                if (cacheItem.cached) {
                                    boolean cacheFileExists = caching &&
                                        Audio578923.isCachedFile(this.activity, url);
                                    if (!cacheFileExists) {
                                        this.activity.audioCacheService.setItemFlag(url, false);
                                        modified = true;
                                    }
                                }
                                else {
                                    // A record without the flag but in DOWNLOADED state is settled
                                    // one way or the other. If the file exists the cached flag is
                                    // set; if not, the state falls back to NONE. Either outcome
                                    // counts as a change.
                                    if (cacheItem.state == CacheItem.CacheItemState.DOWNLOADED) {
                                        boolean cacheFileExists = caching &&
                                            Audio578923.isCachedFile(this.activity, url);
                                        if (cacheFileExists)
                                            this.activity.audioCacheService.setItemFlag(url, true);
                                        else
                                            this.activity.audioCacheService.setItemState(
                                                url, CacheItem.CacheItemState.NONE);
                                        modified = true;
                                    }
                                }
                                // The state checked here is read from the CacheItem object fetched
                                // above for this URL, after the flag and state updates just made
                                // through the service.
                                CacheItem.CacheItemState cacheItemState = cacheItem.state;
                                // With auto-download on, a QUEUED entry that is remote and not
                                // live is handed to queueDownload again on every pass. Live and
                                // local entries stay queued without a request.
                                if (autodownload && (cacheItemState == CacheItem.CacheItemState.QUEUED)) {
                                    if (audioItem.isRemote() && !audioItem.type.isLive())
                                        this.activity.audioCacheService.queueDownload(audioItem.uri);
                                }
                                else if ((cacheItemState == CacheItem.CacheItemState.PLAYING) ||
                                    (cacheItemState == CacheItem.CacheItemState.STREAMING)) {
                                    // A PLAYING or STREAMING marker on anything other than the
                                    // player's current item of this playlist is left over from
                                    // earlier playback, so it is reset to STOPPED.
                                    if (!isCurrentPlaylist || !isCurrentPlayingItem) {
                                        this.activity.audioCacheService.setItemState(url, CacheItem.CacheItemState.STOPPED);
                                        modified = true;
                                    }
                                }
                            }
                            // The player's current item is then stamped from the live player,
                            // whether or not the cache tracked it: STREAMING or PLAYING while
                            // audio plays, PAUSED while paused.
                            if (isCurrentPlaylist && isCurrentPlayingItem) {
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming())
                                        this.activity.audioCacheService.setItemState(url, CacheItem.CacheItemState.STREAMING);
                                    else
                                        this.activity.audioCacheService.setItemState(url, CacheItem.CacheItemState.PLAYING);
                                }
                                else {
                                    // Neither playing nor paused, for example stopped or
                                    // preparing, leaves the record alone; continue skips the
                                    // modified flag for this item.
                                    if (!this.activity.audioService.isPaused())
                                        continue;
                                    this.activity.audioCacheService.setItemState(url, CacheItem.CacheItemState.PAUSED);
                                }
                                modified = true;
                            }
                        }
                    }
                }
                else {
                    // Without the player only the file-presence check runs. PLAYING and STREAMING
                    // markers stay as they are because there is no current item to compare
                    // against.
                    int playlistSize = this.activity.playlist.size();
                    for (int index = 0; index < playlistSize && !isCancelled(); index++) {
                        AudioItem audioItem = this.activity.playlist.getItem(index);
                        if (audioItem != null) {
                            String url = audioItem.uri;
                            if (this.activity.audioCacheService.isItemTracked(url)) {
                                CacheItem cacheItem = this.activity.audioCacheService.getItem(url);
                                if (cacheItem.cached) {
                                    boolean cacheFileExists = caching &&
                                        Audio578923.isCachedFile(this.activity, url);
                                    // continue skips the modified flag at the end of this block,
                                    // so an intact cached file does not trigger a repaint.
                                    if (cacheFileExists)
                                        continue;
                                    this.activity.audioCacheService.setItemFlag(url, false);
                                }
                                else  {
                                    // Records that are neither flagged as cached nor DOWNLOADED
                                    // need no work and also skip the change flag.
                                    if (cacheItem.state != CacheItem.CacheItemState.DOWNLOADED)
                                        continue;
                                    boolean cacheFileExists = caching &&
                                        Audio578923.isCachedFile(this.activity, url);
                                    if (cacheFileExists)
                                        this.activity.audioCacheService.setItemFlag(url, true);
                                    else
                                        this.activity.audioCacheService.setItemState(
                                            url, CacheItem.CacheItemState.NONE);
                                }
                                modified = true;
                            }
                        }
                    }
                }
            }
            // The primitive is boxed because the task's result type is Object; onPostExecute casts
            // it back to Boolean.
            return modified;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // Every return path of doInBackground yields a boolean, so this cast and the unboxing
            // below always see a Boolean from this task.
            Boolean modified = (Boolean)result;
            // A cancelled pass never repaints, and a pass that changed nothing skips
            // notifyDataSetChanged so the list is not redrawn for no reason.
            if (!isCancelled() && modified && (this.activity.recyclerView != null)) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }

    }

    /**
     * A null or empty path is never treated as cached. The cache service is needed to turn the
     * track URI into its cached file path.
     */
    private static boolean isCachedFile(final Audio578923 activity, final String path) {
        // Only the existence of the file that the cache service maps the URI to is checked. The
        // record's flag and state are not consulted here, which is what lets the sync pass correct
        // them.
        return (activity.audioCacheService != null) && (path != null) && (path.length() > 0) &&
            new File(activity.audioCacheService.getItemPath(path)).exists();
    }

    /**
     * An AsyncTask instance can execute only once, so each sync builds a fresh task. The field
     * keeps the newest task so that onStop can cancel it.
     */
    private void startCacheSync() {
        this.cacheTask = new CacheSyncTask();
        // The activity is set before execute because doInBackground reads it at once on the worker
        // thread.
        this.cacheTask.activity = this;
        this.cacheTask.execute();
    }

    /**
     * Static, so one checker instance serves every instance of this screen.
     */
    private static AndromoActivity.ReachabilityChecker reachabilityChecker = new AndromoActivity.ReachabilityChecker();

    @Override
    protected boolean isParentReachable() {
        // The base class asks this whether the parent activity can be reached, passing the fixed
        // key shown here to the shared checker.
        return Audio578923.reachabilityChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The names of the parent activity classes come from a string-array resource rather than
        // from code.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio578923_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * -1 means not yet resolved. onCreate fills it from AppInfo.getAppIndex, and the value is
     * later passed to AppInfo.getAppName to build share text.
     */
    int themeIndex = -1;

    /**
     * Together with pendingPermissionExtra this holds a sound request that is waiting for a
     * permission answer. The type is 1 for ringtone, 2 for notification or 3 for alarm, and it
     * also serves as the permission request code. -1 in either field means nothing is pending.
     */
    private int pendingPermissionType = -1;
    /**
     * Playlist position that the pending sound request applies to, or -1 when nothing is pending.
     */
    private int pendingPermissionExtra = -1;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType streamType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Starting color until applyThemeColors runs at the end of onCreate, and again when the
     * toolbar swatch arrives.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;
    /**
     * serviceBound is set by the player connection callback, and bindingInProgress covers the time
     * between bindService and that callback. onStart binds only when both are false, and onStop
     * unbinds when either is true, so a bind still in flight is released as well.
     */
    private boolean serviceBound = false;
    private boolean bindingInProgress = false;
    /**
     * These four flags gate the context-menu entries and are checked again when an entry is
     * chosen. They are private and only ever assigned their initial value of true.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;
    /**
     * When false, onCreateOptionsMenu removes the share item instead of pinning it to the toolbar.
     */
    private boolean shareMenuVisible = true;
    /**
     * Flipped on each BlinkTimer tick. A tick shows the time view when this is true and hides it
     * when false, so the current time blinks while playback is paused.
     */
    private boolean blinkVisible = false;

    /**
     * Created during construction on the main thread, so runnables posted to it from lookup
     * callbacks run on the UI thread.
     */
    private final Handler uiHandler = new Handler();

    /**
     * Display rotation read in onCreate; it stays -1 when no default display was available.
     */
    private int rotation = -1;

    @Override
    protected void onToolbarSwatchReady(final int swatch, final int primary) {
        // -1 means there is no swatch. The controls then keep their previous background, but text
        // and icon colors are still applied again below.
        if (swatch != -1) {
            this.toolbarColor = swatch;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(this.toolbarColor);
            }
        }
        applyThemeColors(primary);
    }

    private void applyThemeColors(final int primary) {
        // The primary text color comes from the caller when one is given, otherwise from the
        // toolbar theme attribute. If that attribute is also missing, the previous primaryColor
        // stays.
        if (primary != -1) {
            primaryColor = primary;
        } else {
            int attr = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (attr != 0)
                primaryColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, attr));
        }
        // Secondary starts equal to primary and is replaced only when the toolbar theme exists;
        // primaryColor is passed to ThemeUtils as an extra argument.
        secondaryColor = primaryColor;
        int attr = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
        if (attr != 0) {
            secondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, attr), primaryColor);
        }
        // Play, pause, prev, next and the title and time texts get the primary color. The shuffle
        // and repeat indicators start in the secondary color, which updateShuffleIndicator and
        // updateRepeatIndicator later switch to primary when their mode is active.
        ImageView image;
        image = (ImageView) findViewById(R.id.play);
        if (image != null)
            image.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        image = (ImageView) findViewById(R.id.pause);
        if (image != null)
            image.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        TextView text1 = (TextView) findViewById(R.id.track_title);
        if (text1 != null)
            text1.setTextColor(primaryColor);
        TextView text2 = (TextView) findViewById(R.id.time_current);
        if (text2 != null)
            text2.setTextColor(primaryColor);
        image = (ImageView) findViewById(R.id.prev);
        if (image != null)
            image.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        image = (ImageView) findViewById(R.id.next);
        if (image != null)
            image.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        image = (ImageView) findViewById(R.id.indicator_shuffle);
        if (image != null)
            image.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        image = (ImageView) findViewById(R.id.indicator_repeat);
        if (image != null)
            image.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        TextView text3 = (TextView) findViewById(R.id.time_total);
        if (text3 != null)
            text3.setTextColor(primaryColor);
    }

    /**
     * Lower-cases the fixed type label and appends "_event", giving "audio_event".
     */
    private static String getEventKey() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Set by playerConnection when the service binds and cleared in onDestroy. onStop does not
     * clear it, so after unbinding it can still hold the last service object while serviceBound is
     * false.
     */
    private AudioService audioService;

    /**
     * Binding callbacks for the playback service. On connect it takes the service object from the
     * LocalBinder reference, repaints the controls and reconciles playlists. A service with an
     * empty list gets this screen's list, and a service already holding an equal list is adopted
     * so both sides share one object. A service playing a different list is left untouched.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            // If the binder's reference yields null, audioService stays null and each block below
            // checks for that before using it.
            Audio578923.this.audioService = (AudioService)((LocalBinder)binder).serviceReference.get();
            Audio578923.this.serviceBound = true;
            Audio578923.this.updatePlaybackUi();
            // Resuming the blink here covers a screen opened while the service was already paused,
            // where no state broadcast would arrive to start it.
            if ((Audio578923.this.audioService != null) && Audio578923.this.isPlayingPlaylist()) {
                if (Audio578923.this.audioService.getState() == AudioService.PlayerState.Paused) {
                    if (Audio578923.this.blinkTimer != null)
                        Audio578923.this.blinkTimer.start();
                }
            }
            if ((Audio578923.this.playlist != null) && (Audio578923.this.audioService != null)) {
                Playlist servicePlaylist = Audio578923.this.audioService.getPlaylist();
                // A service with no list, or an empty one, receives this screen's list with its
                // resume position reset and keep-position turned off, so playback of this list
                // starts from the beginning.
                if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
                    Audio578923.this.audioService.setPlaylist(Audio578923.this.playlist);
                    Audio578923.this.audioService.resumePosition = 0;
                    Audio578923.this.audioService.setKeepPosition(false);
                }
                else {
                    // For an equal list the activity adopts the service's object, so the current
                    // index, shuffle order and player state are kept in one place, and the adapter
                    // is pointed at the same object.
                    if (Audio578923.this.playlist.isSamePlaylist(servicePlaylist)) {
                        Audio578923.this.playlist = servicePlaylist;
                        Audio578923.this.audioService.resumePosition = 0;
                        Audio578923.this.audioService.setKeepPosition(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)Audio578923.this.recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(servicePlaylist);
                    }
                }
                // A track index from the launching intent takes precedence over needsReload. Both
                // are consumed here, so a later rebind does not start the track again.
                if (Audio578923.this.autoPlayTrackIndex >= 0) {
                    Audio578923.this.playTrack(Audio578923.this.autoPlayTrackIndex);
                    Audio578923.this.autoPlayTrackIndex = -1;
                    Audio578923.this.needsReload = false;
                }
                else {
                    if (Audio578923.this.needsReload) {
                        Audio578923.this.playTrack(0);
                        Audio578923.this.needsReload = false;
                    }
                }
            }
            // The indicators are repainted from the stored modes once the service is connected.
            Audio578923.this.updateShuffleIndicator(Audio578923.this.getShuffleMode());
            Audio578923.this.updateRepeatIndicator(Audio578923.this.getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared here; audioService keeps its last value.
            Audio578923.this.serviceBound = false;
        }

    };

    /**
     * Bound in onStart and unbound in onStop. Context-menu actions call it directly when it is set
     * and send start commands to the cache service instead when it is null.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheBound;

    /**
     * Binding callbacks for the cache service. On connect it selects the shared cache file, asks
     * the service to merge this screen's own cache file and starts a reconciliation pass.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            Audio578923.this.audioCacheService = (AudioCacheService)((LocalBinder)binder).serviceReference.get();
            Audio578923.this.cacheBound = true;
            // setCurrentCache is called before requestMerge and before the sync pass, so both
            // follow the service being pointed at the shared file name.
            Audio578923.this.audioCacheService.setCurrentCache("audio_cache.dat");
            Audio578923.this.audioCacheService.requestMerge("Audio578923_cache.dat");
            Audio578923.this.startCacheSync();
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            Audio578923.this.cacheBound = false;
            Audio578923.this.playlistHandle = null;
        }

    };

    /**
     * Latest reconciliation task; onStop cancels it and drops the reference.
     */
    private CacheSyncTask cacheTask;
    /**
     * Created with the activity and registered from onCreate to onDestroy, unlike the other
     * receivers, which live from onStart to onStop. Cache status broadcasts are therefore still
     * handled while the screen is stopped.
     */
    private final AudioCacheServiceReceiver audioCacheServiceReceiver = new AudioCacheServiceReceiver();

    /**
     * Blink callback for the current-time view. The BlinkTimer is started when playback pauses,
     * and stopBlink stops it and forces the view visible so a stop in the middle of a blink does
     * not leave it hidden.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(
        new Runnable() {

        @Override
        public final void run() {
            // Until setCurrentTimeText has cached the view, ticks do nothing and blinkVisible does
            // not flip.
            if (Audio578923.this.currentTimeView != null) {
                if (Audio578923.this.blinkVisible)
                    Audio578923.this.currentTimeView.setVisibility(View.VISIBLE);
                else
                    Audio578923.this.currentTimeView.setVisibility(View.INVISIBLE);
                Audio578923.this.blinkVisible = !Audio578923.this.blinkVisible;
            }
        }

        }
    );

    /**
     * Self-rescheduling seek bar refresher. Each run reads the position, updates the bar and the
     * time text, and posts itself again one second later only while the service reports playing,
     * so a pause or stop ends the loop after at most one more run.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public final void run() {
            if (Audio578923.this.audioService != null) {
                if (Audio578923.this.seekBar != null) {
                    final int position = Audio578923.this.audioService.getCurrentPosition();
                    // -1 means the player has no position. The bar receives -1 too, which SeekBar
                    // clamps to its minimum of 0, and the text shows 0:00.
                    if (position != -1) {
                        Audio578923.this.seekBar.setProgress(position);
                        Audio578923.this.setCurrentTimeText(TimeFormat.format(position));
                    }
                    else {
                        Audio578923.this.seekBar.setProgress(position);
                        Audio578923.this.setCurrentTimeText("0:00");
                    }
                    // The repost goes through the seek bar. Once onStop has nulled seekBar, the
                    // next run stops at the null check and does not schedule itself again.
                    if (Audio578923.this.audioService.isPlaying())
                        Audio578923.this.seekBar.postDelayed(Audio578923.this.progressUpdater, 1000);
                }
            }
        }

    };

    /**
     * Track info dialog state. The view is inflated each time the dialog is created. The strings
     * and the scroll offset are saved in onSaveInstanceState and read back in onCreate, so the
     * dialog can be filled again after recreation.
     */
    View trackInfoView;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched. It is saved as a parcelable across recreation so that
     * onCreate can tell a lookup was in progress.
     */
    AudioItem pendingItem;
    /**
     * Running metadata lookup; the wait dialog's cancel listener and onDestroy both cancel it.
     */
    TrackInfoTask metadataTask;

    /**
     * URL for which needsMetadataFetch skips the lookup. volatile makes a write from any thread
     * visible at once to the UI thread's check.
     */
    volatile String lastBadHtml;

    /**
     * True when the playlist is built by the playlist manager service rather than directly from
     * resources. It decides whether onStop saves the list and whether onRestart reloads it.
     */
    private boolean playlistExpandable;

    /**
     * When set, the first service bind or adapter refresh that has no auto-play index starts track
     * 0. Each of those paths clears it.
     */
    private boolean needsReload;

    /**
     * Set in onRetainCustomNonConfigurationInstance and reset in onPause.
     */
    private boolean retainingConfig;

    protected RecyclerView recyclerView;

    protected LinearLayoutManager layoutManager;

    private AudioLoadTask playlistHandle;

    /**
     * Refresh action item captured in onCreateOptionsMenu. It is null before the menu exists and
     * whenever the refresh action is removed.
     */
    private MenuItem refreshMenuItem;

    /**
     * Records a refresh animation that was requested before the menu existed. onCreateOptionsMenu
     * starts it once the item is available, and the flag is saved with the instance state.
     */
    private boolean refreshPending;

    /**
     * Whether the refresh action belongs in the options menu; it is set for expandable playlists.
     */
    private boolean needRefreshAction;

    /**
     * Track index from the launch intent's AutoPlayTrack extra, -1 when there is none. It is
     * consumed by whichever of the service bind or refreshPlaylistAdapter first sees both a
     * playlist and a service.
     */
    private int autoPlayTrackIndex = -1;

    /**
     * The current list. Playlist manager broadcasts replace it wholesale, and so does the bind
     * callback when it adopts the service's equal list, so references to it held elsewhere can go
     * stale.
     */
    private Playlist playlist;

    /**
     * True while the track info dialog is meant to be on screen. Its OK and cancel handlers clear
     * it, and it is saved for recreation.
     */
    boolean showingTrackInfo;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        IntentFilter cacheFilter = new IntentFilter("com.ixdelin.laguddydoresfullalbum.AudioCache.broadcast.STATUS_CHANGE");
        cacheFilter.addAction("com.ixdelin.laguddydoresfullalbum.AudioCache.broadcast.LOADED");
        cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);   // ACS adds CATEGORY_DEFAULT to every broadcast; without it the filter does not match
        this.localBroadcastManager.registerReceiver(this.audioCacheServiceReceiver, cacheFilter);
        setToolbarTitle(R.string.Audio578923_activity_title);
        // The control bar is inflated once into the stub. setInflatedId(NO_ID) lets the inflated
        // layout keep its own root id instead of taking the stub's.
        ViewStub controlsStub = (ViewStub)findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            controlsStub.setInflatedId(View.NO_ID);
            View inflatedStub = controlsStub.inflate();
            if (inflatedStub == null)
                controlsStub.setVisibility(View.GONE);
        }
        // Play and pause may already have been cached by setPlayButtonsVisible, so they are looked
        // up only when unset. All six control buttons route their clicks to onClick.
        if (this.playButton == null)
            this.playButton = (ImageButton)findViewById(R.id.play);
        if (this.playButton != null)
            this.playButton.setOnClickListener(this);
        if (this.pauseButton == null)
            this.pauseButton = (ImageButton)findViewById(R.id.pause);
        if (this.pauseButton != null)
            this.pauseButton.setOnClickListener(this);
        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null)
            prevButton.setOnClickListener(this);
        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null)
            nextButton.setOnClickListener(this);
        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
            shuffleButton.setOnClickListener(this);
        ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
            repeatButton.setOnClickListener(this);
        this.recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // setHasFixedSize tells RecyclerView that adapter changes do not alter the size of the
        // list view itself, so updates do not relayout the container.
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.themeIndex == -1)
            this.themeIndex = AppInfo.getAppIndex(this);
        boolean waitForTrackInfo = false;
        // Restores the track info and refresh state saved by onSaveInstanceState. A saved
        // pendingItem means a lookup was running, which later shortens the playlist cache age to
        // 0.
        if (savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.pendingItem != null)
                waitForTrackInfo = true;
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            // The saved status text goes straight back into the title view and into statusText.
            if (this.statusText != null)
                setTrackTitle(this.statusText);
            this.refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        // Read on a fresh start only, so a recreated screen does not play the track again.
        if (intent != null && savedInstanceState == null) {
            this.autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        this.needsReload = false;
        // If the playlist manager is already loading, no new request is made and the pending
        // load's broadcast supplies the list. Otherwise an expandable list is requested from the
        // manager, and a fixed list is built on the spot from resource arrays.
        boolean managerBusy = Audio578923_PlaylistManager.isLoading(this);
        if (!managerBusy) {
            this.playlistExpandable = Playlist.isExpandable(this,
                R.array.Audio578923_track_types, R.array.Audio578923_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                // Normally a cached playlist up to 86,400,000 ms (one day) old is accepted. While
                // track info is showing or was being fetched, a maximum age of 0 is passed
                // instead.
                loadPlaylist(this.showingTrackInfo || waitForTrackInfo ? 0 : 86400000);
            }
            else {
                // Fixed list: the tracks come from four resource arrays under one storage path,
                // shuffle and repeat come from the saved preferences, and the activity class is
                // recorded on the playlist.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.path = "Audio578923/playlist_1019090_823661_578923";
                Playlist.PlaylistExpander resourceBuilder = builder.addTracks(this, R.array.Audio578923_track_files,
                    R.array.Audio578923_track_titles, R.array.Audio578923_track_descriptions,
                    R.array.Audio578923_track_types);
                resourceBuilder.storageMode = Playlist.StorageMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.activityClassName = this.getClass().getName();
                this.playlist = resourceBuilder.build();
                refreshPlaylistAdapter();
            }
        }
        else {
            // On a fresh start during a busy load the expandable flag is worked out now. After
            // recreation it was already restored from the bundle.
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio578923_track_types, R.array.Audio578923_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }
            // An expansion already under way shows the refresh spinner. If the menu is not built
            // yet, startRefreshAnimation only records the request as pending.
            if (Audio578923_PlaylistManager.isExpanding(this))
                startRefreshAnimation();
        }
        // The hardware volume keys control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        final LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, adLayout);
        WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            this.rotation = display.getRotation();
        }
        // -1 makes applyThemeColors take colors from the toolbar theme, since no swatch is known
        // yet.
        applyThemeColors(-1);
    }

    @Override
    protected void onStart() {
        super.onStart();
        this.streamType = PodcastPreferences.getPlayerType(this);
        if (!this.serviceBound && !this.bindingInProgress) {
            this.bindingInProgress = true;
            // Binding with the START action and player type 0 uses BIND_AUTO_CREATE, so the
            // service is created if it is not running yet.
            Intent intent = new Intent("com.ixdelin.laguddydoresfullalbum.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.ixdelin.laguddydoresfullalbum.extra.PLAYER_TYPE", 0);
            bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is started as well as bound, so it keeps running after onStop unbinds.
        // The bind here runs on every onStart, with no guard flag.
        startService(new Intent("com.ixdelin.laguddydoresfullalbum.AudioCache.action.START", null, this, AudioCacheService.class));
        bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
        if (this.audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter(AudioServiceReceiver.ACTION_STATE_CHANGED);
            filter.addAction(AudioServiceReceiver.ACTION_NOW_PLAYING_TEXT_CHANGED);
            filter.addAction(AudioServiceReceiver.ACTION_POSITION_CHANGED);
            filter.addAction(AudioServiceReceiver.ACTION_TRACK_CHANGED);
            filter.addAction(AudioServiceReceiver.ACTION_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, filter);
            }
        }
        if (this.setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(SetRingtoneReceiver.ACTION_RINGTONE_SET);
            filter.addAction(SetRingtoneReceiver.ACTION_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.setRingtoneReceiver, filter);
            }
        }
        if (this.playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(Audio578923.PlaylistManagerReceiver.ACTION_PLAYLIST_LOADED);
            filter.addAction(Audio578923.PlaylistManagerReceiver.ACTION_PLAYLIST_NOT_LOADED);
            filter.addAction(Audio578923.PlaylistManagerReceiver.ACTION_PLAYLIST_SAVED);
            filter.addAction(Audio578923.PlaylistManagerReceiver.ACTION_PLAYLIST_EXPANDED);
            filter.addAction(Audio578923.PlaylistManagerReceiver.ACTION_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistManagerReceiver = new Audio578923.PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver, filter);
            }
        }
        // Paints at once with whatever service reference exists; the bind callback paints again
        // once connected.
        updatePlaybackUi();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdManager.resume();
            PlaylistStatus status = Audio578923_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else {
                if (status == PlaylistStatus.SAVED)
                    loadPlaylist(86400000);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Scroll position, player state and current track are saved on every pause, so
        // refreshPlaylistAdapter can restore the scroll position on the next load.
        savePlaybackState();
        this.retainingConfig = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        final LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, adLayout);
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Audio578923_PlaylistManager.isBusy(this)) {
            savePlaylist();
        }
        if (this.cacheTask != null) {
            this.cacheTask.cancel(true);
            this.cacheTask = null;
        }
        // The save is sent as a start command, so it reaches the service regardless of this
        // screen's binding, which ends on the next line.
        startService(new Intent("com.ixdelin.laguddydoresfullalbum.AudioCache.action.SAVE_CACHE", null, this, AudioCacheService.class).putExtra("com.ixdelin.laguddydoresfullalbum.extra.ONLY_IF_CHANGED", true));
        unbindService(this.cacheConnection);
        if (this.serviceBound || this.bindingInProgress) {
            unbindService(this.playerConnection);
            this.serviceBound = false;
            this.bindingInProgress = false;
        }
        if (this.audioServiceReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.setRingtoneReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }
        if (this.playlistManagerReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }
        this.titleView = null;
        this.seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected void onDestroy() {
        if (this.metadataTask != null) {
            this.metadataTask.cancel(true);
            this.metadataTask = null;
        }
        this.pendingItem = null;
        this.audioService = null;
        this.localBroadcastManager.unregisterReceiver(this.audioCacheServiceReceiver);
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        if (this.pendingItem != null)
            outState.putParcelable("GettingTrackInfo", this.pendingItem);
        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && (this.trackInfoView != null)) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.refreshPending);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Asks the playlist manager to rebuild the list from the four resource arrays and to save it
     * to the JSON file afterwards. A bare playlist carrying the path, the modes and the activity
     * class is handed over first through the manager's static setCurrentPlaylist. The result comes
     * back as a PLAYLIST_EXPANDED broadcast or as an expansion error.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.ixdelin.laguddydoresfullalbum.Audio578923.PlaylistManager.action.EXPAND", null,
            getApplicationContext(), Audio578923_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.path = "Audio578923/playlist_1019090_823661_578923";
        builder.storageMode = Playlist.StorageMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.activityClassName = this.getClass().getName();
        Audio578923_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.ixdelin.laguddydoresfullalbum.PlaylistManager.extra.FILES_RES_ID",
            R.array.Audio578923_track_files);
        intent.putExtra("com.ixdelin.laguddydoresfullalbum.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Audio578923_track_titles);
        intent.putExtra("com.ixdelin.laguddydoresfullalbum.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Audio578923_track_descriptions);
        intent.putExtra("com.ixdelin.laguddydoresfullalbum.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Audio578923_track_types);
        intent.putExtra("com.ixdelin.laguddydoresfullalbum.PlaylistManager.extra.FILENAME", "Audio578923_playlist.json");
        intent.putExtra("com.ixdelin.laguddydoresfullalbum.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Runs whenever the playlist object changes. It starts a fresh cache sync, creates or
     * retargets the adapter, restores the saved scroll index and, when the player is bound,
     * consumes a pending auto-play or reload request.
     */
    private void refreshPlaylistAdapter() {
        startCacheSync();
        if (this.recyclerView == null)
            return;
        if (this.recyclerView.getAdapter() == null)
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist,
                R.layout.audio_list_row_audio578923));
        else {
            PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(this.playlist);
        }
        // listIndex is written by savePlaybackState and defaults to 0 when missing.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (this.layoutManager != null)
                this.layoutManager.scrollToPosition(listIndex);
        }
        if ((this.playlist != null) && (this.audioService != null)) {
            if (this.autoPlayTrackIndex >= 0) {
                boolean playlistLoaded = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                // Auto-play starts only when the player is stopped, or paused on a different list.
                // The request is consumed either way. Example: index 3 while the service is paused
                // on this same list plays nothing, and autoPlayTrackIndex becomes -1.
                if (this.audioService.isStopped() ||
                    (this.audioService.isPaused() && !playlistLoaded))
                    playTrack(this.autoPlayTrackIndex);
                this.autoPlayTrackIndex = -1;
                this.needsReload = false;
            }
            else {
                if (this.needsReload) {
                    boolean playlistLoaded = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                    if (this.audioService.isStopped() ||
                        (this.audioService.isPaused() && !playlistLoaded))
                        playTrack(0);
                    this.needsReload = false;
                }
            }
        }
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, including RecyclerView's NO_POSITION of -1, are ignored.
        if (position < 0)
            return;
        playTrack(position);
        Audio578923.getEventKey();
        getActivityTitleForAnalytics();
    }

    private void playTrack(int pos) {
        // Moves the list's current index, then confirms the adapter has an item at that position
        // before doing anything else. While audioService is null only the index moves and no
        // playback starts.
        if (this.playlist != null)
            this.playlist.setCurrentIndex(pos);
        PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
        AudioItem selectedItem = null;
        if (adapter != null)
            selectedItem = adapter.getItem(pos);
        if (selectedItem != null) {
            if (this.audioService != null) {
                this.audioService.setPlaylist(this.playlist);
                this.audioService.resumePosition = 0;
                this.audioService.setKeepPosition(false);
                // The action and the target class both come from the service object, so the
                // command goes to the same service implementation that is bound.
                Intent intent = new Intent(this.audioService.getPlayAction(), null, this,
                    this.audioService.getClass());
                intent.putExtra("com.ixdelin.laguddydoresfullalbum.extra.TRACK_INDEX", pos);
                startService(intent);
                // The cached title view is dropped so the next repaint looks it up and rewrites
                // the title. Without a bound service a bind is started; otherwise the controls
                // repaint at once.
                this.titleView = null;
                if (!this.serviceBound) {
                    this.bindingInProgress = true;
                    bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
                }
                else
                    updatePlaybackUi();
            }
        }
    }

    private SharedPreferences getPrefs() {
        // Shuffle and repeat live in one named preferences file, unlike listIndex and the player
        // state, which go to this activity's own getPreferences file.
        return getSharedPreferences(Audio578923.AUDIO_PREFS, Context.MODE_PRIVATE);
    }

    /**
     * Applies a repeat mode to the service and to the local list, repaints the indicator, saves
     * the mode name with a synchronous commit and shows a toast when a message is given. A null or
     * empty message shows nothing.
     */
    private void setRepeatMode(final Playlist.RepeatMode repeat, final String message) {
        if (this.audioService != null)
            this.audioService.setRepeatMode(repeat);
        if (this.playlist != null)
            this.playlist.repeatMode = repeat;
        updateRepeatIndicator(repeat);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(Audio578923.PROPERTY_REPEAT_MODE, repeat.name());
                editor.commit();
            }
        }
        if ((message != null) && (message.length() > 0))
            showToast(message);
    }

    /**
     * Applies shuffle to the local list and to the service's list separately. When the service
     * list reports the same order as the local one, for example when it is the same object adopted
     * on bind, it is not shuffled a second time. A separate service list in a different order gets
     * its own shuffle.
     */
    private void setShuffleMode(final Playlist.ShuffleMode shuffle, final String message) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffle;
            if (shuffle == Playlist.ShuffleMode.SHUFFLE)
                this.playlist.shuffle();
        }
        Playlist servicePlaylist = (this.audioService != null) ? this.audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffle;
            if (shuffle == Playlist.ShuffleMode.SHUFFLE) {
                if ((this.playlist != null) ? !servicePlaylist.hasSameOrder(this.playlist) : true)
                    servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(shuffle);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(Audio578923.PROPERTY_PLAYLIST_MODE, shuffle.name());
                editor.commit();
            }
        }
        if ((message != null) && (message.length() > 0))
            showToast(message);
    }

    /**
     * Reads the stored enum name, defaulting to OFF, so a stored "ONE_TRACK" gives ONE_TRACK.
     * Enum.valueOf throws on an unknown name rather than returning null, so the fallback chain
     * below is reached only when getPrefs returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode prefsRepeat = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            prefsRepeat = Playlist.RepeatMode.valueOf(
                prefs.getString(Audio578923.PROPERTY_REPEAT_MODE,
                Playlist.RepeatMode.OFF.name()));
        }
        if (prefsRepeat == null)
            prefsRepeat = (this.playlist != null) ? this.playlist.repeatMode :
                ((this.audioService != null) ? this.audioService.getRepeatMode() :
                Playlist.RepeatMode.OFF);
        return prefsRepeat;
    }

    /**
     * Same scheme as getRepeatMode, with SEQUENTIAL as the default and the same fallback order of
     * local list, then service, then SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode prefsShuffle = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            prefsShuffle = Playlist.ShuffleMode.valueOf(
                prefs.getString(Audio578923.PROPERTY_PLAYLIST_MODE,
                Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (prefsShuffle == null)
            prefsShuffle = (this.playlist != null) ? this.playlist.shuffleMode :
                ((this.audioService != null) ? this.audioService.getShuffleMode() :
                Playlist.ShuffleMode.SEQUENTIAL);
        return prefsShuffle;
    }

    /**
     * Stores the first fully visible row, the player state name and the current track.
     * findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, which is
     * saved as 0. Nothing is saved before the layout manager exists.
     */
    private void savePlaybackState() {
        if (this.layoutManager != null) {
            int firstIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstIndex == -1)
                firstIndex = 0;
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstIndex);
                    if (this.playlist != null) {
                        editor.putString("playerState", this.playlist.playerState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (this.shareMenuVisible) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
            menu.removeItem(R.id.share);
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.refreshPending)
                startRefreshAnimation();
        }
        else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        MenuItem shuffleSubItem, shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu shuffleMenu = shuffleItem.getSubMenu();
            if (shuffleMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                shuffleSubItem = shuffleMenu.findItem(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ?
                    R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (shuffleSubItem != null)
                    shuffleSubItem.setChecked(true);
            }
        }
        MenuItem repeatSubItem, repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu repeatMenu = repeatItem.getSubMenu();
            if (repeatMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int repeatId;
                // default sits with OFF, so any mode without its own case is shown as off.
                switch (repeatMode) {
                default:
                case OFF:
                    repeatId = R.id.repeat_mode_off;
                    break;
                case ONE_TRACK:
                    repeatId = R.id.repeat_mode_single;
                    break;
                case ALL_TRACKS:
                    repeatId = R.id.repeat_mode_all;
                    break;
                }
                repeatSubItem = repeatMenu.findItem(repeatId);
                if (repeatSubItem != null)
                    repeatSubItem.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Name of the shared preferences file used by getPrefs; the two keys below hold enum names.
     */
    private static String AUDIO_PREFS = "com.ixdelin.laguddydoresfullalbum.AudioActivity";

    private static String PROPERTY_REPEAT_MODE = "REPEAT_MODE";

    private static String PROPERTY_PLAYLIST_MODE = "PLAYLIST_MODE";

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // handled stays false for the shuffle items, and for the repeat items when there is no
        // playlist. Those items are still processed here and then also passed to the base class.
        boolean handled = false;
        switch (itemId) {
        case R.id.goto_current_track:
            handled = true;
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            break;
        // Refresh saves the scroll state first and then rebuilds the list through the manager;
        // expandPlaylist starts the spinner.
        case R.id.refresh:
            handled = true;
            savePlaybackState();
            expandPlaylist();
            Audio578923.getEventKey();
            this.getActivityTitleForAnalytics();
            break;
        case R.id.share:
            // Prefers the service's now-playing text when a track is loaded, appending the URI
            // when the item allows sharing it. Otherwise it uses the local list's current item,
            // and with neither it shares the app name. Example: now-playing "Song" with a sharable
            // URI u gives listening_to("Song") followed by a space and u.
            String playingText = "";
            if ((this.audioService != null) && this.audioService.isTrackLoaded()) {
                String trackTitle = this.audioService.getNowPlayingText();
                if ((trackTitle != null) && (trackTitle.length() > 0) && !trackTitle.equals(getString(R.string.no_track))) {
                    playingText = getString(R.string.listening_to, trackTitle);
                }
                AudioItem currentTrack = this.audioService.getCurrentItem();
                if ((currentTrack != null) && currentTrack.sharesUri()) {
                    if (playingText.length() > 0)
                        playingText = playingText + " ";
                    playingText = playingText + currentTrack.uri;
                }
            }
            else if ((this.playlist != null) && (this.playlist.getCurrentIndex() != -1)) {
                playingText = getListeningToText(this.playlist.getCurrentItem());
            }
            String shareText = (playingText.length() == 0) ?
                getString(R.string.listening_to, AppInfo.getAppName(this, this.themeIndex)) : playingText;
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
            startActivity(shareIntent);
            handled = true;
            break;
        case R.id.stop:
            handled = true;
            if (this.audioService != null) {
                Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this,
                    this.audioService.getClass());
                startService(stopIntent);
            }
            break;
        case R.id.shuffle_mode_off:
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            break;
        case R.id.shuffle_mode_on:
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            break;
        case R.id.repeat_mode_off:
            // Repeat changes need a local playlist; without one they fall through to the base
            // class.
            if (this.playlist != null) {
                handled = true;
                setRepeatMode(Playlist.RepeatMode.OFF, null);
            }
            break;
        case R.id.repeat_mode_single:
            if (this.playlist != null) {
                handled = true;
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
            }
            break;
        case R.id.repeat_mode_all:
            if (this.playlist != null) {
                handled = true;
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
            }
            break;
        }
        if (!handled)
            handled = super.onOptionsItemSelected(item);
        return handled;
    }

    /**
     * True only when a service and a list both exist and the service holds an equal list. Every
     * player broadcast and most control updates are gated on this, so a service playing another
     * list does not change this screen.
     */
    private boolean isPlayingPlaylist() {
        return (this.audioService != null) && (this.playlist != null) ?
            this.playlist.isSamePlaylist(this.audioService.getPlaylist()) : false;
    }

    @Override
    public final void onCreateContextMenu(final ContextMenu menu, int position) {
        if ((this.playlist != null) && this.playlist.isValidIndex(position)) {
            AudioItem audioItem = this.playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            if (this.ringtoneAllowed && isPhone())
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            if (this.notificationAllowed)
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            if (this.alarmAllowed)
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            if (this.shareAllowed)
                menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = false;
        // In this menu the item id is the playlist position and the group id is the action.
        // onCreateContextMenu adds items in groups 1, 2, 3, 4 and 6 that way. An id of -1 is never
        // treated as a position.
        int position = item.getItemId();
        if (position != -1) {
            int groupId = item.getGroupId();
            switch (groupId) {
            // Groups 1 to 3: ringtone, notification sound and alarm sound
            case 1:
                handled = true;
                if (this.ringtoneAllowed) {
                    // Sound entries need write-settings access first. Only once that is held is
                    // the storage permission checked, so the user can face two prompts one after
                    // the other.
                    if (canWriteSettings())
                        checkPermissionAndSetRingtone(1, position);
                    else
                        requestWriteSettingsPermission(1, position);
                }
                break;
            case 2:
                handled = true;
                if (this.notificationAllowed) {
                    if (canWriteSettings())
                        checkPermissionAndSetRingtone(2, position);
                    else
                        requestWriteSettingsPermission(2, position);
                }
                break;
            case 3:
                handled = true;
                if (this.alarmAllowed) {
                    if (canWriteSettings())
                        checkPermissionAndSetRingtone(3, position);
                    else
                        requestWriteSettingsPermission(3, position);
                }
                break;
            case 4:
                // Share builds its text from the item's title, artist, album, year and URI through
                // getListeningToText. A missing list or item is reported with a toast and no
                // chooser opens.
                handled = true;
                if (this.shareAllowed) {
                    Intent shareIntent = null;
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(position);
                        if (audioItem != null) {
                            String shareText = getListeningToText(audioItem);
                            if (shareText.length() == 0)
                                shareText = getString(R.string.listening_to, AppInfo.getAppName(this, this.themeIndex));
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null)
                        startActivity(shareIntent);
                }
                break;
            case 6:
                // Stores the item and shows the wait dialog; onPrepareDialog for id 3 starts the
                // matching lookup from pendingItem.
                handled = true;
                if (this.playlist != null) {
                    AudioItem itemWithInfo = this.playlist.getItem(position);
                    if (itemWithInfo != null) {
                        itemWithInfo.type.isLive();
                        this.pendingItem = itemWithInfo;
                        showDialog(3);
                    }
                }
                break;
            case 11:
                // Download-then-play for remote items that are not live. A play command for this
                // position and list is built with a PendingIntent for loading the saved JSON
                // playlist placed inside it, and the play PendingIntent is handed to the cache
                // download with autoplay requested.
                handled = true;
                if (this.playlist != null) {
                    AudioItem itemToCache = this.playlist.getItem(position);
                    if ((itemToCache != null) && itemToCache.isRemote() && !itemToCache.type.isLive()) {
                        // The play and load PendingIntents each take their own request code from
                        // NotificationIds.nextId(). Two PendingIntents aimed at the same service
                        // with equal request codes and matching intents would resolve to the same
                        // object.
                        int nextPlayNum = NotificationIds.nextId();
                        Playlist currentList = this.playlist;
                        String nowPlayingText = itemToCache.title;
                        Intent innerIntent = new Intent("com.ixdelin.laguddydoresfullalbum.audio.action.PLAY", null,
                            this, AudioService.class);
                        innerIntent.putExtra("com.ixdelin.laguddydoresfullalbum.extra.TRACK_INDEX", position);
                        innerIntent.putExtra("com.ixdelin.laguddydoresfullalbum.extra.PLAYER_TYPE", 0);
                        if (currentList != null)
                            innerIntent.putExtra("com.ixdelin.laguddydoresfullalbum.extra.PLAYLIST_ID", currentList.id);
                        innerIntent.putExtra("com.ixdelin.laguddydoresfullalbum.extra.PLAYLIST_MANAGER_PREFIX",
                            Audio578923_PlaylistManager.getActionPrefix());
                        if (nowPlayingText != null)
                            if (!nowPlayingText.isEmpty())
                                innerIntent.putExtra("com.ixdelin.laguddydoresfullalbum.extra.TITLE", nowPlayingText);
                        Intent outerIntent = Audio578923_PlaylistManager.createLoadIntent(this, "Audio578923_playlist.json");
                        int loadPlayNum = NotificationIds.nextId();
                        // With flags 0, an existing PendingIntent for an equal intent and request
                        // code is returned as it is, extras included, which is why each one takes
                        // a fresh number.
                        PendingIntent loadIntent = PendingIntent.getService(this, loadPlayNum, outerIntent, 0);
                        innerIntent.putExtra("com.ixdelin.laguddydoresfullalbum.extra.PLAYLIST_LOAD_INTENT", loadIntent);
                        PendingIntent playIntent = PendingIntent.getService(this, nextPlayNum, innerIntent, 0);
                        if (playIntent != null) {
                            // A bound cache service gets a direct call. Otherwise the same request
                            // goes out as a DOWNLOAD start command carrying the URI, the autoplay
                            // flag and the PendingIntent.
                            if (this.audioCacheService != null)
                                this.audioCacheService.startDownload(itemToCache.uri, false, true, playIntent);
                            else {
                                Intent intent = new Intent("com.ixdelin.laguddydoresfullalbum.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.ixdelin.laguddydoresfullalbum.extra.FROM_URI", itemToCache.uri);
                                intent.putExtra("com.ixdelin.laguddydoresfullalbum.extra.AUTOPLAY", true);
                                intent.putExtra("com.ixdelin.laguddydoresfullalbum.extra.AUTOPLAY_INTENT", playIntent);
                                startService(intent);
                            }
                            Audio578923.getEventKey();
                            getActivityTitleForAnalytics();
                        }
                        else
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                Toast.LENGTH_LONG).show();
                    }
                }
                break;
            case 12:
                // Queue-only download, with the same remote and not-live filter as above but no
                // autoplay.
                handled = true;
                if (this.playlist != null) {
                    AudioItem itemToCache = this.playlist.getItem(position);
                    if ((itemToCache != null) && itemToCache.isRemote() && !itemToCache.type.isLive()) {
                        if (this.audioCacheService != null)
                            this.audioCacheService.queueDownload(itemToCache.uri);
                        else {
                            Intent intent = new Intent("com.ixdelin.laguddydoresfullalbum.AudioCache.action.DOWNLOAD", null,
                                getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.ixdelin.laguddydoresfullalbum.extra.FROM_URI", itemToCache.uri);
                            intent.putExtra("com.ixdelin.laguddydoresfullalbum.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            case 13:
                // Cancelling needs the bound cache service; without it nothing happens.
                handled = true;
                if ((this.playlist != null) && (this.audioCacheService != null)) {
                    AudioItem itemToDedownload = this.playlist.getItem(position);
                    if (itemToDedownload != null) {
                        this.audioCacheService.cancelDownload(itemToDedownload.uri);
                    }
                }
                break;
            case 14:
                // Groups 14 and 15 both start the chosen track, the same as tapping its row.
                handled = true;
                playTrack(position);
                Audio578923.getEventKey();
                getActivityTitleForAnalytics();
                break;
            case 15:
                handled = true;
                playTrack(position);
                Audio578923.getEventKey();
                getActivityTitleForAnalytics();
                break;
            case 16:
                // Pause is sent only when the service holds this list and the chosen row is its
                // current track. The resume position and keep-position are cleared before the
                // command.
                handled = true;
                {
                    boolean isCurrentTrack = false;
                    if ((this.audioService != null) && (this.playlist != null))
                        isCurrentTrack = this.playlist.isSamePlaylist(this.audioService.getPlaylist()) &&
                            this.playlist.isCurrentIndex(position);
                    if (isCurrentTrack) {
                        this.audioService.resumePosition = 0;
                        this.audioService.setKeepPosition(false);
                        startService(new Intent(this.audioService.getPauseAction(), null,
                            this, this.audioService.getClass()));
                    }
                }
                break;
            case 17:
                // Stop follows the same current-track rule as pause, sending the service's stop
                // action instead.
                handled = true;
                {
                    boolean isCurrentTrack = false;
                    if ((this.audioService != null) && (this.playlist != null))
                        isCurrentTrack = this.playlist.isSamePlaylist(this.audioService.getPlaylist()) &&
                            this.playlist.isCurrentIndex(position);
                    if (isCurrentTrack) {
                        this.audioService.resumePosition = 0;
                        this.audioService.setKeepPosition(false);
                        startService(new Intent(this.audioService.getStopAction(), null, this,
                            this.audioService.getClass()));
                    }
                }
                break;
            case 18:
                // Restart from zero. For the current track the player seeks to 0, and with the
                // cache bound the saved progress for that URI is zeroed; the list repaints when
                // anything was cleared. With the cache unbound and another row chosen, nothing
                // changes.
                handled = true;
                if ((this.audioService != null) && (this.playlist != null)) {
                    boolean isCurrentTrack = this.playlist.isSamePlaylist(this.audioService.getPlaylist()) &&
                        this.playlist.isCurrentIndex(position);
                    boolean canClearCachedPosition = false;
                    if (isCurrentTrack) {
                        this.audioService.resumePosition = 0;
                        this.audioService.setKeepPosition(false);
                        this.audioService.seekTo(0);
                        if (this.audioCacheService != null)
                            this.audioCacheService.setItemProgress(this.playlist.getUri(position), 0);
                        canClearCachedPosition = true;
                    }
                    else if (this.audioCacheService != null) {
                        this.audioCacheService.setItemProgress(this.playlist.getUri(position), 0);
                        canClearCachedPosition = true;
                    }
                    if (canClearCachedPosition) {
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                break;
            case 19:
                // Deletes the cached file directly when the cache is bound, otherwise through a
                // DELETE start command.
                handled = true;
                if (this.playlist != null) {
                    AudioItem itemToUndownload = this.playlist.getItem(position);
                    if (itemToUndownload != null) {
                        if (this.audioCacheService != null)
                            this.audioCacheService.deleteCachedFile(itemToUndownload.uri);
                        else {
                            Intent intent = new Intent("com.ixdelin.laguddydoresfullalbum.AudioCache.action.DELETE", null,
                                getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.ixdelin.laguddydoresfullalbum.extra.FROM_URI", itemToUndownload.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            }
        }
        if (!handled)
            handled = super.onContextItemSelected(item);
        return handled;
    }

    /**
     * Second stage of setting a sound. It records the type and position, then sets the sound at
     * once if storage writing is granted, or asks for the permission, first showing a rationale
     * dialog when the system says to. Example: notification (2) for row 5 without permission
     * stores 2 and 5 and requests with code 2.
     */
    private void checkPermissionAndSetRingtone(final int type, final int position) {
        this.pendingPermissionType = type;
        this.pendingPermissionExtra = position;
        if (ContextCompat.checkSelfPermission(this,
            Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // OK asks the system for the permission. Cancel, back or dismissal clears
                        // the pending pair so that a later result does not act on it.
                        switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            ActivityCompat.requestPermissions(Audio578923.this,
                                new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                Audio578923.this.pendingPermissionType);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            Audio578923.this.pendingPermissionType = -1;
                            Audio578923.this.pendingPermissionExtra = -1;
                            break;
                        }
                    }

                },
                new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        Audio578923.this.pendingPermissionType = -1;
                        Audio578923.this.pendingPermissionExtra = -1;
                    }

                }
                );
            }
            else {
                ActivityCompat.requestPermissions(this,
                    new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                    type);
            }
            return;
        }
        // With the permission already held, the type maps to RingtoneManager constants: 1
        // ringtone, 2 notification, 3 alarm; any other value does nothing. The pending pair is
        // cleared afterwards.
        switch (type) {
        case 1:
            Audio578923.this.setAsRingtone(position, RingtoneManager.TYPE_RINGTONE);
            break;
        case 2:
            Audio578923.this.setAsRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
            break;
        case 3:
            Audio578923.this.setAsRingtone(position, RingtoneManager.TYPE_ALARM);
            break;
        default:
            break;
        }
        Audio578923.this.pendingPermissionType = -1;
        Audio578923.this.pendingPermissionExtra = -1;
    }

    private void showPermissionDialog(final String message,
        final DialogInterface.OnClickListener listener,
        final DialogInterface.OnCancelListener cancelListener) {
        // One listener serves both buttons and tells them apart by the which argument.
        new AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions,
        final int[] results) {
        // Request codes 1 to 3 are the sound types from checkPermissionAndSetRingtone. The stored
        // position is used only when the first result is a grant, and an empty results array sets
        // nothing. Other codes go to the base class, and the pending pair is cleared in every
        // case.
        switch (requestCode) {
        case 1:
            if ((results.length > 0) && (results[0] == PackageManager.PERMISSION_GRANTED)) {
                setAsRingtone(this.pendingPermissionExtra, RingtoneManager.TYPE_RINGTONE);
            }
            break;
        case 2:
            if ((results.length > 0) && (results[0] == PackageManager.PERMISSION_GRANTED)) {
                setAsRingtone(this.pendingPermissionExtra, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
        case 3:
            if ((results.length > 0) && (results[0] == PackageManager.PERMISSION_GRANTED)) {
                setAsRingtone(this.pendingPermissionExtra, RingtoneManager.TYPE_ALARM);
            }
            break;
        default:
            super.onRequestPermissionsResult(requestCode, permissions, results);
            break;
        }
        this.pendingPermissionType = -1;
        this.pendingPermissionExtra = -1;
    }

    /**
     * Stores the pending request. On OK it opens the system screen for this package's
     * write-settings access with request code 50, and onActivityResult continues the flow if
     * access was granted there.
     */
    private void requestWriteSettingsPermission(final int type, final int position) {
        this.pendingPermissionType = type;
        this.pendingPermissionExtra = position;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                    Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    intent.setData(Uri.parse("package:com.ixdelin.laguddydoresfullalbum"));
                    Audio578923.this.startActivityForResult(intent, 50);
                    break;
                case DialogInterface.BUTTON_NEGATIVE:
                default:
                    Audio578923.this.pendingPermissionType = -1;
                    Audio578923.this.pendingPermissionExtra = -1;
                    break;
                }
            }

            },
            new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                Audio578923.this.pendingPermissionType = -1;
                Audio578923.this.pendingPermissionExtra = -1;
            }

            }
        );
    }

    private boolean canWriteSettings() {
        // Before API 23 write-settings access is granted at install time, so true is returned;
        // from API 23 the system is asked.
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            canWrite = Settings.System.canWrite(this);
        return canWrite;
    }

    /**
     * Completion callback for metadata lookups, and it may run off the UI thread. It clears the
     * task and the pending item at once and posts the dialog work to uiHandler. That work removes
     * the wait dialog, fills the info fields and shows dialog 2. Artist, album and year are reset
     * to empty, so their rows stay hidden.
     */
    void showTrackInfo(final AudioItem item, final AudioResult result) {
        this.metadataTask = null;
        this.pendingItem = null;
        if (this.uiHandler != null) {
            this.uiHandler.post(new Runnable() {

            @Override
            public final void run() {
                Audio578923.this.removeDialog(3);
                String title;
                String shoutcast;
                // A null result and the shared empty result both mean no stream data, so the title
                // stays the item's own and the status block is empty.
                if ((result != null) && (result != AudioResult.empty())) {
                    String newline = System.getProperty("line.separator");
                    if (result.getSongTitle().length() > 0)
                        title = item.title + newline + newline + result.getSongTitle();
                    else
                        title = item.title;
                    // The status block has one line each for online or offline, current and unique
                    // listeners, peak, maximum and bitrate, joined with the platform line
                    // separator.
                    shoutcast = getString(result.online != 0 ? R.string.metadata_status_online :
                        R.string.metadata_status_offline) + newline +
                        getString(R.string.metadata_current_listeners, result.currentListeners,
                        result.uniqueListeners) + newline +
                        getString(R.string.metadata_peak_listeners, result.peakListeners) +
                        newline +
                        getString(R.string.metadata_max_listeners, result.maxListeners) +
                        newline +
                        getString(R.string.metadata_bitrate, result.bitrate);
                }
                else {
                    title = item.title;
                    shoutcast = "";
                }
                Audio578923.this.trackInfoTitle = title;
                Audio578923.this.trackInfoShoutcast = shoutcast;
                Audio578923.this.trackInfoArtist = "";
                Audio578923.this.trackInfoAlbum = "";
                Audio578923.this.trackInfoYear = "";
                Audio578923.this.trackInfoDescription = item.description;
                Audio578923.this.trackInfoScrollY = 0;
                Audio578923.this.showingTrackInfo = true;
                Audio578923.this.showDialog(2);
                Audio578923.this.needsMetadataFetch(item.uri);
            }

            }
            );
        }
    }

    /**
     * A null URL, or one equal to lastBadHtml, needs no lookup; onPrepareDialog then shows the
     * item info without fetching.
     */
    private boolean needsMetadataFetch(final String url) {
        return (url != null) && !url.equals(this.lastBadHtml);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
        case 2:
            LayoutInflater inflater = LayoutInflater.from(this);
            this.trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
            AlertDialog.Builder infoBuilder = new AlertDialog.Builder(this);
            infoBuilder.setTitle(R.string.track_info_dialog_title);
            infoBuilder.setView(this.trackInfoView);
            infoBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

            @Override
            public final void onClick(DialogInterface dialog, int which) {
                Audio578923.this.showingTrackInfo = false;
            }

            }
            );
            infoBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public final void onCancel(DialogInterface dialog) {
                Audio578923.this.showingTrackInfo = false;
            }

            }
            );
            dialog = infoBuilder.create();
            break;
        case 3:
            ProgressDialog waitDialog = new ProgressDialog(this);
            waitDialog.setMessage(getString(R.string.getting_track_info));
            waitDialog.setIndeterminate(true);
            waitDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public final void onCancel(DialogInterface dialog) {
                // Only an active lookup is cancelled. Removing the dialog makes the next
                // showDialog(3) build a new one.
                if (Audio578923.this.metadataTask != null) {
                    Audio578923.this.metadataTask.cancel(true);
                    Audio578923.this.metadataTask = null;
                    Audio578923.this.pendingItem = null;
                    Audio578923.this.removeDialog(3);
                }
            }

            }
            );
            dialog = waitDialog;
            break;
        default:
            dialog = super.onCreateDialog(id);
            break;
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
        case 2:
            // The contents are refreshed only while showingTrackInfo is set.
            if (this.showingTrackInfo && (this.trackInfoView != null)) {
                TextView textView;
                textView = (TextView)this.trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    if ((this.trackInfoTitle != null) && (this.trackInfoTitle.length() > 0))
                        textView.setText(this.trackInfoTitle);
                    else
                        textView.setText(getString(R.string.track_has_no_title));
                }
                View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                View artistDivider = this.trackInfoView.findViewById(R.id.artist_line);
                TextView artistView = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
                if ((this.trackInfoArtist != null) && (this.trackInfoArtist.length() > 0)) {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.VISIBLE);
                    if (artistDivider != null)
                        artistDivider.setVisibility(View.VISIBLE);
                    if (artistView != null) {
                        artistView.setText(this.trackInfoArtist);
                        artistView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.GONE);
                    if (artistDivider != null)
                        artistDivider.setVisibility(View.GONE);
                    if (artistView != null)
                        artistView.setVisibility(View.GONE);
                }
                View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                View albumDivider = this.trackInfoView.findViewById(R.id.album_line);
                TextView albumView = (TextView)this.trackInfoView.findViewById(R.id.album_text);
                if ((this.trackInfoAlbum != null) && (this.trackInfoAlbum.length() > 0)) {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.VISIBLE);
                    if (albumDivider != null)
                        albumDivider.setVisibility(View.VISIBLE);
                    if (albumView != null) {
                        albumView.setText(this.trackInfoAlbum);
                        albumView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.GONE);
                    if (albumDivider != null)
                        albumDivider.setVisibility(View.GONE);
                    if (albumView != null)
                        albumView.setVisibility(View.GONE);
                }
                View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                View yearDivider = this.trackInfoView.findViewById(R.id.year_line);
                TextView yearView = (TextView)this.trackInfoView.findViewById(R.id.year_text);
                if ((this.trackInfoYear != null) && (this.trackInfoYear.length() > 0)) {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.VISIBLE);
                    if (yearDivider != null)
                        yearDivider.setVisibility(View.VISIBLE);
                    if (yearView != null) {
                        yearView.setText(this.trackInfoYear);
                        yearView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.GONE);
                    if (yearDivider != null)
                        yearDivider.setVisibility(View.GONE);
                    if (yearView != null)
                        yearView.setVisibility(View.GONE);
                }
                View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastDivider = this.trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastView = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
                if ((this.trackInfoShoutcast != null) && (this.trackInfoShoutcast.length() > 0)) {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastDivider != null)
                        shoutcastDivider.setVisibility(View.VISIBLE);
                    if (shoutcastView != null) {
                        shoutcastView.setText(this.trackInfoShoutcast);
                        shoutcastView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastDivider != null)
                        shoutcastDivider.setVisibility(View.GONE);
                    if (shoutcastView != null)
                        shoutcastView.setVisibility(View.GONE);
                }
                View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                View descriptionDivider = this.trackInfoView.findViewById(R.id.description_line);
                TextView metadataView = (TextView)this.trackInfoView.findViewById(R.id.description_text);
                if ((this.trackInfoDescription != null) && (this.trackInfoDescription.length() > 0)) {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.VISIBLE);
                    if (descriptionDivider != null)
                        descriptionDivider.setVisibility(View.VISIBLE);
                    if (metadataView != null) {
                        metadataView.setText(this.trackInfoDescription);
                        metadataView.setVisibility(View.VISIBLE);
                        // The scroll is posted so that it runs after the description text has been
                        // laid out, bringing back the saved offset.
                        final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {

                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Audio578923.this.trackInfoScrollY);
                                }

                            }
                            );
                        }
                    }
                }
                else {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.GONE);
                    if (descriptionDivider != null)
                        descriptionDivider.setVisibility(View.GONE);
                    if (metadataView != null)
                        metadataView.setVisibility(View.GONE);
                }
            }
            break;
        case 3:
            // pendingItem is read once. When it is null, an error toast is posted instead of a
            // lookup.
            final AudioItem metadataItem = this.pendingItem;
            if (metadataItem != null) {
                if (metadataItem.type.isLive()) {
                    // A blocked URL skips the lookup and goes straight to showTrackInfo with an
                    // empty result.
                    if (needsMetadataFetch(metadataItem.uri)) {
                        // pendingItem is set to the same item again; showTrackInfo clears it when
                        // the lookup ends.
                        this.pendingItem = metadataItem;
                        TrackResolveCallback callback = new TrackResolveCallback(this, metadataItem);
                        ShoutcastInfoTask shoutcastTask = new ShoutcastInfoTask(callback);
                        this.metadataTask = shoutcastTask;
                        shoutcastTask.execute(new String[] { metadataItem.uri });
                    }
                    else
                        showTrackInfo(metadataItem, AudioResult.empty());
                }
                else {
                    this.pendingItem = metadataItem;
                    TrackInfoCallback callback = new TrackInfoCallback(this, metadataItem);
                    if (metadataItem.isAsset()) {
                        LocalInfoTask localTask = new LocalInfoTask(callback);
                        this.metadataTask = localTask;
                        try {
                            String assetPath = metadataItem.uri;
                            // After recreation an expandable list may still be loading; the url is
                            // then used alone.
                            String playlistFolder = (this.playlist != null) ? this.playlist.audioFolder : null;
                            // Example: folder "music" and uri "a.mp3" give "music/a.mp3"; a null
                            // or empty folder leaves "a.mp3".
                            if ((playlistFolder != null) && !"".equals(playlistFolder))
                                assetPath = playlistFolder + "/" + assetPath;
                            // openFd throws IOException for a missing or compressed asset. The
                            // catch then clears the lookup and posts TrackFallbackRunnable for the
                            // item.
                            localTask.execute(new AssetFileDescriptor[] { getAssets().openFd(assetPath) });
                        }
                        catch (IOException ex) {
                            ex.printStackTrace();
                            this.metadataTask = null;
                            this.pendingItem = null;
                            if (this.uiHandler != null)
                                this.uiHandler.post(new TrackFallbackRunnable(this, metadataItem));
                        }
                    }
                    else {
                        RemoteInfoTask remoteTask = new RemoteInfoTask(callback);
                        this.metadataTask = remoteTask;
                        remoteTask.execute(new String[] { metadataItem.uri });
                    }
                }
            }
            else if (this.uiHandler != null) {
                this.uiHandler.post(new ToastErrorRunnable(this));
            }
            break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Return from the write-settings screen. If access is now granted and a request is still
        // pending, the flow moves on to the storage permission check; otherwise the pending pair
        // is cleared.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if ((this.pendingPermissionType != -1) && (this.pendingPermissionExtra != -1))
                    checkPermissionAndSetRingtone(this.pendingPermissionType, this.pendingPermissionExtra);
            }
            else
                this.pendingPermissionType = this.pendingPermissionExtra = -1;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private boolean isPhone() {
        // A missing TelephonyManager counts as a phone, so the ringtone option is hidden only when
        // the device reports PHONE_TYPE_NONE.
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return (telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Final stage. It needs mounted external storage, a valid position and an item that is not
     * live, then passes the item, the audio folder and the sound type to SetRingtoneService. Every
     * failure ends in a toast. The ringtone type is refused on a device without telephony, while
     * notification and alarm sounds are still allowed.
     */
    private void setAsRingtone(final int position, int type) {
        AudioItem audioItem = null;
        String message;
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (this.playlist != null) {
                if (this.playlist.isValidIndex(position))
                    audioItem = this.playlist.getItem(position);
                if (audioItem != null) {
                    if (!audioItem.type.isLive()) {
                        if (isPhone() || (type != RingtoneManager.TYPE_RINGTONE)) {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.ixdelin.laguddydoresfullalbum.SetRingtoneService.AUDIO_ITEM", audioItem);
                            intent.putExtra("com.ixdelin.laguddydoresfullalbum.SetRingtoneService.AUDIO_FOLDER", this.playlist.audioFolder);
                            intent.putExtra("com.ixdelin.laguddydoresfullalbum.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        }
                        else
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else {
                        message = getString(R.string.unable_to_set_live_stream, getTypeLabel(type));
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            message = getString(R.string.unable_to_set_no_external_storage, getTypeLabel(type));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Label for the toast messages. It throws for any type other than the three RingtoneManager
     * constants used above.
     */
    private String getTypeLabel(int type) {
        String label;
        switch (type) {
        case RingtoneManager.TYPE_RINGTONE:
            label = getString(R.string.ringtone);
            break;
        case RingtoneManager.TYPE_NOTIFICATION:
            label = getString(R.string.notification_sound);
            break;
        case RingtoneManager.TYPE_ALARM:
            label = getString(R.string.alarm_sound);
            break;
        default:
            throw new IllegalArgumentException("Invalid type: " + type);
        }
        return label;
    }

    /**
     * Builds share text: the title, then the non-empty artist, album and year in parentheses
     * separated by commas, then the URI when the item allows sharing it. Without a title the URI
     * alone is used. Example: title "Song", artist "Band", year "1999", no album and sharable URI
     * u give "Song (Band, 1999) u" inside listening_to. A null item gives listening_to with an
     * empty string.
     */
    private String getListeningToText(final AudioItem audioItem) {
        StringBuilder sb = new StringBuilder();
        if (audioItem != null) {
            String shareTitle = audioItem.title;
            String shareUrl = null;
            if ((shareTitle != null) && (shareTitle.length() > 0)) {
                String shareArtist = audioItem.artist;
                String shareAlbum = audioItem.album;
                String shareYear = audioItem.year;
                boolean hasArtist = (shareArtist != null) && (shareArtist.length() > 0);
                boolean hasAlbum = (shareAlbum != null) && (shareAlbum.length() > 0);
                boolean hasYear = (shareYear != null) && (shareYear.length() > 0);
                String title;
                if (hasArtist || hasAlbum || hasYear) {
                    title = shareTitle + " (";
                    if (hasArtist) {
                        title += shareArtist;
                        if (hasAlbum)
                            title += ", " + shareAlbum;
                        if (hasYear)
                            title += ", " + shareYear;
                    }
                    else if (hasAlbum) {
                        title += shareAlbum;
                        if (hasYear)
                            title += ", " + shareYear;
                    }
                    else if (hasYear)
                        title += shareYear;
                    title += ")";
                }
                else
                    title = shareTitle;
                if (audioItem.sharesUri()) {
                    shareUrl = audioItem.uri;
                    boolean addSpace = title.length() > 0;
                    if (addSpace)
                        title += " ";
                    title += shareUrl;
                }
                sb.append(title);
            }
            else {
                shareUrl = audioItem.uri;
                if ((shareUrl != null) && (shareUrl.length() > 0)) {
                    sb.append(shareUrl);
                }
            }
        }
        String unformatted = sb.toString();
        return getString(R.string.listening_to, unformatted);
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.resumePosition = 0;
                    Intent intent = new Intent(this.audioService.getPlayAction(), null,
                        this, this.audioService.getClass());
                    intent.putExtra("com.ixdelin.laguddydoresfullalbum.extra.TRACK_INDEX",
                        (this.playlist != null) ? this.playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.ixdelin.laguddydoresfullalbum.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    Audio578923.getEventKey();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause) {
                if (this.audioService != null) {
                    Intent intent = new Intent(this.audioService.getPauseAction(), null,
                        this, this.audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.stop) {
                if (this.audioService != null) {
                    Intent intent = new Intent(this.audioService.getStopAction(), null,
                        this, this.audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.prev) {
                if (this.isPlayingPlaylist()) {
                    Intent intent = new Intent(this.audioService.getPreviousAction(), null,
                        this, this.audioService.getClass());
                    startService(intent);
                }
                else if (this.playlist != null) {
                    this.playlist.moveToPrevious();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            else if (id == R.id.next) {
                if (this.isPlayingPlaylist()) {
                    Intent intent = new Intent(this.audioService.getNextAction(), null,
                        this, this.audioService.getClass());
                    startService(intent);
                }
                else if (this.playlist != null) {
                    this.playlist.moveToNext(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            else if (id == R.id.indicator_shuffle) {
                // The mode is read from preferences rather than from the list, so the toggle
                // always flips the stored value.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                        getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                        getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF,
                        getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
                }
            }
        }
    }

    /**
     * Expands the refresh action view when the item exists. Otherwise the request is kept in
     * refreshPending for onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
            this.refreshPending = false;
        }
        else
            this.refreshPending = true;
    }

    /**
     * Collapses the action view and clears any pending start, so a stop before the menu exists
     * also cancels the deferred start.
     */
    private void stopRefreshAnimation() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        this.refreshPending = false;
    }

    /**
     * Full repaint of the control bar from the service. While the service plays this list it
     * enables the bar, sets its maximum to the duration, shows position and total, starts the
     * one-second loop if playing, attaches the seek listener and sets the play and pause buttons.
     * Otherwise everything resets to 0:00 and no_track, blinking stops and the list repaints.
     */
    private void updatePlaybackUi() {
        // Looked up fresh on every call because onStop nulls the cached seek bar.
        this.seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if ((this.audioService != null) && this.isPlayingPlaylist()) {
                this.seekBar.setEnabled(true);
                if (this.audioService.isTrackLoaded()) {
                    final int duration = this.audioService.getDuration();
                    this.seekBar.setMax(duration);
                    // The title is replaced only when no title view is cached, no status text
                    // exists, or it still shows no_track. An error or other message set earlier
                    // therefore survives a repaint.
                    if ((this.titleView == null) || (this.statusText == null) || (this.statusText.equals(getString(R.string.no_track))))
                        setTrackTitle(this.audioService.getNowPlayingText());
                    final int position = this.audioService.getCurrentPosition();
                    if (position != -1) {
                        this.seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormat.format(position));
                    }
                    else {
                        this.seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int total = this.audioService.getDuration();
                    if (total != -1)
                        setTotalTimeText(TimeFormat.format(total));
                    else
                        setTotalTimeText("0:00");
                    if (this.audioService.isPlaying()) {
                        this.seekBar.postDelayed(this.progressUpdater, 1000);
                    }
                }
                else {
                    this.seekBar.setProgress(0);
                }
                // The listener is attached on every repaint. A user seek goes to the service only
                // while it still plays this list, but the time text follows the thumb whenever a
                // service exists.
                this.seekBar.setOnSeekBarChangeListener(
                    new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser) {
                            if (Audio578923.this.audioService != null) {
                                if (Audio578923.this.isPlayingPlaylist()) {
                                    Audio578923.this.audioService.seekTo(progress);
                                }
                                Audio578923.this.setCurrentTimeText(TimeFormat.format(progress));
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }

                    }
                );
                setPlayButtonsVisible(this.audioService.isPlaying());
            }
            else {
                this.seekBar.setEnabled(false);
                this.seekBar.setProgress(0);
                setPlayButtonsVisible(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlink();
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Asks the manager to load the JSON file if it is no older than expiresIn milliseconds. The
     * answer comes back as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which makes the receiver
     * fall back to expandPlaylist.
     */
    private void loadPlaylist(long expiresIn) {
        Intent intent = new Intent("com.ixdelin.laguddydoresfullalbum.Audio578923.PlaylistManager.action.LOAD", null, this,
            Audio578923_PlaylistManager.class);
        intent.putExtra("com.ixdelin.laguddydoresfullalbum.PlaylistManager.extra.FILENAME", "Audio578923_playlist.json");
        intent.putExtra("com.ixdelin.laguddydoresfullalbum.PlaylistManager.extra.MAX_AGE_MILLISECS", expiresIn);
        startService(intent);
    }

    /**
     * Only the file name travels in the intent, so the list itself is handed over through the
     * manager's static current-playlist slot before the SAVE command starts.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.ixdelin.laguddydoresfullalbum.Audio578923.PlaylistManager.action.SAVE", null, this,
            Audio578923_PlaylistManager.class);
        intent.putExtra("com.ixdelin.laguddydoresfullalbum.PlaylistManager.extra.FILENAME", "Audio578923_playlist.json");
        Audio578923_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(intent);
    }

    /**
     * When both buttons exist exactly one is visible: pause when the argument is true and the
     * service holds this list, play otherwise. The buttons are looked up lazily.
     */
    private void setPlayButtonsVisible(boolean isPlaying) {
        isPlaying = isPlaying && isPlayingPlaylist();
        if (this.playButton == null)
            this.playButton = (ImageButton)findViewById(R.id.play);
        if (this.playButton != null) {
            if (isPlaying)
                this.playButton.setVisibility(View.GONE);
            else
                this.playButton.setVisibility(View.VISIBLE);
        }
        if (this.pauseButton == null)
            this.pauseButton = (ImageButton)findViewById(R.id.pause);
        if (this.pauseButton != null) {
            if (isPlaying)
                this.pauseButton.setVisibility(View.VISIBLE);
            else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * SHUFFLE tints the icon with the primary color and keeps its current drawable. Every other
     * mode resets the shuffle drawable and uses the secondary tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton imageView = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            switch (shuffleMode) {
            case SEQUENTIAL:
                imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                break;
            case SHUFFLE:
                imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                break;
            default:
                imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }

    /** Hands the new playlist to the audio service, carrying over the current track and player state. */
    private void syncServicePlaylist(final Playlist newTrackList) {
        // Nothing happens without a bound service or a new list. Callers assign this.playlist
        // before calling, so the same-object test asks whether the service already holds the new
        // list. If the service holds an unrelated list, the method returns without touching it.
        if ((this.audioService != null) && (newTrackList != null)) {
            Playlist serviceTrackList = this.audioService.getPlaylist();
            if (serviceTrackList != null) {
                Playlist.createEmpty();
                if (!serviceTrackList.isSameObject(this.playlist)) {
                    if (!serviceTrackList.isSamePlaylist(newTrackList))
                        return;
                    // The service list's index is trusted only if its item at that index still
                    // matches the service's current item. Otherwise the current item is searched
                    // in the new list, first by equality and then by URI. Example: service on item
                    // X at 4, new list has X at 7, so index 7 becomes current. If neither search
                    // finds it, -1 fails isValidIndex and the new list keeps its own index.
                    int currentPos = serviceTrackList.getCurrentIndex();
                    if ((currentPos == -1) || !AudioItem.areSame(serviceTrackList.getItem(currentPos),
                        this.audioService.getCurrentItem())) {
                        AudioItem audioItem = this.audioService.getCurrentItem();
                        if (audioItem != null) {
                            currentPos = newTrackList.indexOf(audioItem);
                            if (currentPos == -1) {
                                currentPos = newTrackList.indexOfUri(audioItem.uri);
                            }
                        }
                        else
                            currentPos = -1;
                    }
                    if (newTrackList.isValidIndex(currentPos))
                        newTrackList.setCurrentIndex(currentPos);
                }
                // The player state is copied even when the service already held the same list
                // object.
                newTrackList.playerState = this.audioService.getState();
            }
            // The service receives the new list even when it previously held none.
            this.audioService.setPlaylist(newTrackList);
            this.audioService.resumePosition = 0;
        }
    }

    /**
     * Every cache status or load broadcast repaints the list. A LOADED broadcast also starts a new
     * reconciliation pass first.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        public AudioCacheServiceReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            if ("com.ixdelin.laguddydoresfullalbum.AudioCache.broadcast.LOADED".equals(intent.getAction()))
                Audio578923.this.startCacheSync();
            if ((Audio578923.this.recyclerView != null) && (Audio578923.this.recyclerView.getAdapter() != null))
                Audio578923.this.recyclerView.getAdapter().notifyDataSetChanged();
        }

    }

    public class AudioServiceReceiver extends BroadcastReceiver {

        AudioServiceReceiver() {
            super();
        }

        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();
            // Player broadcasts are ignored unless the service is playing this screen's list.
            if (!Audio578923.this.isPlayingPlaylist())
                return;
            if (AudioServiceReceiver.ACTION_STATE_CHANGED.equals(action)) {
                String stateText = intent.getStringExtra("com.ixdelin.laguddydoresfullalbum.extra.STATE");
                intent.getIntExtra("com.ixdelin.laguddydoresfullalbum.extra.PLAYER_TYPE", 0);
                AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateText);
                switch (state) {
                // Preparing already shows the pause button and resets the position, so the
                // controls react before any audio starts.
                case Preparing:
                    if (Audio578923.this.audioService != null)
                        Audio578923.this.setTrackTitle(Audio578923.this.audioService.getNowPlayingText());
                    Audio578923.this.setPlayButtonsVisible(true);
                    Audio578923.this.stopBlink();
                    if (Audio578923.this.seekBar != null)
                        Audio578923.this.seekBar.setProgress(0);
                    Audio578923.this.setCurrentTimeText("0:00");
                    break;
                // Stopped clears the position and shows play. The title is blanked unless it is
                // null or already shows no_track.
                case Stopped:
                    if (Audio578923.this.seekBar == null)
                        Audio578923.this.seekBar = (SeekBar)findViewById(R.id.seekbar);
                    if (Audio578923.this.seekBar != null)
                        Audio578923.this.seekBar.setProgress(0);
                    Audio578923.this.setCurrentTimeText("0:00");
                    Audio578923.this.setPlayButtonsVisible(false);
                    Audio578923.this.stopBlink();
                    if ((Audio578923.this.statusText != null) && !Audio578923.this.statusText.equals(getString(R.string.no_track)))
                        Audio578923.this.setTrackTitle("");
                    break;
                // Playing does a full repaint, which also restarts the one-second progress loop.
                case Playing:
                    Audio578923.this.updatePlaybackUi();
                    Audio578923.this.setPlayButtonsVisible(true);
                    Audio578923.this.stopBlink();
                    break;
                // Paused shows play and blinks the time view until playback resumes or stops.
                case Paused:
                    Audio578923.this.setPlayButtonsVisible(false);
                    if (Audio578923.this.blinkTimer != null)
                        Audio578923.this.blinkTimer.start();
                    break;
                default:
                    break;
                }
                RecyclerView.Adapter adapter = Audio578923.this.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if (AudioServiceReceiver.ACTION_POSITION_CHANGED.equals(action)) {
                if (Audio578923.this.seekBar != null) {
                    // The seek position defaults to 0 when the extra is absent.
                    int position = intent.getIntExtra("com.ixdelin.laguddydoresfullalbum.extra.SEEK_POSITION", 0);
                    Audio578923.this.seekBar.setProgress(position);
                    Audio578923.this.setCurrentTimeText(TimeFormat.format(position));
                }
            }
            else if (AudioServiceReceiver.ACTION_NOW_PLAYING_TEXT_CHANGED.equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.ixdelin.laguddydoresfullalbum.extra.NOW_PLAYING_TEXT");
                // Empty or missing text becomes no_track. While the player is stopped, non-empty
                // text is blanked unless the title is null or currently shows no_track.
                if ((nowPlayingText == null) || (nowPlayingText.length() == 0))
                    nowPlayingText = getString(R.string.no_track);
                else if ((Audio578923.this.audioService != null) &&
                    (Audio578923.this.audioService.getState() == AudioService.PlayerState.Stopped)) {
                    if ((Audio578923.this.statusText != null) && !Audio578923.this.statusText.equals(getString(R.string.no_track)))
                        nowPlayingText = "";
                }
                Audio578923.this.setTrackTitle(nowPlayingText);
            }
            else if (AudioServiceReceiver.ACTION_TRACK_CHANGED.equals(action)) {
                ;
            }
            else if (AudioServiceReceiver.ACTION_ERROR.equals(action)) {
                // Error text replaces the track title; a missing message is ignored.
                String errorMessage = intent.getStringExtra("com.ixdelin.laguddydoresfullalbum.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    Audio578923.this.setTrackTitle(errorMessage);
                }
            }
        }

        private static final String ACTION_STATE_CHANGED = "com.ixdelin.laguddydoresfullalbum.broadcast.STATE_CHANGED";
        private static final String ACTION_NOW_PLAYING_TEXT_CHANGED = "com.ixdelin.laguddydoresfullalbum.broadcast.NOW_PLAYING_TEXT_CHANGED";
        private static final String ACTION_POSITION_CHANGED = "com.ixdelin.laguddydoresfullalbum.broadcast.POSITION_CHANGED";
        private static final String ACTION_TRACK_CHANGED = "com.ixdelin.laguddydoresfullalbum.broadcast.TRACK_CHANGED";
        private static final String ACTION_ERROR = "com.ixdelin.laguddydoresfullalbum.broadcast.ERROR";

    }

    /**
     * Handles the manager's results. LOADED and EXPANDED both adopt the manager's list, apply the
     * stored modes, sync the list with the service and refresh the adapter. LOADED also saves the
     * list back and repaints the controls, while EXPANDED stops the spinner. NOT_LOADED falls back
     * to expanding from resources, and an expansion error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        PlaylistManagerReceiver() {
            super();
        }

        @Override
        public void onReceive(final Context context, Intent intent) {
            String action = intent.getAction();
            if (PlaylistManagerReceiver.ACTION_PLAYLIST_LOADED.equals(action)) {
                // isPlaying is computed before this.playlist is replaced, so it compares the
                // service's list with the old one. A service with no list counts as a match.
                boolean isPlaying = (Audio578923.this.audioService != null) &&
                    ((Audio578923.this.audioService.getPlaylist() == null) ||
                    Audio578923.this.audioService.getPlaylist().isSamePlaylist(Audio578923.this.playlist));
                Playlist.RepeatMode repeat = Audio578923.this.getRepeatMode();
                Playlist.ShuffleMode shuffle = Audio578923.this.getShuffleMode();
                Playlist newPlaylist = Audio578923_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    Audio578923.this.playlist = newPlaylist;
                    Audio578923.this.playlist.repeatMode = repeat;
                    Audio578923.this.playlist.shuffleMode = shuffle;
                    Audio578923.this.syncServicePlaylist(Audio578923.this.playlist);
                    Audio578923.this.refreshPlaylistAdapter();
                    Audio578923.this.updateShuffleIndicator(Audio578923.this.getShuffleMode());
                    Audio578923.this.updateRepeatIndicator(Audio578923.this.getRepeatMode());
                    Audio578923.this.savePlaylist();
                    // A service whose list matched the old one is given the new list again after
                    // syncServicePlaylist, with its resume position reset to 0.
                    if (isPlaying) {
                        Audio578923.this.audioService.setPlaylist(Audio578923.this.playlist);
                        Audio578923.this.audioService.resumePosition = 0;
                    }
                    Audio578923.this.updatePlaybackUi();
                    if ((Audio578923.this.audioService != null) && Audio578923.this.isPlayingPlaylist()) {
                        if (Audio578923.this.audioService.getState() == AudioService.PlayerState.Paused) {
                            if (Audio578923.this.blinkTimer != null)
                                Audio578923.this.blinkTimer.start();
                        }
                    }
                }
            }
            else if (PlaylistManagerReceiver.ACTION_PLAYLIST_NOT_LOADED.equals(action)) {
                Audio578923.this.expandPlaylist();
            }
            else if (PlaylistManagerReceiver.ACTION_PLAYLIST_EXPANDED.equals(action)) {
                // Same pre-replacement comparison as for LOADED.
                boolean isPlaying = (Audio578923.this.audioService != null) &&
                    ((Audio578923.this.audioService.getPlaylist() == null) ||
                    Audio578923.this.audioService.getPlaylist().isSamePlaylist(Audio578923.this.playlist));
                Playlist.RepeatMode repeat = Audio578923.this.getRepeatMode();
                Playlist.ShuffleMode shuffle = Audio578923.this.getShuffleMode();
                Playlist newPlaylist = Audio578923_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    Audio578923.this.playlist = newPlaylist;
                    Audio578923.this.playlist.repeatMode = repeat;
                    Audio578923.this.playlist.shuffleMode = shuffle;
                    Audio578923.this.syncServicePlaylist(Audio578923.this.playlist);
                    Audio578923.this.refreshPlaylistAdapter();
                    Audio578923.this.updateShuffleIndicator(Audio578923.this.getShuffleMode());
                    Audio578923.this.updateRepeatIndicator(Audio578923.this.getRepeatMode());
                    if (isPlaying) {
                        Audio578923.this.audioService.setPlaylist(Audio578923.this.playlist);
                        Audio578923.this.audioService.resumePosition = 0;
                    }
                }
                Audio578923.this.stopRefreshAnimation();
            }
            else if (PlaylistManagerReceiver.ACTION_ERROR.equals(action)) {
                String stringStatus = intent.getStringExtra("com.ixdelin.laguddydoresfullalbum.PlaylistManager.extra.STATUS");
                if (stringStatus != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(stringStatus);
                    switch (status) {
                    case ERROR_SAVING:
                    case ERROR_LOADING:
                        break;
                    case ERROR_EXPANDING:
                        Audio578923.this.stopRefreshAnimation();
                        break;
                    default:
                        break;
                    }
                }
            }
        }

        private static final String ACTION_PLAYLIST_NOT_LOADED = "com.ixdelin.laguddydoresfullalbum.Audio578923.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
        private static final String ACTION_PLAYLIST_LOADED = "com.ixdelin.laguddydoresfullalbum.Audio578923.PlaylistManager.broadcast.PLAYLIST_LOADED";
        private static final String ACTION_PLAYLIST_SAVED = "com.ixdelin.laguddydoresfullalbum.Audio578923.PlaylistManager.broadcast.PLAYLIST_SAVED";
        private static final String ACTION_PLAYLIST_EXPANDED = "com.ixdelin.laguddydoresfullalbum.Audio578923.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
        private static final String ACTION_ERROR = "com.ixdelin.laguddydoresfullalbum.Audio578923.PlaylistManager.broadcast.ERROR";

    }

    /**
     * Registered from onStart to onStop for sound-setting results; both branches take no action.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();
            if (SetRingtoneReceiver.ACTION_RINGTONE_SET.equals(action)) {
                ;
            }
            else if (SetRingtoneReceiver.ACTION_ERROR.equals(action)) {
                ;
            }
        }

        private static final String ACTION_RINGTONE_SET = "com.ixdelin.laguddydoresfullalbum.SetRingtoneService.RINGTONE_SET";
        private static final String ACTION_ERROR = "com.ixdelin.laguddydoresfullalbum.SetRingtoneService.ERROR";

    }

    /**
     * View references cached lazily by the setters below. onStop clears titleView and seekBar; the
     * others are kept.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;

    /**
     * Last text passed to setTrackTitle. It is saved and restored across recreation and compared
     * with no_track to decide whether the title may be overwritten.
     */
    private String statusText;

    /**
     * Toolbar swatch color, applied to the control bar background.
     */
    private int toolbarColor;

    private void setTotalTimeText(final String text) {
        if (this.totalTimeView == null)
            this.totalTimeView = (TextView)this.findViewById(R.id.time_total);
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(text);
        }
    }

    private void setCurrentTimeText(final String text) {
        if (this.currentTimeView == null)
            this.currentTimeView = (TextView)this.findViewById(R.id.time_current);
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }

    /**
     * The text is recorded even when the view is missing, so a later repaint or a state save still
     * has it.
     */
    private void setTrackTitle(final String title) {
        this.statusText = title;
        if (this.titleView == null)
            this.titleView = (TextView)this.findViewById(R.id.track_title);
        if (this.titleView != null) {
            this.titleView.setText(title);
        }
    }

    /**
     * Forces the time view visible after stopping the timer, so a stop in the middle of a blink
     * does not leave it hidden.
     */
    private void stopBlink() {
        if ((this.blinkTimer != null) && (this.currentTimeView != null)) {
            this.blinkTimer.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * One Toast is reused with its text replaced, so quick mode changes update a single message
     * instead of queueing several.
     */
    private void showToast(final String message) {
        if ((message != null) && (message.length() > 0)) {
            if (this.toast == null)
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    /**
     * OFF uses the plain repeat icon with the secondary tint. ONE_TRACK uses the repeat-one icon,
     * and ALL_TRACKS the plain icon, both with the primary tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            switch (repeatMode) {
            case OFF:
                imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                break;
            case ONE_TRACK:
                imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                break;
            case ALL_TRACKS:
                imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                imageView.setColorFilter(ThemeUtils.getAttributeColor(this, R.attr.colorPrimary));
                imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                break;
            default:
                imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }

}
