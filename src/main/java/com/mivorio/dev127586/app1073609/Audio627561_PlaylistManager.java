/*
 * Runs playlist work on a background service: loading a saved playlist file, expanding the current
 * playlist from string-array resources, and saving it back to a file. Callers send LOAD, EXPAND,
 * SAVE or CANCEL intents, and onHandleIntent processes them one at a time on the service's worker
 * thread. Each step records its progress through setStatus, which writes to SharedPreferences so
 * static helpers such as isExpanding can read it from outside the service. Results go out as local
 * broadcasts. The static currentPlaylist carries a loaded or expanded playlist into later EXPAND
 * and SAVE requests.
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

public class Audio627561_PlaylistManager extends IntentService {

	private static final String PREFERENCES = 
		"com.mivorio.dev127586.app1073609.Audio627561.PlaylistManager";
	private static final String KEY_STATUS = "STATUS";
	
	/**
	 * 24 * 60 * 60 * 1000 = 86,400,000 ms (one day), which fits in an int before widening; it is
	 * used only when a LOAD intent has no max-age extra.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000;

	static final String ACTION_PREFIX = 
		"com.mivorio.dev127586.app1073609.Audio627561.PlaylistManager.";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	
	private static final String EXTRA_PREFIX = 
		"com.mivorio.dev127586.app1073609.PlaylistManager.";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	private static final String EXTRA_MAX_AGE = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = 
		EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = 
		EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = 
		EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	
	private static final String BROADCAST_PREFIX = 
		"com.mivorio.dev127586.app1073609.Audio627561.PlaylistManager." + "broadcast.";
	private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
	private static final String BROADCAST_PLAYLIST_LOADED  = 
		BROADCAST_PREFIX + "PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED  = 
		BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED  = 
		BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED  = 
		BROADCAST_PREFIX + "PLAYLIST_SAVED";
	
	/**
	 * Shared by every instance and by static callers: successful LOAD and EXPAND results replace
	 * it, and EXPAND and SAVE read it as their input.
	 */
	private static Playlist currentPlaylist;

	/**
	 * These fields are volatile because the worker thread writes them, while onStartCommand and
	 * onDestroy read or change them on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * The name passed to IntentService names its worker thread.
	 */
	public Audio627561_PlaylistManager() {
		super("Audio627561_PlaylistManager");
	}	
	
	// Builds an intent that loads the given file regardless of its age
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = 
			new Intent(ACTION_LOAD, null, context, Audio627561_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns off the staleness check, because loadPlaylist applies the age test
		// only when maxAge > 0.
		intent.putExtra(EXTRA_MAX_AGE, 0L);
		return intent;
	}
	
	/**
	 * Lets other code set the playlist that the next EXPAND or SAVE works on.
	 */
	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Audio627561_PlaylistManager.currentPlaylist = currentPlaylist;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	public static String getActionPrefix() {
		return Audio627561_PlaylistManager.ACTION_PREFIX;
	}
	
	/**
	 * Reads the persisted status, so it works without a running service; it returns UNKNOWN when
	 * nothing was stored, and Enum.valueOf throws if the stored text is not a PlaylistStatus name.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {

		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences prefs = 
			contextWrapper.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(KEY_STATUS))
			status = 
				PlaylistStatus.valueOf(prefs.getString(KEY_STATUS, status.name()));
		
		return status;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * Only the loader cancellation depends on the SAVING check; the expander check that follows is
	 * a separate statement and runs whatever the status is.
	 */
	@Override
	public void onDestroy() {
		
		// Cancel any loading or expanding still in progress -- except while saving
		if (status != PlaylistStatus.SAVING)
			if (loader != null && 
				(loader.isRunning() || loader.isPending()))
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		if (expander != null && 
			(expander.isRunning() || expander.isPending()))
			expander.cancel();
		
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		if (intent != null) {
			String action = intent.getAction();
			
			// Check for cancellation.
  			if (ACTION_CANCEL.equals(action)) {
				// Nothing resets this flag, so LOAD and EXPAND intents handled later by this
				// instance take their cancelled paths.
				cancelled = true;
				
				// Cancel any loading or expanding
				if (loader != null)
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				if (expander != null)
					expander.cancel();
				
				stopSelf();
			}
		}
		
		// super still queues the intent, including CANCEL, which is why onHandleIntent has an
		// empty CANCEL branch.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				long maxAge = 
					intent.getLongExtra(EXTRA_MAX_AGE, DEFAULT_MAX_AGE_MILLISECS);
				// A null or empty filename skips loading and reports ERROR_LOADING.
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = 
						loadPlaylist(filename, maxAge);
					// A loaded playlist is published only if neither the cancel flag, the loader
					// nor the expander reports cancellation; otherwise the status becomes
					// CANCELLED_LOADING.
					if (!cancelled && 
						(loader == null || !loader.isCancelled()) &&
						(expander == null || !expander.isCancelled()))
						if (playlist != null) {
							if (playlist != null) {
								Intent broadcast = new Intent();
								broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);
								// currentPlaylist is set before the broadcast goes out, so
								// receivers that call getCurrentPlaylist get the new playlist.
								currentPlaylist = playlist;
								broadcast.putExtra(EXTRA_FILENAME, filename);
								broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								broadcastManager.sendBroadcast(broadcast);
							}
						} else {
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// The status here is whatever loadPlaylist left, for example STALE for
							// an old file or NOT_FOUND for a missing one, so receivers can tell
							// why nothing loaded.
							broadcast.putExtra(EXTRA_STATUS, status.name());
							broadcast.putExtra(EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(broadcast);
						}
					else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist loadedPlaylist = currentPlaylist;
				if (loadedPlaylist != null) {
					Playlist playlist = null;
					// The id is captured before expansion so the error broadcasts can still name
					// the playlist.
					final String playlistId = loadedPlaylist.id;
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = 
						intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Saving after expansion needs the flag plus a filename; an empty name forces
					// false, and a null name reaches savePlaylist, which reports ERROR_SAVING.
					boolean saveAfterExpanding = "".equals(filename) ? false :
						intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, loadedPlaylist.id);
						return;
					} else {
						Resources resources = getResources();
						if (resources != null) {
							expander = 
								new Playlist.PlaylistExpander(
									loadedPlaylist.id, loadedPlaylist.title);
							if (expander != null) {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = 
									resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								// Metadata is copied from the loaded playlist so the built
								// playlist keeps its description, image, author and genre.
								expander.description = loadedPlaylist.description;
								expander.image = loadedPlaylist.image;
								expander.author = loadedPlaylist.author;
								expander.genre = loadedPlaylist.genre;
								playlist = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					
					// Stop here if the expanding has been cancelled
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}
					
					if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService gets the expanded playlist before the broadcast announces
						// it.
						AudioService.onPlaylistExpanded(playlist);
						if (playlist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcast);
						}
						
						if (saveAfterExpanding)
							savePlaylist(playlist, filename);
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// SAVE writes currentPlaylist; if there is none or the filename is missing,
				// savePlaylist sets ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				Playlist playlist = currentPlaylist;
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand
			}
		}
	}

	/**
	 * Returns null, leaving a status that explains why, when the load is cancelled or fails, the
	 * file is stale, not found, or an IOException occurs; otherwise it sets FRESH and notifies
	 * AudioService.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;

		loader = new Playlist.PlaylistLoader();
		if (loader == null)
			return playlist;

		try {
			// The time is taken before load(), so time spent reading the file does not count
			// toward the file's age.
			long now = System.currentTimeMillis();
			
			// Check the age of the saved file
			loader.load(this, filename);
			if (loader.isCancelled() || loader.hasFailed())
				return playlist;
			
			long expiryTime = now - loader.timestamp;
			// Example: now = 100,000, timestamp = 40,000 gives 60,000 ms, which is under the
			// one-day default, so the file is fresh. A negative age (a timestamp in the future)
			// also counts as stale.
			if (maxAge > 0 && (expiryTime < 0 || expiryTime > maxAge)) {
				setStatus(PlaylistStatus.STALE);
				return playlist;
			}
			
			playlist = loader.getPlaylist(this);
			setStatus(PlaylistStatus.FRESH);
			
			AudioService.onPlaylistLoaded(playlist);
		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}
	
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);

		// The loader field is replaced by one built from the playlist; with status SAVING,
		// onDestroy leaves this loader alone.
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null)
			return;

		try {
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(filename);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	/**
	 * The in-memory status feeds the broadcast extras, and the persisted copy serves readStatus.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		saveStatus(KEY_STATUS, newStatus);
	}
	
	/**
	 * These helpers read the persisted status, so callers need only a ContextWrapper, not the
	 * service instance.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || 
			status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || 
			status == PlaylistStatus.EXPANDING;
	}
	
	
	private void saveStatus(String key, PlaylistStatus newStatus) {
		SharedPreferences prefs = 
			getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString(key, newStatus.name());
				// commit() writes synchronously, so a readStatus call after setStatus returns sees
				// the new value; its boolean result is ignored.
				prefsEditor.commit();
			}
		}
	}
	
	/**
	 * The current status goes in every error broadcast so receivers can tell a cancellation from a
	 * failure; the filename and playlist id are added only when they are not null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			broadcast.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(broadcast);
	}
	
	/**
	 * Sent only after loader.save returns without an IOException.
	 */
	private void broadcastPlaylistSaved(String filename) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcast);		
	}
}
