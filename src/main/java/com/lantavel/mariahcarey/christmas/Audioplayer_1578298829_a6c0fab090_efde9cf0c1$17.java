package com.lantavel.mariahcarey.christmas;

/**
 * Fills the activity's info fields from the item and the track info, then swaps dialog 3 for
 * dialog 2.
 */
final class Audioplayer_1578298829_a6c0fab090_efde9cf0c1$17 implements InfoCallback {
    final Audioplayer_1578298829_a6c0fab090_efde9cf0c1 outer;
    final AudioItem item;

    Audioplayer_1578298829_a6c0fab090_efde9cf0c1$17(Audioplayer_1578298829_a6c0fab090_efde9cf0c1 activity, AudioItem audioItem) {
        this.outer = activity;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        this.outer.removeDialog(3);
        Audioplayer_1578298829_a6c0fab090_efde9cf0c1.access$5300(this.outer);
        this.outer.infoTitle = this.item.title;
        // With null info, artist, album and genre are blanked, while the title and link still come
        // from the item.
        if (info != null) {
            this.outer.infoArtist = info.artist;
            this.outer.infoAlbum = info.album;
            this.outer.infoGenre = info.genre;
        } else {
            this.outer.infoArtist = "";
            this.outer.infoAlbum = "";
            this.outer.infoGenre = "";
        }
        this.outer.infoComment = "";
        this.outer.infoLink = this.item.link;
        Audioplayer_1578298829_a6c0fab090_efde9cf0c1.access$5100(this.outer);
        this.outer.infoShown = true;
        Audioplayer_1578298829_a6c0fab090_efde9cf0c1.access$5500(this.outer);
        this.outer.showDialog(2);
    }
}
