package com.lantavel.mariahcarey.christmas;

/**
 * Download callback bound to one player and one item.
 */
final class Audioplayer_1578291710_e54387e7f8_e40bc32596$16 implements AudioDownloader.AudioCallback {
    final Audioplayer_1578291710_e54387e7f8_e40bc32596 player;
    final AudioItem item;

    Audioplayer_1578291710_e54387e7f8_e40bc32596$16(Audioplayer_1578291710_e54387e7f8_e40bc32596 audioplayer, AudioItem audioItem) {
        this.player = audioplayer;
        this.item = audioItem;
    }

    @Override
    public final void onResult(DownloadResult result) {
        Audioplayer_1578291710_e54387e7f8_e40bc32596.access$3300(this.player, this.item, result);
    }

    @Override
    public final void onError(String message, int errorCode) {
        // Only codes -3 and -1 store the message on the player. Any other code leaves
        // downloadError unchanged.
        if (errorCode == -3 || errorCode == -1) {
            this.player.downloadError = message;
        }
    }
}
