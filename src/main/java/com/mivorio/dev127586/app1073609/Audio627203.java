/*
 * Runs a screen that lists audio tracks and controls their playback through a bound AudioService,
 * while a bound AudioCacheService records which tracks are downloaded. The list comes either
 * straight from resource arrays in onCreate or from a playlist manager service whose LOAD, EXPAND
 * and SAVE actions answer through local broadcasts, and each adopted list is then reconciled with
 * the one the audio service already holds. onStart binds both services and registers the
 * receivers, and onStop undoes all of it, so bindings, receivers and the cache sync task exist
 * only between those calls. The seek bar, title, play/pause buttons and the paused blink follow
 * the service only while isPlayingThisPlaylist holds, and show an idle state otherwise.
 * Context-menu choices on a row play, pause, cache, share or show info for that track, or set it
 * as a system sound after the write-settings and storage permission steps.
 */
package com.mivorio.dev127586.app1073609;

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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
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

public class Audio627203 extends MivorioActivity
		implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackMenuListener {
	private static MivorioActivity.ParentChecker parentLookup = new MivorioActivity.ParentChecker();
	private static boolean enabledByDefault = true;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * The list shown by the RecyclerView. After the service connects or a load is synced it may be
	 * the very object the service holds, so index, shuffle and repeat changes made here then reach
	 * the service too; isPlayingThisPlaylist compares it with the service's list through
	 * isSameList.
	 */
	private Playlist playlist;
	/**
	 * Started from each cache-service connection and cancelled in onStop; null while no sync pass
	 * belongs to this screen.
	 */
	private CacheSyncTask cacheTask;
	/**
	 * The three receivers are non-null exactly while registered with broadcastManager: onStart
	 * registers only null ones and onStop unregisters and nulls each, so none is registered twice.
	 */
	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Last text given to setTrackTitle, kept even when the title view is absent; it survives
	 * restarts through onSaveInstanceState and is compared with the no_track string to decide
	 * whether the title may be replaced or cleared.
	 */
	private String statusText;
	/**
	 * Index passed to DefaultTitles when sharing without a track; -1 means unset, and onCreate
	 * fills it from DefaultTitles.getDefaultIndex.
	 */
	int themeColor = -1;
	private int toolbarColor;
	/**
	 * pendingRequestCode holds a ringtone, notification or alarm group id and pendingItemId the
	 * track index while a confirm dialog, the system settings screen or a runtime permission
	 * request is outstanding; -1 marks nothing pending, and cancel, denial and completion reset
	 * both to -1.
	 */
	private int pendingRequestCode = -1;
	private int pendingItemId = -1;
	/**
	 * Refreshed from PodcastPreferences in each onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * One Toast reused by showToast, so a new message replaces the text of one still on screen
	 * instead of queuing another.
	 */
	private Toast toast = null;
	/**
	 * Tint for controls and for indicators whose mode is on; applyToolbarTint recomputes it from
	 * the toolbar colour or theme, and the indicator methods read it.
	 */
	private int activeTint = -536870913;
	/**
	 * Tint for shuffle and repeat indicators whose mode is off; applyToolbarTint sets it to a
	 * dimmed form of activeTint when a toolbar theme exists, otherwise to activeTint itself.
	 */
	private int inactiveTint = -536870913;

	private ServiceConnection audioConnection = new ServiceConnection() {
		// Runs on each bind: stores the service, redraws the seek bar, resumes the paused blink,
		// reconciles the two playlists and then performs at most one queued autoplay.
		@Override
		public final void onServiceConnected(ComponentName name, IBinder boundService) {
			// The binder carries a reference to the service; a null result leaves audioService
			// null, and each step below that needs the service checks for that.
			ServiceBinder binder = (ServiceBinder) boundService;
			audioService = (AudioService) binder.serviceRef.get();
			serviceBound = true;
			// Called before the playlists are reconciled, so it judges isPlayingThisPlaylist
			// against the list this screen held until now.
			updateSeekBar();

			if (audioService != null) {
				// Paused playback of this list starts the current-time blink, as the Paused branch
				// of AudioServiceReceiver does for a live state change.
				if (isPlayingThisPlaylist()) {
					if (audioService.getState() == AudioService.PlaybackState.Paused) {
						if (blinker != null) {
							blinker.start();
						}
					}
				}
			}

			// If the service is playing a list based on the same playlist,
			// use the service's list; otherwise give the service this one.
			if (playlist != null && audioService != null) {
				Playlist updatedPlaylist = audioService.getPlaylist();
				// A missing or empty service list counts as none and gets this screen's list. A
				// non-empty list that isSameList rejects is left with the service untouched, so
				// playback of that other list continues.
				if (updatedPlaylist != null && updatedPlaylist.size() != 0) {
					if (playlist.isSameList(updatedPlaylist)) {
						// Adopting the service's object makes this screen and the service share
						// one Playlist, so the service's current index and state show in the rows.
						playlist = updatedPlaylist;
						// Clears the service's start position and auto-resume flag, as the other
						// hand-overs in this callback and in playTrack do.
						audioService.startPosition = 0;
						audioService.setAutoResume(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(updatedPlaylist);
						}
					}
				}
				else {
					// The service does not have a playlist so make it the activity's one.
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoResume(false);
				}

				// An index from the launching intent takes precedence over a plain start request;
				// both flags are cleared so the connection plays at most once. Example:
				// autoPlayTrack 3 plays track 3 and leaves the fields at -1 and false.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					startPlaybackPending = false;
				}
				else if (startPlaybackPending) {
					playTrack(0);
					startPlaybackPending = false;
				}
			}

			// Runs even when the service is null; the getters read the saved preference before
			// falling back to the list or the service.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared; audioService keeps its last value until onDestroy.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {
		// Each cache-service bind selects the cache table, hands this screen's separate table file
		// to mergeAndDelete and starts a CacheSyncTask over the current playlist.
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			ServiceBinder cacheBinder = (ServiceBinder) binder;
			audioCacheService = (AudioCacheService) cacheBinder.serviceRef.get();
			cacheBound = true;
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.mergeAndDelete("Audio627203_cache.dat");
			// A new task per connection; it runs on a background thread, reads playlist,
			// audioService and audioCacheService from this activity, and is cancelled in onStop.
			cacheTask = new CacheSyncTask();
			cacheTask.activity = Audio627203.this;
			cacheTask.execute();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// Clearing the reference sends cachedFileExists and the context-menu cache actions
			// down their service-less paths.
			cacheBound = false;
			audioCacheService = null;
			cacheCallback = null;
		}
	};
	private AudioService audioService;
	/**
	 * serviceBound is set by the connection callback and bindRequested when bindService is called.
	 * onStart binds only when neither is set, playTrack binds whenever serviceBound is false, and
	 * onStop unbinds when either is set and clears both.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;
	/**
	 * Switches for the context-menu sound and share entries; onContextItemSelected checks them
	 * again before acting. shareMenuEnabled controls the toolbar share item instead.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;
	/**
	 * Visibility the next blink tick applies; flipped after each tick.
	 */
	private boolean blinkVisible = false;

	/**
	 * Started when playback of this list is paused and stopped by resetTimeBlink and onStop, both
	 * of which leave the time text visible.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			if (currentTimeView != null) {
				// Uses View.INVISIBLE to keep the view's width the same
				// and just hide it.
				int visibility = blinkVisible ? View.VISIBLE : View.INVISIBLE;
				currentTimeView.setVisibility(visibility);
				blinkVisible = !blinkVisible;
			}
		}
	});

	private CacheCallback cacheCallback;
	private boolean cacheBound;
	private AudioCacheService audioCacheService;


	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio627203_activity_title);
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
	public String[] getParentClassNamesArray() {
		return this.getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		// Asks the shared static checker whether a parent screen can be reached, passing this
		// activity and a fixed key.
		return parentLookup.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
		// -1 means no swatch colour, so the controls bar keeps its current background; the
		// foreground is applied either way, and a -1 there makes applyToolbarTint fall back to the
		// theme.
		if (backgroundColor != -1) {
			toolbarColor = backgroundColor;
			LinearLayout wrapper = (LinearLayout) findViewById(R.id.music_controls);
			if (wrapper != null) {
				wrapper.setBackgroundColor(toolbarColor);
			}
		}

		applyToolbarTint(foregroundColor);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	private ImageButton playButton;
	private ImageButton pauseButton;
	private TextView totalTimeView;
	private TextView currentTimeView;
	private SeekBar seekBar;
	private TextView titleView;
	/**
	 * refreshItem is the toolbar refresh entry, captured only when refreshNeeded is true.
	 * refreshPending records a request to show its progress action made before the menu existed,
	 * and onCreateOptionsMenu replays it. Both flags survive restarts.
	 */
	private MenuItem refreshItem;
	private boolean refreshPending;
	private boolean refreshNeeded;
	/**
	 * State of the track-info dialog, kept in fields so onSaveInstanceState can store it and the
	 * dialog can be redrawn after a restart. showingTrackInfo is true from showTrackInfo until the
	 * dialog's OK or cancel.
	 */
	boolean showingTrackInfo;
	private View trackInfoView;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose track info is being fetched; set by the context-menu choice and cleared when the
	 * fetch ends or is cancelled. It is saved across restarts, and onPrepareDialog reads it to
	 * start the fetch.
	 */
	AudioItem pendingItem;

	/**
	 * Running fetch for pendingItem; the progress dialog's cancel and onDestroy cancel it.
	 */
	TrackInfoTask pendingTrackTask;
	/**
	 * Compared by isNewHtml with a live stream's uri; a match makes onPrepareDialog show the info
	 * dialog with empty metadata instead of fetching. Saved across restarts.
	 */
	volatile String lastBadHtml;
	/**
	 * Created with the activity, so posted runnables run on the main thread's looper.
	 */
	private final Handler handler = new Handler();
	/**
	 * True when the list goes through the playlist manager (load, expand, save); false when
	 * onCreate builds it straight from resources. Saved across restarts.
	 */
	private boolean playlistExpandable;
	/**
	 * Asks for the first track to play once the list and service are both ready; onCreate sets it
	 * false, and the connection or refreshPlaylistView clears it after acting.
	 */
	private boolean startPlaybackPending;
	/**
	 * Set when a configuration change retains state and cleared in onPause.
	 */
	private boolean retainingConfig;
	private int lastRotation = -1;
	/**
	 * Track index from the launch intent; -1 means none. The service connection plays it
	 * unconditionally, while refreshPlaylistView plays it only when the service is idle or on
	 * another list.
	 */
	private int autoPlayTrack = -1;

	private Runnable progressUpdater = new Runnable() {
		// Redraws the position once and reposts itself after one second only while the service is
		// playing, so the loop stops on its own after a pause or stop. A position of -1 shows
		// 0:00.
		@Override
		public final void run() {
			if (audioService == null) return;

			if (seekBar != null) {
				int currentPosition = audioService.getCurrentPosition();
				if (currentPosition != -1) {
					seekBar.setProgress(currentPosition);
					setCurrentTimeText(TimeFormatter.format(currentPosition));
				}
				else {
					seekBar.setProgress(currentPosition);
					setCurrentTimeText("0:00");
				}

				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000L);
				}
			}
		}
	};

	/**
	 * Builds the share text for one item. With title 'Song', artist 'A', empty album and year
	 * '1999' the inner text is 'Song (A, 1999)'; with no artist, album or year it is just 'Song'.
	 * A web-link item appends a space and its uri. Without a title the uri alone is used, and a
	 * null item gives empty inner text. The result is always wrapped in the listening_to string.
	 */
	private String buildTrackDescription(AudioItem item) {
		String desc = "";

		if (item != null) {
			String title = item.title;
			String authors = item.artist;
			String narrators = item.album;
			String producers = item.year;
			if (title != null && title.length() > 0) {
				boolean showAuthors = authors != null && authors.length() > 0;
				boolean showNarrators = narrators != null && narrators.length() > 0;
				boolean showProducers = producers != null && producers.length() > 0;
				if (showAuthors || showNarrators || showProducers) {
					desc = title;
					desc += " (";
					if (showAuthors) {
						desc += authors;
						if (showNarrators) {
							desc += ", " + narrators;
						}
						if (showProducers) {
							desc += ", " + producers;
						}
					}
					else if (showNarrators) {
						desc += narrators;
						if (showProducers) {
							desc += ", " + producers;
						}
					}
					else if (showProducers) {
						desc += producers;
					}
					desc += ")";
				}
				else {
					desc = title;
				}

				if (item.isWebLink()) {
					if (desc.length() > 0) {
						desc += " ";
					}
					desc += item.uri;
				}
			}
			else {
				if (item.uri != null && item.uri.length() > 0) {
					desc = item.uri;
				}
			}
		}

		return getString(R.string.listening_to, desc);
	}

	/**
	 * Records the sound type and track, then sets the sound at once when storage permission is
	 * held. Otherwise it either explains first through showConfirmDialog or asks directly; the
	 * group id doubles as the request code, so onRequestPermissionsResult can tell which sound
	 * type to set, and it reads the track from pendingItemId.
	 */
	private void applySoundWithPermission(int requestCode, int itemId) {
		pendingRequestCode = requestCode;
		pendingItemId = itemId;

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {
			// Sound is written to storage; need to check permission.

			// Should we show an explanation first?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// Show a dialog explaining why you need this permission.
				String message = getString(R.string.file_save_permission_request);
				// Only OK goes on to the request; the cancel button and any other button clear the
				// pending pair, and backing out clears it through onCancel. OK reads
				// pendingRequestCode, which equals requestCode here.
				DialogInterface.OnClickListener onClick = new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_NEGATIVE:
							pendingRequestCode = -1;
							pendingItemId = -1;
							break;

						case DialogInterface.BUTTON_POSITIVE:
							// Ask for permission. The result will be reported in
							// onRequestPermissionsResult.
							ActivityCompat.requestPermissions(Audio627203.this,
									new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
									pendingRequestCode);
							break;

						default:
							pendingRequestCode = -1;
							pendingItemId = -1;
							break;
						}
					}
				};
				DialogInterface.OnCancelListener onCancel = new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingItemId = -1;
					}
				};
				showConfirmDialog(message, onClick, onCancel);
			}
			else {
				// No explanation needed; request the permission.
				// The result will be reported in onRequestPermissionsResult.
				ActivityCompat.requestPermissions(this,
						new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
						requestCode);
			}
		}
		else {
			// Storage permission already granted.
			switch (requestCode) {
			// Each group id maps to its RingtoneManager type; any other code sets nothing, and the
			// pair is still cleared below.
			case CONTEXT_MENU_GROUP_ID_RINGTONE:
				setSystemSound(itemId, RingtoneManager.TYPE_RINGTONE);
				break;

			case CONTEXT_MENU_GROUP_ID_NOTIFICATION:
				setSystemSound(itemId, RingtoneManager.TYPE_NOTIFICATION);
				break;

			case CONTEXT_MENU_GROUP_ID_ALARM:
				setSystemSound(itemId, RingtoneManager.TYPE_ALARM);
				break;
			}
			pendingRequestCode = -1;
			pendingItemId = -1;
		}
	}

	/**
	 * Starts the playlist manager's LOAD action for this screen's JSON file, passing the argument
	 * as the maximum age in milliseconds: onCreate passes a day, or 0 while restoring the info
	 * dialog. The outcome returns as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, which
	 * PlaylistManagerReceiver turns into an adopted list or an expand.
	 */
	private void loadPlaylist(long minForceUpdateMillisecs) {
		Intent loadIntent = new Intent("com.mivorio.dev127586.app1073609.Audio627203.PlaylistManager.action.LOAD",
				null, this, Audio627203_PlaylistManager.class);
		loadIntent.putExtra("com.mivorio.dev127586.app1073609.PlaylistManager.extra.FILENAME", "Audio627203_playlist.json");
		loadIntent.putExtra("com.mivorio.dev127586.app1073609.PlaylistManager.extra.MAX_AGE_MILLISECS", minForceUpdateMillisecs);
		startService(loadIntent);
	}

	/**
	 * Called with the fetch result. It clears the fetch state at once, then on the main thread
	 * removes the progress dialog, fills the dialog fields and shows dialog 2, whose
	 * onPrepareDialog draws them.
	 */
	private void showTrackInfo(final AudioItem audioItem, final TrackMetadata metadata) {
		pendingTrackTask = null;
		pendingItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(DIALOG_GET_TRACK_INFO);
					String newTitle = "";
					String shoutcast = "";
					// Without metadata only the item title is shown and the statistics text stays
					// empty. With song title 'Live', an item titled 'Radio' becomes 'Radio', two
					// line separators, then 'Live'.
					if (metadata == null || metadata == TrackMetadata.empty()) {
						newTitle = audioItem.title;
					}
					else {
						String nl = System.getProperty("line.separator");
						if (metadata.getSongTitle().length() > 0) {
							newTitle = audioItem.title + nl + nl + metadata.getSongTitle();
						}
						else {
							newTitle = audioItem.title;
						}
						// The statistics text starts with online or offline, where any non-zero
						// status counts as online, and adds one line each for current and unique
						// listeners, peak, maximum and bitrate.
						shoutcast += getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
						shoutcast += nl
								+ getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners);
						shoutcast += nl + getString(R.string.metadata_peak_listeners, metadata.peakListeners);
						shoutcast += nl + getString(R.string.metadata_max_listeners, metadata.maxListeners);
						shoutcast += nl + getString(R.string.metadata_bitrate, metadata.bitrate);
					}

					String description = audioItem.description;

					trackInfoTitle = newTitle;
					trackInfoShoutcast = shoutcast;
					// Artist, album and year are blanked, so updateTrackInfoViews hides those
					// sections for every item shown through here.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					isNewHtml(audioItem.uri);
				}
			});
		}
	}

	// The track-info helpers' steps, as this class takes them.
	static void showTrackInfo(Audio627203 owner, AudioItem audioItem, TrackMetadata metadata) {
		owner.showTrackInfo(audioItem, metadata);
	}

	/**
	 * Clears the fetch state without touching any dialog.
	 */
	static void resetTrackInfo(Audio627203 owner) {
		owner.pendingTrackTask = null;
		owner.pendingItem = null;
	}

	static void updateTrackInfoViews(Audio627203 owner) {
		owner.updateTrackInfoViews();
	}

	/**
	 * Resets the remembered scroll offset, so the next redraw of the description scrolls to the
	 * top.
	 */
	static void prepareTrackInfoDialog(Audio627203 owner) {
		owner.trackInfoScrollY = 0;
	}

	/**
	 * SHUFFLE only recolours the button and keeps its current image; SEQUENTIAL and any other mode
	 * restore the shuffle image with the inactive tint.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
		ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (button != null) {
			switch (mode) {
			case SHUFFLE:
				button.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
				break;

			default:
			case SEQUENTIAL:
				button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				button.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * Sets the mode on this screen's list and on the service's list, stores it and shows feedback
	 * only when the message is non-empty. The service list is shuffled only when this screen has
	 * no list or hasSameOrder reports an order different from the freshly shuffled screen list.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String feedbackMessage) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist serviceList = audioService != null ? audioService.getPlaylist() : null;
		if (serviceList != null) {
			serviceList.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				if (playlist == null || !serviceList.hasSameOrder(playlist)) {
					serviceList.shuffle();
				}
			}
		}

		updateShuffleIndicator(mode);
		// Stored in the named preference file that getShuffleMode reads first, so the choice
		// outlives the lists; commit writes synchronously.
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString(PREF_SUFFIX_PLAYLIST_MODE, mode.name());
				edit.commit();
			}
		}

		if (feedbackMessage != null && feedbackMessage.length() > 0) {
			showToast(feedbackMessage);
		}
	}

	/**
	 * ONE_TRACK shows the repeat-one image; OFF and ALL_TRACKS share the plain repeat image and
	 * differ only by tint.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode mode) {
		ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
		if (view != null) {
			switch (mode) {
			default:
			case OFF:
				view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				view.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
				break;

			case ONE_TRACK:
				view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				view.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
				break;

			case ALL_TRACKS:
				view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				view.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
				view.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * Sets the mode on the service and on this screen's list, redraws the indicator and stores the
	 * mode for getRepeatMode. A null or empty message shows nothing, which the options-menu path
	 * relies on by passing null.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String feedbackMessage) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}

		if (playlist != null) {
			playlist.repeatMode = mode;
		}

		updateRepeatIndicator(mode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString(PREF_SUFFIX_REPEAT_MODE, mode.name());
				edit.commit();
			}
		}

		if (feedbackMessage != null && feedbackMessage.length() > 0) {
			showToast(feedbackMessage);
		}
	}

	/**
	 * Both buttons get the same listener, so it must tell them apart by its which argument.
	 */
	private void showConfirmDialog(String message,
			DialogInterface.OnClickListener onClick, DialogInterface.OnCancelListener onCancel) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(message)
				.setPositiveButton(android.R.string.ok, onClick)
				.setNegativeButton(android.R.string.cancel, onClick)
				.setOnCancelListener(onCancel)
				.create().show();
	}

	private void updatePlayPauseButtons(boolean isPlaying) {
		// Playing counts only while the service plays this list, and exactly one of play and pause
		// is visible. The buttons are looked up lazily and cached.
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
			pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * True for a non-null uri that differs from lastBadHtml; while lastBadHtml is null every
	 * non-null uri counts as new.
	 */
	private boolean isNewHtml(String html) {
		return html != null && !html.equals(lastBadHtml);
	}

	/**
	 * Shows the rationale; OK opens the system write-settings screen for this package, and
	 * onActivityResult resumes the flow under REQUEST_SYSTEM_SETTINGS. The cancel button or
	 * backing out clears the pending pair.
	 */
	private void requestWriteSettingsPermission(int requestCode, final int itemId) {
		pendingRequestCode = requestCode;
		pendingItemId = itemId;
		String message = getString(R.string.write_settings_permission_request);
		DialogInterface.OnClickListener onClick = new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case DialogInterface.BUTTON_NEGATIVE:
					pendingRequestCode = -1;
					pendingItemId = -1;
					break;

				case DialogInterface.BUTTON_POSITIVE:
					Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					intent.setData(Uri.parse("package:com.mivorio.dev127586.app1073609"));
					startActivityForResult(intent, REQUEST_SYSTEM_SETTINGS);
					break;

				default:
					pendingRequestCode = -1;
					pendingItemId = -1;
					break;
				}
			}
		};
		DialogInterface.OnCancelListener onCancel = new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(DialogInterface dialog) {
				pendingRequestCode = -1;
				pendingItemId = -1;
			}
		};
		showConfirmDialog(message, onClick, onCancel);
	}

	/**
	 * Ignores null or empty text; the single Toast is created on first use and afterwards only has
	 * its text replaced.
	 */
	private void showToast(String message) {
		if (message == null || message.length() <= 0) return;

		if (this.toast == null) {
			this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
		}
		if (this.toast != null) {
			this.toast.setText(message);
			this.toast.show();
		}
	}

	/**
	 * Sets activeTint to the given colour, or with -1 to the toolbar theme's primary colour when
	 * that attribute resolves, keeping the old value otherwise. inactiveTint is derived from it;
	 * play, pause, prev, next and the time and title texts get activeTint, while both indicators
	 * get inactiveTint until updateShuffleIndicator and updateRepeatIndicator run again.
	 */
	private void applyToolbarTint(int tintColor) {
		if (tintColor == -1) {
			int toolbarThemeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (toolbarThemeId != 0) {
				activeTint = ThemeUtils.getPrimaryColor(ThemeUtils.createThemedContext(this, toolbarThemeId));
			}
		}
		else {
			activeTint = tintColor;
		}

		inactiveTint = activeTint;
		int toolbarThemeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (toolbarThemeId != 0) {
			// Dim the inactive tint.
			inactiveTint = ThemeUtils.getSecondaryColor(ThemeUtils.createThemedContext(this, toolbarThemeId), activeTint);
		}

		ImageView view = (ImageView) findViewById(R.id.play);
		if (view != null) {
			view.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
		}
		view = (ImageView) findViewById(R.id.pause);
		if (view != null) {
			view.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
		}
		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(activeTint);
		}
		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(activeTint);
		}
		view = (ImageView) findViewById(R.id.prev);
		if (view != null) {
			view.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
		}
		view = (ImageView) findViewById(R.id.next);
		if (view != null) {
			view.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
		}
		view = (ImageView) findViewById(R.id.indicator_shuffle);
		if (view != null) {
			view.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
		}
		view = (ImageView) findViewById(R.id.indicator_repeat);
		if (view != null) {
			view.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
		}
		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(activeTint);
		}
	}

	/**
	 * Sets the passed in sound as the default.
	 * @param position the index of the item in the active
	 *         playlist to set as a sound.
	 */
	private void setSystemSound(int position, int type) {
		// Checks in order: storage mounted, list present, valid index, not a live stream, and for
		// ringtones a phone radio. Each failure shows a long toast and sets nothing; success hands
		// the item, folder and type to SetRingtoneService.
		if (isExternalStorageMounted() == false) {
			Toast.makeText(this,
					getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
					Toast.LENGTH_LONG).show();
			return;
		}

		if (playlist != null) {
			AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
			if (item != null) {
				if (item.type.isLiveStream()) {
					// (can't set streaming media as a sound)
					Toast.makeText(this,
							getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
							Toast.LENGTH_LONG).show();
					return;
				}
				else
				if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
					// (not a phone; can't set ringtone)
					Toast.makeText(this,
							R.string.unable_to_set_ringtone_on_wifi,
							Toast.LENGTH_LONG).show();
					return;
				}

				// The service receives the item itself rather than its index, so later list
				// changes don't alter which track is set.
				Intent intent = new Intent(this, SetRingtoneService.class);
				intent.putExtra("com.mivorio.dev127586.app1073609.SetRingtoneService.AUDIO_ITEM", item);
				intent.putExtra("com.mivorio.dev127586.app1073609.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
				intent.putExtra("com.mivorio.dev127586.app1073609.SetRingtoneService.RINGTONE_TYPE", type);
				startService(intent);
			}
			else {
				Toast.makeText(this,
						R.string.error_could_not_get_selected_item,
						Toast.LENGTH_LONG).show();
			}
		}
		else {
			Toast.makeText(this,
					R.string.error_no_playlist,
					Toast.LENGTH_LONG).show();
		}
	}

	private void setTotalTimeText(String timeText) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(timeText);
		}
	}

	/**
	 * Moves the list's current index, then, when the adapter has an item there and the service is
	 * known, hands the list to the service and starts its play action with the index. Without a
	 * service only the index moves.
	 */
	private void playTrack(int listIndex) {
		if (playlist != null) {
			playlist.setCurrentIndex(listIndex);
		}

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = (adapter != null) ? (AudioItem) adapter.getItem(listIndex) : null;
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setAutoResume(false);

			// Start the service with an intent.
			Intent intent = new Intent(audioService.getPlayAction(),
					null, Audio627203.this, audioService.getClass());
			intent.putExtra("com.mivorio.dev127586.app1073609.extra.TRACK_INDEX", listIndex);
			startService(intent);

			// Dropping the cached title view makes updateSeekBar replace the title with the
			// service's now-playing text on its next run.
			titleView = null;

			// If the connection is not up yet, the same intent is used to bind, and
			// onServiceConnected then redraws the seek bar.
			if (!serviceBound) {
				bindRequested = true;
				bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
			}
			else {
				updateSeekBar();
			}
		}
	}

	private void setCurrentTimeText(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	/**
	 * Returns an analytics event type based on the
	 * module type associated with this activity.
	 */
	private static String getEventType() {
		// Yields 'audio_event'.
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Accepts only the three RingtoneManager types used here; any other value throws
	 * IllegalArgumentException.
	 */
	private String getSoundTypeName(int ringtoneType) {
		int resId;

		switch (ringtoneType) {
		case RingtoneManager.TYPE_RINGTONE:
			resId = R.string.ringtone;
			break;

		case RingtoneManager.TYPE_NOTIFICATION:
			resId = R.string.notification_sound;
			break;

		case RingtoneManager.TYPE_ALARM:
			resId = R.string.alarm_sound;
			break;

		default:
			throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(ringtoneType)));
		}

		return this.getString(resId);
	}

	/**
	 * statusText is stored before the view lookup, so the text is kept and saved even when the
	 * view is absent.
	 */
	private void setTrackTitle(String text) {
		statusText = text;

		if (titleView == null) {
			titleView = (TextView) findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(text);
		}
	}

	/**
	 * Hands the manager a playlist carrying this screen's id, modes and owner class, then starts
	 * the EXPAND action with the four resource array ids and asks for a save afterwards. The
	 * result returns as PLAYLIST_EXPANDED, which also ends the refresh progress shown here.
	 */
	private void expandPlaylist() {
		// Start the expand service. The service will generate
		// (i.e. expand) the playlist and save it away.
		Intent expandIntent = new Intent("com.mivorio.dev127586.app1073609.Audio627203.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Audio627203_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.id = "Audio627203/playlist_10";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerClassName = this.getClass().getName();
		Audio627203_PlaylistManager.setCurrentPlaylist(expander.build());
		expandIntent.putExtra("com.mivorio.dev127586.app1073609.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio627203_track_files);
		expandIntent.putExtra("com.mivorio.dev127586.app1073609.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio627203_track_titles);
		expandIntent.putExtra("com.mivorio.dev127586.app1073609.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio627203_track_descriptions);
		expandIntent.putExtra("com.mivorio.dev127586.app1073609.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio627203_track_types);
		expandIntent.putExtra("com.mivorio.dev127586.app1073609.PlaylistManager.extra.FILENAME", "Audio627203_playlist.json");
		expandIntent.putExtra("com.mivorio.dev127586.app1073609.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expandIntent);

		showRefreshAction();
	}

	/**
	 * Creates the adapter on first use and afterwards only swaps its list, then scrolls back to
	 * the saved row. Once list and service both exist, a queued autoplay or first-track start
	 * plays only when the service is stopped, or paused on another list; the request is cleared
	 * whether or not it played.
	 */
	private void refreshPlaylistView() {
		if (recyclerView == null) return;

		if (recyclerView.getAdapter() == null) {
			PlaylistAdapter adapter = new PlaylistAdapter(this, this, this,
					playlist, R.layout.audio_list_row_audio627203);
			recyclerView.setAdapter(adapter);
		}
		else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		restoreListPosition();

		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean sameList = playlist.isSameList(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !sameList) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
				startPlaybackPending = false;
			}
			else if (startPlaybackPending) {
				// Don't start anything if the service was paused on this list.
				boolean sameList = playlist.isSameList(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !sameList) {
					playTrack(0);
				}
				startPlaybackPending = false;
			}
		}
	}

	/**
	 * Named preference file for repeat and shuffle modes; the scroll row and player state go to
	 * the activity-private getPreferences file instead.
	 */
	private SharedPreferences getPrefs() {
		return this.getSharedPreferences("com.mivorio.dev127586.app1073609.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * loadRepeatPref falls back to OFF when nothing is stored, so the list, service and OFF
	 * fallbacks here are reached only when getPrefs returns null; getShuffleMode works the same
	 * way with SEQUENTIAL.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode mode = loadRepeatPref();
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.repeatMode;
			}
			else if (audioService != null) {
				mode = audioService.getRepeatMode();
			}
			else {
				mode = Playlist.RepeatMode.OFF;
			}
		}
		return mode;
	}

	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode mode = loadShufflePref();
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			}
			else if (audioService != null) {
				mode = audioService.getShuffleMode();
			}
			else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	/**
	 * A stored name that is not a RepeatMode constant makes valueOf throw
	 * IllegalArgumentException.
	 */
	private Playlist.RepeatMode loadRepeatPref() {
		Playlist.RepeatMode mode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			String modeName = prefs.getString(PREF_SUFFIX_REPEAT_MODE,
					Playlist.RepeatMode.OFF.name());
			mode = Playlist.RepeatMode.valueOf(modeName);
		}
		return mode;
	}

	private Playlist.ShuffleMode loadShufflePref() {
		Playlist.ShuffleMode mode = null;
		SharedPreferences prefs = this.getPrefs();
		if (prefs != null) {
			String modeName = prefs.getString(PREF_SUFFIX_PLAYLIST_MODE,
					Playlist.ShuffleMode.SEQUENTIAL.name());
			mode = Playlist.ShuffleMode.valueOf(modeName);
		}
		return mode;
	}

	/**
	 * Scrolls to the row saved by saveListPosition, or row 0 when none is stored.
	 */
	private void restoreListPosition() {
		SharedPreferences state = getPreferences(MODE_PRIVATE);
		if (state != null) {
			int listIndex = state.getInt(PREF_LIST_INDEX, 0);

			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	private void saveListPosition() {
		// Save the list index and other info in the SharedPreferences.
		if (layoutManager != null) {
			// -1 means no row is fully visible, e.g. when one tall row fills the screen, and is
			// stored as 0.
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == -1) {
				listIndex = 0;
			}
			SharedPreferences state = getPreferences(MODE_PRIVATE);
			if (state != null) {
				SharedPreferences.Editor edit = state.edit();
				if (edit != null) {
					edit.putInt(PREF_LIST_INDEX, listIndex);
					// The player state and current index are stored only when a list exists; the
					// row index always is.
					if (playlist != null) {
						String keyState = PREF_STATE;
						edit.putString(keyState, playlist.playerState.name());
						String keyTrack = PREF_TRACK;
						edit.putInt(keyTrack, playlist.getCurrentIndex());
					}
					edit.commit();
				}
			}
		}
	}

	/**
	 * False while either side is absent; otherwise isSameList decides.
	 */
	private boolean isPlayingThisPlaylist() {
		return audioService != null && playlist != null && playlist.isSameList(audioService.getPlaylist());
	}

	private boolean canWriteSettings() {
		boolean hasPermission = true;
		// Before API level M no special grant is needed to change system settings, so the check
		// passes there.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			hasPermission = Settings.System.canWrite(this);
		}
		return hasPermission;
	}

	private boolean hasTelephony() {
		// A null TelephonyManager counts as a phone; only PHONE_TYPE_NONE rules ringtones out.
		TelephonyManager telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return telephony == null || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	private boolean cachedFileExists(String fileName) {
		// False when the cache service is unbound or the name is null or empty; otherwise the
		// service maps the name to a path that is checked on disk.
		return audioCacheService != null && fileName != null && fileName.length() > 0
				&& new File(audioCacheService.getFilePath(fileName)).exists();
	}

	/**
	 * When the menu item doesn't exist yet, the request is kept in refreshPending for
	 * onCreateOptionsMenu to replay.
	 */
	private void showRefreshAction() {
		if (refreshItem != null) {
			MenuItemCompat.expandActionView(refreshItem);
			refreshPending = false;
		}
		else {
			refreshPending = true;
		}
	}

	/**
	 * Always clears refreshPending, so a request made before the menu existed is dropped as well.
	 */
	private void hideRefreshAction() {
		if (refreshItem != null) {
			MenuItemCompat.collapseActionView(refreshItem);
		}
		refreshPending = false;
	}

	/**
	 * Re-finds the seek bar each call because onStop clears it. While the service plays this list
	 * the bar is enabled; with a track it takes the duration as maximum, shows position and
	 * duration (-1 shows 0:00) and starts progressUpdater while playing. Otherwise everything
	 * returns to the idle state with the no_track title.
	 */
	private void updateSeekBar() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlayingThisPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());
					// The service's text replaces the title only when the view was dropped, no
					// text was set, or the no_track placeholder is showing, so an error message
					// set by AudioServiceReceiver stays.
					if (titleView == null || statusText == null
							|| statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}

					int currentPosition = audioService.getCurrentPosition();
					if (currentPosition != -1) {
						seekBar.setProgress(currentPosition);
						setCurrentTimeText(TimeFormatter.format(currentPosition));
					}
					else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}

					int duration = audioService.getDuration();
					if (duration != -1) {
						setTotalTimeText(TimeFormatter.format(duration));
					}
					else {
						setTotalTimeText("0:00");
					}

					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
				else {
					seekBar.setProgress(0);
				}

				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public final void onStartTrackingTouch(SeekBar bar) {
					}

					@Override
					public final void onStopTrackingTouch(SeekBar bar) {
					}

					@Override
					public final void onProgressChanged(SeekBar bar, int progress, boolean fromTouch) {
						// Only user drags seek, and only while the service plays this list;
						// setProgress calls from progressUpdater arrive with fromTouch false. The
						// time text follows a drag in both cases.
						if (fromTouch && audioService != null) {
							if (isPlayingThisPlaylist()) {
								audioService.seekTo(progress);
							}
							setCurrentTimeText(TimeFormatter.format(progress));
						}
					}
				});

				updatePlayPauseButtons(audioService.isPlaying());
			}
			else {
				// (this playlist is not the one the service is playing)
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));
				resetTimeBlink();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	private void savePlaylist() {
		// Starts the manager's SAVE action for this screen's JSON file; called from onStop for
		// manager-backed lists and after each PLAYLIST_LOADED.
		Intent saveIntent = new Intent("com.mivorio.dev127586.app1073609.Audio627203.PlaylistManager.action.SAVE",
				null, this, Audio627203_PlaylistManager.class);
		saveIntent.putExtra("com.mivorio.dev127586.app1073609.PlaylistManager.extra.FILENAME", "Audio627203_playlist.json");
		// Import the passed in playlist into the playlist manager.
		Audio627203_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntent);
	}

	/**
	 * Hands the given playlist to the audio service, carrying over the
	 * current track and playback state when the service was playing
	 * the same list.
	 */
	private void syncServicePlaylist(Playlist loadedPlaylist) {
		// Nothing happens unless both the service and the loaded list exist. If the service holds
		// a different list that isSameList rejects, the service keeps it; otherwise the loaded
		// list takes over the service's playing position and state and becomes the service's list.
		if (audioService != null && loadedPlaylist != null) {
			Playlist audioServicePlaylist = audioService.getPlaylist();
			if (audioServicePlaylist != null) {
				Playlist.checkConsistency();

				// Check if the audio service is playing this playlist object.
				if (!audioServicePlaylist.isEqualTo(playlist)) {
					// The service is playing some other list; leave it alone.
					if (!audioServicePlaylist.isSameList(loadedPlaylist)) {
						return;
					}
					// The track that was playing may be at a different
					// position in the new list.
					int audioTrack = audioServicePlaylist.getCurrentIndex();
					// The service's index is used only while the new list's item at that index is the
					// item being played. Otherwise the playing item is looked up in the new list,
					// first by item and then by its uri. A track that is not found leaves -1, and
					// the loaded list's index is then left as it was.
					if (audioTrack == -1 || !AudioItem.areSame(loadedPlaylist.getItem(audioTrack),
							audioService.getCurrentItem())) {
						AudioItem audioItem = audioService.getCurrentItem();
						if (audioItem != null) {
							audioTrack = loadedPlaylist.indexOf(audioItem);
							if (audioTrack == -1) {
								audioTrack = loadedPlaylist.indexOfUri(audioItem.uri);
							}
						}
						else {
							audioTrack = -1;
						}
					}
					// Example: the service played item X at index 4 and the loaded list has X at
					// 2; areSame fails at 4, indexOf finds 2, and index 2 becomes current. An
					// invalid result leaves the index unchanged.
					if (loadedPlaylist.isValidIndex(audioTrack)) {
						loadedPlaylist.setCurrentIndex(audioTrack);
					}
				}

				// Copied whether or not the index moved, so the new list reports the service's
				// current state.
				loadedPlaylist.playerState = audioService.getState();
			}

			// Also runs when the service had no list, giving it this one.
			audioService.setPlaylist(loadedPlaylist);
			audioService.startPosition = 0;
		}
	}

	/**
	 * Stops the blink and leaves the time text visible; without a time view nothing is stopped.
	 */
	private void resetTimeBlink() {
		if (blinker != null && currentTimeView != null) {
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public final void onTrackClick(int index) {
		// Negative indexes are ignored; any other index goes through playTrack.
		if (index < 0) {
			return;
		}

		playTrack(index);

		getEventType();
		getActivityTitleForAnalytics();
		Analytics.logEvent("Audio", "Play", "Audio627203");
	}

	@Override
	public final void onCreateTrackContextMenu(ContextMenu menu, int listIndex) {
		// Each entry uses its action as group id and the track index as item id, which
		// onContextItemSelected decodes. The info entry needs a non-null item, and the ringtone
		// entry also needs a phone radio.
		if (playlist != null && playlist.isValidIndex(listIndex)) {
			AudioItem item = playlist.getItem(listIndex);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(CONTEXT_MENU_GROUP_ID_TRACK_INFO, listIndex, 0,
						R.string.audio_context_menu_track_info);
			}
			else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (ringtoneEnabled && hasTelephony()) {
				menu.add(CONTEXT_MENU_GROUP_ID_RINGTONE, listIndex, 0,
						R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled) {
				menu.add(CONTEXT_MENU_GROUP_ID_NOTIFICATION, listIndex, 0,
						R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				menu.add(CONTEXT_MENU_GROUP_ID_ALARM, listIndex, 0,
						R.string.audio_context_menu_alarm_sound);
			}

			if (shareEnabled) {
				menu.add(CONTEXT_MENU_GROUP_ID_SHARE, listIndex, 0,
						R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public void onClick(View view) {
		// Play restarts the service on the list's current index (0 without a list); pause and stop
		// go to the service. Prev and next go through the service only while it plays this list,
		// otherwise they move this list's index and redraw the rows.
		if (view == null) return;

		int id = view.getId();
		if (id == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startPosition = 0;

				// Start the service with an intent.
				Intent intent = new Intent(audioService.getPlayAction(),
						null, Audio627203.this, audioService.getClass());
				int currentIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
				intent.putExtra("com.mivorio.dev127586.app1073609.extra.TRACK_INDEX", currentIndex);
				intent.putExtra("com.mivorio.dev127586.app1073609.extra.PLAYER_TYPE", 0);
				startService(intent);

				getEventType();
				getActivityTitleForAnalytics();
				Analytics.logEvent("Audio", "Play", "Audio627203");
			}
		}
		else if (id == R.id.pause) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getPauseAction(),
						null, Audio627203.this, audioService.getClass());
				startService(intent);
			}
		}
		else if (id == R.id.stop) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(),
						null, Audio627203.this, audioService.getClass());
				startService(intent);
			}
		}
		else if (id == R.id.prev) {
			if (isPlayingThisPlaylist()) {
				Intent intent = new Intent(audioService.getPreviousAction(),
						null, Audio627203.this, audioService.getClass());
				startService(intent);
			}
			else {
				if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		}
		else if (id == R.id.next) {
			if (isPlayingThisPlaylist()) {
				Intent intent = new Intent(audioService.getNextAction(),
						null, Audio627203.this, audioService.getClass());
				startService(intent);
			}
			else {
				if (playlist != null) {
					playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		}
		else if (id == R.id.indicator_shuffle) {
			Playlist.ShuffleMode mode = getShuffleMode();
			switch (mode) {
			case SEQUENTIAL:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				break;

			default:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				break;
			}
		}
		else if (id == R.id.indicator_repeat) {
			// Cycles OFF, ONE_TRACK, ALL_TRACKS, OFF; getRepeatMode reads the stored mode, so the
			// cycle continues from what was last saved.
			Playlist.RepeatMode mode = getRepeatMode();
			switch (mode) {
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

	/**
	 * The group id tells which menu is being responded to
	 * (i.e. ringtone, notification, alarm, etc) and the item id
	 * is the index of the playlist item to act on.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int listIndex = item.getItemId();
		// -1 is not a track index, so the item goes to the superclass.
		if (listIndex == -1) {
			return super.onContextItemSelected(item);
		}

		boolean itemHandled = true;
		int groupId = item.getGroupId();

		switch (groupId) {
		// Only stores the item and opens the progress dialog; onPrepareDialog starts the fetch.
		case CONTEXT_MENU_GROUP_ID_TRACK_INFO:
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(listIndex);
				if (audioItem != null) {
					pendingItem = audioItem;
					showDialog(DIALOG_GET_TRACK_INFO);
				}
			}
			break;

		case CONTEXT_MENU_GROUP_ID_TRACK_PLAY:
		case CONTEXT_MENU_GROUP_ID_STREAM:
			// Just play the track.
			playTrack(listIndex);

			getEventType();
			getActivityTitleForAnalytics();
			Analytics.logEvent("Audio", "Play", "Audio627203");
			break;

		// Pause and stop act only when the row is the current track of the list the service is
		// playing; other rows do nothing.
		case CONTEXT_MENU_GROUP_ID_STREAM_PAUSE:
			// Pause this track.
			if (audioService != null && playlist != null) {
				boolean isSamePlaylist = playlist.isSameList(audioService.getPlaylist());
				if (isSamePlaylist && playlist.isCurrentIndex(listIndex)) {
					audioService.startPosition = 0;
					audioService.setAutoResume(false);
					Intent intent = new Intent(audioService.getPauseAction(),
							null, Audio627203.this, audioService.getClass());
					startService(intent);
				}
			}
			break;

		case CONTEXT_MENU_GROUP_ID_STREAM_STOP:
			// Stop this track.
			if (audioService != null && playlist != null) {
				boolean isSamePlaylist = playlist.isSameList(audioService.getPlaylist());
				if (isSamePlaylist && playlist.isCurrentIndex(listIndex)) {
					audioService.startPosition = 0;
					audioService.setAutoResume(false);
					Intent intent = new Intent(audioService.getStopAction(),
							null, Audio627203.this, audioService.getClass());
					startService(intent);
				}
			}
			break;

		case CONTEXT_MENU_GROUP_ID_STREAM_PLAYLIST:
			// For the service's current row it rewinds to 0 and resets the cached size; for other
			// rows it only resets the size, and only with a bound cache service. Rows are redrawn
			// when anything changed.
			if (audioService != null && playlist != null) {
				boolean changed = false;
				if (playlist.isSameList(audioService.getPlaylist()) && playlist.isCurrentIndex(listIndex)) {
					audioService.startPosition = 0;
					audioService.setAutoResume(false);
					audioService.seekTo(0);
					if (audioCacheService != null) {
						audioCacheService.setItemSize(playlist.getItemKey(listIndex), 0);
					}
					changed = true;
				}
				else if (audioCacheService != null) {
					audioCacheService.setItemSize(playlist.getItemKey(listIndex), 0);
					changed = true;
				}
				if (changed) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
			break;

		// Downloadable, non-live items are queued through the bound cache service or, when
		// unbound, through a DOWNLOAD intent with autoplay off.
		case CONTEXT_MENU_GROUP_ID_CACHE:
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(listIndex);
				if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
					if (audioCacheService != null) {
						audioCacheService.enqueueDownload(audioItem.uri);
					}
					else {
						Intent intent = new Intent("com.mivorio.dev127586.app1073609.AudioCache.action.DOWNLOAD",
								null, this.getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.mivorio.dev127586.app1073609.extra.FROM_URI", audioItem.uri);
						intent.putExtra("com.mivorio.dev127586.app1073609.extra.AUTOPLAY", false);
						startService(intent);
					}
				}
			}
			break;

		// Cancelling needs the bound cache service; without it nothing happens.
		case CONTEXT_MENU_GROUP_ID_CACHE_CANCEL:
			if (playlist != null) {
				if (audioCacheService != null) {
					AudioItem audioItem = playlist.getItem(listIndex);
					if (audioItem != null ) {
						audioCacheService.cancelDownload(audioItem.uri);
					}
				}
			}
			break;

		// Download then play: a PendingIntent for the service's PLAY action carries the index,
		// playlist id, manager prefix, title and a nested PendingIntent that reloads this screen's
		// playlist file, and the cache service fires it later. Fresh IdGenerator request codes
		// keep these PendingIntents from matching and reusing earlier ones.
		case CONTEXT_MENU_GROUP_ID_STREAM_AND_CACHE:
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(listIndex);
				if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
					int requestCode = IdGenerator.next();
					Playlist currentPlaylist = playlist;
					String trackTitle = audioItem.title;
					Intent intent = new Intent("com.mivorio.dev127586.app1073609.audio.action.PLAY",
							null, this, AudioService.class);
					intent.putExtra("com.mivorio.dev127586.app1073609.extra.TRACK_INDEX", listIndex);
					intent.putExtra("com.mivorio.dev127586.app1073609.extra.PLAYER_TYPE", 0);
					if (currentPlaylist != null) {
						intent.putExtra("com.mivorio.dev127586.app1073609.extra.PLAYLIST_ID", currentPlaylist.id);
					}
					intent.putExtra("com.mivorio.dev127586.app1073609.extra.PLAYLIST_MANAGER_PREFIX",
							Audio627203_PlaylistManager.getActionPrefix());
					if (trackTitle != null && !trackTitle.isEmpty()) {
						intent.putExtra("com.mivorio.dev127586.app1073609.extra.TITLE", trackTitle);
					}
					Intent loadIntent = Audio627203_PlaylistManager.createLoadIntent(this,
							"Audio627203_playlist.json");
					intent.putExtra("com.mivorio.dev127586.app1073609.extra.PLAYLIST_LOAD_INTENT",
							PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
					PendingIntent playIntent = PendingIntent.getService(this, requestCode, intent, 0);
					if (playIntent != null) {
						if (audioCacheService != null) {
							audioCacheService.startDownload(audioItem.uri, false, true, playIntent);
						}
						else {
							Intent cacheIntent = new Intent("com.mivorio.dev127586.app1073609.AudioCache.action.DOWNLOAD",
									null, this.getApplicationContext(), AudioCacheService.class);
							cacheIntent.putExtra("com.mivorio.dev127586.app1073609.extra.FROM_URI", audioItem.uri);
							cacheIntent.putExtra("com.mivorio.dev127586.app1073609.extra.AUTOPLAY", true);
							cacheIntent.putExtra("com.mivorio.dev127586.app1073609.extra.AUTOPLAY_INTENT", playIntent);
							startService(cacheIntent);
						}

						getEventType();
						getActivityTitleForAnalytics();
						Analytics.logEvent("Audio", "Play", "Audio627203");
					}
					else {
						Toast.makeText(this,
								R.string.error_unable_to_start_audio_service,
								Toast.LENGTH_LONG).show();
					}
				}
			}
			break;

		case CONTEXT_MENU_GROUP_ID_CACHE_DELETE:
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(listIndex);
				if (audioItem != null) {
					if (audioCacheService != null) {
						audioCacheService.deleteCachedFile(audioItem.uri);
					}
					else {
						Intent intent = new Intent("com.mivorio.dev127586.app1073609.AudioCache.action.DELETE",
								null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.mivorio.dev127586.app1073609.extra.FROM_URI", audioItem.uri);
						startService(intent);
					}
				}
			}
			break;

		// Sound entries check the write-settings grant first; with it, applySoundWithPermission
		// handles storage permission, without it the settings screen is offered and
		// onActivityResult resumes the flow.
		case CONTEXT_MENU_GROUP_ID_RINGTONE:
			if (ringtoneEnabled) {
				if (canWriteSettings()) {
					applySoundWithPermission(
							CONTEXT_MENU_GROUP_ID_RINGTONE, listIndex);
				}
				else {
					requestWriteSettingsPermission(
							CONTEXT_MENU_GROUP_ID_RINGTONE, listIndex);
				}
			}
			break;

		case CONTEXT_MENU_GROUP_ID_NOTIFICATION:
			if (notificationEnabled) {
				if (canWriteSettings()) {
					applySoundWithPermission(
							CONTEXT_MENU_GROUP_ID_NOTIFICATION, listIndex);
				}
				else {
					requestWriteSettingsPermission(
							CONTEXT_MENU_GROUP_ID_NOTIFICATION, listIndex);
				}
			}
			break;

		case CONTEXT_MENU_GROUP_ID_ALARM:
			if (alarmEnabled) {
				if (canWriteSettings()) {
					applySoundWithPermission(
							CONTEXT_MENU_GROUP_ID_ALARM, listIndex);
				}
				else {
					requestWriteSettingsPermission(
							CONTEXT_MENU_GROUP_ID_ALARM, listIndex);
				}
			}
			break;

		case CONTEXT_MENU_GROUP_ID_SHARE:
			// Sends plain text built by buildTrackDescription; an absent list or item shows a
			// toast and sends nothing.
			if (shareEnabled) {
				Intent intent = null;
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(listIndex);
					if (audioItem != null) {
						String description = buildTrackDescription(audioItem);
						if (description.length() == 0) {
							description = getString(R.string.listening_to,
									DefaultTitles.getTitle(this, themeColor));
						}

						intent = new Intent(Intent.ACTION_SEND);
						intent.setType("text/plain");
						intent.putExtra(Intent.EXTRA_TEXT, description);
					}
					else {
						Toast.makeText(this, R.string.error_could_not_get_selected_item,
								Toast.LENGTH_LONG).show();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
				if (intent != null) {
					startActivity(intent);
				}
			}
			break;

		default:
			itemHandled = super.onContextItemSelected(item);
			break;
		}

		return itemHandled;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Inflates the controls, wires the buttons and list, restores dialog and menu state, then
		// either asks the playlist manager for the list or builds it from resources. Binding and
		// receivers wait for onStart.
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio627203_activity_title);

		// The stub is replaced by the controls layout before any button lookup; an inflate that
		// yields nothing hides the stub.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null) {
				stub.setVisibility(View.GONE);
			}
		}

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}
		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}
		ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (themeColor == -1) {
			themeColor = DefaultTitles.getDefaultIndex(this);
		}

		// Set when track info was being shown or fetched before the restart.
		boolean isResuming = false;

		// A pending fetch or open info dialog counts as resuming, and the load below then uses max
		// age 0.
		if (savedInstanceState != null) {
			isResuming = savedInstanceState.getBoolean(KEY_SHOWING_TRACK_INFO);
			showingTrackInfo = isResuming;
			lastBadHtml = savedInstanceState.getString(KEY_LAST_BAD_7_HTML);
			pendingItem = (AudioItem) savedInstanceState.getParcelable(KEY_GETTING_TRACK_INFO);
			if (pendingItem != null) {
				isResuming = true;
			}
			trackInfoTitle = savedInstanceState.getString(KEY_TRACK_INFO_TITLE);
			trackInfoAlbum = savedInstanceState.getString(KEY_TRACK_INFO_ALBUM);
			trackInfoArtist = savedInstanceState.getString(KEY_TRACK_INFO_ARTIST);
			trackInfoYear = savedInstanceState.getString(KEY_TRACK_INFO_YEAR);
			trackInfoShoutcast = savedInstanceState.getString(KEY_TRACK_INFO_SHOUTCAST);
			trackInfoDescription = savedInstanceState.getString(KEY_TRACK_INFO_DESCRIPTION);
			trackInfoScrollY = savedInstanceState.getInt(KEY_TRACK_INFO_SCROLL_Y, 0);
			statusText = savedInstanceState.getString(KEY_STATUS_TEXT);
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			refreshPending = savedInstanceState.getBoolean(KEY_START_PROGRESS_WHEN_ACTION_READY);
			refreshNeeded = savedInstanceState.getBoolean(KEY_NEED_REFRESH_ACTION);
			playlistExpandable = savedInstanceState.getBoolean(KEY_PLAYLIST_IS_EXPANDABLE);

		}

		Intent intent = getIntent();
		// The autoplay index is read only on a fresh start, so a recreated activity doesn't replay
		// it.
		if (intent != null && savedInstanceState == null) {
			autoPlayTrack = intent.getIntExtra(EXTRA_AUTO_PLAY_TRACK, -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		startPlaybackPending = false;

		// With the manager idle, a manager-backed list is loaded and arrives as a broadcast, while
		// a plain one is built from the four resource arrays and shown at once. With the manager
		// busy only the flags are set, plus the refresh progress while it expands; the outcome
		// then arrives through PlaylistManagerReceiver once onStart registers it.
		if (!Audio627203_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio627203_track_types, R.array.Audio627203_track_files);

			if (playlistExpandable) {
				refreshNeeded = true;

				// A day on a normal open; 0 when the info dialog is shown or being restored.
				long urgentOverrideSeconds = 0L;
				if (!showingTrackInfo && !isResuming) {
					urgentOverrideSeconds = DateUtils.DAY_IN_MILLIS;
				}
				loadPlaylist(urgentOverrideSeconds);
			}
			else {
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.id = "Audio627203/playlist_10";
				expander = expander.fromResources(this, R.array.Audio627203_track_files, R.array.Audio627203_track_titles,
						R.array.Audio627203_track_descriptions, R.array.Audio627203_track_types);
				expander.source = Playlist.PlaylistSource.AUTOMATIC;
				expander.shuffleMode = getShuffleMode();
				expander.repeatMode = getRepeatMode();
				expander.ownerClassName = this.getClass().getName();
				playlist = expander.build();
				refreshPlaylistView();
			}
		}
		else {
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio627203_track_types, R.array.Audio627203_track_files);
				refreshNeeded = playlistExpandable;
			}
			if (Audio627203_PlaylistManager.isExpanding(this)) {
				showRefreshAction();
			}
		}

		// Volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}

		// -1 takes the tint from the toolbar theme until onToolbarSwatchReady supplies a colour.
		applyToolbarTint(-1);
	}

	/**
	 * Dialog 2 shows the track info from trackInfoView, and OK or cancel clears showingTrackInfo.
	 * Dialog 3 is an indeterminate progress dialog whose cancel stops a running fetch and removes
	 * the dialog; with no fetch running its cancel does nothing further.
	 */
	@SuppressWarnings("deprecation")
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;

		switch (id) {
		case DIALOG_TRACK_INFO:
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

			AlertDialog.Builder builder =
					new AlertDialog.Builder(this)
							.setTitle(R.string.audio_context_menu_track_info)
							.setView(trackInfoView)
							.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
								@Override
								public final void onClick(DialogInterface dialog, int id) {
									showingTrackInfo = false;
								}
							})
							.setOnCancelListener(new DialogInterface.OnCancelListener() {
								@Override
								public final void onCancel(DialogInterface dialog) {
									showingTrackInfo = false;
								}
							});

			dialog = builder.create();
			break;

		case DIALOG_GET_TRACK_INFO:
			ProgressDialog fetchDialog = new ProgressDialog(this);
			dialog = fetchDialog;
			fetchDialog.setMessage(getString(R.string.getting_track_info));
			fetchDialog.setIndeterminate(true);
			fetchDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(DialogInterface dialog) {
					if (pendingTrackTask != null) {
						pendingTrackTask.cancel(true);
						pendingTrackTask = null;
						pendingItem = null;
						removeDialog(DIALOG_GET_TRACK_INFO);
					}
				}
			});
			break;

		default:
			dialog = super.onCreateDialog(id);
		}

		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareMenuEnabled) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}

		if (refreshNeeded) {
			refreshItem = menu.findItem(R.id.refresh);
			if (refreshPending) {
				showRefreshAction();
			}
		}
		else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onDestroy() {
		// Cancels a running info fetch and drops the service reference before the superclass
		// teardown.
		if (pendingTrackTask != null) {
			pendingTrackTask.cancel(true);
			pendingTrackTask = null;
		}
		pendingItem = null;
		audioService = null;

		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean itemHandled = true;

		switch (item.getItemId()) {
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			break;

		case R.id.share:
			String description = "";
			if (audioService != null && audioService.hasTrack()) {
				String trackTitle = audioService.getNowPlayingText();
				if (trackTitle != null && trackTitle.length() > 0
						&& !trackTitle.equals(getString(R.string.no_track))) {
					description += getString(R.string.listening_to, trackTitle);
				}
				AudioItem item2 = audioService.getCurrentItem();
				if (item2 != null && item2.isWebLink()) {
					if (description.length() > 0) {
						description += " ";
					}
					description += item2.uri;
				}
			}
			else if (playlist != null && playlist.getCurrentIndex() != -1) {
				AudioItem audioItem = playlist.getCurrentItem();
				description = buildTrackDescription(audioItem);
			}
			if (description.length() == 0) {
				description = getString(R.string.listening_to, DefaultTitles.getTitle(this, themeColor));
			}

			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, description);
			startActivity(intent);
			break;

		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			itemHandled = false;
			break;

		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			itemHandled = false;
			break;

		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
			}
			else {
				itemHandled = false;
			}
			break;

		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
			}
			else {
				itemHandled = false;
			}
			break;

		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
			}
			else {
				itemHandled = false;
			}
			break;

		case R.id.refresh:
			// Saves the scroll row first so restoreListPosition can return to it when the expanded
			// list arrives.
			saveListPosition();

			expandPlaylist();

			getEventType();
			getActivityTitleForAnalytics();
			Analytics.logEvent("Audio", "Refresh", "Audio627203");
			break;

		case R.id.stop:
			if (audioService != null) {
				Intent stopIntent = new Intent(audioService.getStopAction(),
						null, Audio627203.this, audioService.getClass());
				startService(stopIntent);
			}
			break;

		default:
			itemHandled = false; // otherwise item handled by super.onOptionsItemSelected
			break;
		}

		return itemHandled || super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
		// Saves the scroll row on every pause; refreshPlaylistView restores it.
		super.onPause();
		saveListPosition();
		retainingConfig = false;
	}

	/**
	 * Shows the track-info fields in dialog 2 while it is shown; a section whose field is empty is
	 * hidden.
	 */
	private void updateTrackInfoViews() {
		// Each section's heading, rule and text are shown with its field, or hidden when the field
		// is null or empty; an empty title shows track_has_no_title.
		if (showingTrackInfo && trackInfoView != null) {
			TextView header = (TextView) trackInfoView.findViewById(R.id.title_text);
			if (header != null) {
				String checkedTitle = (trackInfoTitle != null && trackInfoTitle.length() > 0) ?
						trackInfoTitle : getString(R.string.track_has_no_title);
				header.setText(checkedTitle);
			}

			View label = trackInfoView.findViewById(R.id.artist_heading);
			View line = trackInfoView.findViewById(R.id.artist_line);
			TextView body = (TextView) trackInfoView.findViewById(R.id.artist_text);
			if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
				if (label != null) {
					label.setVisibility(View.VISIBLE);
				}
				if (line != null) {
					line.setVisibility(View.VISIBLE);
				}
				if (body != null) {
					body.setText(trackInfoArtist);
					body.setVisibility(View.VISIBLE);
				}
			}
			else {
				if (label != null) {
					label.setVisibility(View.GONE);
				}
				if (line != null) {
					line.setVisibility(View.GONE);
				}
				if (body != null) {
					body.setVisibility(View.GONE);
				}
			}

			label = trackInfoView.findViewById(R.id.album_heading);
			line = trackInfoView.findViewById(R.id.album_line);
			body = (TextView) trackInfoView.findViewById(R.id.album_text);
			if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
				if (label != null) {
					label.setVisibility(View.VISIBLE);
				}
				if (line != null) {
					line.setVisibility(View.VISIBLE);
				}
				if (body != null) {
					body.setText(trackInfoAlbum);
					body.setVisibility(View.VISIBLE);
				}
			}
			else {
				if (label != null) {
					label.setVisibility(View.GONE);
				}
				if (line != null) {
					line.setVisibility(View.GONE);
				}
				if (body != null) {
					body.setVisibility(View.GONE);
				}
			}

			label = trackInfoView.findViewById(R.id.year_heading);
			line = trackInfoView.findViewById(R.id.year_line);
			body = (TextView) trackInfoView.findViewById(R.id.year_text);
			if (trackInfoYear != null && trackInfoYear.length() > 0) {
				if (label != null) {
					label.setVisibility(View.VISIBLE);
				}
				if (line != null) {
					line.setVisibility(View.VISIBLE);
				}
				if (body != null) {
					body.setText(trackInfoYear);
					body.setVisibility(View.VISIBLE);
				}
			}
			else {
				if (label != null) {
					label.setVisibility(View.GONE);
				}
				if (line != null) {
					line.setVisibility(View.GONE);
				}
				if (body != null) {
					body.setVisibility(View.GONE);
				}
			}

			label = trackInfoView.findViewById(R.id.shoutcast_heading);
			line = trackInfoView.findViewById(R.id.shoutcast_line);
			body = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
			if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
				if (label != null) {
					label.setVisibility(View.VISIBLE);
				}
				if (line != null) {
					line.setVisibility(View.VISIBLE);
				}
				if (body != null) {
					body.setText(trackInfoShoutcast);
					body.setVisibility(View.VISIBLE);
				}
			}
			else {
				if (label != null) {
					label.setVisibility(View.GONE);
				}
				if (line != null) {
					line.setVisibility(View.GONE);
				}
				if (body != null) {
					body.setVisibility(View.GONE);
				}
			}

			label = trackInfoView.findViewById(R.id.description_heading);
			line = trackInfoView.findViewById(R.id.description_line);
			body = (TextView) trackInfoView.findViewById(R.id.description_text);
			if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
				if (label != null) {
					label.setVisibility(View.VISIBLE);
				}
				if (line != null) {
					line.setVisibility(View.VISIBLE);
				}
				if (body != null) {
					body.setText(trackInfoDescription);
					body.setVisibility(View.VISIBLE);

					final ScrollView scrollView =
							(ScrollView) trackInfoView.findViewById(R.id.scrollview);
					if (scrollView != null) {
						// Posted so the scroll runs after the dialog's layout is measured;
						// trackInfoScrollY comes from saved state or is 0.
						scrollView.post(new Runnable() {
							@Override
							public final void run() {
								scrollView.scrollTo(0, trackInfoScrollY);
							}
						});
					}
				}
			}
			else {
				if (label != null) {
					label.setVisibility(View.GONE);
				}
				if (line != null) {
					line.setVisibility(View.GONE);
				}
				if (body != null) {
					body.setVisibility(View.GONE);
				}
			}
		}
	}

	/**
	 * Runs each time showDialog shows a dialog: dialog 2 is redrawn from the fields and dialog 3
	 * starts the fetch for pendingItem.
	 */
	@SuppressWarnings("deprecation")
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		switch (id) {
		case DIALOG_TRACK_INFO:
			updateTrackInfoViews();
			break;

		case DIALOG_GET_TRACK_INFO:
			// Chooses the fetch by item kind: a live stream with a new uri uses TrackInfoFetcher,
			// a repeated uri shows empty metadata at once, an asset opens its file under the
			// playlist folder, and anything else uses RemoteInfoTask. No pending item posts the
			// error runnable.
			final AudioItem pending = pendingItem;
			if (pending != null) {
				if (pending.type.isLiveStream()) {
					if (isNewHtml(pending.uri)) {
						pendingItem = pending;

						TrackInfoFetcher infoTask = new TrackInfoFetcher(new Audio627203DownloadListener(this, pending));
						pendingTrackTask = infoTask;
						infoTask.execute(new String[] { pending.uri });
					}
					else {
						// (track streams from the same HTML
						// metadata as the previous one)
						showTrackInfo(pending, TrackMetadata.empty());
					}
				}
				else {
					pendingItem = pending;
					// pass pending as a parameter so we know which item metadata belongs to
					TrackInfoCallback listener = new Audio627203TrackInfoCallback(this, pending);
					if (pending.isAsset()) {
						AssetInfoTask infoTask = new AssetInfoTask(listener);
						pendingTrackTask = infoTask;
						try {
							String trackPath = pending.uri;
							if (playlist == null) {
								throw new IOException("Playlist not loaded");
							}
							String directory = playlist.folder;
							// A null or empty folder leaves the uri as the asset path; folder
							// 'music' with uri 'a.mp3' opens 'music/a.mp3'.
							if (directory != null && !"".equals(directory)) {
								trackPath = directory + "/" + trackPath;
							}
							AssetFileDescriptor afd = getAssets().openFd(trackPath);
							infoTask.execute(new AssetFileDescriptor[] { afd });
						}
						catch (IOException e) {
							// On failure the fetch state is cleared and a runnable for the item is
							// posted instead.
							e.printStackTrace();
							pendingTrackTask = null;
							pendingItem = null;
							final Runnable r = new Audio627203TrackInfoRunnable(this, pending);
							if (handler != null) {
								handler.post(r);
							}
						}
					}
					else {
						RemoteInfoTask infoTask = new RemoteInfoTask(listener);
						pendingTrackTask = infoTask;
						infoTask.execute(new String[] { pending.uri });
					}
				}
			}
			else {
				Runnable r = new Audio627203ErrorRunnable(this);
				if (handler != null) {
					handler.post(r);
				}
			}
			break;
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Checks the submenu entry for the current shuffle and repeat modes; any shuffle mode
		// other than SEQUENTIAL checks the 'on' entry.
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			SubMenu shuffleModeMenu = item.getSubMenu();
			if (shuffleModeMenu != null) {
				switch (getShuffleMode()) {
				case SEQUENTIAL:
					item = shuffleModeMenu.findItem(R.id.shuffle_mode_off);
					break;

				default:
					item = shuffleModeMenu.findItem(R.id.shuffle_mode_on);
					break;
				}
				if (item != null) {
					item.setChecked(true);
				}
			}
		}
		item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			SubMenu repeatModeMenu = item.getSubMenu();
			if (repeatModeMenu != null) {
				int idToCheck;
				switch (getRepeatMode()) {
				case ONE_TRACK:
					idToCheck = R.id.repeat_mode_single;
					break;

				case ALL_TRACKS:
					idToCheck = R.id.repeat_mode_all;
					break;

				default:
				case OFF:
					idToCheck = R.id.repeat_mode_off;
					break;
				}
				item = repeatModeMenu.findItem(idToCheck);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
	                                       String[] permissions, int[] grantResults) {
		// The group ids served as request codes. Denied or cancelled requests return empty or
		// non-granted results and set nothing, and the pending pair is cleared in every case,
		// including codes passed to the superclass.
		switch (requestCode) {
		case CONTEXT_MENU_GROUP_ID_RINGTONE:
		case CONTEXT_MENU_GROUP_ID_NOTIFICATION:
		case CONTEXT_MENU_GROUP_ID_ALARM:
			// If a request is denied, the result arrays are empty.
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				int type = RingtoneManager.TYPE_RINGTONE;
				switch (requestCode) {
				case CONTEXT_MENU_GROUP_ID_RINGTONE:
					type = RingtoneManager.TYPE_RINGTONE;
					break;

				case CONTEXT_MENU_GROUP_ID_NOTIFICATION:
					type = RingtoneManager.TYPE_NOTIFICATION;
					break;

				case CONTEXT_MENU_GROUP_ID_ALARM:
					type = RingtoneManager.TYPE_ALARM;
					break;
				}
				setSystemSound(pendingItemId, type);
			}
			break;

		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		pendingRequestCode = -1;
		pendingItemId = -1;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Back from the write-settings screen: with the grant the stored request continues into
		// the storage check; without it the pair is dropped.
		if (requestCode == REQUEST_SYSTEM_SETTINGS) {
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingItemId != -1) {
					applySoundWithPermission(pendingRequestCode, pendingItemId);
				}
			}
			else {
				pendingRequestCode = -1;
				pendingItemId = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// Only manager-backed lists react: an EXPANDED status re-runs the expand, and a SAVED one
		// loads the file if it is under a day old.
		if (playlistExpandable) {
			AdManager.refresh();

			PlaylistStatus status = Audio627203_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED) {
				// Load a saved playlist if it is newer than 24 hours.
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedState) {
		super.onRestoreInstanceState(savedState);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks a configuration change; onPause clears the flag.
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// The scroll offset is read from the live dialog only while it is shown; otherwise no
		// offset is written and onCreate reads 0.
		super.onSaveInstanceState(outState);

		if (pendingItem != null) {
			outState.putParcelable(KEY_GETTING_TRACK_INFO, pendingItem);
		}
		outState.putString(KEY_LAST_BAD_7_HTML, lastBadHtml);
		outState.putBoolean(KEY_SHOWING_TRACK_INFO, showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt(KEY_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
			}
		}
		outState.putString(KEY_TRACK_INFO_TITLE, trackInfoTitle);
		outState.putString(KEY_TRACK_INFO_ALBUM, trackInfoAlbum);
		outState.putString(KEY_TRACK_INFO_ARTIST, trackInfoArtist);
		outState.putString(KEY_TRACK_INFO_YEAR, trackInfoYear);
		outState.putString(KEY_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		outState.putString(KEY_TRACK_INFO_DESCRIPTION, trackInfoDescription);
		outState.putBoolean(KEY_START_PROGRESS_WHEN_ACTION_READY, refreshPending);
		outState.putBoolean(KEY_NEED_REFRESH_ACTION, refreshNeeded);
		outState.putBoolean(KEY_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
		outState.putString(KEY_STATUS_TEXT, statusText);
	}

	@Override
	public void onStart() {
		// Bind to the service so we can use it.
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		if (!serviceBound && !bindRequested) {
			bindRequested = true;
			Intent intent = new Intent("com.mivorio.dev127586.app1073609.audio.action.START",
					null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev127586.app1073609.extra.PLAYER_TYPE", 0);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheBound) {
			// cacheBound takes bindService's result, so a failed bind is tried again on the next
			// start.
			cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioReceiver == null) {
			// Watch for playback status notifications so we can update our
			// seek bar during streaming.
			IntentFilter f = new IntentFilter("com.mivorio.dev127586.app1073609.broadcast.STATE_CHANGED");
			f.addAction("com.mivorio.dev127586.app1073609.broadcast.NOW_PLAYING_TEXT_CHANGED");
			f.addAction("com.mivorio.dev127586.app1073609.broadcast.POSITION_CHANGED");
			f.addAction("com.mivorio.dev127586.app1073609.broadcast.TRACK_CHANGED");
			f.addAction("com.mivorio.dev127586.app1073609.broadcast.ERROR");
			f.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				broadcastManager.registerReceiver(audioReceiver, f);
			}
		}

		if (ringtoneReceiver == null) {
			// Watch for ringtone set notification if we set a ringtone.
			IntentFilter f = new IntentFilter("com.mivorio.dev127586.app1073609.SetRingtoneService.RINGTONE_SET");
			f.addAction("com.mivorio.dev127586.app1073609.SetRingtoneService.ERROR");
			f.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, f);
			}
		}

		if (playlistReceiver == null) {
			// Watch for playlist events like playlist load.
			IntentFilter f = new IntentFilter("com.mivorio.dev127586.app1073609.Audio627203.PlaylistManager.broadcast.PLAYLIST_LOADED");
			f.addAction("com.mivorio.dev127586.app1073609.Audio627203.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			f.addAction("com.mivorio.dev127586.app1073609.Audio627203.PlaylistManager.broadcast.PLAYLIST_SAVED");
			f.addAction("com.mivorio.dev127586.app1073609.Audio627203.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			f.addAction("com.mivorio.dev127586.app1073609.Audio627203.PlaylistManager.broadcast.ERROR");
			f.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, f);
			}
		}

		updateSeekBar();
	}

	@Override
	public void onStop() {
		super.onStop();

		if (playlistExpandable && !Audio627203_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}

		if (serviceBound || bindRequested) {
			unbindService(audioConnection);
			serviceBound = false;
			bindRequested = false;
		}
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
		}

		if (audioReceiver != null) {
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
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

		titleView = null;
		seekBar = null;

		hideRefreshAction();
	}

	@Override
	protected void onUserLeaveHint() {
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev127586.app1073609.SetRingtoneService.RINGTONE_SET".equals(action)) {
			}
			else if ("com.mivorio.dev127586.app1073609.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver {
		/**
		 * Ignores every broadcast while the service is not playing this list. STATE_CHANGED
		 * updates the controls per state and redraws the rows, POSITION_CHANGED moves the bar, and
		 * NOW_PLAYING_TEXT_CHANGED and ERROR set the title.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (isPlayingThisPlaylist() == false) {
				// The event is for a different playlist so
				// don't update any of our widgets.
				return;
			}

			if ("com.mivorio.dev127586.app1073609.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("com.mivorio.dev127586.app1073609.extra.STATE");
				intent.getIntExtra("com.mivorio.dev127586.app1073609.extra.PLAYER_TYPE", 0);

				// The state extra must name a PlaybackState constant; valueOf throws for any other
				// name and for null.
				AudioService.PlaybackState playState = AudioService.PlaybackState.valueOf(state);

				switch (playState) {
				case Preparing:
					// Preparing already shows the pause button and resets the position before any
					// audio plays.
					if (audioService != null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					updatePlayPauseButtons(true);
					resetTimeBlink();
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTimeText("0:00");
					break;

				case Playing:
					updateSeekBar();
					updatePlayPauseButtons(true);
					resetTimeBlink();
					break;

				case Paused:
					updatePlayPauseButtons(false);
					if (blinker != null) {
						blinker.start();
					}
					break;

				case Stopped:
					if (seekBar == null) {
						seekBar = (SeekBar) findViewById(R.id.seekbar);
					}
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTimeText("0:00");
					updatePlayPauseButtons(false);
					resetTimeBlink();
					// A stopped track clears the title unless the no_track placeholder is showing.
					if (statusText != null
							&& statusText.equals(getString(R.string.no_track)) == false) {
						setTrackTitle("");
					}
					break;

				default:
					break;
				}

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.mivorio.dev127586.app1073609.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int position = intent.getIntExtra("com.mivorio.dev127586.app1073609.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				}
			}
			else if ("com.mivorio.dev127586.app1073609.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String playingText = intent.getStringExtra("com.mivorio.dev127586.app1073609.extra.NOW_PLAYING_TEXT");
				// Empty text becomes the no_track placeholder; non-empty text while stopped
				// becomes empty unless the placeholder is showing. Example: stopped with title
				// 'Song' and new text 'Next' sets an empty title.
				if (playingText == null || playingText.length() == 0) {
					playingText = getString(R.string.no_track);
				}
				else if (audioService != null &&
						audioService.getState() == AudioService.PlaybackState.Stopped) {
					if (statusText != null && statusText.equals(
							getString(R.string.no_track)) == false) {
						playingText = "";
					}
				}
				setTrackTitle(playingText);
			}
			else if ("com.mivorio.dev127586.app1073609.broadcast.TRACK_CHANGED".equals(action)) {
			}
			else if ("com.mivorio.dev127586.app1073609.broadcast.ERROR".equals(action)) {
				String message = intent.getStringExtra("com.mivorio.dev127586.app1073609.extra.ERROR_MESSAGE");
				if (message != null) {
					setTrackTitle(message);
				}
			}
		}
	}


	public class PlaylistManagerReceiver extends BroadcastReceiver {
		/**
		 * LOADED and EXPANDED adopt the manager's list, keep the stored modes, reconcile with the
		 * service and redraw; LOADED also saves the list and refreshes the seek bar. NOT_LOADED
		 * starts an expand, and ERROR with ERROR_EXPANDING ends the refresh progress.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev127586.app1073609.Audio627203.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Whether the service was playing our list (or none)
				// when the playlist reload happened.
				boolean wasServicePlaylist = (audioService != null) ?
						(audioService.getPlaylist() == null || audioService.getPlaylist().isSameList(playlist)) : false;
				// The modes are read before playlist is replaced, so the stored or old-list values
				// carry over to the new list.
				Playlist.RepeatMode savedRepeat = getRepeatMode();
				Playlist.ShuffleMode savedShuffle = getShuffleMode();

				Playlist loadedPlaylist = Audio627203_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = savedRepeat;
					playlist.shuffleMode = savedShuffle;

					syncServicePlaylist(playlist);

					refreshPlaylistView();

					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					savePlaylist();

					// If the service was playing our list, update it with the new playlist.
					if (wasServicePlaylist) {
						// wasServicePlaylist was judged against the list held before this load, at
						// the top of this branch.
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}

					updateSeekBar();

					if (audioService != null) {
						if (isPlayingThisPlaylist()) {
							if (audioService.getState() == AudioService.PlaybackState.Paused) {
								if (blinker != null) {
									blinker.start();
								}
							}
						}
					}
				}
			}
			else if ("com.mivorio.dev127586.app1073609.Audio627203.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// Expand the playlist. When it's done, we'll get
				// a playlist event.
				expandPlaylist();
			}
			else if ("com.mivorio.dev127586.app1073609.Audio627203.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean wasServicePlaylist = (audioService != null) ?
						(audioService.getPlaylist() == null || audioService.getPlaylist().isSameList(playlist)) : false;
				Playlist.RepeatMode savedRepeat = getRepeatMode();
				Playlist.ShuffleMode savedShuffle = getShuffleMode();

				Playlist loadedPlaylist = Audio627203_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = savedRepeat;
					playlist.shuffleMode = savedShuffle;

					syncServicePlaylist(playlist);

					refreshPlaylistView();

					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					// If the service was playing our list, update it with the new playlist.
					if (wasServicePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}

				hideRefreshAction();
			}
			else if ("com.mivorio.dev127586.app1073609.Audio627203.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			}
			else if ("com.mivorio.dev127586.app1073609.Audio627203.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusName = intent.getStringExtra("com.mivorio.dev127586.app1073609.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					// The status extra must name a PlaylistStatus constant; valueOf throws
					// otherwise.
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch (status) {
					case ERROR_EXPANDING:
						hideRefreshAction();
						break;

					default:
						break;
					}
				}
			}
		}
	}

	/**
	 * Background pass that brings the cache table in line with disk and playback for each playlist
	 * item; it returns whether any entry changed, and onPostExecute then redraws the rows unless
	 * cancelled.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio627203 activity;

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final Object doInBackground(Object[] params) {
			boolean changed = false;
			Playlist list = activity.playlist;
			AudioService audioService = activity.audioService;

			if (list != null && activity.audioCacheService != null) {
				// With storage unmounted every cached file counts as absent, so cached entries
				// lose their flag and DOWNLOADED ones fall back to NONE.
				boolean keepDownloads = isExternalStorageMounted();
				boolean allowDownloads = NetworkUtils.isConnected();
				if (audioService != null) {
					boolean servicePlaylist = list.isSameList(audioService.getPlaylist());
					// When the service plays another list, currentTrack is AudioItem.empty()
					// rather than the service's item.
					AudioItem currentTrack = (servicePlaylist == true) ?
							audioService.getCurrentItem() : AudioItem.empty();
					int size = list.size();
					for (int index = 0; index < size; ++index) {
						// Checked per item so cancel(true) from onStop ends the pass early.
						if (isCancelled()) {
							break;
						}
						AudioItem audioItem = list.getItem(index);
						if (audioItem != null) {
							String url = audioItem.uri;
							boolean trackPlaying = audioItem.isSameAs(currentTrack);
							if (activity.audioCacheService.isKnown(url)) {
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
								if (cacheItem.cached) {
									// Ensure a cached track exists on disk.
									boolean fileExists = keepDownloads == true
											&& activity.cachedFileExists(cacheItem.fileName);
									// A cached entry whose file is absent has its flag cleared.
									if (fileExists == false) {
										activity.audioCacheService.setItemFlag(url, false);
										changed = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									// Ensure the file exists.
									boolean fileExists = keepDownloads == true
											&& activity.cachedFileExists(cacheItem.fileName);
									// A DOWNLOADED entry gets the flag when its file exists and
									// drops back to NONE when not; both count as a change.
									if (fileExists == true) {
										activity.audioCacheService.setItemFlag(url, true);
									}
									else {
										activity.audioCacheService.setItemStatus(url,
												CacheItem.CacheState.NONE);
									}
									changed = true;
								}

								CacheItem.CacheState cacheState = cacheItem.state;
								// Queued entries are queued again only with a network connection
								// and for downloadable, non-live items; PLAYING or STREAMING
								// entries that aren't the service's current track become STOPPED.
								if (allowDownloads == true && cacheState == CacheItem.CacheState.QUEUED) {
									if (audioItem.isDownloadable() == true && !audioItem.
											type.isLiveStream()) {
										activity.audioCacheService.enqueueDownload(audioItem.uri);
									}
								}
								else if (cacheState == CacheItem.CacheState.PLAYING ||
										cacheState == CacheItem.CacheState.STREAMING) {
									if (servicePlaylist == false || trackPlaying == false) {
										activity.audioCacheService.setItemStatus(url,
												CacheItem.CacheState.STOPPED);
										changed = true;
									}
								}
							}

							// The service's current track is marked STREAMING or PLAYING while
							// playing and PAUSED while paused; a stopped service leaves its entry
							// alone.
							if (servicePlaylist == true && trackPlaying == true) {
								// Ensure the current track is marked correctly
								// in the cache table.
								if (audioService.isPlaying() == true) {
									if (audioService.isStreaming() == true) {
										activity.audioCacheService.setItemStatus(url,
												CacheItem.CacheState.STREAMING);
									}
									else {
										activity.audioCacheService.setItemStatus(url,
												CacheItem.CacheState.PLAYING);
									}
									changed = true;
								}
								else if (audioService.isPaused() == true) {
									activity.audioCacheService.setItemStatus(url,
											CacheItem.CacheState.PAUSED);
									changed = true;
								}

							}
						}
					}
				}
				else {
					// Without a service only the disk checks run, and play states are left as they
					// are.
					int size = list.size();
					for (int index = 0; index < size; ++index) {
						if (isCancelled()) {
							break;
						}
						AudioItem audioItem = list.getItem(index);
						if (audioItem != null) {
							String url = audioItem.uri;
							if (activity.audioCacheService.isKnown(url)) {
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
								if (cacheItem.cached) {
									// Ensure a cached track exists on disk.
									boolean fileExists = keepDownloads == true
											&& activity.cachedFileExists(cacheItem.fileName);
									if (fileExists == false) {
										activity.audioCacheService.setItemFlag(url, false);
										changed = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									// Ensure the file exists.
									boolean fileExists = keepDownloads == true
											&& activity.cachedFileExists(cacheItem.fileName);
									if (fileExists == true) {
										activity.audioCacheService.setItemFlag(url, true);
									}
									else {
										activity.audioCacheService.setItemStatus(url,
												CacheItem.CacheState.NONE);
									}
									changed = true;
								}
							}
						}
					}
				}
			}
			else if (activity.playlist != null) {
				AudioCacheService audioCacheService = activity.audioCacheService;
			}

			return changed;
		}

		@Override
		protected final void onPostExecute(Object result) {
			// result is the Boolean from doInBackground; rows redraw only when something changed
			// and the task was not cancelled.
			Boolean changed = (Boolean) result;
			if (isCancelled() == false && changed == true) {
				if (activity.recyclerView != null) {
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}


	/**
	 * Keys for onSaveInstanceState and onCreate; each value written there is read back under the
	 * same key.
	 */
	private static final String KEY_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
	private static final String KEY_NEED_REFRESH_ACTION = "NeedRefreshAction";
	private static final String KEY_STATUS_TEXT = "StatusText";
	private static final String KEY_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
	private static final String KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";
	private static final String KEY_GETTING_TRACK_INFO = "GettingTrackInfo";
	private static final String KEY_LAST_BAD_7_HTML = "LastBad7Html";
	private static final String KEY_TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String KEY_TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	private static final String KEY_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
	/**
	 * Request code for the write-settings screen, checked in onActivityResult; it differs from the
	 * three sound group ids used as permission request codes.
	 */
	private static final int REQUEST_SYSTEM_SETTINGS = 50;
	/**
	 * showDialog ids; their values overlap menu group ids, but the two are never compared.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GET_TRACK_INFO = 3;

	// Context menu group ids; the first three also serve as permission request codes.
	private static final int CONTEXT_MENU_GROUP_ID_RINGTONE = 1;
	private static final int CONTEXT_MENU_GROUP_ID_NOTIFICATION = 2;
	private static final int CONTEXT_MENU_GROUP_ID_ALARM = 3;
	private static final int CONTEXT_MENU_GROUP_ID_SHARE = 4;
	private static final int CONTEXT_MENU_GROUP_ID_TRACK_INFO = 6;
	private static final int CONTEXT_MENU_GROUP_ID_STREAM_AND_CACHE = 11;
	private static final int CONTEXT_MENU_GROUP_ID_CACHE = 12;
	private static final int CONTEXT_MENU_GROUP_ID_CACHE_CANCEL = 13;
	private static final int CONTEXT_MENU_GROUP_ID_TRACK_PLAY = 14;
	private static final int CONTEXT_MENU_GROUP_ID_STREAM = 15;
	private static final int CONTEXT_MENU_GROUP_ID_STREAM_PAUSE = 16;
	private static final int CONTEXT_MENU_GROUP_ID_STREAM_STOP = 17;
	private static final int CONTEXT_MENU_GROUP_ID_STREAM_PLAYLIST = 18;
	private static final int CONTEXT_MENU_GROUP_ID_CACHE_DELETE = 19;


	/**
	 * Launch-intent extra holding a track index to play on open.
	 */
	private static final String EXTRA_AUTO_PLAY_TRACK = "AutoPlayTrack";
	/**
	 * Keys in the activity-private preferences written by saveListPosition; PREF_LIST_INDEX is
	 * also read by restoreListPosition.
	 */
	private static final String PREF_STATE = "playerState";
	private static final String PREF_TRACK = "currentTrack";
	private static final String PREF_LIST_INDEX = "listIndex";

	/**
	 * Keys in the named file from getPrefs; each holds an enum constant's name.
	 */
	private static final String PREF_SUFFIX_REPEAT_MODE = "REPEAT_MODE";
	private static final String PREF_SUFFIX_PLAYLIST_MODE = "PLAYLIST_MODE";
}
