/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through LocalBroadcastManager. Every step records a status both in a
 * field and in a private SharedPreferences entry, so the static isLoading, isExpanding and
 * isSaving queries can read it from any context. A loaded or expanded playlist becomes the static
 * current playlist, which EXPAND and SAVE then read, so one of those must have succeeded first.
 * Cancel requests are handled in onStartCommand on the main thread: it sets flags and cancels the
 * active loader or expander, and the worker checks them after its step.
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
public class Audioplayer_1577710182_88a637e987_PlaylistManager extends IntentService {
    /**
     * Namespace for the action and broadcast strings; receivers must match these exact values.
     */
    private static final String PREFIX = "com.mivorio.dev127586.app1073609.Audioplayer_1577710182_88a637e987.PlaylistManager.";
    private static final String EXTRA_PREFIX = "com.mivorio.dev127586.app1073609.PlaylistManager.extra.";
    /**
     * Name of the preferences file that holds the single status entry read by readStatus.
     */
    private static final String PREFERENCES_NAME = "com.mivorio.dev127586.app1073609.Audioplayer_1577710182_88a637e987.PlaylistManager";
    // Actions this IntentService can perform
    private static final String ACTION_LOAD = PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = PREFIX + "action.CANCEL";
    // Broadcasts that this service sends
    public static final String BROADCAST_PLAYLIST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_ERROR = PREFIX + "broadcast.ERROR";

    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    /**
     * Key of the only status entry, so each setStatus overwrites the previous value.
     */
    private static final String STATUS_PREFIX = "STATUS";
    // one day
    private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;
    /**
     * Volatile because onStartCommand and onDestroy set its state from the main thread while the
     * worker uses it; load and save both replace it.
     */
    private volatile Playlist.PlaylistLoader loader;
    // There's only one PlaylistExpander, and during onDestroy() we want to stop and
    // clean it up. So we must keep a reference to it.
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Mirrors the last setStatus value; onDestroy reads it to leave a running save alone, and the
     * broadcasts copy its name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Once set by a cancel, it stays set for the life of this service instance, so any later LOAD
     * or EXPAND handled by the same instance reports a cancel.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;
    /**
     * Static, so the playlist outlives a single service instance within the process; callers and
     * later requests reach it through getCurrentPlaylist.
     */
    private static Playlist currentPlaylist = null;

