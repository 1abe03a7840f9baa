/*
 * Keeps the cache index in a LinkedHashMap in access order, so get and put move an item to the
 * youngest end while containsKey does not. Once a put pushes the size past maxItems,
 * removeEldestEntry evicts the eldest entry. Evicted items are parked in evicted under the lock
 * and later drained by deleteEvicted outside it, which deletes downloaded files and calls
 * deleteListener; every public mutator ends with that drain, and the status setters then call
 * statusListener. save and load turn the items into JSON and back, holding the static FILE_LOCK
 * only around disk access and never together with a map's lock.
 */
package com.lantavel.mariahcarey.christmas;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The cache index: items by key (the download URI) in use order, eldest first. Past maxItems the
 * eldest item goes, its downloaded file is deleted and the deletion is reported to deleteListener.
 * Used from the main thread and from the services' worker threads, so every access to the items
 * holds this map's lock; listeners are called after the lock is released.
 */
public class AudioCacheMap {

    /**
     * Reports each evicted downloaded item with its key, its file path and whether the file is now
     * absent, either deleted or already missing.
     */
    public interface DeleteListener {
        void onDelete(String key, String filePath, boolean success);
    }

    /**
     * Holds nothing: any item put in it is evicted at once.
     */
    public static final AudioCacheMap EMPTY_CACHE = new AudioCacheMap(0, null);

    /**
     * Serializes reading and writing of index files, so no file is read or written half-way.
     */
    private static final Object FILE_LOCK = new Object();

