package com.lantavel.mariahcarey.christmas;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Bound and started service that owns the audio cache of the current file. Every change is sent
 * through LocalBroadcastManager, so listeners must be in the same process. Saving, loading and
 * downloading are delegated to other services, whose replies come back through the four receivers
 * registered in onCreate.
 */
public class AudioCacheService extends Service implements AudioCacheApi {

    /**
     * Static, so registered maps outlive this instance; it is how a cache is handed to another
     * service by filename, as startSaving does. A null map removes the entry, because
     * ConcurrentHashMap does not accept null values.
     */
    private static Map<String, AudioCacheMap> caches;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    LocalBroadcastManager broadcastManager;
    private NotificationManager notificationManager;
    /**
     * Number of downloads holding the foreground notification. showForegroundNotification raises
     * it, onDownloadFinished lowers it, and it never goes below zero.
     */
    private int activeDownloads;
    private long lastChangeTime;
    private long lastSaveTime;
    private NotificationCompat.Builder notificationBuilder;
    private StatusListener externalListener;
    private String currentFile = "";
    private String savingFile;
    private String loadingFile;
    private String queuedFile = "";
    /**
     * Holds download URIs and is null whenever empty: removePending drops the set after the last
     * path, and isPending treats null as nothing pending.
     */
    private Set<String> pendingDownloads;

