/*
 * Runs an Android service that keeps one current audio cache map, selected by a file key, plus a
 * static registry that maps keys to cache maps. It starts other services to load and save maps and
 * to download or delete audio files. The outcomes come back as local broadcasts, handled by four
 * inner receivers that are registered in onCreate. Those receivers update item states in the
 * current map, the set of pending downloads and the foreground notification count, then
 * rebroadcast the results as AudioCache broadcasts. A map counts as dirty when lastChangeTime is
 * later than lastSaveTime, and it is saved when the last foreground download ends and again in
 * onDestroy.
 */
package com.mivorio.dev127586.app1073609;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Clients reach the service through onBind, which wraps it in a ServiceBinder, and call its public
 * methods. They can also send action intents, which onStartCommand handles.
 */
public class AudioCacheService extends Service implements CacheCallback {
    /**
     * Static, so registered maps outlive any one service instance. It is created lazily by
     * registerCache. ConcurrentHashMap does not accept null values, so a null cache removes the
     * key's entry instead of storing a null.
     */
    private static Map<String, AudioCacheMap> serviceCaches;

    /**
     * Capacity passed to every AudioCacheMap this service creates.
     */
    static int getDefaultCapacity() {
        return 1024;
    }

    /**
     * Built once by getNotificationBuilder and then reused, so later progress updates change only
     * the text and the progress bar.
     */
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;
    /**
     * Keys of downloads this service started or saw start. It is reset to null rather than left
     * empty, so isQueued and removePendingDownload both check for null.
     */
    private Set<String> pendingDownloads;
    /**
     * Counts foreground downloads. It goes up once per startDownload call that passes the queued
     * check, and down on each finished, cancelled or failed queued download, or when startDownload
     * queues nothing. It is clamped at 0.
     * When it reaches 0 the cache is saved and the foreground notification is removed.
     */
    private int activeDownloadCount;
    /**
     * Increments the count before startForeground. Every call uses the same notification id that
     * the PROGRESS handler later passes to notify, so progress updates replace this notification.
     * Example: two downloads start and the count is 2. The first DOWNLOADED brings it to 1 and the
     * notification stays. The second brings it to 0, which saves the cache and stops the
     * foreground state.
     */
    private void showForegroundNotification(Notification notification) {
        activeDownloadCount++;
        startForeground(R.id.audio_download_notification, notification);
    }

    // One foreground download has ended. After the last one the cache is saved first, then the
    // foreground state and the notification go.
    private void endForegroundNotification() {
        activeDownloadCount--;
        if (activeDownloadCount <= 0) {
            // Resets to 0 after any extra end call, so the next showForegroundNotification counts
            // from 1 again.
            activeDownloadCount = 0;
            saveIfChanged();
            // The true argument also removes the notification.
            stopForeground(true);
        }
    }

