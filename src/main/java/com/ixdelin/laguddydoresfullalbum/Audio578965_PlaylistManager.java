/*
 * Runs playlist work on the IntentService worker thread. LOAD reads a playlist file through a
 * Playlist.Loader, checks its age and stores the result as the static current playlist; EXPAND
 * rebuilds the current playlist from four resource string arrays and can then save it; SAVE writes
 * the current playlist to a named file. Each outcome goes out as a local broadcast using a
 * BROADCASTS action, and each step records a PlaylistStatus in a volatile field and in private
 * shared preferences, which getStatus reads. CANCEL is handled in onStartCommand on the main
 * thread, setting flags the worker checks afterwards. EXPAND and SAVE read currentPlaylist, so a
 * successful LOAD or a setCurrentPlaylist call must come first.
 */
package com.ixdelin.laguddydoresfullalbum;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 IntentService that loads, expands and saves the current playlist on a
 background handler thread and reports the results via local broadcasts.
 */
public class Audio578965_PlaylistManager extends IntentService {

  /**
   * Returns the prefix shared by every ACTIONS and BROADCASTS string, so a receiver can match all
   * of them; EXTRAS keys use a different prefix.
   */
  public static String getActionPrefix() {
    return ACTION_PREFIX;
  }

  /**
   * Read only when a LOAD intent carries no MAX_AGE_MILLISECS extra; createLoadIntent always puts
   * 0, which turns the age check off.
   */
  private static final long DEFAULT_MAX_AGE_MILLISECS = 86_400_000L; // 1 day

  /**
   * Request actions for onHandleIntent; CANCEL takes effect earlier, in onStartCommand.
   */
  public static class ACTIONS {

    private ACTIONS() {}

    public static final String
      LOAD =
      ACTION_PREFIX + "action.LOAD",
      SAVE =
        ACTION_PREFIX + "action.SAVE",
      EXPAND =
        ACTION_PREFIX + "action.EXPAND",
      CANCEL =
        ACTION_PREFIX + "action.CANCEL";
  }

  /**
   * Keys for request extras and for broadcast payloads; FILENAME, PLAYLIST_ID and STATUS appear in
   * outgoing broadcasts.
   */
  public static class EXTRAS {

    private EXTRAS() {}

    public static final String
      FILES_RES_ID =
      EXTRA_PREFIX + "extra.FILES_RES_ID",
      TITLES_RES_ID =
        EXTRA_PREFIX + "extra.TITLES_RES_ID",
      DESCRIPTIONS_RES_ID =
        EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID",
      TRACK_TYPES_RES_ID =
        EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID",
      SAVE_AFTER_EXPANDING =
        EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING",
      FILENAME =
        EXTRA_PREFIX + "extra.FILENAME",
      MAX_AGE_MILLISECS =
        EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS",
      PLAYLIST_ID =
        EXTRA_PREFIX + "extra.PLAYLIST_ID",
      STATUS =
        EXTRA_PREFIX + "extra.STATUS";
  }

  private static final String PLAYLIST_MANAGER =
    "com.ixdelin.laguddydoresfullalbum.Audio578965.PlaylistManager";
  private static final String ACTION_PREFIX = PLAYLIST_MANAGER + '.';
  // extras use a shorter prefix than actions and broadcasts
  private static final String EXTRA_PREFIX =
    "com.ixdelin.laguddydoresfullalbum.PlaylistManager.";

  /**
   * Static, so it outlives each service instance; successful LOAD and EXPAND replace it before
   * broadcasting, and EXPAND and SAVE read it.
   */
  private static Playlist currentPlaylist;

