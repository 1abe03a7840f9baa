/*
 * Serves save requests on an IntentService worker thread, one at a time. It looks the map up in
 * AudioCacheService by file name and writes it with AudioCacheMap.save. The service stays in the
 * foreground while its queue is being worked through. When no map is registered under the name,
 * nothing is written and the reply is ERROR.
 */
package com.lantavel.mariahcarey.christmas;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map registered under FILENAME to that file and replies SAVED or ERROR with FILENAME.
 * Started with startForegroundService.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Every startForegroundService call must be answered by startForeground.
        startForeground(1, new NotificationCompat.Builder(this, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .build());
        // The notification uses channel "audio_cache" and id 1, not AudioCacheUpdater's 2. The
        // super call queues the intent for onHandleIntent on the worker thread.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.lantavel.mariahcarey.christmas.extra.FILENAME");
        String action = "com.lantavel.mariahcarey.christmas.AudioCacheSaver.broadcast.ERROR";
        // A name with no registered map leaves action at ERROR.
        AudioCacheMap map = AudioCacheService.getCache(filename);
        if (map != null) {
            try {
                map.save(this, filename);
                action = "com.lantavel.mariahcarey.christmas.AudioCacheSaver.broadcast.SAVED";
            } catch (IOException e) {
                // Replies ERROR
            }
        }
        Intent result = new Intent(action);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra("com.lantavel.mariahcarey.christmas.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
