package com.lantavel.mariahcarey.christmas;

/**
 * Shows the same info dialog without track info. Title and link come from the item and the other
 * fields are blank.
 */
final class Audioplayer_1578298829_a6c0fab090_efde9cf0c1$18 implements Runnable {
    final Audioplayer_1578298829_a6c0fab090_efde9cf0c1 outer;
    final AudioItem item;

    Audioplayer_1578298829_a6c0fab090_efde9cf0c1$18(Audioplayer_1578298829_a6c0fab090_efde9cf0c1 activity, AudioItem audioItem) {
        this.outer = activity;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        // Dialog 3 is removed before dialog 2 is shown.
        this.outer.removeDialog(3);
        Audioplayer_1578298829_a6c0fab090_efde9cf0c1.access$5300(this.outer);
        Audioplayer_1578298829_a6c0fab090_efde9cf0c1.access$5500(this.outer);
        this.outer.infoTitle = this.item.title;
        this.outer.infoArtist = "";
        this.outer.infoAlbum = "";
        this.outer.infoGenre = "";
        this.outer.infoComment = "";
        this.outer.infoLink = this.item.link;
        Audioplayer_1578298829_a6c0fab090_efde9cf0c1.access$5100(this.outer);
        this.outer.infoShown = true;
        this.outer.showDialog(2);
    }
}
