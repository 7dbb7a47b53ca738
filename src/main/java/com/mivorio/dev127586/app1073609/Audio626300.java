/*
 * Runs a screen that lists audio tracks in a RecyclerView and drives playback by sending action
 * intents to a bound AudioService, then mirrors the service's state broadcasts back into the play,
 * pause, seek and title controls. The playlist is either built directly from resource arrays in
 * onCreate or, when Playlist.isExpandable says so, loaded and expanded by
 * Audio626300_PlaylistManager, whose broadcasts replace the playlist field and pass it on to the
 * service. Binding to AudioService and AudioCacheService and registering three local receivers
 * happen in onStart. onStop undoes them, so controls update only between those two calls.
 * Context-menu actions share a track, show track info through dialogs 2 and 3, manage cached
 * downloads, and set sounds behind write-settings and storage permission flows. Shuffle and repeat
 * modes are stored in a shared preferences file and copied into both the activity's playlist and
 * the service's playlist.
 */
package com.mivorio.dev127586.app1073609;

import android.Manifest;
import android.annotation.TargetApi;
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
import android.support.v4.view.MenuItemCompat;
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

public class Audio626300 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackMenuListener {
	/**
	 * Lowercases the literal and appends the suffix, so it returns "audio_event" on every call.
	 */
	private static String getEventPrefix() {
		return "Audio".toLowerCase() + "_event";
	}


    // see MivorioActivity
    @Override
    protected String getActivityTitleForAnalytics() {
    	return getString(R.string.Audio626300_activity_title);
    }


    // see MivorioActivity
    @Override
    protected String getActivityTypeForAnalytics() {
    	return "Audio";
    }


