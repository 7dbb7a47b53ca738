package com.mivorio.dev127586.app1073609;

import android.content.Context;
import android.os.Environment;
import android.webkit.URLUtil;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The download cache index: a CacheItem per key (a track's URL) with its state, size, file name and
 * flag. The files are kept in one folder of the shared storage; the index is saved to and loaded
 * from a private file of the app. Past its capacity the least recently used item is dropped and
 * its file deleted, which is reported to deleteCallback.
 */
public class AudioCacheMap {
    public interface DeleteCallback {
        void onDelete(String key, String path, boolean success);
    }

    static final AudioCacheMap EMPTY = new AudioCacheMap();

    DeleteCallback deleteCallback;
    CacheCallback.StatusCallback statusCallback;
    private final Map<String, CacheItem> items;

    /** A map without a capacity limit. */
    public AudioCacheMap() {
        this(0, null);
    }

    public AudioCacheMap(final int capacity, DeleteCallback deleteCallback) {
        this.deleteCallback = deleteCallback;
        items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                if (capacity > 0 && size() > capacity) {
                    deleteFile(eldest.getKey(), new File(getDirectory(), eldest.getValue().fileName).getAbsolutePath());
                    return true;
                }
                return false;
            }
        };
    }

    private void deleteFile(final String key, final String path) {
        if (new File(path).exists()) {
            new FileDeleteTask(new FileDeleteTask.DeleteResultCallback() {
                @Override
                public void onResult(boolean success) {
                    if (deleteCallback != null) {
                        deleteCallback.onDelete(key, path, success);
                    }
                }
            }).execute(path);
        }
    }

    /** The item for key, made when the key is new. */
    private synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            item.fileName = getFileName(key);
            items.put(key, item);
        }
        return item;
    }

    /** Returns CacheItem.empty() for an unknown key. */
    public synchronized CacheItem getCacheItem(String key) {
        CacheItem item = items.get(key);
        return (item != null) ? item : CacheItem.empty();
    }

    public synchronized boolean isKnown(String key) {
        return items.containsKey(key);
    }

    public synchronized boolean isCached(String key) {
        CacheItem item = items.get(key);
        return item != null && item.cached;
    }

    public synchronized CacheItem.CacheState getState(String key) {
        CacheItem item = items.get(key);
        return (item != null) ? item.state : CacheItem.CacheState.NONE;
    }

    public String getDirectory() {
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC), "AudioCache").getAbsolutePath();
    }

    /**
     * A key's file name: the one on its item, or one made from the URL. A name without '/' is taken
     * as a file name already, so the screens can look up a path by an item's fileName.
     */
    public synchronized String getFileName(String key) {
        CacheItem item = items.get(key);
        if (item != null && item.fileName != null && item.fileName.length() > 0) {
            return item.fileName;
        }
        if (key.indexOf('/') < 0) {
            return key;
        }
        // The hash tells apart tracks of the same name from different places.
        return Integer.toHexString(key.hashCode()) + "_" + URLUtil.guessFileName(key, null, null);
    }

    public String getFilePath(String key) {
        return new File(getDirectory(), getFileName(key)).getAbsolutePath();
    }

    /** The downloader writes here until the file is complete. */
    public String createTempPath(String key) {
        return getFilePath(key) + ".part";
    }

    public void setTempPath(String key, String tempPath) {
        getItem(key).tempPath = tempPath;
    }

    /** The file is taken to be in the cache directory; its name is kept. */
    public void setPath(String key, String path) {
        getItem(key).fileName = new File(path).getName();
    }

    public void setFlag(String key, boolean flag) {
        getItem(key).cached = flag;
    }

    public void setSize(String key, int size) {
        getItem(key).size = size;
    }

    public void setSizeAndState(String key, int size, CacheItem.CacheState state) {
        setSize(key, size);
        setState(key, state);
    }

    /** A change of state is reported to statusCallback. */
    public void setState(String key, CacheItem.CacheState state) {
        CacheItem item = getItem(key);
        if (item.state != state) {
            item.state = state;
            if (statusCallback != null) {
                statusCallback.onStatusChanged(key, state);
            }
        }
    }

    /** Takes in every item of other, replacing its own items of the same keys. */
    public void mergeFrom(AudioCacheMap other) {
        Map<String, CacheItem> otherItems;
        synchronized (other) {
            otherItems = new LinkedHashMap<>(other.items);
        }
        synchronized (this) {
            items.putAll(otherItems);
        }
    }

    /**
     * Adds the items of the app's private file filename; throws FileNotFoundException when there is
     * no such file.
     */
    public void load(Context context, String filename, CacheDownloadTask task) throws IOException {
        DataInputStream in = new DataInputStream(context.openFileInput(filename));
        try {
            for (int count = in.readInt(); count > 0 && !task.isCancelled(); --count) {
                String key = in.readUTF();
                CacheItem item = new CacheItem();
                item.fileName = in.readUTF();
                item.state = CacheItem.CacheState.valueOf(in.readUTF());
                item.cached = in.readBoolean();
                item.size = in.readInt();
                synchronized (this) {
                    items.put(key, item);
                }
            }
        } finally {
            in.close();
        }
    }

    /** Nothing is written when the task is cancelled before all items are in. */
    public void save(Context context, String filename, CacheDownloadTask task) throws IOException {
        Map<String, CacheItem> saved;
        synchronized (this) {
            saved = new LinkedHashMap<>(items);
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(bytes);
        data.writeInt(saved.size());
        for (Map.Entry<String, CacheItem> entry : saved.entrySet()) {
            if (task.isCancelled()) {
                return;
            }
            CacheItem item = entry.getValue();
            data.writeUTF(entry.getKey());
            data.writeUTF(item.fileName);
            data.writeUTF(item.state.name());
            data.writeBoolean(item.cached);
            data.writeInt(item.size);
        }
        OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
        try {
            bytes.writeTo(out);
        } finally {
            out.close();
        }
    }
}
