/*
 * Shows the info dialog for one audio item when no track data is available. It removes dialog 3,
 * resets the info state, fills in only the item's title and path with empty artist, album, year
 * and comment, then marks the dialog requested and shows dialog 2. The order is the same as in the
 * TrackInfo callback.
 */
package com.lantavel.mariahcarey.christmas;

final class Audioplayer_1578288887_9ad62105b1_b659d260cc$18 implements Runnable {
    final Audioplayer_1578288887_9ad62105b1_b659d260cc audioplayer;
    final AudioItem audioItem;

    Audioplayer_1578288887_9ad62105b1_b659d260cc$18(Audioplayer_1578288887_9ad62105b1_b659d260cc audioplayer, AudioItem audioItem) {
        this.audioplayer = audioplayer;
        this.audioItem = audioItem;
    }

    @Override
    public final void run() {
        this.audioplayer.removeDialog(3);
        Audioplayer_1578288887_9ad62105b1_b659d260cc.resetInfoDialog(this.audioplayer);
        this.audioplayer.infoTitle = this.audioItem.title;
        this.audioplayer.infoArtist = "";
        this.audioplayer.infoAlbum = "";
        this.audioplayer.infoYear = "";
        this.audioplayer.infoComment = "";
        this.audioplayer.infoPath = this.audioItem.path;
        Audioplayer_1578288887_9ad62105b1_b659d260cc.updateInfoDialog(this.audioplayer);
        this.audioplayer.infoDialogRequested = true;
        Audioplayer_1578288887_9ad62105b1_b659d260cc.refreshInfoState(this.audioplayer);
        this.audioplayer.showDialog(2);
    }
}
