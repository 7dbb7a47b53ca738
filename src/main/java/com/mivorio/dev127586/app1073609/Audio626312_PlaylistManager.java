/*
 * Loads, expands and saves one playlist on the IntentService worker thread, keeps the result in a
 * static field and reports each outcome through local broadcasts. A load reads a file, checks its
 * age, hands the playlist to AudioService and stores it. An expand builds a new playlist from four
 * string-array resources on top of the stored one and can then save it. A save writes the stored
 * playlist. Status changes go through setStatus, which updates a volatile field and private shared
 * preferences so the static helpers can query progress from any Context, while cancel requests
 * bypass the queue in onStartCommand and set flags the worker checks after each step.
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

public class Audio626312_PlaylistManager extends IntentService {
	/**
	 * Prefixes every action and broadcast name. Extra keys use their own EXTRA_PADDING prefix, so
	 * read them through these constants rather than building them from getActionPrefix.
	 */
	public static final String ACTION_PADDING = "com.mivorio.dev127586.app1073609.Audio626312.PlaylistManager.";
	
	public static final String ACTION_LOAD_PLAYLIST = ACTION_PADDING + "action.LOAD";
	public static final String PLAYLIST_LOADED = ACTION_PADDING + "broadcast.PLAYLIST_LOADED";
	public static final String PLAYLIST_NOT_LOADED = ACTION_PADDING + "broadcast.PLAYLIST_NOT_LOADED";

	public static final String ACTION_EXPAND_PLAYLIST = ACTION_PADDING + "action.EXPAND";
	public static final String PLAYLIST_EXPANDED = ACTION_PADDING + "broadcast.PLAYLIST_EXPANDED";

	public static final String ACTION_SAVE_PLAYLIST = ACTION_PADDING + "action.SAVE";
	public static final String PLAYLIST_SAVED = ACTION_PADDING + "broadcast.PLAYLIST_SAVED";

	public static final String ACTION_CANCEL_PLAYLIST = ACTION_PADDING + "action.CANCEL";
	public static final String PLAYLIST_ERROR = ACTION_PADDING + "broadcast.ERROR";	
	private static final String EXTRA_PADDING = "com.mivorio.dev127586.app1073609.PlaylistManager.extra.";
	/**
	 * A value of zero or less turns off the age check. If the extra is missing, onHandleIntent
	 * uses one day.
	 */
	public static final String EXTRA_MAX_PLAYLIST_AGE_MILLIS = EXTRA_PADDING + "MAX_AGE_MILLISECS";
	public static final String EXTRA_FILENAME = EXTRA_PADDING + "FILENAME";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PADDING + "PLAYLIST_ID";
	public static final String EXTRA_EXPAND_FILES_RESOURCE_ID = EXTRA_PADDING + "FILES_RES_ID";
	public static final String EXTRA_TITLES_RESOURCE_ID = EXTRA_PADDING + "TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RESOURCE_ID = EXTRA_PADDING + "DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RESOURCE_ID = EXTRA_PADDING + "TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PADDING + "SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS = EXTRA_PADDING + "STATUS";
	    
	private static final long  MILLISECONDS_PER_DAY  = 86400000; // (24 * 60 * 60 * 1000);

	// Status preferences
	private static final String STATUS_PARAM_NAME = "STATUS";
	/**
	 * Drops the trailing period of ACTION_PADDING to name the preferences file that setStatus
	 * writes and getStatus reads.
	 */
	private static final String STATUS_PREFS_NAME =  ACTION_PADDING.subSequence(0, ACTION_PADDING.length() - 1).toString(); // Trim last period (.)
	
	// Loader
	private volatile Playlist.PlaylistLoader playlist_loader;
	/**
	 * Mirrors the last status written to preferences. It is volatile because onDestroy on the main
	 * thread reads it while the worker writes it.
	 */
	private volatile PlaylistStatus status;
	/**
	 * Set only in onStartCommand and never cleared, so any load or expand this instance handles
	 * afterwards ends as cancelled.
	 */
	private volatile boolean cancelled;

	// Expander
	private volatile Playlist.PlaylistExpander playlist_expander;

	// Broadcast manager
	private LocalBroadcastManager broadcast_manager;
	
	// Before the status is known, assume that the status is UNKNOWN
	{
		status = PlaylistStatus.UNKNOWN;
	}

	/**
	 * Static, so it outlives a service instance. Successful loads, successful expands and
	 * setLoadedPlaylist write it; expand and save read it.
	 */
	private static Playlist loadedPlaylist =  null;

	// The name is used for the worker thread
	public Audio626312_PlaylistManager()
	{
		super("Audio626312_PlaylistManager");
	}

	static Intent createLoadIntent(Context context, String filename) 
	{
		// Start playlist manager and load the current static playlist from disk
		Intent load_intent = new Intent(Audio626312_PlaylistManager.ACTION_LOAD_PLAYLIST, null, context, Audio626312_PlaylistManager.class);
		load_intent.putExtra(Audio626312_PlaylistManager.EXTRA_FILENAME, filename);
		// An age of 0 accepts the file whatever its timestamp.
		load_intent.putExtra(Audio626312_PlaylistManager.EXTRA_MAX_PLAYLIST_AGE_MILLIS, 0L);
		return load_intent;
	}	

	/**
	 * Returns null when the file is stale, missing or unreadable, and also when the loader reports
	 * cancellation or failure without throwing. In those last two cases the status is left as
	 * LOADING for onHandleIntent to resolve.
	 */
	private Playlist loadPlaylist(String filename, long max_age_millis) 
	{
		Playlist p = null;
	 
		// Load playlist from the given file
		playlist_loader = new Playlist.PlaylistLoader();
		if (playlist_loader != null)
		{
			try 
			{
				// Read before loading, so the time spent reading the file does not count toward
				// its age.
				final long  now = System.currentTimeMillis();

				playlist_loader.load(this, filename);
				if (!playlist_loader.isCancelled() && !playlist_loader.hasFailed())
				{
					// Example: with a max age of 86,400,000 and a timestamp 90,000,000 ms before
					// now, the difference exceeds the limit and the playlist is STALE. A timestamp
					// in the future gives a negative difference, which is also treated as stale.
					long ms_since_update = now - playlist_loader.timestamp;  
					if ((max_age_millis > 0) && (ms_since_update < 0 || ms_since_update > max_age_millis))
					{
						// Playlist is too old, so discard it
						setStatus(PlaylistStatus.STALE);
					}
					else
					{
						p = playlist_loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService gets the playlist before onHandleIntent stores it in
						// loadedPlaylist and broadcasts.
						AudioService.onPlaylistLoaded(p);
					}
				}	
			}
			catch(FileNotFoundException e) 
			{
				// Caught before IOException, so a missing file reports NOT_FOUND rather than
				// ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return p;
	}
	
	/**
	 * Reads the persisted status, so it works even when the service is not running. It returns
	 * UNKNOWN when nothing is stored, and valueOf throws IllegalArgumentException if the stored
	 * text is not a PlaylistStatus name.
	 */
	static PlaylistStatus getStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences statusPrefs = context.getSharedPreferences(STATUS_PREFS_NAME, Context.MODE_PRIVATE);
		if (statusPrefs != null)
		{
			if (statusPrefs.contains(STATUS_PARAM_NAME))
			{
				status = PlaylistStatus.valueOf(statusPrefs.getString(STATUS_PARAM_NAME, PlaylistStatus.UNKNOWN.name()));
			}
		}
		
		return status;
	}
	
	public static String getActionPrefix()
	{
		return ACTION_PADDING;
	}
	
	/**
	 * Replaces the shared playlist that the expand and save actions work on.
	 */
	static void setLoadedPlaylist(Playlist p)
	{
		Audio626312_PlaylistManager.loadedPlaylist = p;
	}
	
	private void savePlaylist(Playlist p, String filename)
	{
		// A null playlist, or a null or empty filename, skips straight to ERROR_SAVING and an
		// error broadcast. An IOException ends the same way, and only success returns early.
		if (p != null && filename != null && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);
			
			playlist_loader = new Playlist.PlaylistLoader(p);
			if (playlist_loader == null)
			{
				return;
			}
			try 
			{
				playlist_loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);

				return;
			} 
			catch (IOException e) 
			{
				e.printStackTrace();
			}
		}
		 
		setStatus(PlaylistStatus.ERROR_SAVING);		
		broadcastError(filename, null);
	}

	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		putStatus(STATUS_PARAM_NAME, status);
	}

	private void putStatus(String key, PlaylistStatus status)
	{
		SharedPreferences statusPrefs = getSharedPreferences(STATUS_PREFS_NAME, Context.MODE_PRIVATE);
        if (statusPrefs != null)
        {
        	SharedPreferences.Editor preferences_editor = statusPrefs.edit();
        	if (preferences_editor != null)
        	{
        		preferences_editor.putString(key, status.name());
        		
        		// commit writes synchronously, so a getStatus call right after this sees the new
        		// value.
        		preferences_editor.commit();
        	}
        }
	}

	private void broadcastPlaylistSaved(String filename)
	{
		Intent broadcast_intent = new Intent();
		broadcast_intent.setAction(PLAYLIST_SAVED);
		broadcast_intent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast_intent.putExtra(EXTRA_FILENAME, filename);
		broadcast_manager.sendBroadcast(broadcast_intent);
	}

	private void broadcastError(String filename, String playlist_id)
	{
		Intent broadcast_intent = new Intent();
		broadcast_intent.setAction(PLAYLIST_ERROR);
		broadcast_intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Includes the current status so receivers can tell which stage failed. The filename and
		// id are added only when non-null.
		broadcast_intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
		{
			broadcast_intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlist_id != null)
		{
			broadcast_intent.putExtra(EXTRA_PLAYLIST_ID, playlist_id);
		}
		broadcast_manager.sendBroadcast(broadcast_intent);
	}
	
	static Playlist getLoadedPlaylist() 
	{
		return loadedPlaylist;
	}
	
	static boolean isExpanding(ContextWrapper context)
	{
		return (getStatus(context) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoading(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		// EXPANDING counts as loading here and as saving in isSaving.
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSaving(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();

		// Every broadcast helper uses this manager. onCreate runs before any intent is handled.
		broadcast_manager = LocalBroadcastManager.getInstance(this);		
	}

	@Override
	public void onDestroy()
	{
		// A loader in SAVING status is not cancelled, so a save in progress can finish. Loaders
		// and expanders that are pending or running are cancelled.
		if (status != PlaylistStatus.SAVING)
		{
			if (playlist_loader != null)
			{
				if (playlist_loader.isPending() || playlist_loader.isRunning())
				{
					playlist_loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
			}
		}
		if (playlist_expander != null)
		{
			if (playlist_expander.isRunning() || playlist_expander.isPending())
			{
				playlist_expander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null) 
		{
			final String action = intent.getAction();
			if (ACTION_LOAD_PLAYLIST.equals(action)) 
			{
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long max_age_millis = intent.getLongExtra(EXTRA_MAX_PLAYLIST_AGE_MILLIS, MILLISECONDS_PER_DAY);
				
				if ((filename == null) || "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				
				// Load playlist
				Playlist p = loadPlaylist(filename, max_age_millis);

				// Checks the flag, this load's loader, and any expander left from an earlier
				// expand on this instance. Any of them cancelled turns the result into
				// CANCELLED_LOADING, even if a playlist was loaded.
				if (cancelled || (playlist_loader != null && playlist_loader.isCancelled()) || (playlist_expander != null && playlist_expander.isCancelled()))
				{
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				if (p != null) 
				{
					// Playlist is loaded, so broadcast that it is ready for use
					if (p != null)
					{
						Intent broadcast_intent = new Intent();
						broadcast_intent.setAction(PLAYLIST_LOADED);
						broadcast_intent.addCategory(Intent.CATEGORY_DEFAULT);
						// Stored before broadcasting so receivers that call getLoadedPlaylist see
						// the new playlist.
						loadedPlaylist = p;
						broadcast_intent.putExtra(EXTRA_FILENAME, filename);
						broadcast_intent.putExtra(EXTRA_PLAYLIST_ID, p.id);
						broadcast_manager.sendBroadcast(broadcast_intent);
					}
				} 
				else 
				{
					// Otherwise, broadcast that playlist failed to load
					Intent broadcast_intent = new Intent();
					broadcast_intent.setAction(PLAYLIST_NOT_LOADED);
					broadcast_intent.addCategory(Intent.CATEGORY_DEFAULT);
					// The status here is STALE, NOT_FOUND or ERROR_LOADING, or still LOADING when
					// the loader reported failure without an exception.
					broadcast_intent.putExtra(EXTRA_STATUS, status.name());
					broadcast_intent.putExtra(EXTRA_FILENAME, filename);
					broadcast_manager.sendBroadcast(broadcast_intent);
				}
			}
			else if (ACTION_EXPAND_PLAYLIST.equals(action)) 
			{
				setStatus(PlaylistStatus.EXPANDING);

				Playlist playlist =  Audio626312_PlaylistManager.loadedPlaylist;
				String playlist_id = null;
				if (playlist != null)
				{
					playlist_id = playlist.id;

					Playlist expanded_playlist = null;

					// Each id defaults to 0. getStringArray throws Resources.NotFoundException for
					// an id that does not exist, so callers must supply all four.
					int files_resource_id = intent.getIntExtra(EXTRA_EXPAND_FILES_RESOURCE_ID, 0);
					int titles_resource_id = intent.getIntExtra(EXTRA_TITLES_RESOURCE_ID, 0);
					int descriptions_resource_id = intent.getIntExtra(EXTRA_DESCRIPTIONS_RESOURCE_ID, 0);
					int track_types_resource_id = intent.getIntExtra(EXTRA_TRACK_TYPES_RESOURCE_ID, 0);
					
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test because "".equals(null) is false.
					// savePlaylist then rejects it and reports ERROR_SAVING.
					boolean save_after_expanding = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
					
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} 
					else if (playlist != null) 
					{
						Resources resources = getResources();
						if (resources != null) 
						{
							// The expander starts from the old id and title, and the copies below
							// carry the rest of the metadata into the expanded playlist.
							playlist_expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
							
							if (playlist_expander != null)
							{
								String[] files = resources.getStringArray(files_resource_id);
								String[] titles = resources.getStringArray(titles_resource_id);
								String[] descriptions = resources.getStringArray(descriptions_resource_id);
								String[] trackTypes = resources.getStringArray(track_types_resource_id);
								
								// Carry the remaining playlist values over to the expander
								Playlist.PlaylistExpander expander = playlist_expander;
								expander.description = playlist.description;
								expander.image = playlist.image;
								expander.author = playlist.author;
								expander.link = playlist.link;
								expanded_playlist = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}

					// Cancellation is checked before the result, so an expander cancelled mid-run
					// reports CANCELLED_EXPANDING even if it built a playlist.
					if (playlist_expander != null && playlist_expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist_id);
					}
					else if (expanded_playlist != null) 
					{
						setStatus(PlaylistStatus.EXPANDED);

						// AudioService is told before loadedPlaylist is replaced and the broadcast
						// goes out.
						AudioService.onPlaylistExpanded(expanded_playlist);

						Intent broadcast_intent = new Intent();
						broadcast_intent.setAction(PLAYLIST_EXPANDED);
						broadcast_intent.addCategory(Intent.CATEGORY_DEFAULT);
						loadedPlaylist = expanded_playlist; // Set the expanded playlist as the current loaded playlist
						broadcast_intent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
						
						broadcast_manager.sendBroadcast(broadcast_intent);
						
						if (save_after_expanding) 
						{
							// Runs on the same worker thread after the EXPANDED broadcast. It
							// moves the status to SAVING, then to SAVED or ERROR_SAVING, each with
							// its own broadcast.
							savePlaylist(expanded_playlist, filename);
						}
					} 
					else 
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlist_id);
					}
				}
				else
				{
					// With no loaded playlist, playlist_id is still null, so the error broadcast
					// carries no id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlist_id);
				}
			} 
			else if (ACTION_SAVE_PLAYLIST.equals(action)) 
			{
				// Set here as well as inside savePlaylist, so the status shows SAVING from the
				// moment this intent starts.
				setStatus(PlaylistStatus.SAVING);

				Playlist p = Audio626312_PlaylistManager.loadedPlaylist;
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(p, filename);
			}
			else if (ACTION_CANCEL_PLAYLIST.equals(action))
	        {
				// Cancellation is handled in onStartCommand
			}
		}
	} 

	// Handles a cancel request right away, before queued intents are processed
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Runs on the main thread as each start request arrives, so a cancel reaches a loader or
		// expander while an earlier intent is still being handled. The cancel intent is still
		// passed to super and queued, and onHandleIntent ignores it.
		if (intent != null)
		{
			String action = intent.getAction();
			if (ACTION_CANCEL_PLAYLIST.equals(action))
			{
				cancelled = true;
				if (playlist_loader != null)
				{
					playlist_loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				if (playlist_expander != null)
				{
					playlist_expander.cancel();
				}
				// stopSelf with no start id stops the service even while other intents are queued.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
