/*
 * Shows the info dialog for one audio item without track info: after dialog 3 is removed and the
 * fields reset, only the item's title and path are kept and the rest blanked. The dialog is
 * updated, infoDialogRequested set, and dialog 2 shown.
 */
package com.lantavel.mariahcarey.christmas;

final class Audioplayer_1578291710_e54387e7f8_e40bc32596$18 implements Runnable {
    final Audioplayer_1578288887_9ad62105b1_b659d260cc player;
    final AudioItem item;

    Audioplayer_1578291710_e54387e7f8_e40bc32596$18(Audioplayer_1578288887_9ad62105b1_b659d260cc audioplayer, AudioItem audioItem) {
        this.player = audioplayer;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.player.removeDialog(3);
        Audioplayer_1578288887_9ad62105b1_b659d260cc.resetInfoDialog(this.player);
        this.player.infoTitle = this.item.title;
        this.player.infoArtist = "";
        this.player.infoAlbum = "";
        this.player.infoYear = "";
        this.player.infoComment = "";
        this.player.infoPath = this.item.path;
        Audioplayer_1578288887_9ad62105b1_b659d260cc.updateInfoDialog(this.player);
        this.player.infoDialogRequested = true;
        Audioplayer_1578288887_9ad62105b1_b659d260cc.refreshInfoState(this.player);
        this.player.showDialog(2);
    }
}
