/*
 * An IntentService that loads, expands and saves a playlist on its worker thread, keeps the result
 * in a static field shared across the process, and reports each outcome both as a status saved to
 * SharedPreferences and as a local broadcast. onHandleIntent dispatches on the intent action. Load
 * reads a file through a PlaylistLoader, expand rebuilds the current playlist from four
 * string-array resources through a PlaylistExpander, and save writes the current playlist to a
 * file. Cancel requests are caught in onStartCommand on the main thread, before the intent is
 * queued, so they can reach a loader or expander that is already running. Static helpers read the
 * saved status back, so other components can ask whether work is in progress without holding a
 * service instance.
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

/**
 * The status and the worker objects belong to the service instance, but currentPlaylist is static,
 * so a loaded or expanded playlist stays reachable after this instance is destroyed.
 */
public class Audioplayer_1577710577_dd0c57d073_PlaylistManager extends IntentService {
    /**
     * The current playlist.
     */
	private static Playlist currentPlaylist;

    /**
     * The broadcast manager.
     */
    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    /**
     * Loads and saves the playlist file.
     */
    private volatile Playlist.PlaylistLoader loader;

    /**
     * The playlist expander.
     */
    private volatile Playlist.PlaylistExpander expander;

    /**
     * The status of the playlist manager.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Indicates whether cancellation has been requested during loading or expanding.
     */
    private volatile boolean cancelled;

    /**
     * Shared preferences.
     */
    private static final String SHARED_PREFS =
            "com.mivorio.dev127586.app1073609.Audioplayer_1577710577_dd0c57d073.PlaylistManager";

    /**
     * Shared preference name for storing status.
     */
    private static final String STATUS = "STATUS";

    /**
     * Action names and broadcast names both start with this prefix, which getActionPrefix exposes,
     * while extra keys use the shorter EXTRA_PREFIX and so do not share it.
     */
    private static final String ACTION_PREFIX =
            "com.mivorio.dev127586.app1073609.Audioplayer_1577710577_dd0c57d073.PlaylistManager.";

    /**
     * Prefix of the extra keys.
     */
    private static final String EXTRA_PREFIX = "com.mivorio.dev127586.app1073609.PlaylistManager.";

    /**
     * Action for loading a playlist.
     */
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";

    /**
     * Action for expanding a playlist.
     */
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";

    /**
     * Action for saving a playlist.
     */
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

    /**
     * Action for cancelling loading or expanding a playlist.
     */
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    /**
     * Broadcast for playlist load success.
     */
    private static final String BROADCAST_PLAYLIST_LOADED =
            ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";

    /**
     * Broadcast for playlist load failure.
     */
    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
            ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";

    /**
     * Broadcast for playlist expansion success.
     */
    private static final String BROADCAST_PLAYLIST_EXPANDED =
            ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";

    /**
     * Broadcast for playlist save.
     */
    private static final String BROADCAST_PLAYLIST_SAVED =
            ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

    /**
     * Broadcast for any error whilst loading, expanding or saving.
     */
    private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

    /**
     * Extra key for filename.
     */
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";

    /**
     * Extra key for playlist ID.
     */
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";

    /**
     * Extra key for status.
     */
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";

    /**
     * Extra key for max playlist age in milliseconds.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX +
            "extra.MAX_AGE_MILLISECS";

    /**
     * Extra key for files resource ID.
     */
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";

    /**
     * Extra key for titles resource ID.
     */
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";

    /**
     * Extra key for descriptions resource ID.
     */
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX +
            "extra.DESCRIPTIONS_RES_ID";

    /**
     * Extra key for track types resource ID.
     */
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX +
            "extra.TRACK_TYPES_RES_ID";

