/*
 * start registers a receiver, then asks the service for the URI. It then either fails at once,
 * finishes from the cache, or waits for a broadcast naming the URI. finish is the single exit: it
 * unregisters the receiver and calls onResult, and the finished flag turns every later call into a
 * no-op. The receiver runs on the main thread, where LocalBroadcastManager delivers.
 */
package com.lantavel.mariahcarey.christmas;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Gets one track into the cache through the bound AudioCacheService, or finds it there, and ends
 * with exactly one onResult. Codes -3 (the download could not be requested) and -1 (it failed)
 * reach onStatus with a message before the failed result.
 */
class Downloader {

    interface AudioCallback {
        void onResult(DownloadResult result);

        void onStatus(String message, int code);
    }

    private final Context context;
    private final AudioCacheService service;
    /**
     * Compared by equals against FILE in STATUS_CHANGE and against FROM_URI in the other
     * broadcasts, so it must match the service's string exactly.
     */
    private final String uri;
    private final AudioCallback callback;
    private final LocalBroadcastManager broadcastManager;
    private boolean finished;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context receiverContext, Intent intent) {
            // STATUS_CHANGE comes for any file, so both the URI and the ERROR status are checked;
            // other changes are ignored and the wait goes on.
            if ("com.lantavel.mariahcarey.christmas.AudioCache.broadcast.STATUS_CHANGE".equals(intent.getAction())) {
                if (uri.equals(intent.getStringExtra("com.lantavel.mariahcarey.christmas.extra.FILE"))
                        && CacheItem.Status.ERROR.name().equals(
                        intent.getStringExtra("com.lantavel.mariahcarey.christmas.extra.STATUS"))) {
                    callback.onStatus(context.getString(R.string.download_failed), -1);
                    finish(new DownloadResult(false, null));
                }
            } else if (uri.equals(intent.getStringExtra("com.lantavel.mariahcarey.christmas.extra.FROM_URI"))) {
                // DOWNLOADED or ALREADY_IN_CACHE
                finish(new DownloadResult(true,
                        intent.getStringExtra("com.lantavel.mariahcarey.christmas.extra.TO_PATH")));
            }
        }
    };

    /**
     * @param service the bound service; null counts as a refused request
     */
    Downloader(Context context, AudioCacheService service, String uri, AudioCallback callback) {
        this.context = context;
        this.service = service;
        this.uri = uri;
        this.callback = callback;
        broadcastManager = LocalBroadcastManager.getInstance(context);
    }

    void start() {
        // Registered before the request, so no broadcast for the URI is missed.
        final IntentFilter filter = new IntentFilter("com.lantavel.mariahcarey.christmas.AudioCache.broadcast.DOWNLOADED");
        filter.addAction("com.lantavel.mariahcarey.christmas.AudioCache.broadcast.ALREADY_IN_CACHE");
        filter.addAction("com.lantavel.mariahcarey.christmas.AudioCache.broadcast.STATUS_CHANGE");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.registerReceiver(receiver, filter);
        // A refused request fails at once; a cached URI that isPending reports as pending is not
        // finished here either, and its result comes from a later broadcast.
        if ((service == null) || !service.download(uri, false, false, null)) {
            callback.onStatus(context.getString(R.string.download_refused), -3);
            finish(new DownloadResult(false, null));
        } else if (!finished && service.isCached(uri) && !service.isPending(uri)) {
            // Already in the cache; its queued ALREADY_IN_CACHE broadcast is dropped by finish.
            finish(new DownloadResult(true, service.getPath(uri)));
        }
    }

    private void finish(DownloadResult result) {
        if (finished) {
            return;
        }
        finished = true;
        // Unregistering before onResult means the callback can start a new Downloader for the same
        // URI without this receiver answering it too.
        broadcastManager.unregisterReceiver(receiver);
        callback.onResult(result);
    }
}
