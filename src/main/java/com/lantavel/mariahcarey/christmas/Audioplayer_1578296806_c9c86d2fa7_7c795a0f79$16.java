/*
 * Download callback bound to one owner screen and one audio item: results go to the owner's static
 * handleDownloadResult together with the item, and status messages with code -3 or -1 are kept as
 * the owner's downloadError.
 */
package com.lantavel.mariahcarey.christmas;

final class Audioplayer_1578296806_c9c86d2fa7_7c795a0f79$16 implements com.lantavel.mariahcarey.christmas.Downloader.AudioCallback {
    final com.lantavel.mariahcarey.christmas.AudioItem item;
    final com.lantavel.mariahcarey.christmas.Audioplayer_1578288887_9ad62105b1_b659d260cc owner;

    Audioplayer_1578296806_c9c86d2fa7_7c795a0f79$16(com.lantavel.mariahcarey.christmas.Audioplayer_1578288887_9ad62105b1_b659d260cc owner, com.lantavel.mariahcarey.christmas.AudioItem audioItem) {
        this.owner = owner;
        this.item = audioItem;
    }

    @Override
    public final void onResult(com.lantavel.mariahcarey.christmas.DownloadResult trackResult) {
        com.lantavel.mariahcarey.christmas.Audioplayer_1578288887_9ad62105b1_b659d260cc.handleDownloadResult(this.owner, this.item, trackResult);
    }

    @Override
    public final void onStatus(String message, int code) {
        // Any other code is ignored, and a later matching message overwrites the earlier one.
        if (code == -3 || code == -1) {
            this.owner.downloadError = message;
        }
    }
}
