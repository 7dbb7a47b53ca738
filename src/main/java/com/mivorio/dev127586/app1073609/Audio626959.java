package com.mivorio.dev127586.app1073609;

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
 * Acts as the click listener for the control buttons and as the row click and row context menu
 * callback for PlaylistAdapter, so all user input from the list and the control bar lands in this
 * class.
 */
public class Audio626959 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackMenuListener {
	/**
	 * The list shown in the RecyclerView; it is replaced when the playlist manager broadcasts a
	 * loaded or expanded list, and after onServiceConnected it can be the very object the service
	 * plays.
	 */
	private Playlist playlist;
	/**
	 * Read from PodcastPreferences in onStart each time the activity becomes visible.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * One Toast is reused so a new message replaces the text of the one on screen instead of
	 * queueing behind it.
	 */
	private Toast toast = null;
	/**
	 * ARGB defaults until applyToolbarTheme runs; primaryColor tints active controls and a mode
	 * that is on, secondaryColor tints indicators whose mode is off.
	 */
	private int primaryColor = 0xdfffffff;
	private int secondaryColor = 0xdfffffff;

    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
    private LocalBroadcastManager broadcastManager;

	private AudioService audioService;
	/**
	 * True only between onServiceConnected and either onServiceDisconnected or onStop.
	 */
	private boolean serviceBound = false;
	/**
	 * Set when bindService has been called, so onStart does not bind twice and onStop unbinds even
	 * if the connection callback has not arrived yet.
	 */
	private boolean bindRequested = false;
	/**
	 * Receives the playback service once bound and reconciles the two playlists before any
	 * auto-play.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override public void onServiceConnected(ComponentName className, IBinder binder) {
			// The binder carries a reference to the service; audioService may come out null, which
			// is why the steps below check it before use.
			ServiceBinder sb = (ServiceBinder)binder;
			audioService = (AudioService)sb.serviceRef.get();
			serviceBound = true;
			refreshControls();
			// A service already paused on this same list gets the paused-time blink back, since
			// onStop stopped the blinker.
			if((audioService != null) && isCurrentPlaylistPlaying()
				&& (audioService.getState() == AudioService.PlaybackState.Paused)) {
				startTitleBlink();
			}
			if((playlist != null) && (audioService != null)) {
				Playlist servicePlaylist = audioService.getPlaylist();
				// A non-empty service list that is the same list wins: the activity adopts the
				// service's object so both share current index and player state, and the adapter
				// is pointed at it. An empty or missing service list is given this activity's list
				// instead; a service holding a different non-empty list is left alone.
				if((servicePlaylist != null) && (servicePlaylist.size() != 0)) {
					if(playlist.isSameList(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.startPosition = 0;
						audioService.setAutoResume(false);
						PlaylistAdapter pa = (PlaylistAdapter)(recyclerView.getAdapter());
						if(pa != null) pa.setPlaylist(servicePlaylist);
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoResume(false);
				}
				// autoPlayTrack comes from the launching intent and is played once; it and
				// reloadPending are cleared so a later reconnect does not start the track again.
				if(autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					reloadPending = false;
				} else if(reloadPending) {
					playTrack(0);
					reloadPending = false;
				}
			}
			
			// Runs for every connection, so the indicators reflect the saved modes even when no
			// playlist exists yet.
			updateModeIndicators();
		}
		
		@Override public void onServiceDisconnected(ComponentName className) {
			serviceBound = false;
		}
	};
	
	private AudioCacheService audioCacheService;
	private boolean cacheBound;
	/**
	 * Binding the cache service triggers a full cache reconciliation, because CacheSyncTask reads
	 * audioCacheService and would do nothing if started before the bind.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override public void onServiceConnected(ComponentName className, IBinder binder) {
			ServiceBinder sb = (ServiceBinder)binder;
			audioCacheService = (AudioCacheService)sb.serviceRef.get();
			cacheBound = true;
			// The current cache file is set before the per-activity file is merged into it and
			// deleted, so merged entries land in the shared file.
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.mergeAndDelete("Audio626959_cache.dat");
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.activity = Audio626959.this;
			cacheSyncTask.execute();
		}
		
		// Dropping the references makes later menu actions fall back to starting the cache service
		// with intents.
		@Override public void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			loadingTask = null;
			audioCacheService = null;
		}
	};

	private CacheCallback loadingTask;
	private CacheSyncTask cacheSyncTask;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshMenuItem;
	
	private SeekBar seekBar;
	private TextView titleView, currentTimeView, totalTimeView;
	private ImageButton playButton, pauseButton;
	/**
	 * Last text passed to setTitleText; saved across recreation and compared with the no_track
	 * string to decide whether a new title may overwrite it.
	 */
	private String statusText;
	// Toggles the elapsed time on and off while playback is paused.
	private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
		@Override public void run() {
			if(currentTimeView != null) {
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});
	/**
	 * The blinker sets the time view to this value and then flips it, so each tick alternates
	 * visible and invisible.
	 */
	private boolean blinkVisible = false;
	/**
	 * Created with the activity on the main thread; lookup callbacks post dialog work through it
	 * so views are touched on that thread.
	 */
	private final Handler handler = new Handler();
	/**
	 * These flags gate which context menu entries and share action are offered; all start enabled
	 * and nothing in this class turns them off.
	 */
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean alarmEnabled = true;
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	/**
	 * True when the track resources need expanding through the playlist manager; it drives saving
	 * in onStop and reloading in onRestart.
	 */
	private boolean playlistExpandable;
	/**
	 * When set, the first track is played once both the playlist and the service are available;
	 * onCreate resets it.
	 */
	private boolean reloadPending;
	/**
	 * Records that the refresh spinner was requested before the options menu existed;
	 * onCreateOptionsMenu replays it and it survives recreation.
	 */
	private boolean progressRunning;
	/**
	 * Decides whether the refresh menu item is kept; set when the list is expandable.
	 */
	private boolean needRefreshAction;
	/**
	 * Index passed to DefaultTitles for share text when no track description is available; -1
	 * means not chosen yet, filled in onCreate.
	 */
	int defaultTitleIndex = -1;

	/**
	 * The inflated body of dialog 2, kept so the fields can be refilled and its scroll offset read
	 * on save.
	 */
	private View trackInfoView;
	boolean showingTrackInfo;
	int trackInfoScrollY;
	/**
	 * Text shown in the track info dialog; all of it is saved and restored with the instance state
	 * so a rotated dialog shows the same content.
	 */
	String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear,
		trackInfoShoutcast, trackInfoDescription;
	/**
	 * The item whose info is being fetched while dialog 3 is up; saved as a parcelable so a
	 * recreated activity knows a lookup was in progress.
	 */
	AudioItem pendingItem;
	/**
	 * The running lookup, kept so cancelling dialog 3 or destroying the activity can cancel it.
	 */
	TrackInfoTask pendingTask;
	/**
	 * Uri of a stream whose lookup is not repeated; shouldFetchInfo compares against it and it is
	 * saved across recreation.
	 */
	volatile String lastBadHtml;
	/**
	 * Request code (1 ringtone, 2 notification, 3 alarm) and list position held across permission
	 * prompts; -1 in both means nothing pending.
	 */
	private int pendingRequestCode = -1;
	private int pendingItemIndex = -1;

	/**
	 * Track position requested by the launching intent, or -1; consumed by setupAdapter or
	 * onServiceConnected, whichever finds both playlist and service first.
	 */
	private int autoPlayTrack = -1;

	/**
	 * True between onRetainCustomNonConfigurationInstance and the next onPause.
	 */
	private boolean retainingInstance;
	private int rotation = -1;

	/**
	 * Static, so every instance of this activity shares one checker.
	 */
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
	private static boolean firstRun = true;

	private int toolbarColor;
	