    /**
     * Each listener is read once into a local before it is called, so a listener swapped on
     * another thread cannot turn null between the check and the call.
     */
    public volatile DeleteListener deleteListener;
    public volatile StatusListener statusListener;
    /**
     * Upper bound on the number of items; with 0, every put evicts the item it just added.
     */
    private final int maxItems;
    /**
     * Items evicted by the last changes, handled by deleteEvicted once the lock is released.
     */
    private final List<CacheItem> evicted = new ArrayList<>();
    /**
     * The third constructor argument, true, selects access order: get moves an entry to the end,
     * so the eldest entry is always the least recently used one.
     */
    private final LinkedHashMap<String, CacheItem> items =
            new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
                @Override
                protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                    // LinkedHashMap calls this after each put. One put adds at most one entry, so
                    // removing one eldest entry keeps the size at most maxItems. Example: with
                    // maxItems 2 holding A and B, putting C gives size 3, so A is moved to evicted
                    // and removed.
                    if (size() > maxItems) {
                        evicted.add(eldest.getValue());
                        return true;
                    }
                    return false;
                }
            };

    public AudioCacheMap(int maxItems, DeleteListener deleteListener) {
        this.maxItems = maxItems;
        this.deleteListener = deleteListener;
    }

    /**
     * Must be called with the lock held. Creates the item if the key is new.
     */
    private CacheItem obtain(String key) {
        // items.get also counts as a use, so touching a key through obtain makes its item the
        // youngest.
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem(key);
            // With maxItems 0 this put evicts the new item itself, so the caller's changes land on
            // an item the map no longer holds.
            items.put(key, item);
        }
        return item;
    }

    /**
     * Deletes the downloaded files of the evicted items and reports each deletion. Called without
     * the lock.
     */
    private void deleteEvicted() {
        List<CacheItem> gone;
        synchronized (this) {
            if (evicted.isEmpty()) {
                return;
            }
            // Copying and clearing under the lock hands each evicted item to exactly one caller,
            // even when several threads drain at once; the file work then runs without blocking
            // the map.
            gone = new ArrayList<>(evicted);
            evicted.clear();
        }
        for (CacheItem item : gone) {
            // Only downloaded items with a path own a file; other evicted items are dropped
            // without a report.
            if (item.downloaded && item.path.length() > 0) {
                File file = new File(item.path);
                // A file that is already missing counts as success; delete is tried only when the
                // file exists.
                boolean success = !file.exists() || file.delete();
                DeleteListener listener = deleteListener;
                if (listener != null) {
                    listener.onDelete(item.key, item.path, success);
                }
            }
        }
    }

    /**
     * Every call is reported to statusListener, even when the status is the same, so each new
     * state is broadcast and counted as unsaved.
     */
    private void notifyStatus(String key, CacheItem.Status status) {
        // Evictions are drained first, so files freed by this change are gone before the status
        // listener hears of it.
        deleteEvicted();
        StatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChange(key, status);
        }
    }

    /**
     * Adds copies of the other map's items, eldest first, so they become the most recently used;
     * an item with the same key is replaced.
     */
    public void merge(AudioCacheMap other) {
        if (other == null || other == this) {
            return;
        }
        List<CacheItem> copies = new ArrayList<>();
        // The two locks are taken one after the other, never nested, so two maps merging into each
        // other at the same time cannot deadlock.
        synchronized (other) {
            for (CacheItem item : other.items.values()) {
                // The copies keep the two maps from sharing CacheItem objects, so later setters on
                // one map leave the other unchanged.
                copies.add(new CacheItem(item));
            }
        }
        synchronized (this) {
            for (CacheItem item : copies) {
                // Each put may evict one eldest item, which can be an item just merged when other
                // holds more than maxItems.
                items.put(item.key, item);
            }
        }
        deleteEvicted();
    }

    public synchronized boolean contains(String key) {
        // containsKey does not count as a use, so this check leaves the eviction order alone.
        return items.containsKey(key);
    }

    /**
     * Whether the item with the given key is downloaded.
     */
    public synchronized boolean isCached(String key) {
        // Unlike contains, this get counts as a use and makes the item the youngest.
        CacheItem item = items.get(key);
        return item != null && item.downloaded;
    }

    public void setStatus(String key, CacheItem.Status status) {
        synchronized (this) {
            obtain(key).status = status;
        }
        notifyStatus(key, status);
    }

    public void setStatusWithProgress(String key, int progress, CacheItem.Status status) {
        synchronized (this) {
            CacheItem item = obtain(key);
            item.progress = progress;
            item.status = status;
        }
        notifyStatus(key, status);
    }

    public void setProgress(String key, int progress) {
        synchronized (this) {
            obtain(key).progress = progress;
        }
        // Progress-only changes never reach statusListener; only the evictions they cause are
        // drained.
        deleteEvicted();
    }

    public void setDownloaded(String key, boolean downloaded) {
        synchronized (this) {
            obtain(key).downloaded = downloaded;
        }
        deleteEvicted();
    }

    /**
     * READY for a key the map does not hold, as for {@link CacheItem#empty()}.
     */
    public synchronized CacheItem.Status getStatus(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.status : CacheItem.Status.READY;
    }

    /**
     * "" when the map holds no item or no path for the key.
     */
    public synchronized String getPath(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.path : "";
    }

    public void setPath(String key, String path) {
        synchronized (this) {
            // A null path is stored as "", so getPath, getItemName and deleteEvicted can test its
            // length without a null check.
            obtain(key).path = path != null ? path : "";
        }
        deleteEvicted();
    }

    /**
     * The file name of the item's path, or "" when there is none.
     */
    public String getItemName(String key) {
        String path = getPath(key);
        // Example: "/data/c/audio_cache/1a2b3c4d-song.mp3" gives "1a2b3c4d-song.mp3".
        return path.length() > 0 ? new File(path).getName() : "";
    }

    /**
     * A copy of the item, or {@link CacheItem#empty()} for a key the map does not hold.
     */
    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        // Because the item is copied, callers can read or change it without holding the lock and
        // without affecting the map.
        return item != null ? new CacheItem(item) : CacheItem.empty();
    }

    /**
     * A file in {@link #getDirectory()} named after the URI: the hex hash of the whole URI, so
     * different URIs get different files, then the URI's last path segment with every character
     * other than letters, digits, '.', '_' and '-' replaced by '_', cut to 64 characters.
     */
    public String createPath(String uri) {
        String name = uri;
        // Query and fragment are cut off before the last segment is taken, but the hash below
        // still uses the whole original string, query included.
        int end = name.indexOf('?');
        if (end >= 0) {
            name = name.substring(0, end);
        }
        end = name.indexOf('#');
        if (end >= 0) {
            name = name.substring(0, end);
        }
        name = name.substring(name.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
        if (name.length() > 64) {
            // Keeps the last 64 characters, so the extension survives; a 70-character name loses
            // its first 6.
            name = name.substring(name.length() - 64);
        }
        // %08x prints the int as hex, and a negative hash in its unsigned two's-complement form,
        // so the prefix is always 8 characters.
        String hash = String.format("%08x", uri.hashCode());
        // A URI that ends in '/' leaves no name, so the bare hash becomes the file name.
        return new File(getDirectory(), name.length() > 0 ? hash + "-" + name : hash)
                .getAbsolutePath();
    }

    // java.io.tmpdir: Android sets it to the app's getCacheDir() before any component starts; under Robolectric it is the host's temp folder.
    public String getDirectory() {
        return new File(System.getProperty("java.io.tmpdir"), "audio_cache").getAbsolutePath();
    }

    /**
     * Writes the items, eldest first, to the given file in the app's files folder as
     * {"items":[{"key","path","status","progress","downloaded"},...]}.
     */
    public void save(Context context, String filename) throws IOException {
        String json;
        try {
            JSONArray array = new JSONArray();
            // Only the JSON building holds the map lock; the write below runs without it.
            synchronized (this) {
                for (CacheItem item : items.values()) {
                    JSONObject object = new JSONObject();
                    object.put("key", item.key);
                    object.put("path", item.path);
                    object.put("status", item.status.name());
                    object.put("progress", item.progress);
                    object.put("downloaded", item.downloaded);
                    array.put(object);
                }
            }
            json = new JSONObject().put("items", array).toString();
        } catch (JSONException e) {
            // JSON failures are wrapped so callers handle a single IOException type.
            throw new IOException(e);
        }
        synchronized (FILE_LOCK) {
            // MODE_PRIVATE replaces any earlier content of the file.
            OutputStream output = context.openFileOutput(filename, Context.MODE_PRIVATE);
            try {
                output.write(json.getBytes("UTF-8"));
            } finally {
                output.close();
            }
        }
    }

    /**
     * Adds the items written by {@link #save} to the given file in the app's files folder, as the
     * most recently used ones. Throws FileNotFoundException when there is no such file, and an
     * IOException when its content does not parse.
     */
    public void load(Context context, String filename) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // FILE_LOCK is static, so a save and a load of the same file through different maps never
        // interleave.
        synchronized (FILE_LOCK) {
            InputStream input = context.openFileInput(filename);
            try {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = input.read(buffer)) != -1) {
                    bytes.write(buffer, 0, count);
                }
            } finally {
                input.close();
            }
        }
        // Items are parsed into a list first, so a file that fails part-way adds nothing to the
        // map.
        List<CacheItem> loaded = new ArrayList<>();
        try {
            JSONArray array = new JSONObject(bytes.toString("UTF-8")).getJSONArray("items");
            for (int i = 0; i < array.length(); i++) {
                JSONObject object = array.getJSONObject(i);
                CacheItem item = new CacheItem(object.getString("key"));
                item.path = object.getString("path");
                // valueOf throws IllegalArgumentException for an unknown status name, which is
                // caught below as a parse failure.
                item.status = CacheItem.Status.valueOf(object.getString("status"));
                item.progress = object.getInt("progress");
                item.downloaded = object.getBoolean("downloaded");
                loaded.add(item);
            }
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException(e);
        }
        synchronized (this) {
            for (CacheItem item : loaded) {
                // Items are put in file order, eldest first, so the file's order is kept at the
                // young end, and a key the map already holds is replaced. Items the map held
                // before are evicted first. With an empty map, maxItems 3 and 5 loaded items, the
                // 4th and 5th puts evict the first 2 loaded items.
                items.put(item.key, item);
            }
        }
        deleteEvicted();
    }
}
