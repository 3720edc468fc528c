/*
 * Holds one CacheItem per track address behind the map's own lock. The access-ordered
 * LinkedHashMap moves an entry to the newest end on each get or put, and removeEldestEntry keeps
 * the size at the capacity by deleting the evicted entry's file through FileDeleter. Writers go
 * through item(), which adds missing entries, while readers go through getItem(), which returns an
 * empty item without storing it. writeTo and readFrom keep entries as a JSON array in iteration
 * order, so recency survives a save and load.
 */
package com.dalravik.djsiulremixoffline;

import android.os.Environment;
import android.webkit.URLUtil;

import com.dalravik.djsiulremixoffline.CacheItem.CacheStatus;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The downloaded tracks, by their address, kept in least-recently-used order. Past the capacity
 * the eldest entry goes and its file is deleted. Saved as a JSON file, eldest entry first.
 */
public class AudioCacheMap {

    /**
     * Told the evicted key, its path and whether FileDeleter managed to delete the file.
     */
    public interface DeleteCallback {
        void onDeleted(String key, String path, boolean deleted);
    }

    /**
     * With capacity 0 every put is evicted at once, so this shared map stays empty, and a null
     * callback means evictions report to no one.
     */
    public static final AudioCacheMap EMPTY_CACHE = new AudioCacheMap(0, null);

    public volatile StatusListener listener;
    public volatile DeleteCallback deleteCallback;

    private final int capacity;
    /**
     * The true flag selects access order, so iteration runs from least to most recently used, and
     * getItem, which uses get, counts as a use while hasItem does not.
     */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
            // Example: with capacity 3, adding a fourth distinct key makes the size 4, so the
            // least recently used entry is dropped and its file deleted.
            if (size() <= capacity) {
                return false;
            }
            deleteFile(eldest.getKey(), eldest.getValue().path);
            return true;
        }
    };

    public AudioCacheMap(int capacity, DeleteCallback deleteCallback) {
        this.capacity = capacity;
        this.deleteCallback = deleteCallback;
    }

    /**
     * A null or empty path means nothing was saved, so no deletion starts and the callback is not
     * told.
     */
    private void deleteFile(final String key, final String path) {
        if (path != null && path.length() > 0) {
            new FileDeleter(new FileDeleter.DeleteCallback() {
                @Override
                public void onDeleted(boolean deleted) {
                    // Read once into a local because the volatile field may be replaced by another
                    // thread before the deletion reports.
                    DeleteCallback callback = deleteCallback;
                    if (callback != null) {
                        callback.onDeleted(key, path, deleted);
                    }
                }
            }).execute(path);
        }
    }

    /** The item of the key, put in as a new one where there is none. */
    private CacheItem item(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            // The put may evict the eldest entry; with capacity 0 it evicts this new item, which
            // is still returned.
            item = CacheItem.empty();
            items.put(key, item);
        }
        return item;
    }

    public synchronized boolean hasItem(String key) {
        return items.containsKey(key);
    }

    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        // A missing key gives a fresh empty item that is not stored, so read-only calls never add
        // entries.
        return item != null ? item : CacheItem.empty();
    }

    public synchronized CacheStatus getStatus(String key) {
        return getItem(key).status;
    }

    public void setStatus(String key, CacheStatus status) {
        boolean changed;
        synchronized (this) {
            CacheItem item = item(key);
            changed = item.status != status;
            item.status = status;
        }
        // The listener runs only when the status really changed, and after the lock is released.
        StatusListener statusListener = listener;
        if (changed && statusListener != null) {
            statusListener.onStatusChanged(key, status);
        }
    }

    public synchronized void setFlag(String key, boolean flag) {
        item(key).flag = flag;
    }

    public synchronized boolean isCached(String key) {
        return getItem(key).flag;
    }

    public synchronized String getPath(String key) {
        return getItem(key).path;
    }

    public synchronized void setSavePath(String key, String path) {
        item(key).path = path;
    }

    public synchronized void setProgress(String key, int progress) {
        item(key).progress = progress;
    }

    /**
     * Two separately locked steps, so another thread may act between them; the listener hears of
     * the status only after the progress is set.
     */
    public void setProgressStatus(String key, int progress, CacheStatus status) {
        setProgress(key, progress);
        setStatus(key, status);
    }

    /** The name of the key's file, "" when it has none. */
    public synchronized String getFileName(String key) {
        // Only the last path segment is kept, e.g. .../audio_cache/T_song.mp3 gives T_song.mp3.
        return new File(getPath(key)).getName();
    }

    /** The folder downloads go into: the app's own folder on external storage. */
    public String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(), "Android/data/com.dalravik.djsiulremixoffline/files/audio_cache").getPath();
    }

    /** A path in the download folder, not yet taken, for a new download of the key. */
    public String newTempPath(String key) {
        String name = URLUtil.guessFileName(key, null, null);
        File path = new File(getDirectory(), System.currentTimeMillis() + "_" + name);
        // On a clash a counter goes in, T_1_song.mp3, T_2_song.mp3 and so on, with the time read
        // again each try; the path is only checked, not created.
        for (int i = 1; path.exists(); i++) {
            path = new File(getDirectory(), System.currentTimeMillis() + "_" + i + "_" + name);
        }
        return path.getPath();
    }

    /** Puts the other map's items into this one. */
    public void mergeFrom(AudioCacheMap other) {
        // Copies the other map's entries under its lock, then inserts under this map's lock, so
        // the two locks are never held together.
        List<Map.Entry<String, CacheItem>> entries;
        synchronized (other) {
            entries = new ArrayList<>(other.items.entrySet());
        }
        synchronized (this) {
            // Inserted eldest first, so they end as this map's newest entries in their old order;
            // the CacheItem objects are shared, and going past capacity evicts this map's eldest.
            for (Map.Entry<String, CacheItem> entry : entries) {
                items.put(entry.getKey(), entry.getValue());
            }
        }
    }

    public synchronized void writeTo(File file) throws IOException {
        try (OutputStream out = new FileOutputStream(file)) {
            JSONArray array = new JSONArray();
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                // Status is stored as the enum constant's name, which readFrom turns back with
                // valueOf.
                array.put(new JSONObject().put("key", entry.getKey()).put("path", item.path).put("flag", item.flag)
                        .put("status", item.status.name()).put("progress", item.progress));
            }
            out.write(array.toString().getBytes(StandardCharsets.UTF_8));
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    public static AudioCacheMap readFrom(File file, int capacity) throws IOException {
        byte[] data = new byte[(int) file.length()];
        try (InputStream in = new FileInputStream(file)) {
            int read = 0;
            int n;
            // Loops because one read may return fewer bytes than asked, stopping at the file's
            // length as measured before opening or at end of stream.
            while (read < data.length && (n = in.read(data, read, data.length - read)) >= 0) {
                read += n;
            }
        }
        try {
            JSONArray array = new JSONArray(new String(data, StandardCharsets.UTF_8));
            AudioCacheMap map = new AudioCacheMap(capacity, null);
            for (int i = 0; i < array.length(); i++) {
                JSONObject json = array.getJSONObject(i);
                // Re-adding in file order makes the first entry the eldest again; any missing
                // field or unknown status name aborts the whole read with IOException.
                CacheItem item = map.item(json.getString("key"));
                item.path = json.getString("path");
                item.flag = json.getBoolean("flag");
                item.status = CacheStatus.valueOf(json.getString("status"));
                item.progress = json.getInt("progress");
            }
            return map;
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException(e);
        }
    }
}
