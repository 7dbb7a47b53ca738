package com.mivorio.dev127586.app1073609;

/**
 * Handed to AudioCacheMap.load/save, which stop between items once it is cancelled.
 */
public class CancelableProgress implements CacheDownloadTask {
    private volatile boolean cancelled;

    @Override
    public void cancel() {
        cancelled = true;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }
}
