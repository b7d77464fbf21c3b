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

/**
 * An {@link IntentService} subclass for managing {@code Playlist}s: loading,
 * expanding and saving.
 * 
 * @see <code>android.app.IntentService</code>
 * */
public class Audio578940_PlaylistManager extends IntentService
{
	/**
	 * Playlist currently held by the manager.
	 */
	private static Playlist currentPlaylist = null;

	/**
	 * Helper variables handling the loading of a playlist.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.Loader storage;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;

	/**
	 * <code>broadcastManager</code> is used to send results of loading
	 * operations back to whoever has queued the intent.
	 */
	private LocalBroadcastManager broadcastManager;

	/**
	 * Standard constructor.
	 */
	public Audio578940_PlaylistManager()
	{
		super("Audio578940_PlaylistManager");
	}

	/**
	 * Returns the current playlist.
	 * 
	 * @return Playlist currently held by the manager.
	 */
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	/**
	 * Sets the given playlist as the current one.
	 * 
	 * @param playlist
	 *            Current playlist.
	 */
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	/**
	 * Standard override of {@code IntentService} method.
	 */
	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * Standard override of {@code IntentService} method: handles the possibility
	 * of cancelling running operations.
	 */
	@Override
	public void onDestroy()
	{
		// A loader that is saving is left running, so a write in progress is not cut short when
		// the service is destroyed.
		if (status != PlaylistStatus.SAVING && storage != null && (storage.isRunning() || storage.isPending()))
			storage.state = Playlist.Loader.LoadState.CANCELLED;
		if (expander != null && (expander.isRunning() || expander.isPending()))
			expander.cancel();
		super.onDestroy();
	}

