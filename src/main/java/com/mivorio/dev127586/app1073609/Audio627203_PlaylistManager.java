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
 * This is a service class responsible for loading and expanding playlist data asynchronously (not on the UI thread)
 */
public class Audio627203_PlaylistManager extends IntentService {
    /**
     * Every request and broadcast action starts with this prefix, which getActionPrefix returns.
     * Extras use EXTRA_PREFIX instead, so the two must not be swapped when building or reading
     * intents.
     */
    private static final String ACTION_PREFIX = "com.mivorio.dev127586.app1073609.Audio627203.PlaylistManager.";
    private static final String EXTRA_PREFIX = "com.mivorio.dev127586.app1073609.PlaylistManager.";
    /**
     * Status is persisted in this preference file so getStatus can read it from any Context, even
     * when no service instance is running.
     */
    private static final String PREFS_NAME = "com.mivorio.dev127586.app1073609.Audio627203.PlaylistManager";
    private static final String STATUS_KEY = "STATUS";

    /* action for accessing the service */
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

    /* actions used in messages broadcast to the UI thread */
    private static final String BROADCAST_ACTION_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_ACTION_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_ACTION_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ACTION_ERROR = ACTION_PREFIX + "broadcast.ERROR";

    /* extra data attached to messages */
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";

    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

    /* constants for default values that may be overridden */
    private static final long DEFAULT_EXPIRE_PERIOD_MS = 24*60*60*1000; /* 24 hours (expired if older than this) */

    /* The current Playlist data. */
    private static Playlist currentPlaylist;


    /** Local Broadcast used for notifying UI thread of events */
    private LocalBroadcastManager broadcaster;

    /*
     * The loader is used when loading and saving a Playlist
     */
    private volatile Playlist.PlaylistLoader loader;

    /*
     * The expander is used when expanding a Playlist
     */
    private volatile Playlist.PlaylistExpander expander;

    /* set when a cancel request has been received */
    private volatile boolean cancelled;

