/*
 * Adapts a download callback for one audio item of the player. Final results go to the player's
 * static handleDownloadResult with the captured player and item; status codes -3 and -1 record the
 * message as the player's downloadError.
 */
package com.lantavel.mariahcarey.christmas;

final class Audioplayer_1578288887_9ad62105b1_b659d260cc$16 implements Downloader.AudioCallback {
    final Audioplayer_1578288887_9ad62105b1_b659d260cc audioplayer;
    final AudioItem audioItem;

    Audioplayer_1578288887_9ad62105b1_b659d260cc$16(Audioplayer_1578288887_9ad62105b1_b659d260cc audioplayer, AudioItem audioItem) {
        this.audioplayer = audioplayer;
        this.audioItem = audioItem;
    }

    @Override
    public final void onResult(DownloadResult result) {
        Audioplayer_1578288887_9ad62105b1_b659d260cc.handleDownloadResult(this.audioplayer, this.audioItem, result);
    }

    @Override
    public final void onStatus(String message, int code) {
        // Any other code is ignored, so downloadError keeps its previous value.
        if (code == -3 || code == -1) {
            this.audioplayer.downloadError = message;
        }
    }
}
