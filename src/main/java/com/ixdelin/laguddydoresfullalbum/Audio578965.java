/*
 * Runs a playlist screen that builds or loads the track list, shows it in a RecyclerView and hands
 * playback to a bound AudioService, while a bound AudioCacheService tracks downloaded and playing
 * state per track. onStart binds both services and registers local broadcast receivers, and onStop
 * saves state, unbinds and unregisters them. The connection callbacks and the playlist-manager
 * receiver decide whether to give the service our playlist or adopt its copy. Context-menu
 * ringtone actions pass through a write-settings then storage-permission chain, with the pending
 * request held in fields. Track info is shown through managed dialogs that background tasks fill.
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

public class Audio578965 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
    PlaylistAdapter.ContextMenuListener
{
	private static boolean enabled = true;
	/**
	 * Shared by every instance of the screen; isParentReachable asks it whether the parent screen
	 * can be reached from this activity.
	 */
	private static ReachabilityChecker reachability = new ReachabilityChecker();
	private LocalBroadcastManager broadcastManager;
	/**
	 * -1 means the index has not been looked up yet; onCreate fills it once from AppInfo, and the
	 * share paths pass it to AppInfo.getAppName for the fallback text.
	 */
	int appInfoId = -1;
	
	/**
	 * Request code and playlist index of a ringtone, notification or alarm action waiting on a
	 * permission step; -1 in both means nothing is pending, and each dialog, permission result and
	 * settings result path resets them.
	 */
	private int pendingRequest = -1;
	private int pendingTrackIndex = -1;

	private PlaylistManagerReceiver playlistManagerReceiver;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	
	private Playlist playlist;
	private PlayerType playerType = PlayerType.STREAM;
	
	/**
	 * One toast is reused by showToast, so quick taps on the shuffle or repeat indicator replace
	 * the message instead of queueing several toasts.
	 */
	private Toast toast = null;
	
	private int swatchColor;
	/**
	 * Last text given to setTrackTitle; it is saved and restored with the instance state, and
	 * compared with the no_track string to decide whether a new title may overwrite it or be
	 * blanked.
	 */
	private String statusText;
	
	/**
	 * Null until onServiceConnected; onDestroy clears it, but onStop and onServiceDisconnected
	 * leave the reference in place.
	 */
	private AudioService audioService;
	private boolean audioBound = false;
	/**
	 * Set when bindService is requested so onStart does not bind twice before the connection
	 * arrives; onStop unbinds when either this or audioBound is set and then clears both.
	 */
	private boolean bindPending = false;
	/**
	 * Receives the player service; on connect it refreshes the UI, reconciles which playlist the
	 * service holds and runs any pending auto-play request.
	 */
	private ServiceConnection audioConnection = new ServiceConnection()
    {		
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service)
        {
			// The LocalBinder exposes the service through serviceReference; the result is checked
			// for null before each use below.
			LocalBinder binder = (LocalBinder)service;
			audioService = (AudioService)binder.serviceReference.get();
			audioBound = true;
			
			// The seek bar, title and buttons are refreshed first, so they show the service's real
			// state before the playlist hand-over below changes anything.
			refreshPlaybackUi();
			
			// When the service is paused on our playlist, the blinking current-time label is
			// restarted, matching what the Paused broadcast does.
			if (audioService != null && isPlayingPlaylist())
            {
				if (audioService.getState() == AudioService.PlayerState.Paused)
                {
					if (blinkTimer != null)
						blinkTimer.start();
				}
			}
			
			// If the player was not playing the current playlist, set it to our playlist
			// and tell it to just prime the player but not start playback.
			if (playlist != null && audioService != null)
            {
				// This local shadows the field: it is the service's playlist, while
				// Audio578965.this.playlist is the one this screen built or loaded.
				Playlist playlist = audioService.getPlaylist();
				if (playlist == null || playlist.size() == 0)
                {
					// no valid playlist so just set ours
					audioService.setPlaylist(Audio578965.this.playlist);
					// The same reset of resume position and keep-position is done at every
					// hand-over of a playlist to the service in this class.
					audioService.resumePosition = 0;
					audioService.setKeepPosition(false);
				} else
                {
					// if our playlist is the same, take over the service's copy
					// and prime the player for playback
					if (Audio578965.this.playlist.isSamePlaylist(playlist))
                    {
						// Taking the service's own instance means index and state changes the
						// service makes are the ones the list shows; the adapter is switched to
						// the same object.
						Audio578965.this.playlist = playlist;
						
						// prime for playback
						audioService.resumePosition = 0;
						audioService.setKeepPosition(false);
						
						PlaylistAdapter adapter = (PlaylistAdapter)recycler.getAdapter();
						if (adapter != null)
							adapter.setPlaylist(playlist);
					}
				}
				
				// An explicit index from the launching intent wins over autoPlayFirst; both are
				// cleared afterwards so a later reconnect does not start the track again, e.g.
				// AutoPlayTrack 3 plays index 3 and leaves the index at -1.
				if (autoPlayTrackIndex >= 0)
                {
					playTrack(autoPlayTrackIndex);
					autoPlayTrackIndex = -1;
					autoPlayFirst = false;
				}
                else if (autoPlayFirst)
                {
					playTrack(0);
					autoPlayFirst = false;
				}
			}
			
			// Done last so the shuffle and repeat icons reflect the stored preferences after the
			// playlist hand-over.
			updateIndicators();
		}

		@Override
		public final void onServiceDisconnected(ComponentName className)
        {
			// Only the flag is cleared; bindPending stays as it was, so onStop still unbinds.
			audioBound = false;
		}
	};
	
	private AudioCacheService cacheService;
	private boolean cacheBound;
	/**
	 * Receives the cache service; on connect it selects the cache file, asks for the per-screen
	 * cache to be merged in and starts a sync of the list's cache states.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
    {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service)
        {
			LocalBinder binder = (LocalBinder)service;
			cacheService = (AudioCacheService)binder.serviceReference.get();
			cacheBound = true;
			
			cacheService.setCurrentCache("audio_cache.dat");
			cacheService.requestMerge("Audio578965_cache.dat");
			startCacheSync();
		}

		@Override
		public final void onServiceDisconnected(ComponentName className)
        {
			// Dropping audioLoadTask here means no load task reference outlives the cache
			// connection.
			cacheBound = false;
			audioLoadTask = null;
		}
	};
	
	private SeekBar seekBar;
	
	private TextView timeCurrentView;
	private TextView timeTotalView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * The most recent sync task; onStop cancels it, and startCacheSync replaces the reference
	 * without cancelling the previous one.
	 */
	private CacheSyncTask cacheSyncTask;
	private final AudioCacheServiceReceiver audioCacheServiceReceiver = new AudioCacheServiceReceiver();
	private AudioLoadTask audioLoadTask;
	/**
	 * Whether the options menu keeps the refresh item; it is true only for an expandable playlist
	 * and survives recreation through the saved state.
	 */
	private boolean needRefreshAction;
	/**
	 * Set when a refresh animation is asked for before the menu item exists; onCreateOptionsMenu
	 * starts the animation once refreshItem is found.
	 */
	private boolean startProgressWhenReady;
	private MenuItem refreshItem;
	
	/**
	 * A no-argument Handler uses the creating thread's looper, the main thread for an activity, so
	 * runnables posted from onTrackInfoLoaded run on the UI thread.
	 */
	private final Handler handler = new Handler();
	
	/**
	 * These flags decide which context-menu entries onCreateContextMenu adds and which
	 * onContextItemSelected acts on.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	
	private boolean showShareAction = true;
	
	/**
	 * Visibility to apply on the next blink tick; each tick applies it and then flips it, so the
	 * label alternates between visible and invisible.
	 */
	private boolean blinkVisible = false;
	
	// toggles the visibility of the current time label
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
    {
		@Override
		public final void run()
        {
			if (timeCurrentView != null)
            {
				if (blinkVisible)
					timeCurrentView.setVisibility(View.VISIBLE);
				else
					timeCurrentView.setVisibility(View.INVISIBLE);

				blinkVisible = !blinkVisible;
			}
		}
	});
	
	/**
	 * Refreshes the seek bar and current-time label once a second; it reposts itself only while
	 * the service reports playing, so the loop ends on its own when playback stops or pauses.
	 */
	private Runnable progressUpdater = new Runnable()
    {
		@Override
		public final void run()
        {
			if (audioService != null)
            {
				if (seekBar != null)
                {
					int position = audioService.getCurrentPosition();
					// -1 from getCurrentPosition means there is no position, so the label falls
					// back to 0:00.
					if (position != -1)
                    {						
						seekBar.setProgress(position);
						setCurrentTime(TimeFormat.format(position));
					} else
                    {
						seekBar.setProgress(position);
						setCurrentTime("0:00");
					}
					
					if (audioService.isPlaying())
                    {
						// after a second, update the seek bar and time labels
						seekBar.postDelayed(this, 1000);
					}
				}
			}
		}
	};
	
	private int rotation = -1;

	/**
	 * -1 means no track should start automatically; onCreate reads it from the AutoPlayTrack extra
	 * on a fresh start only.
	 */
	private int autoPlayTrackIndex = -1;
	/**
	 * Checked together with autoPlayTrackIndex in the connection callback and refreshAdapter;
	 * onCreate resets it to false.
	 */
	private boolean autoPlayFirst;

	/**
	 * True when the tracks must be expanded by the playlist manager service rather than built
	 * directly from resource arrays; it is saved with the instance state.
	 */
	private boolean playlistExpandable;
	/**
	 * Set when the activity is being retained across a configuration change and cleared again in
	 * onPause.
	 */
	private boolean retainingInstance;
	
	// context menu groups
	private static final int MENU_GROUP_RINGTONE = 1;
	/**
	 * Group ids of context-menu entries; onContextItemSelected switches on the group and reads the
	 * playlist index from the item id.
	 */
	private static final int MENU_GROUP_NOTIFICATION_SOUND = 2;
	private static final int MENU_GROUP_ALARM_SOUND = 3;
	private static final int MENU_GROUP_SHARE_STREAM = 4;
	private static final int MENU_GROUP_TRACK_INFO = 6;
	private static final int MENU_GROUP_DOWNLOAD_QUEUE = 11;
	private static final int MENU_GROUP_DOWNLOAD = 12;
	private static final int MENU_GROUP_CANCEL_DOWNLOAD = 13;
	private static final int MENU_GROUP_PLAY = 14;
	private static final int MENU_GROUP_STREAM = 15;
	private static final int MENU_GROUP_PAUSE = 16;
	private static final int MENU_GROUP_STOP = 17;
	private static final int MENU_GROUP_RESET = 18;
	private static final int MENU_GROUP_DELETE_DOWNLOAD = 19;
	
	// permission and activity request codes
	private static final int RINGTONE_REQUEST_CODE = 1;
	/**
	 * Codes 1 to 3 are used both as permission request codes and to pick the sound type; 50 marks
	 * the return from the system write-settings screen.
	 */
	private static final int NOTIFICATION_SOUND_REQUEST_CODE = 2;
	private static final int ALARM_SOUND_REQUEST_CODE = 3;
	private static final int WRITE_SETTINGS_REQUEST_CODE = 50;
	
	@Override
	protected boolean isParentReachable()
    {
		return reachability.isReachable(this, "material");
	}
	
	@Override
	protected String getActivityTitleForAnalytics()
    {
		return getString(R.string.Audio578965_activity_title);
	}
	
	@Override
	public String[] getParentClassNamesArray()
    {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected void setContentView()
    {
		setContentView(R.layout.audio_main);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
    {		
		super.onCreate(savedInstanceState);
		
		// This receiver is registered in onCreate and unregistered in onDestroy, unlike the others
		// tied to onStart and onStop, so cache changes still reach the list while the screen is
		// stopped.
		broadcastManager = LocalBroadcastManager.getInstance(this);
		IntentFilter cacheFilter = new IntentFilter("com.ixdelin.laguddydoresfullalbum.AudioCache.broadcast.STATUS_CHANGE");
		cacheFilter.addAction("com.ixdelin.laguddydoresfullalbum.AudioCache.broadcast.LOADED");
		cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);   // ACS adds CATEGORY_DEFAULT to every broadcast; without it the filter does not match
		broadcastManager.registerReceiver(audioCacheServiceReceiver, cacheFilter);
		
		setToolbarTitle(R.string.Audio578965_activity_title);
		
		// The player controls are inflated from a stub; setInflatedId with NO_ID lets the inflated
		// root keep the id set in its own layout.
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null)
        {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			
			View view = stub.inflate();
			if (view == null)
				stub.setVisibility(View.GONE);
		}
		
		// The buttons are cached in fields; setPlayButtonsVisible looks them up again when they
		// are still null.
		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		
		if (playButton != null)
			playButton.setOnClickListener(this);
		
		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);
		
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
		
		// The recycler is required by this layout; playTrack, refreshPlaybackUi and the receivers
		// all call getAdapter on it.
		recycler = (RecyclerView)findViewById(R.id.recycler);
		
		recycler.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recycler.setLayoutManager(layoutManager);
		
		if (appInfoId == -1)
			appInfoId = AppInfo.getAppIndex(this);
		
		// if we are restoring instance state, get track info stuff
		boolean restoringTrackInfo = false;
		// Track-info dialog state and toolbar flags come back from the saved bundle under the same
		// keys onSaveInstanceState writes.
		if (savedInstanceState != null)
        {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			restoringTrackInfo = showingTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			// A track whose info was still loading when the screen was recreated; its presence
			// makes restoringTrackInfo true, which forces a zero cache age below.
			gettingTrackInfo = savedInstanceState.getParcelable("GettingTrackInfo");
			if (gettingTrackInfo != null)
				restoringTrackInfo = true;
			trackTitle = savedInstanceState.getString("TrackInfoTitle");
			trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackArtist = savedInstanceState.getString("TrackInfoArtist");
			trackYear = savedInstanceState.getString("TrackInfoYear");
			trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			// Reapplying the saved status keeps an error or now-playing text visible after
			// recreation.
			if (statusText != null)
				setTrackTitle(statusText);
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		
		Intent intent = getIntent();
        
		// Read on a fresh start only, so a recreated screen does not play the track again.
		if (intent != null && savedInstanceState == null)
        {
			// -1 by default means no auto-play; a recreated screen never reads it, per the comment
			// above.
			autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		
		autoPlayFirst = false;
		// When the playlist manager is idle, the screen either asks it for the cached expandable
		// list or builds a fixed list directly; when it is busy, the screen waits for its
		// broadcast.
		if (!Audio578965_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio578965_track_types, R.array.Audio578965_track_files);
			if (playlistExpandable)
            {
				needRefreshAction = true; // show playlist refresh button
				// 24 hours times 3,600,000 ms gives 86,400,000 ms, the one-day maximum age of a
				// cached playlist accepted by the load request.
				long age = 24;
				age *= 3600000; // make this * # of hours
				// use a zero max age while track info is shown or being restored
				if (showingTrackInfo || restoringTrackInfo)
					age = 0;
				// The manager answers with PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which makes
				// the receiver start an expansion.
				loadPlaylistFromCache(age);
			} else
            {
				// A fixed list is built synchronously from the resource arrays, with shuffle and
				// repeat taken from the stored preferences.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = "Audio578965/playlist_1019090_823661_578965";
				expander = expander.addTracks(this, R.array.Audio578965_track_files, R.array.Audio578965_track_titles, R.array.Audio578965_track_descriptions, R.array.Audio578965_track_types);
				expander.storageMode = Playlist.StorageMode.AUTOMATIC;
				expander.shuffleMode = getShuffleMode();
				expander.repeatMode = getRepeatMode();
				expander.activityClassName = getClass().getName();
				playlist = expander.build();
				refreshAdapter();
			}
		}
        else
        {
			// While the manager is busy, expandability is only recomputed on a fresh start; after
			// recreation the saved values are kept.
			if (savedInstanceState == null)
            {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio578965_track_types, R.array.Audio578965_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Audio578965_PlaylistManager.isExpanding(this))
            {
				// Shows progress for an expansion already running; without a menu item yet, the
				// start is deferred through startProgressWhenReady.
				startRefreshAnimation();
			}
		}
		
		// Makes the volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdManager.loadAd(this, adLayout);
		
		WindowManager windowManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
		if (display != null)
			rotation = display.getRotation();

		// -1 selects the toolbar theme colours instead of a swatch.
		applyToolbarColors(-1);
	}
	
	// color for the active UI controls: the contrast color of the toolbar
	// theme, or the given swatch color
	private int activeColor = 0xDFFFFFFF;
	// color for the inactive indicators: the active color tinted with the
	// toolbar background
	private int inactiveColor = 0xDFFFFFFF;
	
	/**
	 * A swatchColor of -1 takes the contrast colour from the toolbar theme; any other value is
	 * used as is, so a swatch of opaque white, which is -1 as an int, also takes the theme path.
	 * Transport controls and labels get activeColor and the shuffle and repeat icons get
	 * inactiveColor.
	 */
	private void applyToolbarColors(int swatchColor)
	{
		if (swatchColor == -1)
		{
			int attr = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
			if (attr != 0)
	    	{
	    		activeColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, attr));
			}
		}
		else
		{
			activeColor = swatchColor;
		}
        // With no toolbar theme attribute the inactive colour stays equal to the active one.
        inactiveColor = activeColor;
		int attr = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
		if (attr != 0)
    	{
    		inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, attr), activeColor);
		}

		ImageView tintView = (ImageView)findViewById(R.id.play);
        if (tintView != null)
            tintView.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
		tintView = (ImageView)findViewById(R.id.pause);
        if (tintView != null)
            tintView.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
		TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null)
			textView.setTextColor(activeColor);
		textView = (TextView)findViewById(R.id.time_current);
        if (textView != null)
			textView.setTextColor(activeColor);
		textView = (TextView)findViewById(R.id.time_total);
        if (textView != null)
			textView.setTextColor(activeColor);
		tintView = (ImageView)findViewById(R.id.prev);
        if (tintView != null)
            tintView.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
		tintView = (ImageView)findViewById(R.id.next);
        if (tintView != null)
            tintView.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
		tintView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (tintView != null)
            tintView.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
		tintView = (ImageView)findViewById(R.id.indicator_repeat);
        if (tintView != null)
            tintView.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
	}
	
	@Override
	protected void onToolbarSwatchReady(int swatchPrimary, int swatchAccent)
    {
        // -1 means no primary swatch, and the controls' background is left alone; the accent
        // swatch is still passed on, where -1 again means theme colours.
        if (swatchPrimary != -1)
        {
            this.swatchColor = swatchPrimary;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null)
                layout.setBackgroundColor(swatchColor);
        }
		applyToolbarColors(swatchAccent);
	}
	
	private static String getEventName()
    {		
		// Lower-casing gives "audio", so the result is "audio_event".
		String className = "Audio".toLowerCase();
		return className + "_event";
	}
	
	@Override
	protected void onStart()
    {
		super.onStart();
		// Read from the podcast preferences on every start, so a changed player type is picked up
		// when the screen returns.
		playerType = PodcastPreferences.getPlayerType(this);
		
		// bindPending blocks a second bind while the first connection is still on its way; the
		// bind intent carries player type 0.
		if ( !audioBound && !bindPending)
        {
            bindPending = true;
            Intent audioIntent = new Intent("com.ixdelin.laguddydoresfullalbum.audio.action.START", null, Audio578965.this, AudioService.class);
            audioIntent.putExtra("com.ixdelin.laguddydoresfullalbum.extra.PLAYER_TYPE", 0);
			bindService(audioIntent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		// The cache service is started before binding, so it keeps running after onStop unbinds
		// it.
		startService(new Intent("com.ixdelin.laguddydoresfullalbum.AudioCache.action.START", null, this, AudioCacheService.class));
		bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		
		// Receivers are created and registered only when null; onStop unregisters them and clears
		// the fields, so each start registers them fresh.
		if (audioServiceReceiver == null)
        {
			IntentFilter filter = new IntentFilter("com.ixdelin.laguddydoresfullalbum.broadcast.STATE_CHANGED");
			filter.addAction("com.ixdelin.laguddydoresfullalbum.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.ixdelin.laguddydoresfullalbum.broadcast.POSITION_CHANGED");
			filter.addAction("com.ixdelin.laguddydoresfullalbum.broadcast.TRACK_CHANGED");
			filter.addAction("com.ixdelin.laguddydoresfullalbum.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
		}
		
		if (ringtoneReceiver == null)
        {
			IntentFilter filter = new IntentFilter("com.ixdelin.laguddydoresfullalbum.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.ixdelin.laguddydoresfullalbum.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
		}
		
		if (playlistManagerReceiver == null)
        {
			IntentFilter filter = new IntentFilter("com.ixdelin.laguddydoresfullalbum.Audio578965.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.ixdelin.laguddydoresfullalbum.Audio578965.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.ixdelin.laguddydoresfullalbum.Audio578965.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.ixdelin.laguddydoresfullalbum.Audio578965.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.ixdelin.laguddydoresfullalbum.Audio578965.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
				broadcastManager.registerReceiver(playlistManagerReceiver, filter);
		}
		
		// On a first start audioService is still null, so this shows the idle state until
		// onServiceConnected refreshes it.
		refreshPlaybackUi();
	}
	
	@Override
	protected void onRestart()
    {
		super.onRestart();
		// Only an expandable playlist reacts to what the manager finished while the screen was
		// stopped: EXPANDED starts an expansion and SAVED reloads from cache with a one-day
		// maximum age.
		if (this.playlistExpandable)
        {
			AdManager.resume();
			PlaylistStatus status = Audio578965_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED)
            {
				expandPlaylist();
			}
            else if (status == PlaylistStatus.SAVED)
            {
				loadPlaylistFromCache(24 * 3600000);
			}
		}
	}
	
	@Override
	protected void onResume()
    {
		super.onResume();
	}

	@Override
	public void onBackPressed()
    {
		super.onBackPressed();
	}

	@Override
	protected void onUserLeaveHint()
    {
	}
	
	@Override
	protected void onPause()
    {
		super.onPause();

		// Saves the list scroll position and the playlist's player state and current index on
		// every pause.
		savePlaybackState();
		
		retainingInstance = false;
	}
	
	@Override
	public void onDelayedAdLoad()
    {
		super.onDelayedAdLoad();
		LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdManager.loadAd(this, adLayout);
	}
	
	@Override
	protected void onStop()
    {
		super.onStop();
		
		// The playlist is written to the cache unless the manager is already saving or expanding,
		// so two writes do not run at once.
		if (playlistExpandable)
        {
			if ( !Audio578965_PlaylistManager.isSavingOrExpanding(this))
            {
				savePlaylistToCache();
			}
		}

		if (cacheSyncTask != null)
        {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		// Asks the cache service to persist its state, but only if it changed since the last save.
		startService(new Intent("com.ixdelin.laguddydoresfullalbum.AudioCache.action.SAVE_CACHE", null, this, AudioCacheService.class).putExtra("com.ixdelin.laguddydoresfullalbum.extra.ONLY_IF_CHANGED", true));
		// onStart always binds the cache connection, so this unbind is always paired with a bind.
		unbindService(cacheConnection);
		
		// Unbinding happens once a bind was asked for, connected or not, and bindPending is reset
		// only then.
		if (audioBound || bindPending)
        {
			unbindService(audioConnection);
			audioBound = false;
			bindPending = false;
		}
		
		if (audioServiceReceiver != null)
        {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		
		if (ringtoneReceiver != null)
        {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		
		if (playlistManagerReceiver != null)
        {
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		
		// The cached views are dropped; setTrackTitle and refreshPlaybackUi look them up again
		// after the next start.
		trackTitleView = null;
		seekBar = null;
		
		// stop the refresh icon animation if it's currently animating
		stopRefreshAnimation();
	}
	
	// task loading the track metadata
	TrackInfoTask trackInfoTask;
	// whether the user is viewing track info
	boolean showingTrackInfo;
	/**
	 * Uri compared by isNewHtml; a live item whose uri equals it skips the online fetch and shows
	 * an empty result instead.
	 */
	volatile String lastBadHtml;
	// track whose info is being loaded
	AudioItem gettingTrackInfo;
	/**
	 * Scroll offset of the track-info dialog; it is saved and restored, and reset to 0 when new
	 * info arrives.
	 */
	int trackInfoScrollY;
	/**
	 * The track* strings are the dialog's content, filled by applyTrackInfo and kept in the saved
	 * state.
	 */
	String trackTitle;
	String trackAlbum;
	String trackArtist;
	String trackYear;
	String trackShoutcast;
	String trackDescription;

	@Override
	protected void onDestroy()
    {
		// Cancels the running info task and unregisters the cache receiver registered in onCreate.
		if (trackInfoTask != null)
        {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
        }
		
		gettingTrackInfo = null;
		audioService = null;
		
		broadcastManager.unregisterReceiver(audioCacheServiceReceiver);
		super.onDestroy();
	}
	
	@Override
	public Object onRetainCustomNonConfigurationInstance()
    {
		// Marks that the activity is being retained for a configuration change; onPause clears it.
		retainingInstance = true;
		
		return super.onRetainCustomNonConfigurationInstance();
	}
	
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
    {
		super.onSaveInstanceState(savedInstanceState);
		
		if (gettingTrackInfo != null)
        {
			savedInstanceState.putParcelable("GettingTrackInfo", gettingTrackInfo);
		}
		savedInstanceState.putString("LastBad7Html", lastBadHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live dialog view only while the dialog is showing.
		if (showingTrackInfo && trackInfoView != null)
        {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
            {
				trackInfoScrollY = scrollView.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		savedInstanceState.putString("TrackInfoTitle", trackTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackArtist);
		savedInstanceState.putString("TrackInfoYear", trackYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackDescription);
		savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
		super.onRestoreInstanceState(savedInstanceState);
	}
	
	protected RecyclerView recycler;
	protected LinearLayoutManager layoutManager;
	
	// preference key for the saved player state
	protected static final String PLAYER_STATE_KEY = "playerState";
	
	/**
	 * Hands the manager a playlist built with path, storage and mode settings but no tracks,
	 * through the static setCurrentPlaylist, then starts expansion from the resource arrays with
	 * save-after-expanding set. The result returns as PLAYLIST_EXPANDED or ERROR.
	 */
	private void expandPlaylist()
    {
		Intent i = new Intent("com.ixdelin.laguddydoresfullalbum.Audio578965.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio578965_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Audio578965/playlist_1019090_823661_578965";
		expander.storageMode = Playlist.StorageMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.activityClassName = getClass().getName();
		Audio578965_PlaylistManager.setCurrentPlaylist(expander.build());
		i.putExtra("com.ixdelin.laguddydoresfullalbum.PlaylistManager.extra.FILES_RES_ID", R.array.Audio578965_track_files);
		i.putExtra("com.ixdelin.laguddydoresfullalbum.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio578965_track_titles);
		i.putExtra("com.ixdelin.laguddydoresfullalbum.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio578965_track_descriptions);
		i.putExtra("com.ixdelin.laguddydoresfullalbum.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio578965_track_types);
		i.putExtra("com.ixdelin.laguddydoresfullalbum.PlaylistManager.extra.FILENAME", "Audio578965_playlist.json");
		i.putExtra("com.ixdelin.laguddydoresfullalbum.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(i);
		startRefreshAnimation();
	}
	
	/**
	 * Starts a cache sync, creates the adapter on first use or swaps its playlist, and restores
	 * the saved scroll row. An auto-play index plays only when the service is stopped, or paused
	 * on a different playlist, and is cleared either way.
	 */
	private void refreshAdapter()
    {
		RecyclerView.Adapter adapter;
		// The sync starts even when the recycler is missing and the method returns early.
		startCacheSync();
		if (recycler == null)
            return;
        if (recycler.getAdapter() == null)
        {
			adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio578965);
			recycler.setAdapter(adapter);
		}
        else
        {
			adapter = recycler.getAdapter();
			PlaylistAdapter playlistAdapter = (PlaylistAdapter)adapter;
			if (playlistAdapter != null)
				playlistAdapter.setPlaylist(playlist);
		}
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null)
        {
			// "listIndex" comes from savePlaybackState in the activity's own preferences, so the
			// list reopens at the last top row.
			int index = prefs.getInt("listIndex", 0);
			if (layoutManager != null)
				layoutManager.scrollToPosition(index);
		}
		
		if (playlist != null && audioService != null)
        {
			if (autoPlayTrackIndex >= 0)
            {
				boolean playerHasThisUri = playlist.isSamePlaylist(audioService.getPlaylist());
				// if buffering or (paused and not the same playlist), play it
				if (audioService.isStopped() || (audioService.isPaused() && !playerHasThisUri))
                {
					playTrack(autoPlayTrackIndex);
				}
				autoPlayTrackIndex = -1;
			}
            else
            {
				// When no auto-play is requested this returns early and leaves autoPlayFirst
				// unchanged.
				if (!autoPlayFirst)
                    return;
				boolean playerHasThisUri = playlist.isSamePlaylist(audioService.getPlaylist());
				// if buffering or (paused and not the same playlist), play it
				if (audioService.isStopped() || (audioService.isPaused() && !playerHasThisUri))
                {
					playTrack(0);
				}
			}
			autoPlayFirst = false;
		}
	}
	
	@Override
	public final void onItemClick(int position)
    {
		// Negative positions such as RecyclerView.NO_POSITION are ignored.
		if (position >= 0)
        {
			playTrack(position);
			getEventName();
			getActivityTitleForAnalytics();
		}
	}
	
	/**
	 * Sets the index on our playlist, reads the item through the adapter, and sends the service a
	 * play action with TRACK_INDEX. Nothing is sent when there is no adapter, no item or no
	 * service.
	 */
	private void playTrack(int index)
    {
		// set list index to play
		if (playlist != null)
			playlist.setCurrentIndex(index);
		PlaylistAdapter adapter = (PlaylistAdapter)recycler.getAdapter();
		AudioItem track = null;
		if (adapter != null)
        {
			track = adapter.getItem(index);
		}
		if (track != null && audioService != null)
        {
			audioService.setPlaylist(playlist);
			audioService.resumePosition = 0;
			audioService.setKeepPosition(false);
			// tell the service to play the track at the newly-specified index
			Intent playIntent = new Intent(audioService.getPlayAction(), null, Audio578965.this, audioService.getClass());
			playIntent.putExtra("com.ixdelin.laguddydoresfullalbum.extra.TRACK_INDEX", index);
			startService(playIntent);
			// Clearing the cached title view makes refreshPlaybackUi write the new track's
			// now-playing text, because that method rewrites the title whenever trackTitleView is
			// null.
			trackTitleView = null;
			// if the service is not bound, bind it now
			if ( !audioBound)
            {
				// When not bound yet, the play intent itself is used to bind, and
				// onServiceConnected refreshes the UI.
				bindPending = true;
				bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
			}
            else
            {
				// update the player UI for the new track
				refreshPlaybackUi();
			}
		}
	}
	
	private SharedPreferences getPrefs()
    {
		// App-wide preference file holding shuffle and repeat modes, unlike getPreferences, which
		// is private to this activity and holds the scroll row and player state.
		return getSharedPreferences("com.ixdelin.laguddydoresfullalbum.AudioActivity", Context.MODE_PRIVATE);
	}
	
	// set the repeat mode for the service and the playlist,
	// update the UI indicator and save the setting;
	// if msg is non-empty, shows it in a toast
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String msg)
    {			
		if (audioService != null)
			audioService.setRepeatMode(repeatMode);
		if (playlist != null)
			playlist.repeatMode = repeatMode;
		updateRepeatIndicator(repeatMode);
		// save the new setting
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
        {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null)
            {
				// Stored by enum name and read back with valueOf in getRepeatMode; commit writes
				// synchronously.
				prefsEditor.putString("REPEAT_MODE", repeatMode.name());
				prefsEditor.commit();
			}
		}
		if (msg != null && msg.length() > 0)
            showToast(msg);
    }
	
	// set the shuffle mode for the playlist and the service's playlist,
	// update the UI indicator and save the setting;
	// if msg is non-empty, shows it in a toast
	private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String msg)
    {
		// Starts true so the service's playlist is always shuffled when this screen has no
		// playlist to compare it with; otherwise it is reshuffled only when hasSameOrder reports a
		// difference.
		boolean forceReshuffle = true;
		if (playlist != null)
        {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
		}
		Playlist thePlaylist = null;
		if (audioService != null)
			thePlaylist = audioService.getPlaylist();
		if (thePlaylist != null)
        {
			thePlaylist.shuffleMode = shuffleMode;
			// the service's playlist is only reshuffled when it differs from ours
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
				if (playlist != null)
                    forceReshuffle = !thePlaylist.hasSameOrder(playlist);
				if (forceReshuffle)
                    thePlaylist.shuffle();
			}
		}
		updateShuffleIndicator(shuffleMode);
		// save the new setting
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
        {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null)
            {
				// Stored by enum name and read back with valueOf in getShuffleMode.
				prefsEditor.putString("PLAYLIST_MODE", shuffleMode.name());
				prefsEditor.commit();
			}
		}
		if (msg != null && msg.length() > 0)
            showToast(msg);
    }
	
	// get the saved repeat mode
	private Playlist.RepeatMode getRepeatMode()
    {		
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
        {
			// With a non-null default, the fallback chain below is reached only when no
			// preferences object is returned; Enum.valueOf throws on a stored name that matches no
			// constant.
			String repeatModeString = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			repeatMode = Playlist.RepeatMode.valueOf(repeatModeString);
		}
		if (repeatMode == null)
        {
			if (playlist != null)
            {
				repeatMode = playlist.repeatMode;
			}
            else if (audioService != null)
            {
				repeatMode = audioService.getRepeatMode();
			}
            else
            {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}
		return repeatMode;
	}
	
	// get the saved shuffle mode
	private Playlist.ShuffleMode getShuffleMode()
    {		
		Playlist.ShuffleMode playlistMode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
        {
			// SEQUENTIAL is the default when nothing was stored yet.
			String playlistModeString = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
			playlistMode = Playlist.ShuffleMode.valueOf(playlistModeString);
		}
		if (playlistMode == null)
        {
			if (playlist != null)
            {
				playlistMode = playlist.shuffleMode;
			}
            else if (audioService != null)
            {
				playlistMode = audioService.getShuffleMode();
			}
            else
            {
				playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return playlistMode;
	}
	
	// save the list position and the playlist state
	private void savePlaybackState()
    {
		if (layoutManager != null)
        {
			// save current top line
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			// -1 means no row is fully visible, e.g. an empty list, so the top row 0 is stored
			// instead.
			if (index == -1)
				index = 0;
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null)
            {
				SharedPreferences.Editor prefsEditor = prefs.edit();
				if (prefsEditor != null)
                {
					prefsEditor.putInt("listIndex", index);
					// save the playlist state
					if (playlist != null)
                    {
						// Player state and current track are stored only when a playlist exists,
						// in the same commit as the scroll row.
						prefsEditor.putString(PLAYER_STATE_KEY, playlist.playerState.name());
						prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					prefsEditor.commit();
				}
			}
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
    {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);
		// With showShareAction the share item stays in the toolbar with its icon; otherwise it is
		// removed from the menu.
		if (this.showShareAction)
        {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null)
            {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null)
                {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
        }
        else
        {
			// otherwise hide it -- no sharing available
			menu.removeItem(R.id.share);
		}

		// The refresh item is kept only for expandable playlists; its reference lets the refresh
		// animation expand its action view.
		if (needRefreshAction)
        {
			refreshItem = menu.findItem(R.id.refresh);
			
			if (this.startProgressWhenReady)
				this.startRefreshAnimation();
        }
        else
        {
			refreshItem = null;
			
			menu.removeItem(R.id.refresh);
		}
		
		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
    {
		MenuItem it = null;
		SubMenu sm = null;
		MenuItem smi = null;
		int smt = -1;
			
		it = menu.findItem(R.id.shuffle_mode);
		if (it != null)
        {
			sm = it.getSubMenu();
			if (sm != null)
            {
				// Any mode other than SEQUENTIAL checks the "on" entry.
				smt = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				
				smi = sm.findItem(smt);
				if (smi != null)
					smi.setChecked(true);
			}
		}
		
		it = menu.findItem(R.id.repeat_mode);
		if (it != null)
        {
			sm = it.getSubMenu();
			if (sm != null)
            {
				Playlist.RepeatMode rm = getRepeatMode();
				
				// Any repeat mode other than ONE_TRACK or ALL_TRACKS leaves "off" checked.
				smt = R.id.repeat_mode_off; // default if neither ONE or ALL
				if (rm == Playlist.RepeatMode.ONE_TRACK)
					smt = R.id.repeat_mode_single;
				else if (rm == Playlist.RepeatMode.ALL_TRACKS)
					smt = R.id.repeat_mode_all;
				
				smi = sm.findItem(smt);
				if (smi != null)
					smi.setChecked(true);
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
    {
		// Cases that leave this false, such as the shuffle entries, are also passed on to the base
		// class.
		boolean didSomething = false;
        
		switch (item.getItemId())
        {
		
			case R.id.share:
				// The share text prefers the service's now-playing text, skipping empty or
				// no_track, and appends the track uri when the item shares it; otherwise it
				// describes our playlist's current item; failing both, it names the app.
				String text = "";
				if (audioService != null && audioService.isTrackLoaded())
                {
					String nowPlaying = audioService.getNowPlayingText();
					if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track)))
                    {
						text = getString(R.string.listening_to, nowPlaying);
					}
					AudioItem track = audioService.getCurrentItem();
					if (track != null && track.sharesUri())
                    {
						if (text.length() > 0)
                            text += " ";
						text += track.uri;
					}
				}
                else if (playlist != null && playlist.getCurrentIndex() != -1)
				{
					AudioItem track = playlist.getCurrentItem();
					text = describeNowPlaying(track);
				}

				if (text.length() == 0)
					text = getString(R.string.listening_to, AppInfo.getAppName(this, appInfoId));
				
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, text);
				startActivity(shareIntent);
				
				didSomething = true;
				break;
			case R.id.shuffle_mode_off:
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.shuffle_mode_on:
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			case R.id.repeat_mode_off:
				if (playlist != null)
                {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					didSomething = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null)
                {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					didSomething = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null)
                {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					didSomething = true;
				}
				break;
			case R.id.stop:
				if (audioService != null)
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				// Counted as handled even without a bound service.
				didSomething = true;
				break;
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				didSomething = true;
				break;
			case R.id.refresh:
				// The scroll position is saved before the list is expanded again and the adapter
				// gets the new playlist.
				savePlaybackState();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				didSomething = true;
				break;
		}
		
		return didSomething || super.onOptionsItemSelected(item);
	}
	
	private boolean isPlayingPlaylist()
    {
		// True only when a service is bound and holds a playlist equal to ours by isSamePlaylist;
		// the transport buttons, seek bar and broadcasts are gated on it.
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}
	
	@Override
	public final void onCreateContextMenu(ContextMenu menu, int index)
    {
		if (playlist != null && playlist.isValidIndex(index))
        {
			AudioItem listItem = playlist.getItem(index);
            if (listItem != null)
            {
                menu.setHeaderTitle(listItem.title);
                menu.add(MENU_GROUP_TRACK_INFO, index, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
			
			if (ringtoneEnabled && this.isPhoneCapable())
				menu.add(MENU_GROUP_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
			
			if (notificationEnabled)
				menu.add(MENU_GROUP_NOTIFICATION_SOUND, index, 0, R.string.audio_context_menu_notification_sound);
			
			if (alarmEnabled)
				menu.add(MENU_GROUP_ALARM_SOUND, index, 0, R.string.audio_context_menu_alarm_sound);
				
			if (shareEnabled)
				menu.add(MENU_GROUP_SHARE_STREAM, index, 0, R.string.audio_context_menu_share);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
    {
		int index = -1;
		int groupId = -1;
		
		// The item id is the playlist index set in onCreateContextMenu; -1 falls through to the
		// base class.
		index = item.getItemId();
		if (index != -1)
        {
			groupId = item.getGroupId();
			
			switch (groupId)
            {
			
				case MENU_GROUP_SHARE_STREAM:
					if (shareEnabled)
                    {
						Intent shareIntent = null;
						if (playlist != null)
                        {
							AudioItem itemToShare = playlist.getItem(index);
							if (itemToShare != null)
                            {
								String text = describeNowPlaying(itemToShare);
								if (text.length() == 0)
									text = getString(R.string.listening_to, AppInfo.getAppName(this, appInfoId));
								
								shareIntent = new Intent(Intent.ACTION_SEND);
								shareIntent.setType("text/plain");
								shareIntent.putExtra(Intent.EXTRA_TEXT, text);
							}
                            else
                            {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						}
                        else
                        {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						if (shareIntent != null)
							startActivity(shareIntent);
					}
					break;
				case MENU_GROUP_RINGTONE:
					if (ringtoneEnabled)
                    {
						if (this.canWriteSettings())
                        {
							this.ensureStoragePermission(RINGTONE_REQUEST_CODE, index);
						}
                        else
                        {
							ensureWriteSettings(RINGTONE_REQUEST_CODE, index);
						}
					}
					break;
				case MENU_GROUP_NOTIFICATION_SOUND:
					if (notificationEnabled)
                    {
						if (this.canWriteSettings())
                        {
							ensureStoragePermission(NOTIFICATION_SOUND_REQUEST_CODE, index);
						}
                        else
                        {
							ensureWriteSettings(NOTIFICATION_SOUND_REQUEST_CODE, index);
						}
					}
					break;
				case MENU_GROUP_ALARM_SOUND:
					if (alarmEnabled)
                    {
						if (this.canWriteSettings())
                        {
							ensureStoragePermission(ALARM_SOUND_REQUEST_CODE, index);
						}
                        else
                        {
							ensureWriteSettings(ALARM_SOUND_REQUEST_CODE, index);
						}
					}
					break;

				case MENU_GROUP_TRACK_INFO:
					if (playlist != null)
                    {
						AudioItem listItem = playlist.getItem(index);
                        if (listItem != null)
                        {
							listItem.type.isLive();
							// Set before showDialog so onPrepareDialog for the progress dialog
							// knows which track to load.
							gettingTrackInfo = listItem;
							showDialog(DIALOG_GETTING_TRACK_INFO_ID);
                        }
					}
					break;
				case MENU_GROUP_DOWNLOAD_QUEUE:
					if (playlist != null)
                    {
						AudioItem listItem = playlist.getItem(index);
                        if (listItem != null && listItem.isRemote() && !listItem.type.isLive())
                        {                            
							// Separate ids from NotificationIds keep the two PendingIntents
							// distinct, since PendingIntents with the same request code and equal
							// intents are reused by the system.
							int requestId = NotificationIds.nextId();
							Playlist list = playlist;
							String title = listItem.title;
							Intent playIntent = new Intent("com.ixdelin.laguddydoresfullalbum.audio.action.PLAY", null, this, AudioService.class);
							playIntent.putExtra("com.ixdelin.laguddydoresfullalbum.extra.TRACK_INDEX", index);
							playIntent.putExtra("com.ixdelin.laguddydoresfullalbum.extra.PLAYER_TYPE", 0);
							if (list != null)
								playIntent.putExtra("com.ixdelin.laguddydoresfullalbum.extra.PLAYLIST_ID", list.id);
							playIntent.putExtra("com.ixdelin.laguddydoresfullalbum.extra.PLAYLIST_MANAGER_PREFIX", Audio578965_PlaylistManager.getActionPrefix());
							if (title != null && !title.isEmpty())
								playIntent.putExtra("com.ixdelin.laguddydoresfullalbum.extra.TITLE", title);
							// The embedded load intent lets the playback request reload this
							// screen's cached playlist file.
							Intent loadIntent = Audio578965_PlaylistManager.createLoadIntent(this, "Audio578965_playlist.json");
							playIntent.putExtra("com.ixdelin.laguddydoresfullalbum.extra.PLAYLIST_LOAD_INTENT",
									PendingIntent.getService(this, NotificationIds.nextId(), loadIntent, 0));
							PendingIntent callbackIntent = PendingIntent.getService(this, requestId, playIntent, 0);
							if (callbackIntent != null)
                            {
								// With the cache service bound the download starts directly;
								// otherwise a DOWNLOAD intent with the autoplay callback starts
								// the service.
								if (cacheService != null)
                                {
                                    cacheService.startDownload(listItem.uri, false, true, callbackIntent);
								} else
                                {
									// service is not bound, start service and try again
									Intent downloadIntent = new Intent("com.ixdelin.laguddydoresfullalbum.AudioCache.action.DOWNLOAD", null,
											getApplicationContext(), AudioCacheService.class);
									downloadIntent.putExtra("com.ixdelin.laguddydoresfullalbum.extra.FROM_URI", listItem.uri);
									downloadIntent.putExtra("com.ixdelin.laguddydoresfullalbum.extra.AUTOPLAY", true);
	                                downloadIntent.putExtra("com.ixdelin.laguddydoresfullalbum.extra.AUTOPLAY_INTENT", callbackIntent);
									startService(downloadIntent);
								}
								getEventName();
								getActivityTitleForAnalytics();
							} else
                            {
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							}
						}
					}
					break;
				case MENU_GROUP_DOWNLOAD:
					if (playlist != null)
                    {
						AudioItem listItem = playlist.getItem(index);
                        if (listItem != null && listItem.isRemote() && !listItem.type.isLive())
                        {                    
							if (cacheService != null)
                            {
								// Queued without autoplay; the unbound path sends AUTOPLAY false
								// for the same effect.
								cacheService.queueDownload(listItem.uri);
							} else
                            {
								// service is not bound, start service and try again
								Intent downloadIntent = new Intent("com.ixdelin.laguddydoresfullalbum.AudioCache.action.DOWNLOAD", null,
										getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.ixdelin.laguddydoresfullalbum.extra.FROM_URI", listItem.uri);
								downloadIntent.putExtra("com.ixdelin.laguddydoresfullalbum.extra.AUTOPLAY", false);
								startService(downloadIntent);
							}
						}
					}
					break;
				case MENU_GROUP_CANCEL_DOWNLOAD:
					if (playlist != null && cacheService != null)
                    {
						AudioItem listItem = playlist.getItem(index);
                        if (listItem != null)
                        {
							cacheService.cancelDownload(listItem.uri);
						}
					}
					break;
				case MENU_GROUP_PLAY:
					playTrack(index);
					getEventName();
					getActivityTitleForAnalytics();
					break;
				case MENU_GROUP_STREAM:
					playTrack(index);
					getEventName();
					getActivityTitleForAnalytics();
					break;
				case MENU_GROUP_PAUSE:
					if (audioService != null && playlist != null)
                    {
						// Pause and stop act only when the service is playing our playlist and
						// this row is its current track.
						boolean canPlayThisUri = isPlayingPlaylist() && playlist.isCurrentIndex(index);
						if (canPlayThisUri)
                        {
							audioService.resumePosition = 0;
							audioService.setKeepPosition(false);
							startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
						}
					}
					break;
				case MENU_GROUP_STOP:
					if (audioService != null && playlist != null)
                    {
						boolean canPlayThisUri = isPlayingPlaylist() && playlist.isCurrentIndex(index);
						if (canPlayThisUri)
                        {
							audioService.resumePosition = 0;
							audioService.setKeepPosition(false);
							startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
						}
					}
					break;
				case MENU_GROUP_RESET:
					if (audioService != null && playlist != null)
                    {
						boolean refresh = false;
						// The saved progress of the row is reset to 0; when that row is playing it
						// is also rewound, and the list is refreshed whenever a change was made.
						boolean canPlayThisUri = isPlayingPlaylist() && playlist.isCurrentIndex(index);
						if (canPlayThisUri)
                        {
							audioService.resumePosition = 0;
							audioService.setKeepPosition(false);
							audioService.seekTo(0);
							if (cacheService != null)
                            {
								cacheService.setItemProgress(playlist.getUri(index), 0);
							}
							refresh = true;
						} else
                        {
							if (cacheService != null)
                            {
					    		cacheService.setItemProgress(playlist.getUri(index), 0);
								refresh = true;
							}
						}
						if (refresh)
                        {
							RecyclerView.Adapter adapter = recycler.getAdapter();
							if (adapter != null)
								adapter.notifyDataSetChanged();
						}
					}
					break;

				case MENU_GROUP_DELETE_DOWNLOAD:
					if (playlist != null)
                    {
						AudioItem listItem = playlist.getItem(index);
                        if (listItem != null)
                        {
							// With the service bound the file is deleted directly, otherwise
							// through a DELETE intent.
							if (cacheService != null)
                            {
                                cacheService.deleteCachedFile(listItem.uri);
                            } else
                            {
							    // service is not bound, start service and try again
							    Intent removeIntent = new Intent("com.ixdelin.laguddydoresfullalbum.AudioCache.action.DELETE", null,
									getApplicationContext(), AudioCacheService.class);
    						    removeIntent.putExtra("com.ixdelin.laguddydoresfullalbum.extra.FROM_URI", listItem.uri);
							    startService(removeIntent);
						    }
					    }
					}
					break;
				
				default:
					return super.onContextItemSelected(item);
			}
			
			return true;
		}
		
		return super.onContextItemSelected(item);
	}
	
	// the pending request and track index are kept in members so that they
	// survive the permission dialogs
	
	private void ensureStoragePermission(final int requestCode, int index)
    {
		int permissionCheck;

		// The request is stored before the check because the dialog and permission callbacks only
		// see the fields.
		pendingRequest = requestCode;
		pendingTrackIndex = index;

		permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (permissionCheck != PackageManager.PERMISSION_GRANTED)
        {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
				DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener()
                {
					@Override
					public void onClick(DialogInterface dialog, int which)
                    {
						switch (which)
                        {
							case DialogInterface.BUTTON_POSITIVE:
								// pendingRequest still holds requestCode here, so
								// onRequestPermissionsResult maps it back to the sound type.
								ActivityCompat.requestPermissions(Audio578965.this, new String[]
                                    { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequest);
								break;
							// default sits before BUTTON_NEGATIVE, so any other button falls
							// through to clearing the pending request.
							default:
							case DialogInterface.BUTTON_NEGATIVE:
								pendingRequest = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				};
				DialogInterface.OnCancelListener dialogCancelListener = new DialogInterface.OnCancelListener()
                {
					@Override
					public void onCancel(DialogInterface dialog)
                    {
						pendingRequest = -1;
						pendingTrackIndex = -1;
					}
				};
				String message = getString(R.string.file_save_permission_request);
				showConfirmDialog(message, dialogListener, dialogCancelListener);
			} else
            {
				ActivityCompat.requestPermissions(this, new String[]
                    { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
			}
		} else
        {
			// Permission already granted: the sound type is chosen from requestCode and the
			// pending state cleared at once.
			switch (requestCode)
            {
				case RINGTONE_REQUEST_CODE:
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case NOTIFICATION_SOUND_REQUEST_CODE:
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case ALARM_SOUND_REQUEST_CODE:
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
					break;
			}
			pendingRequest = -1;
			pendingTrackIndex = -1;
		}
	}
	
	/**
	 * OK and Cancel share one listener, which tells them apart by the button value; Back or a tap
	 * outside goes to the cancel listener.
	 */
	private void showConfirmDialog(String titleText, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
    {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(titleText).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener);
		AlertDialog confirmDialog = builder.create();
		confirmDialog.show();
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
		switch (requestCode)
        {
			case RINGTONE_REQUEST_CODE:
				// Only one permission is requested, so only the first result is checked; the
				// pending fields are cleared on every path, including codes handed to the base
				// class.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case NOTIFICATION_SOUND_REQUEST_CODE:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case ALARM_SOUND_REQUEST_CODE:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingRequest = -1;
		pendingTrackIndex = -1;
	}
	
	private void ensureWriteSettings(final int requestCode, int index)
    {
		// The request is kept while the user is in the system settings screen; onActivityResult
		// continues it.
		pendingRequest = requestCode;
		pendingTrackIndex = index;

		DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener()
        {
			@Override
			public void onClick(DialogInterface dialog, int which)
            {
				switch (which)
                {
					case DialogInterface.BUTTON_POSITIVE:
						// the user has to grant the permission in the settings screen and come back
						Intent permissionIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        permissionIntent.setData(Uri.parse("package:com.ixdelin.laguddydoresfullalbum"));
						startActivityForResult(permissionIntent, WRITE_SETTINGS_REQUEST_CODE);
						break;
					default:
					case DialogInterface.BUTTON_NEGATIVE:
						pendingRequest = -1;
						pendingTrackIndex = -1;
						break;
				}
			}
		};
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
        {
			@Override
			public void onCancel(DialogInterface dialog)
            {
				pendingRequest = -1;
				pendingTrackIndex = -1;
			}
		};
		String message = getString(R.string.write_settings_permission_request);
		showConfirmDialog(message, dialogListener, cancelListener);
	}
	
	private boolean canWriteSettings()
    {
		boolean result = true;
		
		// Before Android 6.0 the write-settings permission is granted at install, so the check
		// only runs on M and later.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
			result = Settings.System.canWrite(this);
		}
		
		return result;
	}
	
	static final int DIALOG_TRACK_INFO_ID = 2;
	static final int DIALOG_GETTING_TRACK_INFO_ID = 3;
	
	/**
	 * May be called off the UI thread by the info task, so the task fields are cleared at once
	 * while dialog work is posted to the handler.
	 */
	void onTrackInfoLoaded(final AudioItem item, final AudioResult audioResult)
    {
		trackInfoTask = null;
		gettingTrackInfo = null;

		// update UI on main thread
		if (handler != null)
        {
			handler.post(new Runnable()
            {
				@Override
				public final void run()
                {
					removeDialog(DIALOG_GETTING_TRACK_INFO_ID);
					applyTrackInfo(item, audioResult);
					trackInfoScrollY = 0;
					// Set before showDialog so onPrepareDialog fills the view with the new fields;
					// the scroll offset is reset for the new content.
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO_ID);
					isNewHtml(item.uri);
				}
			});
		}
	}
	
	private boolean isNewHtml(String uri)
    {
		// False for a null uri; true when the uri differs from lastBadHtml.
		return uri != null && ( !uri.equals(lastBadHtml));
	}
	
	private View trackInfoView;

	@Override
	protected Dialog onCreateDialog(int id)
    {
		Dialog dialog;
		
		switch (id)
        {
			case DIALOG_TRACK_INFO_ID:
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
							@Override
							public final void onClick(DialogInterface dialog, int whichButton)
                            {
								showingTrackInfo = false;
							}
						}).setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
							@Override
							public void onCancel(DialogInterface dialog)
                            {
								showingTrackInfo = false;
							}
						});
				dialog = builder.create();
				break;
			case DIALOG_GETTING_TRACK_INFO_ID:
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
					@Override
					public void onCancel(DialogInterface dialog)
                    {
						// Cancelling the progress dialog stops the task and removes the dialog, so
						// the next request builds it fresh.
						if (trackInfoTask != null)
                        {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							gettingTrackInfo = null;
							removeDialog(DIALOG_GETTING_TRACK_INFO_ID);
						}
					}
				});
				dialog = progressDialog;
				break;
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		
		return dialog;
	}
	
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
    {
		super.onPrepareDialog(id, dialog);
		
		// Each info section shows its heading, rule and text only when its string is non-empty;
		// artist, album and year are always empty after applyTrackInfo, so those stay hidden.
		switch (id)
        {
			case DIALOG_TRACK_INFO_ID:
				if (this.showingTrackInfo && trackInfoView != null)
                {
					TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
					if (titleText != null)
                    {
						if (trackTitle != null && trackTitle.length() > 0)
                        {
							titleText.setText(trackTitle);
						}
                        else
                        {
							titleText.setText(getString(R.string.track_has_no_title));
						}
					}
					
					View heading = trackInfoView.findViewById(R.id.artist_heading);
					View line = trackInfoView.findViewById(R.id.artist_line);
					TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
					if (trackArtist != null && trackArtist.length() > 0)
                    {
						if (heading != null)
                            heading.setVisibility(View.VISIBLE);
						if (line != null)
							line.setVisibility(View.VISIBLE);
                        if (artistText != null)
                        {
                            artistText.setText(trackArtist);
							artistText.setVisibility(View.VISIBLE);
						}
					}
                    else
                    {
						if (heading != null)
                            heading.setVisibility(View.GONE);
						if (line != null)
                            line.setVisibility(View.GONE);
                        if (artistText != null)
							artistText.setVisibility(View.GONE);
					}

					heading = trackInfoView.findViewById(R.id.album_heading);
					line = trackInfoView.findViewById(R.id.album_line);
					TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
					if (trackAlbum != null && trackAlbum.length() > 0)
                    {
						if (heading != null)
                            heading.setVisibility(View.VISIBLE);
						if (line != null)
							line.setVisibility(View.VISIBLE);
                        if (albumText != null)
                        {
                            albumText.setText(trackAlbum);
							albumText.setVisibility(View.VISIBLE);
						}
					}
                    else
                    {
						if (heading != null)
                            heading.setVisibility(View.GONE);
						if (line != null)
                            line.setVisibility(View.GONE);
                        if (albumText != null)
							albumText.setVisibility(View.GONE);
					}

					heading = trackInfoView.findViewById(R.id.year_heading);
					line = trackInfoView.findViewById(R.id.year_line);
					TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
					if (trackYear != null && trackYear.length() > 0)
                    {
						if (heading != null)
                            heading.setVisibility(View.VISIBLE);
						if (line != null)
							line.setVisibility(View.VISIBLE);
                        if (yearText != null)
                        {
                            yearText.setText(trackYear);
							yearText.setVisibility(View.VISIBLE);
						}
					}
                    else
                    {
						if (heading != null)
                            heading.setVisibility(View.GONE);
						if (line != null)
                            line.setVisibility(View.GONE);
                        if (yearText != null)
							yearText.setVisibility(View.GONE);
					}

					heading = trackInfoView.findViewById(R.id.shoutcast_heading);
					line = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackShoutcast != null && trackShoutcast.length() > 0)
                    {
						if (heading != null)
                            heading.setVisibility(View.VISIBLE);
						if (line != null)
							line.setVisibility(View.VISIBLE);
                        if (shoutcastText != null)
                        {
                            shoutcastText.setText(trackShoutcast);
							shoutcastText.setVisibility(View.VISIBLE);
						}
					}
                    else
                    {
						if (heading != null)
                            heading.setVisibility(View.GONE);
						if (line != null)
                            line.setVisibility(View.GONE);
                        if (shoutcastText != null)
                        {
							shoutcastText.setVisibility(View.GONE);
						}
					}

					heading = trackInfoView.findViewById(R.id.description_heading);
					line = trackInfoView.findViewById(R.id.description_line);
					TextView descText = (TextView)trackInfoView.findViewById(R.id.description_text);
					if (trackDescription != null && trackDescription.length() > 0)
                    {
						if (heading != null)
                            heading.setVisibility(View.VISIBLE);
						if (line != null)
							line.setVisibility(View.VISIBLE);
                        if (descText != null)
                        {
                            descText.setText(trackDescription);
							descText.setVisibility(View.VISIBLE);
							final ScrollView scroll = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
							if (scroll != null)
                            {
                                // Posted so the scroll runs after the dialog's view has been laid
                                // out; scrolling earlier would be lost.
                                scroll.post(new Runnable()
                                {
                                    @Override
                                    public final void run()
                                    {
                                         scroll.scrollTo(0, trackInfoScrollY); 
                                    }
                                });
							}
						}
					}
                    else
                    {
						if (heading != null)
                            heading.setVisibility(View.GONE);
						if (line != null)
                            line.setVisibility(View.GONE);
                        if (descText != null)
							descText.setVisibility(View.GONE);
					}
				}
				break;
			case DIALOG_GETTING_TRACK_INFO_ID:
				AudioItem listItem = gettingTrackInfo;
				if (listItem != null)
                {
					// Live items use the online stream info task unless their uri equals
					// lastBadHtml, in which case an empty result is shown at once.
					if (listItem.type.isLive())
                    {
						if (isNewHtml(listItem.uri))
                        {
							// set task last so that if already running to cancel properly
							gettingTrackInfo = listItem;
							ShoutcastInfoTask task = new ShoutcastInfoTask(new Audio578965AudioListener(this, listItem));
							trackInfoTask = task;
							task.execute(new String[]{listItem.uri});
						} else
                        {
							onTrackInfoLoaded(listItem, AudioResult.empty());
						}
					}
                    else
                    {
						// set task last so that if already running to cancel properly
						gettingTrackInfo = listItem;
						TrackInfoListener trackInfoListener = new Audio578965TrackInfoListener(this, listItem);
						if (listItem.isAsset())
                        {
							LocalInfoTask task = new LocalInfoTask(trackInfoListener);
							trackInfoTask = task;
							try
                            {
								// The playlist's audio folder prefixes the asset path, e.g. folder
								// "music" and uri "a.mp3" open "music/a.mp3".
								String assetPath = listItem.uri;
								// After recreation an expandable list may still be loading; the
								// uri is then used alone.
								String audioFolder = (playlist != null) ? playlist.audioFolder : null;
								if (audioFolder != null && ! "".equals(audioFolder))
                                {
									assetPath = audioFolder + "/" + assetPath;
                                }
								AssetFileDescriptor afd = getAssets().openFd(assetPath);
								task.execute(new AssetFileDescriptor[]{afd});
							} catch (IOException e)
                            {
								// When the asset cannot be opened, the task and pending item are
								// cleared and a reload runnable for the item is posted.
								e.printStackTrace();
								trackInfoTask = null;
								// clear task last so that onCancel works properly
								gettingTrackInfo = null;
								if (handler != null)
                                {
									handler.post(new Audio578965ReloadRunnable(this, listItem));
								}
							}
						} else
                        {
							RemoteInfoTask task = new RemoteInfoTask(trackInfoListener);
							trackInfoTask = task;
							task.execute(new String[]{listItem.uri});
						}
					}
				} else if (handler != null)
                {
					// With no item to load, an error runnable is posted instead.
					handler.post(new Audio578965ErrorRunnable(this));
				}
				break;
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
		switch (requestCode)
        {
			case WRITE_SETTINGS_REQUEST_CODE:
				// Back from the system settings screen, access is checked again; with access and a
				// pending request the storage step follows, otherwise the request is dropped.
				if (this.canWriteSettings())
                {
					// continue with the pending operation
					if (pendingRequest != -1 && pendingTrackIndex != -1)
                    {
						this.ensureStoragePermission(pendingRequest, pendingTrackIndex);
					}
                }
                else
                {
					pendingRequest = -1;
					pendingTrackIndex = -1;
				}
				break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	
	private boolean isPhoneCapable()
    {
		// Devices without a TelephonyManager count as phone-capable; only PHONE_TYPE_NONE makes
		// this false.
		boolean result = true;
		TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		if (tm != null)
        {
			int phoneType = tm.getPhoneType();
			if (phoneType == TelephonyManager.PHONE_TYPE_NONE)
            {
				result = false;
			}
		}
		return result;
	}
	
	/**
	 * Needs mounted external storage, a valid index and a non-live item; a ringtone also needs a
	 * phone-capable device. Otherwise a toast explains the refusal, and on success
	 * SetRingtoneService receives the item, audio folder and sound type.
	 */
	private void setRingtone(int index, int kind)
    {
		String externalState = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(externalState))
        {
			if (playlist != null)
            {
				AudioItem item = null;
				if (playlist.isValidIndex(index))
                {
					item = playlist.getItem(index);
				}
				if (item != null)
                {
					if (item.type.isLive())
                    {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, this.getTypeLabel(kind)), Toast.LENGTH_LONG).show();
					} else
                    {
						if ( !this.isPhoneCapable() && kind == RingtoneManager.TYPE_RINGTONE)
                        {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						} else
                        {
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.ixdelin.laguddydoresfullalbum.SetRingtoneService.AUDIO_ITEM", item);
							intent.putExtra("com.ixdelin.laguddydoresfullalbum.SetRingtoneService.AUDIO_FOLDER", playlist.audioFolder);
							intent.putExtra("com.ixdelin.laguddydoresfullalbum.SetRingtoneService.RINGTONE_TYPE", kind);
							startService(intent);
						}
					}
				} else
                {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else
            {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else
        {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, this.getTypeLabel(kind)), Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * Only the three RingtoneManager types used by the ringtone paths are accepted; any other
	 * value throws.
	 */
	private String getTypeLabel(int type)
    {
		String typeLabel;
		
		switch (type)
        {
			case RingtoneManager.TYPE_RINGTONE:
				typeLabel = getString(R.string.ringtone);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				typeLabel = getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_ALARM:
				typeLabel = getString(R.string.alarm_sound);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		
		return typeLabel;
	}
	
	/**
	 * Title with artist, album and year in parentheses, e.g. title "Song", artist "Band", year
	 * "1999" gives "Song (Band, 1999)"; the uri is appended when shared. With no title the uri
	 * alone is used, and a null track gives empty text inside the listening_to string.
	 */
	private String describeNowPlaying(AudioItem track)
    {
		String text = "";
		if (track != null)
        {
			String title = track.title;
			if (title != null && title.length() > 0)
            {
				String artist = track.artist;
				String album = track.album;
				String year = track.year;
				boolean haveArtist = artist != null && artist.length() > 0;
				boolean haveAlbum = album != null && album.length() > 0;
				boolean haveYear = year != null && year.length() > 0;
				if (haveArtist || haveAlbum || haveYear)
                    title += " (";
				if (haveArtist)
                {
					title += artist;
					if (haveAlbum)
                        title += ", " + album;
					if (haveYear)
						title += ", " + year;
				} else
                {
					if (haveAlbum)
                    {
						title += album;
						if (haveYear)
                            title += ", " + year;
					} else
                    {
						if (haveYear)
							title += year;
					}
				}
				if (haveArtist || haveAlbum || haveYear)
                    title += ")";
				if (track.sharesUri())
                {
					if (title.length() > 0)
						title += " ";
					title += track.uri;
				}
				text = title;
			} else
            {
				String uri = track.uri;
				if (uri != null && uri.length() > 0)
                {
					if (track != null)
                        text = track.uri;
				}
			}
		}
		return getString(R.string.listening_to, text);
	}
	
	@Override
	public void onClick(View view)
    {		
		if (view != null)
        {
			int viewId = view.getId();
			if (viewId == R.id.play)
            {
				if (audioService != null)
                {
					// Play always hands our playlist to the service and starts from its current
					// index, or 0 when there is no playlist.
					audioService.setPlaylist(playlist);
					audioService.resumePosition = 0;
					Intent playIntent = new Intent(audioService.getPlayAction(), null, Audio578965.this, audioService.getClass());
					playIntent.putExtra("com.ixdelin.laguddydoresfullalbum.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					playIntent.putExtra("com.ixdelin.laguddydoresfullalbum.extra.PLAYER_TYPE", 0);
					startService(playIntent);
					getEventName();
					getActivityTitleForAnalytics();
				}
			} else if (viewId == R.id.pause)
            {
				if (audioService != null)
                {
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
			} else if (viewId == R.id.stop)
            {
				if (audioService != null)
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			} else if (viewId == R.id.prev)
            {
				// While the service plays our playlist, prev and next go to the service; otherwise
				// only the local index moves and the list is redrawn.
				if (isPlayingPlaylist())
                {
					startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
				} else if (playlist != null)
                {
					playlist.moveToPrevious();
					RecyclerView.Adapter adapter = recycler.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				} else
                {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (viewId == R.id.next)
            {
				if (isPlayingPlaylist())
                {
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				} else if (playlist != null)
                {
					playlist.moveToNext(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recycler.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				} else
                {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (viewId == R.id.indicator_shuffle)
            {
				// SEQUENTIAL turns shuffle on; any other mode turns it off.
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                {
					setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else
                {
					setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (viewId == R.id.indicator_repeat)
            {
				Playlist.RepeatMode mode = getRepeatMode();
				// Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for
				// each step.
				switch (mode)
				{
					case OFF:
						mode = Playlist.RepeatMode.ONE_TRACK;
						setRepeatMode(mode, getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						mode = Playlist.RepeatMode.ALL_TRACKS;
						setRepeatMode(mode, getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						mode = Playlist.RepeatMode.OFF;
						setRepeatMode(mode, getString(R.string.repeat_is_off));
						break;
				}
			}
		}
	}
	
	private void startRefreshAnimation()
    {
		// Without a menu item yet the request is remembered, and onCreateOptionsMenu starts the
		// animation once the item exists.
		if (refreshItem != null)
        {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			this.startProgressWhenReady = false;
		} else
        {
			this.startProgressWhenReady = true;
		}
	}
	
	private void stopRefreshAnimation()
    {
		if (refreshItem != null)
        {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}
		this.startProgressWhenReady = false;
    }
	
	/**
	 * Enables the seek bar only while the service plays our playlist; then it sets duration,
	 * position, title and buttons and starts the once-a-second updater. Otherwise it resets to the
	 * idle state and redraws the list.
	 */
	private void refreshPlaybackUi()
    {
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null)
        {
			if (audioService != null && isPlayingPlaylist())
            {
				seekBar.setEnabled(true);
				if (audioService.isTrackLoaded())
                {
					// need to set total length, progress bar, and set time label here
					seekBar.setMax(audioService.getDuration());
					// The title is rewritten only when no title view is cached, no status exists
					// or the status is no_track, so an error text stays visible.
					if (null == trackTitleView || null == statusText || statusText.equals(getString(R.string.no_track)))
						setTrackTitle(audioService.getNowPlayingText());
					int seekPosition = audioService.getCurrentPosition();
					// set the time current label
					if (seekPosition != -1)
                    {
						seekBar.setProgress(seekPosition);
						setCurrentTime(TimeFormat.format(seekPosition));
					} else
                    {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
					int total = audioService.getDuration();
					if (total != -1)
                    {
						setTotalTime(TimeFormat.format(total));
					} else
                    {
						setTotalTime("0:00");
					}
					if (audioService.isPlaying())
                    {
						// after a second, update the seek bar and time labels
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else
                {
					seekBar.setProgress(0);
				}
				
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {					
					@Override
					public final void onStartTrackingTouch(SeekBar seekBar)
                    {
					}
					
					@Override
					public final void onStopTrackingTouch(SeekBar seekBar)
                    {
					}
					
					@Override
					public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
						// Only user drags act; the service seeks only when it plays our playlist,
						// but the label follows the thumb either way.
						if (fromUser && audioService != null)
                        {
							if (isPlayingPlaylist())
                            {
								audioService.seekTo(progress);
							}
							setCurrentTime(TimeFormat.format(progress));
						}
					}
				});
				
				// audioService is non-null here because of the enclosing check.
				setPlayButtonsVisible(audioService.isPlaying());
			} else
            {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				setPlayButtonsVisible(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");
				this.setTrackTitle(getString(R.string.no_track));
				stopBlink();
				RecyclerView.Adapter adapter = recycler.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
	}
	
	private void loadPlaylistFromCache(long maxAge)
    {
		// maxAge is in milliseconds; the manager answers through the playlist broadcasts.
		Intent i = new Intent("com.ixdelin.laguddydoresfullalbum.Audio578965.PlaylistManager.action.LOAD", null, this, Audio578965_PlaylistManager.class);
		i.putExtra("com.ixdelin.laguddydoresfullalbum.PlaylistManager.extra.FILENAME", "Audio578965_playlist.json");
		i.putExtra("com.ixdelin.laguddydoresfullalbum.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(i);
	}
	
	private void savePlaylistToCache()
    {
		Intent i = new Intent("com.ixdelin.laguddydoresfullalbum.Audio578965.PlaylistManager.action.SAVE", null, this, Audio578965_PlaylistManager.class);
		i.putExtra("com.ixdelin.laguddydoresfullalbum.PlaylistManager.extra.FILENAME", "Audio578965_playlist.json");
		// The playlist to save passes through the manager's static slot before the SAVE intent
		// starts.
		Audio578965_PlaylistManager.setCurrentPlaylist(this.playlist);
		startService(i);
	}
	
	private void setPlayButtonsVisible(boolean isPlaying)
    {
		// Pause shows only when playing and the service holds our playlist; in every other case
		// play shows. Callers pass true while preparing so the user can pause.
		boolean onlyPause = isPlaying && isPlayingPlaylist();
		
		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null)
        {
			if (onlyPause)
            {
				playButton.setVisibility(View.GONE);
			} else
            {
                playButton.setVisibility(View.VISIBLE);
			}
		}
		
		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null)
        {
			if (onlyPause)
            {
				pauseButton.setVisibility(View.VISIBLE);
			} else
            {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}
	
	private void updateShuffleIndicator(Playlist.ShuffleMode newMode)
    {
		ImageButton imageButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (imageButton != null)
        {
			// SHUFFLE only retints the current image; every other mode resets the drawable and
			// uses the inactive tint.
			switch (newMode)
            {
				case SEQUENTIAL:
					imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					imageButton.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					imageButton.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
					break;
				default:
					imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					imageButton.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	private void updateRepeatIndicator(Playlist.RepeatMode newMode)
    {
		ImageView imageView = (ImageView)findViewById(R.id.indicator_repeat);
		if (imageView != null)
        {		
			switch (newMode)
            {
				case OFF:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					imageView.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					// Only the last setColorFilter call stays in effect, so ALL_TRACKS ends tinted
					// with activeColor like ONE_TRACK, and differs from it only by drawable.
					imageView.setColorFilter(ThemeUtils.getAttributeColor(this, R.attr.colorPrimary));
					imageView.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
					break;
				default:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}
	
	private void showToast(String message)
    {
		if (message != null && message.length() > 0)
        {
			// The toast is made once with empty text; later calls only change its text and show
			// it.
			if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null)
                {
                toast.setText(message);
                toast.show();
				}
		}
	}
	
	private void setTotalTime(String timeString)
    {
		// The labels are looked up lazily; timeCurrentView is never cleared, so it stays cached
		// for the blink runnable.
		if (timeTotalView == null)
			timeTotalView = (TextView)findViewById(R.id.time_total);
		if (timeTotalView != null)
			timeTotalView.setText(timeString);
	}
	
	private void setCurrentTime(String timeString)
    {
		if (timeCurrentView == null)
			timeCurrentView = (TextView)findViewById(R.id.time_current);
		if (timeCurrentView != null)
			timeCurrentView.setText(timeString);
	}

	private void setTrackTitle(String titleString)
    {
		// statusText is recorded even when the view is missing, so the text is still saved with
		// the instance state.
		statusText = titleString;
		if (trackTitleView == null)
			trackTitleView = (TextView)findViewById(R.id.track_title);
		if (trackTitleView != null)
			trackTitleView.setText(titleString);
	}
	
	private void stopBlink()
    {
		// Leaves the label visible after stopping, whatever phase the blink was in.
		if (blinkTimer != null && timeCurrentView != null)
        {
			blinkTimer.stop();
			timeCurrentView.setVisibility(View.VISIBLE);
		}
	}
	
	public class SetRingtoneReceiver extends BroadcastReceiver
    {
		@Override
		public void onReceive(Context context, Intent intent)
        {
			String action = intent.getAction();
			if ("com.ixdelin.laguddydoresfullalbum.SetRingtoneService.RINGTONE_SET".equals(action))
            {
			} else if ("com.ixdelin.laguddydoresfullalbum.SetRingtoneService.ERROR".equals(action))
            {
			}
		}
	}
	
	private boolean isCachedFile(String uri)
    {
		// True only when the cache service is bound, the uri is non-empty and the file at the path
		// it reports exists.
		boolean result = false;
		if (cacheService != null)
		{
			if (uri != null && uri.length() > 0)
			{
				String path = cacheService.getItemPath(uri);
				File f = new File(path);
				result = f.exists();
			}
		}
		return result;
	}
	
	private void startCacheSync()
    {
		// A new task runs on every call; onStop cancels only the one referenced last.
		cacheSyncTask = new CacheSyncTask();
		cacheSyncTask.owner = this;
		cacheSyncTask.execute();
	}
	
	// brings the cache state of the playlist items up to date with the
	// cache service and the player
	final class CacheSyncTask extends AsyncTask
	{
		/**
		 * Set before execute; the background thread reads this activity's playlist and services
		 * through it.
		 */
		Audio578965 owner;
		
		@Override
		protected Object doInBackground(Object[] params)
        {
			// Reconciles each tracked item with disk and player: a cached flag is cleared when
			// caching is off or the file is gone, DOWNLOADED becomes cached or NONE, QUEUED is
			// re-queued under auto-download, and stale PLAYING or STREAMING becomes STOPPED.
			boolean changed = false;
			if (owner.playlist != null && owner.cacheService != null)
            {
				boolean cacheCleanup = CacheSettings.isCacheEnabled();
				boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
								
				if (owner.audioService != null)
				{
					boolean playingList = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
					// When the service plays another playlist, trackIsCurrent is computed against
					// an empty item.
					AudioItem currentItem = (playingList) ? owner.audioService.getCurrentItem() : AudioItem.empty();
					
					int trackCount = owner.playlist.size();
					for (int i = 0; i < trackCount; i ++)
					{
						if (this.isCancelled())
							break;
						AudioItem track = owner.playlist.getItem(i);
						if (track == null)
							continue;
						
						String uri = track.uri;
						boolean trackIsCurrent = track.isSameAs(currentItem);
						
						if (owner.cacheService.isItemTracked(uri))
						{
							CacheItem item = owner.cacheService.getItem(uri);
							if (item.cached)
							{
								boolean keepIt = cacheCleanup && owner.isCachedFile(uri);
								if (keepIt == false)
								{
									owner.cacheService.setItemFlag(uri, false);
									changed = true;
								}
							} else if (item.state == CacheItem.CacheItemState.DOWNLOADED)
							{
								boolean keepIt = cacheCleanup && owner.isCachedFile(uri);
								if (keepIt == true)
									owner.cacheService.setItemFlag(uri, true);
								else
									owner.cacheService.setItemState(uri, CacheItem.CacheItemState.NONE);
								changed = true;
							}
							CacheItem.CacheItemState iState = item.state;
							
							if (autoDownload == true && iState == CacheItem.CacheItemState.QUEUED)
							{
								if (track.isRemote() && ! track.type.isLive())
								{
									owner.cacheService.queueDownload(track.uri);
								}
							} else if (iState == CacheItem.CacheItemState.PLAYING || iState == CacheItem.CacheItemState.STREAMING)
							{
								if (playingList == false || trackIsCurrent == false)
								{
									owner.cacheService.setItemState(uri, CacheItem.CacheItemState.STOPPED);
									changed = true;
								}
							}
						}
						// The current track of our playlist gets STREAMING, PLAYING or PAUSED from
						// the service's state.
						if (playingList == true && trackIsCurrent == true)
						{
							if (owner.audioService.isPlaying())
							{
								if (owner.audioService.isStreaming())
								{
									 owner.cacheService.setItemState(uri, CacheItem.CacheItemState.STREAMING);
								} else
								{
									 owner.cacheService.setItemState(uri, CacheItem.CacheItemState.PLAYING);
								}
								changed = true;
							} else if (owner.audioService.isPaused())
							{
								owner.cacheService.setItemState(uri, CacheItem.CacheItemState.PAUSED);
								changed = true;
							}
						}
					}
				} else
				{
					// Without a player service only the cache flags are reconciled; no play states
					// are written.
					int trackCount = owner.playlist.size();
					for (int i = 0; i < trackCount; i ++)
					{
						if (this.isCancelled())
							break;
						AudioItem track = owner.playlist.getItem(i);
						if (track == null)
							continue;
						
						String uri = track.uri;
						
						if (owner.cacheService.isItemTracked(uri))
						{
							CacheItem item = owner.cacheService.getItem(uri);
							if (item.cached)
							{
								boolean keepIt = cacheCleanup && owner.isCachedFile(uri);
								if (keepIt == false)
								{
									owner.cacheService.setItemFlag(uri, false);
									changed = true;
								}
							} else if (item.state == CacheItem.CacheItemState.DOWNLOADED)
							{
								boolean keepIt = cacheCleanup && owner.isCachedFile(uri);
								if (keepIt == true)
									owner.cacheService.setItemFlag(uri, true);
								else
									owner.cacheService.setItemState(uri, CacheItem.CacheItemState.NONE);
								changed = true;
							}
						}
					}
				}
			}
			
			return changed;
		}
		
		@Override
		protected void onCancelled()
		{

		}
		
		@Override
		protected void onPostExecute(Object result)
		{
			Boolean changed = (Boolean)result;
			// The list is redrawn only when the pass changed something and was not cancelled.
			if (this.isCancelled() == false && changed && owner.recycler != null)
			{
				RecyclerView.Adapter adapter = owner.recycler.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
	}
	
	private void applyTrackInfo(AudioItem listItem, AudioResult metadata)
    {
		// A real result is told from the shared empty one by identity; the song title joins the
		// track title after two line breaks, e.g. "Station" and "Tune" give "Station", a blank
		// line, then "Tune".
		if (metadata != null && metadata != AudioResult.empty())
        {
			String lineSeparator = System.getProperty("line.separator");
			if (metadata.getSongTitle().length() > 0)
            {
				trackTitle = listItem.title + lineSeparator + lineSeparator + metadata.getSongTitle();
			} else
            {
				trackTitle = listItem.title;
			}
			// Five lines: online status, current and unique listeners, peak, maximum and bitrate.
			trackShoutcast = (
                metadata.online != 0 ?
                    getString(R.string.metadata_status_online) :
                    getString(R.string.metadata_status_offline)) + lineSeparator +
                getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + lineSeparator +
                getString(R.string.metadata_peak_listeners, metadata.peakListeners) + lineSeparator +
                getString(R.string.metadata_max_listeners, metadata.maxListeners) + lineSeparator +
                getString(R.string.metadata_bitrate, metadata.bitrate);
		} else
        {
			trackTitle = listItem.title;
			trackShoutcast = "";
		}
		trackArtist = "";
		trackAlbum = "";
        trackYear = "";
		trackDescription = listItem.description;
	}
	
	/**
	 * Makes sure the given playlist is the current playlist in the service,
	 * keeping the service's current track where possible.
	 * 
	 * @param list
	 *            The playlist we got from PlaylistManager
	 */
	private void syncPlaylist(Playlist list)
    {
		if (audioService != null && list != null)
        {
			// Null means the service has no playlist yet, so the new list is handed over directly.
			Playlist playlist = audioService.getPlaylist();
            if (playlist != null)
            {
                Playlist.createEmpty();
                
                // if the service's playlist is different than our playlist
				if ( !playlist.isSameObject(this.playlist))
                {
				    // only continue if the service's playlist is the same as the new playlist
                    if ( !playlist.isSamePlaylist(list))
                        return;
                    
				    // The service's index is reused only when its item is the service's current
				    // item; otherwise the current item is found in the new list by identity, then
				    // by uri, e.g. service index 4 matching its current item selects index 4 in
				    // the new list.
				    int index = playlist.getCurrentIndex();
				    // see if the current item is the same as the service's current item
				    if (index == -1 || !AudioItem.areSame(playlist.getItem(index), audioService.getCurrentItem()))
				    {
                        // get the service's current item
                        AudioItem currentItem = audioService.getCurrentItem();
					    if (currentItem != null)
					    {
                            // find the new index of the current item
                            // first try the item, then try the uri
                            index = list.indexOf(currentItem);
                            if (index == -1)
						        index = list.indexOfUri(currentItem.uri);
                        } else
                        {
                            index = -1;
                        }
					}
				
				    if (list.isValidIndex(index))
					    list.setCurrentIndex(index);
				}
				// The new list records the service's player state before replacing the service's
				// playlist.
				list.playerState = audioService.getState();
			}				
			audioService.setPlaylist(list);
			audioService.resumePosition = 0;
		}
	}
	
	public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
			// A LOADED broadcast resyncs the cache states; every broadcast redraws the list.
			if ("com.ixdelin.laguddydoresfullalbum.AudioCache.broadcast.LOADED".equals(intent.getAction()))
				startCacheSync();
			if (recycler != null && recycler.getAdapter() != null)
				recycler.getAdapter().notifyDataSetChanged();
		}
	}
	
	public class AudioServiceReceiver extends BroadcastReceiver
    {
		@Override
		public void onReceive(Context context, Intent intent)
        {
			String action = intent.getAction();

			// Broadcasts while the service plays another playlist are ignored, so this screen's
			// controls stay idle.
			if ( !isPlayingPlaylist())
            {
				return;
			}

			if ("com.ixdelin.laguddydoresfullalbum.broadcast.STATE_CHANGED".equals(action))
            {
				String stateString = intent.getStringExtra("com.ixdelin.laguddydoresfullalbum.extra.STATE");
				intent.getIntExtra("com.ixdelin.laguddydoresfullalbum.extra.PLAYER_TYPE", 0);
				// A missing or unknown STATE extra would make valueOf throw.
				AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateString);
				switch (state)
                {
					case Preparing:
						if (audioService != null)
							setTrackTitle(audioService.getNowPlayingText());
						setPlayButtonsVisible(true);// hide play button so user can pause
						stopBlink();
						if (seekBar != null)
							seekBar.setProgress(0);
						setCurrentTime("0:00");
						break;
					case Playing:
						refreshPlaybackUi();
						setPlayButtonsVisible(true);
						stopBlink();
						break;
					case Paused:
						setPlayButtonsVisible(false);
						if (blinkTimer != null)
                            blinkTimer.start();
						break;
					case Stopped:
						if (seekBar == null)
							seekBar = (SeekBar)findViewById(R.id.seekbar);
						if (seekBar != null)
							seekBar.setProgress(0);
						setCurrentTime("0:00");
						setPlayButtonsVisible(false);
					    stopBlink();
					    
					    // After a stop a shown track title is blanked, while the no_track text is
					    // left as it is.
					    if (null != statusText && !statusText.equals(getString(R.string.no_track)))
						    setTrackTitle("");
						break;
				}
				// The list is redrawn after every state change so each row reflects the new player
				// state.
				RecyclerView.Adapter adapter = recycler.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			} else if ("com.ixdelin.laguddydoresfullalbum.broadcast.POSITION_CHANGED".equals(action))
            {
				// make sure the seek bar exists
				if (seekBar != null)
                {
					int seekPosition = intent.getIntExtra("com.ixdelin.laguddydoresfullalbum.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTime(TimeFormat.format(seekPosition));
				}
			} else if ("com.ixdelin.laguddydoresfullalbum.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
				String nowPlayingText = intent.getStringExtra("com.ixdelin.laguddydoresfullalbum.extra.NOW_PLAYING_TEXT");
				if (null == nowPlayingText || 0 == nowPlayingText.length())
                {
					// Empty text shows no_track; while stopped, a shown track title is blanked
					// instead of replaced.
					nowPlayingText = getString(R.string.no_track);
				} else if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped)
                {
					// blank out the track title after a stop
					if (null != statusText && !statusText.equals(getString(R.string.no_track)))
                        nowPlayingText = "";
				}
				setTrackTitle(nowPlayingText);
			} else if ("com.ixdelin.laguddydoresfullalbum.broadcast.TRACK_CHANGED".equals(action))
            {
			} else if ("com.ixdelin.laguddydoresfullalbum.broadcast.ERROR".equals(action))
            {
				String errorMessage = intent.getStringExtra("com.ixdelin.laguddydoresfullalbum.extra.ERROR_MESSAGE");
				if (errorMessage != null)
					setTrackTitle(errorMessage);
			}
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver
    {				
		@Override
		public void onReceive(Context context, Intent intent)
        {
			String action = intent.getAction();
			if ("com.ixdelin.laguddydoresfullalbum.Audio578965.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
				// Decided before our playlist is replaced, so it compares the service against the
				// old list; a service with no playlist counts as having this list.
				boolean hasThisList = true;
				if (audioService == null)
                {
					hasThisList = false;
				}
                else
                {
					Playlist playlist = audioService.getPlaylist();
					if (playlist != null)
						hasThisList = playlist.isSamePlaylist(Audio578965.this.playlist);
				}

				// initial values come from the preferences if they exist
				Playlist.RepeatMode repeat = getRepeatMode();
				Playlist.ShuffleMode shuffle = getShuffleMode();

				// The new list takes the stored shuffle and repeat modes, is synced with the
				// service and shown; a loaded list is also written back to the cache.
				Playlist newList = Audio578965_PlaylistManager.getCurrentPlaylist();
				if (newList != null)
                {
					Audio578965.this.playlist = newList;
					Audio578965.this.playlist.repeatMode = repeat;
					Audio578965.this.playlist.shuffleMode = shuffle;
					syncPlaylist(Audio578965.this.playlist);
					refreshAdapter();
					updateIndicators();
					savePlaylistToCache();
					if (hasThisList)
                    {
						audioService.setPlaylist(Audio578965.this.playlist);
						audioService.resumePosition = 0;
					}
					refreshPlaybackUi();
					if (audioService != null && isPlayingPlaylist())
                    {
						if (audioService.getState() == AudioService.PlayerState.Paused)
                        {
							if (blinkTimer != null)
								blinkTimer.start();
						}
					}
				}
			} else if ("com.ixdelin.laguddydoresfullalbum.Audio578965.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
				expandPlaylist();
			} else if ("com.ixdelin.laguddydoresfullalbum.Audio578965.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
				boolean hasThisList = true;
				if (audioService == null)
                {
					hasThisList = false;
				}
                else
                {
					Playlist playlist = audioService.getPlaylist();
					if (playlist != null)
						hasThisList = playlist.isSamePlaylist(Audio578965.this.playlist);
				}

				// initial values come from the preferences if they exist
				Playlist.RepeatMode repeat = getRepeatMode();
				Playlist.ShuffleMode shuffle = getShuffleMode();

				// An expanded list follows the same path as a loaded one, but ends the refresh
				// animation instead of refreshing playback.
				Playlist newList = Audio578965_PlaylistManager.getCurrentPlaylist();
				if (newList != null)
                {
					Audio578965.this.playlist = newList;
					Audio578965.this.playlist.repeatMode = repeat;
					Audio578965.this.playlist.shuffleMode = shuffle;
					syncPlaylist(Audio578965.this.playlist);
					refreshAdapter();
					updateIndicators();
					if (hasThisList)
                    {
						audioService.setPlaylist(Audio578965.this.playlist);
						audioService.resumePosition = 0;
					}
				}
				stopRefreshAnimation();
			} else if ("com.ixdelin.laguddydoresfullalbum.Audio578965.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
			} else if ("com.ixdelin.laguddydoresfullalbum.Audio578965.PlaylistManager.broadcast.ERROR".equals(action))
            {
				// Only ERROR_EXPANDING needs a reaction, because only an expansion started the
				// refresh animation.
				String status = intent.getStringExtra("com.ixdelin.laguddydoresfullalbum.PlaylistManager.extra.STATUS");
				if (status != null)
                {
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					switch (playlistStatus)
                    {
						case ERROR_LOADING:
							break;
						case ERROR_SAVING:
							break;
						case ERROR_EXPANDING:
							stopRefreshAnimation();
							break;
					}
				}
			}
        }
	}
	
	private void updateIndicators()
    {
		// Both icons follow the stored preferences, not the playlist's own fields.
		updateShuffleIndicator(getShuffleMode());
		updateRepeatIndicator(getRepeatMode());
    }
	
	@Override
	protected String getActivityTypeForAnalytics()
    {
		return "Audio";
	}
	
	@Override
	protected boolean getHandleCustomWindowColor()
    {
		return false;
	}
	
	@Override
	protected boolean isDetailActivity()
    {
		return false;
	}
	
	@Override
	protected boolean isToolbarEnabled()
    {
		return true;
	}
}
