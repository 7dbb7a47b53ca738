/*
 * Loads a playlist file, expands a playlist from string-array resources, and saves a playlist, all
 * on the IntentService worker thread, one intent at a time. Each step records a PlaylistStatus in
 * private SharedPreferences, so the static query methods can read progress from any context.
 * Results are announced through LocalBroadcastManager, and the playlist being worked on is held in
 * a static field shared by every step. A cancel request is handled in onStartCommand on the main
 * thread, where it flags the running loader or expander and stops the service.
 */
package com.mivorio.dev127586.app1073609;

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
 * An {@link IntentService} subclass for loading, expanding and saving
 * playlists in a background thread.
 */
public class Audioplayer_1577709790_47d1214aa7_PlaylistManager extends IntentService {
	/**
	 * Preference key under which setStatus stores the status name and getStatus reads it back.
	 */
	public static final String PREF_KEY_STATUS = "STATUS";
	/**
	 * Shared by every intent and by the static accessors: LOAD and EXPAND replace it on success,
	 * and EXPAND and SAVE read it as their input.
	 */
	private static Playlist playlist;
	public static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
	public static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
	public static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
	public static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

	// Broadcast intents
	public static final String ACTION_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	public static final String ACTION_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
	public static final String ACTION_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String ACTION_ERROR = getActionPrefix() + "broadcast.ERROR";
	public static final String ACTION_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";

	// Intent extras
	public static final String EXTRA_FILENAME = "com.mivorio.dev127586.app1073609.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev127586.app1073609.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_STATUS = "com.mivorio.dev127586.app1073609.PlaylistManager.extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev127586.app1073609.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev127586.app1073609.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev127586.app1073609.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev127586.app1073609.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev127586.app1073609.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev127586.app1073609.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Volatile because the worker thread writes it while onDestroy reads it on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by a CANCEL in onStartCommand and never cleared, so every later LOAD or EXPAND
	 * handled by this service instance is treated as cancelled.
	 */
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistLoader loader;
	private LocalBroadcastManager broadcastManager;
	private volatile Playlist.PlaylistExpander expander;

	/**
	 * IntentService uses this name for its worker thread.
	 */
	public Audioplayer_1577709790_47d1214aa7_PlaylistManager() {
		super("Audioplayer_1577709790_47d1214aa7_PlaylistManager");
	}

	static Intent createLoadIntent(Context context, String filename) {
		Intent result = new Intent(ACTION_LOAD, null, context, Audioplayer_1577709790_47d1214aa7_PlaylistManager.class);
		result.putExtra(Audioplayer_1577709790_47d1214aa7_PlaylistManager.EXTRA_FILENAME, filename);
		// A max age of 0 disables the age check in loadPlaylist, so the file is accepted however
		// old it is.
		result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return result;
	}

	/**
	 * Returns null unless the load succeeded and the file is fresh enough. If the loader was
	 * cancelled or failed without an exception, the status stays LOADING.
	 */
	private Playlist loadPlaylist(String playlistFilename, long maxAgeMillisecs) {
		Playlist result = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				long now = System.currentTimeMillis();
				loader.load(this, playlistFilename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					// Example: now 10000, timestamp 4000 gives an age of 6000. With a max age of
					// 5000 the file is STALE and null is returned. A negative age, meaning a
					// timestamp in the future, is also treated as stale unless the max age is 0 or
					// less.
					long fileAge = now - loader.timestamp;
					if ((maxAgeMillisecs <= 0) || (fileAge >= 0 && fileAge <= maxAgeMillisecs)) {
						result = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told about the loaded playlist before onHandleIntent
						// stores it or broadcasts it.
						AudioService.onPlaylistLoaded(result);
					}
					else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			}
			catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}

