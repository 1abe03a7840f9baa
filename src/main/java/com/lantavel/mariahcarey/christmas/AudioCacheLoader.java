/*
 * Handles load requests on an IntentService worker thread, one at a time. It builds a fresh index
 * of the default size with no delete listener and fills it from the named file. Only after the
 * whole file has been read does it hand the index to AudioCacheService, so a failed read never
 * replaces a map already registered under that name. The loader never acts on MERGE_AND_DELETE; it
 * only hands the flag back so the receiver of the reply can decide.
 */
package com.lantavel.mariahcarey.christmas;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache stored in FILENAME, registers it with AudioCacheService.registerCache and
 * replies LOADED, FILE_NOT_FOUND or ERROR, each with FILENAME and MERGE_AND_DELETE as asked.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.lantavel.mariahcarey.christmas.extra.FILENAME");
        boolean mergeAndDelete = intent.getBooleanExtra("com.lantavel.mariahcarey.christmas.extra.MERGE_AND_DELETE", false);
        String action;
        try {
            AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
            map.load(this, filename);
            AudioCacheService.registerCache(filename, map);
            action = "com.lantavel.mariahcarey.christmas.AudioCacheLoader.broadcast.LOADED";
        } catch (FileNotFoundException e) {
            // FileNotFoundException extends IOException, so this catch must come before the next
            // one, or a missing file would be reported as ERROR.
            action = "com.lantavel.mariahcarey.christmas.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
        } catch (IOException e) {
            action = "com.lantavel.mariahcarey.christmas.AudioCacheLoader.broadcast.ERROR";
        }
        Intent result = new Intent(action);
        // Because the reply carries CATEGORY_DEFAULT, a receiver's IntentFilter must list that
        // category too, or the reply will not match it.
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra("com.lantavel.mariahcarey.christmas.extra.FILENAME", filename);
        result.putExtra("com.lantavel.mariahcarey.christmas.extra.MERGE_AND_DELETE", mergeAndDelete);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
