package com.lantavel.mariahcarey.christmas;

/**
 * Fallback that opens the same info dialog using only the item's title and description.
 */
final class Audioplayer_1578296806_c9c86d2fa7_7c795a0f79$18 implements java.lang.Runnable {
    final com.lantavel.mariahcarey.christmas.AudioItem item;
    final com.lantavel.mariahcarey.christmas.Audioplayer_1578296806_c9c86d2fa7_7c795a0f79 owner;

    Audioplayer_1578296806_c9c86d2fa7_7c795a0f79$18(com.lantavel.mariahcarey.christmas.Audioplayer_1578296806_c9c86d2fa7_7c795a0f79 owner, com.lantavel.mariahcarey.christmas.AudioItem audioItem) {
        this.owner = owner;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        com.lantavel.mariahcarey.christmas.Audioplayer_1578296806_c9c86d2fa7_7c795a0f79.access$5300(this.owner);
        com.lantavel.mariahcarey.christmas.Audioplayer_1578296806_c9c86d2fa7_7c795a0f79.access$5500(this.owner);
        this.owner.infoTitle = this.item.title;
        // No track info is available on this path, so artist, album, genre and comment are all
        // blank.
        this.owner.infoArtist = "";
        this.owner.infoAlbum = "";
        this.owner.infoGenre = "";
        this.owner.infoComment = "";
        this.owner.infoDescription = this.item.description;
        com.lantavel.mariahcarey.christmas.Audioplayer_1578296806_c9c86d2fa7_7c795a0f79.access$5100(this.owner);
        this.owner.infoLoaded = true;
        this.owner.showDialog(2);
    }
}