    /**
     * Each call must be matched by one onDownloadFinished. Progress updates post under the same
     * notification id, so they change this notification in place.
     */
    private void showForegroundNotification(Notification notification) {
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    private void onDownloadFinished() {
        // Every showForegroundNotification call adds one, and each finished, cancelled or failed
        // counted download removes one. The count is clamped so extra finish events cannot push it
        // below zero. When it reaches zero, pending changes are saved and the foreground
        // notification is removed.
        if (--activeDownloads <= 0) {
            activeDownloads = 0;
            saveIfChanged();
            stopForeground(true);
        }
    }

    /**
     * Keeps the part after the last '/', or after the last '\' when there is no '/'.
     * "music/a/song.mp3" gives "song.mp3", "C:\a\b.mp3" gives "b.mp3", a name without separators
     * comes back unchanged, and null gives "".
     */
    private static String getFileName(String path) {
        if (path == null) {
            return "";
        }
        int index = path.lastIndexOf('/');
        if (index < 0) {
            index = path.lastIndexOf('\\');
        }
        if (index >= 0) {
            path = path.substring(index + 1);
        }
        return path;
    }

    /**
     * Built once and reused by every progress update. The "audio_cache" channel id must match the
     * channel created in onCreate.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(),
                    "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Hands a finished download that belongs to another cache file to AudioCacheUpdater, so it is
     * recorded in that file rather than in the current cache. Nothing happens if any of the three
     * strings is null or empty.
     */
    private void updateDownloaded(String filename, String key, String path, Intent intent) {
        if (filename == null || filename.isEmpty()) return;
        if (key == null || key.isEmpty()) return;
        if (path == null || path.isEmpty()) return;
        Intent updaterIntent = new Intent("com.lantavel.mariahcarey.christmas.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                getApplicationContext(), AudioCacheUpdater.class);
        if (intent != null) {
            // Copied first so that the three extras below overwrite same-named entries from the
            // downloader's broadcast, while other extras such as AUTOPLAY and AUTOPLAY_INTENT are
            // carried along.
            updaterIntent.putExtras(intent.getExtras());
        }
        updaterIntent.putExtra("com.lantavel.mariahcarey.christmas.extra.AUDIO_CACHE_FILENAME", filename);
        updaterIntent.putExtra("com.lantavel.mariahcarey.christmas.extra.KEY", key);
        updaterIntent.putExtra("com.lantavel.mariahcarey.christmas.extra.PATH", path);
        ContextCompat.startForegroundService(this, updaterIntent);
    }

    /**
     * First argument to every AudioCacheMap created in this class.
     */
    static int getDefaultCacheSize() {
        return 1024;
    }

    /**
     * Both times start at 0, so nothing counts as unsaved until a status change is seen. A change
     * and a save in the same millisecond count as saved.
     */
    private boolean hasUnsavedChanges() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * A null or empty filename is ignored; a null map unregisters the filename.
     */
    public static void registerCache(String filename, AudioCacheMap map) {
        if (filename == null || filename.length() <= 0) {
            return;
        }
        if (caches == null) {
            caches = new ConcurrentHashMap<>();
        }
        if (caches == null) {
            return;
        }
        if (map != null) {
            caches.put(filename, map);
        } else {
            caches.remove(filename);
        }
    }

    public static AudioCacheMap getCache(String filename) {
        if (filename == null || filename.length() <= 0 || caches == null) {
            return null;
        }
        return caches.get(filename);
    }

    /**
     * Read by preload under the same "notfound_" key, so a file found missing is not requested
     * again.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename == null || filename.length() <= 0) {
            return;
        }
        SharedPreferences sharedPreferences = context.getSharedPreferences("AudioCacheService",
                Context.MODE_PRIVATE);
        if (sharedPreferences == null) {
            return;
        }
        SharedPreferences.Editor prefsEditor = sharedPreferences.edit();
        if (prefsEditor == null) {
            return;
        }
        prefsEditor.putBoolean("notfound_" + filename, true);
        prefsEditor.apply();
    }

    /**
     * Returns whether the given path is currently pending a download in the service
     * @param path the path of the file
     * @return whether the given path is currently pending a download in the service
     */
    final boolean isPending(String path) {
        return pendingDownloads != null && path != null && pendingDownloads.contains(path);
    }

    /**
     * Stores the given filename to be pending or active at the time of call
     * @param filename the filename to consider
     */
    private void addPending(String filename) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(filename);
    }

    /**
     * Removes the given filename from the pending list, if present
     * @param filename the filename to remove
     */
    private void removePending(String filename) {
        if (pendingDownloads != null) {
            pendingDownloads.remove(filename);
            if (pendingDownloads.isEmpty()) {
                pendingDownloads = null;
            }
        }
    }

    /**
     * Broadcasts the given message indicating that the given path is already cached
     * @param path the path of the file already in the cache
     */
    private void broadcastAlreadyInCache(String path, String filePath) {
        Intent result = new Intent();
        result.setAction("com.lantavel.mariahcarey.christmas.AudioCache.broadcast.ALREADY_IN_CACHE");
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra("com.lantavel.mariahcarey.christmas.extra.FROM_URI", path);
        result.putExtra("com.lantavel.mariahcarey.christmas.extra.TO_PATH", filePath);
        broadcastManager.sendBroadcast(result);
    }

    /**
     * Broadcasts the given message indicating that the given path has finished downloading
     * @param path the path of the finished download
     */
    final void broadcastDownloaded(String path, String filePath) {
        Intent result = new Intent();
        result.setAction("com.lantavel.mariahcarey.christmas.AudioCache.broadcast.DOWNLOADED");
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra("com.lantavel.mariahcarey.christmas.extra.FROM_URI", path);
        result.putExtra("com.lantavel.mariahcarey.christmas.extra.TO_PATH", filePath);
        broadcastManager.sendBroadcast(result);
    }

    /**
     * Broadcasts the given message indicating that the given path has been deleted
     * @param path the deleted filename
     */
    final void broadcastDeleted(String path, String filePath) {
        Intent result = new Intent();
        result.setAction("com.lantavel.mariahcarey.christmas.AudioCache.broadcast.DELETED");
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra("com.lantavel.mariahcarey.christmas.extra.FROM_URI", path);
        result.putExtra("com.lantavel.mariahcarey.christmas.extra.TO_PATH", filePath);
        broadcastManager.sendBroadcast(result);
    }

    /**
     * Broadcasts that the operation was cancelled
     * @param filename the filename the operation was cancelled for
     */
    final void broadcastCancelled(String filename) {
        Intent result = new Intent();
        result.setAction("com.lantavel.mariahcarey.christmas.AudioCache.broadcast.CANCELLED");
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra("com.lantavel.mariahcarey.christmas.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(result);
    }

    /**
     * Broadcasts that the operation for the given file encountered an error
     * @param filename the filename the error occurred for
     * @param errorMessage the error message
     */
    final void broadcastErrorMessage(String filename, String errorMessage) {
        Intent result = new Intent();
        result.setAction("com.lantavel.mariahcarey.christmas.AudioCache.broadcast.ERROR");
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra("com.lantavel.mariahcarey.christmas.extra.ERROR_MESSAGE", errorMessage);
        result.putExtra("com.lantavel.mariahcarey.christmas.extra.FILE", filename);
        broadcastManager.sendBroadcast(result);
    }

    /**
     * Broadcasts a general error that is not tied to a file
     */
    final void broadcastError() {
        Intent result = new Intent();
        result.setAction("com.lantavel.mariahcarey.christmas.AudioCache.broadcast.ERROR");
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra("com.lantavel.mariahcarey.christmas.extra.FILE", "");
        broadcastManager.sendBroadcast(result);
    }

    /**
     * Broadcasts that the cache stored in the given file was loaded
     */
    final void broadcastLoaded(String filename) {
        Intent result = new Intent();
        result.setAction("com.lantavel.mariahcarey.christmas.AudioCache.broadcast.LOADED");
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra("com.lantavel.mariahcarey.christmas.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(result);
    }

    /**
     * Enqueues a save operation if the current cache has changed since the last save
     */
    private void saveIfChanged() {
        // lastSaveTime moves only when AudioCacheSaver reports SAVED. Calls made before that reply
        // still reach startSaving, which drops them while savingFile matches.
        if (hasUnsavedChanges()) {
            startSaving(currentFile, currentCache);
        }
    }

    /**
     * Enqueues a save operation of the current audio cache to the given file
     */
    private void saveCache(String filename) {
        startSaving(filename, currentCache);
    }

    /**
     * Merges the current cache into the cache loaded for the given file, makes that cache the
     * current one and deletes the file the loaded cache was stored in.
     * @param filename the file the loaded cache was stored in
     * @return {@code true} if a loaded cache was found and merged, or {@code false} if not
     */
    private boolean evictCache(String filename) {
        // The current file is never evicted; its map is already currentCache.
        if (filename == null || filename.length() <= 0 || filename.equals(currentFile)) {
            return false;
        }
        AudioCacheMap source = getCache(filename);
        if (source == null) {
            return false; // no cache to evict
        }
        if (source != null) {
            // The loaded cache becomes the current one:
            source.deleteListener = deleteListener;
            source.statusListener = cacheListener;
            // The in-memory entries are merged into the loaded map, not the other way round, and
            // the loaded map then replaces currentCache.
            boolean currentUpdated = (source != currentCache && currentCache != null);
            if (currentUpdated) {
                source.merge(currentCache);
            }
            currentCache = source;
            // The merged map is kept reachable under the current filename; the evicted filename is
            // unregistered below.
            registerCache(currentFile, currentCache);
        }
        // Delete the stored cache file:
        File cacheFile = getFileStreamPath(filename);
        // getFileStreamPath resolves the name inside the app's private files directory. Deletion
        // runs on a FileDeleteTask and is not awaited, and the name is marked not found right away
        // whatever the outcome.
        String filePath = cacheFile.getAbsolutePath();
        if (cacheFile.exists()) {
            FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                @Override
                public void onResult(boolean success) {
                    // The result is not used
                }
            }
            );
            task.execute(filePath);
        }
        // Makes preload skip this file from now on.
        markNotFound(this, filename);
        registerCache(filename, null); // unregister the cache
        return true;
    }

    /**
     * Enqueues a save operation for the given filename and audio cache unless that file is
     * already being saved
     */
    private void startSaving(String filename, AudioCacheMap audioCache) {
        if (filename == null || filename.length() <= 0) {
            return; // nothing to save
        }
        if (audioCache == null) {
            return;
        }
        // A save for a file that is already being saved is dropped, not queued; changes made in
        // the meantime are written only by a later save.
        if (filename.equals(savingFile)) {
            return; // should be already saving, or about to start saving
        }
        // 1. Prepare the saver and register the cache it saves:
        Intent intent = new Intent(this, AudioCacheSaver.class);
        // AudioCacheSaver receives only the filename in its intent, so the map must be in the
        // static registry under that name before the service starts.
        registerCache(filename, audioCache);
        intent.putExtra("com.lantavel.mariahcarey.christmas.extra.FILENAME", filename);
        // Set before the start call, so a second request for the same file that arrives before the
        // saver replies is dropped by the check above. The saver receiver resets it to "" on
        // SAVED, CANCELLED or ERROR.
        savingFile = filename; // set that we are now saving
        // 2. Run the service:
        ContextCompat.startForegroundService(this, intent);
    }

    /**
     * Starts loading the cache stored in the given file unless that file is already being loaded
     * @param filename the filename to load the cache from
     */
    final void loadFile(String filename) {
        // loadingFile is cleared only by the loader receiver (on LOADED for the current file,
        // CANCELLED, FILE_NOT_FOUND or ERROR). Until then, requests for the same file are dropped.
        if (filename == null || filename.length() <= 0) {
            return; // nothing to load
        }
        if (filename.equals(loadingFile)) {
            return; // should be already loading, or about to start loading
        }
        // 1. Load the file cache:
        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.lantavel.mariahcarey.christmas.extra.FILENAME", filename);
        loadingFile = filename; // set that we are loading the given file
        // 2. Run the service:
        startService(intent);
        // Clear the filename from the queue, if present:
        if (filename.equals(queuedFile)) {
            queuedFile = "";
        }
    }

    /**
     * Switches the cache state for the given filename
     */
    private void switchCache(String filename, boolean loadFromCache) {
        // With no registered cache, an empty map takes over at once, is registered under filename,
        // and the loader is started. When the loader's LOADED reply for the current file arrives,
        // switchCache runs again and takes the branch below with the registered map.
        AudioCacheMap cache = getCache(filename);
        if (cache == null) {
            currentCache = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
            currentCache.statusListener = cacheListener;
            registerCache(filename, currentCache); // register with new values
            // Start the loader if needed:
            loadFile(filename);
        } else {
            cache.deleteListener = deleteListener;
            cache.statusListener = cacheListener;
            // Merges only when asked and when the found map is a different object, so a map is
            // never merged into itself.
            if (loadFromCache && currentCache != null && cache != currentCache) {
                cache.merge(currentCache);
            }
            currentCache = cache;
        }
        // Set after loadFile has started. The LOADED handler accepts a plain load only when its
        // filename equals currentFile.
        currentFile = filename;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // return our implementation of the Binder to allow access to our methods:
        return new LocalBinder<>(this);
    }

    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public final void onDelete(String key, String filePath, boolean success) {
            if (success) {
                broadcastDeleted(key, filePath);
            } else {
                broadcastErrorMessage(key,
                        getString(R.string.unable_to_delete_file, filePath));
            }
        }
    };