    /**
     * Key of the file whose map is currentCache. The empty string means no file has been chosen
     * yet, and setCurrentFile then selects without saving first.
     */
    private String currentKey = "";
    /**
     * A load to run once the pending save finishes, is cancelled or fails. startLoading and the
     * current-key LOADED path clear it when they cover the same key.
     */
    private String queuedKey = "";
    /**
     * Attached to every map this service makes current. A map's delete result becomes a DELETED
     * broadcast, or an ERROR broadcast whose FILE extra holds the key.
     */
    private AudioCacheMap.DeleteCallback deleteCallback = new AudioCacheMap.DeleteCallback() {
        @Override
        public void onDelete(final String key, final String path, final boolean success) {
            if (success) {
                broadcastDeleted(key, path);
            } else {
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };
    /**
     * Field initializers run in textual order, so cacheStatusCallback is still null here. That is
     * why onCreate and selectFile attach the status callback.
     */
    private AudioCacheMap currentCache = new AudioCacheMap(getDefaultCapacity(), deleteCallback);

    /**
     * A null or empty key is ignored. A null cache removes the key's entry.
     */
    public static void registerCache(final String key, final AudioCacheMap cache) {
        if (key != null && key.length() > 0) {
            if (serviceCaches == null) {
                serviceCaches = new ConcurrentHashMap<>();
            }
            if (serviceCaches != null) {
                if (cache != null) {
                    serviceCaches.put(key, cache);
                } else {
                    serviceCaches.remove(key);
                }
            }
        }
    }

    /**
     * Returns null for a null or empty key, before any registration, or when nothing is registered
     * under the key.
     */
    public static AudioCacheMap getCache(final String key) {
        if (key != null && key.length() > 0 && serviceCaches != null) {
            return serviceCaches.get(key);
        } else {
            return null;
        }
    }

    /**
     * Stores a per-key boolean in the private "AudioCacheService" preferences under "notfound_"
     * plus the key; for key "old" the entry is "notfound_old". apply writes it asynchronously.
     * mergeAndDelete reads the flag through isMarkedNotFound and skips flagged keys.
     */
    private static void markNotFound(final Context context, final String key) {
        if (key != null && key.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + key, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * False for a null or empty key, and for any key that was never marked.
     */
    private static boolean isMarkedNotFound(final Context context, final String key) {
        if (key != null && key.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (prefs != null) {
                return prefs.getBoolean("notfound_" + key, false);
            }
        }
        return false;
    }

    /**
     * Key of the load request in flight. A repeated startLoading for the same key is ignored until
     * a loader result sets this back to the empty string.
     */
    private String pendingLoadKey;
    /**
     * Starts AudioCacheLoader with only the key. Its result comes back through
     * AudioCacheLoaderReceiver. Unlike saves, it is started with startService rather than as a
     * foreground service.
     */
    final void startLoading(final String key) {
        if (key != null && key.length() > 0 && !key.equals(pendingLoadKey)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.mivorio.dev127586.app1073609.extra.FILENAME", key);
            pendingLoadKey = key;
            startService(intent);
            if (key.equals(queuedKey)) {
                queuedKey = "";
            }
        }
    }

    /**
     * Key of the save request in flight. Saver results are matched against it, and a second save
     * for the same key is refused until a result clears it.
     */
    private String pendingSaveKey;
    /**
     * Writes the current map under currentKey, and only when a change is newer than the last
     * successful save.
     */
    private void saveIfChanged() {
        if (isDirty()) {
            System.currentTimeMillis();
            startSaving(currentKey, currentCache);
        }
    }

    /**
     * The intent carries only the key, so the map is registered under that key first to keep it
     * reachable through the static registry. The request is skipped while a save for the same key
     * is already pending.
     */
    private void startSaving(final String key, final AudioCacheMap cache) {
        if (key != null && key.length() > 0 && cache != null && !key.equals(pendingSaveKey)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            // associate our current map with the given key
            registerCache(key, cache);
            intent.putExtra("com.mivorio.dev127586.app1073609.extra.FILENAME", key);
            pendingSaveKey = key;
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * When no map is registered for the key, a new empty map is created, registered and loaded,
     * and the LOADED result calls this method again with isKnownToBeCached true. Example: current
     * key "a" switches to "b". A fresh map for "b" becomes current at once, and when "b" has
     * loaded, the registered map for "b" receives the interim map through mergeFrom if they are
     * different objects.
     */
    private void selectFile(String key, boolean isKnownToBeCached) {
        AudioCacheMap cache = getCache(key);
        if (cache == null) {
            // need to create and load
            currentCache = new AudioCacheMap(getDefaultCapacity(), deleteCallback);
            currentCache.statusCallback = cacheStatusCallback;
            registerCache(key, currentCache);
            startLoading(key);
        } else {
            // Callbacks are reattached because a registered map may have had them cleared by
            // onDestroy of an earlier instance.
            cache.deleteCallback = deleteCallback;
            cache.statusCallback = cacheStatusCallback;
            if (isKnownToBeCached && currentCache != null && cache != currentCache) {
                cache.mergeFrom(currentCache);
            }
            currentCache = cache;
        }
        // Set on both branches, after the map has been chosen.
        currentKey = key;
    }

    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev127586.app1073609.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev127586.app1073609.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String key) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev127586.app1073609.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev127586.app1073609.extra.FILENAME", key);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Both timestamps start at 0, so a new instance is clean until a status change or a load sets
     * lastChangeTime. Equal millisecond values count as clean.
     */
    private boolean isDirty() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Handles results from AudioCacheUpdater, which FileDownloaderReceiver starts for finished
     * downloads that belong to a cache file other than the current one.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev127586.app1073609.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev127586.app1073609.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.mivorio.dev127586.app1073609.extra.PATH");
                    boolean canAutoplay = intent.getBooleanExtra("com.mivorio.dev127586.app1073609.extra.AUTOPLAY", false);
                    // Fires the autoplay PendingIntent that travelled with the download. A
                    // cancelled target is ignored.
                    if (canAutoplay) {
                        // execute the autoplay intent
                        PendingIntent pendingIntent = intent.getParcelableExtra("com.mivorio.dev127586.app1073609.extra.AUTOPLAY_INTENT");
                        if (pendingIntent != null) {
                            try {
                                pendingIntent.send();
                            }
                            catch (PendingIntent.CanceledException e) {
                                // the autoplay target is gone; nothing to play
                            }
                        }
                    }
                    // Only keys in pendingDownloads hold a foreground slot, so only they end one.
                    // DOWNLOADED is broadcast either way.
                    if (isQueued(key)) {
                        removePendingDownload(key);
                        broadcastDownloaded(key, path);
                        endForegroundNotification();
                    } else {
                        // non-current key
                        broadcastDownloaded(key, path);
                    }
                }
            } else if ("com.mivorio.dev127586.app1073609.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev127586.app1073609.extra.KEY");
                if (key != null && key.length() > 0) {
                    // Cancel and error results for keys that were not queued here are dropped
                    // without any broadcast.
                    if (isQueued(key)) {
                        removePendingDownload(key);
                        endForegroundNotification();
                    }
                }
            } else if ("com.mivorio.dev127586.app1073609.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev127586.app1073609.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isQueued(key)) {
                        removePendingDownload(key);
                        endForegroundNotification();
                    }
                }
            }
        }
    }

    /**
     * Saver results for any key other than pendingSaveKey are ignored, so stale results from
     * earlier requests cannot mark the map clean.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev127586.app1073609.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev127586.app1073609.extra.FILENAME");
                if (key != null && key.equals(pendingSaveKey)) {
                    // Only a successful save updates lastSaveTime. Cancel and error leave the map
                    // dirty, so the next saveIfChanged tries again.
                    lastSaveTime = System.currentTimeMillis();
                    broadcastSaved(key);
                    // Cleared so the same key can be saved again.
                    pendingSaveKey = "";
                    // Each of the three saver outcomes runs a deferred load once the save is over.
                    if (queuedKey != null && queuedKey.length() > 0) {
                        startLoading(queuedKey);
                        queuedKey = "";
                    }
                }
            } else if ("com.mivorio.dev127586.app1073609.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev127586.app1073609.extra.FILENAME");
                if (key != null && key.equals(pendingSaveKey)) {
                    broadcastCancelled(key);
                    pendingSaveKey = "";
                    if (queuedKey != null && queuedKey.length() > 0) {
                        startLoading(queuedKey);
                        queuedKey = "";
                    }
                }
            } else if ("com.mivorio.dev127586.app1073609.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev127586.app1073609.extra.FILENAME");
                if (key != null && key.equals(pendingSaveKey)) {
                    broadcastError();
                    pendingSaveKey = "";
                    if (queuedKey != null && queuedKey.length() > 0) {
                        startLoading(queuedKey);
                        queuedKey = "";
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheLoader results, both for normal loads and for loads started by
     * mergeAndDelete, which carry MERGE_AND_DELETE.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev127586.app1073609.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev127586.app1073609.extra.FILENAME");
                if (key != null && key.length() > 0) {
                    // Merge mode: the map loaded from another file absorbs the current map and
                    // replaces it. The file is then deleted and forgotten.
                    if (intent.getBooleanExtra("com.mivorio.dev127586.app1073609.extra.MERGE_AND_DELETE", false)) {
                        // merge into the current map and then delete the file
                        if (!key.equals(currentKey)) {
                            // If the loaded key has no registered map, the result is ignored.
                            AudioCacheMap cache = getCache(key);
                            if (cache != null) {
                                if (cache != null) {
                                    cache.deleteCallback = deleteCallback;
                                    cache.statusCallback = cacheStatusCallback;
                                    // Example: current key "a" and mergeAndDelete("old"). The map
                                    // for "old" gets mergeFrom(map for "a") and becomes current,
                                    // and the entry for "a" is pointed at it. The entry for "old"
                                    // is then removed, and the dirty mark makes the next save
                                    // write the combined map under "a".
                                    if (cache != currentCache && currentCache != null) {
                                        cache.mergeFrom(currentCache);
                                    }
                                    currentCache = cache;
                                    registerCache(currentKey, currentCache);
                                }
                                // delete the file
                                File file = getFileStreamPath(key);
                                String path = file.getAbsolutePath();
                                if (file.exists()) {
                                    // The delete runs in the background and its outcome is
                                    // ignored.
                                    FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteResultCallback() {
                                        @Override
                                        public void onResult(boolean success) {
                                            // NOP
                                        }
                                    });
                                    // delete the file in the background
                                    task.execute(path);
                                }
                                // Marked whether or not the file existed or the delete succeeds,
                                // so mergeAndDelete never requests this key again.
                                markNotFound(AudioCacheService.this, key);
                                // forget the merged cache
                                if (key != null && key.length() > 0 && serviceCaches != null) {
                                    serviceCaches.remove(key);
                                }
                                // Marks the merged map dirty so saveIfChanged will write it.
                                lastChangeTime = System.currentTimeMillis();
                                broadcastLoaded(key);
                            }
                        }
                    } else if (key.equals(currentKey)) {
                        // Passing true swaps in the registered map for this key, which may be the
                        // one the loader filled, and feeds the interim map into it through
                        // mergeFrom.
                        selectFile(key, true);
                        if (key.equals(queuedKey)) {
                            queuedKey = "";
                        }
                        // A load counts as a change, so the map is dirty until the next save.
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(key);
                        pendingLoadKey = "";
                    } else if (key.equals(pendingLoadKey)) {
                        // loaded by name but not the current index: it may be loaded again
                        pendingLoadKey = "";
                    }
                }
            }
            else if ("com.mivorio.dev127586.app1073609.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                // load cancelled
                String key = intent.getStringExtra("com.mivorio.dev127586.app1073609.extra.FILENAME");
                if (key != null && key.equals(pendingLoadKey)) {
                    broadcastCancelled(key);
                    pendingLoadKey = "";
                }
            }
            else if ("com.mivorio.dev127586.app1073609.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                // file not found
                String key = intent.getStringExtra("com.mivorio.dev127586.app1073609.extra.FILENAME");
                // In merge mode a missing file is only remembered. No error is broadcast, because
                // no user request is waiting on it.
                if (intent.getBooleanExtra("com.mivorio.dev127586.app1073609.extra.MERGE_AND_DELETE", false)) {
                    // remember that the file is missing so it is not loaded again
                    markNotFound(AudioCacheService.this, key);
                }
                else if (key != null && key.equals(pendingLoadKey)) {
                    broadcastError();
                    pendingLoadKey = "";
                }
            }
            else if ("com.mivorio.dev127586.app1073609.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                // file load error
                String key = intent.getStringExtra("com.mivorio.dev127586.app1073609.extra.FILENAME");
                // Load errors in merge mode are ignored. Only a pending normal load is reported.
                if (!intent.getBooleanExtra("com.mivorio.dev127586.app1073609.extra.MERGE_AND_DELETE", false)) {
                    if (key != null && key.equals(pendingLoadKey)) {
                        broadcastError();
                        pendingLoadKey = "";
                    }
                }
            }
        }
    }

    /**
     * Handles FileDownloader broadcasts. The AUDIO_CACHE_FILENAME extra echoes the currentKey sent
     * by startDownload or cancelDownload, which shows whether the download belongs to the current
     * cache file after a switch.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            String filename = intent.getStringExtra("com.mivorio.dev127586.app1073609.extra.AUDIO_CACHE_FILENAME");
            boolean isForCurrentCache = (filename != null && filename.equals(currentKey));
            if ("com.mivorio.dev127586.app1073609.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev127586.app1073609.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    // Events are applied to the current map when the download was started for it,
                    // or when the map already knows the URI key.
                    if (isForCurrentCache || currentCache.isKnown(key)) {
                        String toPath = intent.getStringExtra("com.mivorio.dev127586.app1073609.extra.TO_PATH");
                        // The key is also added to pendingDownloads, so later results for it end a
                        // foreground slot through isQueued.
                        currentCache.setState(key, CacheItem.CacheState.DOWNLOADING);
                        addPendingDownload(key);
                        broadcastDownloading(key, toPath);
                    }
                }
            }
            if ("com.mivorio.dev127586.app1073609.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev127586.app1073609.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    if (isForCurrentCache || currentCache.isKnown(key)) {
                        String toPath = intent.getStringExtra("com.mivorio.dev127586.app1073609.extra.TO_PATH");
                        // The flag is set before the state change, so the status callback that
                        // setState may trigger already sees the item flagged.
                        currentCache.setFlag(key, true);
                        currentCache.setState(key, CacheItem.CacheState.DOWNLOADED);
                        boolean canAutoplay = intent.getBooleanExtra("com.mivorio.dev127586.app1073609.extra.AUTOPLAY", false);
                        if (canAutoplay) {
                            PendingIntent pendingIntent = intent.getParcelableExtra("com.mivorio.dev127586.app1073609.extra.AUTOPLAY_INTENT");
                            if (pendingIntent != null) {
                                try {
                                    pendingIntent.send();
                                }
                                catch (PendingIntent.CanceledException e) {
                                    // the autoplay target is gone; nothing to play
                                }
                            }
                        }
                        // Computed before removePendingDownload, because the removal would make
                        // isQueued false. A download for the current cache file ends a slot even
                        // when its key is not in the set.
                        boolean isQueued = (isForCurrentCache || isQueued(key));
                        removePendingDownload(key);
                        // broadcast in all cases
                        broadcastDownloaded(key, toPath);
                        if (isQueued) {
                            endForegroundNotification();
                        }
                    } else if (isQueued(key)) {
                        removePendingDownload(key);
                        endForegroundNotification();
                    }
                    // Downloads for another cache file are handed to AudioCacheUpdater with every
                    // original extra plus the file, key and path. The update is skipped unless all
                    // three are non-empty. Its outcome returns through AudioCacheUpdaterReceiver.
                    if (!isForCurrentCache) {
                        String toPath = intent.getStringExtra("com.mivorio.dev127586.app1073609.extra.TO_PATH");
                        if (filename != null && !filename.isEmpty() && key != null && !key.isEmpty() && toPath != null && !toPath.isEmpty()) {
                            Intent service = new Intent("com.mivorio.dev127586.app1073609.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                service.putExtras(intent.getExtras());
                            }
                            service.putExtra("com.mivorio.dev127586.app1073609.extra.AUDIO_CACHE_FILENAME", filename);
                            service.putExtra("com.mivorio.dev127586.app1073609.extra.KEY", key);
                            service.putExtra("com.mivorio.dev127586.app1073609.extra.PATH", toPath);
                            ContextCompat.startForegroundService(AudioCacheService.this, service);
                        }
                    }
                }
            }
            else if ("com.mivorio.dev127586.app1073609.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev127586.app1073609.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    if (isForCurrentCache || currentCache.isKnown(key)) {
                        long progress = intent.getLongExtra("com.mivorio.dev127586.app1073609.extra.PROGRESS_BYTES", 0);
                        long total = intent.getLongExtra("com.mivorio.dev127586.app1073609.extra.TOTAL_BYTES", 0);
                        String toPath = intent.getStringExtra("com.mivorio.dev127586.app1073609.extra.TO_PATH");
                        // Keeps only the file name of TO_PATH for the notification text.
                        // "/x/y/song.mp3" gives "song.mp3". A path with only backslashes, such as
                        // "c:\\d\\song.mp3", also gives "song.mp3", and a path with neither
                        // separator is used whole.
                        String filepart = "";
                        if (toPath != null) {
                            filepart = toPath;
                            int offs = filepart.lastIndexOf('/');
                            if (offs < 0) {
                                offs = filepart.lastIndexOf('\\');
                            }
                            if (offs >= 0) {
                                filepart = filepart.substring(offs + 1);
                            }
                        }
                        // update notification
                        Notification notification = getNotificationBuilder()
                                .setContentText(filepart)
                                .setProgress((int) total, (int) progress, false)
                                .build();
                        // Uses the same id as startForeground, so the ongoing notification is
                        // updated rather than a second one posted. Progress does not change the
                        // download count.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }
            else if ("com.mivorio.dev127586.app1073609.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev127586.app1073609.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    // Results for keys that are neither part of the current map nor queued are
                    // ignored.
                    if (isForCurrentCache || currentCache.isKnown(key) || isQueued(key)) {
                        // Only items in the current map get a state change. A key that is merely
                        // queued only has its slot released below.
                        if (isForCurrentCache || currentCache.isKnown(key)) {
                            currentCache.setState(key, CacheItem.CacheState.CANCELLED);
                        }
                        boolean isQueued = (isForCurrentCache || isQueued(key));
                        if (isQueued) {
                            removePendingDownload(key);
                            endForegroundNotification();
                        }
                    }
                }
            }
            else if ("com.mivorio.dev127586.app1073609.FileDownloader.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev127586.app1073609.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    if (isForCurrentCache || currentCache.isKnown(key) || isQueued(key)) {
                        if (isForCurrentCache || currentCache.isKnown(key)) {
                            currentCache.setState(key, CacheItem.CacheState.ERROR);
                        }
                        // When the downloader supplies a message, it is rebroadcast in the FILE
                        // extra of an AudioCache ERROR broadcast. Otherwise the ERROR carries an
                        // empty FILE.
                        String message = intent.getStringExtra("com.mivorio.dev127586.app1073609.extra.ERROR_MESSAGE");
                        if (message != null && message.length() > 0) {
                            Intent showIntent = new Intent();
                            showIntent.setAction("com.mivorio.dev127586.app1073609.AudioCache.broadcast.ERROR");
                            showIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            showIntent.putExtra("com.mivorio.dev127586.app1073609.extra.FILE", message);
                            broadcastManager.sendBroadcast(showIntent);
                        } else {
                            broadcastError();
                        }
                        boolean isQueued = (isForCurrentCache || isQueued(key));
                        if (isQueued) {
                            removePendingDownload(key);
                            endForegroundNotification();
                        }
                    }
                }
            }
        }
    }

    /**
     * Registering before the switch keeps the outgoing map reachable under its key once
     * currentCache points elsewhere.
     */
    private void saveCurrent() {
        // before we switch out the current map, we need to save it
        registerCache(currentKey, currentCache);
        // then start the save running (if it isn't already)
        saveCache(currentKey);
    }

    /**
     * Always saves the map that is current at the time of the call, under whatever key is given.
     * Example: SAVE_CACHE with FILENAME "x" writes the current map as "x" and registers it under
     * "x".
     */
    private void saveCache(String key) {
        startSaving(key, currentCache);
    }

    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * All broadcasts sent and received here go through this in-process LocalBroadcastManager. It
     * is package-private so code in the same package can use it.
     */
    android.support.v4.content.LocalBroadcastManager broadcastManager;
    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
        NetworkUtils.init(this);
        notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist only from Android O. The channel id matches the one used by
        // getNotificationBuilder. Low importance, a secret lockscreen view and no badge, lights or
        // vibration keep the download notification quiet.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // Replaces a missing map, or the EMPTY map, with a real one so the receivers can call it.
        if (currentCache == null || currentCache == AudioCacheMap.EMPTY) {
            currentCache = new AudioCacheMap(getDefaultCapacity(), deleteCallback);
        }
        // Attached here because the field initializer ran while cacheStatusCallback was still
        // null.
        currentCache.statusCallback = cacheStatusCallback;
        // Each receiver is registered only when it is not already held, and onDestroy unregisters
        // and clears all four.
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev127586.app1073609.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev127586.app1073609.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.mivorio.dev127586.app1073609.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.mivorio.dev127586.app1073609.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev127586.app1073609.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev127586.app1073609.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.mivorio.dev127586.app1073609.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev127586.app1073609.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, filter);
                // A new instance starts with no save in flight. Loads get the same reset below.
                pendingSaveKey = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev127586.app1073609.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.mivorio.dev127586.app1073609.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.mivorio.dev127586.app1073609.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev127586.app1073609.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, filter);
                pendingLoadKey = "";
            }
        }
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev127586.app1073609.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.mivorio.dev127586.app1073609.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev127586.app1073609.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The intent and its action are dereferenced directly, so every start command must carry
        // an action.
        final String action = intent.getAction();
        if (action.equals("com.mivorio.dev127586.app1073609.AudioCache.action.START")) {
            // nothing to do
        } else if (action.equals("com.mivorio.dev127586.app1073609.AudioCache.action.SAVE_CACHE")) {
            String key = intent.getStringExtra("com.mivorio.dev127586.app1073609.extra.FILENAME");
            // A missing or empty FILENAME falls back to the current key.
            if ((key == null || key.length() == 0) && currentKey != null && currentKey.length() > 0) {
                key = currentKey;
            }
            // Saves when ONLY_IF_CHANGED is absent or false, and otherwise only when the map is
            // dirty.
            if (!intent.getBooleanExtra("com.mivorio.dev127586.app1073609.extra.ONLY_IF_CHANGED", false) || isDirty()) {
                saveCache(key);
            }
        } else if (action.equals("com.mivorio.dev127586.app1073609.AudioCache.action.LOAD_CACHE")) {
            String key = intent.getStringExtra("com.mivorio.dev127586.app1073609.extra.FILENAME");
            if ((key == null || key.length() == 0) && currentKey != null && currentKey.length() > 0) {
                key = currentKey;
            }
            startLoading(key);
        } else if (action.equals("com.mivorio.dev127586.app1073609.AudioCache.action.SET_ITEM")) {
            // nothing to do
        } else if (action.equals("com.mivorio.dev127586.app1073609.AudioCache.action.DOWNLOAD")) {
            String key = intent.getStringExtra("com.mivorio.dev127586.app1073609.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.mivorio.dev127586.app1073609.extra.OVERWRITE", false);
            boolean canAutoplay = intent.getBooleanExtra("com.mivorio.dev127586.app1073609.extra.AUTOPLAY", false);
            PendingIntent pendingIntent = intent.getParcelableExtra("com.mivorio.dev127586.app1073609.extra.AUTOPLAY_INTENT");
            startDownload(key, overwrite, canAutoplay, pendingIntent);
        } else if (action.equals("com.mivorio.dev127586.app1073609.AudioCache.action.DELETE")) {
            String key = intent.getStringExtra("com.mivorio.dev127586.app1073609.extra.FROM_URI");
            deleteCachedFile(key);
        }
        // START_NOT_STICKY: the system does not recreate the service to redeliver commands after
        // killing it.
        return START_NOT_STICKY;
    }

    /**
     * The set is created on first use. A duplicate add has no effect.
     */
    private void addPendingDownload(String key) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(key);
    }

    /**
     * Drops the set once it is empty, so a null set means nothing is pending.
     */
    private void removePendingDownload(String key) {
        if (pendingDownloads != null) {
            pendingDownloads.remove(key);
            if (pendingDownloads.isEmpty()) {
                pendingDownloads = null;
            }
        }
    }

    final void broadcastDownloaded(String key, String path) {
        // File download has finished
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev127586.app1073609.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev127586.app1073609.extra.FROM_URI", key);
        intent.putExtra("com.mivorio.dev127586.app1073609.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String key, final String path) {
        // File delete has finished
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev127586.app1073609.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev127586.app1073609.extra.FROM_URI", key);
        intent.putExtra("com.mivorio.dev127586.app1073609.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastAlreadyInCache(final String key, final String path) {
        // File is already present in cache
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev127586.app1073609.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev127586.app1073609.extra.FROM_URI", key);
        intent.putExtra("com.mivorio.dev127586.app1073609.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The first argument goes into the FILE extra. Callers in this class pass the item key there.
     */
    final void broadcastErrorMessage(String path, String message) {
        // Report an error with a message
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev127586.app1073609.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev127586.app1073609.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.mivorio.dev127586.app1073609.extra.FILE", path);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sends an empty FILE extra and no ERROR_MESSAGE.
     */
    final void broadcastError() {
        // Report an error without a message
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev127586.app1073609.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev127586.app1073609.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloading(String key, String path) {
        // File download has started
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev127586.app1073609.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev127586.app1073609.extra.FROM_URI", key);
        intent.putExtra("com.mivorio.dev127586.app1073609.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastSaved(String key) {
        // cache has been successfully saved
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev127586.app1073609.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev127586.app1073609.extra.FILENAME", key);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Setting only alert once keeps repeated progress updates from alerting again. Ongoing keeps
     * the notification from being swiped away while downloads run.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false)
            ;
        }
        return notificationBuilder;
    }

    /**
     * Null-safe, and false whenever nothing is pending.
     */
    final boolean isQueued(String key) {
        return (pendingDownloads != null && key != null && pendingDownloads.contains(key));
    }

    /**
     * Returns true when the key is already queued, is cached with its file on disk, or has had its
     * download started. It returns false for a missing key or map, or when there is no connection.
     * The notification is shown before the checks, and each exit after that point except a started
     * download calls endForegroundNotification to rebalance the count. Example: a cached file that
     * exists takes the count up and back by one, sets READY and broadcasts ALREADY_IN_CACHE.
     */
    public final boolean startDownload(final String key, final boolean overwrite, final boolean canAutoplay, final PendingIntent pendingIntent) {
        if (isQueued(key)) {
            // is already in processing queue
            return true;
        }
        // Show an initial notification
        showForegroundNotification(getNotificationBuilder()
                .setContentText("")
                .build());
        if (currentCache != null && key != null && key.length() > 0) {
            if (!overwrite && currentCache.isCached(key)) {
                String path = currentCache.getFilePath(key);
                // An item marked cached whose file is gone falls through to a new download.
                if (new File(path).exists()) {
                    // file is already present in cache
                    currentCache.setState(key, CacheItem.CacheState.READY);
                    broadcastAlreadyInCache(key, path);
                    endForegroundNotification();
                    return true;
                }
            }
            // need to download the file - check for connectivity
            if (NetworkUtils.isConnected()) {
                currentCache.setState(key, CacheItem.CacheState.QUEUED);
                File folder = new File(currentCache.getDirectory());
                // The mkdirs result is not checked. It is also false when the folder already
                // exists.
                folder.mkdirs();
                // The temp path is stored on the item, while TO_PATH below passes the final file
                // path to the downloader.
                String tempPath = currentCache.createTempPath(key);
                currentCache.setTempPath(key, tempPath);
                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.mivorio.dev127586.app1073609.extra.FROM_URI", key);
                intent.putExtra("com.mivorio.dev127586.app1073609.extra.TO_PATH", currentCache.getFilePath(key));
                intent.putExtra("com.mivorio.dev127586.app1073609.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.mivorio.dev127586.app1073609.extra.AUTOPLAY", canAutoplay);
                // Echoed back in every downloader broadcast and compared with currentKey to route
                // the result.
                intent.putExtra("com.mivorio.dev127586.app1073609.extra.AUDIO_CACHE_FILENAME", currentKey);
                intent.putExtra("com.mivorio.dev127586.app1073609.extra.TIMESTAMP", System.currentTimeMillis());
                if (pendingIntent != null) {
                    intent.putExtra("com.mivorio.dev127586.app1073609.extra.AUTOPLAY_INTENT", pendingIntent);
                }
                // The downloader always gets false here. The overwrite argument only decides
                // whether the cache check above is skipped.
                intent.putExtra("com.mivorio.dev127586.app1073609.extra.OVERWRITE", false);
                // Asks the downloader to reject text/html responses, alongside the audio Accept
                // header.
                ArrayList<String> unacceptable = new ArrayList<>();
                unacceptable.add("text/html");
                intent.putStringArrayListExtra("com.mivorio.dev127586.app1073609.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);
                startService(intent);
                // Added after the service starts, so a second call for the same key returns early
                // through isQueued.
                addPendingDownload(key);
                return true;
            }
        }
        endForegroundNotification();
        return false;
    }

    /**
     * Same as startDownload with no overwrite, no autoplay and no PendingIntent.
     */
    public final boolean enqueueDownload(final String key) {
        return startDownload(key, false, false, null);
    }

    /**
     * Only items in QUEUED or DOWNLOADING state are cancelled. The outcome arrives later as a
     * FileDownloader CANCELLED broadcast, which sets CANCELLED and releases the foreground slot.
     */
    public final void cancelDownload(String key) {
        if (currentCache != null) {
            if (key != null && key.length() > 0) {
                CacheItem.CacheState status = currentCache.getState(key);
                if (status == CacheItem.CacheState.QUEUED || status == CacheItem.CacheState.DOWNLOADING) {
                    Intent intent = new Intent("com.mivorio.dev127586.app1073609.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                    intent.putExtra("com.mivorio.dev127586.app1073609.extra.FROM_URI", key);
                    intent.putExtra("com.mivorio.dev127586.app1073609.extra.TIMESTAMP", System.currentTimeMillis());
                    intent.putExtra("com.mivorio.dev127586.app1073609.extra.AUDIO_CACHE_FILENAME", currentKey);
                    startService(intent);
                }
            }
        }
    }

    /**
     * Returns true whenever the key is cached in the current map, before the asynchronous delete
     * has a result. It returns false for a missing map or key, for an uncached key, and whenever
     * there is no connection.
     */
    public final boolean deleteCachedFile(final String key) {
        boolean result = false;
        if (currentCache != null) {
            if (key != null && key.length() > 0 && NetworkUtils.isConnected()) {
                if (currentCache.isCached(key)) {
                    // the file is in the cache - delete that
                    final String path = currentCache.getFilePath(key);
                    if (path != null && path.length() > 0) {
                        if (new File(path).exists()) {
                            // On success the callback clears the item's flag, sets READY and
                            // broadcasts DELETED. On failure it broadcasts an error message that
                            // contains the path.
                            FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteResultCallback() {
                                @Override
                                public void onResult(boolean success) {
                                    if (success) {
                                        // the file has been deleted
                                        currentCache.setFlag(key, false);
                                        currentCache.setState(key, CacheItem.CacheState.READY);
                                        broadcastDeleted(key, path);
                                    } else {
                                        broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
                                    }
                                }
                            });
                            task.execute(path);
                        } else {
                            // The file is already gone, so only the item is reset and nothing is
                            // broadcast.
                            currentCache.setFlag(key, false);
                            currentCache.setState(key, CacheItem.CacheState.READY);
                        }
                    }
                    result = true;
                }
            }
        }
        return result;
    }

    /**
     * Set when a save succeeds. isDirty compares it with lastChangeTime.
     */
    private long lastSaveTime;
    private long lastChangeTime;
    /**
     * An optional second listener that receives every status change after the broadcast.
     */
    private CacheCallback.StatusCallback statusCallback;
    /**
     * Attached to each map made current. Every state change marks the cache dirty and broadcasts
     * STATUS_CHANGE with the enum name and the key.
     */
    private StatusCallback cacheStatusCallback = new StatusCallback() {
        @Override
        public void onStatusChanged(final String key, final CacheItem.CacheState status) {
            lastChangeTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction("com.mivorio.dev127586.app1073609.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.mivorio.dev127586.app1073609.extra.STATUS", status.name());
            intent.putExtra("com.mivorio.dev127586.app1073609.extra.FILE", key);
            broadcastManager.sendBroadcast(intent);
            if (statusCallback != null) {
                statusCallback.onStatusChanged(key, status);
            }
        }
    };

    /**
     * After onDestroy currentCache is null, so this and the accessors below return empty defaults
     * or do nothing.
     */
    public final CacheItem getCacheItem(String key) {
        return (currentCache != null) ? currentCache.getCacheItem(key) : CacheItem.empty();
    }

    public final void setItemFlag(String key, boolean flag) {
        if (currentCache != null) {
            currentCache.setFlag(key, flag);
        }
    }

    public final void setItemSize(String key, int size) {
        if (currentCache != null) {
            currentCache.setSize(key, size);
        }
    }

    public final void setItemSizeAndStatus(String key, int size, CacheItem.CacheState status) {
        if (currentCache != null) {
            currentCache.setSizeAndState(key, size, status);
        }
    }

    public final void setItemStatus(String key, CacheItem.CacheState status) {
        if (currentCache != null) {
            currentCache.setState(key, status);
        }
    }

    public final boolean isKnown(String key) {
        return (currentCache != null) && currentCache.isKnown(key);
    }

    public final boolean isCached(String key) {
        return (currentCache != null) && currentCache.isCached(key);
    }

    public final String getFilePath(String key) {
        return (currentCache != null) ? currentCache.getFilePath(key) : "";
    }

    public final String getFileName(String key) {
        return (currentCache != null) ? currentCache.getFileName(key) : "";
    }

    public final String getCacheDirectory() {
        return (currentCache != null) ? currentCache.getDirectory() : "";
    }

    /**
     * The filename must be non-null. Keys flagged as not found and the current key are skipped.
     * The load does not set pendingLoadKey, and its result is handled by the merge branch of
     * AudioCacheLoaderReceiver.
     */
    public final void mergeAndDelete(String filename) {
        if (filename.length() > 0 && !isMarkedNotFound(this, filename) && !filename.equals(currentKey)) {
            // try and load without becoming the current file
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.mivorio.dev127586.app1073609.extra.FILENAME", filename);
            intent.putExtra("com.mivorio.dev127586.app1073609.extra.MERGE_AND_DELETE", true);
            startService(intent);
        }
    }

    /**
     * The key must be non-null, and an empty key does nothing.
     */
    public final void setCurrentFile(String key) {
        if (key.length() > 0) {
            if (currentCache != null) {
                if (key.equals(currentKey)) {
                    // nothing to do
                    return;
                }
                // If nothing is registered for the key, selectFile replaces the current map with a
                // new empty one and loads it. If a map is registered, it receives the current map
                // through mergeFrom.
                if (currentKey == null || currentKey.length() <= 0) {
                    // no previous file: take over the current map
                    selectFile(key, true);
                    return;
                }
                // save any changes to the current cache
                saveCurrent();
            }
            // now load the new file and set that as current
            selectFile(key, false);
        }
    }

    /**
     * Only defers to the platform. Low memory does not trigger a save.
     */
    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Receivers are unregistered and the pending keys cleared before the final save. That save is
     * therefore not blocked by an earlier pendingSaveKey, and its result broadcast is not received
     * by this instance.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            pendingSaveKey = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            pendingLoadKey = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // save any cache that has changed
        saveIfChanged();
        if (currentCache != null) {
            // The map may stay in the static registry, so its callbacks are detached to stop them
            // calling into this destroyed service. selectFile reattaches them in a later instance.
            currentCache.statusCallback = null;
            currentCache.deleteCallback = null;
        }
        currentCache = null;
        super.onDestroy();
    }

    /**
     * Returning true asks the system to call onRebind when clients bind again.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

}