    /**
     * In-memory copy of the last status set. broadcastError and the not-loaded broadcast read this
     * field, while the static queries read the persisted copy.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio627203_PlaylistManager() {
        // The name is given to the IntentService worker thread, which handles queued intents one
        // at a time.
        super("Audio627203_PlaylistManager");
    }

    /**
     * Builds an intent for loading a specified playlist.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio627203_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 disables the age check, so intents built here accept a playlist of any
        // age. The 24-hour default applies only when this extra is absent.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Loads a playlist from a specified file.
     *
     * @param filename   the name to the file containing the playlist data
     * @param maxAgeMillisecs  the maximum age, in milliseconds; if 0 or less, no maximum is enforced
     * @return the loaded Playlist, or null if it is not found, error, cancelled or too old
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before reading, so the time spent loading counts toward the age.
                long timestamp = System.currentTimeMillis();
                loader.load(this, filename);
                if (loader.isCancelled() || loader.hasFailed() ) {
                    // canceled or error while reading playlist
                } else {

                    // Example: with a max age of 86,400,000 ms, a file stamped 25 hours ago gives
                    // 90,000,000 ms, so the result is STALE and null. A negative age, meaning a
                    // stamp in the future, is also treated as stale.
                    long playlistAgeMillisecs = timestamp - loader.timestamp;
                    if (maxAgeMillisecs > 0 && (playlistAgeMillisecs < 0 || playlistAgeMillisecs > maxAgeMillisecs)) {
                        // too old - return null
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // loaded successfully
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);

                        // Only a fresh playlist reaches AudioService. Stale, failed or cancelled
                        // loads return null without notifying it.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException ex) {
                // FileNotFoundException is caught before IOException, its superclass, so a missing
                // file reports NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Get the current status of the playlist system
     *
     * @param context ContextWrapper for Activity or Service
     * @return the stored playlist status.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // This must be the same file and key that saveStatus writes. Status is stored by enum
        // name, so renaming a PlaylistStatus constant makes an older stored value fail valueOf.
        SharedPreferences sharedPref = context.getSharedPreferences(PREFS_NAME, android.content.Context.MODE_PRIVATE);
        if (sharedPref != null && sharedPref.contains(STATUS_KEY)) {
            status = PlaylistStatus.valueOf(sharedPref.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * @return the prefix used to identify actions used in the playlist system
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Update the current playlist
     *
     * @param playlist the new playlist
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A missing playlist or a null or empty filename reports ERROR_SAVING without touching any
        // file. When the filename is null, the error broadcast carries no filename extra.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);

            // This replaces the loader field, so a cancel request that arrives now acts on this
            // save's loader.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastSaved(filename);
                } catch (IOException ex) {
                    ex.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * The field is set before persisting, so a broadcast sent right after this call reports the
     * new status.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        saveStatus(STATUS_KEY, newStatus);
    }

    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ACTION_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);

        /* send the intent using the local broadcaster */
        broadcaster.sendBroadcast(intent);
    }

    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences sharedPref = getSharedPreferences(PREFS_NAME, android.content.Context.MODE_PRIVATE);
        if (sharedPref != null) {
            SharedPreferences.Editor editor = sharedPref.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so a getStatus call made right after this one
                // returns the new value.
                editor.commit();
            }
        }
    }

    /**
     * Call this only after setStatus, because the broadcast carries the current status name. It
     * relies on onCreate having set broadcaster.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        /* send the intent using the local broadcaster */
        broadcaster.sendBroadcast(intent);
    }

    /**
     * @return the current playlist
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Check if a playlist is currently being expanded.
     */
    static boolean isExpanding(ContextWrapper context) {
        // These checks read the persisted status, not a live service, so they report the last
        // status written even after the service has stopped.
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Check if a playlist is currently being loaded or expanded.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Check if a playlist is currently being saved or expanded.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Lifecycle method
     */
    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast goes through this, so nothing can be broadcast before onCreate.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Lifecycle method.
     * Cancels any asynchronous load, save or expand operation that is in progress.
     */
    @Override
    public void onDestroy() {
        // do not cancel if currently saving current playlist!!!
        if (status != PlaylistStatus.SAVING) {
            // A save in progress is left to finish. A load is cancelled by setting the loader's
            // state directly.
            if (loader != null && (loader.isPending() || loader.isRunning())) {
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }
        // The expander is cancelled whatever the current status is.
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Lifecycle method
     */
    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent != null) {
            final String action = intent.getAction();

            // LOADING is set before the filename is checked, so even an empty request passes
            // through LOADING first.
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                ///////// LOAD PLAYLIST //////////
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Falls back to DEFAULT_EXPIRE_PERIOD_MS, 24*60*60*1000 = 86,400,000 ms, only when
                // the extra is missing. createLoadIntent always sends 0.
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_EXPIRE_PERIOD_MS);
                if (filename == null || "".equals(filename)) {
                    // the filename not specified
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // A cancel received during the load takes precedence over any result, even a
                    // loaded playlist.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        // loading was canceled
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        // broadcast the playlist to the UI thread
                        if (playlist != null) {
                            Intent loadedIntent = new Intent();
                            loadedIntent.setAction(BROADCAST_ACTION_PLAYLIST_LOADED);
                            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Stored before broadcasting so that receivers calling
                            // getCurrentPlaylist see the new playlist.
                            setCurrentPlaylist(playlist);
                            loadedIntent.putExtra(EXTRA_FILENAME, filename);
                            loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                            /* send the intent using the local broadcaster */
                            broadcaster.sendBroadcast(loadedIntent);
                        }

                    } else {
                        // broadcast a message back to the UI thread that the playlist was not loaded
                        Intent loadedIntent = new Intent();
                        loadedIntent.setAction(BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
                        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        // Carries whatever status loadPlaylist left, such as NOT_FOUND, STALE or
                        // ERROR_LOADING.
                        loadedIntent.putExtra(EXTRA_STATUS, status.name());
                        loadedIntent.putExtra(EXTRA_FILENAME, filename);

                        /* send the intent using the local broadcaster */
                        broadcaster.sendBroadcast(loadedIntent);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                /////////////// EXPAND PLAYLIST ///////////
                setStatus(PlaylistStatus.EXPANDING);
                final Playlist playlist = getCurrentPlaylist();
                if (playlist == null) {
                    // no current playlist to expand
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    Playlist expandedPlaylist = null;
                    // Captured before expanding so that error broadcasts name the playlist that
                    // was being expanded.
                    final String playlistId = playlist.id;
                    // Each id defaults to 0 when its extra is missing. 0 is never a valid resource
                    // id, so getStringArray throws Resources.NotFoundException. Callers must send
                    // all four ids.
                    final int fileListResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titleListResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionListResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypeListResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename turns saving off. A missing (null) filename with the flag
                    // set still attempts the save, which then reports ERROR_SAVING.
                    final boolean saveTheResult = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // Checked before any work, so a cancel received earlier skips the expansion
                    // entirely.
                    if (cancelled) {
                        // canceled
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                            if (expander != null) {
                                String[] fileList = res.getStringArray(fileListResId);
                                String[] titleList = res.getStringArray(titleListResId);
                                String[] descriptionList = res.getStringArray(descriptionListResId);
                                String[] trackTypeList = res.getStringArray(trackTypeListResId);

                                // copy the extra properties over to the new expanded playlist
                                expander.source = playlist.source;
                                expander.ownerClassName = playlist.ownerClassName;
                                expander.description = playlist.description;
                                expander.image = playlist.image;

                                // expand the playlist
                                expandedPlaylist = expander.expand(fileList, titleList, descriptionList, trackTypeList).build();
                            }
                        }
                    }

                    // A cancel during expansion takes precedence even if a result was produced.
                    if (expander != null && expander.isCancelled()) {
                        // canceled
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        // broadcast the expanded playlist
                        setStatus(PlaylistStatus.EXPANDED);

                        // notify the service part of the application that the expanded playlist is available
                        AudioService.onPlaylistExpanded(expandedPlaylist);

                        // broadcast a message back to the UI thread
                        if (expandedPlaylist != null) {
                            Intent loadedIntent = new Intent();
                            loadedIntent.setAction(BROADCAST_ACTION_PLAYLIST_EXPANDED);
                            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Stored before broadcasting, as in the load branch.
                            setCurrentPlaylist(expandedPlaylist);
                            loadedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);

                            /* send the intent using the local broadcaster */
                            broadcaster.sendBroadcast(loadedIntent);
                        }

                        // save the results
                        if (saveTheResult) {
                            // This runs after the EXPANDED broadcast, so receivers see EXPANDED
                            // first and then SAVED or an error.
                            savePlaylist(expandedPlaylist, filename);
                        }

                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                /////////////// SAVE CURRENT PLAYLIST ///////////
                setStatus(PlaylistStatus.SAVING);
                // A null current playlist or a missing filename ends in ERROR_SAVING.
                savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                /* cancelling is handled in onStartCommand */
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // This runs on the main thread as soon as the intent arrives, while onHandleIntent
            // waits its turn. A cancel can therefore reach a load or expand that is still running
            // on the worker thread.
            if (ACTION_CANCEL.equals(action)) {
                // cancel immediately
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // The cancel intent is still passed to super below and queued, and onHandleIntent
                // ignores it.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

}
