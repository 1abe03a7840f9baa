package com.lantavel.mariahcarey.christmas;

final class Audioplayer_1578291710_e54387e7f8_e40bc32596$18 implements Runnable {
    final Audioplayer_1578291710_e54387e7f8_e40bc32596 player;
    final AudioItem item;

    Audioplayer_1578291710_e54387e7f8_e40bc32596$18(Audioplayer_1578291710_e54387e7f8_e40bc32596 audioplayer, AudioItem audioItem) {
        this.player = audioplayer;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.player.removeDialog(3);
        Audioplayer_1578291710_e54387e7f8_e40bc32596.access$5300(this.player);
        Audioplayer_1578291710_e54387e7f8_e40bc32596.access$5500(this.player);
        this.player.infoTitle = this.item.title;
        this.player.infoArtist = "";
        this.player.infoAlbum = "";
        this.player.infoGenre = "";
        this.player.infoComment = "";
        this.player.infoDescription = this.item.description;
        Audioplayer_1578291710_e54387e7f8_e40bc32596.access$5100(this.player);
        this.player.showingInfo = true;
        this.player.showDialog(2);
    }
}
