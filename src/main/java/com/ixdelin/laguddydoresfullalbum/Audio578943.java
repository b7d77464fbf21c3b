/*
 * Shows one audio playlist in a RecyclerView under a play, pause, previous, next, shuffle and
 * repeat control bar, and drives playback by binding to AudioService and sending it intents that
 * carry an action string and a track index. The playlist is either built at once from resource
 * arrays or, when Playlist.isExpandable says so, loaded or expanded by
 * Audio578943_PlaylistManager. The manager's broadcasts come back through PlaylistManagerReceiver,
 * which swaps in the new list and reconciles it with the list the service holds. Service
 * broadcasts update the title, seek bar, buttons and blink timer, while the bound
 * AudioCacheService supplies download and cache state that CacheUpdateTask reconciles off the main
 * thread. Service connections and most receivers are set up in onStart and torn down in onStop, so
 * playback fields can be null until the player connection reports in.
 */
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

/**
 * Acts as its own click listener for the control bar and as the adapter's row-click and
 * context-menu listener, so the adapter calls back into onItemClick and onCreateContextMenu here.
 */
public class Audio578943 extends AndromoActivity implements
        View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener
{

    /**
     * Request code for the storage prompt when setting a ringtone. The same value goes to
     * requestPermissions, comes back in onRequestPermissionsResult, and is kept in
     * pendingPermissionType to choose the RingtoneManager type.
     */
    private static final int REQUEST_WRITE_RINGTONE = 1;
    /**
     * Request code for the notification-sound path, used in the same three places as the ringtone
     * code.
     */
    private static final int REQUEST_WRITE_NOTIFICATION = 2;
    /**
     * Request code for the alarm-sound path, used in the same three places as the ringtone code.
     */
    private static final int REQUEST_WRITE_ALARM = 3;
    /**
     * Request code for the system write-settings screen. onActivityResult matches it and, if
     * writing is now allowed, resumes the storage step with the pending type and track.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * Managed dialog id that shows the fetched track details. It is filled in onPrepareDialog from
     * the trackInfo fields.
     */
    static final int DIALOG_TRACK_INFO = 2;
    /**
     * Managed dialog id for the indeterminate progress dialog. Preparing it is what starts the
     * fetch for trackInfoItem.
     */
    static final int DIALOG_GET_TRACK_INFO = 3;

    /**
     * Key in the getPrefs file that holds a Playlist.ShuffleMode name. getShuffleModeSetting reads
     * it back with valueOf.
     */
    private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
    /**
     * Key in the getPrefs file that holds a Playlist.RepeatMode name. getRepeatModeSetting reads
     * it back with valueOf.
     */
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";

    /**
     * Keys for onSaveInstanceState and onCreate. The two sides must use the same key for each
     * value, or a rotated screen loses that value and falls back to the getter's default.
     */
    private static final String BUNDLE_LAST_BAD_7_HTML = "LastBad7Html";
    private static final String BUNDLE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String BUNDLE_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String BUNDLE_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String BUNDLE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String BUNDLE_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String BUNDLE_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String BUNDLE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String BUNDLE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String BUNDLE_TRACK_INFO_SCROLLY = "TrackInfoScrollY";
    private static final String BUNDLE_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String BUNDLE_STATUS_TEXT = "StatusText";
    private static final String BUNDLE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String BUNDLE_START_PROGRESS_WHEN_ACTION_READY =
            "StartProgressWhenActionReady";

    private static boolean isLiveStreamSetAsRingtone = true;

    /**
     * Static, so one checker is shared by every instance of this screen. It is used by
     * isParentReachable.
     */
    private static AndromoActivity.ReachabilityChecker reachabilityChecker =
            new AndromoActivity.ReachabilityChecker();

    private int toolbarColor;
    /**
     * Last text passed to setTrackTitle, whether or not the view existed. Comparing it with the
     * no_track string decides whether a new now-playing text may overwrite the title, and it
     * survives rotation through the bundle.
     */
    private String statusText;
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * True between the cache service connecting and disconnecting.
     */
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Task most recently started by startCacheSync. onStop cancels it through this reference.
     */
    private CacheUpdateTask cacheUpdateTask;
    /**
     * Registered in onCreate and unregistered in onDestroy rather than in onStart and onStop, so
     * cache broadcasts still reach a stopped screen.
     */
    private final AudioCacheServiceReceiver audioCacheServiceReceiver = new AudioCacheServiceReceiver();
    /**
     * Root of the track info layout, inflated in onCreateDialog. onPrepareDialog fills it, and
     * onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the info dialog. It is saved while the dialog shows, reset to 0 for fresh
     * results, and applied after layout in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * Text fields shown by the info dialog. An empty or null field hides its heading, divider and
     * text, and all of them are written to the saved state.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose details are being fetched. Non-null means a fetch is pending; it is parcelled on
     * save so a recreated screen can reopen the progress dialog and fetch again.
     */
    AudioItem trackInfoItem;
    /**
     * Running fetch task. It is cancelled when the progress dialog is cancelled or the activity is
     * destroyed, and cleared in onTrackInfoReady.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Compared with a live item's URI by isNewTrackInfo. When they are equal, the Shoutcast query
     * is skipped and an empty result is shown at once. It survives rotation through the bundle.
     */
    volatile String lastBadHtml;
    /**
     * Set from Playlist.isExpandable. When true, the list comes from the playlist manager, is
     * saved in onStop and is reloaded in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * When true and the service is available, track 0 is played and the flag is cleared. onCreate
     * resets it to false.
     */
    private boolean pendingAutoPlay;
    /**
     * Set true while the system asks for a retained instance and cleared again in onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The toolbar refresh item, or null before the menu is built or when the item was removed.
     * startRefreshAnimation falls back to startProgressWhenReady while it is null.
     */
    private MenuItem refreshItem;
    /**
     * Remembers that a refresh animation was asked for before the menu existed, so
     * onCreateOptionsMenu can start it. It is saved across rotation.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps the refresh item. It follows playlistExpandable on a fresh
     * start.
     */
    private boolean needRefreshAction;
    /**
     * True while the info dialog is meant to be visible. Its buttons clear it, onPrepareDialog
     * fills views only when it is set, and saved state restores it.
     */
    boolean showingTrackInfo;

    // Restore data when device rotates
    private Playlist playlist;
    /**
     * Cleared when the cache service disconnects.
     */
    private AudioLoadTask audioLoadTask;
    /**
     * Cached view lookups. onStop nulls seekBar and trackTitleView so they are found again after
     * restart, and the setters look a view up lazily when the field is null.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 means not yet resolved. onCreate fills it from AppInfo, and the share text uses it for
     * the app name.
     */
    int appIndex = -1;
    /**
     * -1 means no pending sound request. The type and track are stored before a permission dialog
     * or settings screen and read back when it answers, then reset to -1.
     */
    private int pendingPermissionType = -1;
    private int pendingTrackIndex = -1;
    /**
     * Player kind read from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast reused by showToast, so a new message replaces the text of the previous one
     * instead of queuing another.
     */
    private Toast toast = null;
    /**
     * Starting tints, kept until applyTheme finds a theme color or receives a toolbar swatch
     * color.
     */
    private int accentColor = -536870913;
    private int secondaryColor = -536870913;
    /**
     * serviceConnected is set by onServiceConnected. serviceBinding is set when bindService is
     * called. Together they stop onStart from binding twice and tell onStop whether an unbind is
     * due.
     */
    private boolean serviceConnected = false;
    private boolean serviceBinding = false;
    /**
     * Feature switches that decide which context-menu entries are added and whether the share item
     * stays in the options menu.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Visibility the next blink tick will apply to the current-time label.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity on the main thread, so runnables posted to it, such as track info
     * results from background tasks, run on the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation recorded in onCreate; -1 until then.
     */
    private int displayRotation = -1;
    /**
     * Track index from the launching intent, or -1. It is consumed by onServiceConnected or
     * refreshAdapter, whichever has both a playlist and a service first.
     */
    private int autoPlayTrack = -1;

    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder carries a reference to the service, so audioService can still be null if
            // that reference is empty. The later null checks cover that case.
            LocalBinder binder = (LocalBinder) service;
            audioService = (AudioService) binder.serviceReference.get();
            serviceConnected = true;

            // The controls are refreshed first so the seek bar, times and buttons reflect the
            // service before the playlist is synced.
            updatePlayerUi();
            // A service paused on this playlist restarts the blinking time label that a rebind
            // would otherwise leave steady.
            if ((audioService != null) && isPlayingThisPlaylist()) {
                if (audioService.getState() == AudioService.PlayerState.Paused) {
                    if (blinkTimer != null) {
                        blinkTimer.start();
                    }
                }
            }

            // Sync playlist
            if ((playlist != null) && (audioService != null)) {
                // When the service already holds a non-empty list that isSamePlaylist matches, its
                // object is adopted, so the screen and the service share one current index and
                // order, and the adapter is pointed at it.
                Playlist newPlaylist = audioService.getPlaylist();
                if ((newPlaylist != null) && (newPlaylist.size() != 0)) {
                    if (playlist.isSamePlaylist(newPlaylist)) {
                        playlist = newPlaylist;

                        // The resume position is zeroed and keep-position is turned off whenever
                        // the playlist is synced here.
                        audioService.resumePosition = 0;
                        audioService.setKeepPosition(false);

                        PlaylistAdapter a = (PlaylistAdapter) recyclerView.getAdapter();
                        if (a != null) {
                            a.setPlaylist(newPlaylist);
                        }
                    }
                } else {
                    // The service has no list or an empty one, so it is given this screen's list.
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;
                    audioService.setKeepPosition(false);
                }

                // A requested track wins over the generic auto-play of track 0. Both flags are
                // cleared so a later connect does not play again.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingAutoPlay = false;
                } else if (pendingAutoPlay) {
                    playTrackAt(0);
                    pendingAutoPlay = false;
                }
            }

            // Indicators come from the stored settings, not from the service's list.
            updateShuffleIndicator(getShuffleModeSetting());
            updateRepeatIndicator(getRepeatModeSetting());
        }

        // Only the flag is cleared. onStop and onStart test serviceConnected and serviceBinding to
        // decide whether to unbind or to bind again.
        @Override
        public final void onServiceDisconnected(ComponentName className) {
            serviceConnected = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            LocalBinder binder = (LocalBinder) service;
            // The cache service is told which cache file is current and to merge the per-screen
            // file, and only then are playlist items reconciled against it.
            audioCacheService = (AudioCacheService) binder.serviceReference.get();
            cacheBound = true;

            audioCacheService.setCurrentCache("audio_cache.dat");
            audioCacheService.requestMerge("Audio578943_cache.dat");
            startCacheSync();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Clearing audioLoadTask here is the only place the field changes.
            cacheBound = false;
            audioLoadTask = null;
        }
    };

    // Makes the current time blink while paused
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Each tick applies blinkVisible and then flips it, so the label alternates between
            // shown and hidden. blinkVisible starts false, so the first tick hides it.
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // Runs on the seek bar's message queue and posts itself again after 1000 ms while the
            // service reports playing, so it stops by itself on pause or stop. A position of -1
            // means no position and is shown as 0:00.
            if (audioService != null) {
                if (seekBar != null) {
                    int currentPosition = audioService.getCurrentPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime(TimeFormat.format(currentPosition));
                    } else {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    @Override
    protected boolean isParentReachable() {
        // Uses the shared static checker with the "material" key to decide whether the parent
        // screen can be navigated to.
        return reachabilityChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Class names of the parent screens come from a string-array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio578943_activity_title);
    }

    @Override
    protected void setContentView() {
        // The layout must contain the recycler, the music_controls stub and the contentAdLayout
        // used in onCreate.
        setContentView(R.layout.audio_main);
    }

    /**
     * Order matters. The controls are inflated before their buttons are looked up. Saved state is
     * read before the playlist branch, which depends on showingTrackInfo and restoringTrackInfo.
     * The theme is applied last so it reaches the inflated controls.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // This receiver is registered here rather than in onStart so that it pairs with the
        // unregister in onDestroy.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        IntentFilter cacheFilter = new IntentFilter("com.ixdelin.laguddydoresfullalbum.AudioCache.broadcast.STATUS_CHANGE");
        cacheFilter.addAction("com.ixdelin.laguddydoresfullalbum.AudioCache.broadcast.LOADED");
        cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);   // ACS adds CATEGORY_DEFAULT to every broadcast; without it the filter does not match
        broadcastManager.registerReceiver(audioCacheServiceReceiver, cacheFilter);

        setToolbarTitle(R.string.Audio578943_activity_title);

        // The control bar lives in a ViewStub. With NO_ID the inflated root keeps the id from its
        // own layout instead of taking one from the stub, and the stub is hidden if inflation
        // yields nothing.
        ViewStub playerControls = (ViewStub) findViewById(R.id.music_controls);
        if (playerControls != null) {
            playerControls.setLayoutResource(R.layout.music_controls);
            playerControls.setInflatedId(View.NO_ID);
            View controls = playerControls.inflate();
            if (controls == null) {
                playerControls.setVisibility(View.GONE);
            }
        }

        // Both buttons are null on first creation, so they are looked up here. The same lazy
        // lookup is repeated in setPlayButtonsVisible.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        } if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        } if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton btnPrev = (ImageButton) findViewById(R.id.prev);
        if (btnPrev != null) {
            btnPrev.setOnClickListener(this);
        }

        ImageButton btnNext = (ImageButton) findViewById(R.id.next);
        if (btnNext != null) {
            btnNext.setOnClickListener(this);
        }

        ImageButton btnShuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (btnShuffle != null) {
            btnShuffle.setOnClickListener(this);
        }

        ImageButton btnRepeat = (ImageButton) findViewById(R.id.indicator_repeat);
        if (btnRepeat != null) {
            btnRepeat.setOnClickListener(this);
        }

        // The recycler is dereferenced without a null check, so audio_main must contain it. Fixed
        // size lets the RecyclerView skip relayout when only item contents change.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Set when saved state holds a pending track info item. It then forces a fresh playlist
        // load below, so the info dialog can find its item.
        boolean restoringTrackInfo = false;

        if (appIndex == -1) {
            appIndex = AppInfo.getAppIndex(this);
        }

        // Saved values are read before the playlist branch, which depends on showingTrackInfo and
        // restoringTrackInfo. statusText is re-applied to the title so a rotation does not blank
        // it.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(BUNDLE_SHOWING_TRACK_INFO);
            lastBadHtml = savedInstanceState.getString(BUNDLE_LAST_BAD_7_HTML);
            trackInfoItem =
                    (AudioItem) savedInstanceState.getParcelable(BUNDLE_GETTING_TRACK_INFO);
            if (trackInfoItem != null) {
                restoringTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString(BUNDLE_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(BUNDLE_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(BUNDLE_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(BUNDLE_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(BUNDLE_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(BUNDLE_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(BUNDLE_TRACK_INFO_SCROLLY, 0);

            statusText = savedInstanceState.getString(BUNDLE_STATUS_TEXT);
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady =
                    savedInstanceState.getBoolean(BUNDLE_START_PROGRESS_WHEN_ACTION_READY);
            needRefreshAction =
                    savedInstanceState.getBoolean(BUNDLE_NEED_REFRESH_ACTION);
            playlistExpandable =
                    savedInstanceState.getBoolean(BUNDLE_PLAYLIST_IS_EXPANDABLE);
        }

        Intent intent = this.getIntent();
        if (intent != null && savedInstanceState == null) {
            // -1 when the extra is absent. A value of 0 or more plays that track once the service
            // connects or the playlist is refreshed. It is read on a fresh start only, so a
            // recreated screen does not play it again.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            // Reads the notification flag from the launching intent.
            intent.getBooleanExtra("fromNotification", false);
        }

        pendingAutoPlay = false;

        // If the manager is already loading or expanding, no new request is sent. Its broadcast
        // will deliver the list, and the refresh animation is restored if it is expanding.
        if (Audio578943_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio578943_track_types,
                        R.array.Audio578943_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio578943_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        } else {
            // For an expandable list the refresh item is enabled and a load is requested. The
            // maximum age is 86400000 ms, which is 24 hours, but it is 0 when the info dialog is
            // showing or being restored.
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio578943_track_types,
                    R.array.Audio578943_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                long maxAgeMillisecs = 0L;
                if ((!showingTrackInfo) && (!restoringTrackInfo)) {
                    maxAgeMillisecs = 86400000L;
                }
                loadPlaylist(maxAgeMillisecs);
            } else {
                // A fixed playlist is built synchronously from four parallel resource arrays, with
                // the stored shuffle and repeat modes and this class name. refreshAdapter then
                // shows it without a manager round trip.
                Playlist.PlaylistExpander expander =
                        new Playlist.PlaylistExpander(this);
                expander.path =
                        "Audio578943/playlist_1019090_823661_578943";
                expander = expander.addTracks(this, R.array.Audio578943_track_files,
                        R.array.Audio578943_track_titles,
                        R.array.Audio578943_track_descriptions,
                        R.array.Audio578943_track_types);
                expander.storageMode = Playlist.StorageMode.AUTOMATIC;
                expander.shuffleMode = getShuffleModeSetting();
                expander.repeatMode = getRepeatModeSetting();
                expander.activityClassName = this.getClass().getName();
                playlist = expander.build();
                refreshAdapter();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display d = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (d != null) {
            displayRotation = d.getRotation();
        }

        // -1 means the tint comes from the toolbar theme. This runs last so the controls inflated
        // above are tinted too.
        applyTheme(-1);
    }

    /**
     * A color of -1 means the primary text color of the toolbar theme is used. Any other value is
     * used as the accent. If the theme attribute resolves to 0, the accent keeps its previous
     * value.
     */
    private void applyTheme(int color) {
        if (color == -1) {
            int themeType = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (themeType != 0) {
                accentColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, themeType));
            }
        } else {
            accentColor = color;
        }
        // The secondary tint starts as the accent and is replaced by the theme's secondary text
        // color derived from the accent when the theme attribute exists. The shuffle and repeat
        // indicators use it while they are off.
        secondaryColor = accentColor;
        {
            int themeType = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (themeType != 0) {
                secondaryColor = ThemeUtils.getSecondaryTextColor(
                        ThemeUtils.getThemedContext(this, themeType), accentColor);
            }
        }

        // Play, pause, previous, next, the title and both time labels take the accent.
        // updateShuffleIndicator and updateRepeatIndicator later override the indicator tints
        // according to the mode.
        ImageView im = (ImageView) findViewById(R.id.play);
        if (im != null) {
            im.setColorFilter(
                    accentColor,
                    PorterDuff.Mode.SRC_IN
            );
        }
        im = (ImageView) findViewById(R.id.pause);
        if (im != null) {
            im.setColorFilter(
                    accentColor,
                    PorterDuff.Mode.SRC_IN
            );
        }
        TextView tv = (TextView) findViewById(R.id.track_title);
        if (tv != null) {
            tv.setTextColor(accentColor);
        }
        tv = (TextView) findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(accentColor);
        }

        im = (ImageView) findViewById(R.id.prev);
        if (im != null) {
            im.setColorFilter(
                    accentColor,
                    PorterDuff.Mode.SRC_IN
            );
        }
        im = (ImageView) findViewById(R.id.next);
        if (im != null) {
            im.setColorFilter(
                    accentColor,
                    PorterDuff.Mode.SRC_IN
            );
        }
        im = (ImageView) findViewById(R.id.indicator_shuffle);
        if (im != null) {
            im.setColorFilter(
                    secondaryColor,
                    PorterDuff.Mode.SRC_IN
            );
        }
        im = (ImageView) findViewById(R.id.indicator_repeat);
        if (im != null) {
            im.setColorFilter(
                    secondaryColor,
                    PorterDuff.Mode.SRC_IN
            );
        }

        tv = (TextView) findViewById(R.id.time_total);
        if (tv != null) {
            tv.setTextColor(accentColor);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int textColor) {
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            LinearLayout llc = (LinearLayout) findViewById(R.id.music_controls);
            if (llc != null) {
                llc.setBackgroundColor(this.toolbarColor);
            }
        }
        applyTheme(textColor);
    }

    private static String getEventName() {
        // Yields "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Re-read on every start so a change made elsewhere in the app takes effect when the user
        // comes back.
        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to audio service
        if (!serviceConnected && !serviceBinding) {
            serviceBinding = true;
            Intent startServiceIntent = new Intent("com.ixdelin.laguddydoresfullalbum.audio.action.START",
                    null, this, AudioService.class);
            startServiceIntent.putExtra("com.ixdelin.laguddydoresfullalbum.extra.PLAYER_TYPE", 0);
            bindService(startServiceIntent, playerConnection,
                    Context.BIND_AUTO_CREATE);
        }
        // The cache service is started and then bound, so it keeps running after onStop unbinds
        // it. This bind has no guard and is matched by the unconditional unbind in onStop.
        startService(new Intent("com.ixdelin.laguddydoresfullalbum.AudioCache.action.START", null, this, AudioCacheService.class));
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        // Bind audio service receiver
        if (audioServiceReceiver == null) {
            IntentFilter audioServiceIntentFilter =
                    new IntentFilter("com.ixdelin.laguddydoresfullalbum.broadcast.STATE_CHANGED");
            audioServiceIntentFilter.addAction(
                    "com.ixdelin.laguddydoresfullalbum.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServiceIntentFilter.addAction("com.ixdelin.laguddydoresfullalbum.broadcast.POSITION_CHANGED");
            audioServiceIntentFilter.addAction("com.ixdelin.laguddydoresfullalbum.broadcast.TRACK_CHANGED");
            audioServiceIntentFilter.addAction("com.ixdelin.laguddydoresfullalbum.broadcast.ERROR");
            audioServiceIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver,
                        audioServiceIntentFilter);
            }
        }

        // Bind ringtone service receiver
        if (setRingtoneReceiver == null) {
            IntentFilter setRingtoneIntentFilter =
                    new IntentFilter("com.ixdelin.laguddydoresfullalbum.SetRingtoneService.RINGTONE_SET");
            setRingtoneIntentFilter.addAction("com.ixdelin.laguddydoresfullalbum.SetRingtoneService.ERROR");
            setRingtoneIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver,
                        setRingtoneIntentFilter);
            }
        }

        // Bind playlist manager receiver
        if (playlistManagerReceiver == null) {
            IntentFilter playlistManagerIntentFilter = new IntentFilter(
                    "com.ixdelin.laguddydoresfullalbum.Audio578943.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistManagerIntentFilter.addAction(
                    "com.ixdelin.laguddydoresfullalbum.Audio578943.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistManagerIntentFilter.addAction(
                    "com.ixdelin.laguddydoresfullalbum.Audio578943.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistManagerIntentFilter.addAction(
                    "com.ixdelin.laguddydoresfullalbum.Audio578943.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistManagerIntentFilter.addAction(
                    "com.ixdelin.laguddydoresfullalbum.Audio578943.PlaylistManager.broadcast.ERROR");
            playlistManagerIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver,
                        playlistManagerIntentFilter);
            }
        }

        // Run before the service connects, this shows the idle state. onServiceConnected runs it
        // again.
        updatePlayerUi();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // For a list that comes from the manager, the manager's status decides the follow-up.
        // EXPANDED leads to a new expansion, and SAVED leads to a load with a 24-hour maximum age.
        if (playlistExpandable) {
            AdManager.resume();

            PlaylistStatus status = Audio578943_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                long maxAgeMillisecs = 86400000L;
                loadPlaylist(maxAgeMillisecs);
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

        // Stores the scroll position and current track before the screen may be stopped or killed.
        // refreshAdapter reads the scroll position back.
        savePlaylistPosition();
        // Cleared so a flag left from a configuration change does not outlive it.
        retainingInstance = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Loads the ad again into the same container once the base class signals a delayed load.
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Saves an expandable list unless the manager is already saving or expanding, so no second
        // write overlaps a running one.
        if (playlistExpandable && !Audio578943_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // Stops the reconciliation task before the cache service is unbound, since the task reads
        // audioCacheService.
        if (cacheUpdateTask != null) {
            cacheUpdateTask.cancel(true);
            cacheUpdateTask = null;
        }
        // Asks the cache service to write its cache only if it changed, then unbinds. The earlier
        // startService keeps the service alive for the write.
        startService(new Intent("com.ixdelin.laguddydoresfullalbum.AudioCache.action.SAVE_CACHE", null, this, AudioCacheService.class).putExtra("com.ixdelin.laguddydoresfullalbum.extra.ONLY_IF_CHANGED", true));
        unbindService(cacheConnection);

        // A bind still waiting for its connection is unbound too. Both flags are reset only
        // after an actual unbind, so the next onStart binds again.
        if (serviceConnected || serviceBinding) {
            unbindService(playerConnection);
            serviceConnected = false;
            serviceBinding = false;
        }

        // Each receiver is unregistered and nulled so onStart registers a fresh one.
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // These views are looked up again after restart. The refresh animation is collapsed
        // because the menu may be rebuilt.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected void onDestroy() {
        // An unfinished track info fetch is cancelled and forgotten, so its callback does not
        // reach a dead screen.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        // Pairs with the registration in onCreate. The other receivers were already removed in
        // onStop.
        broadcastManager.unregisterReceiver(audioCacheServiceReceiver);
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the instance is being kept across a configuration change. onPause clears the
        // flag.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Keep track of AudioItem so the track info request can be restarted
        if (trackInfoItem != null) {
            outState.putParcelable(BUNDLE_GETTING_TRACK_INFO, trackInfoItem);
        }
        outState.putString(BUNDLE_LAST_BAD_7_HTML, lastBadHtml);
        outState.putBoolean(BUNDLE_SHOWING_TRACK_INFO, showingTrackInfo);
        // The scroll position is read from the live view only while the dialog shows. Otherwise
        // the key is absent and onCreate restores 0.
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt(BUNDLE_TRACK_INFO_SCROLLY, trackInfoScrollY);
                }
            }
        }
        outState.putString(BUNDLE_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(BUNDLE_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(BUNDLE_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(BUNDLE_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(BUNDLE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(BUNDLE_TRACK_INFO_DESCRIPTION, trackInfoDescription);

        outState.putBoolean(BUNDLE_START_PROGRESS_WHEN_ACTION_READY, startProgressWhenReady);
        outState.putBoolean(BUNDLE_NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(BUNDLE_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(BUNDLE_STATUS_TEXT, statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Builds an empty shell playlist with the storage path and the stored modes, hands it to the
     * manager through its static setter, and starts the EXPAND action with the four resource array
     * ids and the JSON file name. SAVE_AFTER_EXPANDING asks for the result to be written, and the
     * answer comes back as a PLAYLIST_EXPANDED or ERROR broadcast.
     */
    private void expandPlaylist() {
        Intent serviceIntent =
                new Intent(
                        "com.ixdelin.laguddydoresfullalbum.Audio578943.PlaylistManager.action.EXPAND", null,
                        getApplicationContext(),
                        Audio578943_PlaylistManager.class);

        Playlist.PlaylistExpander expander =
                new Playlist.PlaylistExpander(this);
        expander.path = "Audio578943/playlist_1019090_823661_578943";
        expander.storageMode = Playlist.StorageMode.AUTOMATIC;
        expander.shuffleMode = getShuffleModeSetting();
        expander.repeatMode = getRepeatModeSetting();
        expander.activityClassName = getClass().getName();
        Audio578943_PlaylistManager.setPlaylist(expander.build());
        serviceIntent.putExtra("com.ixdelin.laguddydoresfullalbum.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio578943_track_files);
        serviceIntent.putExtra("com.ixdelin.laguddydoresfullalbum.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio578943_track_titles);
        serviceIntent.putExtra("com.ixdelin.laguddydoresfullalbum.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio578943_track_descriptions);
        serviceIntent.putExtra("com.ixdelin.laguddydoresfullalbum.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio578943_track_types);
        serviceIntent.putExtra("com.ixdelin.laguddydoresfullalbum.PlaylistManager.extra.FILENAME",
                "Audio578943_playlist.json");
        serviceIntent.putExtra("com.ixdelin.laguddydoresfullalbum.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(serviceIntent);

        startRefreshAnimation();
    }

    /**
     * Starts a cache sync, then creates the adapter on first use or swaps its playlist, and
     * restores the scroll index that savePlaylistPosition stored in this activity's own
     * preferences file.
     */
    private void refreshAdapter() {
        startCacheSync();
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter =
                    new PlaylistAdapter(this, this, this,
                            playlist,
                            R.layout.audio_list_row_audio578943);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // A requested track plays only if the service is stopped, or paused on another list. For
        // example, with autoPlayTrack 3 and the service paused on this same list, nothing plays
        // and autoPlayTrack still drops to -1. Without a service nothing is consumed, and
        // onServiceConnected handles it later.
        if ((playlist != null) && (audioService != null)) {
            if (autoPlayTrack >= 0) {
                boolean isCurrent = playlist.isSamePlaylist(
                        audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !isCurrent)) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (pendingAutoPlay) {
                boolean isCurrent = playlist.isSamePlaylist(
                        audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !isCurrent)) {
                    playTrackAt(0);
                }
            } else {
                // Returning here leaves pendingAutoPlay untouched when neither request was
                // pending.
                return;
            }
            pendingAutoPlay = false;
        }
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as the -1 RecyclerView reports for a row without a position,
        // are ignored.
        if (position < 0) return;
        playTrackAt(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Moves this playlist's current index, then reads the item through the adapter. Nothing is
     * sent when the adapter has no item there or the service is not bound.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item =
                adapter != null ? adapter.getItem(index) : null;
        if (item != null) {
            if (audioService != null) {
                // The service gets this list with a zero resume position, then a start intent with
                // the play action and TRACK_INDEX.
                audioService.setPlaylist(playlist);
                audioService.resumePosition = 0;
                audioService.setKeepPosition(false);

                Intent startPlayIntent =
                        new Intent(audioService.getPlayAction(), null, this,
                                audioService.getClass());
                startPlayIntent.putExtra("com.ixdelin.laguddydoresfullalbum.extra.TRACK_INDEX", index);
                startService(startPlayIntent);

                // The title view is looked up again on the next update. If the connection dropped,
                // the same intent is used to bind again, and onServiceConnected refreshes the
                // controls.
                trackTitleView = null;
                if (!serviceConnected) {
                    serviceBinding = true;
                    bindService(startPlayIntent, playerConnection,
                            Context.BIND_AUTO_CREATE);
                } else {
                    updatePlayerUi();
                }
            }
        }
    }

    private SharedPreferences getPrefs() {
        // A named file shared by every screen that uses the name. The scroll index lives in the
        // per-activity file from getPreferences instead.
        return getSharedPreferences("com.ixdelin.laguddydoresfullalbum.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Applies the mode to the service and this playlist, updates the indicator, and stores the
     * enum name with commit, which writes synchronously. A null or empty message shows no toast,
     * which is how the menu calls it.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_REPEAT_MODE, mode.name());
                editor.commit();
            }
        }
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * With SHUFFLE, this playlist is reshuffled. The service's list gets the mode too and is
     * shuffled again only when it does not report the same order as this one. SEQUENTIAL just sets
     * the field here and does not restore any order.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist list = audioService != null ? audioService.getPlaylist() : null;
        if (list != null) {
            list.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist != null) {
                    if (!list.hasSameOrder(playlist)) {
                        list.shuffle();
                    }
                } else {
                    list.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_PLAYLIST_MODE, mode.name());
                editor.commit();
            }
        }
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * The stored name defaults to OFF. valueOf throws IllegalArgumentException for a name that is
     * not a constant. mode stays null only when getPrefs returns null, and then the playlist, the
     * service and finally OFF are tried in that order.
     */
    private Playlist.RepeatMode getRepeatModeSetting() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            mode = Playlist.RepeatMode.valueOf(prefs.getString(PREF_REPEAT_MODE,
                    Playlist.RepeatMode.OFF.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Same lookup as the repeat setting, with SEQUENTIAL as the stored default and the final
     * fallback.
     */
    private Playlist.ShuffleMode getShuffleModeSetting() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            mode = Playlist.ShuffleMode.valueOf(prefs.getString(PREF_PLAYLIST_MODE,
                    Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    private void savePlaylistPosition() {
        if (layoutManager != null) {
            // -1 means no row is fully visible, such as an empty list, and is stored as 0. The
            // player state name and current index are written with it when a playlist exists.
            int listIndex =
                    layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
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

        // The share item is pinned to the toolbar with its icon when sharing is enabled, and
        // removed otherwise.
        if (shareMenuEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only when needRefreshAction is set. An animation requested
        // before the menu existed is started now that the item is there.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // Checks the submenu entry matching the stored mode each time the menu opens. For example,
        // SEQUENTIAL checks shuffle_mode_off and any other mode checks shuffle_mode_on.
        MenuItem modeMenu = menu.findItem(R.id.shuffle_mode);
        if (modeMenu != null) {
            SubMenu subMenu = modeMenu.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode mode = getShuffleModeSetting();
                int whichId = mode == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                modeMenu = subMenu.findItem(whichId);
                if (modeMenu != null) {
                    modeMenu.setChecked(true);
                }
            }
        }

        // OFF and any unlisted mode check repeat_mode_off. ONE_TRACK checks repeat_mode_single and
        // ALL_TRACKS checks repeat_mode_all.
        modeMenu = menu.findItem(R.id.repeat_mode);
        if (modeMenu != null) {
            SubMenu subMenu = modeMenu.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode mode = getRepeatModeSetting();
                int whichId = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK:
                        whichId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        whichId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                modeMenu = subMenu.findItem(whichId);
                if (modeMenu != null) {
                    modeMenu.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // done marks the item as handled here. When it stays false, as for the shuffle entries or
        // repeat entries without a playlist, the item also goes to the superclass.
        boolean done = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                done = true;
                break;
            }
            case R.id.refresh: {
                // Saves the scroll position first because the expanded list will replace the
                // adapter's contents.
                savePlaylistPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                done = true;
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    done = true;
                }
                break;
            }
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    done = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    done = true;
                }
                break;
            }
            case R.id.share: {
                String trackName = "";
                // With a loaded track, the text is "listening to" plus the now-playing text,
                // unless that text is empty or equals no_track. The item's URI is appended when
                // the item allows sharing it.
                if ((audioService != null) && audioService.isTrackLoaded()) {
                    String currentTrackName = audioService.getNowPlayingText();
                    if ((currentTrackName != null) && (currentTrackName.length() > 0) &&
                            (!currentTrackName.equals(getString(R.string.no_track)))) {
                        trackName = getString(R.string.listening_to, currentTrackName);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if ((currentItem != null) && currentItem.sharesUri()) {
                        if (trackName.length() > 0) {
                            trackName += " ";
                        }
                        trackName += currentItem.uri;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    // Without a loaded track, the playlist's current item is described instead.
                    // Empty text falls back to "listening to" with the app name.
                    trackName = getSharingText(playlist.getCurrentItem());
                }
                String text = trackName.length() == 0 ? getString(R.string.listening_to,
                        AppInfo.getAppName(this, appIndex)) : trackName;
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(shareIntent);
                done = true;
                break;
            }
            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    Intent stopPlayIntent =
                            new Intent(audioService.getStopAction(), null, this,
                                    audioService.getClass());
                    startService(stopPlayIntent);
                }
                done = true;
                break;
            }
            default:
                break;
        }
        return done || super.onOptionsItemSelected(item);
    }

    private boolean isPlayingThisPlaylist() {
        // True only when the service is bound and its list is the same playlist as this one. Most
        // UI updates and service broadcasts depend on it.
        return (audioService != null) && (playlist != null) &&
                (playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    @Override
    public final void onCreateContextMenu(ContextMenu menu, int index) {
        // The group id encodes the action and the item id carries the track index, so
        // onContextItemSelected needs nothing else to act. An invalid index gets no menu entries.
        if ((playlist != null) && (playlist.isValidIndex(index))) {
            AudioItem audioItem =
                    playlist.getItem(index);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, // Track Information
                        index,
                        0,
                        R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs telephony. setSound checks this again.
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, // Set as ringtone
                        index,
                        0,
                        R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, // Set as notification sound
                        index,
                        0,
                        R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, // Set as alarm
                        index,
                        0,
                        R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, // Share
                        index,
                        0,
                        R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the track index set in onCreateContextMenu. -1 is left to the superclass.
        int index = item.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(item);
        }

        int action = item.getGroupId();

        switch (action) {
            // Groups 1 to 3 set a sound. Without write-settings access the settings screen comes
            // first. Otherwise storage permission is checked, and it leads to setSound.
            case 1:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        requestStorageAndSetSound(REQUEST_WRITE_RINGTONE, index);
                    } else {
                        requestSettingsAndSetSound(REQUEST_WRITE_RINGTONE, index);
                    }
                }
                break;
            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestStorageAndSetSound(REQUEST_WRITE_NOTIFICATION, index);
                    } else {
                        requestSettingsAndSetSound(REQUEST_WRITE_NOTIFICATION, index);
                    }
                }
                break;
            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestStorageAndSetSound(REQUEST_WRITE_ALARM, index);
                    } else {
                        requestSettingsAndSetSound(REQUEST_WRITE_ALARM, index);
                    }
                }
                break;
            case 4:
                // Share
                if (shareEnabled) {
                    // Share builds the text from the chosen row, not from the playing track, and
                    // shows an error toast when the list or item is missing.
                    Intent sendIntent = null;
                    if (playlist != null) {
                        AudioItem audioItem =
                                playlist.getItem(index);
                        if (audioItem != null) {
                            String trackName = getSharingText(audioItem);
                            String text = trackName.length() == 0 ? getString(R.string.listening_to,
                                    AppInfo.getAppName(this, appIndex)) : trackName;
                            sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (sendIntent != null) {
                        startActivity(sendIntent);
                    }
                }
                break;
            case 6:
                // Track Information
                if (playlist != null) {
                    AudioItem audioItem =
                            playlist.getItem(index);
                    if (audioItem != null) {
                        audioItem.type.isLive();

                        // Storing the item and showing the progress dialog is what starts the
                        // fetch, because onPrepareDialog reads trackInfoItem.
                        trackInfoItem = audioItem;
                        showDialog(DIALOG_GET_TRACK_INFO);
                    }
                }
                break;
            case 11:
                // Play now
                if (playlist != null) {
                    AudioItem audioItem =
                            playlist.getItem(index);
                    // Play now applies to remote tracks that are not live. The cache service
                    // downloads the file and then fires the pending intent that plays it.
                    if ((audioItem != null) && (audioItem.isRemote())
                        && (!audioItem.type.isLive())) {
                        // Two request codes are taken from NotificationIds, one per PendingIntent,
                        // so the play and reload intents do not replace each other in the system's
                        // PendingIntent table.
                        int requestCode = NotificationIds.nextId();

                        // Set autoplay intent
                        Playlist srcPlaylist = playlist;
                        String title = audioItem.title;
                        Intent startIntent =
                                new Intent("com.ixdelin.laguddydoresfullalbum.audio.action.PLAY", null,
                                        this, AudioService.class);
                        startIntent.putExtra("com.ixdelin.laguddydoresfullalbum.extra.TRACK_INDEX", index);
                        startIntent.putExtra("com.ixdelin.laguddydoresfullalbum.extra.PLAYER_TYPE", 0);
                        if (srcPlaylist != null) {
                            startIntent.putExtra("com.ixdelin.laguddydoresfullalbum.extra.PLAYLIST_ID",
                                    srcPlaylist.id);
                        }
                        startIntent.putExtra("com.ixdelin.laguddydoresfullalbum.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio578943_PlaylistManager.getPrefix());
                        if ((title != null) && !title.isEmpty()) {
                            startIntent.putExtra("com.ixdelin.laguddydoresfullalbum.extra.TITLE", title);
                        }
                        // The play intent carries a nested PendingIntent that reloads this
                        // playlist from its JSON file, so the service can restore the list without
                        // this screen.
                        Intent loadIntent =
                                Audio578943_PlaylistManager.createLoadIntent(this,
                                        "Audio578943_playlist.json");
                        startIntent.putExtra("com.ixdelin.laguddydoresfullalbum.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this,
                                        NotificationIds.nextId(), loadIntent, 0));
                        PendingIntent pending = PendingIntent.getService(this, requestCode, startIntent, 0);

                        if (pending != null) {
                            // Uses the bound cache service when available. Otherwise the same
                            // request goes to AudioCacheService as a DOWNLOAD intent with AUTOPLAY
                            // and the pending play intent.
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(audioItem.uri, false,
                                        true, pending);
                            } else {
                                Intent intent =
                                        new Intent("com.ixdelin.laguddydoresfullalbum.AudioCache.action.DOWNLOAD",
                                                null,
                                                getApplicationContext(),
                                                AudioCacheService.class);
                                intent.putExtra("com.ixdelin.laguddydoresfullalbum.extra.FROM_URI",
                                        audioItem.uri);
                                intent.putExtra("com.ixdelin.laguddydoresfullalbum.extra.AUTOPLAY", true);
                                intent.putExtra("com.ixdelin.laguddydoresfullalbum.extra.AUTOPLAY_INTENT",
                                        pending);
                                startService(intent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case 12:
                // Queue
                if (playlist != null) {
                    AudioItem audioItem =
                            playlist.getItem(index);
                    // Queue applies to the same remote, non-live tracks. The fallback intent asks
                    // for a download with AUTOPLAY false.
                    if ((audioItem != null) && (audioItem.isRemote())
                            && (!audioItem.type.isLive())) {
                        if (audioCacheService != null) {
                            audioCacheService.queueDownload(audioItem.uri);
                        } else {
                            Intent intent =
                                    new Intent("com.ixdelin.laguddydoresfullalbum.AudioCache.action.DOWNLOAD",
                                            null,
                                            getApplicationContext(),
                                            AudioCacheService.class);
                            intent.putExtra("com.ixdelin.laguddydoresfullalbum.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.ixdelin.laguddydoresfullalbum.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            case 13:
                // Cancel
                if ((playlist != null) && (audioCacheService != null)) {
                    AudioItem audioItem =
                            playlist.getItem(index);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            case 14:
                playTrackAt(index);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case 15:
                playTrackAt(index);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case 16:
                // Pause
                if ((audioService != null) && (playlist != null)
                        && playlist.isSamePlaylist(audioService.getPlaylist())
                        && playlist.isCurrentIndex(index)) {
                    audioService.resumePosition = 0;
                    audioService.setKeepPosition(false);
                    Intent pausePlayIntent =
                            new Intent(audioService.getPauseAction(), null, this,
                                    audioService.getClass());
                    startService(pausePlayIntent);
                }
                break;
            case 17:
                // Stop
                if ((audioService != null) && (playlist != null)
                        && playlist.isSamePlaylist(audioService.getPlaylist())
                        && playlist.isCurrentIndex(index)) {
                    audioService.resumePosition = 0;
                    audioService.setKeepPosition(false);
                    Intent stopPlayIntent =
                            new Intent(audioService.getStopAction(), null, this,
                                    audioService.getClass());
                    startService(stopPlayIntent);
                }
                break;
            case 18:
                // Replay from the start
                if ((audioService != null) && (playlist != null)) {
                    boolean updated = false;
                    // Replay seeks the playing track to 0 and zeroes its stored progress. For
                    // another row it zeroes the stored progress only, which needs the cache
                    // service, and the list is redrawn when anything changed.
                    boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(index);
                    if (isCurrent) {
                        audioService.resumePosition = 0;
                        audioService.setKeepPosition(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(
                                    playlist.getUri(index),
                                    0);
                        }
                        updated = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemProgress(
                                playlist.getUri(index),
                                0);
                        updated = true;
                    }
                    if (updated) {
                        RecyclerView.Adapter a = recyclerView.getAdapter();
                        if (a != null) {
                            a.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19:
                // Delete
                if (playlist != null) {
                    AudioItem audioItem =
                            playlist.getItem(index);
                    if (audioItem != null) {
                        // Delete removes the cached file through the bound service or, failing
                        // that, through a DELETE intent to AudioCacheService.
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(
                                    audioItem.uri);
                        } else {
                            Intent intent =
                                    new Intent("com.ixdelin.laguddydoresfullalbum.AudioCache.action.DELETE",
                                            null,
                                            getApplicationContext(),
                                            AudioCacheService.class);
                            intent.putExtra("com.ixdelin.laguddydoresfullalbum.extra.FROM_URI",
                                    audioItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Stores the type and track before asking, because the permission callbacks only get the
     * request code. Already granted means the sound is set at once and the pending values are
     * cleared.
     */
    private void requestStorageAndSetSound(int permissionType, int trackIndex) {
        pendingPermissionType = permissionType;
        pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            // When Android says a rationale is due, the app's dialog explains first. OK then
            // requests the permission with the pending type as request code, and Cancel, back or
            // any other button clears the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                ActivityCompat.requestPermissions(Audio578943.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionType);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE:
                            default: {
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                            }
                        }
                    }}, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                    }});
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        permissionType);
            }
        } else {
            // Permission granted, do the action
            switch (permissionType) {
                case REQUEST_WRITE_RINGTONE: {
                    setSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case REQUEST_WRITE_NOTIFICATION: {
                    setSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case REQUEST_WRITE_ALARM: {
                    setSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                }
                default:
                    break;
            }
            pendingPermissionType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * One click listener serves both buttons and tells them apart by the which argument. The
     * cancel listener covers back and outside taps.
     */
    private void showPermissionDialog(String message,
                              DialogInterface.OnClickListener onClickListener,
                              DialogInterface.OnCancelListener onCancelListener) {
        AlertDialog.Builder builder =
                new AlertDialog.Builder(this);
        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener);
        final AlertDialog dialog = builder.create();
        dialog.show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[],
                                           int[] grantResults) {
        switch (requestCode) {
            case REQUEST_WRITE_RINGTONE: {
                // If request is cancelled, the result arrays are empty.
                if ((grantResults.length > 0) &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case REQUEST_WRITE_NOTIFICATION: {
                if ((grantResults.length > 0) &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case REQUEST_WRITE_ALARM: {
                if ((grantResults.length > 0) &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Pending values are cleared for every request code, granted or not, including codes
        // passed to the superclass.
        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * The pending type and track must survive the round trip to the system screen.
     * onActivityResult reads them back under REQUEST_WRITE_SETTINGS.
     */
    private void requestSettingsAndSetSound(int permissionType, int trackIndex) {
        pendingPermissionType = permissionType;
        pendingTrackIndex = trackIndex;

        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        // Opens the system page where the user allows this package to modify
                        // system settings. The package URI selects this app's entry.
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.ixdelin.laguddydoresfullalbum"));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                        break;
                    }
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                }
            }}, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            }});
    }

    private boolean canWriteSettings() {
        // Before Android 6.0 there is no runtime write-settings grant, so writing is treated as
        // allowed.
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ?
            Settings.System.canWrite(this) : true;
    }

    private boolean isNewTrackInfo(String url) {
        // A null URL is never new, and a URL equal to lastBadHtml is not new.
        return (url != null) && (!url.equals(lastBadHtml));
    }

    /**
     * Called when a fetch finishes, possibly off the main thread. The task and item are cleared at
     * once and the UI work is posted to the main-thread handler.
     */
    void onTrackInfoReady(final AudioItem item, final AudioResult result) {
        trackInfoTask = null;
        trackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Removes the progress dialog first, so the next request builds a fresh one.
                    removeDialog(DIALOG_GET_TRACK_INFO);

                    // A real result appends the song title under the item title, separated by a
                    // blank line, and builds a five-line status block. For example, online 0
                    // selects the offline string, then the listener, peak, max and bitrate lines
                    // follow.
                    if ((result != null) && (result != AudioResult.empty())) {
                        String newline = System.getProperty("line.separator");
                        if (result.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + newline + newline + result.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        trackInfoShoutcast =
                                getString((result.online != 0) ?
                                        R.string.metadata_status_online :
                                        R.string.metadata_status_offline) +
                                newline +
                                getString(R.string.metadata_current_listeners,
                                        result.currentListeners, result.uniqueListeners) +
                                newline +
                                getString(R.string.metadata_peak_listeners, result.peakListeners) +
                                newline +
                                getString(R.string.metadata_max_listeners, result.maxListeners) +
                                newline +
                                getString(R.string.metadata_bitrate, result.bitrate);
                    } else {
                        // An empty or null result shows just the item title and hides the status
                        // section.
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are blanked, so those sections hide. The description
                    // comes from the item, and the scroll starts at the top.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewTrackInfo(item.uri);
                }
            });
        }
    }

    /**
     * Uses the activity's managed dialog API. showDialog calls this on first use of an id and
     * onPrepareDialog on every show, which is where the content is filled.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO:
                // The inflated view is kept in trackInfoView so onPrepareDialog and
                // onSaveInstanceState can reach it. OK and cancel both clear showingTrackInfo so a
                // rotation does not reopen it.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case DIALOG_GET_TRACK_INFO: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the fetch, forgets the item so it is not
                // restored, and removes the dialog so the next request recreates it.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(DIALOG_GET_TRACK_INFO);
                        }
                    }
                });
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            // Fills the view only while showingTrackInfo is set. Each of the five sections shows
            // its heading, divider and text when its string is non-empty and hides all three
            // otherwise.
            if (showingTrackInfo && (trackInfoView != null)) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
                        titleText.setText(trackInfoTitle);
                    } else {
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // Restore the scroll position once the layout is done
                        final ScrollView scrollView =
                                (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_GET_TRACK_INFO) {
            // Three routes. Live streams get a Shoutcast query, bundled assets are read through a
            // file descriptor, and everything else is read from its URI. Each route's result ends
            // in dialog 2.
            final AudioItem item = trackInfoItem;
            if (item != null) {
                if (item.type.isLive()) {
                    // A live stream is queried through ShoutcastInfoTask only when its URI differs
                    // from lastBadHtml. Otherwise an empty result is delivered at once.
                    if (isNewTrackInfo(item.uri)) {
                        trackInfoItem = item;
                        ShoutcastInfoTask task = new ShoutcastInfoTask(new TrackResultListener(this, item));
                        trackInfoTask = task;
                        task.execute(new String[]{item.uri});
                        return;
                    }
                    onTrackInfoReady(item, AudioResult.empty());
                    return;
                }
                trackInfoItem = item;
                TrackInfoCallback callback = new TrackInfoCallback(this, item);
                // Asset tracks are opened as an asset file descriptor at audioFolder plus "/" plus
                // the URI, or at the URI alone when there is no folder or it is empty.
                if (item.isAsset()) {
                    LocalInfoTask task = new LocalInfoTask(callback);
                    trackInfoTask = task;
                    try {
                        String fileName = item.uri;
                        // After recreation an expandable list may still be loading; the URI is
                        // then used alone.
                        String folder = (playlist != null) ? playlist.audioFolder : null;
                        String path = (folder != null) && !"".equals(folder)
                                ? folder + "/" + fileName : fileName;
                        task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        trackInfoTask = null;
                        trackInfoItem = null;
                        if (handler != null) {
                            handler.post(new ShowTrackInfoTask(this, item));
                        }
                        return;
                    }
                }
                // Other tracks are read from their URI by RemoteInfoTask, using the same callback.
                RemoteInfoTask task = new RemoteInfoTask(callback);
                trackInfoTask = task;
                task.execute(new String[]{item.uri});
                return;
            }
            // No item means the progress dialog was restored without a pending fetch, so an error
            // task is posted instead.
            if (handler != null) {
                handler.post(new TrackInfoErrorTask(this));
            }
        }
    }

    private void startCacheSync() {
        // Starts a fresh task whenever called, and its reference replaces the stored one.
        cacheUpdateTask = new CacheUpdateTask();
        cacheUpdateTask.activity = this;
        cacheUpdateTask.execute();
    }

    /**
     * Reconciles the cache service's per-URI records with this playlist and the player state in
     * the background. doInBackground returns a Boolean telling whether anything changed, and
     * onPostExecute redraws the list if so. The activity field must be set before execute.
     */
    final class CacheUpdateTask extends AsyncTask {
        Audio578943 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean update = false;
            // Does nothing without both a playlist and a bound cache service.
            if ((activity.playlist != null) && (activity.audioCacheService != null)) {
                boolean memoryCacheEnabled = CacheSettings.isCacheEnabled();
                boolean downloadQueueEnabled = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    // With a service, the current item is taken from it only when it plays this
                    // list. Otherwise an empty item is used, which will not match any row.
                    boolean isCurrent = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentTrack = isCurrent ? activity.audioService.getCurrentItem() :
                            AudioItem.empty();
                    int count = activity.playlist.size();
                    for (int i = 0; i < count; ++i) {
                        // Checks for cancellation on every item, so onStop's cancel ends the loop
                        // early.
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String sourceUri = item.uri;
                            boolean currentItem = item.isSameAs(currentTrack);
                            if (activity.audioCacheService.isItemTracked(sourceUri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(sourceUri);
                                // Check for file
                                if (cacheItem.cached) {
                                    boolean fileExists = (memoryCacheEnabled &&
                                            (activity.audioCacheService != null) &&
                                            (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0) &&
                                            (new File(activity.audioCacheService.getItemPath(
                                                    sourceUri))).exists());
                                    if (!fileExists) {
                                        activity.audioCacheService.setItemFlag(sourceUri, false);
                                        update = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheItemState.DOWNLOADED) {
                                    boolean fileExists = (memoryCacheEnabled &&
                                            (activity.audioCacheService != null) &&
                                            (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0) &&
                                            (new File(activity.audioCacheService.getItemPath(
                                                    sourceUri))).exists());
                                    if (fileExists) {
                                        activity.audioCacheService.setItemFlag(sourceUri, true);
                                    } else {
                                        activity.audioCacheService.setItemState(sourceUri,
                                                CacheItem.CacheItemState.NONE);
                                    }
                                    update = true;
                                }
                                CacheItem.CacheItemState cacheItemState = cacheItem.state;
                                // With auto download enabled, QUEUED remote, non-live items are
                                // queued again so an interrupted queue resumes.
                                if (downloadQueueEnabled &&
                                        (cacheItemState == CacheItem.CacheItemState.QUEUED)) {
                                    // Re-queue in case something happened to interrupt
                                    if (item.isRemote() && (!item.type.isLive())) {
                                        activity.audioCacheService.queueDownload(item.uri);
                                    }
                                } else if (((cacheItemState == CacheItem.CacheItemState.PLAYING) ||
                                        (cacheItemState ==
                                                CacheItem.CacheItemState.STREAMING)) &&
                                        (!isCurrent || !currentItem)) {
                                    // Track is set to play but is different now
                                    activity.audioCacheService.setItemState(sourceUri,
                                            CacheItem.CacheItemState.STOPPED);
                                    update = true;
                                }
                            }

                            // Set track's state according to service
                            if (isCurrent && currentItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemState(sourceUri,
                                                CacheItem.CacheItemState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setItemState(sourceUri,
                                                CacheItem.CacheItemState.PLAYING);
                                    }
                                    update = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemState(sourceUri,
                                            CacheItem.CacheItemState.PAUSED);
                                    update = true;
                                }
                            }
                        }
                    }

                } else {
                    // No playlist playing
                    int count = activity.playlist.size();
                    for (int i = 0; i < count; ++i) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String sourceUri = item.uri;
                            if (activity.audioCacheService.isItemTracked(sourceUri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(sourceUri);
                                // Check for file
                                if (cacheItem.cached) {
                                    boolean fileExists = (memoryCacheEnabled &&
                                            (activity.audioCacheService != null) &&
                                            (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0) &&
                                            (new File(activity.audioCacheService.getItemPath(
                                                    sourceUri))).exists());
                                    if (!fileExists) {
                                        activity.audioCacheService.setItemFlag(sourceUri, false);
                                        update = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheItemState.DOWNLOADED) {
                                    boolean fileExists = (memoryCacheEnabled &&
                                            (activity.audioCacheService != null) &&
                                            (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0) &&
                                            (new File(activity.audioCacheService.getItemPath(
                                                    sourceUri))).exists());
                                    if (fileExists) {
                                        activity.audioCacheService.setItemFlag(sourceUri, true);
                                    } else {
                                        activity.audioCacheService.setItemState(sourceUri,
                                                CacheItem.CacheItemState.NONE);
                                    }
                                    update = true;
                                }
                            }
                        }
                    }
                }
            }

            return update;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // The result is the boxed update flag from doInBackground. A cancelled task skips the
            // redraw.
            boolean update = (Boolean) result;

            // Refresh screen if needed and task is not cancelled
            if (!isCancelled()) {
                if (update) {
                    if (activity.recyclerView != null) {
                        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts are ignored unless the service is playing this same playlist, so another
            // screen's playback does not change these controls.
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.ixdelin.laguddydoresfullalbum.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.ixdelin.laguddydoresfullalbum.extra.STATE");
                intent.getIntExtra("com.ixdelin.laguddydoresfullalbum.extra.PLAYER_TYPE", 0);
                // valueOf throws IllegalArgumentException if the state extra is not a PlayerState
                // name.
                AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateString);

                switch (state) {
                    // Preparing shows the now-playing text, the pause button and a zeroed position
                    // with no blinking.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        setPlayButtonsVisible(true);
                        stopBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    // Stopped zeroes the position and shows the play button. The title is blanked
                    // unless it already reads no_track.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        setPlayButtonsVisible(false);
                        stopBlink();
                        if ((statusText != null) &&
                                (!statusText.equals(getString(R.string.no_track)))) {
                            setTrackTitle("");
                        }
                        break;
                    // Playing reruns updatePlayerUi, which restarts the once-a-second progress
                    // updates.
                    case Playing:
                        updatePlayerUi();
                        setPlayButtonsVisible(true);
                        stopBlink();
                        break;
                    // Paused shows the play button and starts blinking the time. The blink
                    // continues until another state calls stopBlink.
                    case Paused:
                        setPlayButtonsVisible(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                    default:
                        break;
                }
                // The list is redrawn for every state so row indicators follow the player.
                RecyclerView.Adapter a = recyclerView.getAdapter();
                if (a != null) {
                    a.notifyDataSetChanged();
                }
            } else if ("com.ixdelin.laguddydoresfullalbum.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.ixdelin.laguddydoresfullalbum.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormat.format(seekPosition));
                }
            } else if ("com.ixdelin.laguddydoresfullalbum.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String s = intent.getStringExtra("com.ixdelin.laguddydoresfullalbum.extra.NOW_PLAYING_TEXT");
                // Empty text becomes no_track. Text that arrives while the player is stopped and
                // the title is already something else is turned into a blank title.
                if ((s == null) || (s.length() == 0)) {
                    s = getString(R.string.no_track);
                } else {
                    if ((audioService != null) &&
                            (audioService.getState() == AudioService.PlayerState.Stopped) &&
                            (statusText != null) &&
                            (!statusText.equals(getString(R.string.no_track)))) {
                        // Ignore it
                        s = "";
                    }
                }
                setTrackTitle(s);
            } else if ("com.ixdelin.laguddydoresfullalbum.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do
            } else if ("com.ixdelin.laguddydoresfullalbum.broadcast.ERROR".equals(action)) {
                // An error message replaces the title. A missing message leaves the title as it
                // is.
                String errorMessage = intent.getStringExtra("com.ixdelin.laguddydoresfullalbum.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A LOADED broadcast triggers a new reconciliation. Every broadcast this filter passes
            // redraws the list.
            if ("com.ixdelin.laguddydoresfullalbum.AudioCache.broadcast.LOADED".equals(intent.getAction())) {
                startCacheSync();
            }
            if ((recyclerView != null) && (recyclerView.getAdapter() != null)) {
                recyclerView.getAdapter().notifyDataSetChanged();
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ixdelin.laguddydoresfullalbum.SetRingtoneService.RINGTONE_SET".equals(action)) {

            } else if ("com.ixdelin.laguddydoresfullalbum.SetRingtoneService.ERROR".equals(action)) {

            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ixdelin.laguddydoresfullalbum.Audio578943.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced. True when the service has no
                // list or holds the same playlist as the one currently shown.
                boolean syncWithService = (audioService != null) &&
                        ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatModeSetting();
                Playlist.ShuffleMode shuffleMode = getShuffleModeSetting();
                // The loaded list replaces the field and takes the stored repeat and shuffle
                // modes, so a file saved with other modes does not override the user's choice.
                Playlist newPlaylist = Audio578943_PlaylistManager.getPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Don't use new list unless it matches existing one
                    Playlist updatedList = playlist;
                    int currentTrackIndex = -1;
                    if (audioService != null) {
                        Playlist oldList = audioService.getPlaylist();
                        if (oldList != null) {
                            Playlist.createEmpty();
                            // The service's list is compared with the new field. A different
                            // playlist is not handed to the service, and a matching one gets the
                            // service's current track located in it.
                            if (oldList.isSameObject(Audio578943.this.playlist)) {
                                // Same list
                            } else {
                                if (!oldList.isSamePlaylist(updatedList)) {
                                    updatedList = null;
                                } else {
                                    currentTrackIndex = oldList.getCurrentIndex();
                                    // See if the current track has a different index in new list
                                    if ((currentTrackIndex == -1) ||
                                            (!AudioItem.areSame(oldList.getItem(currentTrackIndex),
                                                    audioService.getCurrentItem()))) {
                                        AudioItem currentTrack = audioService.getCurrentItem();
                                        if (currentTrack != null) {
                                            currentTrackIndex = updatedList.indexOf(currentTrack);
                                            if (currentTrackIndex == -1) {
                                                currentTrackIndex = updatedList.indexOfUri(currentTrack.uri);
                                            }
                                        } else {
                                            currentTrackIndex = -1;
                                        }
                                    }
                                    if (updatedList.isValidIndex(currentTrackIndex)) {
                                        updatedList.setCurrentIndex(currentTrackIndex);
                                    }
                                }
                            }
                            // The player state is copied from the service, and the service
                            // receives the reconciled list with a zero resume position.
                            if (updatedList != null) {
                                // Use the player state from old list
                                updatedList.playerState = audioService.getState();
                            }
                        }
                        if (updatedList != null) {
                            // Update the list for the audio service
                            audioService.setPlaylist(updatedList);
                            audioService.resumePosition = 0;
                        }
                    }
                    // After the adapter and indicators update, the list is saved, and the service
                    // is given this list when it had none or already held the same one. Blinking
                    // restarts if the service is paused on it.
                    refreshAdapter();
                    updateShuffleIndicator(getShuffleModeSetting());
                    updateRepeatIndicator(getRepeatModeSetting());
                    savePlaylist();
                    if (syncWithService) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                    updatePlayerUi();
                    if ((audioService != null) && isPlayingThisPlaylist()) {
                        if (audioService.getState() == AudioService.PlayerState.Paused) {
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                        }
                    }
                }
            } else if ("com.ixdelin.laguddydoresfullalbum.Audio578943.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Nothing usable was loaded, so the list is rebuilt by expansion.
                expandPlaylist();
            } else if ("com.ixdelin.laguddydoresfullalbum.Audio578943.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same reconciliation as the load branch, without the save, since expansion was
                // asked to save its result. The refresh animation stops whether or not a list
                // arrived.
                boolean syncWithService = (audioService != null) &&
                        ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatModeSetting();
                Playlist.ShuffleMode shuffleMode = getShuffleModeSetting();
                Playlist newPlaylist = Audio578943_PlaylistManager.getPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    Playlist updatedList = playlist;
                    int currentTrackIndex;
                    if (audioService != null) {
                        Playlist oldList = audioService.getPlaylist();
                        if (oldList != null) {
                            Playlist.createEmpty();
                            if (oldList.isSameObject(Audio578943.this.playlist)) {
                                // Same list
                            } else {
                                if (!oldList.isSamePlaylist(updatedList)) {
                                    updatedList = null;
                                } else {
                                    currentTrackIndex = oldList.getCurrentIndex();
                                    if ((currentTrackIndex == -1) ||
                                            (!AudioItem.areSame(oldList.getItem(currentTrackIndex),
                                                    audioService.getCurrentItem()))) {
                                        AudioItem currentTrack = audioService.getCurrentItem();
                                        if (currentTrack != null) {
                                            currentTrackIndex = updatedList.indexOf(currentTrack);
                                            if (currentTrackIndex == -1) {
                                                currentTrackIndex = updatedList.indexOfUri(currentTrack.uri);
                                            }
                                        } else {
                                            currentTrackIndex = -1;
                                        }
                                    }
                                    if (updatedList.isValidIndex(currentTrackIndex)) {
                                        updatedList.setCurrentIndex(currentTrackIndex);
                                    }
                                }
                            }
                            if (updatedList != null) {
                                updatedList.playerState = audioService.getState();
                            }
                        }
                        if (updatedList != null) {
                            audioService.setPlaylist(updatedList);
                            audioService.resumePosition = 0;
                        }
                    }
                    refreshAdapter();
                    updateShuffleIndicator(getShuffleModeSetting());
                    updateRepeatIndicator(getRepeatModeSetting());
                    if (syncWithService) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                }
                stopRefreshAnimation();
            } else if ("com.ixdelin.laguddydoresfullalbum.Audio578943.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.ixdelin.laguddydoresfullalbum.Audio578943.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status names the failed operation. Only a failed expansion stops the refresh
                // animation. valueOf throws IllegalArgumentException for an unknown status.
                String statusString =
                        intent.getStringExtra("com.ixdelin.laguddydoresfullalbum.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status =
                            PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_SAVING:
                            break;
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent intent) {
        // Returning from the write-settings screen continues to the storage step when access is
        // now granted and a request is pending. Otherwise the pending request is dropped.
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if ((pendingPermissionType != -1) &&
                        (pendingTrackIndex != -1)) {
                    requestStorageAndSetSound(pendingPermissionType, pendingTrackIndex);
                }
            } else {
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    private boolean hasTelephony() {
        // A missing TelephonyManager counts as having telephony. A phone type of NONE, as on a
        // device without a radio, does not.
        TelephonyManager telephonyManager =
                (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return (telephonyManager == null) ||
                (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private void setSound(int index, int soundType) {
        // Needs mounted external storage. Live streams and, without telephony, ringtones are
        // refused with a toast. Otherwise SetRingtoneService receives the item, the audio folder
        // and the RingtoneManager type.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem audioItem =
                        playlist.isValidIndex(index) ? playlist.getItem(index) : null;
                if (audioItem != null) {
                    if (audioItem.type.isLive()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
                    } else {
                        if (!hasTelephony() && (soundType == RingtoneManager.TYPE_RINGTONE)) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        } else {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.ixdelin.laguddydoresfullalbum.SetRingtoneService.AUDIO_ITEM",
                                    audioItem);
                            intent.putExtra("com.ixdelin.laguddydoresfullalbum.SetRingtoneService.AUDIO_FOLDER",
                                    playlist.audioFolder);
                            intent.putExtra("com.ixdelin.laguddydoresfullalbum.SetRingtoneService.RINGTONE_TYPE",
                                    soundType);
                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
        }
    }

    private String getSoundTypeName(int soundType) {
        // Maps the three RingtoneManager types to their labels. Any other value throws
        // IllegalArgumentException.
        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
        }
        throw new IllegalArgumentException("Invalid type: " + soundType);
    }

    /**
     * Builds "title (artist, album, year)" with only the parts present. For example, title "Song",
     * artist "Band" and album "Live" give "Song (Band, Live)". The URI is appended when the item
     * allows sharing it, and an empty title falls back to the URI alone. The result is wrapped in
     * the listening_to string.
     */
    private String getSharingText(AudioItem audioItem) {
        String trackName = "";
        if (audioItem != null) {
            String name = audioItem.title;
            if ((name != null) && (name.length() > 0)) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);
                if (hasArtist || hasAlbum || hasYear) {
                    name += " (";
                    if (hasArtist) {
                        name += artist;
                        if (hasAlbum) {
                            name += ", " + album;
                        }
                        if (hasYear) {
                            name += ", " + year;
                        }
                    } else if (hasAlbum) {
                        name += album;
                        if (hasYear) {
                            name += ", " + year;
                        }
                    } else if (hasYear) {
                        name += year;
                    }
                    name += ")";
                }
                trackName = name;
                if (audioItem.sharesUri()) {
                    if (trackName.length() > 0) {
                        trackName += " ";
                    }
                    trackName += audioItem.uri;
                }
            } else {
                String uri = audioItem.uri;
                if ((uri != null) && (uri.length() > 0)) {
                    trackName = audioItem.uri;
                }
            }
        }
        return getString(R.string.listening_to, trackName);
    }

    @Override
    public void onClick(View v) {
        // Clicks without a view are ignored. Each button is matched by view id.
        if (v == null) {
            return;
        }
        int id = v.getId();

        if (id == R.id.play) {
            // Play hands this list to the service and asks for its current index, or 0 when there
            // is no list, with PLAYER_TYPE 0.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.resumePosition = 0;
                Intent startPlayIntent =
                    new Intent(audioService.getPlayAction(), null, this,
                    audioService.getClass());
                startPlayIntent.putExtra("com.ixdelin.laguddydoresfullalbum.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                startPlayIntent.putExtra("com.ixdelin.laguddydoresfullalbum.extra.PLAYER_TYPE", 0);
                startService(startPlayIntent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent pausePlayIntent =
                    new Intent(audioService.getPauseAction(), null, this,
                    audioService.getClass());
                startService(pausePlayIntent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent stopPlayIntent =
                  new Intent(audioService.getStopAction(), null, this,
                  audioService.getClass());
                startService(stopPlayIntent);
            }
        } else if (id == R.id.prev) {
            // Previous and next go through the service when it plays this list. Otherwise only
            // this list's current index moves and the rows are redrawn, and without a list a toast
            // explains.
            if (isPlayingThisPlaylist()) {
                Intent startPlayIntent =
                  new Intent(audioService.getPreviousAction(), null, this,
                  audioService.getClass());
                startService(startPlayIntent);
            } else if (playlist != null) {
                playlist.moveToPrevious();
                RecyclerView.Adapter a = recyclerView.getAdapter();
                if (a != null) {
                    a.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                Intent startPlayIntent =
                  new Intent(audioService.getNextAction(), null, this,
                  audioService.getClass());
                startService(startPlayIntent);
            } else if (playlist != null) {
                playlist.moveToNext(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter a = recyclerView.getAdapter();
                if (a != null) {
                    a.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // The shuffle button toggles between SEQUENTIAL and SHUFFLE and shows a toast for the
            // new state.
            Playlist.ShuffleMode mode = getShuffleModeSetting();

            if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
            }

        } else if (id == R.id.indicator_repeat) {
            Playlist.RepeatMode mode = getRepeatModeSetting();

            // The repeat button cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, showing a
            // toast at each step.
            switch (mode) {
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

    private void startRefreshAnimation() {
        // Expands the refresh item's action view when the item exists. Otherwise the request is
        // remembered for onCreateOptionsMenu.
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    private void stopRefreshAnimation() {
        // Clears the pending flag even when there is no item, so a later menu build does not
        // restart a finished animation.
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    private void updatePlayerUi() {
        // The seek bar is looked up again on every call because onStop nulls it.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // The bar is enabled and fed only when the service plays this list. The maximum is the
            // track duration, and -1 positions or durations show as 0:00.
            if ((audioService != null) && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isTrackLoaded()) {
                    seekBar.setMax(audioService.getDuration());

                    // The title is refreshed only when no title view is cached or the title is
                    // missing or reads no_track, so an error or status text already shown is kept.
                    if ((trackTitleView == null) ||
                            (statusText == null) ||
                            statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int seekPosition = audioService.getCurrentPosition();
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormat.format(seekPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int trackLen = audioService.getDuration();
                    if (trackLen != -1) {
                        setTotalTime(TimeFormat.format(trackLen));
                    } else {
                        setTotalTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // Seeks only for user drags and only when the service plays this list. The time
                // label follows the drag either way while the service is bound.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (!fromUser) {
                            return;
                        }
                        if (audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormat.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                setPlayButtonsVisible(audioService.isPlaying());
            } else {
                // Any other case resets the bar, the times and the buttons, shows no_track, stops
                // blinking and redraws the rows.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                setPlayButtonsVisible(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlink();
                RecyclerView.Adapter a = recyclerView.getAdapter();
                if (a != null) {
                    a.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Asks the manager to load the saved JSON file, with the maximum age passed as an extra. The
     * answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter leads to expansion.
     */
    private void loadPlaylist(long maxAgeMillisecs) {
        Intent serviceIntent =
                new Intent("com.ixdelin.laguddydoresfullalbum.Audio578943.PlaylistManager.action.LOAD", null, this,
                        Audio578943_PlaylistManager.class);
        serviceIntent.putExtra("com.ixdelin.laguddydoresfullalbum.PlaylistManager.extra.FILENAME",
                "Audio578943_playlist.json");
        serviceIntent.putExtra("com.ixdelin.laguddydoresfullalbum.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillisecs);
        startService(serviceIntent);
    }

    private void savePlaylist() {
        Intent serviceIntent =
                new Intent("com.ixdelin.laguddydoresfullalbum.Audio578943.PlaylistManager.action.SAVE", null, this,
                        Audio578943_PlaylistManager.class);
        serviceIntent.putExtra("com.ixdelin.laguddydoresfullalbum.PlaylistManager.extra.FILENAME",
                "Audio578943_playlist.json");
        // The list is handed to the manager through its static setter before the SAVE intent is
        // sent, so the service has it when the intent runs.
        Audio578943_PlaylistManager.setPlaylist(playlist);
        startService(serviceIntent);
    }

    private void setPlayButtonsVisible(boolean isPlaying) {
        // The flag is forced false unless the service plays this list. Exactly one of play and
        // pause is then visible.
        isPlaying = isPlaying && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton btn =
                (ImageButton) findViewById(R.id.indicator_shuffle);
        if (btn != null) {
            // SEQUENTIAL and any unlisted mode reset the shuffle icon with the secondary tint.
            // SHUFFLE keeps the current drawable and tints it with the accent.
            switch (mode) {
                case SEQUENTIAL:
                    btn.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    btn.setColorFilter(
                            secondaryColor,
                            PorterDuff.Mode.SRC_IN
                    );
                    break;
                case SHUFFLE:
                    btn.setColorFilter(
                            accentColor,
                            PorterDuff.Mode.SRC_IN
                    );
                    break;
                default:
                    btn.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    btn.setColorFilter(
                            secondaryColor,
                            PorterDuff.Mode.SRC_IN
                    );
                    break;
            }
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView imv = (ImageView) findViewById(R.id.indicator_repeat);
        if (imv != null) {
            switch (mode) {
                case OFF:
                    imv.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imv.setColorFilter(
                            secondaryColor,
                            PorterDuff.Mode.SRC_IN
                    );
                    break;
                case ONE_TRACK:
                    imv.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imv.setColorFilter(
                            accentColor,
                            PorterDuff.Mode.SRC_IN
                    );
                    break;
                // ALL_TRACKS uses the plain repeat icon. The second setColorFilter replaces the
                // first, so the accent tint is what shows, telling it apart from OFF.
                case ALL_TRACKS:
                    imv.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imv.setColorFilter(
                            ThemeUtils.getAttributeColor(this, R.attr.colorPrimary));
                    imv.setColorFilter(
                            accentColor,
                            PorterDuff.Mode.SRC_IN
                    );
                    break;
                default:
                    imv.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imv.setColorFilter(
                            secondaryColor,
                            PorterDuff.Mode.SRC_IN
                    );
                    break;
            }
        }
    }

    private void showToast(String s) {
        // Empty or null text shows nothing. Reusing one Toast means quick repeated toggles update
        // the same message.
        if ((s != null) && (s.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(s);
                toast.show();
            }
        }
    }

    private void setTotalTime(String s) {
        // Lazy lookup that keeps a found view for later calls.
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(s);
        }
    }

    private void setCurrentTime(String s) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(s);
        }
    }

    private void setTrackTitle(String s) {
        // statusText is updated even when no title view exists, so later comparisons and saved
        // state still see the latest text.
        statusText = s;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(s);
        }
    }

    private void stopBlink() {
        // Forces the label visible after stopping, since the timer may have left it hidden
        // mid-blink. Without a cached label view nothing is stopped.
        if ((blinkTimer != null) && (currentTimeView != null)) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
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
    protected void onUserLeaveHint() {
    }
}
