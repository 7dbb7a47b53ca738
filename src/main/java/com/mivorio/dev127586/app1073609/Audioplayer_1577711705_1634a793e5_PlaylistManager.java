/*
 * Runs playlist load, expand and save requests on the IntentService worker thread and reports each
 * outcome through local broadcasts. It also persists a PlaylistStatus in shared preferences, so
 * other components can poll it through the static status readers. Load reads a file through a
 * PlaylistLoader and rejects it if too old. Expand takes the statically held loadedPlaylist,
 * rebuilds it from four string-array resources and can then save it. Cancel requests are handled
 * in onStartCommand on the main thread, which sets the volatile flag and loader or expander state
 * that onHandleIntent checks after each long step.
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

public class Audioplayer_1577711705_1634a793e5_PlaylistManager extends IntentService {
    /**
     * These action strings choose the branch in onHandleIntent; ACTION_CANCEL is also caught in
     * onStartCommand, before the intent is queued.
     */
    private static final String ACTION_LOAD = "com.mivorio.dev127586.app1073609.Audioplayer_1577711705_1634a793e5.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE = "com.mivorio.dev127586.app1073609.Audioplayer_1577711705_1634a793e5.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.mivorio.dev127586.app1073609.Audioplayer_1577711705_1634a793e5.PlaylistManager.action.CANCEL";
    private static final String ACTION_EXPAND = "com.mivorio.dev127586.app1073609.Audioplayer_1577711705_1634a793e5.PlaylistManager.action.EXPAND";

    private static final String EXTRA_FILENAME = "com.mivorio.dev127586.app1073609.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev127586.app1073609.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev127586.app1073609.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev127586.app1073609.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev127586.app1073609.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev127586.app1073609.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev127586.app1073609.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Unlike the request extras above, these two keys are only written into outgoing broadcasts,
     * never read from requests.
     */
    private static final String EXTRA_STATUS = "com.mivorio.dev127586.app1073609.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev127586.app1073609.PlaylistManager.extra.PLAYLIST_ID";

    public static final String BROADCAST_PLAYLIST_LOADED =
            "com.mivorio.dev127586.app1073609.Audioplayer_1577711705_1634a793e5.PlaylistManager.broadcast.PLAYLIST_LOADED";

    public static final String BROADCAST_PLAYLIST_NOT_LOADED =
            "com.mivorio.dev127586.app1073609.Audioplayer_1577711705_1634a793e5.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    public static final String BROADCAST_PLAYLIST_EXPANDED =
            "com.mivorio.dev127586.app1073609.Audioplayer_1577711705_1634a793e5.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    public static final String BROADCAST_PLAYLIST_SAVED =
            "com.mivorio.dev127586.app1073609.Audioplayer_1577711705_1634a793e5.PlaylistManager.broadcast.PLAYLIST_SAVED";

    public static final String BROADCAST_ERROR =
            "com.mivorio.dev127586.app1073609.Audioplayer_1577711705_1634a793e5.PlaylistManager.broadcast.ERROR";

	/**
	 * Static so it outlives this service instance, because the expand and save actions read the
	 * playlist recorded by an earlier load or expand broadcast, or by setLoadedPlaylist.
	 */
	private static Playlist loadedPlaylist;

    private LocalBroadcastManager broadcaster;

    /**
     * 24 × 60 × 60 × 1000 = 86,400,000 ms, the default max age when a load intent has no
     * EXTRA_MAX_AGE_MILLISECS.
     */
    public static final long DAY_IN_MS = 86400000;

    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * writes these fields on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private volatile boolean cancelled;

    /**
     * Replaced by the worker thread for each operation and read by the main thread to cancel it,
     * hence volatile.
     */
    private volatile Playlist.PlaylistLoader fileStore;
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Serves as the shared preferences file name; getKeyPrefix returns it with a trailing dot.
     */
    private static final String PLAYLIST_MANAGER_KEY_PREFIX =
            "com.mivorio.dev127586.app1073609.Audioplayer_1577711705_1634a793e5.PlaylistManager";
    private static final String STATUS_KEY = "STATUS";

    /**
     * Passes a max age of 0, which switches off the staleness check in loadPlaylist because that
     * check only runs when maxAge > 0.
     */
    static Intent loadIntent(Context context, String playlistPath) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1577711705_1634a793e5_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, playlistPath);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
        return intent;
    }

    /**
     * Returns the playlist only when the loader finishes and the file is fresh enough; every other
     * path returns null after setting a status. With maxAge = DAY_IN_MS and a timestamp 30 hours
     * before now, age is 108,000,000, which exceeds 86,400,000, so the status becomes STALE. A
     * negative age, from a timestamp after the load started, is also treated as stale.
     */
    private Playlist loadPlaylist(String playlistPath, long maxAge) {

        Playlist playlist;
        fileStore = new Playlist.PlaylistLoader();
        if (fileStore != null) {
            try {
                // Taken before load so that age is measured from the start of the request, not
                // after file I/O.
                long now = System.currentTimeMillis();
                fileStore.load(this, playlistPath);
                // A cancelled or failed loader skips to return null with the status left at
                // LOADING; onHandleIntent then checks for cancellation.
                if (!fileStore.isCancelled() && !fileStore.hasFailed()) {
                    long lastModified = fileStore.timestamp;
                    long age = now - lastModified;
                    if (maxAge > 0 && (age < 0 || (age > maxAge))) {
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }
                    playlist = fileStore.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService is told before onHandleIntent sends the loaded broadcast.
                    AudioService.onPlaylistLoaded(playlist);
                    return playlist;
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return null;
    }

    static Playlist loadedPlaylist() { return loadedPlaylist; }

    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as both loading and saving, so isLoading and isSaving each report true
     * during an expand.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Keeps the in-memory status, used in broadcast extras, in step with the persisted copy that
     * readStatus returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(STATUS_KEY, status);
    }

    public static String getKeyPrefix() {
        return PLAYLIST_MANAGER_KEY_PREFIX + ".";
    }

    /**
     * Gives UNKNOWN when no status has been stored; otherwise the stored enum name written by
     * saveStatus is mapped back with valueOf.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences preferences = context.getSharedPreferences(PLAYLIST_MANAGER_KEY_PREFIX, MODE_PRIVATE);
        if (preferences != null) {
            if (preferences.contains(STATUS_KEY)) {
                status = PlaylistStatus.valueOf(preferences.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
            }
        }

        return status;
    }

    /**
     * Needs a non-null playlist and a non-empty path. Otherwise, or when the write throws
     * IOException, it sets ERROR_SAVING and sends an error broadcast. The SAVING status set here
     * is what onDestroy checks before touching fileStore.
     */
    private void savePlaylist(Playlist playlist, String playlistPath) {

        if (playlist != null && playlistPath != null && !"".equals(playlistPath)) {
            setStatus(PlaylistStatus.SAVING);
            fileStore = new Playlist.PlaylistLoader(playlist);
            if (fileStore == null) {
                return;
            }
            try {
                fileStore.save(this, playlistPath);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(playlistPath);

                return;

            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(playlistPath, null);

    }

    /**
     * commit() writes synchronously, so the status is stored before any broadcast that follows it.
     */
    private void saveStatus(String key, PlaylistStatus status) {

        SharedPreferences preferences = getSharedPreferences(PLAYLIST_MANAGER_KEY_PREFIX, MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);

        broadcaster.sendBroadcast(intent);
    }

    /**
     * Receivers read the failing status from EXTRA_STATUS; the filename and playlist id are added
     * only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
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

        broadcaster.sendBroadcast(intent);
    }

    /**
     * Besides broadcasting, it records the playlist as loadedPlaylist so that later EXPAND and
     * SAVE requests act on it; only its id travels in the intent, and nothing is sent for null.
     */
    private void broadcastPlaylistLoaded(String filename, Playlist playlist) {

        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            loadedPlaylist = playlist;
            intent.putExtra(EXTRA_FILENAME, filename);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcaster.sendBroadcast(intent);
        }
    }

	/**
	 * Replaces loadedPlaylist with the expanded result, so a following save writes the expanded
	 * form.
	 */
	private void broadcastPlaylistExpanded(Playlist playlist) {

		if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            loadedPlaylist = playlist;
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcaster.sendBroadcast(intent);
        }
	}

    /**
     * EXTRA_STATUS tells receivers why loading gave nothing, such as STALE, NOT_FOUND,
     * ERROR_LOADING, or LOADING when the loader failed without throwing.
     */
    private void broadcastPlaylistNotLoaded(String filename) {

        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, this.status.name());
        intent.putExtra(EXTRA_FILENAME, filename);

        broadcaster.sendBroadcast(intent);
    }

    public Audioplayer_1577711705_1634a793e5_PlaylistManager() {
        // The name is passed to IntentService, which uses it for its worker thread.
        super("Audioplayer_1577711705_1634a793e5_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set up here because onHandleIntent, where every broadcast helper runs, only starts after
        // onCreate.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy() {
        // A save in progress is left to finish; otherwise a pending or running loader is marked
        // cancelled and the expander is cancelled.
        if (status != PlaylistStatus.SAVING && fileStore != null
                && (fileStore.isPending() || fileStore.isRunning())) {
            fileStore.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }

        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String playlistPath = intent.getStringExtra(EXTRA_FILENAME);
                // The one-day default applies only when the extra is absent; loadIntent always
                // sets 0.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DAY_IN_MS);
                if (playlistPath != null && !"".equals(playlistPath)) {
                    Playlist playlist = loadPlaylist(playlistPath, maxAge);
                    // Checked after loadPlaylist returns because a cancel intent can set these
                    // flags from the main thread while the load runs.
                    if (cancelled || (fileStore != null && fileStore.isCancelled())
                            || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(playlistPath, null);
                        return;
                    }

                    if (playlist != null) {
                        broadcastPlaylistLoaded(playlistPath, playlist);
                    } else {
                        broadcastPlaylistNotLoaded(playlistPath);
                    }

                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(playlistPath, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = loadedPlaylist();
                if (playlist != null) {
	                String playlistId = playlist.id;
                    // Each id defaults to 0 when missing and is passed unchanged to getStringArray
                    // in expanded().
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
	                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
	                String playlistPath = intent.getStringExtra(EXTRA_FILENAME);
					// An empty path turns off saving after expanding; a null path keeps the flag,
					// and savePlaylist then reports ERROR_SAVING.
					boolean saveAfterExpanding = "".equals(playlistPath) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist expanded;
                    // A cancel that arrived before this point skips the resource reads entirely.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        expanded = null;
                        return;
                    } else {
                        expanded = playlist != null ? expanded(playlist, filesResId, titlesResId,
                                descriptionsResId, trackTypesResId) : null;
                    }
                    // A cancel during expansion is seen only after expanded() returns, and the
                    // built result is then discarded.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }
                    if (expanded != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService and receivers of the broadcast get the expanded playlist.
                        AudioService.onPlaylistExpanded(expanded);
                        broadcastPlaylistExpanded(expanded);
                        // The save runs after the expanded broadcast, so receivers learn of the
                        // expansion even if the save then fails.
                        if (saveAfterExpanding) {
                            savePlaylist(expanded, playlistPath);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever loadedPlaylist currently holds; a null playlist or empty path
				// ends as ERROR_SAVING.
				savePlaylist(loadedPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (fileStore != null) {
					fileStore.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}

				if (expander != null) {
					expander.cancel();
				}

				stopSelf();
			}
		}
		// The super call still queues the cancel intent, which onHandleIntent then ignores.
		return super.onStartCommand(intent, flags, startId);
	}

	private Playlist expanded(Playlist playlist, int filesResId, int titlesResId, int descriptionsResId,
	                          int trackTypesResId) {
		if (playlist != null) {
			Resources resources = getResources();
			if (resources != null) {
				expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
				if (expander != null) {
					String[] files = resources.getStringArray(filesResId);
					String[] titles = resources.getStringArray(titlesResId);
					String[] descriptions = resources.getStringArray(descriptionsResId);
					String[] trackTypes = resources.getStringArray(trackTypesResId);
					expander.description = playlist.description;
					expander.author = playlist.author;
					expander.image = playlist.image;
					expander.copyright = playlist.copyright;
					return expander.expand(files, titles, descriptions, trackTypes).build();
				}
			}
		}

		return null;
	}
}
