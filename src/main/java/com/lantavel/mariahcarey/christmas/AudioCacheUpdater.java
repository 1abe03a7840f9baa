/*
 * Applies one finished download to a cache index on an IntentService worker thread and writes the
 * index back. It prefers the map AudioCacheService has registered for the file, so the in-memory
 * index and the file stay in step. Otherwise it reads the file into a fresh default-size map,
 * starting empty when the file does not exist. Any other read or write error skips the save and
 * leads to an ERROR reply.
 */
package com.lantavel.mariahcarey.christmas;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * On SET_DOWNLOADED, records KEY as downloaded at PATH in the cache file AUDIO_CACHE_FILENAME and
 * saves it; replies SAVED or ERROR with all the request's extras. The map registered under that
 * file is updated when there is one, so it does not overwrite the change later; otherwise the
 * file is read (or a new one started). Started with startForegroundService.
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Every startForegroundService call must be answered by startForeground.
        startForeground(2, new NotificationCompat.Builder(this, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .build());
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Intents with any other action are dropped without a reply.
        if (!"com.lantavel.mariahcarey.christmas.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            return;
        }
        String filename = intent.getStringExtra("com.lantavel.mariahcarey.christmas.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.lantavel.mariahcarey.christmas.extra.KEY");
        String path = intent.getStringExtra("com.lantavel.mariahcarey.christmas.extra.PATH");
        String action = "com.lantavel.mariahcarey.christmas.AudioCacheUpdater.broadcast.ERROR";
        try {
            AudioCacheMap map = AudioCacheService.getCache(filename);
            if (map == null) {
                // This map has no listeners, so evictions during the update still delete files but
                // report nothing, and no status change is broadcast.
                map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
                try {
                    map.load(this, filename);
                } catch (FileNotFoundException e) {
                    // The file is written anew with this one item
                }
            }
            // The status is set last, so the status listener reached through setStatus already
            // sees the path and the downloaded flag. A new key in a full map evicts its eldest
            // item here.
            map.setPath(key, path);
            map.setDownloaded(key, true);
            map.setStatus(key, CacheItem.Status.DOWNLOADED);
            map.save(this, filename);
            action = "com.lantavel.mariahcarey.christmas.AudioCacheUpdater.broadcast.SAVED";
        } catch (IOException e) {
            // Replies ERROR
        }
        Intent result = new Intent(action);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        // Copying all of the request's extras lets a receiver tell which KEY and PATH this reply
        // answers.
        result.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
