/*
 * Runs playlist work on a background worker thread, one queued intent at a time. It loads a
 * playlist from a file, expands the current playlist with tracks read from string-array resources,
 * and saves a playlist back to a file. Each outcome goes out as a local broadcast carrying the
 * file name, playlist id or status name, and the static currentPlaylist is replaced after a
 * successful load or expansion. Every status change is also written to private shared preferences,
 * so other components can read it through getStatus and its predicates. Cancel requests arrive in
 * onStartCommand on the main thread and reach the worker through volatile fields.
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

public class Audio578943_PlaylistManager extends IntentService {
    private static final String ACTION_PREFIX = "com.ixdelin.laguddydoresfullalbum.Audio578943.PlaylistManager.";

    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    private static final String BROADCAST_PARENT = ACTION_PREFIX + "broadcast.";
    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PARENT + "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PARENT + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PARENT + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PARENT + "PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = BROADCAST_PARENT + "ERROR";

    /**
     * Extras use a different prefix from actions and broadcasts, so their keys must come from
     * these constants and not be built from ACTION_PREFIX.
     */
    private static final String EXTRA_PREFIX = "com.ixdelin.laguddydoresfullalbum.PlaylistManager.";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";

    /**
     * Preferences file whose only key, "STATUS", is written by setStatus and read by getStatus.
     */
    private static final String PREFS_NAME = "com.ixdelin.laguddydoresfullalbum.Audio578943.PlaylistManager";

    /**
     * These fields are volatile because the worker thread writes them while onStartCommand and
     * onDestroy read or change them on the main thread.
     */
    private volatile Playlist.Loader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcaster;
    /**
     * Static, so it outlives each service instance; expand and save read it, and load and expand
     * replace it on success.
     */
    private static Playlist currentPlaylist;

    static void setPlaylist(Playlist p) {
        currentPlaylist = p;
    }

    static Playlist getPlaylist() {
        return currentPlaylist;
    }

    public Audio578943_PlaylistManager() {
        super("Audio578943_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every result path sends through broadcaster, so it must be set here before any intent is
        // handled.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While SAVING, the loader field holds the loader created by savePlaylist, so it is not
        // marked cancelled in that state.
        if(status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.Loader.LoadState.CANCELLED;
        }
        if(expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if(intent != null) {
            final String action = intent.getAction();
            // Cancel is handled here, when the intent is delivered, instead of waiting in the
            // queue behind the running intent. cancelled is never reset, so every later LOAD or
            // EXPAND handled by this instance reports cancellation.
            if(ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if(loader != null) {
                    loader.state = Playlist.Loader.LoadState.CANCELLED;
                }
                if(expander != null) {
                    expander.cancel();
                }
                // stopSelf leads to onDestroy, which again cancels a loader or expander that is
                // still pending or running.
                stopSelf();
            }
        }
        // The cancel intent is still passed on and queued, and it reaches onHandleIntent as a
        // no-op.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if(intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored before the file name is checked, so isLoadingOrExpanding is
                // true for the whole load.
                setStatus(PlaylistStatus.LOADING);
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // Without this extra, files older than 86,400,000 ms (24 hours) count as stale;
                // createLoadIntent passes 0, which turns the age check off.
                final long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                if(fileName != null && !"".equals(fileName)) {
                    final Playlist p = loadPlaylist(fileName, maxAgeMilliseconds);
                    // Cancellation is checked after the load returns, so a playlist that loaded
                    // fully is still dropped and currentPlaylist keeps its old value.
                    if(cancelled || loader != null && loader.isCancelled() || expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    } else {
                        if(p != null) {
                            if(p != null) {
                                Intent bcast = new Intent();
                                bcast.setAction(BROADCAST_PLAYLIST_LOADED);
                                bcast.addCategory(Intent.CATEGORY_DEFAULT);
                                // currentPlaylist is replaced before the broadcast is sent, so a
                                // receiver calling getPlaylist sees the new playlist.
                                currentPlaylist = p;
                                bcast.putExtra(EXTRA_FILENAME, fileName);
                                bcast.putExtra(EXTRA_PLAYLIST_ID, p.id);
                                broadcaster.sendBroadcast(bcast);
                            }
                        } else {
                            // The status sent here is the one loadPlaylist set (NOT_FOUND, STALE
                            // or ERROR_LOADING).
                            final Intent bcast = new Intent();
                            bcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            bcast.addCategory(Intent.CATEGORY_DEFAULT);
                            bcast.putExtra(EXTRA_STATUS, status.name());
                            bcast.putExtra(EXTRA_FILENAME, fileName);
                            broadcaster.sendBroadcast(bcast);
                        }
                    }
                } else {
                    // A null or empty file name gives ERROR_LOADING; when the name is null, the
                    // error broadcast carries no file name extra.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                }
            } else if(ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                String playListId = null;
                boolean save = false;
                Playlist mergedPlaylist = null;
                // Copying the static field into a local keeps the same playlist for the whole
                // expansion, even if setPlaylist is called meanwhile.
                final Playlist p = currentPlaylist;
                if(p != null) {
                    playListId = p.id;
                    // Each id must name a string-array resource. A missing extra gives 0, for
                    // which getStringArray throws Resources.NotFoundException.
                    final int playlistFilesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int trackTitlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int trackDescriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String fileName = intent.getStringExtra(EXTRA_FILENAME);
                    // A null name passes this test, because "".equals(null) is false. If the save
                    // flag is then true, savePlaylist rejects the null name and ends with
                    // ERROR_SAVING.
                    if(!"".equals(fileName)) {
                        save = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    }
                    final Resources res;
                    // The cancel flag is checked before any resources are read, so a cancelled
                    // expansion builds nothing.
                    if(cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, p.id);
                        return;
                    } else if(p != null && (res = getResources()) != null) {
                        // The expander is stored in a field so onStartCommand and onDestroy can
                        // cancel it while tracks are being added.
                        expander = new Playlist.PlaylistExpander(p.id, p.name);
                        if(expander != null) {
                            String[] files = res.getStringArray(playlistFilesResId);
                            String[] trackTitles = res.getStringArray(trackTitlesResId);
                            String[] trackDescriptions = res.getStringArray(trackDescriptionsResId);
                            String[] trackTypes = res.getStringArray(trackTypesResId);
                            // The original playlist's metadata is copied onto the expander, so the
                            // merged playlist keeps it.
                            expander.name = p.name;
                            expander.category = p.category;
                            expander.description = p.description;
                            expander.artwork = p.artwork;
                            mergedPlaylist = expander.addTracks(files, trackTitles, trackDescriptions, trackTypes).build();
                        }
                    }
                    // A cancelled expander wins over a merged playlist that was built, and the
                    // result is discarded.
                    if(expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, p.id);
                    } else if(mergedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // This is notified with the merged playlist; currentPlaylist is replaced
                        // by it only below.
                        AudioService.onPlaylistExpanded(mergedPlaylist);
                        if(mergedPlaylist != null) {
                            Intent bcast = new Intent();
                            bcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            bcast.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = mergedPlaylist;
                            bcast.putExtra(EXTRA_PLAYLIST_ID, mergedPlaylist.id);
                            broadcaster.sendBroadcast(bcast);
                        }
                        // Saving runs in this same worker call, after the EXPANDED broadcast. The
                        // status goes EXPANDED, then SAVING, then SAVED or ERROR_SAVING.
                        if (save) {
                            savePlaylist(mergedPlaylist, fileName);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playListId);
                    }
                } else {
                    // Without a current playlist, the error broadcast carries neither a file name
                    // nor a playlist id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever currentPlaylist holds when this intent is handled; a null
                // playlist or an empty name ends in ERROR_SAVING.
                final Playlist p = currentPlaylist;
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(p, fileName);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Returns a playlist only when the load is fresh; every other path returns null. A failed
     * load, a stale file or an exception sets the status. A load that was only cancelled leaves
     * LOADING in place for onHandleIntent's cancellation check to replace.
     */
    private Playlist loadPlaylist(final String fileName, final long maxAgeMilliseconds) {
        Playlist p = null;
        loader = new Playlist.Loader();
        if(loader != null) {
            long now;
            try {
                // The time is taken before loading, so time spent reading the file does not count
                // toward the file's age.
                now = System.currentTimeMillis();
                loader.load(this, fileName);
                if(loader.isCancelled() || loader.hasFailed()) {
                    p = null;
                    if(loader.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                } else {
                    // Example: with a maximum of 86,400,000 and a timestamp 90,000,000 ms before
                    // now, the age exceeds the maximum and the file is STALE. A timestamp in the
                    // future gives a negative age and is also STALE. A maximum of 0 or less skips
                    // the check.
                    final long age = now - loader.timestamp;
                    if(maxAgeMilliseconds > 0 && (age < 0  || age > maxAgeMilliseconds)) {
                        setStatus(PlaylistStatus.STALE);
                        p = null;
                    } else {
                        p = loader.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told about the playlist before onHandleIntent replaces
                        // currentPlaylist and broadcasts.
                        AudioService.onPlaylistLoaded(p);
                    }
                }
            } catch(FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch(IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return p;
    }

    /**
     * Replaces the loader field with a loader wrapping p to write it out. Success returns early
     * after the SAVED broadcast. A rejected argument or an IOException falls through to
     * ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(final Playlist p, final String fileName) {
        if(p != null && fileName != null && !"".equals(fileName)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.Loader(p);
            if(loader == null) {
                return;
            }
            try {
                loader.save(this, fileName);
                setStatus(PlaylistStatus.SAVED);
                Intent bcast = new Intent();
                bcast.setAction(BROADCAST_PLAYLIST_SAVED);
                bcast.addCategory(Intent.CATEGORY_DEFAULT);
                bcast.putExtra(EXTRA_FILENAME, fileName);
                broadcaster.sendBroadcast(bcast);
                return;
            } catch(IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);
    }

    /**
     * commit writes synchronously, so the new status is stored before the caller sends its
     * broadcast.
     */
    private void setStatus(final PlaylistStatus s) {
        status = s;
        final SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if(prefs != null) {
            final SharedPreferences.Editor prefsEditor = prefs.edit();
            if(prefsEditor != null) {
                prefsEditor.putString("STATUS", s.name());
                prefsEditor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when the key is absent. valueOf requires the stored string to be a
     * PlaylistStatus constant name, which setStatus writes through name().
     */
    static PlaylistStatus getStatus(final ContextWrapper ctx) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if(prefs != null && prefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static boolean isExpanding(final ContextWrapper ctx) {
        return getStatus(ctx) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(final ContextWrapper ctx) {
        final PlaylistStatus s = getStatus(ctx);
        return s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(final ContextWrapper ctx) {
        final PlaylistStatus s = getStatus(ctx);
        return s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING;
    }

    /**
     * A maximum age of 0 turns off the staleness check, so a load started with this intent accepts
     * a file of any age.
     */
    static Intent createLoadIntent(final Context ctx, final String fileName) {
        Intent intent = new Intent(ACTION_LOAD, null, ctx, Audio578943_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Carries the current status name so receivers can tell which step failed; a null argument
     * leaves its extra out.
     */
    private void broadcastError(final String fileName, final String playlistId) {
        final Intent bcast = new Intent();
        bcast.setAction(BROADCAST_ERROR);
        bcast.addCategory(Intent.CATEGORY_DEFAULT);
        bcast.putExtra(EXTRA_STATUS, status.name());
        if(fileName != null) {
            bcast.putExtra(EXTRA_FILENAME, fileName);
        }
        if(playlistId != null) {
            bcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(bcast);
    }

    public static String getPrefix() {
        return ACTION_PREFIX;
    }
}
