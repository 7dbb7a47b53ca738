/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and answers each with a local broadcast whose action is the action prefix plus "broadcast." plus
 * an outcome name. LOAD reads a named file through a PlaylistLoader, EXPAND builds a larger
 * playlist from the static current playlist plus four string-array resources, and SAVE writes the
 * current playlist to a file. Every status change is stored in private SharedPreferences so other
 * components can poll it through readStatus and the is* helpers. A CANCEL start request sets
 * shared volatile flags from the main thread so the worker can stop early.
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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio626300_PlaylistManager extends IntentService {

    /**
     * Request actions; LOAD, SAVE and EXPAND are dispatched in onHandleIntent, while CANCEL is
     * caught earlier in onStartCommand.
     */
    private static final String ACTION_LOAD = "com.mivorio.dev127586.app1073609.Audio626300.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE = "com.mivorio.dev127586.app1073609.Audio626300.PlaylistManager.action.SAVE";
    private static final String ACTION_EXPAND = "com.mivorio.dev127586.app1073609.Audio626300.PlaylistManager.action.EXPAND";
    private static final String ACTION_CANCEL = "com.mivorio.dev127586.app1073609.Audio626300.PlaylistManager.action.CANCEL";

    /**
     * Outcome names appended to getActionPrefix() + "broadcast." to form the action of each local
     * broadcast.
     */
    private static final String BROADCAST_PLAYLIST_LOADED = "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = "PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "PLAYLIST_EXPANDED";
    private static final String BROADCAST_ERROR = "ERROR";
    /**
     * Intent extra keys shared by requests and broadcasts; the resource-id extras carry
     * string-array ids read only by EXPAND.
     */
    private static final String EXTRA_FILENAME = "com.mivorio.dev127586.app1073609.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev127586.app1073609.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev127586.app1073609.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev127586.app1073609.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev127586.app1073609.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev127586.app1073609.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev127586.app1073609.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = "com.mivorio.dev127586.app1073609.PlaylistManager.extra.STATUS";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev127586.app1073609.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * Preferences file and key under which the latest PlaylistStatus is stored by enum name.
     */
    private static final String SHARED_PREFERENCES_NAME = "com.mivorio.dev127586.app1073609.Audio626300.PlaylistManager";
    private static final String MANAGER_STATUS = "STATUS";

    /**
     * Written on the worker thread and read or cancelled from main-thread callbacks, so these
     * fields are volatile to keep both threads' views current.
     */
    private volatile Playlist.PlaylistLoader playlistLoader = null;
    private volatile boolean cancelled = false;
    private volatile Playlist.PlaylistExpander playlistExpander = null;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcastManager;

    /**
     * Static, so it outlives a single service instance; LOAD and EXPAND replace it on success, and
     * EXPAND and SAVE both read it as their input.
     */
    private static Playlist currentPlaylist = null;

	public Audio626300_PlaylistManager() {
        super("Audio626300_PlaylistManager");
    }

    /**
     * Sets max age to 0, which loadPlaylist treats as no age limit, so a file loaded through this
     * intent is never rejected as stale.
     */
    static Intent createLoadIntent(Context context, String medialistName) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio626300_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, medialistName);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);
        return intent;
    }

    /**
     * Returns the loaded playlist, or null when the loader is cancelled or failed, the file is
     * stale, missing, or unreadable; status is updated for each exception case and for the stale
     * and fresh cases.
     */
    private Playlist loadPlaylist(String medialistName, long maxAgeInMillisecs) {
        Playlist playlist = null;
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            try {
                // The time is taken before loading so the time spent reading is not counted in the
                // file's age.
                long now = System.currentTimeMillis();
                playlistLoader.load(this, medialistName);
                if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
                    long lastModified = playlistLoader.timestamp;
                    long age = now - lastModified;
                    // Only a positive limit is enforced; for example with a limit of 86,400,000 ms
                    // a timestamp 90,000,000 ms old is stale, and a timestamp in the future gives
                    // a negative age that is also treated as stale.
                    boolean tooOld = (maxAgeInMillisecs > 0 && (age < 0 || age > maxAgeInMillisecs));

                    if (tooOld) {
                        setStatus(PlaylistStatus.STALE);
                        playlist = null;
                    } else {
                        // Only a fresh result is handed to AudioService; a stale one is dropped
                        // and returns null.
                        playlist = playlistLoader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);

                        // Set Audio Service current playlist
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException e) {
                // A missing file is reported as NOT_FOUND rather than a general load error; the
                // more specific catch must stay first.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reads the persisted status by enum name, returning UNKNOWN when nothing has been stored yet.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus s = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFERENCES_NAME, MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(MANAGER_STATUS)) {
                String n = prefs.getString(MANAGER_STATUS, PlaylistStatus.UNKNOWN.name());
                // Enum valueOf throws IllegalArgumentException if the stored text does not match a
                // PlaylistStatus constant.
                s = PlaylistStatus.valueOf(n);
            }
        }
        return s;
    }

    /**
     * Shared by every broadcast action built here, so receivers filter on this prefix plus
     * "broadcast." plus an outcome name.
     */
    public static String getActionPrefix() {
        return "com.mivorio.dev127586.app1073609.Audio626300.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Writes the playlist through a PlaylistLoader wrapping it; on success broadcasts SAVED,
     * otherwise sets ERROR_SAVING and broadcasts an error carrying the filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist or a null or empty filename skips the write and falls through to the
        // error path at the end.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader == null) {
                return;
            }
            try {
                playlistLoader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Every status change goes through here so the in-memory field and the stored preference stay
     * in step.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatusPref(MANAGER_STATUS, status);
    }

    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(getActionPrefix() + "broadcast." + BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void saveStatusPref(String name, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(SHARED_PREFERENCES_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(name, status.name());
                // commit writes synchronously, so a readStatus call made right after sees the new
                // value.
                editor.commit();
            }
        }
    }

    /**
     * The error broadcast always carries the current status name; filename and playlist id are
     * added only when non-null, so receivers must allow for their absence.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(getActionPrefix() + "broadcast." + BROADCAST_ERROR);
        intent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, this.status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }

    /**
     * These helpers read the stored status, not the instance field, so they work from any
     * component holding a ContextWrapper.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
	public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
	public void onDestroy() {
        // While the status is SAVING the loader is left alone; otherwise a pending or running
        // loader is marked CANCELLED before the service goes away.
        if (status != PlaylistStatus.SAVING) {
            if (playlistLoader != null) {
                if (playlistLoader.isPending() || playlistLoader.isRunning()) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
            }
        }
        // A running or pending expander is cancelled regardless of status.
        if (playlistExpander != null) {
            if (playlistExpander.isRunning() || playlistExpander.isPending()) {
                playlistExpander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Runs on the worker thread, one queued intent at a time; an unrecognised action,
        // including CANCEL, falls through and does nothing here.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra the limit is 1000 * 60 * 60 * 24 = 86,400,000 ms, whereas
                // createLoadIntent always sends 0, meaning no limit.
                long maxAgeInMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24); // one day
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeInMillisecs);
                    // Cancellation is checked after loading, so a cancel during the load yields
                    // CANCELLED_LOADING even if a playlist came back.
                    if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(getActionPrefix() + "broadcast." + BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
                            // The loaded playlist becomes the shared current playlist before
                            // LOADED is broadcast, so receivers can fetch it through
                            // getCurrentPlaylist.
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        } else {
                            // A null result is reported as NOT_LOADED with the status set during
                            // loading, such as STALE, NOT_FOUND or ERROR_LOADING.
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(getActionPrefix() + "broadcast." + BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcastIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
                            broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    }
				} else { //invalid filename
					// A null or empty filename is reported as a load error without touching the
					// loader.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // Expansion needs a current playlist from an earlier LOAD, EXPAND or
                // setCurrentPlaylist; without one it ends in ERROR_EXPANDING with neither filename
                // nor id.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist basePlaylist = getCurrentPlaylist();
                if (basePlaylist != null) {
                    String playlistId = basePlaylist.id;
                    // A missing resource-id extra is read as 0, which is passed on to
                    // getStringArray.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes the empty-string test, so with the flag set the save
                    // runs and reports ERROR_SAVING; an empty filename turns saving off.
                    final boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                    Playlist playlist = null;
                    // A cancel that arrived before this request started stops it before any
                    // resources are read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, basePlaylist.id);
                        return;
                    } else {
                        if (basePlaylist != null) {
                            final Resources resources = getResources();
                            if (resources != null) {
                                // The new expander copies the base playlist's id, title, folder,
                                // tracks path, media type and link, then adds tracks built from
                                // the four parallel arrays.
                                playlistExpander = new Playlist.PlaylistExpander(basePlaylist.id, basePlaylist.title);
                                if (playlistExpander != null) {
                                    final String[] files = resources.getStringArray(filesResId);
                                    final String[] titles = resources.getStringArray(titlesResId);
                                    final String[] descriptions = resources.getStringArray(descriptionsResId);
                                    final String[] trackTypes = resources.getStringArray(trackTypesResId);
                                    playlistExpander.folder = basePlaylist.folder;
                                    playlistExpander.tracksPath = basePlaylist.tracksPath;
                                    playlistExpander.mediaType = basePlaylist.mediaType;
                                    playlistExpander.link = basePlaylist.link;
                                    playlist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
                                }
                            }
                        }
                    }
                    // An expander cancelled mid-run wins over any result it may have produced.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        boolean success = (playlist != null);

                        if (success) {
                            setStatus(PlaylistStatus.EXPANDED);

                            // Set Audio Service current items
                            AudioService.onPlaylistExpanded(playlist);
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(getActionPrefix() + "broadcast." + BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            // The expanded playlist replaces the shared current playlist before
                            // the EXPANDED broadcast, so a later SAVE writes the expanded version.
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);

                            // Saving happens only after the EXPANDED broadcast, so receivers hear
                            // about the expansion before any SAVED or error broadcast.
                            if (saveAfterExpanding) {
                                savePlaylist(playlist, filename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever the shared current playlist is at this moment; if none is set,
                // savePlaylist reports ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                Playlist playlist = getCurrentPlaylist();
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // Handled on the main thread before the intent is queued, so it can reach a load or
            // expansion already running on the worker thread.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistLoader != null) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                // stopSelf here leads to onDestroy, which also cancels any pending or running
                // loader and expander.
                stopSelf();
            }
        }
        // Every intent, CANCEL included, is still passed on, so it is queued for onHandleIntent as
        // well.
        return super.onStartCommand(intent, flags, startId);
    }
}