    /**
     * This initializer reads deleteListener, so that field must stay declared above this one: Java
     * runs field initializers in source order, and moving this line up would hand the map a null
     * listener. cacheListener is declared later and is attached in onCreate instead.
     */
    private AudioCacheMap currentCache = new AudioCacheMap(getDefaultCacheSize(), deleteListener);

    /**
     * The change and status listener
     */
    private StatusListener cacheListener = new StatusListener() {
        // Every status change counts as unsaved, so the next saveIfChanged or ONLY_IF_CHANGED save
        // will write.
        @Override
        public final void onStatusChange(String key, CacheItem.Status newStatus) {
            // Set that changes were made since last save:
            lastChangeTime = System.currentTimeMillis();
            // Broadcast the state change:
            Intent result = new Intent();
            result.setAction("com.lantavel.mariahcarey.christmas.AudioCache.broadcast.STATUS_CHANGE");
            result.addCategory(Intent.CATEGORY_DEFAULT);
            result.putExtra("com.lantavel.mariahcarey.christmas.extra.STATUS", newStatus.name());
            result.putExtra("com.lantavel.mariahcarey.christmas.extra.FILE", key);
            broadcastManager.sendBroadcast(result);
            // Notify the external listener, if any:
            if (externalListener != null) {
                externalListener.onStatusChange(key, newStatus);
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        // Set up the broadcast manager:
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // On Android 8.0 and later the "audio_cache" channel must exist before a notification on
        // it is posted. Low importance, with no lights, vibration or badge and hidden on the lock
        // screen, keeps the progress notice silent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelName = getString(R.string.audio_manager_notification_channel);
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel notificationChannel = new NotificationChannel(
                    "audio_cache", channelName, importance);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }
        // Replace the cache reference if needed:
        if (currentCache == null || currentCache == AudioCacheMap.EMPTY_CACHE) {
            // EMPTY_CACHE is treated like null and replaced, so the status listener below is never
            // attached to AudioCacheMap.EMPTY_CACHE.
            currentCache = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
        }
        // Replace the cache listener:
        currentCache.statusListener = cacheListener;
        // Register the file downloader receiver:
        if (downloaderReceiver == null) {
            IntentFilter broadcasts = new IntentFilter(
                    "com.lantavel.mariahcarey.christmas.FileDownloader.broadcast.DOWNLOADED");
            broadcasts.addAction("com.lantavel.mariahcarey.christmas.FileDownloader.broadcast.DOWNLOADING");
            broadcasts.addAction("com.lantavel.mariahcarey.christmas.FileDownloader.broadcast.PROGRESS");
            broadcasts.addAction("com.lantavel.mariahcarey.christmas.FileDownloader.broadcast.CANCELLED");
            broadcasts.addAction("com.lantavel.mariahcarey.christmas.FileDownloader.broadcast.ERROR");
            broadcasts.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            broadcastManager.registerReceiver(downloaderReceiver, broadcasts);
        }
        // Register the audio cache saver receiver:
        if (saverReceiver == null) {
            IntentFilter broadcasts = new IntentFilter(
                    "com.lantavel.mariahcarey.christmas.AudioCacheSaver.broadcast.SAVED");
            broadcasts.addAction("com.lantavel.mariahcarey.christmas.AudioCacheSaver.broadcast.CANCELLED");
            broadcasts.addAction("com.lantavel.mariahcarey.christmas.AudioCacheSaver.broadcast.ERROR");
            broadcasts.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            broadcastManager.registerReceiver(saverReceiver, broadcasts);
            // savingFile and loadingFile start as null and become "" when their receivers are
            // registered; onDestroy resets them the same way.
            savingFile = "";
        }
        // Register the audio cache loader receiver:
        if (loaderReceiver == null) {
            IntentFilter broadcasts = new IntentFilter(
                    "com.lantavel.mariahcarey.christmas.AudioCacheLoader.broadcast.LOADED");
            broadcasts.addAction("com.lantavel.mariahcarey.christmas.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            broadcasts.addAction("com.lantavel.mariahcarey.christmas.AudioCacheLoader.broadcast.CANCELLED");
            broadcasts.addAction("com.lantavel.mariahcarey.christmas.AudioCacheLoader.broadcast.ERROR");
            broadcasts.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            broadcastManager.registerReceiver(loaderReceiver, broadcasts);
            loadingFile = "";
        }
        if (updaterReceiver == null) {
            IntentFilter broadcasts = new IntentFilter(
                    "com.lantavel.mariahcarey.christmas.AudioCacheUpdater.broadcast.SAVED");
            broadcasts.addAction("com.lantavel.mariahcarey.christmas.AudioCacheUpdater.broadcast.CANCELLED");
            broadcasts.addAction("com.lantavel.mariahcarey.christmas.AudioCacheUpdater.broadcast.ERROR");
            broadcasts.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            broadcastManager.registerReceiver(updaterReceiver, broadcasts);
        }
    }

    /**
     * Called when the FileDownloader service broadcasts one of its messages
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            String filename = intent.getStringExtra("com.lantavel.mariahcarey.christmas.extra.AUDIO_CACHE_FILENAME");
            // A broadcast belongs to the current cache when its AUDIO_CACHE_FILENAME equals
            // currentFile. Broadcasts tagged with another file are still handled when the current
            // cache holds the same URI.
            boolean filenameMatches = filename != null && filename.equals(currentFile);
            if ("com.lantavel.mariahcarey.christmas.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                // Mark the download as started for the given path:
                String path = intent.getStringExtra("com.lantavel.mariahcarey.christmas.extra.FROM_URI");
                if (path == null || path.length() <= 0) return;
                if (!filenameMatches && !currentCache.contains(path)) {
                    return;
                }
                String filePath = intent.getStringExtra("com.lantavel.mariahcarey.christmas.extra.TO_PATH");
                // Update changes in the given item:
                currentCache.setStatus(path, CacheItem.Status.DOWNLOADING);
                // Push the download into the pending state:
                addPending(path);
                // Broadcast the event:
                Intent result = new Intent();
                result.setAction("com.lantavel.mariahcarey.christmas.AudioCache.broadcast.DOWNLOADING");
                result.addCategory(Intent.CATEGORY_DEFAULT);
                result.putExtra("com.lantavel.mariahcarey.christmas.extra.FROM_URI", path);
                result.putExtra("com.lantavel.mariahcarey.christmas.extra.TO_PATH", filePath);
                broadcastManager.sendBroadcast(result);
            }
            if ("com.lantavel.mariahcarey.christmas.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String path = intent.getStringExtra("com.lantavel.mariahcarey.christmas.extra.FROM_URI");
                if (path == null || path.length() <= 0) return;
                // A finished download for another cache file that this cache does not hold is
                // written through AudioCacheUpdater, and the current cache is left untouched.
                if (!filenameMatches && !currentCache.contains(path)) {
                    if (!filenameMatches) {
                        String filePath = intent.getStringExtra("com.lantavel.mariahcarey.christmas.extra.TO_PATH");
                        // The updater receives the download URI as its key and TO_PATH as the
                        // stored path.
                        updateDownloaded(filename, path, filePath, intent);
                    }
                    return;
                }
                String filePath = intent.getStringExtra("com.lantavel.mariahcarey.christmas.extra.TO_PATH");
                // Update changes in the given item:
                currentCache.setDownloaded(path, true);
                currentCache.setStatus(path, CacheItem.Status.DOWNLOADED);
                // Start playback if requested:
                if (intent.getBooleanExtra("com.lantavel.mariahcarey.christmas.extra.AUTOPLAY", false)) {
                    PendingIntent playIntent =
                            intent.getParcelableExtra("com.lantavel.mariahcarey.christmas.extra.AUTOPLAY_INTENT");
                    if (playIntent != null) {
                        try {
                            playIntent.send();
                        } catch (PendingIntent.CanceledException canceledException) {
                            // Ignore any error here
                        }
                    }
                }
                // Must be read before removePending, which drops the path and nulls the set once
                // it is empty. After that, isPending would report false and activeDownloads would
                // not be lowered for this download.
                boolean activeService = filenameMatches || isPending(path);
                // Remove the path from the pending list:
                removePending(path);
                // Broadcast that the given path was downloaded:
                broadcastDownloaded(path, filePath);
                if (activeService) {
                    // Stop the foreground service if active:
                    onDownloadFinished();
                }
                // Reached when the download was tagged with another file but this cache also holds
                // the URI, so both caches record it.
                if (!filenameMatches) {
                    filePath = intent.getStringExtra("com.lantavel.mariahcarey.christmas.extra.TO_PATH");
                    updateDownloaded(filename, path, filePath, intent);
                }
            }
            if ("com.lantavel.mariahcarey.christmas.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String path = intent.getStringExtra("com.lantavel.mariahcarey.christmas.extra.FROM_URI");
                if (path == null || path.length() <= 0) return;
                if (!filenameMatches && !currentCache.contains(path)) {
                    return;
                }
                // Sizes are narrowed to int for setProgress, so values above 2147483647 bytes do
                // not fit and are truncated. A missing TOTAL_BYTES gives a maximum of 0.
                long progressBytes = intent.getLongExtra("com.lantavel.mariahcarey.christmas.extra.PROGRESS_BYTES",
                        0L);
                long totalBytes = intent.getLongExtra("com.lantavel.mariahcarey.christmas.extra.TOTAL_BYTES", 0L);
                String filePath = intent.getStringExtra("com.lantavel.mariahcarey.christmas.extra.TO_PATH");
                String fileName = filePath != null ? getFileName(filePath) : "";
                Notification notification = getNotificationBuilder()
                        .setContentText(fileName)
                        .setProgress((int)totalBytes, (int)progressBytes, false)
                        .build();
                // Uses the same id as startForeground, so this replaces the foreground
                // notification's content.
                notificationManager.notify(R.id.audio_download_notification, notification);
            }
            if ("com.lantavel.mariahcarey.christmas.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String path = intent.getStringExtra("com.lantavel.mariahcarey.christmas.extra.FROM_URI");
                if (path == null || path.length() <= 0) return;
                if (!filenameMatches && !currentCache.contains(path)) {
                    return;
                }
                // Update changes in the given item:
                currentCache.setStatus(path, CacheItem.Status.CANCELLED);
                // Only a download for the current file or one pending here releases a foreground
                // hold; any other download leaves activeDownloads unchanged.
                if (filenameMatches || isPending(path)) {
                    // Remove the path from the pending list:
                    removePending(path);
                    // Stop the foreground service:
                    onDownloadFinished();
                }
            }
            if ("com.lantavel.mariahcarey.christmas.FileDownloader.broadcast.ERROR".equals(action)) {
                String path = intent.getStringExtra("com.lantavel.mariahcarey.christmas.extra.FROM_URI");
                if (path == null || path.length() <= 0) return;
                if (!filenameMatches && !currentCache.contains(path)) {
                    return;
                }
                // Update changes in the given item:
                currentCache.setStatus(path, CacheItem.Status.ERROR);
                String errorMessage = intent.getStringExtra("com.lantavel.mariahcarey.christmas.extra.ERROR_MESSAGE");
                if (errorMessage == null || errorMessage.length() <= 0) {
                    broadcastError();
                } else {
                    Intent result = new Intent();
                    result.setAction("com.lantavel.mariahcarey.christmas.AudioCache.broadcast.ERROR");
                    result.addCategory(Intent.CATEGORY_DEFAULT);
                    result.putExtra("com.lantavel.mariahcarey.christmas.extra.ERROR_MESSAGE", errorMessage);
                    result.putExtra("com.lantavel.mariahcarey.christmas.extra.FILE", path);
                    broadcastManager.sendBroadcast(result);
                }
                if (filenameMatches || isPending(path)) {
                    // Remove the path from the pending list:
                    removePending(path);
                    // Stop the foreground service:
                    onDownloadFinished();
                }
            }
        }
    }

    /**
     * Called when the File saver service broadcasts one of its messages
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.lantavel.mariahcarey.christmas.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.lantavel.mariahcarey.christmas.extra.FILENAME");
                // Replies for a file other than the one being saved are ignored, so a stale reply
                // cannot clear the lock of a newer save. Only SAVED moves lastSaveTime; CANCELLED
                // and ERROR release the lock but leave the changes counted as unsaved.
                if (filename == null || !filename.equals(savingFile)) return;
                // Update time of save:
                lastSaveTime = System.currentTimeMillis();
                // Broadcast that the given file was saved:
                Intent result = new Intent();
                result.setAction("com.lantavel.mariahcarey.christmas.AudioCache.broadcast.SAVED");
                result.addCategory(Intent.CATEGORY_DEFAULT);
                result.putExtra("com.lantavel.mariahcarey.christmas.extra.FILENAME", filename);
                broadcastManager.sendBroadcast(result);
                // Remove the file lock:
                savingFile = "";
                // Check if a queued file needs to be loaded now:
                if (queuedFile != null && queuedFile.length() > 0) {
                    // A queued load starts once the save lock is released, whichever of the three
                    // outcomes released it.
                    loadFile(queuedFile);
                    queuedFile = "";
                }
            }
            if ("com.lantavel.mariahcarey.christmas.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.lantavel.mariahcarey.christmas.extra.FILENAME");
                if (filename == null || !filename.equals(savingFile)) return;
                // Broadcast that the save was cancelled for the given file:
                broadcastCancelled(filename);
                // Remove file lock:
                savingFile = "";
                // Check if a queued file needs to be loaded now:
                if (queuedFile != null && queuedFile.length() > 0) {
                    loadFile(queuedFile);
                    queuedFile = "";
                }
            }
            if ("com.lantavel.mariahcarey.christmas.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.lantavel.mariahcarey.christmas.extra.FILENAME");
                if (filename == null || !filename.equals(savingFile)) return;
                // Broadcast that an error occurred saving the given file:
                broadcastError();
                // Remove file lock:
                savingFile = "";
                // Check if a queued file needs to be loaded now:
                if (queuedFile != null && queuedFile.length() > 0) {
                    loadFile(queuedFile);
                    queuedFile = "";
                }
            }
        }
    }

    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.lantavel.mariahcarey.christmas.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                // Replies are matched by KEY, the download URI. DOWNLOADED is broadcast either
                // way, but only a URI still pending here releases a foreground hold.
                String path = intent.getStringExtra("com.lantavel.mariahcarey.christmas.extra.KEY");
                if (path == null || path.length() <= 0) return;
                String filePath = intent.getStringExtra("com.lantavel.mariahcarey.christmas.extra.PATH");
                // Autoplay runs for every SAVED reply, before the pending check.
                if (intent.getBooleanExtra("com.lantavel.mariahcarey.christmas.extra.AUTOPLAY", false)) {
                    PendingIntent playIntent =
                            intent.getParcelableExtra("com.lantavel.mariahcarey.christmas.extra.AUTOPLAY_INTENT");
                    if (playIntent != null) {
                        try {
                            playIntent.send();
                        } catch (PendingIntent.CanceledException canceledException) {
                            // Ignore any error here
                        }
                    }
                }
                // If the path is found in the pending download set:
                if (isPending(path)) {
                    // Remove the path from the pending list:
                    removePending(path);
                    // Broadcast that the given path was downloaded:
                    broadcastDownloaded(path, filePath);
                    // Stop the download process:
                    onDownloadFinished();
                } else {
                    // Just broadcast that the path was downloaded:
                    broadcastDownloaded(path, filePath);
                }
            }
            if ("com.lantavel.mariahcarey.christmas.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String path = intent.getStringExtra("com.lantavel.mariahcarey.christmas.extra.KEY");
                // A cancelled or failed update sends no broadcast of its own; it only releases the
                // hold of a pending URI.
                if (path == null || path.length() <= 0) return;
                // If the path is found in the pending download set:
                if (isPending(path)) {
                    // Remove the path from the pending list:
                    removePending(path);
                    // Stop the download process:
                    onDownloadFinished();
                }
            }
            if ("com.lantavel.mariahcarey.christmas.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String path = intent.getStringExtra("com.lantavel.mariahcarey.christmas.extra.KEY");
                if (path == null || path.length() <= 0) return;
                // If the path is found in the pending download set:
                if (isPending(path)) {
                    // Remove the path from the pending list:
                    removePending(path);
                    // Stop the download process:
                    onDownloadFinished();
                }
            }
        }
    }

    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.lantavel.mariahcarey.christmas.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.lantavel.mariahcarey.christmas.extra.FILENAME");
                if (filename == null || filename.length() <= 0) return;
                boolean mergeAndDelete = intent.getBooleanExtra("com.lantavel.mariahcarey.christmas.extra.MERGE_AND_DELETE", false);
                // Within this class only preload sets MERGE_AND_DELETE, and preload never sets
                // loadingFile, so this branch neither checks nor clears the load lock.
                if (mergeAndDelete) {
                    // evictCache returns false for the current file or when no loaded cache is
                    // registered under this name; in that case nothing is marked changed or
                    // broadcast.
                    if (evictCache(filename)) {
                        // Set that changes were made since last save:
                        lastChangeTime = System.currentTimeMillis();
                        // Broadcast that the given path was loaded:
                        broadcastLoaded(filename);
                    }
                } else {
                    // A plain load is applied only when it is for the file that is current now. A
                    // reply for a file switched away from in the meantime is ignored, and
                    // loadingFile is left as it is.
                    if (!filename.equals(currentFile)) {
                        // This isn't the load we wanted:
                        return;
                    }
                    // Switch the cache state to point to the previously loaded cache:
                    switchCache(filename, true);
                    // Clear the queue if present:
                    if (filename.equals(queuedFile)) {
                        queuedFile = "";
                    }
                    // Set that changes were made since last save:
                    lastChangeTime = System.currentTimeMillis();
                    // Broadcast that the given path was loaded:
                    broadcastLoaded(filename);
                    // Remove the file lock:
                    loadingFile = "";
                }
            }
            if ("com.lantavel.mariahcarey.christmas.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.lantavel.mariahcarey.christmas.extra.FILENAME");
                if (filename == null || !filename.equals(loadingFile)) return;
                // Broadcast that the load was cancelled for the given file:
                broadcastCancelled(filename);
                // Remove file lock:
                loadingFile = "";
            }
            if ("com.lantavel.mariahcarey.christmas.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.lantavel.mariahcarey.christmas.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.lantavel.mariahcarey.christmas.extra.MERGE_AND_DELETE", false);
                // For a preload, a missing file is remembered so preload skips it later. No error
                // is broadcast and loadingFile is left alone.
                if (mergeAndDelete) {
                    // Note in the preferences that this file was not found:
                    markNotFound(AudioCacheService.this, filename);
                    return;
                }
                if (filename == null || !filename.equals(loadingFile)) return;
                // Broadcast that an error occurred loading the given file:
                broadcastError();
                // Remove file lock:
                loadingFile = "";
            }
            if ("com.lantavel.mariahcarey.christmas.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.lantavel.mariahcarey.christmas.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.lantavel.mariahcarey.christmas.extra.MERGE_AND_DELETE", false);
                // Preload failures are dropped without a broadcast and are not remembered, so the
                // next preload of the same file asks again.
                if (mergeAndDelete) {
                    return;
                }
                if (filename == null || !filename.equals(loadingFile)) return;
                // Broadcast that an error occurred loading the given file:
                broadcastError();
                // Remove file lock:
                loadingFile = "";
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Every start intent must carry an action; a null action throws here. Unknown actions are
        // ignored.
        String action = intent.getAction();
        if (action.equals("com.lantavel.mariahcarey.christmas.AudioCache.action.START")) {
            // Nothing to do
        } else if (action.equals("com.lantavel.mariahcarey.christmas.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.lantavel.mariahcarey.christmas.extra.FILENAME");
            // An empty FILENAME falls back to currentFile. If both are empty, startSaving ignores
            // the request.
            if ((filename == null || filename.length() == 0) && currentFile != null &&
                    currentFile.length() > 0) {
                filename = currentFile;
            }
            boolean onlyIfChanged = intent.getBooleanExtra("com.lantavel.mariahcarey.christmas.extra.ONLY_IF_CHANGED", false);
            if (!onlyIfChanged || hasUnsavedChanges()) {
                saveCache(filename);
            }
        } else if (action.equals("com.lantavel.mariahcarey.christmas.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.lantavel.mariahcarey.christmas.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && currentFile != null &&
                    currentFile.length() > 0) {
                filename = currentFile;
            }
            loadFile(filename);
        } else if (action.equals("com.lantavel.mariahcarey.christmas.AudioCache.action.SET_ITEM")) {
            // Nothing to do
        } else if (action.equals("com.lantavel.mariahcarey.christmas.AudioCache.action.DOWNLOAD")) {
            String uri = intent.getStringExtra("com.lantavel.mariahcarey.christmas.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.lantavel.mariahcarey.christmas.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.lantavel.mariahcarey.christmas.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.lantavel.mariahcarey.christmas.extra.AUTOPLAY_INTENT");
            download(uri, overwrite, autoplay, autoplayIntent);
        } else if (action.equals("com.lantavel.mariahcarey.christmas.AudioCache.action.DELETE")) {
            String filename = intent.getStringExtra("com.lantavel.mariahcarey.christmas.extra.FROM_URI");
            deleteCachedFile(filename);
        }
        // Not recreated after being killed unless start requests are pending, so no restart
        // delivers a null intent here.
        return START_NOT_STICKY;
    }

    /**
     * Sets the status of the given key identifier
     * @param key identifies the item to set the status for
     * @param status the status of the item
     */
    public final void setStatus(String key, CacheItem.Status status) {
        if (currentCache != null) {
            currentCache.setStatus(key, status);
        }
    }

    /**
     * Sets the status of the given key identifier
     * @param key identifies the item to set the status for
     * @param progress the download progress associated with the item and status (if applicable)
     * @param status the status of the item
     */
    public final void setStatusWithProgress(String key, int progress, CacheItem.Status status) {
        if (currentCache != null) {
            currentCache.setStatusWithProgress(key, progress, status);
        }
    }

    /**
     * Sets the download progress of the item with the given key identifier
     * @param key identifies the item to set the progress for
     * @param progress the download progress associated with the item
     */
    public final void setStatusWithProgress(String key, int progress) {
        if (currentCache != null) {
            currentCache.setProgress(key, progress);
        }
    }

    public final boolean downloadFile(final String uri) {
        return download(uri, false, false, null);
    }

    /**
     * Requests that the {@link FileDownloader} service start downloading the given file path,
     * replacing the cached file if {@code overwrite} is {@code true}
     *
     * @param uri       the url to the file
     * @param overwrite {@code true} if the cached file should be overwritten, or {@code false} if not
     * @param autoplay if the downloaded file should be played immediately
     * @return {@code true} if the file is already cached, already pending or its download was
     * requested, or {@code false} if not
     */
    public final boolean download(final String uri, final boolean overwrite,
                                            boolean autoplay, PendingIntent autoplayIntent) {
        // A URI already pending returns true at once, with no second notification or download
        // request. Every call that requests a download raises activeDownloads by one, and only a
        // later DOWNLOADED, CANCELLED or ERROR for a counted path lowers it.
        if (isPending(uri)) {
            return true;
        }
        if (currentCache == null || uri == null || uri.length() <= 0) {
            return false;
        }
        if (!overwrite && currentCache.isCached(uri)) {
            // If we're not overwriting, and the file is cached already, ignore the request, and
            // broadcast that the file is already in the cache:
            String path = currentCache.getPath(uri);
            File f = new File(path);
            // A URI marked as cached whose file is missing from disk is downloaded again rather
            // than reported as cached.
            if (f.exists()) {
                currentCache.setStatus(uri, CacheItem.Status.READY);
                broadcastAlreadyInCache(uri, path);
                return true;
            }
        }
        // Returns false while offline, before the item's status is changed.
        if (!NetworkUtils.isConnected()) {
            // If the network is not connected, assume we have not downloaded the file:
            return false;
        }
        // Start the foreground service:
        showForegroundNotification(getNotificationBuilder().setContentText("").build());

        // Otherwise we're replacing or downloading a new cache item:
        currentCache.setStatus(uri, CacheItem.Status.QUEUED);
        // Ensure the directory exists:
        new File(currentCache.getDirectory()).mkdirs();
        // Set the path:
        String path = currentCache.createPath(uri);
        // The path is recorded before the downloader starts, so getPath already answers for a
        // download in progress; TO_PATH below is read back from the cache.
        currentCache.setPath(uri, path);
        // Create the intent to start downloading the given URI to the target path:
        Intent intent = new Intent(this, FileDownloader.class);
        intent.putExtra("com.lantavel.mariahcarey.christmas.extra.FROM_URI", uri);
        intent.putExtra("com.lantavel.mariahcarey.christmas.extra.TO_PATH", currentCache.getPath(uri));
        intent.putExtra("com.lantavel.mariahcarey.christmas.extra.ACCEPT_HEADER", "audio/*");
        intent.putExtra("com.lantavel.mariahcarey.christmas.extra.AUTOPLAY", autoplay);
        // Tags the download with the cache file it was requested for. FileDownloaderReceiver
        // compares this with currentFile, which may have changed by the time the download ends.
        intent.putExtra("com.lantavel.mariahcarey.christmas.extra.AUDIO_CACHE_FILENAME", currentFile);
        intent.putExtra("com.lantavel.mariahcarey.christmas.extra.TIMESTAMP", System.currentTimeMillis());
        if (autoplayIntent != null) {
            intent.putExtra("com.lantavel.mariahcarey.christmas.extra.AUTOPLAY_INTENT", autoplayIntent);
        }
        intent.putExtra("com.lantavel.mariahcarey.christmas.extra.OVERWRITE", false);
        ArrayList<String> mimeTypes = new ArrayList<>();
        mimeTypes.add("text/html");
        intent.putStringArrayListExtra("com.lantavel.mariahcarey.christmas.extra.UNACCEPTABLE_MIME_TYPES", mimeTypes);
        // Run the service:
        startService(intent);
        // Add the path to the active downloads list:
        addPending(uri);
        // Indicate the download was requested:
        return true;
    }

    /**
     * Cancels any downloading of the item with the given key name
     * @param key the key of the item whose download is cancelled
     */
    public final void cancelDownload(final String key) {
        if (currentCache == null || key == null || key.length() <= 0) {
            return;
        }
        CacheItem.Status status = currentCache.getStatus(key);
        // Only QUEUED or DOWNLOADING items are cancelled. For any other status, nothing is sent.
        if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING) {
            Intent intent = new Intent("com.lantavel.mariahcarey.christmas.FileDownloader.action.CANCEL", null, getApplicationContext(),
                    FileDownloader.class);
            intent.putExtra("com.lantavel.mariahcarey.christmas.extra.FROM_URI", key);
            intent.putExtra("com.lantavel.mariahcarey.christmas.extra.TIMESTAMP", System.currentTimeMillis());
            intent.putExtra("com.lantavel.mariahcarey.christmas.extra.AUDIO_CACHE_FILENAME", currentFile);
            startService(intent);
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Returns whether the given key has an associated cache item with downloaded data
     *
     * @param key the known index key for this item
     * @return whether an item exists with the given key
     */
    @Override
    public final boolean isCached(String key) {
        return currentCache != null ? currentCache.isCached(key) : false;
    }

    /**
     * Returns whether the current cache has an item with the given key
     *
     * @param key the known index key for this item
     * @return whether the current cache has an item with the given key, or false if there is
     * no current cache
     */
    public final boolean contains(String key) {
        return currentCache != null ? currentCache.contains(key) : false;
    }

    /**
     * Deletes the item with the given key name from the storage if it is cached, returning
     * whether the file was pending for delete
     *
     * @param uri the key of the cached item
     */
    public final boolean deleteCachedFile(final String uri) {
        if (currentCache == null || uri == null || uri.length() <= 0) {
            return false;
        }
        if (!NetworkUtils.isConnected()) {
            return false;
        }
        if (currentCache.isCached(uri)) {
            final String path = currentCache.getPath(uri);
            // Returns true for any cached key, even when the stored path is empty and nothing is
            // deleted.
            if (path != null && path.length() > 0) {
                File f = new File(path);
                if (f.exists()) {
                    FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                        @Override
                        public void onResult(boolean success) {
                            if (success) {
                                // The item becomes READY only after a successful delete; if the
                                // delete fails, it stays marked as downloaded.
                                currentCache.setDownloaded(uri, false);
                                // Broadcast the new state:
                                currentCache.setStatus(uri, CacheItem.Status.READY);
                                // Broadcast that the given path was deleted:
                                broadcastDeleted(uri, path);
                            } else {
                                broadcastErrorMessage(uri,
                                        getString(R.string.unable_to_delete_file, path));
                            }

                        }
                    });
                    task.execute(path);
                } else {
                    // A file that is already missing from disk is only unmarked; no DELETED
                    // broadcast is sent.
                    currentCache.setDownloaded(uri, false);
                    // Broadcast the new state:
                    currentCache.setStatus(uri, CacheItem.Status.READY);
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Returns the path of the item with the given key name, or an empty string if no such item is
     * cached
     *
     * @param key the given key
     * @return the path of the item with the given key name, or an empty string if no such item is
     * cached
     */
    public final String getPath(String key) {
        return currentCache != null ? currentCache.getPath(key) : "";
    }

    /**
     * Returns the file name of the item with the given key name, or an empty string if no such item is
     * cached
     *
     * @param key the given key
     * @return the file name of the item with the given key name, or an empty string if no such item is
     * cached
     */
    public final String getItemName(String key) {
        return currentCache != null ? currentCache.getItemName(key) : "";
    }

    /**
     * Returns the full path of the directory containing the cache files
     *
     * @return the full path of the directory containing the cache files, or an empty string if
     * this implementation is not set up to cache files
     */
    public final String getCacheDirectory() {
        return currentCache != null ? currentCache.getDirectory() : "";
    }

    /**
     * Returns the item with the given key name
     *
     * @param key the key name of the cache item to retrieve
     * @return the {@link CacheItem} with the given key name
     */
    public final CacheItem getItem(String key) {
        return currentCache != null ? currentCache.getItem(key) : CacheItem.empty();
    }

    /**
     * Sets that the given filename has been downloaded if the param is true, or false if not
     */
    public final void setDownloaded(String filePath, boolean downloaded) {
        if (currentCache != null) {
            currentCache.setDownloaded(filePath, downloaded);
        }
    }

    /**
     * Starts loading the cache stored in the given file to merge it into the current cache,
     * unless the file was marked as not found or is the current file
     */
    public final void preload(String filePath) {
        // filePath must not be null. Unlike loadFile, this sets no loadingFile, so several
        // preloads can run at once; their replies are told apart by MERGE_AND_DELETE.
        if (filePath.length() > 0) {
            // Check if the filename was previously flagged as not existing:
            boolean markedAsFileNotFound = false;
            if (filePath.length() > 0) {
                SharedPreferences sharedPreferences =
                        getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
                if (sharedPreferences != null) {
                    markedAsFileNotFound =
                            sharedPreferences.getBoolean("notfound_" + filePath, false);
                }
            }

            if (markedAsFileNotFound || filePath.equals(currentFile)) {
                // If it's already flagged as not found or it's the current cache, it doesn't need
                // to be pre-loaded:
                return;
            }

            // 1. Load the file cache:
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.lantavel.mariahcarey.christmas.extra.FILENAME", filePath);
            intent.putExtra("com.lantavel.mariahcarey.christmas.extra.MERGE_AND_DELETE", true);
            // 2. Run the service:
            startService(intent);
        }
    }

    /**
     * Sets current file to the given filename, loading the cache if it isn't present
     */
    public final void setCurrentFile(String filePath) {
        // filePath must not be null. The same file does nothing. With no previous file, the
        // entries gathered so far are merged into the new file's cache. Otherwise, the previous
        // cache is saved under its own name and the new file's cache replaces it without merging.
        if (filePath.length() <= 0) {
            return;
        }
        if (currentCache != null) {
            if (filePath.equals(currentFile)) {
                return; // nothing to do if it's already the current file
            } else if (currentFile == null || currentFile.length() <= 0) {
                // No previous file: carry the current entries over to the new file's cache
                switchCache(filePath, true);
                return;
            } else {
                registerCache(currentFile, currentCache);
                saveCache(currentFile);
            }
        }
        // Also reached when currentCache is null; switchCache then takes the registered map or
        // creates one.
        switchCache(filePath, false);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return true; // Return true, so any rebinding will trigger onRebind()
    }

    @Override
    public void onDestroy() {
        // Release the downloader receiver:
        if (downloaderReceiver != null) {
            // Unregister the broadcast receiver:
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        // Release the saver receiver:
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";
        }
        // Release the loader receiver:
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // The saver receiver was unregistered and savingFile reset to "" just above. That means
        // this final save cannot be dropped as a duplicate of an earlier one, and its SAVED reply
        // no longer reaches this instance.
        saveIfChanged();
        // Release the listeners from the cache:
        if (currentCache != null) {
            // The map can stay in the static registry after this instance is gone, so later status
            // changes on it must not call back into this service.
            currentCache.statusListener = null;
            currentCache.deleteListener = null;
        }
        currentCache = null;
        super.onDestroy();
    }
}
