package com.mivorio.dev127586.app1073609;

/**
 * A load or save of a cache index that another thread may stop.
 */
public interface CacheDownloadTask {
    void cancel();

    boolean isCancelled();
}
