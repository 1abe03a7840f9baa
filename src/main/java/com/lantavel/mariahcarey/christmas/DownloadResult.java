/*
 * Immutable pair of outcome and path that Downloader passes once to AudioCallback.onResult.
 */
package com.lantavel.mariahcarey.christmas;

/**
 * How a Downloader request ended: whether the track is in the cache, and where.
 */
class DownloadResult {
    final boolean success;
    /**
     * The cached file's path, or null when the download failed.
     */
    final String path;

    DownloadResult(boolean success, String path) {
        this.success = success;
        this.path = path;
    }
}