    // see MivorioActivity
	@Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }


    // see MivorioActivity
    @Override
    protected boolean isDetailActivity() {
    	return false;
    }


    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }


	private static boolean enabledByDefault = true;

	/**
	 * Static, so one checker instance serves every instance of this activity.
	 */
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

	@Override
    protected boolean isParentReachable() {
        // Delegates the reachability test to the shared checker, passing the key "material".
        return parentChecker.isReachable(this, "material");
    }


	// see MivorioActivity
	@Override
    public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}


    // see MivorioActivity
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }


    /**
     * -1 means no theme index has been chosen yet. onCreate replaces it with
     * DefaultTitles.getDefaultIndex, and the share actions use the index to look up a fallback
     * title.
     */
    int themeId = -1;

	/**
	 * Holds the kind of sound being set: 1 for ringtone, 2 for notification, 3 for alarm. It
	 * doubles as the permission request code, and -1 means no request is pending.
	 */
	private int pendingRequestCode = -1;
	/**
	 * Despite its name, it holds the playlist index of the track whose sound is being set:
	 * setSoundWithPermission stores its trackIndex argument here. -1 means nothing is pending.
	 */
	private int pendingRingtoneType = -1;

    /**
     * Reread from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

	/**
	 * Assigned in audioConnection.onServiceConnected and set back to null in onDestroy. Nearly
	 * every playback action checks it for null first, so those actions do nothing until the
	 * binding completes.
	 */
	private AudioService audioService;
	/**
	 * Assigned when cacheConnection connects and cleared on disconnect. When it is null, the
	 * download and delete actions fall back to starting AudioCacheService with an intent.
	 */
	private AudioCacheService audioCacheService;

	/**
	 * Created on each cache-service connection. onStop cancels it, and the background loop checks
	 * isCancelled between rows.
	 */
	private CacheSyncTask cacheSyncTask;

	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;

	private LocalBroadcastManager broadcastManager;

	private Toast toast = null;

	private int primaryColor = -536870913;
	private int accentColor = -536870913;

	/**
	 * Becomes true only once onServiceConnected has run. bindRequested, by contrast, records that
	 * bindService was called, which lets onStart avoid binding twice while a connection is still
	 * on its way.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;

	/**
	 * These flags decide which sound and share entries onCreateTrackContextMenu adds, and
	 * onContextItemSelected checks them again before acting.
	 */
	private boolean allowRingtone = true;
	private boolean allowNotification = true;
	private boolean allowAlarm = true;

	private boolean allowShare = true;
	/**
	 * When false, onCreateOptionsMenu removes the share item from the options menu.
	 */
	private boolean showShareOption = true;

	/**
	 * Inflated by onCreateDialog(2). onPrepareDialog fills it, and onSaveInstanceState reads its
	 * scroll position while the info dialog is showing.
	 */
	private View trackInfoView;

	/**
	 * Flipped on every blinker tick, so the current-time text alternates between visible and
	 * invisible while playback is paused.
	 */
	private boolean blinkState = false;

	/**
	 * Created when the activity is constructed. Fetch callbacks post their removeDialog and
	 * showDialog calls through it so that those calls run on this handler's thread.
	 */
	private final Handler handler = new Handler();

	// last known display rotation
    private int displayRotation = -1;

	/**
	 * Replaced by the service's own list object in onServiceConnected when the two are the same
	 * list. It is also replaced by the manager's list on the LOADED and EXPANDED broadcasts.
	 */
	private Playlist playlist;


	/**
	 * With -1, the primary color comes from the toolbar theme's primary color when the
	 * toolbar_theme attribute resolves; otherwise the previous primaryColor value is kept. With
	 * any other value, that value becomes the primary color. Either way, the accent color is the
	 * themed secondary color, using primary as its fallback argument. onCreate calls this with -1,
	 * and onToolbarSwatchReady calls it with the swatch's foreground color.
	 */
	private void applyThemeColors(int defaultBuiltinColor) {
		int firstFgColor;

		int toolbarThemeId = 0;

		if (defaultBuiltinColor == -1) {
			toolbarThemeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (toolbarThemeId != 0) {
				Context bgColor = ThemeUtils.createThemedContext(this, toolbarThemeId);
				primaryColor = ThemeUtils.getPrimaryColor(bgColor);
			}
		} else {
			primaryColor = defaultBuiltinColor;
		}
		// Captured after primaryColor is resolved, so every foreground control below shares the
		// same color.
		firstFgColor = primaryColor;

		// Starts equal to primary, so the shuffle and repeat indicators still get a color when the
		// theme has no toolbar_theme attribute.
		accentColor = primaryColor;
		toolbarThemeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (toolbarThemeId != 0) {
			Context bgColor = ThemeUtils.createThemedContext(this, toolbarThemeId);
			accentColor = ThemeUtils.getSecondaryColor(bgColor, primaryColor);
		}

		ImageView icon;

		icon = (ImageView)findViewById(R.id.play);
		if (icon != null) {
			icon.setColorFilter(firstFgColor, PorterDuff.Mode.SRC_IN);
		}

		icon = (ImageView)findViewById(R.id.pause);
		if (icon != null) {
			icon.setColorFilter(firstFgColor, PorterDuff.Mode.SRC_IN);
		}

		TextView t;
		t = (TextView)findViewById(R.id.track_title);
		if (t != null) {
			t.setTextColor(firstFgColor);
		}

		t = (TextView)findViewById(R.id.time_current);
		if (t != null) {
			t.setTextColor(firstFgColor);
		}

		icon = (ImageView)findViewById(R.id.prev);
		if (icon != null) {
			icon.setColorFilter(firstFgColor, PorterDuff.Mode.SRC_IN);
		}

		icon = (ImageView)findViewById(R.id.next);
		if (icon != null) {
			icon.setColorFilter(firstFgColor, PorterDuff.Mode.SRC_IN);
		}

		// Only the shuffle and repeat indicators take the accent color here.
		// updateShuffleIndicator and updateRepeatIndicator recolor them later to match the current
		// mode.
		icon = (ImageView)findViewById(R.id.indicator_shuffle);
		if (icon != null) {
			icon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		icon = (ImageView)findViewById(R.id.indicator_repeat);
		if (icon != null) {
			icon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		t = (TextView)findViewById(R.id.time_total);
		if (t != null) {
			t.setTextColor(firstFgColor);
		}
	}


    /**
     * These trackInfo fields are the values dialog 2 displays. showTrackInfo fills them, and
     * onSaveInstanceState and onCreate carry them across recreation under matching keys.
     */
    @SuppressWarnings("WeakerAccess")
    String trackInfoTitle;
    @SuppressWarnings("WeakerAccess")
    String trackInfoAlbum;
    @SuppressWarnings("WeakerAccess")
    String trackInfoArtist;
    @SuppressWarnings("WeakerAccess")
    String trackInfoYear;
    @SuppressWarnings("WeakerAccess")
    String trackInfoShoutcast;
    @SuppressWarnings("WeakerAccess")
    String trackInfoDescription;
    @SuppressWarnings("WeakerAccess")
    int trackInfoScrollY;

    /**
     * The running info fetch. It is cancelled when the progress dialog is cancelled and in
     * onDestroy, and cleared whenever a fetch finishes or fails.
     */
    @SuppressWarnings("WeakerAccess")
    TrackInfoTask trackInfoTask;
    /**
     * When this is non-null, an info fetch was requested. onCreate treats a restored value as
     * pending track info, and onPrepareDialog(3) reads it to decide what to fetch.
     */
    @SuppressWarnings("WeakerAccess")
    AudioItem trackInfoItem;
    /**
     * True while dialog 2 is shown. Its OK button and cancel listener set it back to false.
     */
    @SuppressWarnings("WeakerAccess")
    boolean showingTrackInfo;

    // compared against a track's uri before fetching stream info
    volatile String lastBadHtml;


	// check whether the track is different from the last bad response to
	// ensure we check for the track info at least once when stream info is bad or unavailable.
	private boolean isDifferentFromLastBad(String url) {
		// A null url returns false, so a live stream with a null uri skips fetching and shows
		// empty metadata. For example, with lastBadHtml "a", url "b" gives true and url "a" gives
		// false.
		if (url != null && !url.equals(lastBadHtml)) {
			return true;
		}
		return false;
	}


	/**
	 * Comes from Playlist.isExpandable over the track type and file arrays, or from the saved
	 * bundle. It decides whether onStop saves the playlist and whether onRestart reloads or
	 * re-expands it.
	 */
	@SuppressWarnings("FieldCanBeLocal")
    private boolean playlistExpandable;

	/**
	 * onCreate sets it to false. onServiceConnected and refreshPlaylistView consume it after
	 * autoPlayTrack, so a pending track index always takes priority.
	 */
	private boolean autoPlayFirst;

	/**
	 * onRetainCustomNonConfigurationInstance sets it to true, and onPause sets it back to false.
	 */
	private boolean retainingInstance;


	/**
	 * The playlist file name shared by the LOAD, SAVE and EXPAND requests and by the load intent
	 * attached to download-and-play.
	 */
	private static final String PLAYLIST_FILE = "Audio626300_playlist.json";

	/**
	 * Set as the cache service's current file each time cacheConnection connects.
	 */
	private static final String CACHE_FILE = "audio_cache.dat";

	/**
	 * The manager answers with a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, which
	 * PlaylistManagerReceiver handles. NOT_LOADED leads on to expandPlaylist. The max-age extra is
	 * 0 or 86,400,000 ms (one day), as chosen by onCreate and onRestart.
	 */
	private void loadPlaylist(long maxAgeMillis) {
        Intent playlistIntent = new Intent("com.mivorio.dev127586.app1073609.Audio626300.PlaylistManager.action.LOAD", null, this, Audio626300_PlaylistManager.class);
        playlistIntent.putExtra("com.mivorio.dev127586.app1073609.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
		playlistIntent.putExtra("com.mivorio.dev127586.app1073609.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(playlistIntent);
 	}


	protected RecyclerView recyclerView;

	protected LinearLayoutManager layoutManager;

	/**
	 * Set only when onCreateOptionsMenu keeps the refresh item. startRefreshProgress and
	 * stopRefreshProgress expand and collapse its action view.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Records a progress request made before the menu existed. onCreateOptionsMenu replays it, and
	 * the value survives recreation through the bundle.
	 */
	private boolean progressWhenReady;

	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item. onCreate sets it from
	 * playlistExpandable, and it is restored from the bundle.
	 */
	private boolean needRefreshAction;

	/**
	 * Binding callbacks for AudioService. Connecting is where the activity's playlist and the
	 * service's playlist are reconciled and where a pending autoplay request is finally carried
	 * out.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		/* (non-Javadoc)
		 * @see android.content.ServiceConnection#onServiceDisconnected(android.content.ComponentName)
		 */
		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared here. The audioService field itself is set to null only in
			// onDestroy.
			serviceBound = false;
		}
		/* (non-Javadoc)
		 * @see android.content.ServiceConnection#onServiceConnected(android.content.ComponentName, android.os.IBinder)
		 */
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			serviceBound = true;
            // Runs before the playlist reconciliation below, so the controls first reflect
            // whichever list the service already holds.
            refreshPlaybackUi();
            if (audioService != null && isPlaylistActive()) {
                if (AudioService.PlaybackState.Paused == audioService.getState()) {
                    startBlink();
                }
			}
			// give the service the current playlist if it has none,
			// otherwise take over the service's list when it is the same one
			if (playlist != null && audioService != null) {
				Playlist serviceList = audioService.getPlaylist();
				// Three cases. If the service holds the same non-empty list, this activity adopts
				// the service's object. If the service holds a different non-empty list, nothing
				// is changed. If the service holds no list or an empty one, it is handed this
				// playlist.
				if (serviceList != null && serviceList.size() != 0) {
					if (playlist.isSameList(serviceList)) {
						// Adopting the service's object means that current-index changes the
						// service makes are also seen through the playlist field, and the adapter
						// is pointed at the same object.
						playlist = serviceList;
                        audioService.startPosition = 0;   // reset cycle
                        audioService.setAutoResume(false);
						PlaylistAdapter pAdapter = (PlaylistAdapter)recyclerView.getAdapter();
						if (pAdapter != null) {
							pAdapter.setPlaylist(serviceList);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;   // reset cycle
                    audioService.setAutoResume(false);
				}
				// check for pending autoplay
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
                    autoPlayFirst = false;
				} else if (autoPlayFirst) {
					playTrack(0);
                    autoPlayFirst = false;
				}
			}
            // The saved preferences are consulted first, so the indicators show the stored modes
            // rather than the service's.
            Playlist.ShuffleMode sm = getShuffleMode();
            updateShuffleIndicator(sm);
            Playlist.RepeatMode rm = getRepeatMode();
            updateRepeatIndicator(rm);
		}
	};


	/**
	 * Set by cacheConnection. onStop clears it after unbinding.
	 */
	private boolean cacheBound = false;
	private CacheCallback cacheListener;

	private ServiceConnection cacheConnection = new ServiceConnection() {
		/* (non-Javadoc)
		 * @see android.content.ServiceConnection#onServiceDisconnected(android.content.ComponentName)
		 */
		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			cacheListener = null;
			audioCacheService = null;
		}
		/* (non-Javadoc)
		 * @see android.content.ServiceConnection#onServiceConnected(android.content.ComponentName, android.os.IBinder)
		 */
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// This runs on every connection, so the merge of the other cache file and the sync
			// pass repeat each time onStart binds again. The task gets its activity reference
			// before execute because doInBackground reads every field through it.
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheBound = true;
			audioCacheService.setCurrentFile(CACHE_FILE);
			audioCacheService.mergeAndDelete("Audio626300_cache.dat");
			// Brings the rows' cache states up to date with the files and the network.
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.activity = Audio626300.this;
			cacheSyncTask.execute();
		}
	};


	/**
	 * -1 means no request. onCreate sets it only on a fresh create, and onServiceConnected or
	 * refreshPlaylistView resets it to -1 after use.
	 */
	int autoPlayTrack = -1;


	/**
	 * Inflates the controls stub, wires the click listeners and sets up the list, then restores
	 * saved state and reads the autoplay extra. It then takes one of three paths for the playlist:
	 * an expandable playlist is loaded through the manager, a fixed playlist is built straight
	 * from the resource arrays, and if the manager is already busy the code only restores flags
	 * and shows progress. Volume keys, the ad, the rotation and the theme colors are set up last.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio626300_activity_title);

        // setInflatedId(-1) passes View.NO_ID, so the inflated controls keep the id declared in
        // their own layout.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(-1);

            View inflated = stub.inflate();
            if (inflated == null) {
				// hide the stub if nothing was inflated
				stub.setVisibility(View.GONE);
            }
        }

        // The buttons are looked up only while the fields are still null, and
        // updatePlayPauseButtons reuses the same fields.
        if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
        }
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}

        if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
        }
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		ImageButton ibtn;
		ibtn = (ImageButton)findViewById(R.id.prev);
		if (ibtn != null) {
			ibtn.setOnClickListener(this);
		}
		ibtn = (ImageButton)findViewById(R.id.next);
		if (ibtn != null) {
			ibtn.setOnClickListener(this);
		}

		ibtn = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (ibtn != null) {
			ibtn.setOnClickListener(this);
		}

		ibtn = (ImageButton)findViewById(R.id.indicator_repeat);
		if (ibtn != null) {
			ibtn.setOnClickListener(this);
		}

		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Only the first create picks a theme index, because the field starts at -1.
		if (themeId == -1) {
			themeId = DefaultTitles.getDefaultIndex(this);
		}

		// true when track info was shown or being fetched before the restart
		boolean trackInfoPending;
		// A restored "GettingTrackInfo" item means an info fetch was still running. The code then
		// counts track info as pending even if the dialog was not yet showing.
		if (savedInstanceState != null) {
			trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = trackInfoPending;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (trackInfoItem != null) {
				trackInfoPending = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			// Puts the last status text back into the title view at once, before the service
			// reconnects and refreshes it.
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			trackInfoPending = false;
		}
		// check for autoplay
		Intent intent = getIntent();
		if (intent != null && savedInstanceState == null) {
			// Read only on a fresh create, so recreation after rotation does not see the same
			// autoplay request again.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
        // Always false at this point, so on this path only an autoPlayTrack from the intent can
        // start playback automatically.
        autoPlayFirst = false;

		// When the manager is already loading or expanding, for example after recreation, no
		// second request is started.
		if (!Audio626300_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio626300_track_types, R.array.Audio626300_track_files);
			if (playlistExpandable) {
				// show refresh action
				needRefreshAction = true;
				// On a fresh start with no info dialog the max age is 86,400,000 ms. If the dialog
				// was shown or a fetch was pending, 0 is passed instead.
				loadPlaylist(!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
			} else {
				// expand the list from the resources
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				// Uses the same id, source and owner class as expandPlaylist, so both paths
				// describe the playlist the same way.
				expander.id = "Audio626300/playlist_14";
				Playlist.PlaylistExpander p = expander.fromResources(this, R.array.Audio626300_track_files, R.array.Audio626300_track_titles, R.array.Audio626300_track_descriptions, R.array.Audio626300_track_types);
				p.source = Playlist.PlaylistSource.AUTOMATIC;
				p.shuffleMode = getShuffleMode();
				p.repeatMode = getRepeatMode();
				p.ownerClassName = getClass().getName();
				playlist = p.build();
				// Installs the adapter now. Autoplay waits for onServiceConnected when the service
				// is not yet bound, because refreshPlaylistView needs audioService.
				refreshPlaylistView();
			}
		} else {
			// With a bundle, the flags were already restored above. Without one they are
			// recomputed, and progress is shown only while the manager is actually expanding.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio626300_track_types, R.array.Audio626300_track_files);
				needRefreshAction = playlistExpandable;
            }
			boolean playlistManagerBusy = Audio626300_PlaylistManager.isExpanding(this);
			if (playlistManagerBusy) {
				startRefreshProgress();
			}
		}

        // Volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout advHeader = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdManager.loadAd(this, advHeader);

        // track the current display rotation
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

		// -1 selects the theme lookup path. onToolbarSwatchReady reapplies the colors later with
		// the swatch's foreground color.
		applyThemeColors(-1);
	}


	@Override
	public void onDelayedAdLoad() {
		// Reloads the ad into the same container used in onCreate.
		super.onDelayedAdLoad();
		LinearLayout advHeader = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdManager.loadAd(this, advHeader);
	}


	/**
	 * statusText is updated even when the view cannot be found, so it can still be saved and later
	 * compared against the no_track string.
	 */
	private void setTrackTitle(String title) {
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}


	/* (non-Javadoc)
	 * @see android.app.Activity#onSaveInstanceState(android.os.Bundle)
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Each key written here must match the key onCreate reads back, including "LastBad7Html".
		// The scroll offset is stored only while the info dialog view exists; otherwise onCreate
		// falls back to 0.
		super.onSaveInstanceState(outState);
		if (trackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", trackInfoItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}


	/* (non-Javadoc)
	 * @see android.app.Activity#onStart()
	 */
	@SuppressWarnings("ConstantConditions")
	@Override
	public void onStart() {
		// Binds both services once per start cycle, sharing the bindRequested guard. It registers
		// each receiver only when its field is null; onStop resets those fields, so each start
		// registers each receiver exactly once. The final refreshPlaybackUi uses whatever service
		// reference is still held from before.
		super.onStart();

        // The bind intent below sends PLAYER_TYPE 0 regardless of this value.
        playerType = PodcastPreferences.getPlayerType(this);
		if (!serviceBound && !bindRequested) {
			bindRequested = true;
			Intent audioIntent = new Intent("com.mivorio.dev127586.app1073609.audio.action.START", null, this, AudioService.class);
			audioIntent.putExtra("com.mivorio.dev127586.app1073609.extra.PLAYER_TYPE", 0);
			bindService(audioIntent, audioConnection, Context.BIND_AUTO_CREATE);
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

        // set up the service broadcast receiver and intent filter
		if (audioServiceReceiver == null) {
			// set up the filter
			IntentFilter filter = new IntentFilter("com.mivorio.dev127586.app1073609.broadcast.STATE_CHANGED");
			// The receiver handles the STATE_CHANGED, NOW_PLAYING_TEXT_CHANGED, POSITION_CHANGED
			// and ERROR actions.
			filter.addAction("com.mivorio.dev127586.app1073609.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev127586.app1073609.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev127586.app1073609.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev127586.app1073609.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}

		if (ringtoneReceiver == null) {
			// set up the filter
			IntentFilter filter = new IntentFilter("com.mivorio.dev127586.app1073609.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev127586.app1073609.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();

			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}

		if (playlistReceiver == null) {
			// set up the filter
			IntentFilter filter = new IntentFilter("com.mivorio.dev127586.app1073609.Audio626300.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev127586.app1073609.Audio626300.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev127586.app1073609.Audio626300.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev127586.app1073609.Audio626300.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev127586.app1073609.Audio626300.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}

		refreshPlaybackUi();
	}


	/* (non-Javadoc)
	 * @see android.app.Activity#onStop()
	 */
	@Override
	public void onStop() {
		super.onStop();
		// only expandable playlists are saved
		if (playlistExpandable && !Audio626300_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// unbindService is called only while a binding is held (requested or connected);
		// unbinding an unbound connection throws IllegalArgumentException.
		boolean bindingHeld = bindRequested;
		if (serviceBound || bindingHeld) {
			unbindService(audioConnection);
			serviceBound = false;
			bindRequested = false;
		}
		if (cacheBound || bindingHeld) {
			unbindService(cacheConnection);
			cacheBound = false;
		}

		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// The blink restarts from onServiceConnected when the service is bound again.
		if (blinker != null) {
			blinker.stop();
		}
		if (currentTimeView != null) {
			currentTimeView.setVisibility(View.VISIBLE);
		}

		// Clearing these cached views makes the next refreshPlaybackUi or setTrackTitle look them
		// up again. A pending seekUpdater tick also stops rescheduling once seekBar is null.
		trackTitleView = null;
		seekBar = null;

		// Collapses the refresh action view and clears progressWhenReady, so no stale spinner is
		// replayed on the next menu creation.
		stopRefreshProgress();
	}


	/**
	 * Looked up lazily. updatePlayPauseButtons keeps exactly one of the two visible.
	 */
	private ImageButton playButton,
				pauseButton;

	/* (non-Javadoc)
	 * @see android.view.View.OnClickListener#onClick(android.view.View)
	 */
	@SuppressWarnings("ConstantConditions")
	@Override
	public void onClick(View v) {
		// Play hands the playlist to the service and starts at the playlist's current index, or at
		// 0 when there is no playlist. Prev and next go to the service only when it is playing
		// this list; otherwise they move the local current index and redraw the rows. Repeat
		// cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF. Any action that needs the service
		// does nothing before binding completes.
		if (v == null) {
			return;
		}

		int id = v.getId();
		if (id == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startPosition = 0;	// reset cycle
				Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				playIntent.putExtra("com.mivorio.dev127586.app1073609.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
				playIntent.putExtra("com.mivorio.dev127586.app1073609.extra.PLAYER_TYPE", 0);
				startService(playIntent);
                getEventPrefix();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Audio", "Play", "Audio626300");
			}
		} else if (id == R.id.pause) {
			if (audioService != null) {
				Intent playIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(playIntent);
			}
		} else if (id == R.id.stop) {
			if (audioService != null) {
				Intent playIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(playIntent);
			}
		} else if (id == R.id.prev) {
			// isPlaylistActive guarantees audioService is non-null inside this branch.
			if (isPlaylistActive()) {
				Intent playIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
				startService(playIntent);
			} else if (playlist != null) {
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.next) {
			if (isPlaylistActive()) {
				Intent playIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(playIntent);
			} else if (playlist != null) {
				playlist.next(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.indicator_shuffle) {
			Playlist.ShuffleMode shuffleMode = getShuffleMode();
			// Shuffle toggles between its two modes: any mode other than SEQUENTIAL switches back
			// to SEQUENTIAL.
			if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
        } else if (id == R.id.indicator_repeat) {
			Playlist.RepeatMode repeatMode = getRepeatMode();
			// For example, ONE_TRACK becomes ALL_TRACKS with the "repeating all songs" toast, and
			// ALL_TRACKS becomes OFF.
			switch (repeatMode) {
				case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				default:
					break;
			}
		}
	}


	/* (non-Javadoc)
	 * @see android.app.Activity#onCreateOptionsMenu(android.view.Menu)
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Shows the share item as an action with its icon when sharing is on. Keeps the refresh
		// item only when needRefreshAction is set, and starts any progress requested before the
		// menu existed. The three-argument super call is the base class's own variant.
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (showShareOption) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(android.view.MenuItem.SHOW_AS_ACTION_ALWAYS);
			}

			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				item.setIcon(R.drawable.ic_share_black_24dp);
			}
		} else {
			menu.removeItem(R.id.share);
		}

		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			// Replays a startRefreshProgress call made while refreshMenuItem was still null.
			if (progressWhenReady) {
				startRefreshProgress();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, true);
	}


	/* (non-Javadoc)
	 * @see android.app.Activity#onOptionsItemSelected(android.view.MenuItem)
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The shuffle items leave handled false, so super.onOptionsItemSelected also receives them
		// after the mode changes. The repeat items count as handled only when a playlist exists;
		// otherwise the mode is not changed.
		boolean handled = false;

		int id = item.getItemId();
		if (id == R.id.goto_current_track) {
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
		} else if (id == R.id.shuffle_mode_off) {
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        } else if (id == R.id.shuffle_mode_on) {
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        } else if (id == R.id.repeat_mode_off) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            }
        } else if (id == R.id.repeat_mode_single) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            }
        } else if (id == R.id.repeat_mode_all) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
        } else if (id == R.id.stop) {
			if (audioService != null) {
				Intent playIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(playIntent);
			}
			handled = true;
		} else if (id == R.id.share) {
            String text = "";

            // Share text has three sources in order of priority. First comes the service's
            // now-playing text plus the uri of a web-link item; for example, title "T" with a
            // web-link uri "u" gives the listening_to text for "T", a space, then "u". Next comes
            // the local current item's label. If neither yields text, the default theme title is
            // used.
            if (audioService != null && audioService.hasTrack()) {
                String title = audioService.getNowPlayingText();
                if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                    text = getString(R.string.listening_to, title);
                }
                AudioItem item1 = audioService.getCurrentItem();
                if (item1 != null && item1.isWebLink()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += item1.uri;
                }
            } else if (playlist != null) {
                int track = playlist.getCurrentIndex();
                if (track != -1) {
                    text = buildTrackLabel(playlist.getCurrentItem());
                }
            }

            if (text.length() == 0) {
                String title = DefaultTitles.getTitle(this, themeId);
                text = getString(R.string.listening_to, title);
            }

            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, text);
            startActivity(shareIntent);
            handled = true;
		} else if (id == R.id.refresh) {
			// The scroll position is saved before expanding, so refreshPlaylistView can restore it
			// once the expanded list arrives.
			saveListPosition();
			expandPlaylist();
            getEventPrefix();
            getActivityTitleForAnalytics();
            Analytics.logEvent("Audio", "Refresh", "Audio626300");
			handled = true;
		}

		if (!handled) {
			handled = super.onOptionsItemSelected(item);
		}

		return handled;
	}


	/**
	 * Reuses one Toast, replacing its text and showing it again, so rapid mode changes update a
	 * single toast instead of creating a new one each time. Null or empty text is ignored.
	 */
	private void showToast(String text) {
		if (text != null && text.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
	}


	/* (non-Javadoc)
	 * @see com.mivorio.dev127586.app1073609.PlaylistAdapter.TrackClickListener#onTrackClick(int)
	 */
	@Override
	public void onTrackClick(int position) {
		// A negative position, such as RecyclerView.NO_POSITION, is ignored.
		if (position < 0) {
			return;
		}
		// play the track now
		playTrack(position);
        getEventPrefix();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Audio", "Play", "Audio626300");
	}


	/* (non-Javadoc)
	 * @see com.mivorio.dev127586.app1073609.PlaylistAdapter.TrackMenuListener#onCreateTrackContextMenu(android.view.ContextMenu, int)
	 */
	@Override
	public void onCreateTrackContextMenu(ContextMenu contextMenu, int itemIndex) {
		// The group id encodes the action and the item id encodes the track index;
		// onContextItemSelected decodes both. Groups are 6 for info, 1 for ringtone (only when the
		// device has telephony), 2 for notification, 3 for alarm and 4 for share. A null item only
		// changes the header, and the sound and share entries are still added.
		if (playlist != null && playlist.isValidIndex(itemIndex)) {
			AudioItem item = playlist.getItem(itemIndex);

			if (item != null) {
				String itemTitle = item.title;
				contextMenu.setHeaderTitle(itemTitle);

				contextMenu.add(6, itemIndex, 0, R.string.audio_context_menu_track_info);
			} else {
				contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (allowRingtone && hasTelephony()) {
				contextMenu.add(1, itemIndex, 0, R.string.audio_context_menu_ringtone);
			}
			if (allowNotification) {
				contextMenu.add(2, itemIndex, 0, R.string.audio_context_menu_notification_sound);
			}
			if (allowAlarm) {
				contextMenu.add(3, itemIndex, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (allowShare) {
				contextMenu.add(4, itemIndex, 0, R.string.audio_context_menu_share);
			}
		}
	}


	/* (non-Javadoc)
	 * @see android.app.Activity#onContextItemSelected(android.view.MenuItem)
	 */
	@SuppressWarnings("ConstantConditions")
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item id is the track index, so -1 means the entry does not belong to a track and
		// goes to super.
		int selectedIndex = item.getItemId();
		if (selectedIndex == -1) {
			return super.onContextItemSelected(item);
		}

		int category = item.getGroupId();

		switch (category) {
			case 1:
				if (allowRingtone) {
					// Below API 23 canWriteSettings is true, so the flow goes straight to the
					// storage permission check. From API 23 the system write-settings screen must
					// grant access first.
					if (canWriteSettings()) {
                        setSoundWithPermission(1, selectedIndex);
					} else {
						requestWriteSettingsPermission(1, selectedIndex);
					}
				}
				break;

			case 2:
				if (allowNotification) {
					if (canWriteSettings()) {
                        setSoundWithPermission(2, selectedIndex);
					} else {
						requestWriteSettingsPermission(2, selectedIndex);
					}
				}
				break;

			case 3:
				if (allowAlarm) {
					if (canWriteSettings()) {
                        setSoundWithPermission(3, selectedIndex);
					} else {
						requestWriteSettingsPermission(3, selectedIndex);
					}
				}
				break;

			case 4:
				if (allowShare) {
					Intent intent = null;

					if (playlist != null) {
						AudioItem track = playlist.getItem(selectedIndex);
						if (track != null) {
							String text = buildTrackLabel(track);
							// Falls back to the default theme title when the label text is empty.
							if (text.length() == 0) {
								String brand = DefaultTitles.getTitle(this, themeId);
								text = getString(R.string.listening_to, brand);
							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, text);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}

					if (intent != null) {
						startActivity(intent);
					}
				}
				break;

			case 6:
				if (playlist != null) {
					AudioItem track = playlist.getItem(selectedIndex);
					if (track != null) {
						// trackInfoItem must be set before showDialog(3), because
						// onPrepareDialog(3) reads it to decide what to fetch.
						trackInfoItem = track;
						showDialog(3);
					}
				}
				break;

			// Group 11 downloads the track and then plays it. The play request is wrapped in a
			// PendingIntent to AudioService, which carries the track index, the playlist id, the
			// manager prefix, the title and a second PendingIntent that reloads the playlist file.
			case 11:
				if (playlist != null) {
					AudioItem track = playlist.getItem(selectedIndex);
					if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
						// if we have cache access, download it now
                        final int downloadRequestCode = IdGenerator.next();
                        final Playlist listRef = playlist;
                        final String trackTitle = track.title;
						Intent audioIntent = new Intent("com.mivorio.dev127586.app1073609.audio.action.PLAY", null, this, AudioService.class);
						audioIntent.putExtra("com.mivorio.dev127586.app1073609.extra.TRACK_INDEX", selectedIndex);
						audioIntent.putExtra("com.mivorio.dev127586.app1073609.extra.PLAYER_TYPE", 0);
                        if (listRef != null) {
                            audioIntent.putExtra("com.mivorio.dev127586.app1073609.extra.PLAYLIST_ID", listRef.id);
                        }
                        audioIntent.putExtra("com.mivorio.dev127586.app1073609.extra.PLAYLIST_MANAGER_PREFIX", Audio626300_PlaylistManager.getActionPrefix());
                        if (trackTitle != null && !trackTitle.isEmpty()) {
                            audioIntent.putExtra("com.mivorio.dev127586.app1073609.extra.TITLE", trackTitle);
                        }
                        Intent loadIntent = Audio626300_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE);
                        audioIntent.putExtra("com.mivorio.dev127586.app1073609.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
						PendingIntent audioPendingIntent = PendingIntent.getService(this, downloadRequestCode, audioIntent, 0);
						if (audioPendingIntent != null) {
							// A bound cache service is called directly. Otherwise the service is
							// started with a DOWNLOAD intent that carries the autoplay
							// PendingIntent.
							if (audioCacheService != null) {
								audioCacheService.startDownload(track.uri, false, true, audioPendingIntent);
							} else {
								// download the item and play when ready
								Intent i = new Intent("com.mivorio.dev127586.app1073609.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								i.putExtra("com.mivorio.dev127586.app1073609.extra.FROM_URI", track.uri);
								i.putExtra("com.mivorio.dev127586.app1073609.extra.AUTOPLAY", true);
								i.putExtra("com.mivorio.dev127586.app1073609.extra.AUTOPLAY_INTENT", audioPendingIntent);
								startService(i);
							}
                            getEventPrefix();
                            getActivityTitleForAnalytics();
                            Analytics.logEvent("Audio", "Play", "Audio626300");
						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
                    }
                }
				break;

            // Group 12 queues the download without playing. Live streams and items that cannot be
            // downloaded are skipped silently.
            case 12:
				if (playlist != null) {
					AudioItem track = playlist.getItem(selectedIndex);
					if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
						if (audioCacheService != null) {
							audioCacheService.enqueueDownload(track.uri);
						} else {
							// download the item and do not play when ready
							Intent i = new Intent("com.mivorio.dev127586.app1073609.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							i.putExtra("com.mivorio.dev127586.app1073609.extra.FROM_URI", track.uri);
							i.putExtra("com.mivorio.dev127586.app1073609.extra.AUTOPLAY", false);
							startService(i);
						}
                    }
                }
				break;

            // Group 13 cancels a download, but only through a bound cache service; there is no
            // intent fallback.
            case 13:
				if (playlist != null && audioCacheService != null) {
					AudioItem track = playlist.getItem(selectedIndex);
					if (track != null) {
						audioCacheService.cancelDownload(track.uri);
					}
				}
				break;

            case 14:
            case 15:
				playTrack(selectedIndex);
                getEventPrefix();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Audio", "Play", "Audio626300");
				break;

			case 16:	// pause
				if (audioService != null && playlist != null) {
                    // Pause applies only when the service is playing this list and this row is its
                    // current index; other rows are left alone.
                    boolean isCurrentTrack =
                            playlist.isSameList(audioService.getPlaylist()) && playlist.isCurrentIndex(selectedIndex);
                    if (isCurrentTrack) {
                        audioService.startPosition = 0;   // reset cycle
                        audioService.setAutoResume(false);
						Intent playIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(playIntent);
					}
				}
				break;

			case 17:	// stop
				if (audioService != null && playlist != null) {
                    boolean isCurrentTrack =
                            playlist.isSameList(audioService.getPlaylist()) && playlist.isCurrentIndex(selectedIndex);
                    if (isCurrentTrack) {
                        audioService.startPosition = 0;   // reset cycle
                        audioService.setAutoResume(false);
						Intent playIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(playIntent);
				    }
                }
				break;

            // Group 18 seeks the current track back to 0 and records a size of 0 for the row's
            // cache entry. For any other row, only the size is reset, and that needs a bound cache
            // service. The rows are redrawn only when something changed.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean isCurrentTrack =
                            playlist.isSameList(audioService.getPlaylist()) && playlist.isCurrentIndex(selectedIndex);
                    boolean refreshNeeded = false;
                    if (isCurrentTrack) {
                        audioService.startPosition = 0;   // reset cycle
                        audioService.setAutoResume(false);
                        int pos = 0;
                        audioService.seekTo(pos);
                        if (audioCacheService != null) {
                            audioCacheService.setItemSize(playlist.getItemKey(selectedIndex), pos);
                        }
                        refreshNeeded = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemSize(playlist.getItemKey(selectedIndex), 0);
                        refreshNeeded = true;
                    }
                    if (refreshNeeded) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
				break;

            // Group 19 deletes the cached file, through the bound service when there is one or
            // else with a DELETE intent.
            case 19:
                if (playlist != null) {
					AudioItem track = playlist.getItem(selectedIndex);
					if (track != null) {
                        if (audioCacheService == null) {
                            Intent i = new Intent("com.mivorio.dev127586.app1073609.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            i.putExtra("com.mivorio.dev127586.app1073609.extra.FROM_URI", track.uri);
                            startService(i);
                        } else {
                            audioCacheService.deleteCachedFile(track.uri);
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
	 * Stores the pending sound kind and track index, then asks the user. OK opens the system
	 * write-settings screen for this package with request code 50, and onActivityResult resumes
	 * from the stored values. Any other answer, or cancelling, clears them.
	 */
	private void requestWriteSettingsPermission(final int requestCode, final int ringtoneType) {
		this.pendingRequestCode = requestCode;
		this.pendingRingtoneType = ringtoneType;
		showPermissionDialog(
				getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								// The hard-coded package uri must match the application id, or the
								// settings screen will not target this app.
								intent.setData(Uri.parse("package:com.mivorio.dev127586.app1073609"));
								startActivityForResult(intent, 50);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
								pendingRequestCode = -1;
								pendingRingtoneType = -1;
								break;
							default:
								pendingRequestCode = -1;
								pendingRingtoneType = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingRingtoneType = -1;
					}
				}
		);
	}


	/* (non-Javadoc)
	 * @see android.app.Activity#onActivityResult(int, int, android.content.Intent)
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Write access is checked again because the user may return without granting it. On
		// success the flow continues into the storage permission check with the stored kind and
		// track index.
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingRingtoneType != -1) {
                    setSoundWithPermission(pendingRequestCode, pendingRingtoneType);
				}
			} else {
				pendingRequestCode = -1;
				pendingRingtoneType = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}


	/* (non-Javadoc)
	 * @see android.app.Activity#onRequestPermissionsResult(int, java.lang.String[], int[])
	 */
	@Override
	public void onRequestPermissionsResult(
			int requestCode,
			String[] permissions,
			int[] grantResults) {
		// The request code is the sound kind (1, 2 or 3), and pendingRingtoneType holds the track
		// index. The pending values are cleared afterwards whatever the outcome, including for
		// codes passed to super.
		switch (requestCode) {
			case 1:
				// result from request to set a ringtone
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
				// result from request to set a notification sound
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
				// result from request to set an alarm sound
				if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingRequestCode = -1;
		pendingRingtoneType = -1;
	}


	/* (non-Javadoc)
	 * @see android.app.Activity#onPrepareDialog(int, android.app.Dialog)
	 */
	@SuppressWarnings("ConstantConditions")
    @Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		// Dialog 2 is filled from the trackInfo fields. Each optional section hides its heading,
		// divider and text when its value is empty, and a missing title shows track_has_no_title
		// instead. Since showTrackInfo sets artist, album and year to "", those three sections are
		// hidden for dialogs it opens.
		super.onPrepareDialog(id, dialog);
		switch (id) {
			case 2:
				if (showingTrackInfo && trackInfoView != null) {
					TextView text = (TextView)trackInfoView.findViewById(R.id.title_text);
					if (text != null) {
						text.setText((trackInfoTitle != null && trackInfoTitle.length() > 0)
								? trackInfoTitle : getString(R.string.track_has_no_title));
					}

					View header = trackInfoView.findViewById(R.id.artist_heading);
					View divider = trackInfoView.findViewById(R.id.artist_line);
					text = (TextView)trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (header != null) {
							header.setVisibility(View.VISIBLE);
						}
						if (divider != null) {
							divider.setVisibility(View.VISIBLE);
						}
						if (text != null) {
							text.setText(trackInfoArtist);
							text.setVisibility(View.VISIBLE);
						}
					} else {
						if (header != null) {
							header.setVisibility(View.GONE);
						}
						if (divider != null) {
							divider.setVisibility(View.GONE);
						}
						if (text != null) {
							text.setVisibility(View.GONE);
						}
					}

					header = trackInfoView.findViewById(R.id.album_heading);
					divider = trackInfoView.findViewById(R.id.album_line);
					text = (TextView)trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (header != null) {
							header.setVisibility(View.VISIBLE);
						}
						if (divider != null) {
							divider.setVisibility(View.VISIBLE);
						}
						if (text != null) {
							text.setText(trackInfoAlbum);
							text.setVisibility(View.VISIBLE);
						}
					} else {
						if (header != null) {
							header.setVisibility(View.GONE);
						}
						if (divider != null) {
							divider.setVisibility(View.GONE);
						}
						if (text != null) {
							text.setVisibility(View.GONE);
						}
					}

					header = trackInfoView.findViewById(R.id.year_heading);
					divider = trackInfoView.findViewById(R.id.year_line);
					text = (TextView)trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (header != null) {
							header.setVisibility(View.VISIBLE);
						}
						if (divider != null) {
							divider.setVisibility(View.VISIBLE);
						}
						if (text != null) {
							text.setText(trackInfoYear);
							text.setVisibility(View.VISIBLE);
						}
					} else {
						if (header != null) {
							header.setVisibility(View.GONE);
						}
						if (divider != null) {
							divider.setVisibility(View.GONE);
						}
						if (text != null) {
							text.setVisibility(View.GONE);
						}
					}

					header = trackInfoView.findViewById(R.id.shoutcast_heading);
					divider = trackInfoView.findViewById(R.id.shoutcast_line);
					text = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast == null || trackInfoShoutcast.length() == 0) {
						if (header != null) {
							header.setVisibility(View.GONE);
						}
						if (divider != null) {
							divider.setVisibility(View.GONE);
						}
						if (text != null) {
							text.setVisibility(View.GONE);
						}
					} else {
						if (header != null) {
							header.setVisibility(View.VISIBLE);
						}
						if (divider != null) {
							divider.setVisibility(View.VISIBLE);
						}
						if (text != null) {
							text.setText(trackInfoShoutcast);
							text.setVisibility(View.VISIBLE);
						}
					}

					header = trackInfoView.findViewById(R.id.description_heading);
					divider = trackInfoView.findViewById(R.id.description_line);
					text = (TextView)trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription == null || trackInfoDescription.length() == 0) {
						if (header != null) {
							header.setVisibility(View.GONE);
						}
						if (divider != null) {
							divider.setVisibility(View.GONE);
						}
						if (text != null) {
							text.setVisibility(View.GONE);
						}
					} else {
						if (header != null) {
							header.setVisibility(View.VISIBLE);
						}
						if (divider != null) {
							divider.setVisibility(View.VISIBLE);
						}
						if (text != null) {
							text.setText(trackInfoDescription);
							text.setVisibility(View.VISIBLE);
							final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								// Posted so the scroll runs after the view has laid out its
								// content. The saved offset is restored only when there is a
								// description to show.
								scrollView.post(new Runnable() {
									@Override
									public void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					}

				}
				break;
			case 3:
				// Dialog 3 starts a fetch each time it is prepared. A live stream fetches stream
				// metadata unless its uri is null or equals lastBadHtml, in which case empty
				// metadata is shown at once. Any other item reads its file info from an asset or a
				// remote uri. Every failure path clears the task and item and removes dialog 3
				// through the handler.
				final AudioItem item = trackInfoItem;
				if (item != null) {
					if (item.type.isLiveStream()) {
						if (isDifferentFromLastBad(item.uri)) {
                            trackInfoItem = item;
                            TrackInfoFetcher.LoadListener callback = new TrackInfoFetcher.LoadListener() {
                                @Override
                                public void onLoaded(TrackMetadata metadata) {
                                    // After onError the fetcher passes on TrackMetadata.empty():
                                    // that failure has removed the dialog already.
                                    if (metadata != TrackMetadata.empty()) {
                                        showTrackInfo(item, metadata);
                                    }
                                }
                                @Override
                                public void onError(String url, int code) {
                                    trackInfoTask = null;
                                    trackInfoItem = null;
                                    if (handler != null) {
                                        handler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                Audio626300.this.removeDialog(3);
                                            }
                                        });
                                    }
                                }
                            };
							TrackInfoFetcher fetcher = new TrackInfoFetcher(callback);
							trackInfoTask = fetcher;
							fetcher.execute(new String[]{item.uri});
						} else {
							showTrackInfo(item, TrackMetadata.empty());
                        }
                    } else {
                        trackInfoItem = item;
                        TrackInfoCallback callback = new TrackInfoCallback() {
                            @Override
                            public void onTrackInfo(TrackInfo info) {
                                // The tags are not shown: a file's info is its title and
                                // description. Null info means the file could not be read.
                                if (info != null) {
                                    showTrackInfo(item, TrackMetadata.empty());
                                } else {
                                    onFailed();
                                }
                            }
                            void onFailed() {
                                trackInfoTask = null;
                                trackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            Audio626300.this.removeDialog(3);
                                        }
                                    });
                                }
                            }
                        };
                        if (item.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(callback);
                            trackInfoTask = assetTask;
                            try {
                                String filePath = item.uri;
                                if (playlist == null) {
                                    throw new IOException("Playlist not loaded");
                                }
                                String folder = playlist.folder;
                                // For example, folder "audio" and uri "a.mp3" open "audio/a.mp3",
                                // while a null or empty folder opens "a.mp3" as it is.
                                String audioFile = (folder != null && !"".equals(folder)) ? folder + "/" + filePath
                                        : filePath;
                                AssetFileDescriptor afd = getAssets().openFd(audioFile);
								assetTask.execute(new AssetFileDescriptor[]{afd});
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                trackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            Audio626300.this.removeDialog(3);
                                        }
                                    });
                                }
                            }
                        } else {
                            RemoteInfoTask remoteTask = new RemoteInfoTask(callback);
                            trackInfoTask = remoteTask;
                            remoteTask.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    // With no item to fetch, for example a state restored without one, the
                    // progress dialog is removed instead of being left spinning.
                    if (handler != null) {
						handler.post(new Runnable() {
							@Override
							public void run() {
								Audio626300.this.removeDialog(3);
							}
						});
                    }
                }
                break;
			default:
				break;
		}
	}


	/* (non-Javadoc)
	 * @see android.app.Activity#onPrepareOptionsMenu(android.view.Menu)
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Checks the submenu entries that match the modes getShuffleMode and getRepeatMode report.
		// Any repeat mode other than ONE_TRACK or ALL_TRACKS checks the off entry.
		MenuItem m = menu.findItem(R.id.shuffle_mode);
		if (m != null) {
			SubMenu sm = m.getSubMenu();
			if (sm != null) {
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				int id = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				MenuItem item = sm.findItem(id);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}

		m = menu.findItem(R.id.repeat_mode);
		if (m != null) {
			SubMenu sm = m.getSubMenu();
			if (sm != null) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int id;
				switch (repeatMode) {
					case ONE_TRACK:
						id = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						id = R.id.repeat_mode_all;
						break;
					case OFF:
					default:
						id = R.id.repeat_mode_off;
						break;
				}
				MenuItem item = sm.findItem(id);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}


	/* (non-Javadoc)
	 * @see android.app.Activity#onRestart()
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		// Only expandable playlists are refreshed. An EXPANDED status expands again; a SAVED
		// status reloads with a one-day max age, leaving the manager to decide whether the file is
		// still fresh. Any other status does nothing.
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Audio626300_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				// see if it's time to check again
				loadPlaylist(86400000L);
			}
		}
	}


	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;

	/**
	 * Each tick shows the current-time view when blinkState is true and hides it otherwise, then
	 * flips the state. The state flips only while the view exists.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkState ? View.VISIBLE : View.INVISIBLE);
				blinkState = !blinkState;
			}
		}
	});


	/**
	 * Reschedules itself every 1000 ms while the service is playing. The chain stops on the first
	 * tick after playback stops or after onStop clears seekBar. A position of -1 is passed to the
	 * seek bar as is and shown as "0:00".
	 */
	private Runnable seekUpdater = new Runnable() {
		/* (non-Javadoc)
		 * @see java.lang.Runnable#run()
		 */
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int currentPosition = audioService.getCurrentPosition();
					if (currentPosition != -1) {
						seekBar.setProgress(currentPosition);
						setCurrentTime(TimeFormatter.format(currentPosition));
					} else {
						seekBar.setProgress(currentPosition);
						setCurrentTime("0:00");
					}
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(seekUpdater, 1000L);
                    }
                }
			}
		}
	};


	/**
	 * The text view is looked up only while the cached field is null; onStop leaves it cached.
	 */
	private void setTotalTime(String text) {
		if (totalTimeView == null) {
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}


	private void setCurrentTime(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}


	/**
	 * Resets progress to 0 and the current time to "0:00".
	 */
	private void resetSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}


	/**
	 * The last text passed to setTrackTitle. It is saved across recreation and compared with
	 * no_track to decide whether the title should be replaced.
	 */
	private String statusText;


	/**
	 * The seek bar is looked up again on every call. When the service is playing this list, the
	 * bar is enabled and sized to the track duration, the position and times are filled in,
	 * updates are scheduled if playing, and dragging seeks. Otherwise the controls return to a
	 * disabled no-track state and the rows are redrawn.
	 */
	private void refreshPlaybackUi() {
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlaylistActive()) {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					int maxPosition = audioService.getDuration();
					seekBar.setMax(maxPosition);
					// The title is taken from the service only when no title is shown yet or the
					// shown title is the no_track text, so an error message set by a broadcast is
					// not overwritten.
					if (trackTitleView == null || statusText == null ||
							statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}
                    int currentPosition = audioService.getCurrentPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime(TimeFormatter.format(currentPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int totalTime = audioService.getDuration();
					setTotalTime(totalTime != -1 ? TimeFormatter.format(totalTime) : "0:00");
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(seekUpdater, 1000L);
                    }
				} else {
					seekBar.setProgress(0);
				}
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}
					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						// Only user drags seek the service. The updater's own setProgress calls
						// have fromUser false, so they do not feed back into seekTo.
						if (fromUser && audioService != null) {
							if (isPlaylistActive()) {
								audioService.seekTo(progress);
							}
							setCurrentTime(TimeFormatter.format(progress));
						}
					}
				});
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));
                resetBlink();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}


    private void updatePlayPauseButtons(boolean isPlaying) {
        // Play is treated as stopped unless the service is running this list, so another screen's
        // playback never shows a pause button here.
        isPlaying = (isPlaying && isPlaylistActive());

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			if (isPlaying) {
				playButton.setVisibility(View.GONE);
            } else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
		if (pauseButton != null) {
			if (isPlaying) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
        }
    }


	@Override
	public void onResume() {
		super.onResume();
	}


	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}


	@Override
	protected void onToolbarSwatchReady(int swatchColor, int foregroundColor) {
		// A swatch of -1 leaves the background unchanged, and the colors are still reapplied using
		// foregroundColor.
		if (swatchColor != -1) {
			toolbarColor = swatchColor;
			LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColors(foregroundColor);
	}


	private int toolbarColor;


	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}


	// see MivorioActivity
	@Override
	protected void onUserLeaveHint() {
	}


	@Override
	public void onPause() {
		super.onPause();
		// Records the list scroll position and the playlist's state and current track before the
		// activity leaves the foreground.
		saveListPosition();
		retainingInstance = false;
	}


	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}


	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
			case 2:
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						})
						.create();
				break;
			case 3:
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;

				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialogInterface) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							trackInfoItem = null;
							Audio626300.this.removeDialog(3);
						}
					}
				});
				break;
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}


	/**
	 * Checks in order that external storage is mounted, that a playlist exists, that the index is
	 * valid, that the item is not a live stream, and that a ringtone is requested only on a device
	 * with telephony. Only then does it start SetRingtoneService with the item, the playlist
	 * folder and the RingtoneManager type. The service's result comes back as a broadcast to
	 * SetRingtoneReceiver.
	 */
	private void setAsSound(int index, int ringtoneType) {
        boolean externalStorageMounted = false;
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            externalStorageMounted = true;
        }
        if (!externalStorageMounted) {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist != null) {
			AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
			if (item != null) {
				if (item.type.isLiveStream()) {
					Toast.makeText(this,
							getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)),
							Toast.LENGTH_LONG).show();
					return;
				}

				if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
					Toast.makeText(this,
							R.string.unable_to_set_ringtone_on_wifi,
							Toast.LENGTH_LONG).show();
					return;
				}
                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.mivorio.dev127586.app1073609.SetRingtoneService.AUDIO_ITEM", item);
                intent.putExtra("com.mivorio.dev127586.app1073609.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("com.mivorio.dev127586.app1073609.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                startService(intent);
			} else {
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
    }


    /**
     * Builds the label from the title, adding whichever of artist, album and year are non-empty in
     * parentheses and separated by commas, and appending the uri for web links. For example, title
     * "T", artist "A" and year "Y" give "T (A, Y)". An empty title uses the uri alone. The label
     * is always wrapped in the listening_to string, even when it is empty.
     */
    private String buildTrackLabel(AudioItem item) {
        String label = "";
        if (item != null) {
            String title = item.title;
            if (title == null || title.length() <= 0) {
                String desc = item.uri;
                if (desc != null && desc.length() > 0) {
                    label = item.uri;
                }
            } else {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean bArtist = (artist != null && artist.length() > 0);
                boolean bAlbum = (album != null && album.length() > 0);
                boolean bYear = (year != null && year.length() > 0);
                if (bArtist || bAlbum || bYear) {
                    String s = title + " (";
                    if (bArtist) {
                        s += artist;
                        if (bAlbum) {
                            s += ", " + album;
                        }
                        if (bYear) {
                            s += ", " + year;
                        }
                    } else if (bAlbum) {
                        s += album;
                        if (bYear) {
                            s += ", " + year;
                        }
                    } else if (bYear) {
                        s += year;
                    }
                    title = s + ")";
                }
                if (item.isWebLink()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }
                label = title;
            }
        }
        return getString(R.string.listening_to, label);
    }


    private boolean canWriteSettings() {
        // Below API 23 no special write-settings grant exists, so true is returned.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                ? canWriteSettings23() : true;
    }

    @TargetApi(23)
    private boolean canWriteSettings23() {
        return Settings.System.canWrite(this);
    }


    private boolean hasTelephony() {
        // Returns true unless the telephony manager reports PHONE_TYPE_NONE, including when the
        // manager is unavailable.
        boolean result = true;

        TelephonyManager manager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        if (manager != null && manager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            result = false;
        }

        return result;
    }


    private void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
		// Clears the task and item first, so the cancel listener and onSaveInstanceState no longer
		// see a running fetch.
		trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    Audio626300.this.removeDialog(3);
                    boolean online = false;
                    int currentListeners = 0,
                            peakListeners = 0,
                            bitRate = 0,
                            maxListeners = 0,
                            unique = 0;
					// With real metadata, the title gets two line separators and the song title
					// appended, and trackInfoShoutcast lists the status, listener counts and
					// bitrate. A status of 0 shows as offline and any other value as online.
					if (metadata != null && metadata != TrackMetadata.empty()) {
						online = (metadata.status == 0 ? false : true);
						currentListeners = metadata.currentListeners;
						peakListeners = metadata.peakListeners;
						maxListeners = metadata.maxListeners;
						unique = metadata.uniqueListeners;
						bitRate = metadata.bitrate;

                        String newLine = System.getProperty("line.separator");
                        trackInfoTitle = (metadata.getSongTitle().length() > 0)
                                ? item.title + newLine + newLine + metadata.getSongTitle()
                                : item.title;
                        trackInfoShoutcast = getString(online
                                ? R.string.metadata_status_online
                                : R.string.metadata_status_offline);
                        trackInfoShoutcast += newLine + getString(
                                R.string.metadata_current_listeners, currentListeners, unique);
                        trackInfoShoutcast += newLine + getString(R.string.metadata_peak_listeners, peakListeners);
                        trackInfoShoutcast += newLine + getString(R.string.metadata_max_listeners, maxListeners);
                        trackInfoShoutcast += newLine + getString(R.string.metadata_bitrate, bitRate);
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
                    Audio626300.this.showDialog(2);
                    isDifferentFromLastBad(item.uri);
                }
            });
        }
    }


	/* (non-Javadoc)
	 * @see android.app.Activity#onDestroy()
	 */
	@Override
	public void onDestroy() {
		// Cancels any running info fetch so its callbacks stop touching this activity's dialogs.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		trackInfoItem = null;

		audioService = null;

		super.onDestroy();
	}


	/**
	 * Every broadcast is ignored unless the service is playing this list. STATE_CHANGED needs its
	 * STATE extra to name a PlaybackState constant, or valueOf throws. After any state change the
	 * rows are redrawn, so their per-track indicators follow.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!isPlaylistActive()) {
				// the service is not running our playlist
				return;
			}

			if ("com.mivorio.dev127586.app1073609.broadcast.STATE_CHANGED".equals(action)) {
				String value = intent.getStringExtra("com.mivorio.dev127586.app1073609.extra.STATE");
				intent.getIntExtra("com.mivorio.dev127586.app1073609.extra.PLAYER_TYPE", 0);

				switch (AudioService.PlaybackState.valueOf(value)) {
					// Preparing shows the pause button and a reset position before playback
					// begins, so a second tap cannot queue another play.
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
                        resetBlink();

                        if (seekBar != null) {
							seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
					case Stopped:
						resetSeekBar();
						updatePlayPauseButtons(false);
                        resetBlink();

                        // When playback stops, a real title is blanked, but a no_track text is
                        // left as it is.
                        if (statusText != null &&
								!statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
                        break;
					case Playing:
						refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        resetBlink();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        // The paused state blinks the current time until Preparing, Stopped or
                        // Playing resets it.
                        startBlink();
                        break;
                    default:
                        break;
                }

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev127586.app1073609.broadcast.POSITION_CHANGED".equals(action)) {
				// update the seekbar and time
				if (seekBar != null) {
					int newPosition = intent.getIntExtra("com.mivorio.dev127586.app1073609.extra.SEEK_POSITION", 0);
					seekBar.setProgress(newPosition);
					setCurrentTime(TimeFormatter.format(newPosition));
				}
			} else if ("com.mivorio.dev127586.app1073609.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String newText = intent.getStringExtra("com.mivorio.dev127586.app1073609.extra.NOW_PLAYING_TEXT");
				// Empty text shows no_track. If the service has stopped while a real title is
				// shown, the title is blanked instead of replaced.
				if (newText == null || newText.length() == 0) {
					newText = getString(R.string.no_track);
				} else if ( audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
					newText = "";
				}
				setTrackTitle(newText);
			} else if ("com.mivorio.dev127586.app1073609.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.mivorio.dev127586.app1073609.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}


 	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}


	/**
	 * A raw AsyncTask that reconciles each playlist row's cache record with the files on disk and
	 * with the service's playback. It reports whether anything changed so the rows can be redrawn.
	 * activity must be set before execute.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio626300 activity;
		/**
		 * @see android.os.AsyncTask#onCancelled()
		 */
		@Override
		protected final void onCancelled() {
		}
		/**
		 * @see android.os.AsyncTask#doInBackground(java.lang.Object[])
		 */
		@Override
		protected final Object doInBackground(Object[] args) {
			boolean dataChanged = false;
			final Playlist list = activity.playlist;
			if (list == null || activity.audioCacheService == null) {
				if (list == null || activity.audioCacheService == null) {
					return dataChanged;
				}
				AudioCacheService audioCache = activity.audioCacheService;
			} else {
				// The connection state is read once for the whole pass. Rows in the QUEUED state
				// are enqueued only when it is true.
				boolean mobileAvailable = NetworkUtils.isConnected();
				AudioService audioService = activity.audioService;
				if (audioService != null) {
					boolean isPlaying = list.isSameList(audioService.getPlaylist());
					// When the service is playing a different list, the current track is
					// AudioItem.empty(), which is what every row is compared against.
					AudioItem currentTrack = isPlaying ? audioService.getCurrentItem() : AudioItem.empty();
					int trackCount = list.size();
					for (int i = 0; i < trackCount && !isCancelled(); ++i) {
						AudioItem item = list.getItem(i);
						if (item != null) {
							String uri = item.uri;

							boolean isCurrentTrack = item.isSameAs(currentTrack);

							if (activity.audioCacheService.isKnown(uri)) {
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
								// A cached flag is dropped when the cached file no longer exists.
								if (cacheItem.cached) {
									if (activity.audioCacheService == null || cacheItem.fileName == null || cacheItem.fileName.length() <= 0 || !new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists()) {
										// no file
										activity.audioCacheService.setItemFlag(uri, false);
										dataChanged = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									// "(...) == false" holds when the cache service is present,
									// the file name is non-empty, and the file exists on disk.
									// Only then is a downloaded item marked cached;
									// otherwise its state resets to NONE.
									if ((activity.audioCacheService == null || cacheItem.fileName == null || cacheItem.fileName.length() <= 0 || !new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists()) == false) {
										activity.audioCacheService.setItemFlag(uri, true);
										dataChanged = true;
									} else {
										// the cache or file is invalid, so remove it
										activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
										dataChanged = true;
									}
								}
								CacheItem.CacheState cacheState = cacheItem.state;
								if (mobileAvailable && cacheState == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										activity.audioCacheService.enqueueDownload(item.uri);
									}
								} else if ((cacheState == CacheItem.CacheState.PLAYING ||
										cacheState == CacheItem.CacheState.STREAMING) &&
										(!isPlaying || !isCurrentTrack)) {
									activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
									dataChanged = true;
								}
							}

							// The service's current row receives its live state last, after any
							// file checks above have run.
							if (isPlaying && isCurrentTrack) {
								if (audioService.isPlaying()) {
									if (audioService.isStreaming()) {
										activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
									} else {
										activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
									}
									dataChanged = true;
								} else if (audioService.isPaused()) {
									activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
									dataChanged = true;
								}
							}
						}
					}
				} else {
					// Without a service, only the file checks run, and every row in the DOWNLOADED
					// state counts as a change.
					int trackCount = list.size();
					for (int i = 0; i < trackCount && !isCancelled(); ++i) {
						AudioItem item = list.getItem(i);
						if (item != null) {
							String uri = item.uri;

							// check for a cached file
							if (activity.audioCacheService.isKnown(uri)) {
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
								if (cacheItem.cached) {
									if (activity.audioCacheService == null || cacheItem.fileName == null || cacheItem.fileName.length() <= 0 || !new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists()) {
										// no file
										activity.audioCacheService.setItemFlag(uri, false);
										dataChanged = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if ((activity.audioCacheService == null || cacheItem.fileName == null || cacheItem.fileName.length() <= 0 || !new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists()) == false) {
										activity.audioCacheService.setItemFlag(uri, true);
									} else {
										// the cache or file is invalid, so remove it
										activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
									}
									dataChanged = true;
								}
							}
						}
					}
				}
			}
			return dataChanged;
		}
		/**
		 * @see android.os.AsyncTask#onPostExecute(java.lang.Object)
		 */
		@Override
		protected final void onPostExecute(Object result) {
			// Redraws the rows only when the pass reported a change and the activity still has its
			// RecyclerView.
			Boolean dataChanged = (Boolean)result;
			if (!isCancelled() && dataChanged && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}


	private void expandPlaylist() {
        // Registers a freshly built playlist with the manager's current-playlist holder, carrying
        // the id, modes and owner, then asks the manager to expand it from the resource arrays and
        // save the result. The answer arrives as PLAYLIST_EXPANDED or ERROR. The progress started
        // here stops on EXPANDED, on ERROR_EXPANDING, or in onStop.
        Intent playlistIntent = new Intent("com.mivorio.dev127586.app1073609.Audio626300.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio626300_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio626300/playlist_14";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio626300_PlaylistManager.setCurrentPlaylist(expander.build());
        playlistIntent.putExtra("com.mivorio.dev127586.app1073609.PlaylistManager.extra.FILES_RES_ID", R.array.Audio626300_track_files);
        playlistIntent.putExtra("com.mivorio.dev127586.app1073609.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio626300_track_titles);
        playlistIntent.putExtra("com.mivorio.dev127586.app1073609.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio626300_track_descriptions);
        playlistIntent.putExtra("com.mivorio.dev127586.app1073609.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio626300_track_types);
        playlistIntent.putExtra("com.mivorio.dev127586.app1073609.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
        playlistIntent.putExtra("com.mivorio.dev127586.app1073609.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(playlistIntent);

		startRefreshProgress();
	}


	private void savePlaylist() {
        // The playlist reaches the manager through the static setCurrentPlaylist, not as an intent
        // extra.
        Intent playlistIntent = new Intent("com.mivorio.dev127586.app1073609.Audio626300.PlaylistManager.action.SAVE", null, this, Audio626300_PlaylistManager.class);
        playlistIntent.putExtra("com.mivorio.dev127586.app1073609.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
        Audio626300_PlaylistManager.setCurrentPlaylist(playlist);
        startService(playlistIntent);
	}


	private void refreshPlaylistView() {
		// Creates the adapter on first use, later only swaps the playlist into it, and restores
		// the saved scroll position. Autoplay needs both a playlist and a bound service; when
		// either is missing, autoPlayTrack stays set for onServiceConnected.
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this,
			                                            this,
			                                            this,
			                                            playlist,
			                                            R.layout.audio_list_row_audio626300));
		} else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		restoreListPosition();

		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				// check whether we should auto play now or not
				boolean isCurrentTrack = playlist.isSameList(audioService.getPlaylist());
				// The condition reads as stopped OR (paused AND a different list). So a service
				// paused on this same list is not restarted, although autoPlayTrack is still
				// cleared.
				if (audioService.isStopped() || audioService.isPaused() && !isCurrentTrack) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
            } else {
                if (!autoPlayFirst) {
                    return;
                }
                boolean isCurrentTrack = playlist.isSameList(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !isCurrentTrack) {
                    playTrack(0);
                }
            }
            autoPlayFirst = false;
        }
    }


    private void playTrack(int position) {
		// The current index is set even when no track is then sent. The track comes from the
		// adapter, so nothing plays before an adapter is installed.
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem track = adapter != null ? (AudioItem) adapter.getItem(position) : null;
		if (track != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;	// reset cycle
			audioService.setAutoResume(false);
			Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			playIntent.putExtra("com.mivorio.dev127586.app1073609.extra.TRACK_INDEX", position);
			startService(playIntent);
			// Clearing the cached title view forces the next refresh to look it up again.
			trackTitleView = null;
			// When the service is not bound yet, the play intent is also used to bind. The UI
			// refresh then waits for onServiceConnected.
			if (!serviceBound) {
				bindRequested = true;
				bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
				return;
			}
			refreshPlaybackUi();
		}
    }


    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			// Defaults to the top row when no position has been saved.
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}


	private void saveListPosition() {
		if (layoutManager != null) {
            // With no fully visible row (NO_POSITION), index 0 is stored.
            int newIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (newIndex == RecyclerView.NO_POSITION) {
				newIndex = 0;
			}
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor prefsEd = prefs.edit();
				if (prefsEd != null) {
					prefsEd.putInt("listIndex", newIndex);
					if (playlist != null) {
						prefsEd.putString("playerState", playlist.playerState.name());
						int trackIndex = playlist.getCurrentIndex();
						prefsEd.putInt("currentTrack", trackIndex);
					}
					// commit writes synchronously, so the values are on disk before the activity
					// goes into the background.
					prefsEd.commit();
				}
			}
		}
	}


	// Gets the shuffle mode preference or returns the default
	private Playlist.ShuffleMode getShuffleMode() {
		// loadSavedShuffle defaults to SEQUENTIAL whenever the preferences exist, so the playlist
		// and service fallbacks apply only when getPrefs returns null.
		Playlist.ShuffleMode mode = loadSavedShuffle();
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
     * Names the preferences file that holds the shuffle and repeat modes, separate from the
     * getPreferences file used for the list position.
     */
    private static final String ACTIVITY_FILE = "com.mivorio.dev127586.app1073609.AudioActivity";


	// easy access to SharedPreferences
	private SharedPreferences getPrefs() {
		return getSharedPreferences(ACTIVITY_FILE, MODE_PRIVATE);
	}


	// Gets the saved shuffle mode preference
	private Playlist.ShuffleMode loadSavedShuffle() {
        SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			String name = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
			// A stored name that is not a ShuffleMode constant makes valueOf throw.
			return Playlist.ShuffleMode.valueOf(name);
		}
		return null;
	}


	// Gets the repeat mode preference or returns the default
	private Playlist.RepeatMode getRepeatMode() {
		// As with shuffle, the stored value or its OFF default is returned whenever the
		// preferences exist.
		Playlist.RepeatMode mode = loadSavedRepeat();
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


	// Gets the saved repeat mode preference
	private Playlist.RepeatMode loadSavedRepeat() {
        SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			String name = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			// A stored name that is not a RepeatMode constant makes valueOf throw.
			return Playlist.RepeatMode.valueOf(name);
		}
		return null;
	}


	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		// OFF and any unknown mode use the plain repeat icon in the accent color. ONE_TRACK uses
		// the repeat-one icon and ALL_TRACKS the plain icon, both tinted with the primary color.
		ImageView indicator = (ImageView)findViewById(R.id.indicator_repeat);
		if (indicator != null) {
            switch (repeatMode) {
                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    indicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }


	private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
		// Updates the service first, then the local playlist, the indicator and the stored
		// preference. The toast is shown only for non-empty messages, so menu changes, which pass
		// null, stay silent.
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		updateRepeatIndicator(mode);
		// save the preference
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor prefsEd = prefs.edit();
			if (prefsEd != null) {
				prefsEd.putString("REPEAT_MODE", mode.name());
				prefsEd.commit();
			}
		}
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
	}


	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
		// SHUFFLE only recolors the icon and keeps whatever drawable is already set.
		ImageButton indicator = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (indicator != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    indicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }


	private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
		// The local list is reshuffled every time SHUFFLE is chosen. The service's list is
		// reshuffled only when its order differs from the local list, or when there is no local
		// list.
		if (playlist != null) {
			playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist serviceList = null;
		if (audioService != null) {
            serviceList = audioService.getPlaylist();
        }
        if (serviceList != null) {
            serviceList.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // For example, when the service holds a list whose order hasSameOrder reports as
                // matching the local one, that list is not shuffled again.
                boolean playlistResetNeeded = (playlist != null ? !serviceList.hasSameOrder(playlist) : true);
                if (playlistResetNeeded) {
                    serviceList.shuffle();
                }
            }
        }

		updateShuffleIndicator(mode);

		// save the preference
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor prefsEd = prefs.edit();
			if (prefsEd != null) {
				prefsEd.putString("PLAYLIST_MODE", mode.name());
				prefsEd.commit();
			}
		}

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }


	private void showPermissionDialog(
			String message,
			DialogInterface.OnClickListener listener,
			DialogInterface.OnCancelListener cancelListener) {
		// The same click listener handles OK and Cancel and tells them apart by the which
		// argument.
		new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}


	private void startBlink() {
		if (blinker != null) {
			blinker.start();
		}
	}

    private void resetBlink() {
        // Stops the blink and forces the time visible again. Nothing happens while the
        // current-time view has not been looked up yet.
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
	}


	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Both results arrive here, and neither branch takes any action.
			if ("com.mivorio.dev127586.app1073609.SetRingtoneService.RINGTONE_SET".equals(action)) {
				// the sound was set
			} else if ("com.mivorio.dev127586.app1073609.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}


	private void startRefreshProgress() {
		// Before the menu exists, the request is stored in progressWhenReady, and
		// onCreateOptionsMenu replays it.
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
            progressWhenReady = false;
        } else {
			progressWhenReady = true;
        }
    }


    private void stopRefreshProgress() {
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressWhenReady = false;
    }


	private boolean isPlaylistActive() {
        // The central gate for playback UI: the service must be bound, a playlist must exist, and
        // the service's list must be the same list as this one.
        return (audioService != null && playlist != null && playlist.isSameList(audioService.getPlaylist()));
    }


    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // isCurrentTrack is computed before the playlist field is replaced. It is true when
            // the service has no list or holds the same list as the old field, and false when
            // there is no service. LOADED then takes the manager's list, applies the saved modes,
            // hands it to the service, redraws and saves it.
            if ("com.mivorio.dev127586.app1073609.Audio626300.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean isCurrentTrack = (audioService != null)
                        ? (audioService.getPlaylist() != null
                            ? audioService.getPlaylist().isSameList(playlist)
                            : true)
                        : false;
                Playlist.RepeatMode rm = getRepeatMode();
                Playlist.ShuffleMode sm = getShuffleMode();
                Playlist p = Audio626300_PlaylistManager.getCurrentPlaylist();
                if (p != null) {
                    playlist = p;
                    playlist.repeatMode = rm;
                    playlist.shuffleMode = sm;
                    setServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
					savePlaylist();
					if (isCurrentTrack) {
						audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;   // reset cycle
					}
                    refreshPlaybackUi();
                    if (audioService != null && isPlaylistActive()) {
                        if (AudioService.PlaybackState.Paused == audioService.getState()) {
                            startBlink();
                        }
                    }
                }
			} else if ("com.mivorio.dev127586.app1073609.Audio626300.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A playlist that could not be loaded is rebuilt by expanding it from the resource
                // arrays.
                expandPlaylist();
            } else if ("com.mivorio.dev127586.app1073609.Audio626300.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Follows the same steps as LOADED but does not save here, since expandPlaylist
                // already asked the manager to save after expanding, and it stops the refresh
                // progress.
                boolean isCurrentTrack = (audioService != null)
                        ? (audioService.getPlaylist() != null
                        ? audioService.getPlaylist().isSameList(playlist)
                        : true)
                        : false;
                Playlist.RepeatMode rm = getRepeatMode();
                Playlist.ShuffleMode sm = getShuffleMode();
                Playlist p = Audio626300_PlaylistManager.getCurrentPlaylist();
                if (p != null) {
                    playlist = p;
                    playlist.repeatMode = rm;
                    playlist.shuffleMode = sm;
                    setServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (isCurrentTrack) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;   // reset cycle
                    }
                }
                stopRefreshProgress();
            } else if ("com.mivorio.dev127586.app1073609.Audio626300.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // no action needed
            } else if ("com.mivorio.dev127586.app1073609.Audio626300.PlaylistManager.broadcast.ERROR".equals(action)) {
                String value = intent.getStringExtra("com.mivorio.dev127586.app1073609.PlaylistManager.extra.STATUS");
                if (value != null) {
                    // The STATUS extra must name a PlaylistStatus constant. Only ERROR_EXPANDING
                    // stops the progress; other errors leave it running.
                    PlaylistStatus status = PlaylistStatus.valueOf(value);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
							break;
						default:
                            break;
                    }
                }
            }
        }
    }


	private String getSoundTypeName(int soundType) {
		// Accepts only the three RingtoneManager types used by setAsSound and throws for anything
		// else.
		int soundTypeTextId;
        switch (soundType) {
            case RingtoneManager.TYPE_ALARM:
				soundTypeTextId = R.string.alarm_sound;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
                soundTypeTextId = R.string.notification_sound;
				break;
            case RingtoneManager.TYPE_RINGTONE:
                soundTypeTextId = R.string.ringtone;
				break;
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        return getString(soundTypeTextId);
	}


	// hands the playlist to the service, keeping the service's current track when the lists match
	private void setServicePlaylist(Playlist p) {
		// When the service list differs from the playlist field and is not the same list as p, the
		// method returns and the service keeps its own list. Otherwise the current index is
		// carried over. For example, if the service is at index 3 but p holds a different item
		// there, the playing item is searched in p, first by item and then by uri; if found at 5,
		// p's current index becomes 5. The service's playback state is then copied into p before p
		// is handed over.
		if (audioService != null && p != null) {
			Playlist serviceList = audioService.getPlaylist();
			if (serviceList != null) {
				Playlist.checkConsistency();
				if (!serviceList.isEqualTo(playlist)) {
					if (!serviceList.isSameList(p)) {
						return;
					}
					int index = serviceList.getCurrentIndex();
					// When p does not hold the item the service is playing at the service list's index,
					// the index is found in p: first by item, then by uri; otherwise it stays -1.
					if (index == -1 || !AudioItem.areSame(p.getItem(index), audioService.getCurrentItem())) {
						AudioItem current = audioService.getCurrentItem();
						if (current != null) {
							index = p.indexOf(current);
							if (index == -1) {
								index = p.indexOfUri(current.uri);
							}
						} else {
							index = -1;
						}
					}
					if (p.isValidIndex(index)) {
						p.setCurrentIndex(index);
					}
				}
				p.playerState = audioService.getState();
			}
			audioService.setPlaylist(p);
            audioService.startPosition = 0;	// reset cycle
		}
	}


    private void setSoundWithPermission(int requestCode, int trackIndex) {
        // The pending values are stored first so the rationale dialog and
        // onRequestPermissionsResult can find the sound kind and track index later.
        pendingRequestCode = requestCode;
        pendingRingtoneType = trackIndex;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // check whether to show the reason for this
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // show an explanation and then request the permission
                showPermissionDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
										// Reads the field when the button is clicked, so a cancel
										// or another request made in between determines the code
										// used.
										ActivityCompat.requestPermissions(Audio626300.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
										break;
									case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingRingtoneType = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialogInterface) {
								pendingRequestCode = -1;
								pendingRingtoneType = -1;
							}
						}
				);
            } else {
                // request the permission
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
			}
		} else {
            // With the permission already granted, the sound is set at once and the pending values
            // are cleared.
            switch (requestCode) {
                case 1:
                    setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
                case 2:
                    setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
                    setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
            }
            pendingRequestCode = -1;
			pendingRingtoneType = -1;
		}
    }
}