  static void setCurrentPlaylist(Playlist currentPlaylist) {
    Audio578965_PlaylistManager.currentPlaylist = currentPlaylist;
  }

  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }

  public static final class BROADCASTS {
    public static final String
      PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED",
      PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED",
      PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED",
      PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED",
      ERROR = ACTION_PREFIX + "broadcast.ERROR"
    ;
  }

  /**
   * Set on the main thread by onStartCommand and read by the worker; this class never clears it,
   * so later LOAD or EXPAND intents handled by the same instance report cancellation.
   */
  private volatile boolean cancelled;
  /**
   * Holds the latest worker objects so onStartCommand and onDestroy, on the main thread, can
   * cancel them; volatile makes the worker's assignments visible there.
   */
  private volatile Playlist.Loader loader;
  private volatile Playlist.PlaylistExpander playlistExpander;

  /**
   * broadcastError and the PLAYLIST_NOT_LOADED broadcast send this value's name, so setStatus must
   * run before either is sent.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  private android.support.v4.content.LocalBroadcastManager broadcaster;

  public Audio578965_PlaylistManager() {
    super("Audio578965_PlaylistManager");
  }

  @Override
  public void onCreate() {
    super.onCreate();
    // Obtained after super.onCreate so the service context is ready; its broadcasts reach only
    // receivers registered in this process.
    broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy() {
    // A running or pending load is marked cancelled unless a save is under way, because
    // savePlaylist reuses the loader field and sets SAVING first.
    if (this.status != PlaylistStatus.SAVING && loader != null) {
      if (loader.isRunning() || loader.isPending()) {
        loader.state = Playlist.Loader.LoadState.CANCELLED;
      }
    }

    if (playlistExpander != null) {
      if (playlistExpander.isRunning() || playlistExpander.isPending()) {
        playlistExpander.cancel();
      }
    }
    super.onDestroy();
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null) {
      final String action = intent.getAction();
      // Acted on here because onHandleIntent handles intents one at a time and would see CANCEL
      // only after the current job ends.
      if (ACTIONS.CANCEL.equals(action)) {
        cancelled = true;
        if (loader != null) {
          loader.state = Playlist.Loader.LoadState.CANCELLED;
        }
        if (playlistExpander != null) {
          playlistExpander.cancel();
        }
        // super.onStartCommand below still queues this CANCEL intent, and onHandleIntent ignores
        // it.
        stopSelf();
      }
    }
    return super.onStartCommand(intent, flags, startId);
  }

  /**
   Builds an intent that loads the given playlist file without any
   maximum age check.
   */
  static Intent createLoadIntent(Context context,
                                              String filename) {
    Intent intent =
      new Intent(ACTIONS.LOAD,
        null,
        context,
        Audio578965_PlaylistManager.class);
    intent.putExtra(EXTRAS.FILENAME, filename);
    // A maximum age of 0 makes loadPlaylist skip the age test, which only runs when the value is
    // above zero.
    intent.putExtra(EXTRAS.MAX_AGE_MILLISECS, 0L);
    return intent;
  }

  /**
   * Sends ERROR carrying the current status name, adding filename and playlist id only when known,
   * so receivers tell which step failed from STATUS.
   */
  private void broadcastError(String filename, String playlistId) {
    Intent intent = new Intent();
    intent.setAction(BROADCASTS.ERROR);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRAS.STATUS, status.name());
    if (filename != null) {
      intent.putExtra(EXTRAS.FILENAME, filename);
    }
    if (playlistId != null) {
      intent.putExtra(EXTRAS.PLAYLIST_ID, playlistId);
    }
    broadcaster.sendBroadcast(intent);
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent == null) return;
    final String action = intent.getAction();
    if (ACTIONS.LOAD.equals(action)) {
      setStatus(PlaylistStatus.LOADING);
      final String filename = intent.getStringExtra(EXTRAS.FILENAME);
      final long maxAgeMilliSecs =
        intent.getLongExtra(EXTRAS.MAX_AGE_MILLISECS,
          DEFAULT_MAX_AGE_MILLISECS);
      // A null or empty filename fails with ERROR_LOADING before any loader is created.
      if (filename == null || "".equals(filename)) {
        setStatus(PlaylistStatus.ERROR_LOADING);
        broadcastError(filename, null);
        return;
      }
      final Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);
      // Checked after loading ends, so a cancel that arrives during the load reports
      // CANCELLED_LOADING even if a playlist was built, and currentPlaylist is left unchanged.
      if (cancelled ||
        loader != null && loader.isCancelled() ||
        playlistExpander != null && playlistExpander.isCancelled()) {
        setStatus(PlaylistStatus.CANCELLED_LOADING);
        broadcastError(filename, null);
        return;
      }
      // A null result here means NOT_FOUND, STALE or ERROR_LOADING, and that status travels in the
      // STATUS extra of PLAYLIST_NOT_LOADED.
      if(playlist != null) {
        if (playlist != null) {
          final Intent broadcastIntent = new Intent();
          broadcastIntent.setAction(BROADCASTS.PLAYLIST_LOADED);
          broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
          // Assigned before the broadcast, so receivers that call getCurrentPlaylist see the new
          // playlist.
          currentPlaylist = playlist;
          broadcastIntent.putExtra(EXTRAS.FILENAME, filename);
          broadcastIntent.putExtra(EXTRAS.PLAYLIST_ID,
            playlist.id);
          broadcaster.sendBroadcast(broadcastIntent);
        }
      } else {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCASTS.PLAYLIST_NOT_LOADED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRAS.STATUS, status.name());
        broadcastIntent.putExtra(EXTRAS.FILENAME, filename);
        broadcaster.sendBroadcast(broadcastIntent);
      }
    } else if (ACTIONS.EXPAND.equals(action)) {
      setStatus(PlaylistStatus.EXPANDING);
      // Copied once into a local, so a concurrent setCurrentPlaylist cannot swap the playlist
      // partway through expansion.
      final Playlist playlistToExpand = currentPlaylist;
      if (playlistToExpand == null) {
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, null);
        return;
      }
      final String expandToPlaylist_id = playlistToExpand.id;
      // Callers must supply all four ids; a missing one reads as 0, which Resources.getStringArray
      // rejects with NotFoundException, and that exception is not caught here.
      final int filesResId =
        intent.getIntExtra(EXTRAS.FILES_RES_ID, 0);
      final int titlesResId =
        intent.getIntExtra(EXTRAS.TITLES_RES_ID, 0);
      final int descriptionsResId =
        intent.getIntExtra(EXTRAS.DESCRIPTIONS_RES_ID, 0);
      final int trackTypesResId =
        intent.getIntExtra(EXTRAS.TRACK_TYPES_RES_ID, 0);
      final String filename =
        intent.getStringExtra(EXTRAS.FILENAME);
      // True only when the flag is set and the filename is not empty; a null filename still
      // passes, and savePlaylist then reports ERROR_SAVING.
      final boolean saveAfterExpanding =
        !"".equals(filename) &&
          intent.getBooleanExtra(EXTRAS.SAVE_AFTER_EXPANDING,
            false);
      Playlist expandedPlaylist = null;
      if (cancelled) {
        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        broadcastError(null, playlistToExpand.id);
        return;
      } else if (playlistToExpand != null) {
        final Resources resources = getResources();
        if (resources != null) {
          // The expander takes id and name here and author, description, artwork and category
          // below, so the built playlist keeps the current metadata while addTracks supplies
          // tracks from the four arrays.
          playlistExpander = new Playlist.PlaylistExpander(playlistToExpand.id,
            playlistToExpand.name);
          if (playlistExpander != null) {
            final String[] filenames = resources.getStringArray(filesResId);
            final String[] titles = resources.getStringArray(titlesResId);
            final String[] descriptions =
              resources.getStringArray(descriptionsResId);
            final String[] trackTypes =
              resources.getStringArray(trackTypesResId);
            playlistExpander.author = playlistToExpand.author;
            playlistExpander.description = playlistToExpand.description;
            playlistExpander.artwork = playlistToExpand.artwork;
            playlistExpander.category = playlistToExpand.category;
            expandedPlaylist =
              playlistExpander.addTracks(filenames,
                titles,
                descriptions,
                trackTypes)
                              .build();
          }
        }
      }
      // Cancellation is tested first, so a cancel during building reports CANCELLED_EXPANDING even
      // when a playlist was produced.
      if (playlistExpander != null && playlistExpander.isCancelled()) {
        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        broadcastError(null, expandToPlaylist_id);
      } else if (expandedPlaylist != null) {
        setStatus(PlaylistStatus.EXPANDED);
        // AudioService is told before the broadcast and before any save.
        AudioService.onPlaylistExpanded(expandedPlaylist);
        if (expandedPlaylist != null) {
          final Intent broadcastIntent = new Intent();
          broadcastIntent.setAction(BROADCASTS.PLAYLIST_EXPANDED);
          broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
          currentPlaylist = expandedPlaylist;
          broadcastIntent.putExtra(EXTRAS.PLAYLIST_ID,
            expandedPlaylist.id);
          broadcaster.sendBroadcast(broadcastIntent);
        }
        // The save runs after the broadcast, so receivers get PLAYLIST_EXPANDED first and then
        // PLAYLIST_SAVED or ERROR.
        if (saveAfterExpanding) {
          savePlaylist(expandedPlaylist, filename);
        }
      } else {
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, expandToPlaylist_id);
      }
    } else if (ACTIONS.SAVE.equals(action)) {
      setStatus(PlaylistStatus.SAVING);
      // Saves whatever currentPlaylist holds; if it is null, savePlaylist reports ERROR_SAVING.
      final Playlist playlistToSave = currentPlaylist;
      final String filename = intent.getStringExtra(EXTRAS.FILENAME);
      savePlaylist(playlistToSave, filename);
    } else if (ACTIONS.CANCEL.equals(action)) {
      // cancelling is handled in onStartCommand
    }
  }

  /**
   * Returns a playlist only when the load neither failed nor was cancelled and the file passes the
   * age check, and then notifies AudioService. Every other path returns null with a status set,
   * except cancellation, which leaves LOADING for onHandleIntent to replace.
   */
  private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
    Playlist loadedPlaylist = null;
    loader = new Playlist.Loader();
    if (loader != null) {
      try {
        // Taken before loading, so time spent reading the file is not counted toward its age.
        final long now = System.currentTimeMillis();
        loader.load(this, filename);
        if (loader.isCancelled() || loader.hasFailed()) {
          // cancelled or failed: nothing loaded
          if (loader.hasFailed()) {
            setStatus(PlaylistStatus.ERROR_LOADING);
          }
        } else {
          // Example: with now = 100_000_000 and timestamp = 10_000_000, the age is 90_000_000.
          // That is more than the 86_400_000 default, so the status is STALE. A negative age,
          // meaning saved in the future, is also treated as stale.
          final long fileAgeMillis = now - loader.timestamp;
          // A maxAgeMilliSecs of 0 or less accepts a file of any age.
          if (maxAgeMilliSecs > 0
            && (fileAgeMillis < 0
            || fileAgeMillis > maxAgeMilliSecs)) {
            setStatus(PlaylistStatus.STALE);
          } else {
            loadedPlaylist = loader.toPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(loadedPlaylist);
          }
        }
      } catch (FileNotFoundException e) {
        // Caught before IOException, which it extends, so a missing file gets NOT_FOUND instead of
        // ERROR_LOADING.
        setStatus(PlaylistStatus.NOT_FOUND);
      } catch (IOException e) {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return loadedPlaylist;
  }

  /**
   * Wraps the playlist in a new Loader stored in the loader field; status stays SAVING during the
   * write, so onDestroy leaves it running.
   */
  private void savePlaylist(final Playlist playlist, final String filename) {
    if (playlist == null || filename == null || "".equals(filename)) {
      setStatus (PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
      return;
    }
    setStatus(PlaylistStatus.SAVING);
    loader = new Playlist.Loader(playlist);
    if (loader == null) return;
    try {
      loader.save(this, filename);
      setStatus (PlaylistStatus.SAVED);
      final Intent broadcastIntent = new Intent();
      broadcastIntent.setAction(BROADCASTS.PLAYLIST_SAVED);
      broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
      broadcastIntent.putExtra(EXTRAS.FILENAME, filename);
      broadcaster.sendBroadcast(broadcastIntent);
    } catch (IOException e) {
      e.printStackTrace();
      setStatus (PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
    }
  }

  /**
   * Stores the status in the field and, under key "STATUS", in the preferences file named
   * PLAYLIST_MANAGER, where getStatus reads it from any ContextWrapper.
   */
  private void setStatus(PlaylistStatus status) {
    this.status = status;
    final SharedPreferences prefs = getSharedPreferences(PLAYLIST_MANAGER, Context.MODE_PRIVATE);
    if(prefs == null) return;
    final SharedPreferences.Editor prefsEditor = prefs.edit();
    if(prefsEditor == null) return;
    prefsEditor.putString("STATUS", status.name());

    // commit() writes synchronously, so the status is visible immediately
    prefsEditor.commit();
  }

  /**
   * Returns UNKNOWN when nothing is stored; valueOf throws IllegalArgumentException if the stored
   * string is not a PlaylistStatus name, and setStatus stores only such names.
   */
  static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
    PlaylistStatus result = PlaylistStatus.UNKNOWN;
    final SharedPreferences prefs = contextWrapper.getSharedPreferences(PLAYLIST_MANAGER, Context.MODE_PRIVATE);
    if(prefs == null) return result;
    if(prefs.contains("STATUS")) {
      result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }
    return result;
  }

  static boolean isExpanding(ContextWrapper contextWrapper) {
    return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
  }

  /**
   * Reads the stored status on each call, so the value persists after the service stops; a status
   * such as LOADING stays until the next setStatus.
   */
  static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
    PlaylistStatus status = getStatus(contextWrapper);
    return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
  }

  static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
    PlaylistStatus status = getStatus(contextWrapper);
    return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
  }
}
