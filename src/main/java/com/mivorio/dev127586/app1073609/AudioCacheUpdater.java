/*
 * Runs audio cache updates on a background worker thread. A SET_DOWNLOADED request loads the
 * control file named by its extras, marks the given key as downloaded at the given path, and saves
 * the file back. It reports the outcome as a local SAVED, CANCELLED or ERROR broadcast that
 * carries the request's extras. onStartCommand runs on the main thread before each intent is
 * queued: it raises a foreground notification on API 26 and later, and for CANCEL it cancels the
 * running task through the shared cacheTask field. The worker's finally block drops foreground
 * state after each request.
 */
package com.mivorio.dev127586.app1073609;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class AudioCacheUpdater extends IntentService {
    /**
     * All startForeground calls use this one id, so each new start updates a single notification
     * instead of adding another.
     */
    private static int NOTIFICATION_ID = R.id.audio_cache_save_notification;
    /**
     * Must match the channel created in onCreate, because the builder in onStartCommand posts to
     * this id.
     */
    private static String CHANNEL_ID = "audio_cache";
    /**
     * Holds the load or save task now running on the worker thread, and is null when nothing runs.
     * It is written there and read from the main thread by onStartCommand and onDestroy, hence
     * volatile.
     */
    private volatile CacheDownloadTask cacheTask;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * True only while startForeground is in effect. This lets onDestroy and the worker's finally
     * block skip stopForeground when it was never raised, as below API 26.
     */
    private volatile boolean foreground;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    /**
     * Copies the request's extras only when they exist, so listeners can tell which key failed.
     */
    private void broadcastError(Intent intent) {
        Intent message = new Intent();
        message.setAction("com.mivorio.dev127586.app1073609.AudioCacheUpdater.broadcast.ERROR");
        message.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null && intent.getExtras() != null) {
            message.putExtras(intent.getExtras());
        }
        localBroadcastManager.sendBroadcast(message);
    }

    /**
     * Sends the original request's extras with the cancel notice so a listener can match it to its
     * request.
     */
    private void broadcastCancelled(Intent intent) {
        Intent message = new Intent();
        message.setAction("com.mivorio.dev127586.app1073609.AudioCacheUpdater.broadcast.CANCELLED");
        message.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) {
            message.putExtras(intent.getExtras());
        }
        localBroadcastManager.sendBroadcast(message);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Every broadcast method uses this field, and onCreate always runs before any intent
        // reaches onHandleIntent.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        NotificationManager notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist only from API 26. Low importance with badge, lights and
        // vibration off and secret lockscreen visibility keeps the saving notice quiet.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel mChannel = new NotificationChannel(CHANNEL_ID, getString(R.string.audio_manager_notification_channel), importance);
            mChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            mChannel.setShowBadge(false);
            mChannel.enableLights(false);
            mChannel.enableVibration(false);
            notificationManager.createNotificationChannel(mChannel);
        }
    }

    @Override
    public void onDestroy() {
        // Cancelling here lets the worker's isCancelled check stop a load or save that is still
        // running when the service is torn down.
        if (cacheTask != null) {
            cacheTask.cancel();
            cacheTask = null;
        }

        if (foreground) {
            stopForeground(true);
            foreground = false;
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        try {
            if (intent != null) {
                final String action = intent.getAction();
                // All three extras must be non-empty: the control file path, the key and the final
                // path. If any is missing, control falls out of the nested checks to the ERROR
                // broadcast at the end.
                if ("com.mivorio.dev127586.app1073609.AudioCacheUpdater.action.SET_DOWNLOADED".equals(action)) {
                    String tmpPath = intent.getStringExtra("com.mivorio.dev127586.app1073609.extra.AUDIO_CACHE_FILENAME");
                    if (tmpPath != null && tmpPath.length() > 0) {
                        String key = intent.getStringExtra("com.mivorio.dev127586.app1073609.extra.KEY");
                        if (key != null && key.length() > 0) {
                            String path = intent.getStringExtra("com.mivorio.dev127586.app1073609.extra.PATH");
                            if (path != null && path.length() > 0) {
                                AudioCacheMap map = new AudioCacheMap();

                                // Load the control file.
                                CacheDownloadTask loadTask = new CancelableProgress();
                                // The task is published before loading so that a CANCEL arriving
                                // on the main thread can reach it.
                                cacheTask = loadTask;
                                try {
                                    // The task is handed to the load so a CANCEL handled in
                                    // onStartCommand on the main thread can stop it.
                                    map.load(this, tmpPath, loadTask);
                                    // onDestroy may set cacheTask to null from the main thread
                                    // while the load runs, hence the local reference.
                                    if (loadTask.isCancelled()) {
                                        // Cancelled.
                                        broadcastCancelled(intent);
                                        cacheTask = null;
                                        return;
                                    }
                                    cacheTask = null;
                                } catch (FileNotFoundException err) {

                                } catch (IOException err) {
                                    err.printStackTrace();
                                    cacheTask = null;
                                    broadcastError(intent);
                                    return;
                                }

                                // This is also reached when the control file is missing, because
                                // the FileNotFoundException catch above is empty. The key is then
                                // recorded in the map and saved to tmpPath.
                                map.setPath(key, path);
                                map.setFlag(key, true);
                                map.setState(key, CacheItem.CacheState.DOWNLOADED);

                                if (tmpPath != null && tmpPath.length() > 0) {
                                    CacheDownloadTask saveTask = new CancelableProgress();
                                    cacheTask = saveTask;
                                    try {
                                        // The updated map is written back to the same path it was
                                        // loaded from.
                                        map.save(this, tmpPath, saveTask);
                                        if (saveTask.isCancelled()) {
                                            // Cancelled.
                                            broadcastCancelled(intent);
                                            return;
                                        }

                                        cacheTask = null;

                                        // Broadcast saved message.
                                        Intent message = new Intent();
                                        message.setAction("com.mivorio.dev127586.app1073609.AudioCacheUpdater.broadcast.SAVED");
                                        message.addCategory(Intent.CATEGORY_DEFAULT);
                                        if (intent != null) {
                                            message.putExtras(intent.getExtras());
                                        }
                                        localBroadcastManager.sendBroadcast(message);
                                        // Returning here skips the ERROR broadcast after the
                                        // nested checks.
                                        return;
                                    } catch (IOException err) {
                                        // A failed save falls through to the ERROR broadcast.
                                        err.printStackTrace();
                                    }
                                }
                            }
                        }
                    }

                    // Reached when one of the three extras is missing or saving the control file failed.
                    broadcastError(intent);
                } else if ("com.mivorio.dev127586.app1073609.AudioCacheUpdater.action.CANCEL".equals(action)) {

                }
            }
        } finally {
            // Removes the notification however the request ended; the next onStartCommand raises
            // it again.
            if (foreground) {
                stopForeground(true);
                foreground = false;
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            // On API 26 and later, every incoming intent, CANCEL included, first puts the service
            // in the foreground with the saving notification.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                Notification notification = new NotificationCompat.Builder(getApplicationContext(), CHANNEL_ID)
                        .setContentTitle(getString(R.string.audio_notification_saving))
                        .setContentText("")
                        .setCategory(Notification.CATEGORY_SERVICE)
                        .setSmallIcon(R.drawable.ic_save_white_24dp)
                        .setShowWhen(false)
                        .build();
                foreground = true;
                startForeground(NOTIFICATION_ID, notification);
            }
            String action = intent.getAction();
            // CANCEL is handled here on the main thread because the worker takes intents one at a
            // time and would see it only after the current save. Cancelling cacheTask stops the
            // running load or save, and stopSelf ends the service.
            if (action != null && action.equals("com.mivorio.dev127586.app1073609.AudioCacheUpdater.action.CANCEL")) {
                if (cacheTask != null) {
                    cacheTask.cancel();
                }
                stopForeground(true);
                foreground = false;
                stopSelf();
            }
        }
        // The superclass queues the intent for onHandleIntent, so a CANCEL also reaches the
        // worker, where its branch does nothing.
        return super.onStartCommand(intent, flags, startId);
    }
}
