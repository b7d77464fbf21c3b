/*
 * Runs playlist load, expand and save requests one intent at a time on the IntentService worker
 * thread, and reports each outcome to the app through local broadcasts. onHandleIntent picks a
 * branch by the intent action. Loading reads a saved playlist through Playlist.Loader and keeps it
 * only if it is fresh enough. Expanding builds a new playlist from the current one plus four
 * string-array resources, and saving writes the current or just-expanded playlist to a file. The
 * active playlist sits in a static field that every branch reads or replaces, and each status
 * change is also written to shared preferences so other components can query it. Cancel requests
 * are handled on the main thread in onStartCommand by flagging the volatile state that the worker
 * checks.
 */
package com.ixdelin.laguddydoresfullalbum;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio578930_PlaylistManager extends IntentService {
    /**
     * getActionPrefix returns this prefix, and every action and broadcast constant below begins
     * with it, so receivers can match the whole family by prefix.
     */
    private static final String ACTION_BASE = "com.ixdelin.laguddydoresfullalbum.Audio578930.PlaylistManager.";
    private static final String ACTION_CANCEL = "com.ixdelin.laguddydoresfullalbum.Audio578930.PlaylistManager.action.CANCEL";
    private static final String ACTION_ERROR_BROADCAST = "com.ixdelin.laguddydoresfullalbum.Audio578930.PlaylistManager.broadcast.ERROR";
    private static final String ACTION_EXPAND = "com.ixdelin.laguddydoresfullalbum.Audio578930.PlaylistManager.action.EXPAND";
    private static final String ACTION_LOAD = "com.ixdelin.laguddydoresfullalbum.Audio578930.PlaylistManager.action.LOAD";
    private static final String ACTION_PLAYLIST_EXPANDED = "com.ixdelin.laguddydoresfullalbum.Audio578930.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_LOADED = "com.ixdelin.laguddydoresfullalbum.Audio578930.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED = "com.ixdelin.laguddydoresfullalbum.Audio578930.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_SAVED = "com.ixdelin.laguddydoresfullalbum.Audio578930.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ACTION_SAVE = "com.ixdelin.laguddydoresfullalbum.Audio578930.PlaylistManager.action.SAVE";
    /**
     * Static, so it outlives each service instance and is shared with callers through the
     * accessors; it is replaced after a successful load or expand, and read by expand and save.
     */
    private static Playlist currentPlaylist = null;
    /**
     * Name of the private preferences file whose "STATUS" key mirrors the status field, so other
     * components can read it without binding to the service.
     */
    private static final String PREFS_PLAYLIST_MANAGER = "com.ixdelin.laguddydoresfullalbum.Audio578930.PlaylistManager";
    /**
     * Written on the main thread by onStartCommand and read on the worker thread, hence volatile;
     * nothing here sets it back to false, so a later load or expand in the same instance reports
     * cancelled.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcaster;
    /**
     * The same loader field holds either a load or a save job, which is why onDestroy checks the
     * status before cancelling it.
     */
    private volatile Playlist.Loader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Last status set; its name goes into error and not-loaded broadcasts so receivers learn why a
     * request ended.
     */
    private volatile PlaylistStatus status;

    public Audio578930_PlaylistManager() {
        super("Audio578930_PlaylistManager");
        // UNKNOWN matches the default getStatus returns when nothing has been stored yet.
        this.status = PlaylistStatus.UNKNOWN;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every outcome is sent through this broadcaster, so it must exist before onHandleIntent
        // runs; onCreate runs before any intent is handled.
        this.broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader is left alone while saving so that a save still in progress is not marked
        // cancelled; otherwise only a pending or running load gets the CANCELLED state.
        if (!(this.status == PlaylistStatus.SAVING || this.loader == null)) {
            if (this.loader.isPending() || this.loader.isRunning()) {
                this.loader.state = Playlist.Loader.LoadState.CANCELLED;
            }
        }
        // Only an expander that exists and is still pending or running is cancelled.
        if (!(this.expander == null || !(this.expander.isPending() || this.expander.isRunning()))) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            // Cancel is acted on here rather than in onHandleIntent because queued intents wait
            // until the current one finishes; setting the flags at once lets the running load or
            // expand see them.
            if (ACTION_CANCEL.equals(intent.getAction())) {
                this.cancelled = true;
                if (this.loader != null) {
                    this.loader.state = Playlist.Loader.LoadState.CANCELLED;
                }
                if (this.expander != null) {
                    this.expander.cancel();
                }
                stopSelf();
            }
        }
        // The intent, CANCEL included, is still queued by super; onHandleIntent has no branch for
        // CANCEL, so it does nothing there.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Intent broadcast = null;
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra("com.ixdelin.laguddydoresfullalbum.PlaylistManager.extra.FILENAME");
                // Without the extra, the max age defaults to 86400000 ms, which is 24 hours;
                // createLoadIntent instead passes 0, which accepts a file of any age.
                long maxAge = intent.getLongExtra("com.ixdelin.laguddydoresfullalbum.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                // A missing or empty filename ends the request with ERROR_LOADING; for null the
                // error broadcast carries no filename extra.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist playlist = loadPlaylist(filename, maxAge);
                // A cancel from the flag, the loader or the expander turns the result into
                // CANCELLED_LOADING, even if loadPlaylist returned a playlist.
                if (this.cancelled || ((this.loader != null && this.loader.isCancelled()) || (this.expander != null && this.expander.isCancelled()))) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (playlist == null) {
                    Intent bIntent = new Intent();
                    bIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                    bIntent.addCategory("android.intent.category.DEFAULT");
                    bIntent.putExtra("com.ixdelin.laguddydoresfullalbum.PlaylistManager.extra.STATUS", this.status.name());
                    bIntent.putExtra("com.ixdelin.laguddydoresfullalbum.PlaylistManager.extra.FILENAME", filename);
                    this.broadcaster.sendBroadcast(bIntent);
                } else if (playlist != null) {
                    broadcast = new Intent();
                    broadcast.setAction(ACTION_PLAYLIST_LOADED);
                    broadcast.addCategory("android.intent.category.DEFAULT");
                    // The playlist is stored before the broadcast goes out, so receivers given
                    // only its id can fetch it through getCurrentPlaylist.
                    currentPlaylist = playlist;
                    broadcast.putExtra("com.ixdelin.laguddydoresfullalbum.PlaylistManager.extra.FILENAME", filename);
                    broadcast.putExtra("com.ixdelin.laguddydoresfullalbum.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                    this.broadcaster.sendBroadcast(broadcast);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion always starts from the static current playlist; if there is none, the
                // branch skips to ERROR_EXPANDING with no filename or id in the error broadcast.
                Playlist playlistToExpand = currentPlaylist;
                String expandedPlaylistId = null;
                Playlist expandedPlaylist = null;
                if (playlistToExpand != null) {
                    expandedPlaylistId = playlistToExpand.id;
                    // Each id defaults to 0 when absent, and Resources.getStringArray throws
                    // Resources.NotFoundException for 0, which nothing here catches, so callers
                    // must supply all four ids.
                    int filesResId = intent.getIntExtra("com.ixdelin.laguddydoresfullalbum.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.ixdelin.laguddydoresfullalbum.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("com.ixdelin.laguddydoresfullalbum.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("com.ixdelin.laguddydoresfullalbum.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra("com.ixdelin.laguddydoresfullalbum.PlaylistManager.extra.FILENAME");
                    // Saving needs the flag and a filename that is not empty; a null filename
                    // passes this test, but savePlaylist then reports ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("com.ixdelin.laguddydoresfullalbum.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    if (this.cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistToExpand.id);
                        return;
                    } else if (playlistToExpand != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            this.expander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.name);
                            if (this.expander != null) {
                                String[] filenames = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                // The constructor takes only the id and name, so the other
                                // metadata is copied here to keep it on the expanded playlist.
                                this.expander.description = playlistToExpand.description;
                                this.expander.category = playlistToExpand.category;
                                this.expander.author = playlistToExpand.author;
                                this.expander.artwork = playlistToExpand.artwork;
                                expandedPlaylist = this.expander.addTracks(filenames, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // A cancel during addTracks or build takes priority: CANCELLED_EXPANDING is
                    // reported even when build returned a playlist.
                    if (this.expander != null && this.expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, expandedPlaylistId);
                        return;
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // The service is told about the expanded playlist; receivers get its id.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                            broadcast = new Intent();
                            broadcast.setAction(ACTION_PLAYLIST_EXPANDED);
                            broadcast.addCategory("android.intent.category.DEFAULT");
                            // Replacing the current playlist means a later SAVE or EXPAND request
                            // works on the expanded version.
                            currentPlaylist = expandedPlaylist;
                            broadcast.putExtra("com.ixdelin.laguddydoresfullalbum.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                            this.broadcaster.sendBroadcast(broadcast);
                        }
                        // The save runs in the same worker call after the expanded broadcast, so
                        // the status goes EXPANDED, then SAVING, then SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                        return;
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, expandedPlaylistId);
                        return;
                    }
                }
                // Reached only when there was no current playlist to expand.
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever playlist is current; if there is none, or the filename is null or
                // empty, savePlaylist reports ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra("com.ixdelin.laguddydoresfullalbum.PlaylistManager.extra.FILENAME"));
            }
        }
    }

    /**
     * Returns a playlist only for a fresh enough file, also making it the active one; otherwise
     * null, with status showing why or, when cancelled, left at LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        this.loader = new Playlist.Loader();
        Playlist playlist = null;
        if (this.loader != null) {
            try {
                // The time is taken before load, so age is measured from the request. With a
                // timestamp 1000 ms earlier and a 24-hour limit, fileAge is 1000, so the playlist
                // is FRESH; a timestamp in the future gives a negative age and STALE.
                long now = System.currentTimeMillis();
                this.loader.load(this, filename);
                // Only a load that was neither cancelled nor failed is checked for age; a
                // cancelled one keeps the LOADING status.
                if (!(this.loader.isCancelled() || this.loader.hasFailed())) {
                    long fileAge = now - this.loader.timestamp;
                    // A max age of zero or less accepts a saved playlist of any age
                    if (maxAgeMillis <= 0 || (fileAge >= 0 && fileAge <= maxAgeMillis)) {
                        playlist = this.loader.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (this.loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e2) {
                e2.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // All three inputs are checked before the status changes to SAVING, so a bad request never
        // shows as saving.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // A new loader wrapping the playlist replaces any load job in the field; status is already
        // SAVING, so onDestroy will not cancel it.
        this.loader = new Playlist.Loader(playlist);
        if (this.loader != null) {
            try {
                this.loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction(ACTION_PLAYLIST_SAVED);
                intent.addCategory("android.intent.category.DEFAULT");
                intent.putExtra("com.ixdelin.laguddydoresfullalbum.PlaylistManager.extra.FILENAME", filename);
                this.broadcaster.sendBroadcast(intent);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences preferences = getSharedPreferences(PREFS_PLAYLIST_MANAGER, Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                // commit writes synchronously, so the new status is stored before any broadcast
                // that follows, and receivers calling getStatus see it.
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN if no status was stored. Enum.valueOf throws IllegalArgumentException for a
     * name it does not know, but setStatus only stores names of PlaylistStatus values.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = contextWrapper.getSharedPreferences(PREFS_PLAYLIST_MANAGER, Context.MODE_PRIVATE);
        if (preferences != null && preferences.contains("STATUS")) {
            status = PlaylistStatus.valueOf(preferences.getString("STATUS", status.name()));
        }
        return status;
    }

    /**
     * True only while an expand request is between its start and its result.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * Lets callers avoid starting a new load while one is in progress.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * True while a save runs, including the save that follows an expand.
     */
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static Intent createLoadIntent(Context context, String file) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio578930_PlaylistManager.class);
        intent.putExtra("com.ixdelin.laguddydoresfullalbum.PlaylistManager.extra.FILENAME", file);
        // A max age of 0 makes any saved file count as fresh, whatever its age.
        intent.putExtra("com.ixdelin.laguddydoresfullalbum.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Every error broadcast carries the current status name; the filename and playlist id are
     * added only when not null, so receivers must allow them to be absent.
     */
    private void broadcastError(String file, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR_BROADCAST);
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.ixdelin.laguddydoresfullalbum.PlaylistManager.extra.STATUS", this.status.name());
        if (file != null) {
            intent.putExtra("com.ixdelin.laguddydoresfullalbum.PlaylistManager.extra.FILENAME", file);
        }
        if (playlistId != null) {
            intent.putExtra("com.ixdelin.laguddydoresfullalbum.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        this.broadcaster.sendBroadcast(intent);
    }

    /**
     * Lets receivers outside this class match the action and broadcast names by their shared
     * prefix.
     */
    public static String getActionPrefix() {
        return ACTION_BASE;
    }
}
