/*
 * Loads, expands and saves playlists on the IntentService worker thread. Each outcome is reported
 * as a local broadcast, and the status name is kept in shared preferences so other components can
 * poll it through the static helpers. onHandleIntent dispatches on the action: LOAD reads a file
 * through Playlist.PlaylistLoader and checks its age, EXPAND builds a new playlist from four
 * string-array resources through Playlist.PlaylistExpander, and SAVE writes the current playlist.
 * The current playlist lives in a static field shared by all instances. CANCEL is handled in
 * onStartCommand on the main thread, where it sets flags that the worker checks after its long
 * steps.
 */
package com.mivorio.dev127586.app1073609;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1580566072_19732777a1_PlaylistManager extends IntentService {
    private static final String ACTION_LOAD =
            "com.mivorio.dev127586.app1073609.Audioplayer_1580566072_19732777a1.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE =
            "com.mivorio.dev127586.app1073609.Audioplayer_1580566072_19732777a1.PlaylistManager.action.SAVE";
    private static final String ACTION_EXPAND =
            "com.mivorio.dev127586.app1073609.Audioplayer_1580566072_19732777a1.PlaylistManager.action.EXPAND";
    private static final String ACTION_CANCEL =
            "com.mivorio.dev127586.app1073609.Audioplayer_1580566072_19732777a1.PlaylistManager.action.CANCEL";
    private static final String ACTION_PLAYLIST_LOADED =
            "com.mivorio.dev127586.app1073609.Audioplayer_1580566072_19732777a1.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_SAVED =
            "com.mivorio.dev127586.app1073609.Audioplayer_1580566072_19732777a1.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ACTION_PLAYLIST_NOT_LOADED =
            "com.mivorio.dev127586.app1073609.Audioplayer_1580566072_19732777a1.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_EXPANDED =
            "com.mivorio.dev127586.app1073609.Audioplayer_1580566072_19732777a1.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_ERROR =
            "com.mivorio.dev127586.app1073609.Audioplayer_1580566072_19732777a1.PlaylistManager.broadcast.ERROR";

    private static final String SHARED_PREF =
            "com.mivorio.dev127586.app1073609.Audioplayer_1580566072_19732777a1.PlaylistManager";
    private static final String EXTRA_FILENAME =
            "com.mivorio.dev127586.app1073609.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MSEC =
            "com.mivorio.dev127586.app1073609.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS =
            "com.mivorio.dev127586.app1073609.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID =
            "com.mivorio.dev127586.app1073609.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.mivorio.dev127586.app1073609.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_FILES_RES_ID =
            "com.mivorio.dev127586.app1073609.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
            "com.mivorio.dev127586.app1073609.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.mivorio.dev127586.app1073609.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID =
			"com.mivorio.dev127586.app1073609.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	/**
	 * Written by onStartCommand on the main thread and read by the worker thread, so it is
	 * volatile. Nothing resets it within one service instance, so once it is set, every later LOAD
	 * or EXPAND in that instance reports a cancellation.
	 */
	private volatile boolean cancelled;
	/**
	 * Holds the loader of the load in progress, or the saver created by savePlaylist, so
	 * cancellation in onStartCommand and onDestroy can reach it from another thread.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    private LocalBroadcastManager broadcastManager;
    /**
     * Static, so it outlives service instances between intents and is readable from other
     * components through getCurrentPlaylist; reads and writes are unsynchronized.
     */
    private static Playlist currentPlaylist;

	/**
	 * Reported in broadcasts; setStatus mirrors each change to shared preferences for the static
	 * getters.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audioplayer_1580566072_19732777a1_PlaylistManager() {
        super("Audioplayer_1580566072_19732777a1_PlaylistManager");
    }
	
	/*
	==============================================================================
	|                                                                            |
	|                             S E R V I C E                                  |
	|                                                                            |
	==============================================================================
	 */

	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast helper uses this manager, so it must be set before onHandleIntent runs.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Clean up async operations
		if (status != PlaylistStatus.SAVING) {
			// While SAVING, playlistLoader is the saver created in savePlaylist, so it is left
			// alone and only a pending or running load is marked cancelled.
			if (playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning()))
				playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning()))
			playlistExpander.cancel();
		super.onDestroy();
	}

	@Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Falls back to one day when the extra is absent; createLoadIntent passes 0, which
				// loadPlaylist treats as no age limit.
				long age = intent.getLongExtra(EXTRA_MAX_AGE_MSEC, DateUtils.DAY_IN_MILLIS);
				// A null or empty filename skips loading and is reported as ERROR_LOADING.
				if (filename != null && !"".equals(filename)) {
					Playlist pl = loadPlaylist(filename, age);
					// Cancellation wins over the result, so even a loaded playlist is discarded
					// here. An expander cancelled earlier in this instance also makes this branch
					// taken.
					if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) ||
							(playlistExpander != null && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (pl == null) {
                        // A null result covers NOT_FOUND, STALE, ERROR_LOADING and a failed or
                        // cancelled loader; the STATUS extra tells receivers which one it was.
                        Intent i = new Intent();
                        i.setAction(ACTION_PLAYLIST_NOT_LOADED);
                        i.addCategory(Intent.CATEGORY_DEFAULT);
						i.putExtra(EXTRA_STATUS, status.name());
						i.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(i); 
					}
                    else {
						if (pl != null) {
							Intent i = new Intent();
							i.setAction(ACTION_PLAYLIST_LOADED);
							i.addCategory(Intent.CATEGORY_DEFAULT);
                            // The playlist is stored before broadcasting, so receivers calling
                            // getCurrentPlaylist see the new one.
                            setCurrentPlaylist(pl);
                            i.putExtra(EXTRA_FILENAME, filename);
							i.putExtra(EXTRA_PLAYLIST_ID, pl.id);
							broadcastManager.sendBroadcast(i);
						}
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				String pl_id = null;
				Playlist playlist = getCurrentPlaylist();
				if (playlist != null) {
					pl_id = playlist.id;
					// Missing extras default to 0, which is then passed to
					// Resources.getStringArray, so callers must supply all four ids.
					int files_res_id = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titles_res_id = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptions_res_id = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int track_types_res_id = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test; if the flag is set, savePlaylist then
					// reports ERROR_SAVING for it.
					boolean save = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					Playlist expanded = null;
					// A cancel that arrived before this point aborts without reading resources,
					// and the return skips every later step.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, pl_id);
						return;
					}
					else {
						expanded = playlist != null
								? expandPlaylist(playlist, files_res_id, titles_res_id,
									descriptions_res_id, track_types_res_id) : null;
					}
					// The expander was cancelled while expand ran, so any result it produced is
					// dropped.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, pl_id);
					}
					else {
						if (expanded != null) {
							// EXPANDED is set before saving, and savePlaylist then moves the
							// status on to SAVING and SAVED or ERROR_SAVING.
							setStatus(PlaylistStatus.EXPANDED);
                            // AudioService gets the expanded playlist here; it replaces the
                            // current playlist only below.
                            AudioService.onPlaylistExpanded(expanded);
							if (expanded != null) {
								Intent i = new Intent();
								i.setAction(ACTION_PLAYLIST_EXPANDED);
								i.addCategory(Intent.CATEGORY_DEFAULT);
                                setCurrentPlaylist(expanded);
								i.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
								broadcastManager.sendBroadcast(i);
							}
							// Saving comes after the EXPANDED broadcast, so receivers see that
							// first and then SAVED or ERROR.
							if (save)
								savePlaylist(expanded, filename);
						}
						else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, pl_id);
						}
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, pl_id);
				}
			}
            else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever the static field holds; a null playlist ends in ERROR_SAVING and
                // an error broadcast.
                savePlaylist(getCurrentPlaylist(), filename);
            }
			else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand
			}
        }
    }

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			// onStartCommand runs on the main thread as each intent arrives, while the worker may
			// be busy in onHandleIntent. Setting the flags here lets a running load or expansion
			// see the cancel, which it could not do if the CANCEL intent waited in the queue.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (playlistLoader != null)
					playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				if (playlistExpander != null)
					playlistExpander.cancel();
				stopSelf();
			}
		}
		// The super call still queues the intent, so CANCEL also reaches onHandleIntent, where it
		// does nothing.
		return (super.onStartCommand(intent, flags, startId));
	}

	/*
	==============================================================================
	|                                                                            |
	|                        S T A T I C    M E T H O D S                        |
	|                                                                            |
	==============================================================================
	 */

    static PlaylistStatus getStatus(ContextWrapper context) {
        // Returns UNKNOWN until saveStatus has written a value; the stored strings are enum names
        // written by saveStatus, so valueOf can map them back.
        PlaylistStatus ls = PlaylistStatus.UNKNOWN;
        SharedPreferences sp = context.getSharedPreferences(SHARED_PREF, MODE_PRIVATE);
        if (sp != null && sp.contains("STATUS"))
            ls = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        return ls;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus ls = getStatus(context);
        return ls == PlaylistStatus.LOADING || ls == PlaylistStatus.EXPANDING;
	}
		
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus ls = getStatus(context);
		return ls == PlaylistStatus.SAVING || ls == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1580566072_19732777a1_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// The literal is a long because getLongExtra does not return an int extra and would fall
		// back to the one-day default. A maximum age of 0 accepts the file whatever its timestamp.
		intent.putExtra(EXTRA_MAX_AGE_MSEC, 0l);
        return intent;
	}
	
	public static String getPrefix() {
		// Appends a dot to the shared preferences name used for the status.
		return SHARED_PREF + ".";
	}

	static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /*
	==============================================================================
	|                                                                            |
	|                           H E L P E R   M E T H O D S                      |
	|                                                                            |
	==============================================================================
	 */

	private Playlist loadPlaylist(String filename, long age) {
		Playlist pl = null;
		// A new loader replaces the field for each load, so cancellation targets this load and not
		// an earlier one.
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			try {
				// Taken before loading, so time spent reading the file does not count toward the
				// file's age.
				long now = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
					//	The loader was cancelled or aborted
				}
				else {
					// Loading completed
					long loaded = playlistLoader.timestamp;
					long delta = now - loaded;
					// Example: with age 86,400,000 (one day) and a timestamp two hours old, delta
					// is 7,200,000 and the file is fresh. A timestamp later than now gives a
					// negative delta and makes it stale, and age 0 accepts any timestamp.
					boolean fresh = age <= 0 || (delta >= 0 && delta <= age);
					if (fresh) {
						pl = playlistLoader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
                        // AudioService is told only about fresh playlists. onHandleIntent stores
                        // the playlist as current later, and only when no cancel is seen.
                        AudioService.onPlaylistLoaded(pl);
					}
					else
						setStatus(PlaylistStatus.STALE);
				}
			} catch (FileNotFoundException ex) {
				// Caught before IOException because it is a subclass of it; a missing file gets
				// its own status instead of ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ex) {
				ex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return (pl);
	}

	private Playlist expandPlaylist(Playlist basePlaylist, int files_res_id, int titles_res_id,
									int descriptions_res_id, int track_types_res_id) {
		Playlist expanded = null;
		Resources res = getResources();
		if (res != null) {
			// The expander starts from the base playlist's id and title, and the metadata lines
			// below copy author, link, description and image across; only the tracks come from the
			// resource arrays.
			playlistExpander = new Playlist.PlaylistExpander(basePlaylist.id, basePlaylist.title);
			if (playlistExpander != null) {
				String[] files = res.getStringArray(files_res_id);
				String[] titles = res.getStringArray(titles_res_id);
				String[] descriptions = res.getStringArray(descriptions_res_id);
				String[] track_types = res.getStringArray(track_types_res_id);
                playlistExpander.author = basePlaylist.author;
                playlistExpander.link = basePlaylist.link;
                playlistExpander.description = basePlaylist.description;
                playlistExpander.image = basePlaylist.image;
				// The expander is held in the volatile field throughout, so onStartCommand and
				// onDestroy can cancel it from the main thread while this call runs.
				expanded = playlistExpander.expand(files, titles, descriptions, track_types).build();
			}
		}
		return (expanded);
	}
	
	private void	savePlaylist(Playlist playlist, String filename) {
		boolean saved = false;
		if (playlist != null) {
			if (filename != null && !"".equals(filename)) {
				setStatus(PlaylistStatus.SAVING);
                // Saving reuses the playlistLoader field, which is why onDestroy checks for SAVING
                // before cancelling the loader.
                playlistLoader = new Playlist.PlaylistLoader(playlist);
                if (playlistLoader != null) {
                    try {
                        playlistLoader.save(this, filename);
                        saved = true;
                        setStatus(PlaylistStatus.SAVED);
                        broadcastPlaylistSaved(filename);
                    } catch (IOException e) {
                        e.printStackTrace();
                        saved = false;
                    }
                }
			}
		}
		// A null playlist, a null or empty filename and an IOException all end here as
		// ERROR_SAVING; a success has already broadcast SAVED.
		if (!saved) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	private void	setStatus(PlaylistStatus status) {
        // The field feeds broadcasts in this instance, and the preference copy feeds getStatus in
        // other components.
        this.status = status;
		saveStatus("STATUS", this.status);
	}

    private void	broadcastError(String filename, String pl_id) {
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The error carries the current status name, so receivers can tell a cancellation from a
        // failure.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            intent.putExtra(EXTRA_FILENAME, filename);
        if (pl_id != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, pl_id);
        broadcastManager.sendBroadcast(intent);
    }

	private void	broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(ACTION_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	private void	saveStatus(String name, PlaylistStatus status) {
		SharedPreferences	sp = getSharedPreferences(SHARED_PREF, MODE_PRIVATE);
		if (sp != null) {
			SharedPreferences.Editor e = sp.edit();
			if (e != null) {
				e.putString(name, status.name());
				// commit writes synchronously on the worker thread, so the status is stored before
				// the next step and the next broadcast.
				e.commit();
			}
		}
		
	}

}
