/*
 * Download callback bound to one activity and one audio item: results go to the activity's static
 * handleDownloadResult with the item, while some status messages are kept as the activity's
 * download error.
 */
package com.lantavel.mariahcarey.christmas;

final class Audioplayer_1578298829_a6c0fab090_efde9cf0c1$16 implements Downloader.AudioCallback {
    final Audioplayer_1578288887_9ad62105b1_b659d260cc outer;
    final AudioItem item;

    Audioplayer_1578298829_a6c0fab090_efde9cf0c1$16(Audioplayer_1578288887_9ad62105b1_b659d260cc activity, AudioItem audioItem) {
        this.outer = activity;
        this.item = audioItem;
    }

    @Override
    public final void onResult(DownloadResult result) {
        // The item stored at construction is passed along, so the handler knows which download
        // finished.
        Audioplayer_1578288887_9ad62105b1_b659d260cc.handleDownloadResult(this.outer, this.item, result);
    }

    @Override
    public final void onStatus(String message, int errorCode) {
        // Only error codes -3 and -1 record the message as downloadError. Any other code is ignored.
        if (errorCode == -3 || errorCode == -1) {
            this.outer.downloadError = message;
        }
    }
}
