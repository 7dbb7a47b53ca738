/*
 * Each save request runs on the IntentService's worker thread, one at a time. The map comes from
 * AudioCacheService's registry, so only a name already registered there can be saved.
 */
package com.mivorio.dev127586.app1073609;

import android.app.IntentService;
import android.app.Notification;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Saves the map registered with AudioCacheService under FILENAME to the file of that name, and
 * broadcasts SAVED or ERROR with the request's extras. It is started as a foreground
 * service, on the channel AudioCacheService has made.
 */
public class AudioCacheSaver extends IntentService {
    /**
     * The name passed up names the worker thread.
     */
    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // On Android O and later the notification makes the save a foreground service. Older
        // versions run it as a plain background service.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Notification notification = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.audio_notification_saving))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(R.drawable.ic_save_white_24dp)
                    .setShowWhen(false)
                    .build();
            startForeground(R.id.audio_cache_save_notification, notification);
        }
        // The superclass queues the intent for onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.mivorio.dev127586.app1073609.extra.FILENAME");
        // This is null when no map is registered under the name, and the result then stays ERROR
        // without any file being written.
        AudioCacheMap map = AudioCacheService.getCache(filename);
        // The result stays ERROR unless save returns normally, and an IOException is only printed.
        String result = "ERROR";
        if (map != null) {
            try {
                map.save(this, filename, new CancelableProgress());
                result = "SAVED";
            } catch (IOException err) {
                err.printStackTrace();
            }
        }
        // The action ends in the result word, so a failed save broadcasts
        // ...AudioCacheSaver.broadcast.ERROR.
        Intent message = new Intent("com.mivorio.dev127586.app1073609.AudioCacheSaver.broadcast." + result);
        message.addCategory(Intent.CATEGORY_DEFAULT);
        // The request's extras, FILENAME among them, are copied so a receiver can tell which save
        // the broadcast answers.
        message.putExtras(intent.getExtras());
        LocalBroadcastManager.getInstance(this).sendBroadcast(message);
    }
}
