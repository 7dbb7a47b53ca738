package com.mivorio.dev127586.app1073609;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads the cache index file named in FILENAME into a map that it registers with
 * AudioCacheService under that name, and broadcasts LOADED, FILE_NOT_FOUND or ERROR
 * with the request's extras.
 */
public class AudioCacheLoader extends IntentService {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.mivorio.dev127586.app1073609.extra.FILENAME");
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCapacity(), null);
        String result = "ERROR";
        try {
            map.load(this, filename, new CancelableProgress());
            AudioCacheService.registerCache(filename, map);
            result = "LOADED";
        } catch (FileNotFoundException err) {
            result = "FILE_NOT_FOUND";
        } catch (IOException err) {
            err.printStackTrace();
        }
        Intent message = new Intent("com.mivorio.dev127586.app1073609.AudioCacheLoader.broadcast." + result);
        message.addCategory(Intent.CATEGORY_DEFAULT);
        message.putExtras(intent.getExtras());
        LocalBroadcastManager.getInstance(this).sendBroadcast(message);
    }
}