    /**
     * Extra key for save after expanding.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX +
            "extra.SAVE_AFTER_EXPANDING";

    /**
     * Creates an {@link android.content.Intent} for loading a playlist.
     * @param context the current application context.
     * @param filename the name of the playlist file.
     * @return the intent created.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        // The intent names this class as its component, so it can be passed to startService. It
        // carries no resource-id extras and can only trigger a load.
        Intent intent = new Intent(ACTION_LOAD, null, context,
            Audioplayer_1577710577_dd0c57d073_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A maximum age of 0 switches off the staleness check in loadPlaylist. Without this extra,
        // onHandleIntent would fall back to one day.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    /**
     * Default constructor.
     */
    public Audioplayer_1577710577_dd0c57d073_PlaylistManager() {
        // The name passed to the superclass is used for the IntentService worker thread.
        super("Audioplayer_1577710577_dd0c57d073_PlaylistManager");
    }
    
    /**
     * Receivers can use this prefix to build the broadcast action names they filter on.
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Returns null when the playlist is stale, missing, unreadable, or when the loader reports
     * cancelled or failed. In the last two cases no status is set here, so the status stays
     * LOADING as the caller left it.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
        Playlist playlist = null;
        // The loader is kept in a field rather than a local so that onStartCommand and onDestroy
        // can cancel it while load is still running.
        this.loader = new Playlist.PlaylistLoader();

        if (this.loader != null) {
            try {
                // The time is taken before loading, so the age is measured from when the request
                // started rather than from when reading finished.
                long now = System.currentTimeMillis();

                this.loader.load(this, filename);

                if (!this.loader.isCancelled()) {
                    if (!this.loader.hasFailed()) {

                        // a non-positive maximum age means the playlist never goes stale
                        long age = now - this.loader.timestamp;
                        // Example: with a maximum age of 86400000 and a stored timestamp two days
                        // old, age is 172800000, which is more than the maximum, so the status
                        // becomes STALE and null is returned. A timestamp in the future gives a
                        // negative age and is also treated as stale.
                        if ((maxAgeMillis > 0) && ((age < 0) || (age > maxAgeMillis))) {
                            this.setStatus(PlaylistStatus.STALE);
                            return playlist;
                        }

                        playlist = loader.getPlaylist(this);
                        this.setStatus(PlaylistStatus.FRESH);
                        // AudioService receives the playlist before onHandleIntent stores it in
                        // currentPlaylist and sends the loaded broadcast.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException e) {
                // This catch must come before the IOException one, because FileNotFoundException
                // is a subclass of IOException and would otherwise be reported as ERROR_LOADING.
                this.setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                this.setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * On success the status becomes SAVED and a saved broadcast goes out. A null playlist, a null
     * or empty filename, or an IOException all fall through to ERROR_SAVING and an error
     * broadcast.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            this.setStatus(PlaylistStatus.SAVING);
            // Saving replaces the loader field. onDestroy checks for the SAVING status, so a save
            // that is running is not marked cancelled.
            loader = new Playlist.PlaylistLoader(playlist);

            if (loader != null) {
                try {
                    loader.save(this, filename);
                    this.setStatus(PlaylistStatus.SAVED);
                    this.broadcastPlaylistSaved(filename);
                    // Returning here keeps a successful save from falling through to the error
                    // status and error broadcast below.
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        this.setStatus(PlaylistStatus.ERROR_SAVING);
        this.broadcastError(filename, null);
    }

    /**
     * Every status change goes through here, so the volatile in-memory copy used in broadcasts and
     * the copy read by readStatus stay in step.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        this.saveStatus(STATUS, status);
    }

    private void saveStatus(final String key, PlaylistStatus status) {
        SharedPreferences prefs =
                this.getSharedPreferences(SHARED_PREFS, Context.MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // The enum constant's name is stored and readStatus parses it back with valueOf. A
                // stored name that no longer matches a constant would make valueOf throw
                // IllegalArgumentException.
                editor.putString(key, status.name());
                // commit writes synchronously, which is acceptable on the worker thread, and the
                // new status is visible to readStatus callers as soon as it returns.
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet, for example before the service has handled
     * its first intent.
     */
    static PlaylistStatus readStatus(final ContextWrapper wrapper) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = wrapper.getSharedPreferences(SHARED_PREFS, Context.MODE_PRIVATE);

