/*
 * Download callback bound to one player and one audio item: a finished download goes with both to
 * the player's static handleDownloadResult, and a status message is kept as downloadError only for
 * codes -3 and -1.
 */
package com.lantavel.mariahcarey.christmas;

final class Audioplayer_1578291710_e54387e7f8_e40bc32596$16 implements Downloader.AudioCallback {
    final Audioplayer_1578288887_9ad62105b1_b659d260cc player;
    final AudioItem item;

    Audioplayer_1578291710_e54387e7f8_e40bc32596$16(Audioplayer_1578288887_9ad62105b1_b659d260cc audioplayer, AudioItem audioItem) {
        this.player = audioplayer;
        this.item = audioItem;
    }

    @Override
    public final void onResult(DownloadResult result) {
        Audioplayer_1578288887_9ad62105b1_b659d260cc.handleDownloadResult(this.player, this.item, result);
    }

    @Override
    public final void onStatus(String message, int errorCode) {
        if (errorCode == -3 || errorCode == -1) {
            this.player.downloadError = message;
        }
    }
}
