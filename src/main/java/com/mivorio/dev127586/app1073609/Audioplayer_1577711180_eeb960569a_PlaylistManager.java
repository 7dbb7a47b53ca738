/*
 * Runs playlist jobs one at a time on an IntentService worker thread, each chosen by the intent's
 * action: load a playlist file, expand the current playlist with tracks from string-array
 * resources, or save it. Every step records a PlaylistStatus both in a volatile field and in
 * private SharedPreferences, so the static query helpers can report progress without a service
 * instance. Outcomes go out as local broadcasts carrying the status name, the filename or the
 * playlist id. A loaded or expanded playlist is kept in a static field shared across the process,
 * and AudioService is handed it before that field changes. Cancel intents are handled in
 * onStartCommand, which flags the running loader or expander.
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

public class Audioplayer_1577711180_eeb960569a_PlaylistManager extends IntentService {

    private static final String ACTION_EXPAND = getPrefix() + "action.EXPAND";
    /**
     * Spelled out in full, yet equal to getPrefix() + "action.LOAD", so every action and broadcast
     * name shares one prefix.
     */
    private static final String ACTION_LOAD = "com.mivorio.dev127586.app1073609.Audioplayer_1577711180_eeb960569a.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE = getPrefix() + "action.SAVE";
    private static final String ACTION_CANCEL = getPrefix() + "action.CANCEL";

    private static final String BROADCAST_ERROR = getPrefix() + "broadcast.ERROR";
    private static final String BROADCAST_PLAYLIST_SAVED = getPrefix() + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_LOADED = getPrefix() + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = getPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = getPrefix() + "broadcast.PLAYLIST_EXPANDED";

    /**
     * Extra keys use a shorter prefix without the class segment; senders and receivers must use
     * exactly these strings.
     */
    private static final String EXTRA_FILENAME = "com.mivorio.dev127586.app1073609.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_STATUS = "com.mivorio.dev127586.app1073609.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev127586.app1073609.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * Maximum playlist age in milliseconds; a value of 0 or less turns the staleness check in
     * loadPlaylist off.
     */
    private static final String EXTRA_MAX_AGE_MS = "com.mivorio.dev127586.app1073609.PlaylistManager.extra.MAX_AGE_MILLISECS";

    private static final String PREFS_NAME = "com.mivorio.dev127586.app1073609.Audioplayer_1577711180_eeb960569a.PlaylistManager";
    /**
     * Key under which setStatus stores the status name in the PREFS_NAME preferences file.
     */
    private static final String PREF_STATUS = "STATUS";

    /**
     * Resource ids of four string arrays read only by the expand action; each defaults to 0 when
     * absent.
     */
    private String EXTRA_FILES_RES_ID = "com.mivorio.dev127586.app1073609.PlaylistManager.extra.FILES_RES_ID";
    private String EXTRA_TITLES_RES_ID = "com.mivorio.dev127586.app1073609.PlaylistManager.extra.TITLES_RES_ID";
    private String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev127586.app1073609.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev127586.app1073609.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev127586.app1073609.PlaylistManager.extra.SAVE_AFTER_EXPANDING";



    /**
     * Static so the playlist outlives the service instance, which IntentService stops once its
     * queue is empty; shared through getCurrentPlaylist and setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager broadcastManager;
    /**
     * These fields are volatile because onStartCommand and onDestroy write them on the main thread
     * while onHandleIntent reads them on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile boolean cancelled;

    public Audioplayer_1577711180_eeb960569a_PlaylistManager() {
        super("Audioplayer_1577711180_eeb960569a_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
    // Broadcasts stay inside the app process; the manager must exist before any job runs, hence
    // onCreate.
    broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Default age is 24 * 60 * 60 * 1000 = 86,400,000 ms, one day.
                long maxAgeMs = intent.getLongExtra(EXTRA_MAX_AGE_MS, 24 * 60 * 60 * 1000);
                // A missing or empty filename fails at once with ERROR_LOADING, and the error
                // broadcast carries no filename when it is null.
                if ((filename == null) || ("".equals(filename))) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    sendErrorBroadcast(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAgeMs);
                    // Cancellation wins over any result, even a loaded playlist, though
                    // loadPlaylist may already have passed that playlist to AudioService.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        sendErrorBroadcast(filename, null);
                    } else if (playlist == null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    } else {
                        sendPlaylistLoadedBroadcast(playlist, filename);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Snapshot of the shared playlist, so a concurrent setCurrentPlaylist does not
                // change the source mid-expansion.
                final Playlist oldPlaylist = currentPlaylist;
                Playlist newPlaylist = null;
                String playlistId = null;
                if (oldPlaylist != null) {
                    playlistId = oldPlaylist.id;
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename still passes the first test, since "".equals(null) is false;
                    // the later savePlaylist call then reports ERROR_SAVING.
                    boolean saveAfterExpanding = ((!"".equals(filename)) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendErrorBroadcast(null, oldPlaylist.id);
                        return;
                    } else if (oldPlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // Stored in the field before expanding so that onStartCommand and
                            // onDestroy can cancel it while expand runs.
                            expander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.title);
                            if (expander != null) {
                                // All four ids must name real array resources; getStringArray
                                // throws Resources.NotFoundException for an id of 0 or an unknown
                                // id.
                                String[] filesArray = resources.getStringArray(filesResId);
                                String[] titlesArray = resources.getStringArray(titlesResId);
                                String[] descriptionsArray = resources.getStringArray(descriptionsResId);
                                String[] trackTypesArray = resources.getStringArray(trackTypesResId);

                                // Id and title go to the constructor, while these four metadata
                                // fields are copied by hand from the old playlist.
                                expander.author = oldPlaylist.author;
                                expander.genre = oldPlaylist.genre;
                                expander.album = oldPlaylist.album;
                                expander.image = oldPlaylist.image;

                                newPlaylist = expander.expand(filesArray, titlesArray,
                                        descriptionsArray, trackTypesArray).build();
                            }
                        }
                    }

                    // The expander's own flag is checked, so a cancel arriving during expand
                    // discards the result even if build returned a playlist.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendErrorBroadcast(null, playlistId);
                    } else if (newPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is given the new playlist before
                        // sendPlaylistExpandedBroadcast replaces currentPlaylist.
                        AudioService.onPlaylistExpanded(newPlaylist);
                        sendPlaylistExpandedBroadcast(newPlaylist);
                        // The new playlist, not the old one, is saved, so the status moves from
                        // EXPANDED on to SAVING and then SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(newPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        sendErrorBroadcast(null, playlistId);
                    }
                } else {
                    // No current playlist exists to expand, so playlistId is still null and the
                    // error broadcast carries neither filename nor id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendErrorBroadcast(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever playlist is shared at the time this intent reaches the front of
                // the queue; a null one yields ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // Runs on the main thread before the intent is queued, so a cancel reaches a job that is
        // already running on the worker thread.
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    // Setting the state makes the loader's isCancelled true, which both
                    // onHandleIntent and loadPlaylist check after load returns.
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        // The cancel intent is still queued; onHandleIntent meets it later and does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Returns null unless the file loads fully and is fresh; the reason is left in status.
     */
    private Playlist loadPlaylist(final String filename, long maxAgeMilliSecs) {
        Playlist playlist = null;
        long now;
        long diff;

        // Kept in the field so a cancel can reach it during load; savePlaylist later replaces it.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before load, so a slow read does not itself make the file look
                // older.
                now = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    diff = now - loader.timestamp;
                    // With the default age of 86,400,000 ms and a timestamp 100,000,000 ms before
                    // now, diff exceeds the limit and the status is STALE; a timestamp in the
                    // future gives a negative diff and is also stale.
                    if ((maxAgeMilliSecs > 0) && (diff < 0 || diff > maxAgeMilliSecs)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService receives the playlist before sendPlaylistLoadedBroadcast
                        // makes it the shared one.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (final FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (final IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Validates its inputs, then writes the playlist through a loader built around it, ending in
     * SAVED or ERROR_SAVING with a matching broadcast.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {

        if ((playlist == null) || (filename == null) || ("".equals(filename))) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            sendErrorBroadcast(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    sendSavedBroadcast(filename);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    sendErrorBroadcast(filename, null);
                }
            }
        }
    }

    /**
     * Receivers learn the failure kind only from the status name; filename and playlist id are
     * added only when known.
     */
    private void sendErrorBroadcast(final String filename, final String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void sendPlaylistLoadedBroadcast(final Playlist playlist, final String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The shared playlist is set before the broadcast goes out so that receivers calling
        // getCurrentPlaylist see the new one.
        currentPlaylist = playlist;
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void sendPlaylistExpandedBroadcast(final Playlist playlist) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Swaps the shared playlist only after the expand action has already handed it to
        // AudioService.
        currentPlaylist = playlist;
        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void sendSavedBroadcast(final String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void saveStatusPref(final String key, final PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(
                PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so a readStatus call made right after this returns
                // sees the new status.
                editor.commit();
            }
        }
    }

    /**
     * Each status change is persisted at once, because status readers in other components go
     * through SharedPreferences, not this field.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        saveStatusPref(PREF_STATUS, this.status);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(final Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Gives UNKNOWN when no status was ever stored; otherwise it maps the stored name back to a
     * constant.
     */
    static PlaylistStatus readStatus(final ContextWrapper context) {
        PlaylistStatus value = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(
                PREFS_NAME, MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREF_STATUS)) {
            value = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return value;
    }

    public static String getPrefix() {
        return "com.mivorio.dev127586.app1073609.Audioplayer_1577711180_eeb960569a.PlaylistManager.";
    }

    /**
     * Max age 0 turns staleness off, so a file of any age loads.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1577711180_eeb960569a_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(Audioplayer_1577711180_eeb960569a_PlaylistManager.EXTRA_MAX_AGE_MS, 0L);
        return intent;
    }

    /**
     * These queries read only the persisted status, so they work whether or not the service is
     * running.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onDestroy() {
        // stop loading and expanding
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isPending() || loader.isRunning())) {
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }
}