	/**
	 * Returns UNKNOWN if no status was ever stored. valueOf throws IllegalArgumentException if the
	 * stored name matches no PlaylistStatus constant.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = context.getSharedPreferences(
				"com.mivorio.dev127586.app1073609.Audioplayer_1577709790_47d1214aa7.PlaylistManager", MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREF_KEY_STATUS)) {
			String statusName = prefs.getString(PREF_KEY_STATUS, PlaylistStatus.UNKNOWN.name());
			result = PlaylistStatus.valueOf(statusName);
		}
		return result;
	}

	public static String getActionPrefix() {
		return "com.mivorio.dev127586.app1073609.Audioplayer_1577709790_47d1214aa7.PlaylistManager.";
	}

	static void setCurrentPlaylist(Playlist value) {
		playlist = value;
	}

	/**
	 * A null or empty filename skips the save and goes straight to ERROR_SAVING with an error
	 * broadcast. An IOException falls through to the same path, while success returns early after
	 * broadcasting SAVED.
	 */
	private void savePlaylist(Playlist thePlaylist, String playlistFilename) {
		if (thePlaylist != null && playlistFilename != null && !"".equals(playlistFilename)) {
			setStatus(PlaylistStatus.SAVING);
			// Stored in the loader field so onDestroy can see it, and onDestroy leaves it alone
			// while the status is SAVING.
			loader = new Playlist.PlaylistLoader(thePlaylist);
			if (loader != null) {
				try {
					loader.save(this, playlistFilename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(playlistFilename);
					return;
				}
				catch (IOException e) {
					e.printStackTrace();
				}
			}
			else {
				return;
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(playlistFilename, null);
	}

	/**
	 * Updates the in-memory copy used by broadcasts and onDestroy, then persists it for the static
	 * readers.
	 */
	private void setStatus(PlaylistStatus value) {
		status = value;
		saveStatus(PREF_KEY_STATUS, status);
	}

	private void broadcastPlaylistSaved(String playlistFilename) {
		Intent intent = new Intent();
		intent.setAction(ACTION_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, playlistFilename);
		broadcastManager.sendBroadcast(intent);
	}

	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	private void saveStatus(String prefKey, PlaylistStatus value) {
		final SharedPreferences prefs = getSharedPreferences(
				"com.mivorio.dev127586.app1073609.Audioplayer_1577709790_47d1214aa7.PlaylistManager", MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString(prefKey, value.name());
				// commit writes synchronously, so the new status can be read as soon as setStatus
				// returns.
				prefsEditor.commit();
			}
		}
	}

	/**
	 * @param context
	 *            The context to check
	 * @return true if a playlist is loading or expanding in the given context
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * The error intent carries the current status name, so receivers can tell NOT_FOUND, CANCELLED
	 * and ERROR cases apart. Null filename or id extras are left out.
	 */
	private void broadcastError(String playlistFilename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (playlistFilename != null) {
			intent.putExtra(EXTRA_FILENAME, playlistFilename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() {
		return playlist;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Cancelling the loader is ok here if we are loading,
		// but we should *not* cancel if currently saving
		boolean okToCancel = status != PlaylistStatus.SAVING;

		if (okToCancel) {
			if (loader != null && (loader.isPending() || loader.isRunning())) {
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * @see IntentService#onHandleIntent(Intent)
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
				// A LOAD intent without this extra gets a one-day age limit (86400000 ms), unlike
				// createLoadIntent, which sets 0.
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				if ((playlistFilename != null) && !"".equals(playlistFilename)) {
					Playlist loadedPlaylist = loadPlaylist(playlistFilename, maxAgeMillisecs);
					// A cancel can arrive from the main thread while the load is running, so all
					// three cancel signals are checked again afterwards.
					boolean okToSendBroadcast = !cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled());
					if (okToSendBroadcast) {
						if (loadedPlaylist != null) {
							if (loadedPlaylist != null) {
								Intent okIntent = new Intent();
								okIntent.setAction(ACTION_PLAYLIST_LOADED);
								okIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// The static playlist is set before the broadcast, so receivers
								// can read it at once through getCurrentPlaylist.
								playlist = loadedPlaylist;
								okIntent.putExtra(EXTRA_FILENAME, playlistFilename);
								okIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
								broadcastManager.sendBroadcast(okIntent);
								// Playlist successfully loaded!
							}
						}
						else {
							Intent okIntent = new Intent();
							okIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
							okIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The status here is STALE, NOT_FOUND, ERROR_LOADING, or LOADING left
							// by a failed or cancelled loader.
							okIntent.putExtra(EXTRA_STATUS, status.name());
							okIntent.putExtra(EXTRA_FILENAME, playlistFilename);
							broadcastManager.sendBroadcast(okIntent);
						}
					}
					else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(playlistFilename, null);
					}
				}
				else {
					// An empty or missing filename counts as a load error, and no loader is
					// created.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(playlistFilename, null);
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion works on the playlist last stored by LOAD, EXPAND or
				// setCurrentPlaylist, so one of those must have run first.
				Playlist unexpandedPlaylist = playlist;

				if (unexpandedPlaylist != null) {
					Playlist expandedPlaylist = null;
					final String playlistId = unexpandedPlaylist.id;
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test, and savePlaylist then reports
					// ERROR_SAVING.
					final boolean savePlaylist = !"".equals(playlistFilename)
							&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}
					else if (unexpandedPlaylist != null) {
						Resources resources = getResources();
						if (resources != null) {
							expander = new Playlist.PlaylistExpander(unexpandedPlaylist.id, unexpandedPlaylist.title);
							if (expander != null) {
								// The four arrays come from the resource ids in the intent. Each
								// defaults to 0 when its extra is absent.
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								// A local copy keeps using the same expander even if the field
								// changes while this runs.
								Playlist.PlaylistExpander currentExpander = expander;
								currentExpander.author = unexpandedPlaylist.author;
								currentExpander.image = unexpandedPlaylist.image;
								currentExpander.album = unexpandedPlaylist.album;
								currentExpander.year = unexpandedPlaylist.year;
								expandedPlaylist = currentExpander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// A cancel from onStartCommand calls expander.cancel, so that is caught here.
					// The cancelled flag is checked only before expansion starts.
					boolean okToSendBroadcast = expander == null || !expander.isCancelled();
					if (okToSendBroadcast) {
						if (expandedPlaylist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							// AudioService gets the expanded playlist before the current
							// playlist is replaced.
							AudioService.onPlaylistExpanded(expandedPlaylist);
							// Playlist successfully expanded!
							if (expandedPlaylist != null) {
								Intent okIntent = new Intent();
								okIntent.setAction(ACTION_PLAYLIST_EXPANDED);
								okIntent.addCategory(Intent.CATEGORY_DEFAULT);
								playlist = expandedPlaylist;
								okIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
								broadcastManager.sendBroadcast(okIntent);
							}
							// Saving runs after the expanded broadcast, so receivers hear about
							// the expansion first and about the save result later.
							if (savePlaylist) {
								savePlaylist(expandedPlaylist, playlistFilename);
							}
						}
						else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					}
					else {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else {
					// Without a current playlist there is nothing to expand, and the error
					// broadcast carries no id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever playlist is current. If it is null, savePlaylist reports
				// ERROR_SAVING.
				savePlaylist(playlist, playlistFilename);
			}
			else if (ACTION_CANCEL.equals(action)) {
				// Ignore it here - see onStartCommand()
			}
		}

	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// Stopping the service leads to onDestroy, which cancels the loader unless it is
				// saving.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

}