	/**
	 * Standard override of {@code IntentService} method: it is used to handle a
	 * special {@code Intent} for cancelling loading or expanding operation.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// This runs on the main thread as each intent arrives. A cancel handled only in
		// onHandleIntent would wait behind the running load or expand on the single worker queue.
		if (intent != null)
		{
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action))
			{
				// Volatile, so the worker thread sees it. Nothing here resets it, so it holds for
				// the rest of this instance's life.
				cancelled = true;
				if (storage != null)
					storage.state = Playlist.Loader.LoadState.CANCELLED;
				if (expander != null)
					expander.cancel();
				stopSelf();
			}
		}
		// The cancel intent is still queued, and onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Standard override of {@code IntentService} method: it is used to handle
	 * {@code PlaylistManager}'s different {@code Intents} for loading,
	 * expanding and saving a playlist.
	 */
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action))
			{
				// LOADING holds until loadPlaylist replaces it. The default max age is 24 × 60 ×
				// 60 × 1000 = 86,400,000 ms.
				setStatus(PlaylistStatus.LOADING);
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// Default maximum age: one day
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE,
						86400000L);
				// A missing or empty file name ends as ERROR_LOADING, with no file name in the
				// error broadcast.
				if (fileName != null && !"".equals(fileName))
				{
					Playlist playlist = loadPlaylist(fileName, maxAge);
					// Cancellation is checked after loading, so a cancelled run reports
					// CANCELLED_LOADING even if a playlist was read.
					if (!cancelled && (storage == null || !storage.isCancelled())
							&& (expander == null || !expander.isCancelled()))
					{
						if (playlist == null)
						{
							// Send broadcast that the playlist was unable to be
							// loaded
							final Intent notLoaded = new Intent();
							notLoaded.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							notLoaded.addCategory(Intent.CATEGORY_DEFAULT);
							// This carries whatever loadPlaylist left: STALE, NOT_FOUND,
							// ERROR_LOADING or FRESH.
							notLoaded.putExtra(EXTRA_STATUS, status.name());
							notLoaded.putExtra(EXTRA_FILENAME, fileName);
							broadcastManager.sendBroadcast(notLoaded);
						}
						else
						{
							// The loaded playlist becomes the current one and
							// is broadcast back to whoever has asked for it.
							if (playlist != null)
							{
								// Send broadcast that the playlist was loaded
								final Intent loaded = new Intent();
								loaded.setAction(BROADCAST_PLAYLIST_LOADED);
								loaded.addCategory(Intent.CATEGORY_DEFAULT);
								// This is set before sending, so receivers calling
								// getCurrentPlaylist see the new playlist.
								currentPlaylist = playlist;
								loaded.putExtra(EXTRA_FILENAME, fileName);
								loaded.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								broadcastManager.sendBroadcast(loaded);
							}
						}
					}
					else
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				// This takes a snapshot of the static field, so the whole expansion works on one
				// playlist even if the field is replaced meanwhile.
				Playlist playlist = currentPlaylist;
				Playlist expanded = null;
				String originalPlaylistId = null;
				// There must be a current playlist to expand
				if (playlist != null)
				{
					originalPlaylistId = playlist.id;
					// See what resources have been asked for expanding
					int tracks = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titles = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptions = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int tracktypes = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String fileName = intent.getStringExtra(EXTRA_FILENAME);
					// A null file name passes this test. savePlaylist then rejects it and reports
					// ERROR_SAVING.
					boolean saveAfterExpanding = (!"".equals(fileName))
							&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					if (cancelled)
					{
						// Cancelled before start
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					}
					else if (playlist != null)
					{
						// Load string resources so that audio items can be
						// built
						Resources res = getResources();
						if (res != null)
						{
							// Create a builder for expanding this playlist
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
							if (expander != null)
							{
								String[] trackFiles = res.getStringArray(tracks);
								String[] trackTitles = res.getStringArray(titles);
								String[] trackDescs = res.getStringArray(descriptions);
								String[] trackTypes = res.getStringArray(tracktypes);
								// Control the PlaylistExpander's parameters
								expander.author = playlist.author;
								expander.description = playlist.description;
								expander.artwork = playlist.artwork;
								expander.category = playlist.category;
								// Try to expand the playlist
								expanded = expander.addTracks(trackFiles, trackTitles,
										trackDescs, trackTypes).build();
							}
						}
					}
					// Cancellation wins over a built result, and the expanded playlist is
					// discarded.
					if (expander != null && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, originalPlaylistId);
						return;
					}
					// Is the playlist newly expanded or not?
					if (expanded != null)
					{
						// Send broadcast that the playlist was successfully
						// expanded
						setStatus(PlaylistStatus.EXPANDED);
						// Notify the audio service with the expanded playlist.
						AudioService.onPlaylistExpanded(expanded);
						// Now notifying the application that the playlist has been
						// expanded.
						if (expanded != null)
						{
							// The audio service has already been given the expanded playlist. Only
							// now does currentPlaylist switch to it.
							final Intent intsLoaded = new Intent();
							intsLoaded.setAction(BROADCAST_PLAYLIST_EXPANDED);
							intsLoaded.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = expanded;
							intsLoaded.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
							broadcastManager.sendBroadcast(intsLoaded);
						}
						// Is it also needed to save the newly expanded playlist?
						if (saveAfterExpanding)
							savePlaylist(expanded, fileName);
					}
					else
					{
						// The playlist has not been expanded
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, originalPlaylistId);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				// savePlaylist sets SAVING again only when its inputs are valid. With a null
				// current playlist or an empty name, it goes straight to ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				final Playlist playlist = currentPlaylist;
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, fileName);
			}
			else if (ACTION_CANCEL.equals(action))
				; // Handled in onStartCommand
		}
	}

	/**
	 * Loads a <code>Playlist</code> from the given file.
	 * 
	 * @param fileName
	 *            File name.
	 * @param expiration
	 *            Milliseconds after which the playlist is to be considered
	 *            expired and will not be loaded.
	 * @return Playlist loaded; {@code null} if it's obsolete or corrupted.
	 * */
	private Playlist loadPlaylist(String fileName, long expiration)
	{
		Playlist playlist = null;
		// Each load replaces the field, so a cancel reaches the loader of the current request.
		storage = new Playlist.Loader();
		if (storage != null)
		{
			try
			{
				// Time of the request, used for the age check
				final long instructionTime = System.currentTimeMillis();
				// Load header
				storage.load(this, fileName);
				// If the loader is cancelled, status stays LOADING and null is returned; an error
				// flagged without throwing gives ERROR_LOADING.
				if (!storage.isCancelled())
				{
					if (!storage.hasFailed())
					{
						// Test if the loaded header is outdated or not
						final long playlistTime = storage.timestamp;
						// Example: request at 1,000,000 and timestamp 900,000 give a delay of
						// 100,000, which is fresh against 86,400,000. A timestamp after the
						// request gives a negative delay, which counts as stale. An expiration of
						// 0 or less skips the check.
						final long delay = instructionTime - playlistTime;
						// The playlist is obsolete if a positive expiration
						// period has been given and:
						if (expiration > 0 && (
						// - The playlist was created after the instruction time
						delay < 0
						// - The playlist's lifetime has exceeded requested max
						// age
								|| delay > expiration))
						{
							setStatus(PlaylistStatus.STALE);
						}
						else
						{
							// Try to read the playlist from the file
							playlist = storage.toPlaylist(this);
							// FRESH is set even if toPlaylist returns null. The caller then broadcasts
							// NOT_LOADED carrying FRESH.
							setStatus(PlaylistStatus.FRESH);
							// Hand the loaded playlist to the audio service
							AudioService.onPlaylistLoaded(playlist);
						}
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
				}
			}
			catch (FileNotFoundException e)
			{
				// This is caught ahead of IOException, its superclass, so a missing file reports
				// NOT_FOUND rather than ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Saves the given {@code Playlist} to a file.
	 * 
	 * @param playlist
	 *            Playlist to be written.
	 * @param fileName
	 *            File name where the playlist goes.
	 * */
	private void savePlaylist(Playlist playlist, String fileName)
	{
		boolean saved = true;
		if (playlist != null && fileName != null && !"".equals(fileName))
		{
			setStatus(PlaylistStatus.SAVING);
			// The save loader replaces any load loader in the field. onDestroy skips cancelling it
			// while status is SAVING.
			storage = new Playlist.Loader(playlist);
			if (storage != null)
			{
				try
				{
					storage.save(this, fileName);
					// SAVED is reached only when save returned without throwing.
					setStatus(PlaylistStatus.SAVED);
					// Send broadcast that the playlist was saved
					Intent saved_ = new Intent();
					saved_.setAction(BROADCAST_PLAYLIST_SAVED);
					saved_.addCategory(Intent.CATEGORY_DEFAULT);
					saved_.putExtra(EXTRA_FILENAME, fileName);
					broadcastManager.sendBroadcast(saved_);
				}
				catch (IOException e)
				{
					e.printStackTrace();
					saved = false;
				}
			}
			else
				return;
		}
		else
			saved = false;
		// This covers invalid arguments and a failed write. After an expand with save, the final
		// status is SAVED or ERROR_SAVING, not EXPANDED.
		if (!saved)
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		}
	}

	/**
	 * Sets {@link #status} and stores it in the preferences.
	 * 
	 * @param stat
	 *            {@code PlaylistStatus}.
	 */
	private void setStatus(PlaylistStatus stat)
	{
		status = stat;
		// This preferences name must match the one read in getStatus. Mode 0 is MODE_PRIVATE.
		SharedPreferences prefs = getSharedPreferences("com.ixdelin.laguddydoresfullalbum.Audio578940.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null)
			{
				// Store the status by its name
				prefsEditor.putString(PLAYLIST_STATUS, stat.name());
				// commit writes synchronously, so a getStatus call right after sees the new value.
				// The value also outlives the process.
				prefsEditor.commit();
			}
		}
	}

	/**
	 * Retrieves the playlist manager's {@code PlaylistStatus}.
	 * 
	 * @param wrapper
	 *            {@code ContextWrapper} to access the preferences storage.
	 * @return {@code PlaylistStatus}.
	 * */
	static PlaylistStatus getStatus(ContextWrapper wrapper)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = wrapper.getSharedPreferences(
				"com.ixdelin.laguddydoresfullalbum.Audio578940.PlaylistManager", 0);
		// valueOf throws if the stored name is no longer a PlaylistStatus constant, so renaming a
		// constant breaks previously stored values.
		if (prefs != null && prefs.contains(PLAYLIST_STATUS))
			status = PlaylistStatus.valueOf(prefs.getString(PLAYLIST_STATUS, PlaylistStatus.UNKNOWN
					.name()));
		return status;
	}

	/**
	 * Indicates whether the manager is currently loading or expanding the
	 * playlist.
	 * 
	 * @param ctx
	 *            Current context.
	 * */
	static boolean isLoadingOrExpanding(ContextWrapper ctx)
	{
		final PlaylistStatus status = getStatus(ctx);
		// This reads the persisted status, which may have been left by a process that ended
		// mid-operation.
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Indicates whether the manager is currently saving or expanding the
	 * playlist.
	 * 
	 * @param ctx
	 *            Current context.
	 * */
	static boolean isSavingOrExpanding(ContextWrapper ctx)
	{
		final PlaylistStatus status = getStatus(ctx);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Indicates whether the manager is currently expanding the playlist.
	 * 
	 * @param ctx
	 *            Current context.
	 * */
	static boolean isExpanding(ContextWrapper ctx)
	{
		return (getStatus(ctx) == PlaylistStatus.EXPANDING);
	}

	//
	// ------------------------ CONSTANTS -------------------------------------
	//

	/** Prefix for intent actions and broadcasts. */
	private static final String PREFIX = "com.ixdelin.laguddydoresfullalbum.Audio578940.PlaylistManager.";

	/** Use this action to load a playlist. */
	private static final String ACTION_LOAD = PREFIX + "action.LOAD";

	/** Use this action to expand a playlist. */
	private static final String ACTION_EXPAND = PREFIX + "action.EXPAND";

	/** Use this action to save a playlist. */
	private static final String ACTION_SAVE = PREFIX + "action.SAVE";

	/** Use this action to cancel a loading or expanding playlist operation. */
	private static final String ACTION_CANCEL = PREFIX + "action.CANCEL";

	/** Extra parameter: file name. */
	private static final String EXTRA_FILENAME = "com.ixdelin.laguddydoresfullalbum.PlaylistManager.extra.FILENAME";

	/** Extra parameter: maximum playlist age in milliseconds. */
	private static final String EXTRA_MAX_AGE = "com.ixdelin.laguddydoresfullalbum.PlaylistManager.extra.MAX_AGE_MILLISECS";

	/** Extra parameter: playlist files resource identifier. */
	private static final String EXTRA_FILES_RES_ID = "com.ixdelin.laguddydoresfullalbum.PlaylistManager.extra.FILES_RES_ID";

	/** Extra parameter: playlist titles resource identifier. */
	private static final String EXTRA_TITLES_RES_ID = "com.ixdelin.laguddydoresfullalbum.PlaylistManager.extra.TITLES_RES_ID";

	/** Extra parameter: playlist track descriptions resource identifier. */
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.ixdelin.laguddydoresfullalbum.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

	/** Extra parameter: playlist track types resource identifier. */
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.ixdelin.laguddydoresfullalbum.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	/**
	 * Extra parameter: a <code>boolean</code> specifying whether the manager
	 * should also save the playlist after expanding it.
	 */
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.ixdelin.laguddydoresfullalbum.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/** Extra parameter: a <code>PlaylistStatus</code>. */
	private static final String EXTRA_STATUS = "com.ixdelin.laguddydoresfullalbum.PlaylistManager.extra.STATUS";

	/** Extra parameter: playlist unique identifier. */
	private static final String EXTRA_PLAYLIST_ID = "com.ixdelin.laguddydoresfullalbum.PlaylistManager.extra.PLAYLIST_ID";

	/** Indicates that playlist has been loaded. */
	private static final String BROADCAST_PLAYLIST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";

	/** Indicates that an error has occurred with playlist. */
	private static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";

	/**
	 * Indicates that the playlist could not be loaded.
	 */
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = PREFIX
			+ "broadcast.PLAYLIST_NOT_LOADED";

	/** Indicates that playlist has been expanded. */
	private static final String BROADCAST_PLAYLIST_EXPANDED = PREFIX
			+ "broadcast.PLAYLIST_EXPANDED";

	/** Indicates that playlist has been saved. */
	private static final String BROADCAST_PLAYLIST_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";

	/**
	 * This key is used inside the preferences file written by setStatus.
	 */
	private static final String PLAYLIST_STATUS = "STATUS";

	/**
	 * Returns the prefix for intent actions.
	 * 
	 * @return Action prefix.
	 * */
	public static String getActionPrefix()
	{
		return PREFIX;
	}

	/**
	 * Creates an {@code Intent} with {@link #ACTION_LOAD} action and with given
	 * file name extra.
	 * 
	 * @param fileName
	 *            Name of the file with playlist.
	 */
	static Intent createLoadIntent(Context ctx, String fileName)
	{
		// The explicit component targets this service. The action routes the intent in
		// onHandleIntent.
		Intent load = new Intent(ACTION_LOAD, null, ctx, Audio578940_PlaylistManager.class);
		load.putExtra(EXTRA_FILENAME, fileName);
		// Reset the maximum allowed age of the playlist: in this case, it can be loaded
		// no matter how old it is
		long maxAgeMillisecs = 0L;
		// loadPlaylist applies the age check only for a positive value, so 0 accepts a playlist of
		// any age.
		load.putExtra(EXTRA_MAX_AGE, maxAgeMillisecs);
		return load;
	}

	/**
	 * Sends a broadcast signalling that an error has been reached, so the
	 * playlist cannot be loaded/expanded/saved. Note: this method does not
	 * change the {@code status} field of this {@code PlaylistManager}.
	 * 
	 * @param fileName
	 *            File name from which the playlist was trying to be loaded or to
	 *            which it was trying to be saved.
	 * @param playlist_id
	 *            Original playlist identifier.
	 */
	private void broadcastError(String fileName, String playlist_id)
	{
		Intent error = new Intent();
		error.setAction(BROADCAST_ERROR);
		error.addCategory(Intent.CATEGORY_DEFAULT);
		// This reports the status set just before the call. Callers must set it first.
		error.putExtra(EXTRA_STATUS, status.name());
		if (fileName != null)
			error.putExtra(EXTRA_FILENAME, fileName);
		if (playlist_id != null)
			error.putExtra(EXTRA_PLAYLIST_ID, playlist_id);
		broadcastManager.sendBroadcast(error);
	}
}
