package com.mivorio.dev127586.app1073609;

/**
 * One entry of the download cache index (AudioCacheMap), keyed there by the track's URL.
 */
public class CacheItem {
    public enum CacheState {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, ERROR, CANCELLED, PLAYING, PAUSED, STOPPED, STREAMING
    }

    /** The file's name in the cache directory. */
    public String fileName;
    public CacheState state = CacheState.NONE;
    /** Set while the downloaded file is kept in the cache. */
    public boolean cached;
    int size;
    /** Where the download is written until it is complete. */
    String tempPath;

    /** A fresh item that is in no map. */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