	/**
	 * Lower-casing "Audio" gives the result "audio_event".
	 */
	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}
	
	/**
	 * True when the bound service holds the same list as this activity, whatever its state; paused
	 * or stopped playback of this list also counts, which is what lets the UI show service state
	 * here.
	 */
	private boolean isCurrentPlaylistPlaying() {
		return (audioService != null) && (playlist != null) && playlist.isSameList(audioService.getPlaylist());
	}
	
	/**
	 * Builds share text: title, then album, artist and year in that order inside brackets, each
	 * present part separated by ", ". Example: title "Song", album "A", no artist, year "1999"
	 * gives "Song (A, 1999)". Web links append a space and the uri; an item without a title yields
	 * just its uri.
	 */
	private String describeTrack(AudioItem item) {
		String s = "";
		
		if(item != null) {
			String title = item.title;
			if((title != null) && (title.length() > 0)) {
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean hasAlbum = ((album != null) && (album.length() > 0));
				boolean hasArtist = ((artist != null) && (artist.length() > 0));
				boolean hasYear = ((year != null) && (year.length() > 0));
				if(hasAlbum || hasArtist || hasYear) {
					s = title + " (";
					if(hasAlbum) {
						s += album;
						if(hasArtist) s += ", " + artist;
						if(hasYear) s += ", " + year;
					} else if(hasArtist) {
						s += artist;
						if(hasYear) s += ", " + year;						
					} else if(hasYear) {
						s += year;
					}
					s += ")";
				} else {
					s = title;
				}
				if(item.isWebLink()) {
					if(s.length() > 0) s += " ";
					s += item.uri;
				}
			} else {
				String streamUri = item.uri;
				if((streamUri != null) && (streamUri.length() > 0)) s = item.uri;
			}
		}
		
		// The result is always wrapped in the listening_to format, also when the built text is
		// empty or the item is null.
		return getString(R.string.listening_to, s);
	}
	
	/**
	 * statusText is recorded even when the view cannot be found, so the title survives to be saved
	 * and restored.
	 */
	private void setTitleText(String title) {
		statusText = title;
		if(titleView == null) {
			titleView = (TextView)findViewById(R.id.track_title);
		}
		if(titleView != null) {
			titleView.setText(title);
		}
	}

	private void setCurrentTimeText(String s) {
		if(currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if(currentTimeView != null) {
			currentTimeView.setText(s);
		}
	}

	private void startTitleBlink() {
		if(titleBlinker != null) {
			titleBlinker.start();
		}
	}
	
	/**
	 * Exactly one of the two buttons is visible; pause shows only while playing and the service is
	 * on this list, so playback of another list shows play here.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		boolean showPause = playing && isCurrentPlaylistPlaying();

		if(playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if(playButton != null) {
			if(showPause) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if(pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if(pauseButton != null) {
			if(showPause) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}
	
	/**
	 * Setting a sound needs external storage, and CacheSyncTask treats cache files as unusable
	 * when it is not mounted.
	 */
	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}
	
	/**
	 * The playlist object goes to the manager through its static current playlist rather than
	 * inside the intent; only the file name travels as an extra.
	 */
	private void savePlaylist() {
		Intent playlistIntent = new Intent("com.mivorio.dev127586.app1073609.Audio626959.PlaylistManager.action.SAVE", null, this, Audio626959_PlaylistManager.class);
		playlistIntent.putExtra("com.mivorio.dev127586.app1073609.PlaylistManager.extra.FILENAME", "Audio626959_playlist.json");
		Audio626959_PlaylistManager.setCurrentPlaylist(playlist);
		startService(playlistIntent);
	}
	
	/**
	 * From Android 6.0 writing system settings needs a separate user grant; earlier releases
	 * granted it with the manifest.
	 */
	private boolean canWriteSettings() {
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		return true;
	}
	
	/**
	 * The choice is stored first so onActivityResult can resume the same action after the user
	 * returns from the system settings screen.
	 */
	private void requestWriteSettingsPermission(int requestCode, int itemIndex) {
		this.pendingRequestCode = requestCode;
		this.pendingItemIndex = itemIndex;
		showConfirmDialog(getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					switch(which) {
						case DialogInterface.BUTTON_POSITIVE:
							// Request code 50 is the value onActivityResult checks to recognise
							// the return from this screen.
							Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
							// The package uri tells the settings screen which app the permission
							// page is for.
							intent.setData(Uri.parse("package:com.mivorio.dev127586.app1073609"));
							startActivityForResult(intent, 50);
							break;
						case DialogInterface.BUTTON_NEGATIVE:
						default:
							pendingRequestCode = -1;
							pendingItemIndex = -1;
							break;
					}
				}
			}, new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					pendingRequestCode = -1;
					pendingItemIndex = -1;
				}
			});
	}
	
	/**
	 * A missing telephony manager is treated as having telephony; only PHONE_TYPE_NONE counts as a
	 * device without a phone.
	 */
	private boolean hasTelephony() {
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		return (telephonyManager == null)
			|| (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}
	
	/**
	 * The reply arrives as a local broadcast: PLAYLIST_LOADED installs the list and
	 * PLAYLIST_NOT_LOADED makes the receiver expand the list from resources.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent playlistIntent = new Intent("com.mivorio.dev127586.app1073609.Audio626959.PlaylistManager.action.LOAD", null, this, Audio626959_PlaylistManager.class);
		playlistIntent.putExtra("com.mivorio.dev127586.app1073609.PlaylistManager.extra.FILENAME", "Audio626959_playlist.json");
		playlistIntent.putExtra("com.mivorio.dev127586.app1073609.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(playlistIntent);
	}
	
	/**
	 * Uses the activity's own preferences file, separate from the named file getPrefs returns;
	 * with nothing stored it scrolls to position 0.
	 */
	private void restoreListPosition() {
		SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
		if(preferences != null) {
			int index = preferences.getInt("listIndex", 0);
			if(layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
		}
	}

    /**
     * When no row is completely visible the position falls back to 0; the player state and current
     * index are stored beside it, and commit writes synchronously.
     */
    private void saveListPosition() {
		if(layoutManager != null) {
			int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
			if(firstVisible == -1) {
				firstVisible = 0;
			}
			SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
			if(preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
				if(editor != null) {
					editor.putInt("listIndex", firstVisible);
					if(playlist != null) {
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}
	
	/**
	 * Creates the adapter once and afterwards only swaps its playlist, so the RecyclerView keeps
	 * its adapter across list reloads.
	 */
	private void setupAdapter() {
		if(recyclerView == null) return;

		if(recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio626959));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if(adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		restoreListPosition();

		if((playlist != null) && (audioService != null)) {
			// Auto-play does not interrupt playback: it starts only when the service is stopped,
			// or paused on a different list. Example: service playing another list means nothing
			// starts, yet autoPlayTrack is still cleared.
			if(autoPlayTrack >= 0) {
				boolean sharePlaylist = playlist.isSameList(audioService.getPlaylist());
				if(audioService.isStopped() || (audioService.isPaused() && !sharePlaylist)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else {
				// Returning here leaves reloadPending as it is, so a later call can still act on
				// it.
				if(!reloadPending) return;
				boolean sharePlaylist = playlist.isSameList(audioService.getPlaylist());
				if(audioService.isStopped() || (audioService.isPaused() && !sharePlaylist)) {
					playTrack(0);
				}
			}
			reloadPending = false;
		}
	}
	
	/**
	 * Local list and service list are handled separately. When both are the same object, shuffling
	 * the local one makes hasSameOrder true, so the service list is not shuffled a second time.
	 * The mode is stored under PLAYLIST_MODE, which getShuffleMode reads first.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String toastText) {
		if(playlist != null) {
			playlist.shuffleMode = mode;
			if(mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
		if(servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
			if((mode == Playlist.ShuffleMode.SHUFFLE)
				&& ((playlist == null) || !servicePlaylist.hasSameOrder(playlist))) {
				servicePlaylist.shuffle();
			}
		}
		updateShuffleIndicator(mode);
		SharedPreferences preferences = getPrefs();
		if(preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if(editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if((toastText != null) && (toastText.length() > 0)) {
			showToast(toastText);
		}
	}
	
	/**
	 * Shuffle on keeps the current drawable and tints it primaryColor; sequential and any other
	 * mode reset the drawable and tint it secondaryColor.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
		ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
		if(shuffleIndicator != null) {
			switch(mode) {
				case SEQUENTIAL:
					shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					shuffleIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}
	
	/**
	 * The service is updated before the local list so repeat applies to playback even when no
	 * playlist is loaded; the mode is stored under REPEAT_MODE.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
		if(audioService != null) audioService.setRepeatMode(mode);
		if(playlist != null) playlist.repeatMode = mode;
		updateRepeatIndicator(mode);
		SharedPreferences preferences = getPrefs();
		if(preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if(editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if(toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}
	
	/**
	 * ONE_TRACK switches to the repeat-one drawable; OFF and ALL_TRACKS use the plain repeat
	 * drawable, told apart only by tint.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode mode) {
		ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
		if(repeatIndicator != null) {
			switch(mode) {
				case OFF:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeatIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
					repeatIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}
	
	private void updateModeIndicators() {
		updateShuffleIndicator(getShuffleMode());
		updateRepeatIndicator(getRepeatMode());
	}
	
	/**
	 * valueOf throws IllegalArgumentException if the stored string is not a constant name; null is
	 * returned only when no preferences object is available.
	 */
	private Playlist.ShuffleMode loadSavedShuffleMode() {
		SharedPreferences preferences = getPrefs();
		return (preferences != null)
			? Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()))
			: null;
	}
	
	private Playlist.RepeatMode loadSavedRepeatMode() {
		SharedPreferences preferences = getPrefs();
		return (preferences != null)
			? Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()))
			: null;
	}
	
	/**
	 * When preferences exist, the stored value or its SEQUENTIAL default is returned and the
	 * playlist and service are not consulted; the fallback chain runs only when getPrefs yields
	 * null.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode mode = loadSavedShuffleMode();
		if(mode == null) {
			if(playlist != null) {
				mode = playlist.shuffleMode;
			} else if(audioService != null) {
				mode = audioService.getShuffleMode();
			} else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}
	
	/**
	 * Same lookup order as getShuffleMode, with OFF as the final default.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode mode = loadSavedRepeatMode();
		if(mode == null) {
			if(playlist != null) {
				mode = playlist.repeatMode;
			} else if(audioService != null) {
				mode = audioService.getRepeatMode();
			} else {
				mode = Playlist.RepeatMode.OFF;
			}
		}
		return mode;
	}
	
	/**
	 * Named file, so the saved modes are shared with any code opening the same name, separate from
	 * the per-activity file used for list position.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.mivorio.dev127586.app1073609.AudioActivity", Context.MODE_PRIVATE);
	}
	
	/**
	 * progressRunning ends up true only when the spinner had to be deferred because the refresh
	 * item did not exist yet.
	 */
	private void showRefreshSpinner() {
		boolean startWhenReady;
		if(refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			startWhenReady = false;
		} else {
			// The menu is not created yet; start once it is.
			startWhenReady = true;
		}
		progressRunning = startWhenReady;
	}

	private void hideRefreshSpinner() {
		if(refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		
		progressRunning = false;
	}
	
	/**
	 * An empty playlist shell carrying id, modes and owner class is parked in the manager's static
	 * slot, and the resource array ids tell it what to expand. The manager saves after expanding
	 * and replies with PLAYLIST_EXPANDED, or ERROR with ERROR_EXPANDING; both hide the spinner
	 * started here.
	 */
	private void expandPlaylist() {
		Intent expandIntent = new Intent("com.mivorio.dev127586.app1073609.Audio626959.PlaylistManager.action.EXPAND", null,
			getApplicationContext(), Audio626959_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.id = "Audio626959/playlist_12";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerClassName = this.getClass().getName();
		Audio626959_PlaylistManager.setCurrentPlaylist(expander.build());
		expandIntent.putExtra("com.mivorio.dev127586.app1073609.PlaylistManager.extra.FILES_RES_ID", R.array.Audio626959_track_files);
		expandIntent.putExtra("com.mivorio.dev127586.app1073609.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio626959_track_titles);
		expandIntent.putExtra("com.mivorio.dev127586.app1073609.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio626959_track_descriptions);
		expandIntent.putExtra("com.mivorio.dev127586.app1073609.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio626959_track_types);
		expandIntent.putExtra("com.mivorio.dev127586.app1073609.PlaylistManager.extra.FILENAME", "Audio626959_playlist.json");
		expandIntent.putExtra("com.mivorio.dev127586.app1073609.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expandIntent);
		showRefreshSpinner();
	}
	
	/**
	 * Null or empty text is ignored.
	 */
	private void showToast(String text) {
		if((text != null) && (text.length() > 0)) {
			if(toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if(toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
	}
	
	/**
	 * The same click listener serves both buttons, so callers switch on the button id; back or
	 * outside touch goes to the cancel listener.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		android.support.v7.app.AlertDialog.Builder dialog;
		dialog = new android.support.v7.app.AlertDialog.Builder(this).setMessage(message)
			.setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener);
		dialog.create().show();
	}
	
	/**
	 * Checks run in order and each failure shows a toast and returns: storage mounted, playlist
	 * loaded, valid index, not a live stream, and for ringtones only, a device with telephony. The
	 * item, playlist folder and sound type are then sent to SetRingtoneService.
	 */
	private void setTrackAsSound(int itemIndex, int ringtoneType) {
		if(!isExternalStorageMounted()) {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)),
				Toast.LENGTH_LONG).show();
			return;
		}

        if(playlist == null) {
        	Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        	return;
        }

        AudioItem item = playlist.isValidIndex(itemIndex) ? playlist.getItem(itemIndex) : null;
		if(item == null) {
			Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			return;
		}
		
		if(item.type.isLiveStream()) {
			Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)),
				Toast.LENGTH_LONG).show();
			return;
		}

		if(!hasTelephony() && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
			Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
			return;
		}

		Intent intent = new Intent(this, SetRingtoneService.class);
		intent.putExtra("com.mivorio.dev127586.app1073609.SetRingtoneService.AUDIO_ITEM", item);
		intent.putExtra("com.mivorio.dev127586.app1073609.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
		intent.putExtra("com.mivorio.dev127586.app1073609.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
		startService(intent);
	}
	
	/**
	 * Only the three RingtoneManager types used here are accepted; any other value throws
	 * IllegalArgumentException.
	 */
	private String getSoundTypeName(int ringtoneType) {
		int resId;
		switch(ringtoneType) {
			case RingtoneManager.TYPE_ALARM:
				resId = R.string.alarm_sound;
				break;
			case RingtoneManager.TYPE_RINGTONE:
				resId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				resId = R.string.notification_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return getString(resId);
	}
	
	/**
	 * The pending fields are set first because onRequestPermissionsResult reads pendingItemIndex
	 * when the grant comes back.
	 */
	private void requestStorageForSound(int requestCode, int itemIndex) {
		pendingRequestCode = requestCode;
		pendingItemIndex = itemIndex;

		if(ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
			// After an earlier refusal a rationale dialog runs first, and the system prompt is
			// requested only if the user presses OK.
			if(ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
				showConfirmDialog(getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							switch(which) {
								case DialogInterface.BUTTON_POSITIVE:
									ActivityCompat.requestPermissions(Audio626959.this,
										new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
										pendingRequestCode);
									break;
								case DialogInterface.BUTTON_NEGATIVE:
								default:
									pendingRequestCode = -1;
									pendingItemIndex = -1;
									break;
							}
						}
					}, new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							pendingRequestCode = -1;
							pendingItemIndex = -1;
						}
					});
			} else {
				ActivityCompat.requestPermissions(this,
					new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
					requestCode);
			}
			// Without the permission the action continues later in onRequestPermissionsResult, so
			// nothing more happens here.
			return;
		}

		// The request code doubles as the sound choice: 1 ringtone, 2 notification, 3 alarm, the
		// same numbers as the context menu groups.
		switch(requestCode) {
			case 1: setTrackAsSound(itemIndex, RingtoneManager.TYPE_RINGTONE); break;
			case 2: setTrackAsSound(itemIndex, RingtoneManager.TYPE_NOTIFICATION); break;
			case 3: setTrackAsSound(itemIndex, RingtoneManager.TYPE_ALARM); break;
		}
		pendingRequestCode = -1;
		pendingItemIndex = -1;
	}

    /**
     * Code 50 is the return from the write-settings screen; the result code is not trusted,
     * canWriteSettings is checked again, and on success the storage step continues with the stored
     * choice.
     */
    @Override
    public void onActivityResult(int requestCode, int result, Intent data) {
	    if(requestCode == 50) {
		    if(canWriteSettings()) {
			    if((pendingRequestCode != -1) && (pendingItemIndex != -1)) {
				    requestStorageForSound(pendingRequestCode, pendingItemIndex);
			    }
		    } else {
			    pendingRequestCode = -1;
			    pendingItemIndex = -1;
		    }
	    }
	    super.onActivityResult(requestCode, result, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
	
	/**
	 * The menu item id carries the row position and the group id carries the action, which is how
	 * onContextItemSelected recovers both.
	 */
	@Override
	public void onCreateTrackContextMenu(ContextMenu menu, int position) {
		if(playlist != null) {
			if(playlist.isValidIndex(position)) {
				AudioItem item = playlist.getItem(position);
				if(item != null) {
					menu.setHeaderTitle(item.title);
					// Group 6, track info, is added only when the row has an item.
					menu.add(6, position, 0, R.string.audio_context_menu_track_info);
				} else {
					menu.setHeaderTitle(R.string.audio_context_menu_title);
				}

				// Ringtone is offered only on devices with telephony, matching the refusal in
				// setTrackAsSound.
				if(ringtoneEnabled && hasTelephony()) {
					menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
				}
				
				if(notificationEnabled) {
					menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
				}
				
				if(alarmEnabled) {
					menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
				}

				if(shareEnabled) {
					menu.add(4, position, 0, R.string.audio_context_menu_share);
				}
			}
		}
	}
	
	/**
	 * The item id is the row position; -1 marks an item not added by this list menu and goes to
	 * the base class.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int position = item.getItemId();
		if(position == -1) return super.onContextItemSelected(item);
		
        Intent intent = null;

		switch(item.getGroupId()) {
			case 1: // Set as ringtone
				// Each sound group gets the write-settings grant first and then the storage
				// permission, with the group number passed along as the request code.
				if(ringtoneEnabled) {
					if(canWriteSettings()) {
						requestStorageForSound(1, position);
					} else {
						requestWriteSettingsPermission(1, position);
					}
				}
				break;

			case 2: // Set as notification sound
				if(notificationEnabled) {
					if(canWriteSettings()) {
						requestStorageForSound(2, position);
					} else {
						requestWriteSettingsPermission(2, position);
					}
				}
				break;

			case 3: // Set as alarm sound
				if(alarmEnabled) {
					if(canWriteSettings()) {
						requestStorageForSound(3, position);
					} else {
						requestWriteSettingsPermission(3, position);
					}
				}
				break;

			case 4: // Share
				if(shareEnabled) {
					if(playlist != null) {
						AudioItem selectedItem = playlist.getItem(position);
						if(selectedItem != null) {
							String selectedText = describeTrack(selectedItem);
							String textToSend;
							// An empty description falls back to a default title so the shared
							// text is never blank.
							if(selectedText.length() == 0) {
								textToSend = getString(R.string.listening_to, DefaultTitles.getTitle(this,
									defaultTitleIndex));
							} else {
								textToSend = selectedText;
							}
							intent = new Intent("android.intent.action.SEND");
							intent.setType("text/plain");
							intent.putExtra("android.intent.extra.TEXT", textToSend);
						} else {
							Toast.makeText(this,
								R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}

					if(intent != null) {
						startActivity(intent);
					}
				}
				break;

			case 6: // Track info
				if(playlist != null) {
					AudioItem selectedItem = playlist.getItem(position);
					if(selectedItem != null) {
						pendingItem = selectedItem;
						showDialog(3);
					}
				}
				break;

			// The play request is wrapped in a PendingIntent and handed to the cache service,
			// which fires it once the download finishes. A separate load intent lets the service
			// reload the saved playlist file if needed. IdGenerator gives each PendingIntent its
			// own request code so equal intents for different tracks are not merged into one.
			case 11: // Download and play
				if(playlist != null) {
					AudioItem clickedItem = playlist.getItem(position);
					if((clickedItem != null) && clickedItem.isDownloadable() && !clickedItem.type.isLiveStream()) {
						int requestCode = IdGenerator.next();
						Playlist currentPlaylist = playlist;
						String title = clickedItem.title;
						Intent playIntent = new Intent(
							"com.mivorio.dev127586.app1073609.audio.action.PLAY",
							null, this, AudioService.class);
						playIntent.putExtra("com.mivorio.dev127586.app1073609.extra.TRACK_INDEX", position);
						playIntent.putExtra("com.mivorio.dev127586.app1073609.extra.PLAYER_TYPE", 0);
						if(currentPlaylist != null) {
							playIntent.putExtra("com.mivorio.dev127586.app1073609.extra.PLAYLIST_ID", currentPlaylist.id);
						}
						playIntent.putExtra("com.mivorio.dev127586.app1073609.extra.PLAYLIST_MANAGER_PREFIX",
							Audio626959_PlaylistManager.getActionPrefix());
						if((title != null) && !title.isEmpty()) {
							playIntent.putExtra("com.mivorio.dev127586.app1073609.extra.TITLE", title);
						}
						Intent loadIntent = Audio626959_PlaylistManager.createLoadIntent(this, "Audio626959_playlist.json");
						playIntent.putExtra("com.mivorio.dev127586.app1073609.extra.PLAYLIST_LOAD_INTENT",
							PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
						PendingIntent pi = PendingIntent.getService(this, requestCode, playIntent, 0);
						if(pi != null) {
							// A bound cache service is called directly; otherwise the download is
							// requested by starting the service with the same uri and the autoplay
							// intent as extras.
							if(audioCacheService != null) {
								audioCacheService.startDownload(clickedItem.uri, false, true, pi);
							} else {
								intent = new Intent("com.mivorio.dev127586.app1073609.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev127586.app1073609.extra.FROM_URI", clickedItem.uri);
								intent.putExtra("com.mivorio.dev127586.app1073609.extra.AUTOPLAY", true);
								intent.putExtra("com.mivorio.dev127586.app1073609.extra.AUTOPLAY_INTENT", pi);
								startService(intent);
							}
							getEventName();
							getActivityTitleForAnalytics();
							Analytics.logEvent("Audio", "Play", "Audio626959");
						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
                break;
				
			case 19: // Delete
				if(playlist != null) {
					AudioItem clickedItem = playlist.getItem(position);
					if(clickedItem != null) {
						// Unbound, the delete is sent as an intent to the cache service; bound, it
						// is called directly.
						if(audioCacheService == null) {
							intent = new Intent("com.mivorio.dev127586.app1073609.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev127586.app1073609.extra.FROM_URI", clickedItem.uri);
							startService(intent);
						} else {
							audioCacheService.deleteCachedFile(clickedItem.uri);
						}
					}
				}
				break;

			case 13: // Cancel download
				if((playlist != null) && (audioCacheService != null)) {
					AudioItem clickedItem = playlist.getItem(position);
					if(clickedItem != null) {
						audioCacheService.cancelDownload(clickedItem.uri);
					}
				}
				break;

			// Only the current track of the list the service is playing is also seeked to 0; any
			// other row has just its stored size set to 0 when the cache service is bound.
			case 18: // Reset playback position
				if((audioService != null) && (playlist != null)) {
					Playlist servicePlaylist = audioService.getPlaylist();
					boolean sharePlaylist = playlist.isSameList(servicePlaylist);
					if(sharePlaylist && playlist.isCurrentIndex(position)) {
						audioService.startPosition = 0;
						audioService.setAutoResume(false);
						audioService.seekTo(0);
						if(audioCacheService != null) {
							audioCacheService.setItemSize(playlist.getItemKey(position), 0);
						}
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if(adapter != null) adapter.notifyDataSetChanged();
					} else if(audioCacheService != null) {
						audioCacheService.setItemSize(playlist.getItemKey(position), 0);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if(adapter != null) adapter.notifyDataSetChanged();
					}
				}
				break;

			// Pause and Stop act only when the row is the current track of the list the service is
			// playing, and go through service intents rather than direct calls.
			case 16: // Pause
				if((audioService != null) && (playlist != null)) {
					Playlist servicePlaylist = audioService.getPlaylist();
					boolean sharePlaylist = playlist.isSameList(servicePlaylist);
					if(sharePlaylist && playlist.isCurrentIndex(position)) {
						audioService.startPosition = 0;
						audioService.setAutoResume(false);
						intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(intent);
					}
				}
				break;

			case 17: // Stop
				if((audioService != null) && (playlist != null)) {
					Playlist servicePlaylist = audioService.getPlaylist();
					boolean sharePlaylist = playlist.isSameList(servicePlaylist);
					if(sharePlaylist && playlist.isCurrentIndex(position)) {
						audioService.startPosition = 0;
						audioService.setAutoResume(false);
						intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
					}
				}
				break;

			// An intent is built only when the cache service is not bound; the bound case enqueues
			// directly and leaves intent null.
			case 12: // Queue download
				if(playlist != null) {
					AudioItem clickedItem = playlist.getItem(position);
					if((clickedItem != null) && clickedItem.isDownloadable() && !clickedItem.type.isLiveStream()) {
						if(audioCacheService == null) {
							intent = new Intent("com.mivorio.dev127586.app1073609.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev127586.app1073609.extra.FROM_URI", clickedItem.uri);
							intent.putExtra("com.mivorio.dev127586.app1073609.extra.AUTOPLAY", false);
						} else {
							audioCacheService.enqueueDownload(clickedItem.uri);
						}
					}
				}
                if(intent != null) {
                    startService(intent);
                }
                break;

            case 14:
            case 15: // Play track
                playTrack(position);
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Audio", "Play", "Audio626959");
                break;

            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Builds the controls, restores dialog and spinner state, then picks how the playlist arrives:
     * wait for a load already running in the manager, load the saved expandable list, or build the
     * list straight from resources. Auto-play is read only on a fresh start so a rotation does not
     * replay the track.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio626959_activity_title);
        
        ViewStub viewStub = (ViewStub)findViewById(R.id.music_controls);
        if(viewStub != null) {
        	viewStub.setLayoutResource(R.layout.music_controls);
        	// NO_ID keeps the id declared in the inflated layout instead of replacing it with the
        	// stub's inflated id.
        	viewStub.setInflatedId(View.NO_ID);
        	View view = viewStub.inflate();
        	if(view == null) viewStub.setVisibility(View.GONE);
        }
        
	    if(playButton == null) {
		    playButton = (ImageButton)findViewById(R.id.play);
	    }
	    if(playButton != null) {
		    playButton.setOnClickListener(this);
	    }

	    if(pauseButton == null) {
		    pauseButton = (ImageButton)findViewById(R.id.pause);
	    }
	    if(pauseButton != null) {
		    pauseButton.setOnClickListener(this);
	    }

	    ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if(prevButton != null) {
            prevButton.setOnClickListener(this);
        }

		ImageButton nextButton = (ImageButton)findViewById(R.id.next);
		if(nextButton != null) {
			nextButton.setOnClickListener(this);
		}

		ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
		if(shuffleIndicator != null) {
			shuffleIndicator.setOnClickListener(this);
		}

		ImageButton repeatIndicator = (ImageButton)findViewById(R.id.indicator_repeat);
		if(repeatIndicator != null) {
			repeatIndicator.setOnClickListener(this);
		}

		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

	    if(defaultTitleIndex == -1) {
		    defaultTitleIndex = DefaultTitles.getDefaultIndex(this);
	    }
	    
	    boolean savedShowingTrackInfo = false;
	    if(savedInstanceState != null) {
	    	// A pending lookup also counts as showing track info, which sets the cache age passed
	    	// to loadPlaylist below to 0.
	    	showingTrackInfo = savedShowingTrackInfo = savedInstanceState
	    		.getBoolean("ShowingTrackInfo");
	    	// The key must match the one written in onSaveInstanceState.
	    	lastBadHtml = savedInstanceState.getString("LastBad7Html");
	    	pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
	    	if(pendingItem != null) savedShowingTrackInfo = true;
	    	trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
	    	trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
	    	trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
	    	trackInfoYear = savedInstanceState.getString("TrackInfoYear");
	    	trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
	    	trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
	    	trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
	    	statusText = savedInstanceState.getString("StatusText");
	    	if(statusText != null) {
	    		setTitleText(statusText);
		    }
	    	progressRunning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
	    	needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
	    	playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
	    }
	    
	    Intent intent = getIntent();
	    if((intent != null) && (savedInstanceState == null)) {
		    autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
		    intent.getBooleanExtra("fromNotification", false);
	    }

	    reloadPending = false;
	    // While the manager is already loading, its broadcast will deliver the list, so only the
	    // flags and the spinner are restored here.
	    if(!Audio626959_PlaylistManager.isLoading(this)) {
		    playlistExpandable = Playlist.isExpandable(this, R.array.Audio626959_track_types, R.array.Audio626959_track_files);
		    if(playlistExpandable) {
		    	needRefreshAction = true;
		    	// A fresh start accepts a cached playlist up to a day old.
		    	loadPlaylist(!showingTrackInfo && !savedShowingTrackInfo ? 86400000L : 0L);
		    } else {
			    // A list that needs no expanding is built synchronously from the four resource
			    // arrays and shown at once.
			    Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
			    builder.id = "Audio626959/playlist_12";
			    Playlist.PlaylistExpander playlistExpander = builder.fromResources(this, R.array.Audio626959_track_files,
				    R.array.Audio626959_track_titles, R.array.Audio626959_track_descriptions, R.array.Audio626959_track_types);
			    playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
			    playlistExpander.shuffleMode = getShuffleMode();
			    playlistExpander.repeatMode = getRepeatMode();
			    playlistExpander.ownerClassName = this.getClass().getName();
			    playlist = playlistExpander.build();
			    setupAdapter();
		    }
	    } else {

	    	if(savedInstanceState == null) {
	    		playlistExpandable = Playlist.isExpandable(this, R.array.Audio626959_track_types, R.array.Audio626959_track_files);
				needRefreshAction = playlistExpandable;
			}
			if(Audio626959_PlaylistManager.isExpanding(this)) {
			    showRefreshSpinner();
			}
		}
	    
        // Hardware volume keys then adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        
        AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
        
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if(display != null) {
        	rotation = display.getRotation();
        }
	    
	    // -1 asks applyToolbarTheme to take colours from the toolbar theme until a swatch arrives.
	    applyToolbarTheme(-1);
    }
    
    @Override
    protected String getActivityTypeForAnalytics() { return "Audio"; }
	
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio626959_activity_title);
	}
   
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }
    
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }
    
	@Override
	protected boolean isToolbarEnabled() { return true; }
	
	@Override
	protected boolean getHandleCustomWindowColor() { return false; }
	
	@Override
	public String[] getParentClassNamesArray() {
		return this.getResources().getStringArray(R.array.activity_000_classes);
	}
	
	@Override
	protected boolean isDetailActivity() { return false; }
	
	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}
    
    /**
     * The body is empty and does not call super, so nothing runs when the user leaves the
     * activity.
     */
    @Override
    protected void onUserLeaveHint() {
    }
    
    /**
     * Play gives the service this activity's list and starts the current index, so pressing play
     * switches the service to this list. Previous and next go through the service only while it
     * holds this list; otherwise they just move the local index and redraw the rows.
     */
    @Override
    public void onClick(View view) {
    	if(view == null) {
    		return;
	    }

	    Intent intent;
	    int viewId = view.getId();
	    if(viewId == R.id.play) {
		    if(audioService != null) {
			    audioService.setPlaylist(playlist);
			    audioService.startPosition = 0;
			    intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			    // With no playlist, track 0 is requested.
			    int playlistTrack = playlist != null ? playlist.getCurrentIndex() : 0;
			    intent.putExtra("com.mivorio.dev127586.app1073609.extra.TRACK_INDEX", playlistTrack);
			    intent.putExtra("com.mivorio.dev127586.app1073609.extra.PLAYER_TYPE", 0);
			    startService(intent);

			    getEventName();
			    getActivityTitleForAnalytics();
			    Analytics.logEvent("Audio", "Play", "Audio626959");
			    return;
		    }
	    } else if(viewId == R.id.pause) {
		    if(audioService != null) {
			    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
			    startService(intent);
			    return;
		    }
	    } else if(viewId == R.id.stop) {
		    if(audioService != null) {
			    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
			    startService(intent);
			    return;
		    }
	    } else if(viewId == R.id.prev) {
		    if(isCurrentPlaylistPlaying()) {
			    intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
			    startService(intent);
		    } else {
			    if(playlist != null) {
				    playlist.previous();
				    RecyclerView.Adapter adapter = recyclerView.getAdapter();
				    if(adapter != null) adapter.notifyDataSetChanged();
			    } else {
				    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			    }
		    }
		    return;
	    } else if(viewId == R.id.next) {
		    if(isCurrentPlaylistPlaying()) {
			    intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
			    startService(intent);
		    } else {
			    if(playlist != null) {
				    playlist.next(Playlist.AdvanceReason.MANUAL);
				    RecyclerView.Adapter adapter = recyclerView.getAdapter();
				    if(adapter != null) adapter.notifyDataSetChanged();
			    } else {
				    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			    }
		    }
		    return;
	    } else if(viewId == R.id.indicator_shuffle) {
		    // Shuffle toggles between the two modes; repeat below cycles OFF, ONE_TRACK,
		    // ALL_TRACKS and back to OFF.
		    if(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
			    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
		    } else {
			    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
		    }
	    } else if(viewId == R.id.indicator_repeat) {
		    Playlist.RepeatMode mode = getRepeatMode();
		    switch(mode) {
			    case OFF:
				    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
				    break;

			    case ONE_TRACK:
				    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
				    break;

			    case ALL_TRACKS:
				    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
				    break;
		    }
	    }
    }
    
    /**
     * -1 means no title colour was found, so the control bar keeps its background.
     */
    @Override
    protected void onToolbarSwatchReady(int titleColor, int fontColor) {
        if(titleColor != -1) {
            this.toolbarColor = titleColor;
            LinearLayout lo = (LinearLayout)findViewById(R.id.music_controls);
            if(lo != null) {
                lo.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarTheme(fontColor);
    }

    // A font color of -1 means the color is taken from the toolbar theme.
    private void applyToolbarTheme(int fontColor) {
        if(fontColor == -1) {
            int themeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if(themeResId != 0) {
                fontColor = ThemeUtils.getPrimaryColor(ThemeUtils.createThemedContext(this, themeResId));
                primaryColor = fontColor;
            }
        } else {
            primaryColor = fontColor;
        }
        secondaryColor = primaryColor;
        int themeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if(themeResId != 0) {
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.createThemedContext(this, themeResId), primaryColor);
        }

        ImageView iv = (ImageView)findViewById(R.id.play);
        if(iv != null) iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        iv = (ImageView)findViewById(R.id.pause);
        if(iv != null) iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

        TextView textView = (TextView)findViewById(R.id.track_title);
        if(textView != null) textView.setTextColor(primaryColor);
        textView = (TextView)findViewById(R.id.time_current);
        if(textView != null) textView.setTextColor(primaryColor);

        iv = (ImageView)findViewById(R.id.prev);
        if(iv != null) iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        iv = (ImageView)findViewById(R.id.next);
        if(iv != null) iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        iv = (ImageView)findViewById(R.id.indicator_shuffle);
        if(iv != null) iv.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        iv = (ImageView)findViewById(R.id.indicator_repeat);
        if(iv != null) iv.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);

        textView = (TextView)findViewById(R.id.time_total);
        if(textView != null) textView.setTextColor(primaryColor);
    }
    
    /**
     * Share is pinned to the action bar; refresh is kept only for expandable lists, and a spinner
     * requested before the menu existed is started now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
	
		if(shareMenuEnabled) {
			MenuItem item = menu.findItem(R.id.share);
			if(item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				item.setIcon(R.drawable.ic_share_black_24dp);
			}
		} else {
			menu.removeItem(R.id.share);
		}

		if(needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if(progressRunning) {
				showRefreshSpinner();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		
		return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Runs before each display of the menu, so the checked shuffle and repeat entries follow modes
     * changed through the indicator buttons.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if(shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if(subMenu != null) {
                MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                    ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if(checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if(repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if(subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int menuId = R.id.repeat_mode_off;
                switch(repeatMode) {
                    case ONE_TRACK: menuId = R.id.repeat_mode_single; break;
                    case ALL_TRACKS: menuId = R.id.repeat_mode_all; break;
                    default: break;
                }
                MenuItem checkedItem = subMenu.findItem(menuId);
                if(checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Dialog 2 shows track info and clears showingTrackInfo on OK or cancel. Dialog 3 is the
     * lookup progress; cancelling it aborts the task and removes the dialog, so the next
     * showDialog(3) builds it again and starts a fresh lookup.
     */
    @Override
    protected Dialog onCreateDialog(int dialogId) {
		Dialog dialog = null;
		
    	switch(dialogId) {
    		case 2:
    			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
    			android.support.v7.app.AlertDialog.Builder dialogBuilder;
    			dialogBuilder = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info)
    				.setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
    					@Override public void onClick(DialogInterface dialog, int which) {
							showingTrackInfo = false;
    					}
    				}).setOnCancelListener(new DialogInterface.OnCancelListener() {
    					@Override public void onCancel(DialogInterface dialog) {
							showingTrackInfo = false;
    					}
    				});
    			dialog = dialogBuilder.create();
    			break;

    		case 3:
    			ProgressDialog progress = new ProgressDialog(this);
    			progress.setMessage(getString(R.string.getting_track_info));
    			progress.setIndeterminate(true);
    			progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override public void onCancel(DialogInterface dialog) {
						if(pendingTask != null) {
							pendingTask.cancel(true);
							pendingTask = null;
			    			pendingItem = null;
			    			removeDialog(3);
						}
					}
				});
    			dialog = progress;
    			break;
    			
    		default:
    			dialog = super.onCreateDialog(dialogId);
    			break;
    	}
    	return dialog;
    }

    /**
     * Runs on every showDialog, so reopening dialog 2 refills its fields and showing dialog 3
     * starts a new lookup.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
    	super.onPrepareDialog(id, dialog);
    	
    	if(id == 2) {
    		refreshTrackInfoDisplay();
    	} else if(id == 3) {
    		startTrackInfoTask();
    	}
    }

    /**
     * The fields are shown in dialog 2 when it is built; it is prepared again each time it opens.
     */
    void refreshTrackInfoDisplay() {
    		// Each section's heading, divider and text are hidden together when its value is
    		// empty; the title is always shown, with a placeholder when blank.
    		if(showingTrackInfo && (trackInfoView != null)) {
				int viewId;
				viewId = R.id.title_text;
				TextView tv = (TextView)trackInfoView.findViewById(viewId);
				if(tv != null) {
					String sw = trackInfoTitle;
					if((sw == null) || (sw.length() <= 0)) {
						sw = getString(R.string.track_has_no_title);
					}
					tv.setText(sw);
				}

				viewId = R.id.artist_heading;
				View visibilityView = trackInfoView.findViewById(viewId);
				viewId = R.id.artist_line;
				View line = trackInfoView.findViewById(viewId);
				viewId = R.id.artist_text;
				tv = (TextView)trackInfoView.findViewById(viewId);
				if((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
					if(visibilityView != null) visibilityView.setVisibility(View.VISIBLE);
					if(line != null) line.setVisibility(View.VISIBLE);
					if(tv != null) {
						tv.setText(trackInfoArtist);
						tv.setVisibility(View.VISIBLE);
					}
				} else {
					if(visibilityView != null) visibilityView.setVisibility(View.GONE);
					if(line != null) line.setVisibility(View.GONE);
					if(tv != null) tv.setVisibility(View.GONE);
				}
				
				viewId = R.id.album_heading;
				visibilityView = trackInfoView.findViewById(viewId);
				viewId = R.id.album_line;
				line = trackInfoView.findViewById(viewId);
				viewId = R.id.album_text;
				tv = (TextView)trackInfoView.findViewById(viewId);
				if((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
					if(visibilityView != null) visibilityView.setVisibility(View.VISIBLE);
					if(line != null) line.setVisibility(View.VISIBLE);
					if(tv != null) {
						tv.setText(trackInfoAlbum);
						tv.setVisibility(View.VISIBLE);
					}
				} else {
					if(visibilityView != null) visibilityView.setVisibility(View.GONE);
					if(line != null) line.setVisibility(View.GONE);
					if(tv != null) tv.setVisibility(View.GONE);
				}
				
				viewId = R.id.year_heading;
				visibilityView = trackInfoView.findViewById(viewId);
				viewId = R.id.year_line;
				line = trackInfoView.findViewById(viewId);
				viewId = R.id.year_text;
				tv = (TextView)trackInfoView.findViewById(viewId);
				if((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
					if(visibilityView != null) visibilityView.setVisibility(View.VISIBLE);
					if(line != null) line.setVisibility(View.VISIBLE);
					if(tv != null) {
						tv.setText(trackInfoYear);
						tv.setVisibility(View.VISIBLE);
					}
				} else {
					if(visibilityView != null) visibilityView.setVisibility(View.GONE);
					if(line != null) line.setVisibility(View.GONE);
					if(tv != null) tv.setVisibility(View.GONE);
				}
				
				viewId = R.id.shoutcast_heading;
				visibilityView = trackInfoView.findViewById(viewId);
				viewId = R.id.shoutcast_line;
				line = trackInfoView.findViewById(viewId);
				viewId = R.id.shoutcast_text;
				tv = (TextView)trackInfoView.findViewById(viewId);
				if((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
					if(visibilityView != null) visibilityView.setVisibility(View.VISIBLE);
					if(line != null) line.setVisibility(View.VISIBLE);
					if(tv != null) {
						tv.setText(trackInfoShoutcast);
						tv.setVisibility(View.VISIBLE);
					}
				} else {
					if(visibilityView != null) visibilityView.setVisibility(View.GONE);
					if(line != null) line.setVisibility(View.GONE);
					if(tv != null) tv.setVisibility(View.GONE);
				}
				
				viewId = R.id.description_heading;
				visibilityView = trackInfoView.findViewById(viewId);
				viewId = R.id.description_line;
				line = trackInfoView.findViewById(viewId);
				viewId = R.id.description_text;
				tv = (TextView)trackInfoView.findViewById(viewId);
				if((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
					if(visibilityView != null) visibilityView.setVisibility(View.VISIBLE);
					if(line != null) line.setVisibility(View.VISIBLE);
					if(tv != null) {
						tv.setText(trackInfoDescription);
						tv.setVisibility(View.VISIBLE);

						viewId = R.id.scrollview;
						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(viewId);
						if(scrollView != null) {
							// Posted so the scroll happens after the text is laid out; before
							// layout there is nothing to scroll to the saved offset.
							scrollView.post(new Runnable() {
								@Override public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if(visibilityView != null) visibilityView.setVisibility(View.GONE);
					if(line != null) line.setVisibility(View.GONE);
					if(tv != null) tv.setVisibility(View.GONE);
				}
    		}
    }

    /**
     * Dialog 3 is showing: the lookup for pendingItem starts, and its helper shows dialog 2.
     */
    private void startTrackInfoTask() {
    		// Live streams use the stream fetcher, assets are read through an asset file
    		// descriptor, and all other items use the remote lookup; each path stores its task in
    		// pendingTask so dialog 3 can cancel it.
    		final AudioItem item = pendingItem;
    		if(item != null) {
    			if(item.type.isLiveStream()) {
        			if(shouldFetchInfo(item.uri)) {
        				pendingItem = item;
    					// Streams without info are remembered (lastBadHtml) so they are not queried again.
    					TrackInfoFetcher trackInfoTask = new TrackInfoFetcher(new Audio626959DownloadListener(this, item));
    					pendingTask = trackInfoTask;
    					trackInfoTask.execute(new String[] { item.uri });
    					return;
        			}
    				// A stream whose lookup is skipped still gets the dialog, filled with the
    				// item's own title and description.
    				showStreamInfo(item, TrackMetadata.empty());
    				return;
        		}

        		pendingItem = item;
				TrackInfoCallback listener = new Audio626959TrackInfoCallback(this, item);
				if(item.isAsset()) {
					AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
					pendingTask = assetInfoTask;
					try {
						String s = item.uri;
						// A missing playlist is raised as IOException so it takes the same failure
						// path as a missing asset.
						if(playlist == null) {
							throw new IOException("Playlist not loaded");
						}
						String subdir = playlist.folder;
						// The asset path is the playlist folder plus the uri, e.g. folder "audio"
						// and uri "a.mp3" give "audio/a.mp3"; an empty folder leaves the uri
						// alone.
						if((subdir != null) && !"".equals(subdir)) {
							s = subdir + "/" + s;
						}
						assetInfoTask.execute(new AssetFileDescriptor[] { getAssets().openFd(s) });
					} catch(IOException e) {
						e.printStackTrace();
						pendingTask = null;
						pendingItem = null;
						if(handler != null) {
							handler.post(new Audio626959TrackInfoRunnable(this, item));
						}
					}
					return;
				}
				RemoteInfoTask remoteInfoTask = new RemoteInfoTask(listener);
				pendingTask = remoteInfoTask;
				remoteInfoTask.execute(new String[] { item.uri });
				return;
    		}
    		// With no pending item there is nothing to fetch, so the progress dialog is removed and a toast says so.
    		if(handler != null) {
    			handler.post(new Audio626959ErrorRunnable(this));
    		}
    }

    /**
     * The lookup has ended: nothing is pending for dialog 3 to cancel.
     */
    void resetTrackInfoState() {
        pendingTask = null;
        pendingItem = null;
    }

    /**
     * A new track's info opens at its top.
     */
    void prepareTrackInfoDialog() {
        trackInfoScrollY = 0;
    }

    /**
     * A null uri never triggers a lookup.
     */
    private boolean shouldFetchInfo(String uri) {
        return (uri != null) && !uri.equals(lastBadHtml);
    }

    /**
     * Pending state is cleared at once so a cancel of dialog 3 has nothing to abort; the dialog
     * swap is posted to run on the main thread, removing dialog 3 before showing dialog 2.
     */
    void showStreamInfo(final AudioItem item, final TrackMetadata trackMetadata) {
        pendingTask = null;
        pendingItem = null;
        if(handler != null) {
            handler.post(new Runnable() {
                @Override public void run() {
                    removeDialog(3);
                    fillStreamInfo(item, trackMetadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    shouldFetchInfo(item.uri);
                }
            });
        }
    }

    /**
     * TrackMetadata.empty() is compared by identity. With metadata, the song title goes after two
     * line separators, e.g. "Radio" and "Tune" give "Radio", a blank line, then "Tune"; the stream
     * status lines list online state, listeners, peak, maximum and bitrate. Artist, album and year
     * are cleared for streams.
     */
    private void fillStreamInfo(AudioItem item, TrackMetadata trackMetadata) {
        String shoutcast;
        if((trackMetadata != null) && (trackMetadata != TrackMetadata.empty())) {
            String newline = System.getProperty("line.separator");
            trackInfoTitle = (trackMetadata.getSongTitle().length() > 0)
                ? item.title + newline + newline + trackMetadata.getSongTitle() : item.title;
            shoutcast = getString(trackMetadata.status != 0
                    ? R.string.metadata_status_online : R.string.metadata_status_offline) + newline
                + getString(R.string.metadata_current_listeners,
                    Integer.valueOf(trackMetadata.currentListeners), Integer.valueOf(trackMetadata.uniqueListeners)) + newline
                + getString(R.string.metadata_peak_listeners, Integer.valueOf(trackMetadata.peakListeners)) + newline
                + getString(R.string.metadata_max_listeners, Integer.valueOf(trackMetadata.maxListeners)) + newline
                + getString(R.string.metadata_bitrate, Integer.valueOf(trackMetadata.bitrate));
        } else {
            trackInfoTitle = item.title;
            shoutcast = "";
        }
        trackInfoShoutcast = shoutcast;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }
    
    /**
     * Cases that set consumed stop here; the shuffle cases leave it false, so those items also
     * reach the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent = null;
        boolean consumed = false;

		switch (item.getItemId()) {
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				consumed = true;
				break;

			case R.id.refresh:
				saveListPosition();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				Analytics.logEvent("Audio", "Refresh", "Audio626959");
				consumed = true;
				break;

			case R.id.stop:
				if (audioService != null) {
					intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				consumed = true;
				break;

            // Share text comes from the service while it has a track, skipping the no_track
            // placeholder and appending the uri for web links; otherwise it describes the local
            // current item, and an empty result falls back to a default title.
            case R.id.share:
                String shareText = "";
                if((audioService != null) && audioService.hasTrack()) {
                    String currentTitle = audioService.getNowPlayingText();
                    if((currentTitle != null) && (currentTitle.length() > 0)
                        && !(currentTitle.equals(getString(R.string.no_track)))) {
                        shareText = getString(R.string.listening_to, currentTitle);
                    }

                    AudioItem audioItem = audioService.getCurrentItem();
                    if((audioItem != null) && audioItem.isWebLink()) {
                        if(shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += audioItem.uri;
                    }
                } else {
                	if((playlist != null) && (playlist.getCurrentIndex() != -1)) {
						shareText = describeTrack(playlist.getCurrentItem());
					}
				}
                if(shareText.length() == 0)
                    shareText = getString(R.string.listening_to,
                        DefaultTitles.getTitle(this, defaultTitleIndex));
                intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", shareText);
                startActivity(intent);
                consumed = true;
                break;
			
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
				
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;

			case R.id.repeat_mode_off:
				if(playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					consumed = true;
				}
				break;

			case R.id.repeat_mode_single:
				if(playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					consumed = true;
				}
				break;

			case R.id.repeat_mode_all:
				if(playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					consumed = true;
				}
				break;
		}

        if(consumed) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
    
    /**
     * Only expandable lists are refreshed on return: an EXPANDED status expands again, SAVED
     * reloads the file with a one-day limit, and any other status changes nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

	    if(playlistExpandable) {
    		AdManager.refresh();
	    	
	    	PlaylistStatus status = Audio626959_PlaylistManager.readStatus(this);
	    	if(status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
	    	} else if(status == PlaylistStatus.SAVED) {
	    		loadPlaylist(86400000L);
	    	}
	    }
    }

    /**
     * Codes 1 to 3 match the codes requestStorageForSound used; the pending choice is cleared
     * whatever the outcome, including codes handled by the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch(requestCode) {
            case 1:
                if(grantResults.length > 0
                        && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setTrackAsSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if(grantResults.length > 0
                        && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setTrackAsSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if(grantResults.length > 0
                        && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setTrackAsSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
	    super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
    	// Marks that the activity is being recreated for a configuration change; onPause clears it
    	// again.
    	retainingInstance = true;
    	return super.onRetainCustomNonConfigurationInstance();
    }
    
    @Override
    public void onPause() {
        super.onPause();

	    // Saved on every pause so the list position and player state survive leaving the screen.
	    saveListPosition();

        retainingInstance = false;
    }

    @Override
    public void onDestroy() {
        // Cancels the lookup so its callback does not try to show dialogs for a destroyed
        // activity.
        if(pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }
    
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
    	super.onSaveInstanceState(savedInstanceState);
    	if(pendingItem != null) {
    		savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
    	}
    	savedInstanceState.putString("LastBad7Html", lastBadHtml);
    	savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    	// The scroll offset is read from the live view only while dialog 2 is showing; otherwise
    	// the last stored offset is not written.
    	if(showingTrackInfo && (trackInfoView != null)) {
    		int viewId;
			viewId = R.id.scrollview;
    		View view = trackInfoView.findViewById(viewId);
    		if(view != null) {
    			trackInfoScrollY = view.getScrollY();
    			savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
    		}
    	}
    	savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
    	savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
    	savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
    	savedInstanceState.putString("TrackInfoYear", trackInfoYear);
    	savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
    	savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
    	savedInstanceState.putBoolean("StartProgressWhenActionReady", progressRunning);
    	savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
    	savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    	savedInstanceState.putString("StatusText", statusText);
    }

	/**
	 * Binds the playback service with a START intent and the cache service, then registers the
	 * three receivers once each with LocalBroadcastManager. refreshControls runs before the
	 * connection callbacks arrive, so it shows whatever audioService currently holds.
	 */
	@Override
	public void onStart() {
		super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

		if(!serviceBound && !bindRequested) {
			bindRequested = true;
			Intent intent = new Intent("com.mivorio.dev127586.app1073609.audio.action.START",
				null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev127586.app1073609.extra.PLAYER_TYPE", 0);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		if(!cacheBound) {
			// cacheBound takes bindService's return value, so a failed bind leaves it false and a
			// later onStart tries again.
			cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		if(audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev127586.app1073609.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev127586.app1073609.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev127586.app1073609.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev127586.app1073609.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev127586.app1073609.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if(audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}

		if(setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev127586.app1073609.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev127586.app1073609.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if(setRingtoneReceiver != null) {
				broadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}

		if(playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev127586.app1073609.Audio626959.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev127586.app1073609.Audio626959.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev127586.app1073609.Audio626959.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev127586.app1073609.Audio626959.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev127586.app1073609.Audio626959.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if(playlistManagerReceiver != null) {
				broadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}

		refreshControls();
	}

	/**
	 * Saves an expandable list unless a save is already running, cancels the cache sync, unbinds
	 * both services and unregisters every receiver, so no service callbacks reach a stopped
	 * activity.
	 */
	@Override
	public void onStop() {
		super.onStop();

		if(playlistExpandable) {
			if(!Audio626959_PlaylistManager.isSaving(this)) {
				savePlaylist();
			}
		}

		if(cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		if(serviceBound || bindRequested) {
			unbindService(playerConnection);
			serviceBound = false;
			bindRequested = false;
		}
		if(cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
		}

		if(audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if(setRingtoneReceiver != null) {
			broadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if(playlistManagerReceiver != null) {
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// The blink restarts from onServiceConnected when the service is bound again.
		if(titleBlinker != null) {
			titleBlinker.stop();
		}
		if(currentTimeView != null) {
			currentTimeView.setVisibility(View.VISIBLE);
		}

		// The cached views are dropped so the next lookup finds them again after the activity
		// returns.
		titleView = null;
		seekBar = null;
		hideRefreshSpinner();
	}

	/**
	 * Only acts when the time view exists, and leaves it visible so a stopped blink never hides
	 * the time.
	 */
	private void stopTitleBlink() {
        if((titleBlinker != null) && (currentTimeView != null)) {
            titleBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

	@Override
	public void onTrackClick(int position) {
		// Negative positions are ignored.
		if(position < 0) return;
		
		playTrack(position);

		getEventName();
		getActivityTitleForAnalytics();
		Analytics.logEvent("Audio", "Play", "Audio626959");
	}
	
	/**
	 * The local current index is set first, so even with no service or no adapter item the list
	 * remembers the choice. With a service, it takes this list and plays the position; if not yet
	 * bound, the same intent is used to bind and refreshControls waits for the connection.
	 */
	private void playTrack(int position) {
		if(playlist != null) {
			playlist.setCurrentIndex(position);
		}
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem audioItem = (adapter != null) ? (AudioItem)adapter.getItem(position) : null;
		if((audioItem != null) && (audioService != null)) {
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setAutoResume(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.mivorio.dev127586.app1073609.extra.TRACK_INDEX", position);
			startService(intent);
			titleView = null;
			if(!serviceBound) {
				bindRequested = true;
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
				return;
			}
			refreshControls();
		}
	}
	
	private void setTotalTimeText(String s) {
		if(totalTimeView == null) {
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		if(totalTimeView != null) {
			totalTimeView.setText(s);
		}
	}

	private void resetSeekBar() {
		if(seekBar == null) {
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		if(seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}
	
	/**
	 * The seek bar is looked up again on each call. While the service holds this list, max and
	 * progress come from its duration and position (-1 shows 0:00), the title is replaced only
	 * when none or the no_track text is shown, and a progress update is scheduled one second ahead
	 * while playing. Otherwise every control is reset to the idle state.
	 */
	private void refreshControls() {
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if(seekBar == null) return;

		if((audioService != null) && isCurrentPlaylistPlaying()) {
			seekBar.setEnabled(true);
			if(audioService.hasTrack()) {
				seekBar.setMax(audioService.getDuration());
				if((titleView == null) || (statusText == null)
					|| statusText.equals(getString(R.string.no_track))) {
					setTitleText(audioService.getNowPlayingText());
				}
				int position = audioService.getCurrentPosition();
				String elapsedString;
				if(position != -1) {
					seekBar.setProgress(position);
					elapsedString = TimeFormatter.format(position);
				} else {
					seekBar.setProgress(0);
					elapsedString = "0:00";
				}
				setCurrentTimeText(elapsedString);
				int duration = audioService.getDuration();
				setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");
				if(audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000L);
				}
			} else {
				seekBar.setProgress(0);
			}
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
					// Only user drags seek, and only while the service still holds this list; the
					// time text follows the drag either way.
					if(fromUser && (audioService != null)) {
						if(isCurrentPlaylistPlaying()) {
							audioService.seekTo(progress);
						}
						setCurrentTimeText(TimeFormatter.format(progress));
					}
				}

				@Override
				public void onStartTrackingTouch(SeekBar bar) {}

				@Override
				public void onStopTrackingTouch(SeekBar bar) {}
			});
			updatePlayPauseButtons(audioService.isPlaying());
			return;
		}

		seekBar.setEnabled(false);
		seekBar.setProgress(0);
		updatePlayPauseButtons(false);
		setCurrentTimeText("0:00");
		setTotalTimeText("0:00");
		setTitleText(getString(R.string.no_track));
		stopTitleBlink();
		RecyclerView.Adapter adapter = recyclerView.getAdapter();
		if(adapter != null) adapter.notifyDataSetChanged();
	}

	/**
	 * When the service's list differs from the current one but is the same list as the new one,
	 * the service's current track is carried into the new list. Example: service index 3 no longer
	 * matches item X, X is found at 5 in the new list, so index 5 becomes current. A service
	 * holding a different list is left untouched.
	 */
	private void syncServicePlaylist(Playlist newPlaylist) {
		if((audioService != null) && (newPlaylist != null)) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if(servicePlaylist != null) {
				Playlist.checkConsistency();
				if(!servicePlaylist.isEqualTo((Object)playlist)) {
					if(!servicePlaylist.isSameList(newPlaylist)) {
						return;
					}
					// Keep the service's current track selected in the new playlist.
					int trackIndex = servicePlaylist.getCurrentIndex();
					// The service's stored index is trusted only while it points, in the new playlist, at the item
					// the service is playing. Otherwise the item is looked up in the new playlist,
					// first by item and then by URI.
					if((trackIndex == -1) || !AudioItem.areSame(newPlaylist
							.getItem(trackIndex), audioService.getCurrentItem())) {
						AudioItem audioItem = audioService.getCurrentItem();
						if(audioItem != null) {
							trackIndex = newPlaylist.indexOf(audioItem);
							if(trackIndex == -1) {
								trackIndex = newPlaylist.indexOfUri(audioItem.uri);
							}
						} else {
							trackIndex = -1;
						}
					}
					if(newPlaylist.isValidIndex(trackIndex)) {
						newPlaylist.setCurrentIndex(trackIndex);
					}
				}
				// The new list takes the service's playback state before replacing the service's
				// list.
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startPosition = 0;
		}
	}
	
	/**
	 * Loaded and expanded lists replace the activity's list with the manager's static current
	 * playlist, keep the saved modes, reconcile with the service and rebind the adapter. A failed
	 * load falls back to expanding, and an expansion error only hides the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.mivorio.dev127586.app1073609.Audio626959.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before playlist is replaced, so it asks whether the service holds the
				// outgoing list; a service with no list also counts.
				boolean sharePlaylist = (audioService != null) && ((audioService.getPlaylist() == null)
					|| audioService.getPlaylist().isSameList(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist newPlaylist = Audio626959_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					setupAdapter();
					updateModeIndicators();
					// The loaded list is saved again here; the expanded case below skips this
					// because expansion was requested with save-after-expanding.
					savePlaylist();
					if(sharePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
					refreshControls();
					if((audioService != null) && isCurrentPlaylistPlaying()
						&& (audioService.getState() == AudioService.PlaybackState.Paused)) {
						startTitleBlink();
					}
				}
			} else if("com.mivorio.dev127586.app1073609.Audio626959.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
			} else if("com.mivorio.dev127586.app1073609.Audio626959.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean sharePlaylist = (audioService != null) && ((audioService.getPlaylist() == null)
                    || audioService.getPlaylist().isSameList(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist newPlaylist = Audio626959_PlaylistManager.getCurrentPlaylist();
				if(newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					setupAdapter();
					updateModeIndicators();
					if(sharePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}
				hideRefreshSpinner();
			} else if("com.mivorio.dev127586.app1073609.Audio626959.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if("com.mivorio.dev127586.app1073609.Audio626959.PlaylistManager.broadcast.ERROR".equals(action)) {
				final String statusString = intent.getStringExtra("com.mivorio.dev127586.app1073609.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					// valueOf throws if the status string is not a PlaylistStatus constant name.
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch(status) {
						case ERROR_EXPANDING:
							hideRefreshSpinner();
							break;
						default:
							break;
					}
				}
            }
        }
    }

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if("com.mivorio.dev127586.app1073609.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if("com.mivorio.dev127586.app1073609.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}
	
	/**
	 * Every broadcast is ignored while the service holds another list, so only playback of this
	 * list updates the controls. State changes then refresh all rows so the adapter can redraw
	 * play markers.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

            if(!isCurrentPlaylistPlaying()) return;
            
            if("com.mivorio.dev127586.app1073609.broadcast.STATE_CHANGED".equals(action)) {
	            String stateString = intent.getStringExtra("com.mivorio.dev127586.app1073609.extra.STATE");
                intent.getIntExtra("com.mivorio.dev127586.app1073609.extra.PLAYER_TYPE", 0);
				// valueOf throws on a null or unknown state string, since the extra is used
				// unchecked.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);

				switch(state) {
					case Preparing: {
						if(audioService != null) {
							setTitleText(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						stopTitleBlink();
						if(seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
					}

					case Playing:
						refreshControls();
						updatePlayPauseButtons(true);
						stopTitleBlink();
						break;

					case Stopped:
						resetSeekBar();
						updatePlayPauseButtons(false);
						stopTitleBlink();
						if((statusText != null) && !statusText.equals(
								getString(R.string.no_track))) {
							setTitleText("");
						}
						break;

					// A pause starts the blink of the elapsed time; playing, preparing and
					// stopping each stop it.
					case Paused:
						updatePlayPauseButtons(false);
						startTitleBlink();
						break;

					default:
						break;
				}

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null) adapter.notifyDataSetChanged();
            } else if("com.mivorio.dev127586.app1073609.broadcast.POSITION_CHANGED".equals(action)) {
                if(seekBar != null) {
                    int time = intent.getIntExtra("com.mivorio.dev127586.app1073609.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(time);
                    String timeString = TimeFormatter.format(time);
                    setCurrentTimeText(timeString);
                }
            } else if("com.mivorio.dev127586.app1073609.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.mivorio.dev127586.app1073609.extra.NOW_PLAYING_TEXT");
                // Empty text shows the no_track placeholder; while stopped, new text blanks the
                // title unless it already shows that placeholder.
                if(nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);
                } else if((audioService != null)
                    && (audioService.getState() == AudioService.PlaybackState.Stopped)
                    && (statusText != null)
                    && !statusText.equals(getString(R.string.no_track))) {
                    nowPlaying = "";
                }
                setTitleText(nowPlaying);
            } else if("com.mivorio.dev127586.app1073609.broadcast.TRACK_CHANGED".equals(action)) {
            } else if("com.mivorio.dev127586.app1073609.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.mivorio.dev127586.app1073609.extra.ERROR_MESSAGE");
                if(message != null) {
                    setTitleText(message);
                }
            }
        }
    }
    
    /**
     * Runs in the background to bring cache records in line with the files on disk and the
     * service's state, and reports whether anything changed so onPostExecute can redraw the list
     * on the main thread. It reads the activity's fields directly, so it relies on the cache
     * service having been bound first.
     */
    final class CacheSyncTask extends AsyncTask {
    	Audio626959 activity;
    	
		@Override
		protected Object doInBackground(Object[] objects) {
			boolean changes = false;
			Playlist list = activity.playlist;
			AudioService audioService = activity.audioService;

			if((list != null) && (activity.audioCacheService != null)) {
				// When external storage is not mounted, every cached file counts as missing, so
				// cached flags are cleared.
				boolean cacheUsable = isExternalStorageMounted();
                boolean downloadsAllowed = NetworkUtils.isConnected();

				if(audioService != null) {
					boolean sharePlaylist = list.isSameList(audioService.getPlaylist());
					// For a list the service is not playing, AudioItem.empty() stands in as the
					// current item.
					AudioItem currentItem = (sharePlaylist
						? audioService.getCurrentItem() : AudioItem.empty());
					int max = list.size();
					for(int i = 0; i < max; ++i) {
						if(isCancelled()) break;

						AudioItem audioItem = list.getItem(i);
						if(audioItem == null) continue;

						String uri = audioItem.uri;
						boolean isCurrentTrack = audioItem.isSameAs(currentItem);

						// Update the state for each cached track
						if(activity.audioCacheService.isKnown(uri)) {
							CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
							if(cacheItem.cached) {
								if(!(cacheUsable && activity.cacheFileExists(cacheItem.fileName))) {
									activity.audioCacheService.setItemFlag(uri, false);
									changes = true;
								}
							} else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								if(cacheUsable && activity.cacheFileExists(cacheItem.fileName)) {
									activity.audioCacheService.setItemFlag(uri, true);
								} else {
									activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
								}
								changes = true;
							}

							CacheItem.CacheState state = cacheItem.state;
							// QUEUED downloads are re-enqueued only with a network connection and
							// for downloadable non-stream items; rows still marked PLAYING or
							// STREAMING that are not the current track become STOPPED.
							if(downloadsAllowed && (state == CacheItem.CacheState.QUEUED)) {
								if(audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
									activity.audioCacheService.enqueueDownload(audioItem.uri);
								}
							} else if(((state == CacheItem.CacheState.PLAYING)
									|| (state == CacheItem.CacheState.STREAMING))
								&& (!sharePlaylist || !isCurrentTrack)) {
								activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
								changes = true;
							}
						}

						// Now update the state of the current track only
						if(sharePlaylist && isCurrentTrack) {
							if(audioService.isPlaying()) {
								if(audioService.isStreaming()) {
									activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
								} else {
									activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
								}
								changes = true;
							} else if(audioService.isPaused()) {
								activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
								changes = true;
							}
						}
					}
				} else {
					// Without the playback service only the file checks run; queue and playback
					// states are left as they are.
					int max = list.size();
					for(int i = 0; i < max; ++i) {
						if(isCancelled()) break;

						AudioItem audioItem = list.getItem(i);
						if(audioItem == null) continue;

						String uri = audioItem.uri;

						// Update the state for each cached track
						if(activity.audioCacheService.isKnown(uri)) {
							CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
							if(cacheItem.cached) {
								if(!(cacheUsable && activity.cacheFileExists(cacheItem.fileName))) {
									activity.audioCacheService.setItemFlag(uri, false);
									changes = true;
								}
							} else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								if(cacheUsable && activity.cacheFileExists(cacheItem.fileName)) {
									activity.audioCacheService.setItemFlag(uri, true);
								} else {
									activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
								}
								changes = true;
							}
						}
					}
				}
			} else if(activity.playlist != null) {
				AudioCacheService service = activity.audioCacheService;
            }
			
			return changes;
		}
		
		@Override
		protected void onCancelled() {
		}
		
		@Override
		protected void onPostExecute(Object object) {
			Boolean changes = (Boolean)object;
			// The adapter is redrawn only when the task was not cancelled and some record changed.
			if(!isCancelled() && changes) {
				if((activity.recyclerView != null)) {
					RecyclerView.Adapter adapter = (activity.recyclerView.getAdapter());
					if(adapter != null) adapter.notifyDataSetChanged();
			    }
		    }
		}
    }

	/**
	 * A null or empty file name, or no bound cache service, counts as no file.
	 */
	private boolean cacheFileExists(String fileName) {
		return (audioCacheService != null) && (fileName != null) && (fileName.length() > 0)
			&& new File(audioCacheService.getFilePath(fileName)).exists();
	}
	
	/**
	 * Reschedules itself each second only while the service is playing, so pausing ends the loop;
	 * refreshControls starts it again.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override public void run() {
			if(audioService == null) return;

			if(seekBar != null) {
				int iPos = audioService.getCurrentPosition();
				if(iPos != -1) {
					seekBar.setProgress(iPos);
					String sw = TimeFormatter.format(iPos);
					setCurrentTimeText(sw);
				} else {
					seekBar.setProgress(iPos);
					setCurrentTimeText("0:00");
				}
				if(audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};

}
