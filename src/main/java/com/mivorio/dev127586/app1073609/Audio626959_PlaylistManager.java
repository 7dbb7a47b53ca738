/*
 * Runs playlist work on the IntentService's worker thread: loading a playlist file, expanding the
 * current playlist from string-array resources, and saving a playlist to a file. Results go out as
 * local broadcasts, and each step is recorded by setStatus both in memory and in
 * SharedPreferences, so other components can query it through readStatus and the is* helpers. Load
 * and save go through a Playlist.PlaylistLoader and expansion through a Playlist.PlaylistExpander,
 * each kept in a field so cancellation can reach it. The static currentPlaylist is the state
 * shared by all steps: the loaded and expanded broadcasts set it, and EXPAND and SAVE read it, so
 * one of those or setCurrentPlaylist must run before either. CANCEL is acted on in onStartCommand
 * rather than in the queue.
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

public class Audio626959_PlaylistManager extends IntentService
{
    // actions that this service responds to (input)
    private static final String ACTION_PREFIX = "com.mivorio.dev127586.app1073609.Audio626959.PlaylistManager.";
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    // broadcasts that this service sends within the application (output)
    private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    /**
     * Sent when a load ends without being cancelled but yields no playlist, with the reason in
     * EXTRA_STATUS; empty filenames, cancellations and expand or save failures go out as
     * BROADCAST_ERROR instead.
     */
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

    // Parameters to actions considered by the service
    private static final String EXTRA_PREFIX = "com.mivorio.dev127586.app1073609.PlaylistManager.";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
    /**
     * Zero or less turns off the age check in loadPlaylist; when the extra is absent the default
     * is one day, 24*60*60*1000 = 86,400,000 ms.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

    /**
     * Written on the worker thread and read on the main thread by onStartCommand and onDestroy. It
     * also holds the loader used for saving, not only for loading.
     */
    private volatile Playlist.PlaylistLoader loader;

    /**
     * Stays assigned after an expansion ends, so a later LOAD's cancellation check also looks at
     * this expander's state.
     */
    private volatile Playlist.PlaylistExpander expander;

    /**
     * In-memory copy of the last value given to setStatus; broadcasts read it for EXTRA_STATUS and
     * onDestroy reads it to tell whether a save is running.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public static String getActionPrefix()
    {
        return ACTION_PREFIX;
    }

    public Audio626959_PlaylistManager()
    {
        super("Audio626959_PlaylistManager");
    }

    /**
     * Puts a max age of 0, so a load started by this intent accepts a file of any age.
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        Intent action = new Intent(ACTION_LOAD, null, context, Audio626959_PlaylistManager.class);
        action.putExtra(EXTRA_FILENAME, filename);
        action.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return action;
    }

    /**
     * Set in onCreate, which runs before any intent is handled, so every broadcast method can use
     * it.
     */
    private LocalBroadcastManager broadcastManager;

    private static final String PLAYLIST_MANAGER_PREFS_NAME = "com.mivorio.dev127586.app1073609.Audio626959.PlaylistManager";
    private static final String PLAYLIST_MANAGER_STATUS_KEY = "STATUS";

    // shared across instances of this service
    private static Playlist currentPlaylist;
    /**
     * Set only by a CANCEL intent and never cleared, so for the rest of this instance's life every
     * later LOAD or EXPAND it handles reports as cancelled.
     */
    private volatile boolean cancelled;

    @Override
    public void onCreate()
    {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // A loader that is writing a save is left alone here; only a pending or running load is
        // marked cancelled.
        if ( status != PlaylistStatus.SAVING )
        {
            // stop the loader unless a save is in progress
            if ( loader != null && (loader.isPending() || loader.isRunning()) )
            {
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }

        // Any pending or running expansion is cancelled, whatever the status.
        if ( expander != null && (expander.isPending() || expander.isRunning()) )
        {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // onStartCommand runs on the main thread as each start arrives, while onHandleIntent takes
        // queued intents one at a time. Handling CANCEL here lets it reach work that is already
        // running instead of waiting behind it.
        if ( intent != null && ACTION_CANCEL.equals(intent.getAction()) )
        {
            cancelled = true;

            if ( loader != null )
            {
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
            if ( expander != null )
            {
                expander.cancel();
            }

            // Stopping the service leads to onDestroy, which also cancels a running loader or
            // expander.
            stopSelf();
        }

        // The CANCEL intent is still handed to super, so it is queued as well; onHandleIntent then
        // does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if ( intent != null )
        {
            final String action = intent.getAction();
            // run in service to load playlist
            if ( ACTION_LOAD.equals(action) )
            {
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);

                Playlist playlist = null;
                // A null or empty name fails at once with ERROR_LOADING; with a null name the
                // error broadcast carries no filename extra.
                if ( filename == null || "".equals(filename) )
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                else
                {
                    playlist = loadPlaylist(filename, maxAgeMilliseconds);

                    // Cancellation is checked only after loadPlaylist returns, and any of the
                    // three flags is enough. An expander left over from an earlier EXPAND counts
                    // too.
                    if ( cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()) )
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else
                    {
                        // A null playlist means the file was stale, missing, unreadable or the
                        // loader failed. The status broadcast with it tells which, and it stays
                        // LOADING when the loader failed without an exception.
                        if ( playlist != null )
                        {
                            broadcastPlaylistLoaded(filename, playlist);
                        }
                        else
                        {
                            broadcastPlaylistNotLoaded(filename);
                        }
                    }
                }

            }
            // run in service to expand a pre-defined playlist
            else if ( ACTION_EXPAND.equals(action) )
            {
                setStatus(PlaylistStatus.EXPANDING);

                // Takes a copy of the static field once, so the whole expansion uses one playlist
                // even if another caller replaces currentPlaylist meanwhile.
                final Playlist predefinedPlaylist = currentPlaylist;
                String predefinedPlaylistId = null;
                Playlist expandedPlaylist = null;
                int filesResId = 0;
                int titlesResId = 0;
                int descriptionsResId = 0;
                int trackTypesResId = 0;
                String filename = null;
                boolean saveAfterExpanding = false;

                if ( predefinedPlaylist != null )
                {
                    predefinedPlaylistId = predefinedPlaylist.id;

                    // All four resource ids must be supplied. A missing extra gives 0, which is
                    // not a valid resource id, so getStringArray below would throw.
                    filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test, since "".equals(null) is false. With the
                    // flag set, savePlaylist then rejects the null name and reports ERROR_SAVING.
                    saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // Checked before any resources are read, so a CANCEL that came in earlier
                    // skips the expansion.
                    if ( cancelled )
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, predefinedPlaylist.id);
                        return;
                    }

                    else if ( predefinedPlaylist != null )
                    {
                        Resources resources = getResources();
                        if ( resources != null )
                        {
                            // Assigned to the field before expand runs, so onStartCommand or
                            // onDestroy can cancel it part-way through.
                            expander = new Playlist.PlaylistExpander(predefinedPlaylist.id, predefinedPlaylist.title);
                            if ( expander != null )
                            {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);

                                // The metadata is copied from the predefined playlist, while the
                                // track entries come only from the four arrays.
                                expander.description = predefinedPlaylist.description;
                                expander.copyright = predefinedPlaylist.copyright;
                                expander.author = predefinedPlaylist.author;
                                expander.image = predefinedPlaylist.image;
                                expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // A cancellation during expand takes priority over any result expand returned.
                    if ( expander != null && expander.isCancelled() )
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, predefinedPlaylistId);
                    }
                    else
                    {
                        if ( expandedPlaylist != null )
                        {
                            setStatus(PlaylistStatus.EXPANDED);
                            // The service is notified with the expanded playlist. The broadcast
                            // below replaces currentPlaylist with the expanded one.
                            AudioService.onPlaylistExpanded(expandedPlaylist);
                            broadcastPlaylistExpanded(expandedPlaylist);
                            // The save runs only after the expanded broadcast has replaced
                            // currentPlaylist, and it moves the status on from EXPANDED to SAVING
                            // and then to SAVED or ERROR_SAVING.
                            if ( saveAfterExpanding )
                            {
                                savePlaylist(expandedPlaylist, filename);
                            }
                        }
                        else
                        {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, predefinedPlaylistId);
                        }
                    }
                }
                else
                {
                    // With no current playlist there is nothing to expand, so the error broadcast
                    // carries neither a filename nor an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }

            }
            // run in service to save playlist
            else if ( ACTION_SAVE.equals(action) )
            {
                setStatus(PlaylistStatus.SAVING);

                // Saves whatever currentPlaylist holds when this intent is handled; if it is null,
                // savePlaylist reports ERROR_SAVING.
                final Playlist playlist = currentPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);

                savePlaylist(playlist, filename);
            }
            else if ( ACTION_CANCEL.equals(action) )
            {
                // cancellation is handled in onStartCommand
            }
        }

    }

    /**
     * Returns a playlist only when the load finished and the file's timestamp is within
     * maxAgeMilliseconds. Otherwise it returns null with status STALE, NOT_FOUND or ERROR_LOADING,
     * or leaves the status at LOADING if the loader was cancelled or failed.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliseconds)
    {
        Playlist playlist = null;
        // Replaces the field before loading so that a CANCEL targets this load.
        loader = new Playlist.PlaylistLoader();
        if ( loader != null )
        {
            try
            {
                // The time is taken before loading, so a file's age is measured from the moment
                // the load started.
                long now = System.currentTimeMillis();

                loader.load(this, filename);

                // only use the playlist if loading was neither cancelled nor stopped
                if ( loader.isCancelled() || loader.hasFailed() )
                {
                    return playlist;
                }

                long fileAge = now - loader.timestamp;
                // Example: with the default max of 86,400,000 and a timestamp 90,000,000 ms before
                // now, fileAge exceeds the max and the result is STALE. A negative age, meaning a
                // timestamp in the future, is also STALE. A max of 0 or less accepts any age.
                if ( maxAgeMilliseconds <= 0 || !(fileAge < 0 || fileAge > maxAgeMilliseconds) )
                {
                    playlist = loader.getPlaylist(this);

                    setStatus(PlaylistStatus.FRESH);
                    // AudioService is told only about fresh playlists; a stale file is read but
                    // never converted.
                    AudioService.onPlaylistLoaded(playlist);
                }
                else
                {
                    setStatus(PlaylistStatus.STALE);
                }

            }
            catch ( FileNotFoundException eNotFound )
            {
                // This catch must come before the IOException one because FileNotFoundException is
                // its subclass.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch ( IOException eLoad )
            {
                eLoad.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Checks the inputs, writes the playlist through a loader that wraps it, and ends with either
     * a SAVED broadcast or an ERROR_SAVING error broadcast carrying the filename.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        // A null playlist or a null or empty filename skips the write and goes straight to the
        // error branch below.
        Boolean error = playlist == null || filename == null || "".equals(filename);
        if ( !error )
        {
            setStatus(PlaylistStatus.SAVING);
            // The field now holds a save loader; because status is SAVING, onDestroy will not
            // cancel it.
            loader = new Playlist.PlaylistLoader(playlist);
            if ( loader != null )
            {
                try
                {
                    loader.save(this, filename);

                    setStatus(PlaylistStatus.SAVED);

                    broadcastPlaylistSaved(filename);
                }
                catch ( IOException e )
                {
                    e.printStackTrace();
                    error = true;
                }
            }
            else
            {
                return;
            }
        }

        // Reached both for invalid input and for an IOException from save.
        if ( error )
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Every status change is written through to preferences, so readStatus in another component
     * sees it without a live service instance.
     */
    private void setStatus(PlaylistStatus status)
    {
        this.status = status;
        saveStatus(PLAYLIST_MANAGER_STATUS_KEY, status);
    }

    private void saveStatus(String key, PlaylistStatus status)
    {
        SharedPreferences prefs = getSharedPreferences(PLAYLIST_MANAGER_PREFS_NAME, MODE_PRIVATE);
        if ( prefs != null )
        {
            SharedPreferences.Editor editor = prefs.edit();
            if ( editor != null )
            {
                editor.putString(key, status.name());
                // commit writes synchronously on the worker thread, so the new status can be read
                // as soon as this returns.
                editor.commit();
            }
        }
    }

    private void broadcastPlaylistLoaded(String filename, Playlist playlist)
    {
        Intent action = null;
        if ( playlist != null )
        {
            action = new Intent();
            action.setAction(BROADCAST_PLAYLIST_LOADED);
            action.addCategory(Intent.CATEGORY_DEFAULT);
            // currentPlaylist is set before the broadcast goes out, so receivers that call
            // getCurrentPlaylist get the new playlist.
            currentPlaylist = playlist;
            action.putExtra(EXTRA_FILENAME, filename);
            action.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(action);
        }
    }

    private void broadcastPlaylistNotLoaded(String filename)
    {
        // Broadcast to indicate error
        Intent errorAction = new Intent();
        errorAction.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        errorAction.addCategory(Intent.CATEGORY_DEFAULT);
        // The status is one that loadPlaylist left, such as STALE, NOT_FOUND or ERROR_LOADING.
        errorAction.putExtra(EXTRA_STATUS, status.name());
        errorAction.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(errorAction);
    }

    private void broadcastPlaylistSaved(String filename)
    {
        Intent action = null;
        action = new Intent();
        action.setAction(BROADCAST_PLAYLIST_SAVED);
        action.addCategory(Intent.CATEGORY_DEFAULT);
        action.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(action);
    }

    private void broadcastPlaylistExpanded(Playlist predefinedPlaylist)
    {
        Intent action = null;
        if ( predefinedPlaylist != null )
        {
            action = new Intent();
            action.setAction(BROADCAST_PLAYLIST_EXPANDED);
            action.addCategory(Intent.CATEGORY_DEFAULT);
            // Set before sending, for the same reason as in broadcastPlaylistLoaded.
            currentPlaylist = predefinedPlaylist;
            action.putExtra(EXTRA_PLAYLIST_ID, predefinedPlaylist.id);
            broadcastManager.sendBroadcast(action);
        }
    }

    /**
     * EXTRA_STATUS is always added; the filename and id extras are added only when they are not
     * null.
     */
    private void broadcastError(String filename, String predefinedId)
    {
        // Broadcast to indicate error
        Intent errorAction = new Intent();
        errorAction.setAction(BROADCAST_ERROR);
        errorAction.addCategory(Intent.CATEGORY_DEFAULT);
        errorAction.putExtra(EXTRA_STATUS, status.name());
        if ( filename != null )
        {
            errorAction.putExtra(EXTRA_FILENAME, filename);
        }
        if ( predefinedId != null )
        {
            errorAction.putExtra(EXTRA_PLAYLIST_ID, predefinedId);
        }
        broadcastManager.sendBroadcast(errorAction);
    }

    /**
     * Static, so every service instance and every in-process caller reads the same playlist.
     */
    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    /**
     * Reads the stored value, which stays at whatever setStatus last wrote even after the service
     * has stopped.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(PLAYLIST_MANAGER_PREFS_NAME, MODE_PRIVATE);
        if ( prefs != null )
        {
            // A missing key yields UNKNOWN. A stored name that matches no PlaylistStatus constant
            // makes valueOf throw IllegalArgumentException.
            String statusString = prefs.contains(PLAYLIST_MANAGER_STATUS_KEY) ? prefs.getString(PLAYLIST_MANAGER_STATUS_KEY, PlaylistStatus.UNKNOWN.name()) : null;
            status = statusString != null ? PlaylistStatus.valueOf(statusString) : PlaylistStatus.UNKNOWN;
        }
        return status;
    }

    static boolean isLoading(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = readStatus(contextWrapper);
        // EXPANDING counts as loading as well.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = readStatus(contextWrapper);
        // EXPANDING also counts as saving.
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

}