        if (prefs != null) {
            if (prefs.contains(STATUS)) {
                playlistStatus =
                        PlaylistStatus.valueOf(prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }

        return playlistStatus;
    }

    /**
     * Relies on broadcastManager having been set in onCreate.
     */
    private void broadcastPlaylistSaved(final String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Every caller sets the status first, so the status name added here tells receivers which
     * failure or cancellation happened. The filename and the playlist id are added only when they
     * are non-null.
     */
    private void broadcastError(final String filename, final String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, this.status.name());

        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }

        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Indicates whether the stored status shows a playlist being expanded.
     * @param wrapper a context wrapper.
     * @return true for yes, false for no.
     */
    static boolean isExpanding(final ContextWrapper wrapper) {
        // Reads the saved status rather than the instance field, so it works from any component
        // that has a context.
        PlaylistStatus status = Audioplayer_1577710577_dd0c57d073_PlaylistManager.readStatus(wrapper);
        return status == PlaylistStatus.EXPANDING;
    }

    /**
     * Indicates whether the stored status shows a playlist being loaded or expanded.
     * @param wrapper a context wrapper.
     * @return true for yes, false for no.
     */
    static boolean isLoading(final ContextWrapper wrapper) {
        PlaylistStatus status = Audioplayer_1577710577_dd0c57d073_PlaylistManager.readStatus(wrapper);
        // EXPANDING counts as loading, so callers waiting for a load also wait while an expansion
        // runs.
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    /**
     * Indicates whether the stored status shows a playlist being saved or expanded.
     * @param wrapper a context wrapper.
     * @return true for yes, false for no.
     */
    static boolean isSaving(final ContextWrapper wrapper) {
        PlaylistStatus status = Audioplayer_1577710577_dd0c57d073_PlaylistManager.readStatus(wrapper);
        // EXPANDING also counts as saving, because an expansion may finish by saving the expanded
        // playlist.
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    /**
     * Obtains the current playlist.
     * @return the current playlist instance.
     */
    static Playlist getCurrentPlaylist() {
        return Audioplayer_1577710577_dd0c57d073_PlaylistManager.currentPlaylist;
    }
    
    /**
     * Only replaces the shared playlist. No status is changed and no broadcast is sent.
     */
    static void setCurrentPlaylist(Playlist playlist) {
    	Audioplayer_1577710577_dd0c57d073_PlaylistManager.currentPlaylist = playlist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // IntentService calls onCreate before any intent is handled, so the manager is ready
        // before the first broadcast.
        this.broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // The loader state is set directly to CANCELLED, and only when no save is running, so a
        // save in progress is left to finish.
        if ((this.status != PlaylistStatus.SAVING) && (this.loader != null) &&
            (this.loader.isPending() || this.loader.isRunning())) {
            this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }

        // An expansion that is pending or running is cancelled so the worker does not go on
        // building a playlist for a destroyed service.
        if ((this.expander != null) && (this.expander.isPending() || this.expander.isRunning())) {
            this.expander.cancel();
        }

        super.onDestroy();
    }

    /**
     * Runs on the single worker thread, one queued intent at a time, so load, expand and save
     * never overlap inside one instance.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                // LOADING is saved before any work starts, so isLoading returns true for the whole
                // load.
                this.setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // defaults to one day
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

                // A null or empty filename is reported as ERROR_LOADING without touching a loader.
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = this.loadPlaylist(filename, maxAgeMillis);

                    // The load counts as cancelled if any one of three signals is set: the
                    // service-wide flag, the loader's own state, or the state of an expander left
                    // from an earlier expand.
                    if (!this.cancelled && (this.loader == null || !this.loader.isCancelled())
                            && (this.expander == null || !this.expander.isCancelled())) {
                        if (playlist != null) {
                            Intent loadedIntent = new Intent();
                            loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is replaced only after a successful, uncancelled
                            // load. Any other outcome leaves the previous playlist in place.
                            Audioplayer_1577710577_dd0c57d073_PlaylistManager.currentPlaylist = playlist;
                            loadedIntent.putExtra(EXTRA_FILENAME, filename);
                            loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(loadedIntent);
                        } else {
                            Intent notLoadedIntent = new Intent();
                            notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status lets receivers tell STALE, NOT_FOUND and ERROR_LOADING
                            // apart.
                            notLoadedIntent.putExtra(EXTRA_STATUS, this.status.name());
                            notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(notLoadedIntent);
                        }
                    } else {
                        this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                        this.broadcastError(filename, null);
                    }
                } else {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                    this.broadcastError(filename, null);
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                this.setStatus(PlaylistStatus.EXPANDING);
                // Expansion always works on whatever playlist was last loaded, expanded or set
                // through setCurrentPlaylist.
                Playlist source = Audioplayer_1577710577_dd0c57d073_PlaylistManager.currentPlaylist;

                if (source != null) {
                    String playlistId = source.id;
                    // All four resource ids must be supplied. A missing extra reads as 0, which is
                    // not a valid resource id.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename turns off saving. A null filename passes this test, after
                    // which savePlaylist rejects it and reports ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename)
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    Playlist expanded = null;

                    // Checking the flag before building an expander avoids reading resources for a
                    // request that has already been cancelled.
                    if (this.cancelled) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, source.id);
                        return;
                    } else {
                        Resources resources = this.getResources();

                        if (resources != null) {
                            // Stored in the field so that onStartCommand and onDestroy can cancel
                            // it while expand is running.
                            this.expander = new Playlist.PlaylistExpander(source.id, source.title);

                            if (this.expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);

                                // The constructor takes only the id and title, so the remaining
                                // metadata is copied from the source playlist here.
                                Playlist.PlaylistExpander playlistExpander = this.expander;
                                playlistExpander.description = source.description;
                                playlistExpander.image = source.image;
                                playlistExpander.author = source.author;
                                playlistExpander.shuffleMode = source.shuffleMode;
                                expanded = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // Checked after expanding, so a cancel that arrives during expansion discards
                    // the result even when build returned a playlist.
                    if (this.expander != null && this.expander.isCancelled()) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, playlistId);
                        return;
                    }

                    if (expanded != null) {
                        this.setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the expanded playlist, before currentPlaylist is
                        // replaced with it.
                        AudioService.onPlaylistExpanded(expanded);

                        Intent expandedIntent = new Intent();
                        expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The broadcast carries only the playlist id. Receivers are expected to
                        // fetch the playlist itself through getCurrentPlaylist.
                        Audioplayer_1577710577_dd0c57d073_PlaylistManager.currentPlaylist = expanded;
                        expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                        broadcastManager.sendBroadcast(expandedIntent);

                        if (saveAfterExpanding) {
                            // Saving runs after the expanded broadcast, so receivers first get
                            // EXPANDED and then either SAVED or an error. The status moves from
                            // EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                            this.savePlaylist(expanded, filename);
                        }
                    } else {
                        this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                        this.broadcastError(null, playlistId);
                    }
                } else {
                    // With no current playlist there is nothing to expand, so the error broadcast
                    // carries neither a filename nor an id.
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                // Writes currentPlaylist as it stands. If it is null, savePlaylist reports
                // ERROR_SAVING.
                this.setStatus(PlaylistStatus.SAVING);
                this.savePlaylist(Audioplayer_1577710577_dd0c57d073_PlaylistManager.currentPlaylist,
                        intent.getStringExtra(EXTRA_FILENAME));
            }
            else if (ACTION_CANCEL.equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if (intent != null) {
            String action = intent.getAction();

            if (ACTION_CANCEL.equals(action)) {
                // The flag is volatile so the worker thread sees it at its next check in
                // onHandleIntent.
                this.cancelled = true;

                if (this.loader != null) {
                    this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }

                if (this.expander != null) {
                    this.expander.cancel();
                }

                // Asks the system to stop the service, after which onDestroy also cancels any
                // loader or expander that is still active.
                this.stopSelf();
            }
        }

        // The superclass still queues the intent, and a cancel action then reaches onHandleIntent,
        // which does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }
    
}