    /**
     * Builds an explicit intent for this service; the caller still has to start the service with
     * it.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent result = new Intent(ACTION_LOAD, null, context, Audioplayer_1577710182_88a637e987_PlaylistManager.class);
        result.putExtra(EXTRA_FILENAME, filename);
        result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); // 0 disables the age check
        return result;
    }

    /**
     * Loads the playlist stored in the given file.
     * @param filename the name of the file to load from.
     * @param maxAgeMillis if positive and the file is older than this, returns null
     * @return the loaded playlist, null if the file is missing, stale, unreadable or loading was cancelled.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist result = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before the load starts, so the age is measured from the start
                // of the request, not from when reading finished.
                long currentTime = System.currentTimeMillis();
                loader.load(this, filename);
                // When the loader was cancelled or failed, no status is set here and null is
                // returned; onHandleIntent then decides between a cancel and a not-loaded report.
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long ageMillis = currentTime - loader.timestamp;

                    // Example: with maxAgeMillis 86400000 and a file stamped 90000000 ms ago, the
                    // age exceeds the limit, so the status is STALE and null is returned; a
                    // timestamp in the future gives a negative age and is stale too; maxAgeMillis
                    // 0 accepts any age.
                    if ((maxAgeMillis > 0) && ((ageMillis < 0) || (ageMillis > maxAgeMillis))) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        result = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService hears about the playlist here, before onHandleIntent
                        // broadcasts it and makes it current.
                        AudioService.onPlaylistLoaded(result);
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

    public static String getPrefix() {
        return PREFIX;
    }

    /**
     * EXPANDING counts as loading here and also as saving in isSaving, so both queries report busy
     * during an expand.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        boolean result = (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
        return result;
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        boolean result = (status == PlaylistStatus.EXPANDING);
        return result;
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        boolean result = (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
        return result;
    }

    /**
     * Returns UNKNOWN when no status was ever stored; Enum.valueOf throws IllegalArgumentException
     * if the stored text is not a PlaylistStatus name.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences sp = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if ((sp != null) && (sp.contains(STATUS_PREFIX))) {
            result = PlaylistStatus.valueOf(sp.getString(STATUS_PREFIX, PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    static Playlist getCurrentPlaylist() {
        return Audioplayer_1577710182_88a637e987_PlaylistManager.currentPlaylist;
    }
    static void setCurrentPlaylist(Playlist p) {
        currentPlaylist = p;
    }

    /**
     * The name passed to the superclass names the worker thread.
     */
    public Audioplayer_1577710182_88a637e987_PlaylistManager() {
        super("Audioplayer_1577710182_88a637e987_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast method sends through this manager, so it must be set before any intent
        // is handled.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While saving, the loader is left running so the write can finish, but an active expander
        // is still cancelled.
        if (status != PlaylistStatus.SAVING) {
            if ((loader != null) && (loader.isPending() || loader.isRunning())) {
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }
        if ((expander != null) && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // IntentService calls this on its worker thread, one queued intent at a time, so these
        // branches never run concurrently with each other.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is set before the filename is checked, so a request with no filename
                // goes from LOADING to ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
                if ((filename != null) && !"".equals(filename)) {
                    final Playlist playlist = loadPlaylist(filename, maxAgeMilliseconds);
                    // The cancel checks come before the success case, so a playlist that finished
                    // loading is still discarded if a cancel arrived. The expander check can refer
                    // to one left over from an earlier EXPAND.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        broadcastPlaylistLoaded(playlist, filename);
                    } else {
                        // Reached with NOT_FOUND, STALE or ERROR_LOADING set by loadPlaylist, or
                        // with LOADING still set when the loader failed; the broadcast carries
                        // that status.
                        broadcastCannotLoadPlaylist(filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expanding always starts from the current playlist, so a LOAD must have succeeded
                // first; otherwise it ends in ERROR_EXPANDING with no extras.
                Playlist currentPlaylist = getCurrentPlaylist();
                if (currentPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String playlistId = currentPlaylist.id;
                Playlist expandedPlaylist = null;
                // Each id names a string-array resource that is read below; an id missing from the
                // intent arrives as 0.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final boolean saveAfterExpanding;
                final String saveAfterExpandingFilename = intent.getStringExtra(EXTRA_FILENAME);

                // Saving requires the extra to be true and a non-empty filename. A missing
                // filename is null, which passes this check, and savePlaylist then reports
                // ERROR_SAVING.
                saveAfterExpanding = !("".equals(saveAfterExpandingFilename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                // When cancelled, the cancel is reported once and nothing is expanded
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                } else {
                    Resources resources = getResources();
                    if (resources != null) {
                        // The expander gets the id and title here and the author, image, album and
                        // genre just below, so the expanded playlist keeps the current playlist's
                        // metadata.
                        expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
                        if (expander != null) {
                            // The four arrays go to expand in this order; how their entries are
                            // paired is decided inside Playlist.PlaylistExpander.
                            String[] filenames = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypeStrings = resources.getStringArray(trackTypesResId);
                            Playlist.PlaylistExpander playlistExpander = expander;
                            playlistExpander.author = currentPlaylist.author;
                            playlistExpander.image = currentPlaylist.image;
                            playlistExpander.album = currentPlaylist.album;
                            playlistExpander.genre = currentPlaylist.genre;
                            expandedPlaylist = playlistExpander.expand(filenames, titles, descriptions, trackTypeStrings).build();
                        }
                    }
                }
                // Catches a cancel that onStartCommand or onDestroy issued while expand was
                // running.
                if ((expander != null) && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // The status passes EXPANDED, then SAVING and SAVED when a save follows. The
                    // broadcast makes the expanded playlist current before the save, but the save
                    // is passed that playlist directly.
                    AudioService.onPlaylistExpanded(expandedPlaylist);
                    broadcastPlaylistExpanded(expandedPlaylist);
                    if (saveAfterExpanding) {
                        savePlaylist(expandedPlaylist, saveAfterExpandingFilename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever is current at the moment this intent runs; savePlaylist sets
                // SAVING again and reports its own errors.
                setStatus(PlaylistStatus.SAVING);
                final Playlist playlist = getCurrentPlaylist();
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Nothing to do here, onStartCommand() does everything
            }
        }
    }

    /**
     * Saves the playlist to the given file through a {@link Playlist.PlaylistLoader}.
     * @param playlist the playlist to save
     * @param filename the name of the file to save to
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean error = false;
        // A null playlist or a null or empty filename skips the write and falls through to
        // ERROR_SAVING, and the broadcast may then carry no filename.
        if ((playlist == null) || (filename == null) || ("".equals(filename))) {
            error = true;
        } else {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the shared loader field, so a cancel arriving now marks this save loader;
            // onDestroy skips it because the status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                    error = false;
                }
                catch (IOException e) {
                    e.printStackTrace();
                    error = true;
                }
            }
        }
        if (error) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * The field is updated first, and the broadcast methods read it for EXTRA_STATUS.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(STATUS_PREFIX, this.status);
    }

    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences sp = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so the new status is stored once setStatus returns
                // and readStatus callers can see it.
                editor.commit();
            }
        }
    }
    /**
     * Makes the playlist the current one and announces that it was loaded.
     * @param playlist the loaded playlist
     * @param filename the file it was loaded from
     */
    private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // The playlist becomes current before the broadcast is sent, so receivers calling
            // getCurrentPlaylist get this playlist.
            setCurrentPlaylist(playlist);
            intent.putExtra(EXTRA_FILENAME, filename);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    private void broadcastCannotLoadPlaylist(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status tells receivers why loading failed, for example NOT_FOUND or STALE.
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistExpanded(Playlist expandedPlaylist) {
        if (expandedPlaylist != null) {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            setCurrentPlaylist(expandedPlaylist);
            intent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * EXTRA_STATUS is always present; the filename and playlist id are added only when they are
     * known.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_ERROR);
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

    /**
     * Runs on the main thread before the intent joins the worker queue, so a cancel takes effect
     * at once instead of waiting behind queued work.
     */
    @Override
    public int onStartCommand (Intent intent, int flags, int startId) {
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
                // stopSelf ends the service, which runs onDestroy and its own cancel checks.
                stopSelf();
            }
        }
        // The superclass still queues the CANCEL intent; onHandleIntent does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }
}
