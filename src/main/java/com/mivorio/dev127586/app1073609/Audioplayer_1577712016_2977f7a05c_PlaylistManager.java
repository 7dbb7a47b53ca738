/*
 * Loads, expands and saves one shared playlist on the IntentService worker thread, one queued
 * intent at a time, and reports each outcome to the app through local broadcasts. The most
 * recently loaded or expanded playlist is kept in a static field, so an expand or save intent
 * works on whatever an earlier intent left there rather than on data carried in the intent. Each
 * step records its status both in an instance field and in SharedPreferences under "STATUS", so
 * other components can poll progress through readStatus and the is… helpers. A cancel intent is
 * acted on in onStartCommand on the main thread, which marks the current loader or expander so the
 * worker sees it when its job returns. AudioService is told about each loaded and each expanded
 * playlist.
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
public class Audioplayer_1577712016_2977f7a05c_PlaylistManager extends IntentService
{
    /**
     * Static so it outlives each service instance; expand and save read it, and
     * getPlaylist/setPlaylist expose it to the rest of the package.
     */
    private static volatile Playlist loadedPlaylist = null;

    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * runs on the worker thread; sendErrorBroadcast reads it, so setStatus must come before each
     * error broadcast.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Kept in fields, rather than locals, so cancellation from the main thread can reach the job
     * currently running on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set by a cancel intent and not cleared afterwards by this instance, so later load or expand
     * intents it handles also end as cancelled.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;

    public Audioplayer_1577712016_2977f7a05c_PlaylistManager()
    {
        super("Audioplayer_1577712016_2977f7a05c_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Created here so it exists before any onHandleIntent call; every result broadcast goes
        // through it and stays inside the app process.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // During a save the loader field holds the loader writing the file, and it is not marked
        // cancelled here; only a load in progress is.
        if (this.status != PlaylistStatus.SAVING) {
            if (this.loader != null && (this.loader.isPending() || this.loader.isRunning()))
                this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }

        if (this.expander != null && (this.expander.isRunning() || this.expander.isPending()))
            this.expander.cancel();

        super.onDestroy();
    }

    /**
     * Creates an intent that tells the service to load the playlist from the specified file and then broadcast
     * the result.
     *
     * @param context The context
     * @param filename The playlist filename
     * @return The created intent.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1577712016_2977f7a05c_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 disables the staleness check when loading.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                this.setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra the limit is one day: 24 × 60 × 60 × 1000 = 86,400,000 ms;
                // createLoadIntent always passes 0 instead.
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

                // A null or empty filename never reaches the loader and is reported as
                // ERROR_LOADING.
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

                    // Cancellation is checked after loadPlaylist returns, so a load that was
                    // cancelled reports CANCELLED_LOADING even when a playlist came back; the
                    // expander check also covers an expand cancelled earlier in this instance.
                    if (this.cancelled ||
                        (this.loader != null && this.loader.isCancelled()) ||
                        (this.expander != null && this.expander.isCancelled()))
                    {
                        this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                        this.sendErrorBroadcast(filename, null);
                    }
                    else if (playlist != null) {
                        if (playlist != null) {
                            // Create response broadcast intent
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // Stored before the broadcast goes out, so a receiver calling
                            // getPlaylist sees the new playlist.
                            loadedPlaylist = playlist;

                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    }
                    else {
                        // Create response broadcast intent
                        Intent broadcastIntent = new Intent();
                        // A null playlist means loadPlaylist set STALE, NOT_FOUND or
                        // ERROR_LOADING, or the loader failed without a new status so LOADING
                        // remains; the status name in the extra lets receivers tell these apart.
                        broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
                else {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                    this.sendErrorBroadcast(filename, null);
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                this.setStatus(PlaylistStatus.EXPANDING);
                // Expansion always starts from the shared playlist; if nothing has been loaded the
                // request fails with ERROR_EXPANDING and no playlist id.
                Playlist source = Audioplayer_1577712016_2977f7a05c_PlaylistManager.loadedPlaylist;
                if (source != null) {
                    String playlistId = source.id;
                    // Each missing id falls back to 0, which is not a valid resource id, so
                    // callers must supply all four array ids.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving needs both the flag and a non-empty filename; a null filename passes
                    // this test but savePlaylist then reports ERROR_SAVING.
                    boolean saveAfter = (!"".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist playlist;

                    // A cancel that arrived before this point ends the expand before any resources
                    // are read.
                    if (this.cancelled) {
                        playlist = null;
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.sendErrorBroadcast(null, source.id);
                        return;
                    }
                    else if (source != null) {
                        Resources res = this.getResources();
                        if (res != null) {
                            // Assigned before the arrays are read, so a cancel arriving during
                            // expand can reach it.
                            this.expander = new Playlist.PlaylistExpander(source.id, source.title);

                            if (this.expander != null) {
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] types = res.getStringArray(typesResId);

                                // The expander starts from the source's current arrays and then
                                // takes the arrays read from resources through expand.
                                this.expander.tracks = source.tracks;
                                this.expander.titles = source.titles;
                                this.expander.descriptions = source.descriptions;
                                this.expander.types = source.types;

                                // build produces a new Playlist; the cancel check below runs only
                                // after this returns.
                                playlist = this.expander.expand(files, titles, descriptions, types).build();
                            }
                            else
                                playlist = null;
                        }
                        else
                            playlist = null;
                    }
                    else
                        playlist = null;

                    // Cancellation during expand wins over a built playlist, which is then dropped
                    // without replacing the shared one.
                    if ((this.expander != null && this.expander.isCancelled())) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.sendErrorBroadcast(null, playlistId);
                    }
                    else if (playlist != null) {
                        this.setStatus(PlaylistStatus.EXPANDED);
                        // Receives the expanded playlist; loadedPlaylist is replaced only after
                        // this call.
                        AudioService.onPlaylistExpanded(playlist);
                        if (playlist != null) {
                            // Create response broadcast intent
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // Replaces the shared playlist, so a later save without expansion
                            // writes this expanded version.
                            loadedPlaylist = playlist;

                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }

                        // If we need to save the expanded playlist, we'll simply call savePlaylist() here to do so.
                        if (saveAfter) {
                            // Runs on the same worker thread after the expanded broadcast, so
                            // receivers get PLAYLIST_EXPANDED first and then PLAYLIST_SAVED or
                            // ERROR; status moves from EXPANDED to SAVING.
                            this.savePlaylist(playlist, filename);
                        }
                    }
                    else {
                        this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                        this.sendErrorBroadcast(null, playlistId);
                    }
                }
                else {
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.sendErrorBroadcast(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                this.setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);

                // Saves whatever the last load or expand stored; with nothing stored the result is
                // ERROR_SAVING.
                this.savePlaylist(loadedPlaylist, filename);
            }
            else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand()
            }
        }
    }

    /**
     * Every transition is both held in memory for broadcasts and persisted, so components that
     * only have a Context can read it.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        writeStatus("STATUS", status);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // Does not actually set status, since that will be done in onHandleIntent()
                this.cancelled = true;
                if (this.loader != null)
                    this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                if (this.expander != null)
                    this.expander.cancel();
                this.stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Returns the playlist only when the loader finished without cancellation or failure and the
     * file is fresh enough; otherwise returns null with the status already set.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;

        this.loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before loading, so the time spent loading does not count toward the age.
                long now = System.currentTimeMillis();
                this.loader.load(this, filename);
                if (!this.loader.isCancelled() && !this.loader.hasFailed()) {
                    long age = (now - this.loader.timestamp);
                    // With a limit of 86,400,000 and a timestamp 90,000,000 ms before now, age
                    // exceeds the limit and the result is STALE; a timestamp in the future gives a
                    // negative age and also counts as stale, while a limit of 0 skips the test.
                    if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs))
                        this.setStatus(PlaylistStatus.STALE);
                    else {
                        playlist = this.loader.getPlaylist(this);
                        this.setStatus(PlaylistStatus.FRESH);
                        // AudioService hears of the playlist here, before onHandleIntent checks
                        // for cancellation and before the shared field is set.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            }
            catch (FileNotFoundException notFound) {
                this.setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException error) {
                error.printStackTrace();
                this.setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Null playlist, null filename and empty filename all end in ERROR_SAVING without touching
     * storage.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            this.setStatus(PlaylistStatus.ERROR_SAVING);
            this.sendErrorBroadcast(filename, null);
        }
        else {
            this.setStatus(PlaylistStatus.SAVING);
            // Kept in the loader field, so a cancel intent marks this saving loader CANCELLED too,
            // while onDestroy leaves it alone as long as status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null)
                return;

            try {
                loader.save(this, filename);
                this.setStatus(PlaylistStatus.SAVED);
                this.sendSavedBroadcast(filename);
            } catch (IOException err) {
                err.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                this.sendErrorBroadcast(filename, null);
            }
        }

    }
    private void sendSavedBroadcast(String filename) {
        // Create response broadcast intent
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * All failures share one action; the status extra says which failure it was, and filename and
     * playlist id are added only when known.
     */
    private void sendErrorBroadcast(String filename, String playlistId) {
        // Create response broadcast intent
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());

        if (filename != null)
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);

        if (playlistId != null)
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);

        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * commit writes synchronously, which is acceptable here because it runs on the worker thread,
     * and the value is stored before the following broadcast is sent.
     */
    private void writeStatus(String key, PlaylistStatus value) {
        SharedPreferences settings = this.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when nothing has been stored. valueOf throws IllegalArgumentException if the
     * stored text is not a PlaylistStatus name.
     */
    static PlaylistStatus readStatus(ContextWrapper wrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = wrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // A key that was never written yields UNKNOWN without calling valueOf.
        if (settings != null && settings.contains("STATUS")) {
            status = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    /**
     * These helpers read the persisted value, not the instance field, so any ContextWrapper in the
     * app can ask without a reference to the service.
     */
    static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
        PlaylistStatus status = readStatus(wrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper wrapper) {
        PlaylistStatus status = readStatus(wrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper wrapper) {
        return readStatus(wrapper) == PlaylistStatus.EXPANDING;
    }

    static Playlist getPlaylist() {
        return loadedPlaylist;
    }

    /**
     * Lets other code replace the playlist that later expand and save intents will use.
     */
    static void setPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    public static String getPrefix() {
        return PREFIX;
    }

    /**
     * Intent actions are built from PREFIX, while the extras use a separate fixed prefix;
     * PREFS_NAME names the preferences file holding the status.
     */
    private final static String PREFIX = "com.mivorio.dev127586.app1073609.Audioplayer_1577712016_2977f7a05c.PlaylistManager.";
    private final static String PREFS_NAME = "com.mivorio.dev127586.app1073609.Audioplayer_1577712016_2977f7a05c.PlaylistManager";

    /**
     * The first four are actions sent to the service; the rest are actions of the broadcasts it
     * sends back.
     */
    private final static String ACTION_LOAD = PREFIX + "action.LOAD";
    private final static String ACTION_CANCEL = PREFIX + "action.CANCEL";
    private final static String ACTION_EXPAND = PREFIX + "action.EXPAND";
    private final static String ACTION_SAVE = PREFIX + "action.SAVE";
    private final static String ACTION_ERROR = PREFIX + "broadcast.ERROR";
    private final static String ACTION_PLAYLIST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";
    private final static String ACTION_PLAYLIST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private final static String ACTION_PLAYLIST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private final static String ACTION_PLAYLIST_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";

    private final static String EXTRA_FILENAME = "com.mivorio.dev127586.app1073609.PlaylistManager.extra.FILENAME";
    private final static String EXTRA_PLAYLIST_ID = "com.mivorio.dev127586.app1073609.PlaylistManager.extra.PLAYLIST_ID";
    private final static String EXTRA_FILES_RES_ID = "com.mivorio.dev127586.app1073609.PlaylistManager.extra.FILES_RES_ID";
    private final static String EXTRA_TITLES_RES_ID = "com.mivorio.dev127586.app1073609.PlaylistManager.extra.TITLES_RES_ID";
    private final static String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev127586.app1073609.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private final static String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev127586.app1073609.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private final static String EXTRA_STATUS = "com.mivorio.dev127586.app1073609.PlaylistManager.extra.STATUS";
    private final static String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev127586.app1073609.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private final static String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev127586.app1073609.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
}
