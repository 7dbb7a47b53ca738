/*
 * Handles playlist load, expand and save requests one at a time on the IntentService worker
 * thread. It reports each outcome as a local broadcast and records progress as a PlaylistStatus,
 * kept both in a field and in private shared preferences. LOAD reads a file through a
 * Playlist.PlaylistLoader and, if it is recent enough, makes it the static current playlist.
 * EXPAND builds a new playlist from four string-array resources plus the current playlist's
 * metadata, and can then save it; SAVE writes the current playlist to a file. CANCEL is acted on
 * in onStartCommand on the main thread, so it can flag the loader and expander while the worker is
 * busy, and the worker checks those flags after each step.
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
public class Audioplayer_1617741871_edbca31f76_PlaylistManager extends IntentService {

    /**
     * Extras use a prefix that differs from the action prefix, so extra keys never share the
     * action namespace.
     */
    private static final String ACTION_PREFIX = "com.mivorio.dev127586.app1073609.Audioplayer_1617741871_edbca31f76.PlaylistManager.";
    private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
    private static final String EXTRA_PREFIX = "com.mivorio.dev127586.app1073609.PlaylistManager.extra.";

    /**
     * LOAD, SAVE and EXPAND are handled in onHandleIntent; CANCEL is handled in onStartCommand.
     */
    public static final String ACTION_LOAD   = ACTION_PREFIX + "action.LOAD";
    public static final String ACTION_SAVE   = ACTION_PREFIX + "action.SAVE";
    public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    /**
     * Sent through LocalBroadcastManager, so only receivers in this process get them; each carries
     * CATEGORY_DEFAULT.
     */
    public static final String BROADCAST_PLAYLIST_LOADED  = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED   = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    public static final String BROADCAST_ERROR            = BROADCAST_PREFIX + "ERROR";

    /**
     * Sent when a LOAD with a non-empty filename yields no playlist, with the status name attached
     * so receivers can tell a stale, missing or unreadable file apart.
     */
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";

    private static final String EXTRA_FILENAME        = EXTRA_PREFIX + "FILENAME";
    /**
     * Zero or negative accepts a playlist of any age; a LOAD intent without this extra uses one
     * day.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";

    /**
     * Resource ids of the four string arrays for EXPAND; a missing extra reads as 0.
     */
    private static final String EXTRA_FILES_RES_ID     = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID    = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";

    /**
     * Private preferences file that keeps the last status under PREF_STATUS, so other components
     * can read it through the static helpers even after the service has stopped.
     */
    private static final String PREFERENCES_NAME = "com.mivorio.dev127586.app1073609.Audioplayer_1617741871_edbca31f76.PlaylistManager";

    private static final String PREF_STATUS = "STATUS";

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * 24 * 60 * 60 * 1000 = 86,400,000, computed in int arithmetic; it fits below
     * Integer.MAX_VALUE before widening to long.
     */
    public static final long DAY_MILLISECS = 24 * 60 * 60 * 1000; // millisecs in one day
    public static final long DEFAULT_MAX_PLAYLIST_AGE_MILLISECS = DAY_MILLISECS;

    /**
     * Static, so it outlives each service instance and is shared by LOAD, EXPAND, SAVE and the
     * static accessors. Within this class it is replaced only after a successful load or expand.
     */
    private static Playlist currentPlaylist;

    public Audioplayer_1617741871_edbca31f76_PlaylistManager() {
        super("Audioplayer_1617741871_edbca31f76_PlaylistManager");
    }

    /**
     * Volatile because onStartCommand and onDestroy write these on the main thread while
     * onHandleIntent reads them on the worker thread. The cancelled flag is only ever set, so once
     * set it stays set for this instance.
     */
    private volatile boolean cancelled;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * The loader field also holds the loader used for saving, because savePlaylist reassigns it.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Assigned in onCreate; every broadcast helper depends on it.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * A max age of 0 makes loadPlaylist skip the age check, so any readable file is accepted.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1617741871_edbca31f76_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); // 0 = always load even if old
        return intent;
    }

    /**
     * Writes through to preferences with a synchronous commit, so readStatus in another component
     * sees the new value as soon as this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        putStatus(PREF_STATUS, status);
    }

    /**
     * Attaches the current status name, so callers must call setStatus with the failure cause
     * before calling this.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());

        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }

        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {

        // Cancel loads/expansions
        if (status != PlaylistStatus.SAVING) {
            // Loader cancellation is skipped while the status is SAVING, because during a save the
            // loader field holds the saving loader.
            if (loader != null) {
                if (loader.isPending() || loader.isRunning()) {
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
            }
        }

        // The expander is cancelled whatever the status.
        if (expander != null &&
                (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent != null) {

            String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // An intent without the max-age extra accepts playlists up to one day old.
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_PLAYLIST_AGE_MILLISECS);

                // A null or empty filename never reaches the loader and is reported as
                // ERROR_LOADING.
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

                    // Checked after loadPlaylist returns, so a cancelled load ends as
                    // CANCELLED_LOADING and its result is not stored. loadPlaylist may already
                    // have handed that result to AudioService. An expander cancelled earlier in
                    // this service instance also counts here.
                    if (cancelled ||
                            (loader != null && loader.isCancelled()) ||
                            (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }

                    if (playlist != null) {
                        if (playlist != null) {
                            // broadcast that playlist was loaded
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Stored before the broadcast is sent, so a receiver that calls
                            // getCurrentPlaylist sees the new playlist.
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        // Broadcast that no playlist was loaded
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status here is whatever loadPlaylist left: STALE, NOT_FOUND or
                        // ERROR_LOADING. It is still LOADING if the loader failed without
                        // throwing, or FRESH if getPlaylist returned null.
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                Playlist playlist = currentPlaylist;
                if (playlist != null) {
                    String playlistId = playlist.id;
                    // Each id must name a string-array resource, because getStringArray below
                    // throws Resources.NotFoundException otherwise.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test, so with the flag set savePlaylist is still
                    // called and reports ERROR_SAVING.
                    boolean saveAfterExpanding = (!"".equals(filename) &&
                                                  intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                    Playlist expandedPlaylist = null;
                    // A CANCEL that arrived before this point stops the expansion before any
                    // resources are read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        expandedPlaylist = null;
                        broadcastError(null, playlist.id);
                        return;
                    } else {
                        expandedPlaylist = null;
                        if (playlist != null) {
                            Resources res = getResources();
                            if (res != null) {
                                // Kept in the field so onStartCommand and onDestroy can cancel it
                                // while expand runs.
                                expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                                if (expander != null) {
                                    String[] filesStringArray = res.getStringArray(filesResId);
                                    String[] titlesStringArray = res.getStringArray(titlesResId);
                                    String[] descriptionsStringArray = res.getStringArray(descriptionsResId);
                                    String[] trackTypeStringArray = res.getStringArray(trackTypesResId);
                                    // The expanded playlist takes description, image, author and
                                    // genre from the current playlist; only the tracks come from
                                    // the resources.
                                    expander.description = playlist.description;
                                    expander.image = playlist.image;
                                    expander.author = playlist.author;
                                    expander.genre = playlist.genre;
                                    // The four resource arrays are handed to expand together;
                                    // metadata comes from the current playlist.
                                    expandedPlaylist = expander.expand(filesStringArray, titlesStringArray, descriptionsStringArray, trackTypeStringArray).build();
                                }
                            }
                        }
                    }

                    // A cancel during expand/build wins even if a playlist was built.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }

                    // A null result from build, with no cancel, falls to ERROR_EXPANDING below.
                    if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is told before currentPlaylist is replaced and before
                        // receivers hear of the expansion.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                            // broadcast that playlist was expanded
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expandedPlaylist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }

                        // The save runs only after the EXPANDED broadcast, so receivers get
                        // EXPANDED first and then SAVED or ERROR.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // EXPAND works on the current playlist, so a LOAD or setCurrentPlaylist must
                    // come first.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist reports ERROR_SAVING when there is no current playlist or the
                // filename is null or empty.
                setStatus(PlaylistStatus.SAVING);
                Playlist playlist = currentPlaylist;
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            }
        }
    }

    /**
     * Returns the loaded playlist only when the load was neither cancelled nor failed and the file
     * is young enough; otherwise returns null. The loader is stored in the field first so a CANCEL
     * can reach it while load runs.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        loader = new Playlist.PlaylistLoader();

        PlaylistStatus status = null;
        Playlist result = null;
        if (loader != null) {
            try {
                // Age is the load start time minus loader.timestamp. With the one-day default, a
                // timestamp 90,000,000 ms before the start exceeds 86,400,000 and gives STALE. A
                // timestamp after the start gives a negative age, which is also STALE unless
                // maxAge is 0 or less.
                long loadStartTimestamp = System.currentTimeMillis();
                loader.load(this, filename);
                // On cancel or failure the local status stays null, so the stored status is left
                // as LOADING.
                if (!(loader.isCancelled() || loader.hasFailed())) {
                    long millisecsSinceLoading = loadStartTimestamp - loader.timestamp;
                    if (maxAgeMillisecs <= 0 || (millisecsSinceLoading >= 0 && millisecsSinceLoading <= maxAgeMillisecs)) {
                        result = loader.getPlaylist(this);
                        // FRESH is set here directly; the local status is used only for failure
                        // outcomes.
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(result);
                    } else {
                        status = PlaylistStatus.STALE;
                    }
                }
            } catch (FileNotFoundException fe) {
                // FileNotFoundException is a subclass of IOException, so it must be caught first
                // to be reported as NOT_FOUND.
                status = PlaylistStatus.NOT_FOUND;
            } catch (IOException ie) {
                ie.printStackTrace();
                status = PlaylistStatus.ERROR_LOADING;
            }
        }

        if (status != null) {
            setStatus(status);
        }

        return result;
    }

    /**
     * Checks its arguments, writes the playlist through a loader built around it, then broadcasts
     * SAVED or sets ERROR_SAVING and broadcasts ERROR.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null ||
                filename == null ||
                "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);

        // The field now holds the saving loader, which onDestroy leaves uncancelled while the
        // status is SAVING.
        loader = new Playlist.PlaylistLoader(playlist);
        boolean successfullySaved = false;
        if (loader != null) {
            try {
                loader.save(this, filename);
                successfullySaved = true;
                // Reached only if save returned without throwing; any IOException skips straight
                // to the error branch below.
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
            } catch (IOException ie) {
                ie.printStackTrace();
            }
        }

        if (!successfullySaved) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Static accessors to the playlist shared across service instances and callers.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Runs on the main thread before the intent is queued, so a CANCEL takes effect while the
     * worker is still busy. stopSelf then leads to onDestroy. The CANCEL intent is still passed to
     * super, and onHandleIntent ignores it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                this.stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * value must be non-null because its name is stored; commit writes synchronously.
     */
    private void putStatus(String name, PlaylistStatus value) {
        SharedPreferences preferences = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(name, value.name());
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet. A stored name that matches no
     * PlaylistStatus constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus defaultValue = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (sharedPreferences != null &&
                sharedPreferences.contains(PREF_STATUS)) {
            String statusName = sharedPreferences.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
            defaultValue = PlaylistStatus.valueOf(statusName);
        }
        return defaultValue;
    }

    /**
     * These helpers go by the last stored status, not by whether the service is running.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING ||
               status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING ||
               status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.EXPANDING);
    }
}
