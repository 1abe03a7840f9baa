package com.lantavel.mariahcarey.christmas;

/**
 * Fallback that opens the same info dialog using only the item's title and path.
 */
final class Audioplayer_1578296806_c9c86d2fa7_7c795a0f79$18 implements java.lang.Runnable {
    final com.lantavel.mariahcarey.christmas.AudioItem item;
    final com.lantavel.mariahcarey.christmas.Audioplayer_1578288887_9ad62105b1_b659d260cc owner;

    Audioplayer_1578296806_c9c86d2fa7_7c795a0f79$18(com.lantavel.mariahcarey.christmas.Audioplayer_1578288887_9ad62105b1_b659d260cc owner, com.lantavel.mariahcarey.christmas.AudioItem audioItem) {
        this.owner = owner;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        com.lantavel.mariahcarey.christmas.Audioplayer_1578288887_9ad62105b1_b659d260cc.resetInfoDialog(this.owner);
        this.owner.infoTitle = this.item.title;
        // No track info is available on this path, so artist, album, year and comment are all
        // blank.
        this.owner.infoArtist = "";
        this.owner.infoAlbum = "";
        this.owner.infoYear = "";
        this.owner.infoComment = "";
        this.owner.infoPath = this.item.path;
        com.lantavel.mariahcarey.christmas.Audioplayer_1578288887_9ad62105b1_b659d260cc.updateInfoDialog(this.owner);
        this.owner.infoDialogRequested = true;
        com.lantavel.mariahcarey.christmas.Audioplayer_1578288887_9ad62105b1_b659d260cc.refreshInfoState(this.owner);
        this.owner.showDialog(2);
    }
}
