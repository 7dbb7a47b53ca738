package com.mivorio.dev127586.app1073609;

/**
 * Implemented by the cache service; its nested callback reports state changes of cache items.
 */
public interface CacheCallback {
    interface StatusCallback {
        void onStatusChanged(String key, CacheItem.CacheState status);
    }
}
