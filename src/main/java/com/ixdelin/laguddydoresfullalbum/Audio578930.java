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
 * Lists the tracks of one playlist, drives AudioService for playback, and shows track info in
 * managed dialogs that survive recreation. The list comes from resource arrays, built either here
 * or through Audio578930_PlaylistManager.
 */
public class Audio578930 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    private static AndromoActivity.ReachabilityChecker reachabilityChecker = new AndromoActivity.ReachabilityChecker();

    private static boolean enabled = true;

    @Override
    protected boolean isParentReachable() {
        return reachabilityChecker.isReachable(Audio578930.this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    // Set these to false to hide the matching context menu items on this page
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean showShareAction = true;

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio578930_activity_title);
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    protected LinearLayoutManager layoutManager;

    private static final String KEY_REPEAT_MODE = "REPEAT_MODE";
    private static final String KEY_PLAYLIST_MODE = "PLAYLIST_MODE";

    // Requests for permission
    private static final int REQUEST_WRITE_PERMISSION_RINGTONE = 1;
    private static final int REQUEST_WRITE_PERMISSION_NOTIFICATION = 2;
    private static final int REQUEST_WRITE_PERMISSION_ALARM = 3;

    // Context menu groups
    private static final int GROUP_RINGTONE = 1;
    private static final int GROUP_NOTIFICATION = 2;
    private static final int GROUP_ALARM = 3;
    private static final int GROUP_SHARE = 4;
    private static final int GROUP_TRACK_INFO = 6;
    private static final int GROUP_DOWNLOAD_AND_PLAY = 11;
    private static final int GROUP_DOWNLOAD = 12;
    private static final int GROUP_CANCEL_DOWNLOAD = 13;
    private static final int GROUP_PLAY = 14;
    private static final int GROUP_PLAY_ALTERNATE = 15;
    private static final int GROUP_PAUSE = 16;
    private static final int GROUP_STOP = 17;
    private static final int GROUP_RESET_POSITION = 18;
    private static final int GROUP_DELETE_DOWNLOAD = 19;

	private int swatchColor;

    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Set when a refresh spinner is requested before the menu item exists; saved across
     * recreation.
     */
    private boolean startProgressWhenReady;
    private boolean needRefreshAction;
    private boolean playlistExpandable;

    private Toast toast = null;

    /**
     * These keep their initial value only when applyColors cannot resolve the toolbar theme
     * attribute.
     */
    private int themeColor = -536870913;
    private int accentColor = -536870913;

    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    private TextView trackTitleView;

    /**
     * Fills the dialog fields with stream statistics, or with the title and description alone when
     * result is null or empty. The work is posted to the main handler.
     */
    void showTrackInfoDialog(final AudioItem item, final AudioResult result) {
		pendingTask = null;
		pendingItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				public void run() {
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					// AudioResult.empty() is compared by reference, so only that exact instance
					// counts as no result, the same as null.
					if ((result != null) && (result != AudioResult.empty())) {
						String lineSeparator = System.getProperty("line.separator");
						if ((result.getSongTitle().length() > 0)) {
							// For example, station "Radio" playing "Song" gives "Radio", two line
							// separators, then "Song".
							trackInfoTitle = item.title + lineSeparator + lineSeparator + result.getSongTitle();
						} else {
							trackInfoTitle = item.title;
						}
						StringBuilder sb = new StringBuilder();
						// Any non-zero online value is reported as online.
						sb.append((result.online != 0)? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline));
						sb.append(lineSeparator);
						sb.append(getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners));
						sb.append(lineSeparator);
						sb.append(getString(R.string.metadata_peak_listeners, result.peakListeners));
						sb.append(lineSeparator);
						sb.append(getString(R.string.metadata_max_listeners, result.maxListeners));
						sb.append(lineSeparator);
						sb.append(getString(R.string.metadata_bitrate, result.bitrate));
						trackInfoShoutcast = sb.toString();
					} else {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;

					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
		        	isNewHtml(item.uri);
				}
			});
		}
    }

    /**
     * Returns true only for a non-null value that differs from lastBadHtml; null always gives
     * false.
     */
    private boolean isNewHtml(String html) {
    	boolean retval = false;
    	if (html != null) {
    		retval = !html.equals(lastBadHtml);
    	}
    	return retval;
    }

    protected RecyclerView recyclerView;

    /**
     * A value of -1 means no auto-play. It is set from the AutoPlayTrack extra and consumed by
     * whichever of onServiceConnected or refreshPlaylistView first finds both service and
     * playlist ready.
     */
    private int autoPlayTrack = -1;

    /**
     * A value of -1 in both means no permission flow is in progress. They persist through the
     * permission dialogs and the settings screen.
     */
    private int pendingRequestCode = -1;
    private int pendingRequestIndex = -1;

    private boolean needsPlaylistSync;

    private PlayerType playerType = PlayerType.STREAM;

    int themeColorIndex = -1;

    private int displayRotation = -1;

	private MenuItem refreshMenuItem;

    private SeekBar seekBar;
	private boolean textBlinkVisible = false;
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				if (textBlinkVisible == true) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				// The flag is flipped after it is applied, so successive ticks alternate between
				// visible and invisible.
				textBlinkVisible = !textBlinkVisible;
			}
		}
	});
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService == null) {
				return;
			}
			if (seekBar != null) {
				int seekPosition = audioService.getCurrentPosition();
				// A position of -1 means the service has none, and the label then reads 0:00.
				if (seekPosition != -1) {
					seekBar.setProgress(seekPosition);
					setCurrentTime(TimeFormat.format(seekPosition));
				} else {
					seekBar.setProgress(seekPosition);
					setCurrentTime("0:00");
				}
				// The updater reschedules itself every 1000 ms only while playing. It stops once
				// onStop has dropped seekBar or the service is gone.
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000L);
				}
			}
		}
	};
	private TextView totalTimeView;
	private TextView currentTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    private Playlist playlist;
    private AudioLoadTask cacheListener;
    private AudioService audioService;
	private AudioCacheService cacheService;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioService = (AudioService) ((LocalBinder) service).serviceReference.get();
            serviceBound = true;

            updatePlaybackUi();
            if (audioService != null) {
            	// A paused track of this playlist starts blinking its time again after
            	// reconnecting.
            	if (isPlayingThisPlaylist() && (audioService.getState() == AudioService.PlayerState.Paused)) {
            		if (blinkTimer != null) {
						blinkTimer.start();
					}
            	}
            }

            if ((playlist != null) && (audioService != null)) {
            	Playlist servicePlaylist = audioService.getPlaylist();
            	// An empty service takes this page's list. When the service holds an equal list,
            	// this page adopts that instance, so both share one current index and state.
            	if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
            		audioService.setPlaylist(playlist);
            		audioService.resumePosition = 0;
            		audioService.setKeepPosition(false);
            	} else if (playlist.isSamePlaylist(servicePlaylist) == true) {
            		playlist = servicePlaylist;
            		audioService.resumePosition = 0;
            		audioService.setKeepPosition(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                    	adapter.setPlaylist(servicePlaylist);
                    }
            	}

            	// A pending auto-play track takes precedence over a sync request, and both are
            	// consumed here once the service and playlist are ready.
            	if (autoPlayTrack >= 0) {
            		playTrack(autoPlayTrack);
            		autoPlayTrack = -1;
            		needsPlaylistSync = false;
            	} else if (needsPlaylistSync) {
            		playTrack(0);
            		needsPlaylistSync = false;
            	}
            }
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
        }
    };
	private boolean cacheServiceBound;
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
        	cacheService = (AudioCacheService) ((LocalBinder) service).serviceReference.get();
        	cacheServiceBound = true;
			// The shared cache file is made current before the merge of this page's cache file is
			// requested.
			cacheService.setCurrentCache("audio_cache.dat");
			cacheService.requestMerge("Audio578930_cache.dat");
			startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
        	cacheServiceBound = false;
        	cacheListener = null;
        }
    };
    /**
     * Posts track info updates to the main thread.
     */
    private final Handler handler = new Handler();
    AudioItem pendingItem;
    TrackInfoTask pendingTask;
    volatile String lastBadHtml;
    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean retainingConfig;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoDescription;
    String trackInfoShoutcast;
    boolean showingTrackInfo;
    private CacheSyncTask cacheSyncTask;
    private final AudioCacheServiceReceiver audioCacheServiceReceiver = new AudioCacheServiceReceiver();
    private LocalBroadcastManager broadcastManager;
    private View trackInfoView;
    /**
	 * The text currently displayed in the track title view.
	 */
	private String statusText;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);
		IntentFilter cacheFilter = new IntentFilter("com.ixdelin.laguddydoresfullalbum.AudioCache.broadcast.STATUS_CHANGE");
		cacheFilter.addAction("com.ixdelin.laguddydoresfullalbum.AudioCache.broadcast.LOADED");
		cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);   // ACS adds CATEGORY_DEFAULT to every broadcast; without it the filter does not match
		broadcastManager.registerReceiver(audioCacheServiceReceiver, cacheFilter);

		this.setToolbarTitle(R.string.Audio578930_activity_title);

        ViewStub stub = (ViewStub) this.findViewById(R.id.music_controls);
        if (stub != null) {
        	stub.setLayoutResource(R.layout.music_controls);
        	// A value of -1 (View.NO_ID) keeps the id set in the music_controls layout for the
        	// inflated root.
        	stub.setInflatedId(View.NO_ID);
        	View viewStubContents = stub.inflate();
            if (viewStubContents == null) {
            	stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton button = (ImageButton) this.findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) this.findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) this.findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // If the title index has not yet been set
        if (themeColorIndex == -1) {
            themeColorIndex = AppInfo.getAppIndex(this);
        }

		// This is true when the dialog was showing or a fetch was in progress. A saved pendingItem
		// alone means the fetch was interrupted, and it starts again when the progress dialog is
		// prepared.
		boolean restoringTrackInfo;
		if (savedInstanceState != null) {
			restoringTrackInfo = savedInstanceState.getBoolean(KEY_TRACK_INFO_SHOWING);
			showingTrackInfo = restoringTrackInfo;
			lastBadHtml = savedInstanceState.getString(KEY_LAST_BAD_HTML);
			pendingItem = savedInstanceState.getParcelable(KEY_TRACK_INFO_GETTING_ITEM);
			if (pendingItem != null) {
				restoringTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString(KEY_TRACK_INFO_TITLE);
			trackInfoAlbum = savedInstanceState.getString(KEY_TRACK_INFO_ALBUM);
			trackInfoArtist = savedInstanceState.getString(KEY_TRACK_INFO_ARTIST);
			trackInfoYear = savedInstanceState.getString(KEY_TRACK_INFO_YEAR);
			trackInfoShoutcast = savedInstanceState.getString(KEY_TRACK_INFO_SHOUTCAST);
			trackInfoDescription = savedInstanceState.getString(KEY_TRACK_INFO_DESCRIPTION);
			trackInfoScrollY = savedInstanceState.getInt(KEY_TRACK_INFO_SCROLLY, 0);

			statusText = savedInstanceState.getString(KEY_STATUS_TEXT);
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			startProgressWhenReady = savedInstanceState.getBoolean(KEY_START_PROGRESS_WHEN_ACTION_READY);

			needRefreshAction = savedInstanceState.getBoolean(KEY_NEED_REFRESH_ACTION);

			playlistExpandable = savedInstanceState.getBoolean(KEY_PLAYLIST_IS_EXPANDABLE);
		} else {
			restoringTrackInfo = false;
		}

        Intent intent = this.getIntent();
        // Read on a fresh start only, so a recreated page does not play the track again.
        if ((intent != null) && (savedInstanceState == null)) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
        	intent.getBooleanExtra("fromNotification", false);
        }

		needsPlaylistSync = false;
		// Without a running manager, this page gets its list itself. Expandable lists are loaded
		// from the saved file, and all others are built here from the resource arrays. With a
		// running manager, its broadcast delivers the list.
		if (Audio578930_PlaylistManager.isLoadingOrExpanding(this) == false) {

			playlistExpandable = Playlist.isExpandable(this,
				R.array.Audio578930_track_types,
				R.array.Audio578930_track_files);

			if (playlistExpandable) {
				needRefreshAction = true;

				// Request that the saved playlist be loaded. A max age of 0 forces a
				// fresh playlist while track info is being restored.
				long maxAge;
				if ((showingTrackInfo) || (restoringTrackInfo)) {
					maxAge = 0;
				} else {
					// 24 hours max age
					maxAge = 86400000L;
				}
				loadPlaylist(maxAge);
			} else { // user will not be able to refresh this list
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				// This is the same prefix as in expandPlaylist, so both paths describe the same
				// playlist files.
				expander.path = "Audio578930/playlist_1019090_823661_578930";
				expander = expander.addTracks(this,
					R.array.Audio578930_track_files,
					R.array.Audio578930_track_titles,
					R.array.Audio578930_track_descriptions,
					R.array.Audio578930_track_types
				);
				expander.storageMode = Playlist.StorageMode.AUTOMATIC;
				expander.shuffleMode = getShuffleMode();
				expander.repeatMode = getRepeatMode();
				expander.activityClassName = this.getClass().getName();
				playlist = expander.build();
				refreshPlaylistView();
			}
		} else {

			// If this is the first time this class is being instantiated
			if (savedInstanceState == null) {
				// On recreation, playlistExpandable and needRefreshAction come from the saved
				// state instead.
				playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio578930_track_types,
					R.array.Audio578930_track_files);
				needRefreshAction = playlistExpandable;
			}

			if (Audio578930_PlaylistManager.isExpanding(this) == true) {
				startRefreshAnimation();
			}
		}

		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

	    Display display = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
	    if (display != null) {
	    	this.displayRotation = display.getRotation();
	    }

		applyColors(-1);
   	}

    /**
     * A value of -1 takes the main colour from the toolbar theme's primary text colour; any other
     * value is used as is. The accent is the theme's secondary text colour, or the main colour
     * when the theme attribute is missing. Shuffle and repeat use the accent, and everything else
     * uses the main colour.
     */
    private void applyColors(int color) {
        if (color == -1) {
            int themeResId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                themeColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, themeResId));
            }
        } else {
            themeColor = color;
        }
        accentColor = themeColor;
        int themeResId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            accentColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, themeResId), themeColor);
        }

        ImageView playImageView = (ImageView) this.findViewById(R.id.play);
        if (playImageView != null) {
            playImageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseImageView = (ImageView) this.findViewById(R.id.pause);
        if (pauseImageView != null) {
            pauseImageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitleTextView = (TextView) this.findViewById(R.id.track_title);
        if (trackTitleTextView != null) {
            trackTitleTextView.setTextColor(themeColor);
        }

        TextView currentTimeTextView = (TextView) this.findViewById(R.id.time_current);
        if (currentTimeTextView != null) {
            currentTimeTextView.setTextColor(themeColor);
        }

        ImageView prevImageView = (ImageView) this.findViewById(R.id.prev);
        if (prevImageView != null) {
            prevImageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextImageView = (ImageView) this.findViewById(R.id.next);
        if (nextImageView != null) {
            nextImageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleImageView = (ImageView) this.findViewById(R.id.indicator_shuffle);
        if (shuffleImageView != null) {
            shuffleImageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatImageView = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (repeatImageView != null) {
            repeatImageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTimeTextView = (TextView) this.findViewById(R.id.time_total);
        if (totalTimeTextView != null) {
            totalTimeTextView.setTextColor(themeColor);
        }
    }

    /**
     * A swatch of -1 leaves the controls background unchanged, and a remainingColor of -1 falls
     * back to the theme colours.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int remainingColor) {
        if (swatchColor != -1) {
            this.swatchColor = swatchColor;
            LinearLayout musicControls = (LinearLayout) this.findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(this.swatchColor);
            }
        }

        applyColors(remainingColor);
    }

	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

    @Override
    protected void onStart() {
        super.onStart();
		this.playerType = PodcastPreferences.getPlayerType(this);

        // serviceBinding keeps a second bind from being issued while the first connection is still
        // pending. Both flags are reset in onStop, which unbinds a pending bind too.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.ixdelin.laguddydoresfullalbum.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.ixdelin.laguddydoresfullalbum.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
        }
        startService(new Intent("com.ixdelin.laguddydoresfullalbum.AudioCache.action.START", null, this, AudioCacheService.class));
        bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, BIND_AUTO_CREATE);

        // Receivers are registered with LocalBroadcastManager, so only broadcasts from this
        // process reach them. Each is registered once and nulled in onStop, so the next onStart
        // registers it again.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixdelin.laguddydoresfullalbum.broadcast.STATE_CHANGED");
            filter.addAction("com.ixdelin.laguddydoresfullalbum.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.ixdelin.laguddydoresfullalbum.broadcast.POSITION_CHANGED");
            filter.addAction("com.ixdelin.laguddydoresfullalbum.broadcast.TRACK_CHANGED");
            filter.addAction("com.ixdelin.laguddydoresfullalbum.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
            	broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixdelin.laguddydoresfullalbum.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.ixdelin.laguddydoresfullalbum.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
            	broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixdelin.laguddydoresfullalbum.Audio578930.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.ixdelin.laguddydoresfullalbum.Audio578930.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.ixdelin.laguddydoresfullalbum.Audio578930.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.ixdelin.laguddydoresfullalbum.Audio578930.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.ixdelin.laguddydoresfullalbum.Audio578930.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
            	broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        updatePlaybackUi();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

    	if (playlistExpandable == false) {
    		return;
    	}

		AdManager.resume();
		// The manager may have finished while this page was stopped. An expanded list is expanded
		// again, and a saved one is reloaded with the 24 hour limit.
		PlaylistStatus playlistStatus = Audio578930_PlaylistManager.getStatus(this);
		if (playlistStatus == PlaylistStatus.EXPANDED) {
			expandPlaylist();
		} else if (playlistStatus == PlaylistStatus.SAVED) {
			// 24 hours max age
			loadPlaylist(86400000L);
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

    /**
     * The scroll position is stored on every pause so that refreshPlaylistView can restore it.
     */
    @Override
    protected void onPause() {
        super.onPause();
        this.savePlaylistPosition();
        retainingConfig = false;
    }

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

    @Override
    protected void onStop() {
        super.onStop();
        // A save that is already running is not started a second time.
        if ((playlistExpandable) && (Audio578930_PlaylistManager.isSavingOrExpanding(this) == false)) {
        	savePlaylist();
        }
        if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
        startService(new Intent("com.ixdelin.laguddydoresfullalbum.AudioCache.action.SAVE_CACHE", null, this, AudioCacheService.class).putExtra("com.ixdelin.laguddydoresfullalbum.extra.ONLY_IF_CHANGED", true));
        unbindService(cacheServiceConnection);

        if (serviceBound || serviceBinding) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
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

        // Dropped so that the views are looked up again; clearing seekBar also ends the
        // progressUpdater loop.
        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    /**
     * Cancels a running track info fetch and forgets its item.
     */
    @Override
    protected void onDestroy() {
		if (pendingTask != null) {
			pendingTask.cancel(true);
			pendingTask = null;
		}
    	pendingItem = null;
        audioService = null;
        broadcastManager.unregisterReceiver(audioCacheServiceReceiver);
        super.onDestroy();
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

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
    	retainingConfig = true;
    	return super.onRetainCustomNonConfigurationInstance();
    }

    private static final String KEY_TRACK_INFO_SHOWING = "ShowingTrackInfo";
    private static final String KEY_TRACK_INFO_GETTING_ITEM = "GettingTrackInfo";
    private static final String KEY_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String KEY_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String KEY_STATUS_TEXT = "StatusText";
    private static final String KEY_TRACK_INFO_SCROLLY = "TrackInfoScrollY";
    private static final String KEY_LAST_BAD_HTML = "LastBad7Html";
    private static final String KEY_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String KEY_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String KEY_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
    	super.onSaveInstanceState(savedInstanceState);
    	// Saved only while a fetch is running, so its presence on restore marks an interrupted
    	// fetch.
    	if (pendingItem != null) {
    		savedInstanceState.putParcelable(KEY_TRACK_INFO_GETTING_ITEM, pendingItem);
    	}
    	savedInstanceState.putString(KEY_LAST_BAD_HTML, lastBadHtml);
    	savedInstanceState.putBoolean(KEY_TRACK_INFO_SHOWING, showingTrackInfo);
		// The scroll offset is read from the live dialog only while it is showing. Otherwise the
		// key is absent and restore uses 0.
		if ((showingTrackInfo) && (trackInfoView != null)) {
			View sv = trackInfoView.findViewById(R.id.scrollview);
			if (sv != null) {
				trackInfoScrollY = sv.getScrollY();
				savedInstanceState.putInt(KEY_TRACK_INFO_SCROLLY, trackInfoScrollY);
			}
		}
    	savedInstanceState.putString(KEY_TRACK_INFO_TITLE, trackInfoTitle);
    	savedInstanceState.putString(KEY_TRACK_INFO_ALBUM, trackInfoAlbum);
    	savedInstanceState.putString(KEY_TRACK_INFO_ARTIST, trackInfoArtist);
    	savedInstanceState.putString(KEY_TRACK_INFO_YEAR, trackInfoYear);
    	savedInstanceState.putString(KEY_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
    	savedInstanceState.putString(KEY_TRACK_INFO_DESCRIPTION, trackInfoDescription);

    	savedInstanceState.putBoolean(KEY_START_PROGRESS_WHEN_ACTION_READY, startProgressWhenReady);
		savedInstanceState.putBoolean(KEY_NEED_REFRESH_ACTION, needRefreshAction);

		savedInstanceState.putBoolean(KEY_PLAYLIST_IS_EXPANDABLE, playlistExpandable);

		savedInstanceState.putString(KEY_STATUS_TEXT, statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
    	super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Asks the playlist manager to rebuild the list from the resource arrays. The list settings
     * travel through the static setCurrentPlaylist before the service starts. The result arrives
     * as a PLAYLIST_EXPANDED or ERROR broadcast.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.ixdelin.laguddydoresfullalbum.Audio578930.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio578930_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio578930/playlist_1019090_823661_578930";
        expander.storageMode = Playlist.StorageMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.activityClassName = this.getClass().getName();
        Audio578930_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.ixdelin.laguddydoresfullalbum.PlaylistManager.extra.FILES_RES_ID", R.array.Audio578930_track_files);
        intent.putExtra("com.ixdelin.laguddydoresfullalbum.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio578930_track_titles);
        intent.putExtra("com.ixdelin.laguddydoresfullalbum.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio578930_track_descriptions);
        intent.putExtra("com.ixdelin.laguddydoresfullalbum.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio578930_track_types);
        intent.putExtra("com.ixdelin.laguddydoresfullalbum.PlaylistManager.extra.FILENAME", "Audio578930_playlist.json");
        // The manager saves the expanded list itself, so the PLAYLIST_EXPANDED branch does not
        // call savePlaylist.
        intent.putExtra("com.ixdelin.laguddydoresfullalbum.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        startRefreshAnimation();
    }

    /**
     * Creates the adapter once and afterwards only swaps its playlist. The list scrolls back to
     * the saved listIndex every time. It then consumes a pending auto-play or sync request, if the
     * service is bound and a playlist exists.
     */
    private void refreshPlaylistView() {
		startCacheSync();
		if (recyclerView == null) {
			return;
		}

		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio578930));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int savedListIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(savedListIndex);
			}
		}

		if ((playlist == null) || (audioService == null)) {
			return;
		}
		if (autoPlayTrack >= 0) {
			boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
			// A track is started only when the service is stopped or paused on another playlist. A
			// playing track, or one paused in this playlist, is not restarted.
			if ((audioService.isStopped() == true) || ((audioService.isPaused() == true) && (isCurrentPlaylist == false))) {
				playTrack(autoPlayTrack);
			}
			// Cleared even when nothing was started, so the request from the intent runs at most
			// once.
			autoPlayTrack = -1;
		} else if (needsPlaylistSync == true) {
			boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
			if ((audioService.isStopped() == true) || ((audioService.isPaused() == true) && (isCurrentPlaylist == false))) {
				playTrack(0);
			}
		} else {
			// needsPlaylistSync is cleared only after one of the two branches above has run.
			return;
		}
		needsPlaylistSync = false;
    }

    @Override
    public final void onItemClick(int adapterPosition) {
        if ((adapterPosition < 0)) {
            return;
        }
		playTrack(adapterPosition);
		String eventName = getEventName();
		String name = getActivityTitleForAnalytics();
    }

    /**
     * Moves the local index first, then starts the play action for the position. Nothing is
     * started when the adapter has no item there or no service is bound, though the index has
     * already moved.
     */
    private void playTrack(int position) {
    	if (playlist != null) {
	    	playlist.setCurrentIndex(position);
    	}
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem selected = null;
        if (adapter != null) {
        	selected = adapter.getItem(position);
        }
		if (selected == null) {
			return;
		}
		if (audioService == null) {
			return;
		}
        audioService.setPlaylist(playlist);
        audioService.resumePosition = 0;
        audioService.setKeepPosition(false);
        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
		intent.putExtra("com.ixdelin.laguddydoresfullalbum.extra.TRACK_INDEX", position);
        this.startService(intent);
        // Dropping the cached view makes the next updatePlaybackUi call reload the title from the
        // service.
        trackTitleView = null;
        // When not bound, the UI update is left to onServiceConnected.
        if (serviceBound == false) {
            serviceBinding = true;
            bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
        } else {
			updatePlaybackUi();
        }
    }

    /**
     * Applies the mode to the service, the local list and the indicator, then stores it; commit
     * writes synchronously. A null or empty message shows no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
        	audioService.setRepeatMode(mode);
        }
    	if (playlist != null) {
    		playlist.repeatMode = mode;
    	}
        updateRepeatIndicator(mode);
        SharedPreferences prefs = this.getAppPreferences();
		if (prefs != null) {
			SharedPreferences.Editor prefEditor = prefs.edit();
			if (prefEditor != null) {
				prefEditor.putString(KEY_REPEAT_MODE, mode.name());
				prefEditor.commit();
			}
		}

        if ((message != null) && (message.length() > 0)) {
        	showToast(message);
        }
    }

    /**
     * Applies the shuffle mode to the local list, then to the list the service holds, then stores
     * it.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
    	if (playlist != null) {
    		playlist.shuffleMode = mode;
    		if (mode == Playlist.ShuffleMode.SHUFFLE) {
    			playlist.shuffle();
    		}
    	}
    	Playlist servicePlaylist = null;
    	if (audioService != null) {
    		servicePlaylist = audioService.getPlaylist();
    	}
    	if (servicePlaylist != null) {
    		servicePlaylist.shuffleMode = mode;
    		if (mode == Playlist.ShuffleMode.SHUFFLE) {
    			// The service list is shuffled only when its order still differs from the local
    			// one after the local shuffle. When both already share one order it is not
    			// shuffled a second time.
    			if ((playlist == null) || (servicePlaylist.hasSameOrder(playlist) == false)) {
    				servicePlaylist.shuffle();
    			}
    		}
    	}
        updateShuffleIndicator(mode);
        SharedPreferences prefs = this.getAppPreferences();
		if (prefs != null) {
			SharedPreferences.Editor prefEditor = prefs.edit();
			if (prefEditor != null) {
				prefEditor.putString(KEY_PLAYLIST_MODE, mode.name());
				prefEditor.commit();
			}
		}

        if ((message != null) && (message.length() > 0)) {
        	showToast(message);
        }
    }

    /**
     * Preferences take precedence. When preferences are available, valueOf either returns a mode
     * or throws on an unknown stored name, so the playlist and service fallbacks apply only
     * without preferences. The default is OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
		SharedPreferences prefs = this.getAppPreferences();
		Playlist.RepeatMode mode = null;
		if (prefs != null) {
			mode = Playlist.RepeatMode.valueOf(prefs.getString(KEY_REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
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
     * Same rules as getRepeatMode, with SEQUENTIAL as the default.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences prefs = this.getAppPreferences();
        Playlist.ShuffleMode mode = null;
		if (prefs != null) {
			mode = Playlist.ShuffleMode.valueOf(prefs.getString(KEY_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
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

    /**
     * This is one named file, unlike getPreferences, which is private to this activity class.
     * Repeat and shuffle modes are stored here.
     */
    private SharedPreferences getAppPreferences() {
    	return this.getSharedPreferences("com.ixdelin.laguddydoresfullalbum.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Stores the first fully visible row, or 0 when no row is fully visible, along with the
     * playlist's player state and current index.
     */
    private void savePlaylistPosition() {
    	if (layoutManager == null) {
    		return;
    	}
		int firstVisibleChild = layoutManager.findFirstCompletelyVisibleItemPosition();
		if (firstVisibleChild == -1) {
			firstVisibleChild = 0;
		}

		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs == null) {
			return;
		}
		SharedPreferences.Editor prefEditor = prefs.edit();
		if (prefEditor == null) {
			return;
		}
		prefEditor.putInt("listIndex", firstVisibleChild);
		if (playlist != null) {
			prefEditor.putString("playerState", playlist.playerState.name());
			prefEditor.putInt("currentTrack", playlist.getCurrentIndex());
		}
		prefEditor.commit();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	boolean retval = false;
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Show share in the action bar.
		if (showShareAction == true) {
			MenuItem menuItem = menu.findItem(R.id.share);
			if (menuItem != null) {
				menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (menuItem != null) {
					menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

					menuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// The refresh action exists only for expandable lists. A spinner that was requested before
		// the menu existed starts now.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				startRefreshAnimation();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
    	retval = super.onCreateOptionsMenu(inflater, menu, retval);

        return retval;
    }

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
		if (menuItem != null) {
			SubMenu shuffleSubMenu = menuItem.getSubMenu();
			if (shuffleSubMenu != null) {
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				int menuItemId = R.id.shuffle_mode_on;
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
					menuItemId = R.id.shuffle_mode_off;
				} else {
					menuItemId = R.id.shuffle_mode_on;
				}
				menuItem = shuffleSubMenu.findItem(menuItemId);
				if (menuItem != null) {
					menuItem.setChecked(true);
				}
			}
		}
		menuItem = menu.findItem(R.id.repeat_mode);
		if (menuItem != null) {
			SubMenu repeatSubMenu = menuItem.getSubMenu();
			if (repeatSubMenu != null) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int menuItemId = R.id.repeat_mode_off;
				switch (repeatMode) {
					case ONE_TRACK:
						menuItemId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						menuItemId = R.id.repeat_mode_all;
						break;
					case OFF:
					default:
						menuItemId = R.id.repeat_mode_off;
						break;
				}
				menuItem = repeatSubMenu.findItem(menuItemId);
				if (menuItem != null) {
					menuItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

    /**
     * Repeat items are consumed only when a playlist is loaded. Shuffle items are applied and then
     * still passed to super.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
		boolean consumed = false;
		switch (item.getItemId()) {
			case R.id.goto_current_track: {
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				consumed = true;
				break;
			}
			case R.id.refresh: {
				savePlaylistPosition();
				expandPlaylist();

				String eventName = getEventName();
				String name = getActivityTitleForAnalytics();
				consumed = true;
				break;
			}
			case R.id.repeat_mode_off: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					consumed = true;
				}
				break;
			}
			case R.id.repeat_mode_single: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					consumed = true;
				}
				break;
			}
			case R.id.repeat_mode_all: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					consumed = true;
				}
				break;
			}
			case R.id.shuffle_mode_on: {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			}
			case R.id.shuffle_mode_off: {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			}
			case R.id.share: {
				// Start an intent to share what is playing
				String shareText = "";
				// Share text prefers the service's now-playing text and, where the item allows,
				// its uri. The no-track text is never shared.
				if ((audioService != null) && (audioService.isTrackLoaded() == true)) {
					String desc = audioService.getNowPlayingText();
					if ((desc != null) && (desc.length() > 0) && (desc.equals(getString(R.string.no_track)) == false)) {
						shareText = getString(R.string.listening_to, desc);
					}
					AudioItem selected = audioService.getCurrentItem();
					if ((selected != null) && (selected.sharesUri() == true)) {
						if (shareText.length() > 0) {
							shareText += " ";
						}
						shareText += selected.uri;
					}
				} else if (playlist != null) {
					if (playlist.getCurrentIndex() != -1) {
						shareText = describeNowPlaying(playlist.getCurrentItem());
					}
				}
				// Falls back to the app title when nothing else produced any text.
				if (shareText.length() == 0) {
					shareText = getString(R.string.listening_to, AppInfo.getAppName(this, themeColorIndex));
				}
				Intent intent = new Intent(android.content.Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
				startActivity(intent);
				consumed = true;
				break;
			}
			case R.id.stop: {
				if (audioService != null) {
					this.startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				consumed = true;
				break;
			}
			default: {
				break;
			}
		}
        return consumed || super.onOptionsItemSelected(item);
    }

    private boolean isPlayingThisPlaylist() {
		if ((playlist == null) || (audioService == null)) {
			return false;
		}
		return playlist.isSamePlaylist(audioService.getPlaylist());
	}

    /**
     * Each entry's item id is the playlist position, and its group says which action it is.
     * onContextItemSelected depends on that pairing, so group ids must stay distinct.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int itemPosition) {
		if ((playlist != null) && (playlist.isValidIndex(itemPosition))) {
			AudioItem audioItem = playlist.getItem(itemPosition);
			if (audioItem != null) {
				menu.setHeaderTitle(audioItem.title);

				// Option to view track info
				menu.add(GROUP_TRACK_INFO, itemPosition, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// The ringtone entry appears only on devices with a phone radio.
			if (ringtoneEnabled && isPhoneCapable()) {
				menu.add(GROUP_RINGTONE, itemPosition, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled) {
				menu.add(GROUP_NOTIFICATION, itemPosition, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				menu.add(GROUP_ALARM, itemPosition, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(GROUP_SHARE, itemPosition, 0, R.string.audio_context_menu_share);
			}
		}
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemPosition = item.getItemId();
        // An item id of -1 carries no position and is passed to super.
        if (itemPosition == -1) {
        	return super.onContextItemSelected(item);
        }
    	int groupId = item.getGroupId();
    	switch (groupId) {
    		case GROUP_TRACK_INFO: {
    			if (playlist == null) {
    				break;
    			}
    			AudioItem audioItem = playlist.getItem(itemPosition);
    			if (audioItem != null) {
    				pendingItem = audioItem;
    				showDialog(DIALOG_GETTING_TRACK_INFO);
    			}
    			break;
    		}
    		case GROUP_RINGTONE: {
    			if (ringtoneEnabled == false)
				{ break; }
				// On API 23 and later, the write-settings permission is obtained first, then the
				// storage permission, and then the sound is set.
				if (canWriteSettings()) {
					requestStoragePermission(REQUEST_WRITE_PERMISSION_RINGTONE, itemPosition);
				} else {
					requestWriteSettingsPermission(REQUEST_WRITE_PERMISSION_RINGTONE, itemPosition);
				}
    			break;
    		}
    		case GROUP_NOTIFICATION: {
    			if (notificationEnabled == false)
				{ break; }
				if (canWriteSettings()) {
					requestStoragePermission(REQUEST_WRITE_PERMISSION_NOTIFICATION, itemPosition);
				} else {
					requestWriteSettingsPermission(REQUEST_WRITE_PERMISSION_NOTIFICATION, itemPosition);
				}
    			break;
    		}
    		case GROUP_ALARM: {
    			if (alarmEnabled == false)
				{ break; }
				if (canWriteSettings()) {
					requestStoragePermission(REQUEST_WRITE_PERMISSION_ALARM, itemPosition);
				} else {
					requestWriteSettingsPermission(REQUEST_WRITE_PERMISSION_ALARM, itemPosition);
				}
    			break;
    		}
    		case GROUP_SHARE: {
    			if (shareEnabled == false)
				{ break; }
				Intent intent = null;
				if (playlist != null) {
					AudioItem selectedItem = playlist.getItem(itemPosition);
					if (selectedItem != null) {
						String shareText = describeNowPlaying(selectedItem);
						if (shareText.length() == 0) {
							shareText = getString(R.string.listening_to, AppInfo.getAppName(this, themeColorIndex));
						}
						intent = new Intent(android.content.Intent.ACTION_SEND);
						intent.setType("text/plain");
						intent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
					} else {
						Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				if (intent != null) {
					startActivity(intent);
				}
    			break;
    		}
			case GROUP_DOWNLOAD_AND_PLAY: {
				if (playlist == null) {
					break;
				}
				AudioItem selected = playlist.getItem(itemPosition);
				// Only remote, non-live items can be downloaded.
				if ((selected == null) || (selected.isRemote() == false)) {
					break;
				}
				if (selected.type.isLive() == true) {
					break;
				}

				Intent downloadIntent;

				// With flag 0, a PendingIntent whose intent matches an earlier one (extras are not
				// compared) and has the same request code is returned unchanged. Every download
				// therefore gets a fresh request code so it keeps its own TRACK_INDEX and title.
				int requestCode = NotificationIds.nextId();

				Playlist currentPlaylist = playlist;
				String trackTitle = selected.title;
				Intent playIntent = new Intent("com.ixdelin.laguddydoresfullalbum.audio.action.PLAY", null, this, AudioService.class);
				playIntent.putExtra("com.ixdelin.laguddydoresfullalbum.extra.TRACK_INDEX", itemPosition);
				playIntent.putExtra("com.ixdelin.laguddydoresfullalbum.extra.PLAYER_TYPE", 0);

				if (currentPlaylist != null) {
					playIntent.putExtra("com.ixdelin.laguddydoresfullalbum.extra.PLAYLIST_ID", currentPlaylist.id);
				}
				playIntent.putExtra("com.ixdelin.laguddydoresfullalbum.extra.PLAYLIST_MANAGER_PREFIX", Audio578930_PlaylistManager.getActionPrefix());

				if ((trackTitle != null) && (trackTitle.isEmpty() == false)) {
					playIntent.putExtra("com.ixdelin.laguddydoresfullalbum.extra.TITLE", trackTitle);
				}
				Intent loadIntent = Audio578930_PlaylistManager.createLoadIntent(this, "Audio578930_playlist.json");
				// This one also gets its own fresh request code, so it is not merged with the play
				// intent or with an earlier load intent.
				playIntent.putExtra("com.ixdelin.laguddydoresfullalbum.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, NotificationIds.nextId(), loadIntent, 0));
				PendingIntent autoPlay = PendingIntent.getService(this, requestCode, playIntent, 0);
				if (autoPlay != null) {
					// A bound cache service is called directly. Otherwise the same request goes
					// out as a DOWNLOAD intent carrying the autoplay PendingIntent.
					if (cacheService != null) {
						cacheService.startDownload(selected.uri, false, true, autoPlay);
					} else {
						downloadIntent = new Intent("com.ixdelin.laguddydoresfullalbum.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
						downloadIntent.putExtra("com.ixdelin.laguddydoresfullalbum.extra.FROM_URI", selected.uri);
						downloadIntent.putExtra("com.ixdelin.laguddydoresfullalbum.extra.AUTOPLAY", true);
						downloadIntent.putExtra("com.ixdelin.laguddydoresfullalbum.extra.AUTOPLAY_INTENT", autoPlay);
						this.startService(downloadIntent);
					}

					String eventName = getEventName();
					String name = getActivityTitleForAnalytics();
				} else {
					Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
				}
				break;
			}
			case GROUP_DOWNLOAD: {
				if (playlist != null) {
					AudioItem selected = playlist.getItem(itemPosition);
					if (selected == null) {
						break;
					}
					if (selected.isRemote() == false) {
						break;
					}
					if (selected.type.isLive() == true) {
						break;
					}
					if (cacheService != null) {
						cacheService.queueDownload(selected.uri);
					} else {
						Intent downloadIntent = new Intent("com.ixdelin.laguddydoresfullalbum.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
						downloadIntent.putExtra("com.ixdelin.laguddydoresfullalbum.extra.FROM_URI", selected.uri);
						downloadIntent.putExtra("com.ixdelin.laguddydoresfullalbum.extra.AUTOPLAY", false);
						startService(downloadIntent);
					}
				}
				break;
			}
			case GROUP_CANCEL_DOWNLOAD: {
				if ((playlist != null) && (cacheService != null)) {
					AudioItem selected = playlist.getItem(itemPosition);
					if (selected != null) {
						cacheService.cancelDownload(selected.uri);
					}
				}
				break;
			}
			case GROUP_PLAY: {
				playTrack(itemPosition);

				String eventName = getEventName();
				String name = getActivityTitleForAnalytics();
				break;
			}
			case GROUP_PLAY_ALTERNATE: {
				playTrack(itemPosition);

				String eventName = getEventName();
				String name = getActivityTitleForAnalytics();
				break;
			}
			case GROUP_PAUSE: {
				if (audioService == null) {
					break;
				}
				// Pause and stop act only on the current item of the playlist the service holds.
				if ((playlist == null) || (playlist.isSamePlaylist(audioService.getPlaylist()) == false) || (playlist.isCurrentIndex(itemPosition) == false)) {
					break;
				}
				audioService.resumePosition = 0;
				audioService.setKeepPosition(false);
				this.startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				break;
			}
			case GROUP_STOP: {
				if (audioService == null) {
					break;
				}
				if ((playlist == null) || (playlist.isSamePlaylist(audioService.getPlaylist()) == false) || (playlist.isCurrentIndex(itemPosition) == false)) {
					break;
				}
				audioService.resumePosition = 0;
				audioService.setKeepPosition(false);
				this.startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				break;
			}
			case GROUP_RESET_POSITION: {
				if (audioService == null) {
					break;
				}
				boolean updateNow = false;
				if (playlist != null) {
					// For the current item, the player also seeks to 0. For other items, only the
					// stored cache position is reset, which needs a bound cache service.
					if ((playlist.isSamePlaylist(audioService.getPlaylist()) == true) && (playlist.isCurrentIndex(itemPosition) == true)) {
						audioService.resumePosition = 0;
						audioService.setKeepPosition(false);
						audioService.seekTo(0);
						if (cacheService != null) {
							cacheService.setItemProgress(playlist.getUri(itemPosition), 0);
						}
						updateNow = true;
					} else if (cacheService != null) {
						cacheService.setItemProgress(playlist.getUri(itemPosition), 0);
						updateNow = true;
					}
					if (updateNow == true) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			}
			case GROUP_DELETE_DOWNLOAD: {
				if (playlist != null) {
					AudioItem cacheRemoveItem = playlist.getItem(itemPosition);
					if (cacheRemoveItem != null) {
						Intent cacheRemoveIntent;
						if (cacheService != null) {
							cacheService.deleteCachedFile(cacheRemoveItem.uri);
						} else {
							cacheRemoveIntent = new Intent("com.ixdelin.laguddydoresfullalbum.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							cacheRemoveIntent.putExtra("com.ixdelin.laguddydoresfullalbum.extra.FROM_URI", cacheRemoveItem.uri);
							startService(cacheRemoveIntent);
						}
					}
				}
				break;
			}
			default: {
				return super.onContextItemSelected(item);
    		}
    	}
        return true;
    }

	private boolean isPhoneCapable() {
		// A device without a phone radio cannot use ringtones.
		TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
		// A missing telephony service counts as phone capable.
		return (telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

    /**
     * Keeps the request code and row in the pending fields so the permission callbacks can finish
     * the action. If permission is already granted, the sound is set at once and the pending
     * fields are cleared.
     */
    private void requestStoragePermission(int requestCode, int index) {
		pendingRequestCode = requestCode;
		pendingRequestIndex = index;
		// Permission has not been granted.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// Provide an additional rationale to the user. This would happen if the user denied the
			// request previously, but didn't check the "Don't ask again" checkbox.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// Display a dialog with rationale.
				showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch(which) {
							case DialogInterface.BUTTON_POSITIVE:
								// Request the permission
								ActivityCompat.requestPermissions(Audio578930.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
								break;
							default:
								pendingRequestCode = -1;
								pendingRequestIndex = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingRequestIndex = -1;
					}
				});
			} else {
				// Request the permission. The result will be received in onRequestPermissionsResult().
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
			}
		} else {
			// Permission already granted. Enable the action.
			switch (requestCode) {
				case REQUEST_WRITE_PERMISSION_RINGTONE:
					setAsSound(index, RingtoneManager.TYPE_RINGTONE);
					break;
				case REQUEST_WRITE_PERMISSION_NOTIFICATION:
					setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case REQUEST_WRITE_PERMISSION_ALARM:
					setAsSound(index, RingtoneManager.TYPE_ALARM);
					break;
			}
			pendingRequestCode = -1;
			pendingRequestIndex = -1;
		}
	}

	/**
	 * The positive and negative buttons share one listener, which tells them apart by its which
	 * argument.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this)
			.setMessage(message);
		dialogBuilder.setPositiveButton(android.R.string.ok, listener);
		dialogBuilder.setNegativeButton(android.R.string.cancel, listener);
		dialogBuilder.setOnCancelListener(cancelListener);
		AlertDialog dialog = dialogBuilder.create();
		dialog.show();
	}

	/**
	 * Uses the pendingRequestIndex saved before the request. The pending fields are cleared for
	 * every code, including codes handed to super.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case REQUEST_WRITE_PERMISSION_RINGTONE:
				// If request is cancelled, the result arrays are empty.
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setAsSound(pendingRequestIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case REQUEST_WRITE_PERMISSION_NOTIFICATION:
				// If request is cancelled, the result arrays are empty.
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setAsSound(pendingRequestIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case REQUEST_WRITE_PERMISSION_ALARM:
				// If request is cancelled, the result arrays are empty.
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setAsSound(pendingRequestIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default: super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
		pendingRequestCode = -1;
		pendingRequestIndex = -1;
	}

	private void requestWriteSettingsPermission(final int requestCode, final int index) {
		pendingRequestCode = requestCode;
		pendingRequestIndex = index;
		showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch(which) {
					case DialogInterface.BUTTON_POSITIVE:
						// Open the system screen that grants the permission
						Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
						// The package uri opens this app's own entry on the write-settings screen.
						intent.setData(Uri.parse("package:com.ixdelin.laguddydoresfullalbum"));
						// Request code 50 must match the case in onActivityResult.
						startActivityForResult(intent, 50);
						break;
					default:
						pendingRequestCode = -1;
						pendingRequestIndex = -1;
						break;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingRequestCode = -1;
				pendingRequestIndex = -1;
			}
		});
	}

	private boolean canWriteSettings() {
		boolean retval = false;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			retval = Settings.System.canWrite(this);
		} else {
			retval = true; // settings can always be written before API 23
		}
		return retval;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	switch (requestCode) {
    		case 50:
				// The result code is not used; the permission is checked again directly.
				if (canWriteSettings()) {
					if ((pendingRequestCode != -1) && (pendingRequestIndex != -1)) {
						// Continue with the storage permission request.
						requestStoragePermission(pendingRequestCode, pendingRequestIndex);
					}
				} else {
					pendingRequestCode = -1;
					pendingRequestIndex = -1;
				}
    			break;
    		default: break;
    	}
		super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * trackInfoView is kept so that onPrepareDialog and onSaveInstanceState can reach its fields.
     * Dismissing the dialog either way clears showingTrackInfo.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
    	Dialog dialog;
    	switch (id) {
    		case DIALOG_TRACK_INFO:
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
    		case DIALOG_GETTING_TRACK_INFO: {
    			ProgressDialog progressDialog = new ProgressDialog(this);
    			dialog = progressDialog;
    			progressDialog.setMessage(getString(R.string.getting_track_info));
    			progressDialog.setIndeterminate(true);
    			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
    				@Override
    				public void onCancel(DialogInterface dialogInterface) {
    					// Cancelling stops the fetch and forgets the item, so a later recreation
    					// does not start it again.
    					if (pendingTask != null) {
    						pendingTask.cancel(true);
    						pendingTask = null;
    						pendingItem = null;
    						removeDialog(DIALOG_GETTING_TRACK_INFO);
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

    /**
     * A null or empty value hides the heading, separator line and text together; otherwise all
     * three are shown.
     */
    private void setTrackInfoField(int headingId, int lineId, int textId, String value) {
    	View heading = trackInfoView.findViewById(headingId);
    	View line = trackInfoView.findViewById(lineId);
    	TextView text = (TextView) trackInfoView.findViewById(textId);
    	if ((value != null) && (value.length() > 0)) {
    		if (heading != null) {
    			heading.setVisibility(View.VISIBLE);
    		}
    		if (line != null) {
    			line.setVisibility(View.VISIBLE);
    		}
    		if (text != null) {
    			text.setText(value);
    			text.setVisibility(View.VISIBLE);
    		}
    	} else {
    		if (heading != null) {
    			heading.setVisibility(View.GONE);
    		}
    		if (line != null) {
    			line.setVisibility(View.GONE);
    		}
    		if (text != null) {
    			text.setVisibility(View.GONE);
    		}
    	}
    }

    /**
     * Runs before each showDialog, and again when managed dialogs are shown again after
     * recreation. For the track info dialog it fills the fields from the trackInfo values. For the
     * progress dialog it starts the fetch for pendingItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
    	super.onPrepareDialog(id, dialog);
    	if (id == DIALOG_TRACK_INFO) {
    		if ((showingTrackInfo) && (trackInfoView != null)) {
    			TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
    			if (titleText != null) {
    				if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
    					titleText.setText(trackInfoTitle);
    				} else {
    					titleText.setText(getString(R.string.track_has_no_title));
    				}
    			}
    			setTrackInfoField(R.id.artist_heading, R.id.artist_line, R.id.artist_text, trackInfoArtist);
    			setTrackInfoField(R.id.album_heading, R.id.album_line, R.id.album_text, trackInfoAlbum);
    			setTrackInfoField(R.id.year_heading, R.id.year_line, R.id.year_text, trackInfoYear);
    			setTrackInfoField(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, trackInfoShoutcast);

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
    					// Restore the saved scroll position once the text is laid out
    					final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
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
    	} else if (id == DIALOG_GETTING_TRACK_INFO) {
    		AudioItem item = this.pendingItem;
    		// With no fetch to run, the progress dialog is removed by a posted runnable, which
    		// runs after this method has returned.
    		if (item == null) {
    			if (handler != null) {
    				handler.post(new Audio578930ErrorRunnable(this));
    			}
    			return;
    		}
    		if (item.type.isLive()) {
    			// A live stream is queried only when its uri differs from lastBadHtml. For that
    			// uri the dialog opens at once with the title and description alone.
    			if (isNewHtml(item.uri)) {
    				this.pendingItem = item;
    				ShoutcastInfoTask shoutcastTask = new ShoutcastInfoTask(new Audio578930AudioListener(this, item));
    				pendingTask = shoutcastTask;
    				shoutcastTask.execute(new String[]{item.uri});
    				return;
    			}
    			showTrackInfoDialog(item, AudioResult.empty());
    			return;
    		}
    		this.pendingItem = item;
    		Audio578930TrackInfoListener callback = new Audio578930TrackInfoListener(this, item);
    		if (item.isAsset()) {
    			LocalInfoTask assetTask = new LocalInfoTask(callback);
    			pendingTask = assetTask;
    			try {
    				String uri = item.uri;
    				// After recreation an expandable list may still be loading; the uri is then
    				// used alone.
    				String folder = (playlist != null) ? playlist.audioFolder : null;
    				// For example, folder "music" and uri "a.mp3" give "music/a.mp3"; a null or
    				// empty folder leaves "a.mp3".
    				String path = ((folder != null) && !"".equals(folder)) ? folder + "/" + uri : uri;
    				assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
    			} catch (IOException e) {
    				// An asset that cannot be opened still opens the dialog, showing the item's
    				// title and description but no tags.
    				e.printStackTrace();
    				pendingTask = null;
    				this.pendingItem = null;
    				if (handler != null) {
    					handler.post(new Audio578930ReloadRunnable(this, item));
    				}
    			}
    			return;
    		}
    		RemoteInfoTask streamTask = new RemoteInfoTask(callback);
    		pendingTask = streamTask;
    		streamTask.execute(new String[]{item.uri});
    	}
    }

    /**
     * Checks run in this order: external storage mounted, playlist present, valid index, not a
     * live stream, and a phone radio for ringtones. Each failure shows its own toast.
     * SetRingtoneService does the actual work.
     */
    private void setAsSound(int index, int setFlag) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) == false) {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeLabel(setFlag)),
				Toast.LENGTH_LONG).show();
			return;
		}

		if (playlist == null) {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}

		AudioItem item = null;
		if (playlist.isValidIndex(index) == true) {
			item = playlist.getItem(index);
		}
		if (item == null) {
			Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			return;
		}

		if (item.type.isLive() == true) {
			Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeLabel(setFlag)),
				Toast.LENGTH_LONG).show();
			return;
		}

		if ((isPhoneCapable() == false) && (setFlag == RingtoneManager.TYPE_RINGTONE)) {
			Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
				Toast.LENGTH_LONG).show();
			return;
		}

		Intent intent = new Intent(this, SetRingtoneService.class);
		intent.putExtra("com.ixdelin.laguddydoresfullalbum.SetRingtoneService.AUDIO_ITEM", item);
		intent.putExtra("com.ixdelin.laguddydoresfullalbum.SetRingtoneService.AUDIO_FOLDER", playlist.audioFolder);
		intent.putExtra("com.ixdelin.laguddydoresfullalbum.SetRingtoneService.RINGTONE_TYPE", setFlag);
		startService(intent);

	}

	/**
	 * Only the three RingtoneManager types are accepted; any other value throws
	 * IllegalArgumentException.
	 */
	private String getRingtoneTypeLabel(int setFlag) {
    	String retval = null;
    	switch (setFlag) {
			case RingtoneManager.TYPE_RINGTONE:
				retval = getString(R.string.ringtone);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				retval = getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_ALARM:
				retval = getString(R.string.alarm_sound);
				break;
    		default: throw new IllegalArgumentException("Invalid type: " + setFlag);
    	}
    	return retval;
	}

    /**
     * Return a String describing the specified item, suitable for sharing in another app.
     */
	private String describeNowPlaying(AudioItem audioItem) {
		// For example, title "Song", artist "A", album "B" and year "1999" give "Song (A, B,
		// 1999)", while title and year alone give "Song (1999)". Without a title, the uri alone is
		// used. The result is always wrapped in listening_to, even for a null item.
		String preferredTitle = "";
		if (audioItem != null) {
    		String audioItemTitle = audioItem.title;
    		if ((audioItemTitle != null) && (audioItemTitle.length() > 0)) {
	    		String artistTitle = audioItem.artist;
	    		String albumTitle = audioItem.album;
	    		String year = audioItem.year;
	    		boolean hasDetail = false;
	    		if (((artistTitle != null) && (artistTitle.length() > 0))) {
	    			hasDetail = true;
	    		}
	    		if (((albumTitle != null) && (albumTitle.length() > 0))) {
	    			hasDetail = true;
	    		}
	    		if (((year != null) && (year.length() > 0))) {
	    			hasDetail = true;
	    		}
	    		preferredTitle = audioItemTitle;
	    		if (hasDetail == true) {
	    			preferredTitle += " (";
	    			if ((artistTitle != null) && (artistTitle.length() > 0)) {
	    				preferredTitle += artistTitle;
	    				if ((albumTitle != null) && (albumTitle.length() > 0)) {
	    					preferredTitle += ", " + albumTitle;
	    					if ((year != null) && (year.length() > 0)) {
	    						preferredTitle += ", " + year;
	    					}
	    				} else {
	    					if ((year != null) && (year.length() > 0)) {
	    						preferredTitle += ", " + year;
	    					}
	    				}
	    			} else {
	    				if ((albumTitle != null) && (albumTitle.length() > 0)) {
	    					preferredTitle += albumTitle;
	    					if ((year != null) && (year.length() > 0)) {
	    						preferredTitle += ", " + year;
	    					}
	    				} else {
	    					if ((year != null) && (year.length() > 0)) {
	    						preferredTitle += year;
	    					}
	    				}
	    			}
	    			preferredTitle += ")";
	    		}
        		// The uri is added only when the item allows sharing it.
        		if (audioItem.sharesUri() == true) {
        			if (preferredTitle.length() > 0) {
        				preferredTitle += " ";
        			}
	        		preferredTitle += audioItem.uri;
	    		}
    		} else {
        		String audioItemUri = audioItem.uri;
	    		if ((audioItemUri != null) && (audioItemUri.length() > 0)) {
	    			preferredTitle = audioItem.uri;
	    		}
    		}
		}
		String retval = getString(R.string.listening_to, preferredTitle);
		return retval;
	}

    /**
     * Prev and next drive the service only when it plays this playlist. Otherwise they just move
     * the local index and redraw the list.
     */
    @Override
	public void onClick(View view) {
		if (view == null) {
			return;
		}
		String eventName;
		int viewId = view.getId();
		if (viewId == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.resumePosition = 0;

	            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				// Play starts from the playlist's current index, or from 0 when there is no
				// playlist.
				int position = (playlist != null) ? playlist.getCurrentIndex() : 0;
				intent.putExtra("com.ixdelin.laguddydoresfullalbum.extra.TRACK_INDEX", position);
				intent.putExtra("com.ixdelin.laguddydoresfullalbum.extra.PLAYER_TYPE", 0);
		        this.startService(intent);

				eventName = getEventName();
				String name = getActivityTitleForAnalytics();
			}
		} else if (viewId == R.id.pause) {
			if (audioService != null) {
	            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
		        this.startService(intent);
			}
		} else if (viewId == R.id.stop) {
			if (audioService != null) {
	            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
		        this.startService(intent);
			}
		} else if (viewId == R.id.prev) {
			if (this.isPlayingThisPlaylist()) {
	            Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
		        this.startService(intent);
			} else {
				if (playlist != null) {
					playlist.moveToPrevious();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
			            adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		} else if (viewId == R.id.next) {
			if (this.isPlayingThisPlaylist()) {
	            Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
		        this.startService(intent);
			} else {
				if (playlist != null) {
					playlist.moveToNext(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
			            adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		} else if (viewId == R.id.indicator_shuffle) {
			if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
					getString(R.string.audio_shuffle_is_on));
			} else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
					getString(R.string.audio_shuffle_is_off));
			}
		} else if (viewId == R.id.indicator_repeat) {
			Playlist.RepeatMode repeatMode = getRepeatMode();
			// Repeat cycles from OFF to ONE_TRACK to ALL_TRACKS, then back to OFF.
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
			}
		}
	}

	/**
	 * Without the menu item yet, the request is kept in startProgressWhenReady, and
	 * onCreateOptionsMenu starts it later.
	 */
	private void startRefreshAnimation() {
		if (this.refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			this.startProgressWhenReady = false;
		} else {
			this.startProgressWhenReady = true;
		}
	}

	/**
	 * Always clears the deferred request, even when there is no menu item.
	 */
	private void stopRefreshAnimation() {
		if (this.refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		this.startProgressWhenReady = false;
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	/**
	 * Looks up the seek bar again on each call, since onStop drops it. When the service is missing
	 * or plays another list, the controls are reset to an idle state.
	 */
	private void updatePlaybackUi() {
		seekBar = (SeekBar)this.findViewById(R.id.seekbar);
		if (seekBar == null) {
			return;
		}

		if ((audioService == null) || (isPlayingThisPlaylist() == false)) {
			seekBar.setEnabled(false);
			seekBar.setProgress(0);
			updatePlayPauseButtons(false);
			setCurrentTime("0:00");
			setTotalTime("0:00");
			setTrackTitle(this.getString(R.string.no_track));
			stopTitleBlink();
			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
			return;
		}
		seekBar.setEnabled(true);
		if (audioService.isTrackLoaded() == true) {
			// The maximum is set before the progress because ProgressBar clamps progress to the
			// current maximum. A position of 200000 ms against an old maximum of 100 would be cut
			// to 100.
			seekBar.setMax(audioService.getDuration());
			// The title is refreshed only when the view was dropped, when nothing has been shown
			// yet, or when it reads the no-track text. Onstop and playTrack drop the view. This
			// keeps an error or now-playing message from a broadcast from being overwritten on
			// every call.
			if ((trackTitleView == null) || (statusText == null) || (statusText.equals(getString(R.string.no_track)) == true)) {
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

			int duration = audioService.getDuration();
			if (duration != -1) {
				setTotalTime(TimeFormat.format(duration));
			} else {
				setTotalTime("0:00");
			}

			if (audioService.isPlaying()) {
				seekBar.postDelayed(progressUpdater, 1000);
			}
		} else {
			seekBar.setProgress(0);
		}

        // Only drags by the user seek, and only within this playlist; the time label follows the
        // drag either way.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
        	@Override
        	public void onProgressChanged(SeekBar seekBar, int progress,
        			boolean fromUser) {
        		if ((fromUser == true) && (audioService != null)) {
        			if (isPlayingThisPlaylist() == true) {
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
		updatePlayPauseButtons(audioService.isPlaying());
	}

	/**
	 * The manager answers with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which makes the
	 * receiver expand the list instead. A max age of 0 is passed while track info is being
	 * restored.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent intent = new Intent("com.ixdelin.laguddydoresfullalbum.Audio578930.PlaylistManager.action.LOAD", null, this, Audio578930_PlaylistManager.class);
		intent.putExtra("com.ixdelin.laguddydoresfullalbum.PlaylistManager.extra.FILENAME", "Audio578930_playlist.json");
		intent.putExtra("com.ixdelin.laguddydoresfullalbum.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		this.startService(intent);
	}

	/**
	 * The list is handed over through setCurrentPlaylist before the SAVE request starts.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.ixdelin.laguddydoresfullalbum.Audio578930.PlaylistManager.action.SAVE", null, this, Audio578930_PlaylistManager.class);
		intent.putExtra("com.ixdelin.laguddydoresfullalbum.PlaylistManager.extra.FILENAME", "Audio578930_playlist.json");
		Audio578930_PlaylistManager.setCurrentPlaylist(playlist);
		this.startService(intent);
	}

	/**
	 * The pause button shows only while playing and while the service holds this playlist. Exactly
	 * one of the two buttons is visible.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		boolean showPauseButton = (isPlaying == true) && (isPlayingThisPlaylist() == true);
		if (playButton == null) {
			playButton = (ImageButton)this.findViewById(R.id.play);
		}
		if (playButton != null) {
			if (showPauseButton == true) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)this.findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (showPauseButton == true) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Shuffle on keeps the current drawable and switches to the theme tint; shuffle off uses the
	 * accent tint.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
		ImageButton shuffleIndicator = (ImageButton)this.findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			switch (shuffleMode) {
				case SEQUENTIAL: {
					shuffleIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));

					shuffleIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				case SHUFFLE: {
					shuffleIndicator.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				default: {
					shuffleIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));

					shuffleIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				}
			}
		}
	}

	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		ImageView repeatIndicator = (ImageView)this.findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			switch(repeatMode) {
				case OFF: {
					repeatIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));

					repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				case ONE_TRACK: {
					repeatIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));

					repeatIndicator.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				case ALL_TRACKS: {
					repeatIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));

					repeatIndicator.setColorFilter(ThemeUtils.getAttributeColor(this, R.attr.colorPrimary));

					repeatIndicator.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				default: {
					repeatIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));

					repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				}
			}
		}
	}

	/**
	 * One Toast is reused, so quick taps replace its text instead of queuing new toasts.
	 */
	private void showToast(String message) {
		if ((message == null) || (message.length() <= 0)) {
			return;
		}
		if (this.toast == null) {
			this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
		}
		if (this.toast != null) {
			this.toast.setText(message);
			this.toast.show();
		}
	}

	private void setTotalTime(String value) {
		if (totalTimeView == null) {
			totalTimeView = (TextView)this.findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(value);
		}
	}

	private void setCurrentTime(String value) {
		if (currentTimeView == null) {
			currentTimeView = (TextView)this.findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(value);
		}
	}

	/**
	 * statusText is the value onSaveInstanceState stores and updatePlaybackUi compares with the
	 * no-track text.
	 */
	private void setTrackTitle(String value) {
		statusText = value;
		if (trackTitleView == null) {
			trackTitleView = (TextView)this.findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(value);
		}
	}

	/**
	 * Leaves the time visible whatever phase the blink stopped in. Does nothing before the view
	 * has been found.
	 */
	private void stopTitleBlink() {
		if ((blinkTimer == null) || (currentTimeView == null)) {
			return;
		}
		blinkTimer.stop();

		currentTimeView.setVisibility(View.VISIBLE);
	}

	/**
	 * Returns false while the cache service is unbound or the name is null or empty.
	 */
	private boolean cachedFileExists(String fileName) {
		return (cacheService != null) && (fileName != null) && (fileName.length() > 0)
			&& new File(cacheService.getItemPath(fileName)).exists();
	}

	private void startCacheSync() {
		cacheSyncTask = new CacheSyncTask();
		cacheSyncTask.owner = this;
		cacheSyncTask.execute();
	}

	/**
	 * Moves the given playlist to the track the service is playing and hands it to the service.
	 */
	private void syncWithService(Playlist newPlaylist) {
		if ((audioService == null) || (newPlaylist == null)) {
			return;
		}
		Playlist servicePlaylist = audioService.getPlaylist();
		if (servicePlaylist != null) {
			Playlist.createEmpty();
			if (!servicePlaylist.isSameObject(playlist)) {
				// A service playing some other playlist is left alone: the new list is neither
				// repositioned nor handed over.
				if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
					return;
				}
				int index = servicePlaylist.getCurrentIndex();
				// The service's own index is trusted only while it still points at the item the
				// service reports as current. Otherwise the item is looked up in the new list,
				// first as an item and then by its uri, and -1 means it was not found.
				if ((index == -1) || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null) {
						index = newPlaylist.indexOf(currentItem);
						if (index == -1) {
							index = newPlaylist.indexOfUri(currentItem.uri);
						}
					} else {
						index = -1;
					}
				}
				if (newPlaylist.isValidIndex(index)) {
					newPlaylist.setCurrentIndex(index);
				}
			}
			// The player state is copied even when no matching index was found.
			newPlaylist.playerState = audioService.getState();
		}
		// Reached when the service has no playlist or holds this one, so the service always
		// receives the new list and resumePosition is reset to 0.
		audioService.setPlaylist(newPlaylist);
		audioService.resumePosition = 0;
	}

	/**
	 * Reconciles this playlist's cache records with the files on disk and with what the service
	 * plays, on a background thread. owner must be set before execute, because doInBackground uses
	 * it without a check. The result says whether the list needs redrawing.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio578930 owner;

		@Override
		protected void onCancelled() {
		}

		@Override
		protected final Object doInBackground(Object[] params) {
			boolean needsUpdate = false;
			Playlist currentPlaylist = owner.playlist;
			if ((currentPlaylist != null) && (owner.cacheService != null)) {
				boolean cacheEnabled = CacheSettings.isCacheEnabled();
				boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

				if (owner.audioService != null) {
					// When the service holds another playlist, no item here counts as current.
					boolean isCurrentPlaylist = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
					AudioItem currentItem = isCurrentPlaylist ? owner.audioService.getCurrentItem() : AudioItem.empty();

					int count = owner.playlist.size();
					for (int i = 0; (i < count) && (isCancelled() == false); i++) {
						AudioItem item = owner.playlist.getItem(i);
						if (item == null) {
							continue;
						}
						String uri = item.uri;
						boolean isCurrentItem = item.isSameAs(currentItem);
						if (owner.cacheService.isItemTracked(uri) == true) {
							CacheItem cacheItem = owner.cacheService.getItem(uri);
							if (cacheItem.cached == true) {
								// The cached flag is dropped when caching is off or the file is
								// gone.
								if (!(cacheEnabled && owner.cachedFileExists(uri))) {
									owner.cacheService.setItemFlag(uri, false);
									needsUpdate = true;
								}
							} else if (cacheItem.state == CacheItem.CacheItemState.DOWNLOADED) {
								// A finished download is flagged as cached if its file exists,
								// otherwise it is reset to NONE.
								if (cacheEnabled && owner.cachedFileExists(uri)) {
									owner.cacheService.setItemFlag(uri, true);
								} else {
									owner.cacheService.setItemState(uri, CacheItem.CacheItemState.NONE);
								}
								needsUpdate = true;
							}

							CacheItem.CacheItemState state = cacheItem.state;

							// Resume queued downloads when auto download is on
							if ((autoDownload == true) && (state == CacheItem.CacheItemState.QUEUED)) {
								// Queued downloads are resumed only for remote, non-live items.
								if ((item.isRemote() == true) && (item.type.isLive() == false)) {
									owner.cacheService.queueDownload(item.uri);
								}
							} else if ((state == CacheItem.CacheItemState.PLAYING) || (state == CacheItem.CacheItemState.STREAMING)) {
								// A PLAYING or STREAMING mark left on an item that is no longer
								// current becomes STOPPED.
								if ((isCurrentPlaylist == false) || (isCurrentItem == false)) {
									owner.cacheService.setItemState(uri, CacheItem.CacheItemState.STOPPED);
									needsUpdate = true;
								}
							}
						}
						if ((isCurrentPlaylist == true) && (isCurrentItem == true)) {
							if (owner.audioService.isPlaying()) {
								if (owner.audioService.isStreaming()) {
									owner.cacheService.setItemState(uri, CacheItem.CacheItemState.STREAMING);
								} else {
									owner.cacheService.setItemState(uri, CacheItem.CacheItemState.PLAYING);
								}
							} else {
								// A stopped current item keeps its state and does not force a
								// redraw.
								if (!owner.audioService.isPaused()) {
									continue;
								}
								owner.cacheService.setItemState(uri, CacheItem.CacheItemState.PAUSED);
							}
							needsUpdate = true;
						}
					}
				} else {
					// Without a bound player, only the file checks apply.
					int count = owner.playlist.size();
					for (int i = 0; (i < count) && (isCancelled() == false); i++) {
						AudioItem item = owner.playlist.getItem(i);
						if (item == null) {
							continue;
						}
						String uri = item.uri;
						if (owner.cacheService.isItemTracked(uri) == true) {
							CacheItem cacheItem = owner.cacheService.getItem(uri);
							if (cacheItem.cached == true) {
								if (cacheEnabled && owner.cachedFileExists(uri)) {
									continue;
								}
								owner.cacheService.setItemFlag(uri, false);
							} else {
								if (cacheItem.state != CacheItem.CacheItemState.DOWNLOADED) {
									continue;
								}
								if (cacheEnabled && owner.cachedFileExists(uri)) {
									owner.cacheService.setItemFlag(uri, true);
								} else {
									owner.cacheService.setItemState(uri, CacheItem.CacheItemState.NONE);
								}
							}
							needsUpdate = true;
						}
					}
				}
			}
			return needsUpdate;
		}

		/**
		 * A cancelled task never touches the list.
		 */
		@Override
		protected final void onPostExecute(Object result) {
			Boolean refresh = (Boolean) result;
			if ((isCancelled() == false) && refresh && (owner.recyclerView != null)) {
				RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
    }

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.ixdelin.laguddydoresfullalbum.SetRingtoneService.RINGTONE_SET".equals(action) == true) {
        		return;
        	}
    		if ("com.ixdelin.laguddydoresfullalbum.SetRingtoneService.ERROR".equals(action) == false) {
    		}
    		return;
		}
	}

	/**
	 * Applies lists delivered by the playlist manager; a missing saved list triggers a fresh
	 * expansion.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.ixdelin.laguddydoresfullalbum.Audio578930.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action) == true) {

				// Computed before the playlist field is replaced. It is true when the service has
				// no playlist or holds one equal to the list being replaced, and false while no
				// service is bound.
				boolean isPlaying = (audioService != null) ? ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist)) : false;
				Playlist.RepeatMode savedRepeatMode = getRepeatMode();
				Playlist.ShuffleMode savedShuffleMode = getShuffleMode();
				Playlist newPlaylist = Audio578930_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					// Modes stored in preferences win over those saved with the playlist file.
					playlist.repeatMode = savedRepeatMode;
					playlist.shuffleMode = savedShuffleMode;
					syncWithService(playlist);
					refreshPlaylistView();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					// The loaded list is written back at once.
					savePlaylist();

					// Only a service that held the old list, or no list, is switched to the new
					// one.
					if (isPlaying == true) {
						audioService.setPlaylist(playlist);
						audioService.resumePosition = 0;
					}

					updatePlaybackUi();
					if ((audioService != null) && (isPlayingThisPlaylist())) {
						if (audioService.getState() == AudioService.PlayerState.Paused) {
							if (blinkTimer != null) {
								blinkTimer.start();
							}
						}
					}
				}
    			return;
        	}

			if ("com.ixdelin.laguddydoresfullalbum.Audio578930.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action) == true) {
				// Download a new playlist
				expandPlaylist();
        		return;
        	}

			if ("com.ixdelin.laguddydoresfullalbum.Audio578930.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action) == true) {

				// Same rules as PLAYLIST_LOADED, but the spinner stops whether or not a list
				// arrived.
				boolean isPlaying = (audioService != null) ? ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist)) : false;
				Playlist.RepeatMode savedRepeatMode = getRepeatMode();
				Playlist.ShuffleMode savedShuffleMode = getShuffleMode();
				Playlist newPlaylist = Audio578930_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = savedRepeatMode;
					playlist.shuffleMode = savedShuffleMode;
					syncWithService(playlist);
					refreshPlaylistView();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					if (isPlaying == true) {
						audioService.setPlaylist(playlist);
						audioService.resumePosition = 0;
					}
				}
				stopRefreshAnimation();
				return;
			}

			if ("com.ixdelin.laguddydoresfullalbum.Audio578930.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) == true) {
        		return;
        	}
			if ("com.ixdelin.laguddydoresfullalbum.Audio578930.PlaylistManager.broadcast.ERROR".equals(action) == true) {
        		String status = intent.getStringExtra("com.ixdelin.laguddydoresfullalbum.PlaylistManager.extra.STATUS");
				if (status != null) {
					// The STATUS extra must name a PlaylistStatus constant. Only a failed
					// expansion stops the refresh spinner.
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					switch (playlistStatus) {
						case ERROR_LOADING: break;
						case ERROR_SAVING: break;
						case ERROR_EXPANDING: {
							stopRefreshAnimation();
							break;
						}
					}
				}
        		return;
    		}
    		return;
        }
	}

	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// Every broadcast is ignored while the service plays another playlist or none, so this
			// page only reflects the state of its own tracks.
			if (isPlayingThisPlaylist() == false) {
				return;
			}
			if ("com.ixdelin.laguddydoresfullalbum.broadcast.STATE_CHANGED".equals(action) == true) {
				String state = intent.getStringExtra("com.ixdelin.laguddydoresfullalbum.extra.STATE");
				intent.getIntExtra("com.ixdelin.laguddydoresfullalbum.extra.PLAYER_TYPE", 0);
				// The STATE extra must be the exact name of a PlayerState constant; valueOf throws
				// on any other text or on null.
				switch(AudioService.PlayerState.valueOf(state)) {
					case Stopped: {
						if (seekBar == null) {
							seekBar = (SeekBar)findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						updatePlayPauseButtons(false);
						stopTitleBlink();
						// A stopped track clears the title, but the no-track text is kept as it
						// is.
						if ((statusText != null) && (statusText.equals(getString(R.string.no_track)) == false)) {
							setTrackTitle("");
						}
						break;
					}
					case Preparing: {
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						// The pause button is shown as soon as preparation begins, before playback
						// starts.
						updatePlayPauseButtons(true);
						stopTitleBlink();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						break;
					}
					case Playing: {
						updatePlaybackUi();
						updatePlayPauseButtons(true);
						stopTitleBlink();
						break;
					}
					case Paused: {
						updatePlayPauseButtons(false);
						if (blinkTimer != null) {
							blinkTimer.start();
						}
						break;
					}
				}
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
        		return;
        	}
    		if ("com.ixdelin.laguddydoresfullalbum.broadcast.POSITION_CHANGED".equals(action) == true) {
				if (seekBar != null) {
					int seekPosition = intent.getIntExtra("com.ixdelin.laguddydoresfullalbum.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTime(TimeFormat.format(seekPosition));
				}
        		return;
    		}
    		if ("com.ixdelin.laguddydoresfullalbum.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action) == true) {
    			String nowPlayingText = intent.getStringExtra("com.ixdelin.laguddydoresfullalbum.extra.NOW_PLAYING_TEXT");
    			// Missing or empty text is shown as the no-track text.
    			if ((nowPlayingText == null) || (nowPlayingText.length() == 0)) {
    				nowPlayingText = getString(R.string.no_track);
    			} else if ((audioService != null) && (audioService.getState() == AudioService.PlayerState.Stopped)
				&& (statusText != null) && (statusText.equals(getString(R.string.no_track)) == false)) {
					// A now-playing text arriving after a stop would otherwise bring back the
					// title that the Stopped case just cleared.
					nowPlayingText = "";
				}
    			setTrackTitle(nowPlayingText);
        		return;
    		}
    		if ("com.ixdelin.laguddydoresfullalbum.broadcast.ERROR".equals(action) == true) {
    			String errorMessage = intent.getStringExtra("com.ixdelin.laguddydoresfullalbum.extra.ERROR_MESSAGE");
    			if (errorMessage != null) {
    				setTrackTitle(errorMessage);
    			}
        		return;
    		}
    		return;
    	}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if ("com.ixdelin.laguddydoresfullalbum.AudioCache.broadcast.LOADED".equals(intent.getAction()))
				startCacheSync();
			if ((recyclerView != null) && (recyclerView.getAdapter() != null))
				recyclerView.getAdapter().notifyDataSetChanged();
		}
	}
}
