/*
 * Handles playlist load, expand and save requests one at a time on an IntentService worker thread
 * and reports each outcome by local broadcast. A load reads a saved file through a PlaylistLoader,
 * keeps it only if its timestamp is within a maximum age, and stores it in the static
 * loadedPlaylist. An expand rebuilds that playlist from four string-array resources and can then
 * save it. Each status change is held in a field and committed to private preferences, where
 * readStatus and its helpers poll it. Cancel requests are caught in onStartCommand on the main
 * thread, which flags the loader and expander in use.
 */
package com.mivorio.dev127586.app1073609;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio627200_PlaylistManager extends IntentService {

    // Actions and extras
    private static final String ACTION_LOAD_PLAYLIST = "com.mivorio.dev127586.app1073609.Audio627200.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND_PLAYLIST = "com.mivorio.dev127586.app1073609.Audio627200.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE_PLAYLIST = "com.mivorio.dev127586.app1073609.Audio627200.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.mivorio.dev127586.app1073609.Audio627200.PlaylistManager.action.CANCEL";
    /**
     * Extra keys use a shorter prefix than the action and broadcast names, so they do not start
     * with getPrefix().
     */
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev127586.app1073609.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = "com.mivorio.dev127586.app1073609.PlaylistManager.extra.STATUS";
    private static final String EXTRA_FILENAME = "com.mivorio.dev127586.app1073609.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev127586.app1073609.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev127586.app1073609.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev127586.app1073609.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev127586.app1073609.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Read only when EXTRA_FILENAME is not the empty string; the expanded playlist is then saved
     * under that filename.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev127586.app1073609.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * When this extra is absent, DEFAULT_MAX_AGE_MILLISECS applies; zero or a negative value turns
     * off the age check in loadPlaylist.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev127586.app1073609.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * Preferences file holding only the STATUS entry, shared by the service and the static status
     * readers.
     */
    private static final String PREF_NAME = "com.mivorio.dev127586.app1073609.Audio627200.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    // Default values
    private static final long DEFAULT_MAX_AGE_MILLISECS = 1000L*60L*60*24L;  // 24 hours

    // Broadcast messages
    private static final String BROADCAST_ACTION_PLAYLIST_LOADED = "com.mivorio.dev127586.app1073609.Audio627200.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED = "com.mivorio.dev127586.app1073609.Audio627200.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_ACTION_PLAYLIST_EXPANDED = "com.mivorio.dev127586.app1073609.Audio627200.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_ACTION_PLAYLIST_SAVED = "com.mivorio.dev127586.app1073609.Audio627200.PlaylistManager.broadcast.PLAYLIST_SAVED";
    /**
     * Sent for cancellations as well as failures; receivers tell them apart by the EXTRA_STATUS
     * name, such as CANCELLED_LOADING versus ERROR_LOADING.
     */
    private static final String BROADCAST_ACTION_ERROR = "com.mivorio.dev127586.app1073609.Audio627200.PlaylistManager.broadcast.ERROR";

    // Holds the currently loaded/expanded playlist, if any
    private static Playlist loadedPlaylist;

    /**
     * Set in onCreate; every broadcast goes through it, so they stay inside this app's process.
     */
    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    /**
     * Loader used by the latest load or save; volatile because onStartCommand and onDestroy on the
     * main thread mark it cancelled while the worker thread uses it.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by a cancel request in onStartCommand and checked by the load and expand branches
     * on the worker thread.
     */
    private volatile boolean cancelled;
    /**
     * In-memory copy of the last status passed to setStatus; onDestroy and the broadcasts read
     * this field rather than the preferences.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio627200_PlaylistManager() {
        super("Audio627200_PlaylistManager");
    }

    // Prefix shared by the actions, broadcasts and preferences name
    public static String getPrefix() {
        // Matches the start of every action, broadcast and preferences name above, but not the
        // extra keys.
        return "com.mivorio.dev127586.app1073609.Audio627200.PlaylistManager.";
    }

    // Create an intent that loads the given playlist file whatever its age
    static Intent createLoadIntent(Context context, String filename) {
        // An explicit component makes the intent reach this service.
        Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, context, Audio627200_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 makes loadPlaylist accept the file whatever its timestamp.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    // Methods for external clients
    static Playlist getLoadedPlaylist() {
        // Returns null until a load or expand succeeds or setLoadedPlaylist is called.
        return loadedPlaylist;
    }

    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    /**
     * Returns UNKNOWN when no status has been committed yet; saveStatus stores only
     * PlaylistStatus.name() values, so valueOf maps them back to the same constant.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(PREF_STATUS)) {
                status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Reads the preferences on each call, so it sees statuses committed by the worker thread
     * without needing a service reference.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Initialise the broadcast manager
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Do not cancel on exit if saving
        if (status != PlaylistStatus.SAVING) {
            if (loader != null) {
                if (loader.isRunning() || loader.isPending()) {
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
            }
        }
        // Unlike the loader, the expander is cancelled whatever the current status.
        if (expander != null) {
            if (expander.isRunning() || expander.isPending()) {
                expander.cancel();
            }
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // IntentService calls this on its worker thread for one queued intent at a time; a null
        // intent is ignored.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD_PLAYLIST.equals(action)) {
                // Set loading status
                setStatus(PlaylistStatus.LOADING);

                // Extract params from the extras
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default applies only when the extra is absent; createLoadIntent always sets
                // 0.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);

                // A null or empty filename skips loading and reports ERROR_LOADING instead.
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAge);

                    // Cancellation outranks any result. A set cancel flag, or a cancelled loader
                    // or expander, reports CANCELLED_LOADING even when a playlist was returned.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        // Set cancelled status
                        setStatus(PlaylistStatus.CANCELLED_LOADING);

                        // Broadcast cancellation
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            // Broadcast playlist-loaded message
                            Intent successIntent = new Intent();
                            successIntent.setAction(BROADCAST_ACTION_PLAYLIST_LOADED);
                            successIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The playlist becomes the shared current one before receivers are
                            // told, so a receiver that calls getLoadedPlaylist sees it.
                            loadedPlaylist = playlist;
                            successIntent.putExtra(EXTRA_FILENAME, filename);
                            successIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(successIntent);
                        }
                    } else {
                        // Broadcast playlist-not-loaded message
                        Intent successIntent = new Intent();
                        successIntent.setAction(BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
                        successIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Carries the status loadPlaylist left behind, for example STALE when the
                        // file was too old or NOT_FOUND when it was missing.
                        successIntent.putExtra(EXTRA_STATUS, status.name());
                        successIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(successIntent);
                    }
                } else {
                    // Set error loading status
                    setStatus(PlaylistStatus.ERROR_LOADING);

                    // Broadcast error
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
                // Set expanding status
                setStatus(PlaylistStatus.EXPANDING);

                Playlist playlist = null;

                // Extract params from the extras
                Playlist currentPlaylist = loadedPlaylist;
                // The expansion works on a snapshot of loadedPlaylist, so setLoadedPlaylist calls
                // made during it do not affect this run. With no loaded playlist, the request
                // fails with ERROR_EXPANDING and no id.
                if (currentPlaylist != null) {
                    String playlistId = currentPlaylist.id;
                    // Each resource id defaults to 0 when its extra is absent.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    boolean saveAfterExpanding = false;
                    // A null filename also passes this check; savePlaylist later rejects it and
                    // reports ERROR_SAVING.
                    if (!"".equals(filename)) {
                        saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    }

                    // Checked before any work, so a cancel that arrived earlier stops the
                    // expansion without reading any resources.
                    if (cancelled) {
                        // Set cancelled status
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                        // Broadcast cancellation
                        broadcastError(null, currentPlaylist.id);
                        return;
                    } else if (currentPlaylist != null) {
                        // Load the files, titles, descriptions and track types
                        Resources resources = getResources();
                        if (resources != null) {
                            // The expander starts from the current playlist's id and title and
                            // copies its description, link, author and image, so only the track
                            // data comes from the resource arrays.
                            expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
                            if (expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                expander.description = currentPlaylist.description;
                                expander.link = currentPlaylist.link;
                                expander.author = currentPlaylist.author;
                                expander.image = currentPlaylist.image;
                                // The four arrays are passed side by side; build() returns the new
                                // playlist that replaces the current one below.
                                playlist = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // A cancel during expand() leaves the expander cancelled, and that outcome is
                    // reported instead of the built playlist.
                    if (expander != null && expander.isCancelled()) {
                        // Set cancelled status
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                        // Broadcast cancellation
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        // Set expanded status
                        setStatus(PlaylistStatus.EXPANDED);

                        // Receives the newly expanded playlist; loadedPlaylist is replaced only
                        // below.
                        AudioService.onPlaylistExpanded(playlist);

                        if (playlist != null) {
                            // Broadcast playlist-expanded message
                            Intent successIntent = new Intent();
                            successIntent.setAction(BROADCAST_ACTION_PLAYLIST_EXPANDED);
                            successIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replaced only after AudioService has been notified, then announced
                            // with the new playlist's id.
                            loadedPlaylist = playlist;
                            successIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(successIntent);
                        }

                        // Save the playlist if required
                        if (saveAfterExpanding) {
                            // Saving runs in the same worker call, so the status moves from
                            // EXPANDED to SAVING and then to SAVED or ERROR_SAVING, each with its
                            // own broadcast.
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        // Set error expanding status
                        setStatus(PlaylistStatus.ERROR_EXPANDING);

                        // Broadcast error
                        broadcastError(null, playlistId);
                    }
                } else {
                    // Set error expanding status
                    setStatus(PlaylistStatus.ERROR_EXPANDING);

                    // Broadcast error
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE_PLAYLIST.equals(action)) {
                // Set saving status
                setStatus(PlaylistStatus.SAVING);

                // Save the current playlist
                savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Returns null when loading is cancelled or fails, when the file is missing or unreadable, or
     * when it is older than maxAgeMillis; missing, unreadable and stale files each set a matching
     * status.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        // Stored in the field before loading so that a concurrent cancel can reach it.
        loader = new Playlist.PlaylistLoader();

        if (loader == null) {
            return null;
        }

        Playlist playlist = null;
        try {
            // The time is taken before load runs, so a slow read does not make the file look
            // older.
            long now = System.currentTimeMillis();
            loader.load(this, filename);
            if (!loader.isCancelled() && !loader.hasFailed()) {
                // Check if we should bother loading the playlist
                long age = now - loader.timestamp;
                // Because && binds tighter than ||, this reads as maxAge <= 0, or 0 <= age <=
                // maxAge. A file saved 3,600,000 ms ago passes the 86,400,000 ms default, and one
                // saved 90,000,000 ms ago is STALE. A timestamp ahead of the clock gives a
                // negative age, which is STALE unless maxAge <= 0.
                if (maxAgeMillis <= 0 || age >= 0 && age <= maxAgeMillis) {
                    playlist = loader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);

                    // AudioService is notified here, before onHandleIntent checks for cancellation
                    // or stores the playlist.
                    AudioService.onPlaylistLoaded(playlist);
                } else {
                    // Saved playlist is older than the maximum age
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }
            }
        } catch (FileNotFoundException fnfe) {
            // A missing file is kept apart from other I/O errors so receivers can tell NOT_FOUND
            // from ERROR_LOADING.
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException ioe) {
            ioe.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    /**
     * A null playlist, a null or empty filename, or an IOException each ends in ERROR_SAVING with
     * an error broadcast carrying the filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the loader field, so onDestroy and a cancel request see this saving loader;
            // onDestroy leaves it alone while the status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);

                // Broadcast message
                broadcastPlaylistSaved(filename);
                // Returns early so that success does not fall through to the error reporting
                // below.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    private void saveStatus(String key, PlaylistStatus value) {
        SharedPreferences prefs = getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                // commit() writes synchronously, so the status is stored before the worker moves
                // on and is visible to readStatus in other components.
                editor.commit();
            }
        }
    }

    /**
     * Every status change goes through here, which keeps the field and the stored preference
     * equal.
     */
    private void setStatus(PlaylistStatus value) {
        status = value;
        saveStatus(PREF_STATUS, status);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent successIntent = new Intent();
        successIntent.setAction(BROADCAST_ACTION_PLAYLIST_SAVED);
        successIntent.addCategory(Intent.CATEGORY_DEFAULT);
        successIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(successIntent);
    }

    /**
     * The status is always included; the filename and playlist id are added only when non-null, so
     * receivers must allow for either to be missing.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(BROADCAST_ACTION_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            errorIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(errorIntent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so a cancel can reach the loader
        // and expander while the worker is still inside onHandleIntent.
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
                stopSelf();
            }
        }
        // The cancel intent is still passed on and queued; onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }
}
