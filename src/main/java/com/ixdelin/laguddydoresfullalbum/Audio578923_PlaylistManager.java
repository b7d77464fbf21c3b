/*
 * Background worker that loads, expands and saves a playlist, handling one intent at a time on
 * IntentService's worker thread. LOAD reads a saved file through Playlist.Loader and keeps the
 * result in the static currentPlaylist. EXPAND rebuilds that playlist with tracks from
 * string-array resources, and SAVE writes it to a file. Each step records a PlaylistStatus both in
 * a field and in shared preferences, which the static getStatus helpers read, and reports its
 * outcome as a local broadcast. CANCEL is acted on in onStartCommand on the main thread, by
 * flagging and cancelling the worker's loader and builder.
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

public class Audio578923_PlaylistManager extends IntentService {
	private static final String ACTION_BASE;
	private static final String ACTION_LOAD;
	private static final String ACTION_EXPAND;
	private static final String ACTION_SAVE;
	private static final String ACTION_CANCEL;
	private static final String BROADCAST_PLAYLIST_LOADED;
	private static final String BROADCAST_PLAYLIST_NOT_LOADED;
	private static final String BROADCAST_PLAYLIST_EXPANDED;
	private static final String BROADCAST_PLAYLIST_SAVED;
	private static final String BROADCAST_ERROR;
	private static final String EXTRA_STATUS = "com.ixdelin.laguddydoresfullalbum.PlaylistManager.extra.STATUS";
	private LocalBroadcastManager broadcaster;
	/**
	 * These fields are volatile because onStartCommand and onDestroy touch them on the main thread
	 * while onHandleIntent runs on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * This class only ever sets this to true, so once a CANCEL arrives, later LOAD and EXPAND
	 * intents handled by the same instance also report cancellation.
	 */
	private volatile boolean cancelled;
	private volatile Playlist.Loader loader;
	private volatile Playlist.PlaylistExpander builder;
	/**
	 * Because it is static, this outlives single service instances; EXPAND and SAVE use whatever a
	 * previous LOAD or setCurrentPlaylist left here, and report an error when it is null.
	 */
	private static Playlist currentPlaylist;

	static {
		ACTION_BASE = "com.ixdelin.laguddydoresfullalbum.Audio578923.PlaylistManager.";
		ACTION_LOAD = ACTION_BASE + "action.LOAD";
		ACTION_EXPAND = ACTION_BASE + "action.EXPAND";
		ACTION_SAVE = ACTION_BASE + "action.SAVE";
		ACTION_CANCEL = ACTION_BASE + "action.CANCEL";
		BROADCAST_PLAYLIST_LOADED = ACTION_BASE
				+ "broadcast.PLAYLIST_LOADED";
		BROADCAST_PLAYLIST_NOT_LOADED = ACTION_BASE
				+ "broadcast.PLAYLIST_NOT_LOADED";
		BROADCAST_PLAYLIST_EXPANDED = ACTION_BASE
				+ "broadcast.PLAYLIST_EXPANDED";
		BROADCAST_PLAYLIST_SAVED = ACTION_BASE
				+ "broadcast.PLAYLIST_SAVED";
		BROADCAST_ERROR = ACTION_BASE + "broadcast.ERROR";
	}
	
	public Audio578923_PlaylistManager() {
		super("Audio578923_PlaylistManager");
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
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While status is SAVING the loader is left alone, so a save in progress keeps going;
		// otherwise a pending or running load is marked cancelled. The builder is cancelled in
		// either case.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null
					&& (loader.isPending() || loader.isRunning())) {
				loader.state = Playlist.Loader.LoadState.CANCELLED;
			}
		}
		if (builder != null && (builder.isPending() || builder.isRunning())) {
			builder.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Cancellation is handled here so that it reaches the work already running in onHandleIntent
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.Loader.LoadState.CANCELLED;
				}
				if (builder != null) {
					builder.cancel();
				}
				stopSelf();
			}
		}
		// super still queues the intent, so a CANCEL intent later reaches onHandleIntent, where
		// its branch does nothing.
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String fileName = intent
						.getStringExtra("com.ixdelin.laguddydoresfullalbum.PlaylistManager.extra.FILENAME");
				// 86400000 ms is one day; a value of 0 or less turns off the age check in
				// loadPlaylist.
				long maxAgeMillisec = intent
						.getLongExtra(
								"com.ixdelin.laguddydoresfullalbum.PlaylistManager.extra.MAX_AGE_MILLISECS",
								86400000L);
				if (fileName == null || "".equals(fileName)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				} else {
					Playlist playlist = loadPlaylist(fileName,
							maxAgeMillisec);
					// Cancellation is checked only after loadPlaylist returns and wins over its
					// result, so a playlist loaded despite a cancel is dropped.
					if (cancelled
							|| (loader != null
									&& loader.isCancelled())
							|| (builder != null && builder.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					} else if (playlist == null) {
						// A null playlist without a cancel means loadPlaylist left a status such
						// as STALE, NOT_FOUND or ERROR_LOADING, which this broadcast carries so
						// receivers can tell the cases apart.
						Intent msg = new Intent();
						msg.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						msg.addCategory("android.intent.category.DEFAULT");
						msg.putExtra(
								EXTRA_STATUS,
								status.name());
						msg.putExtra(
								"com.ixdelin.laguddydoresfullalbum.PlaylistManager.extra.FILENAME",
								fileName);
						broadcaster.sendBroadcast(msg);
					} else {
						Audio578923_PlaylistManager.currentPlaylist = playlist;
						Intent msg = new Intent();
						msg.setAction(BROADCAST_PLAYLIST_LOADED);
						msg.addCategory("android.intent.category.DEFAULT");
						msg.putExtra(
								"com.ixdelin.laguddydoresfullalbum.PlaylistManager.extra.FILENAME",
								fileName);
						msg.putExtra(
								"com.ixdelin.laguddydoresfullalbum.PlaylistManager.extra.PLAYLIST_ID",
								Audio578923_PlaylistManager.currentPlaylist.id);
						broadcaster.sendBroadcast(msg);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = Audio578923_PlaylistManager.currentPlaylist;
				if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} else {
					// The id is taken before building so that error broadcasts can still name the
					// playlist when no new one is produced.
					String playlistID = playlist.id;
					int filesResID = intent
							.getIntExtra(
									"com.ixdelin.laguddydoresfullalbum.PlaylistManager.extra.FILES_RES_ID",
									0);
					int titlesResID = intent
							.getIntExtra(
									"com.ixdelin.laguddydoresfullalbum.PlaylistManager.extra.TITLES_RES_ID",
									0);
					int descriptionsResID = intent
							.getIntExtra(
									"com.ixdelin.laguddydoresfullalbum.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
									0);
					int trackTypesResID = intent
							.getIntExtra(
									"com.ixdelin.laguddydoresfullalbum.PlaylistManager.extra.TRACK_TYPES_RES_ID",
									0);
					String fileName = intent
							.getStringExtra("com.ixdelin.laguddydoresfullalbum.PlaylistManager.extra.FILENAME");
					// Saving after expansion needs the SAVE_AFTER_EXPANDING extra and a non-empty
					// name; a missing name passes this test, but savePlaylist then reports
					// ERROR_SAVING.
					boolean shouldSave = !"".equals(fileName)
							&& intent
									.getBooleanExtra(
											"com.ixdelin.laguddydoresfullalbum.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
											false);
					Playlist newPlaylist = null;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else if (playlist == null) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, null);
					} else {
						Resources res = getResources();
						if (res != null) {
							builder = new Playlist.PlaylistExpander(playlist.id,
									playlist.name);
							if (builder != null) {
								String[] files = res
										.getStringArray(filesResID);
								String[] titles = res
										.getStringArray(titlesResID);
								String[] descriptions = res
										.getStringArray(descriptionsResID);
								String[] types = res
										.getStringArray(trackTypesResID);
								// Metadata that the PlaylistExpander constructor does not take is
								// copied over, so the expanded playlist keeps the original's
								// author, description, artwork and category.
								builder.author = playlist.author;
								builder.description = playlist.description;
								builder.artwork = playlist.artwork;
								builder.category = playlist.category;
								newPlaylist = builder
										.addTracks(files, titles, descriptions, types)
										.build();
							}
						}
					}

					// A cancel that arrives during addTracks or build is seen here even if
					// newPlaylist was produced, and it wins over success.
					if (builder != null && builder.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistID);
					} else if (newPlaylist == null) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistID);
					} else {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is notified with the expanded playlist before currentPlaylist
						// is replaced.
						AudioService.onPlaylistExpanded(newPlaylist);
						Audio578923_PlaylistManager.currentPlaylist = newPlaylist;
						Intent msg = new Intent();
						msg.setAction(BROADCAST_PLAYLIST_EXPANDED);
						msg.addCategory("android.intent.category.DEFAULT");
						msg.putExtra(
								"com.ixdelin.laguddydoresfullalbum.PlaylistManager.extra.PLAYLIST_ID",
								newPlaylist.id);
						broadcaster.sendBroadcast(msg);
						// The save runs only after the EXPANDED broadcast, and savePlaylist then
						// moves the status on to SAVING and then SAVED or ERROR_SAVING.
						if (shouldSave) {
							savePlaylist(newPlaylist, fileName);
						}
					}

				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(Audio578923_PlaylistManager.currentPlaylist, intent
						.getStringExtra("com.ixdelin.laguddydoresfullalbum.PlaylistManager.extra.FILENAME"));
			} else if (ACTION_CANCEL.equals(action)) {
				;
			}
		}
	}

	private Playlist loadPlaylist(String fileName, long maxAge) {
		Playlist playlist = null;
		loader = new Playlist.Loader();
		if (loader != null) {
			try {
				// The time is taken before loading, and age is that time minus the loader's
				// timestamp. Example: maxAge 86400000 and a file stamped 3600000 ms earlier gives
				// FRESH; a timestamp in the future makes age negative, which counts as STALE.
				long now = System.currentTimeMillis();
				loader.load(this, fileName);
				if (!loader.isCancelled()
						&& !loader.hasFailed()) {
					long age = now
							- loader.timestamp;
					if (maxAge <= 0L || (age >= 0L && age <= maxAge)) {
						playlist = loader.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	private void savePlaylist(Playlist playlist, String fileName) {

		if (playlist == null || fileName == null
				|| "".equals(fileName)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);

		} else {
			setStatus(PlaylistStatus.SAVING);
			// The loader field now holds a saving loader; onDestroy skips it while status is
			// SAVING, but a CANCEL still marks it cancelled.
			loader = new Playlist.Loader(playlist);
			if (loader == null) {
				return;
			}

			try {
				loader.save(this, fileName);
				setStatus(PlaylistStatus.SAVED);
				Intent msg = new Intent();
				msg.setAction(BROADCAST_PLAYLIST_SAVED);
				msg.addCategory("android.intent.category.DEFAULT");
				msg.putExtra(
						"com.ixdelin.laguddydoresfullalbum.PlaylistManager.extra.FILENAME",
						fileName);
				broadcaster.sendBroadcast(msg);

			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(fileName, null);
			}
		}
	}
	
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		// commit writes synchronously, so the status is stored before any broadcast that follows
		// and before getStatus is called from other components.
		SharedPreferences prefs = getSharedPreferences("com.ixdelin.laguddydoresfullalbum.Audio578923.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editPrefs = prefs.edit();
			if (editPrefs != null) {
				editPrefs.putString("STATUS", newStatus.name());
				editPrefs.commit();
			}
		}
	}
	
	/**
	 * Reads the stored status rather than the instance field, so it works without a running
	 * service. A missing key gives UNKNOWN, and a stored name that is not a PlaylistStatus
	 * constant makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences("com.ixdelin.laguddydoresfullalbum.Audio578923.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		// EXPANDING counts both here and in isBusy, so during expansion isLoading and isBusy both
		// return true.
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isBusy(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	static Intent createLoadIntent(Context context, String fileName) {
		Intent intent = new Intent(Audio578923_PlaylistManager.ACTION_LOAD, null, context, Audio578923_PlaylistManager.class);
		intent.putExtra("com.ixdelin.laguddydoresfullalbum.PlaylistManager.extra.FILENAME", fileName);
		// A max age of 0 makes loadPlaylist accept the saved file however old it is.
		intent.putExtra("com.ixdelin.laguddydoresfullalbum.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}
	
	private void broadcastError(String fileName,
			String playlistID) {
		Intent msg = new Intent();
		msg.setAction(BROADCAST_ERROR);
		msg.addCategory("android.intent.category.DEFAULT");
		// The status extra holds whatever was set last, so callers set the error status before
		// calling this; the file name and playlist id are added only when they are non-null.
		msg.putExtra(EXTRA_STATUS, status.name());
		if (fileName != null) {
			msg.putExtra("com.ixdelin.laguddydoresfullalbum.PlaylistManager.extra.FILENAME",
					fileName);
		}
		if (playlistID != null) {
			msg.putExtra("com.ixdelin.laguddydoresfullalbum.PlaylistManager.extra.PLAYLIST_ID",
					playlistID);
		}
		broadcaster.sendBroadcast(msg);
	}

	public static String getActionPrefix() {
		return ACTION_BASE;
	}
}
