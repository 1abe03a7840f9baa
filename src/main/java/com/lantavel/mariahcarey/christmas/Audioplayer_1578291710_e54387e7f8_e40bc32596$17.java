package com.lantavel.mariahcarey.christmas;

final class Audioplayer_1578291710_e54387e7f8_e40bc32596$17 implements InfoCallback {
    final Audioplayer_1578291710_e54387e7f8_e40bc32596 player;
    final AudioItem item;

    Audioplayer_1578291710_e54387e7f8_e40bc32596$17(Audioplayer_1578291710_e54387e7f8_e40bc32596 audioplayer, AudioItem audioItem) {
        this.player = audioplayer;
        this.item = audioItem;
    }

    @Override
    public final void onInfo(TrackInfo trackInfo) {
        // Dialog 3 is removed before the info fields are filled and dialog 2 is shown.
        this.player.removeDialog(3);
        Audioplayer_1578291710_e54387e7f8_e40bc32596.access$5300(this.player);
        this.player.infoTitle = this.item.title;
        if (trackInfo != null) {
            this.player.infoArtist = trackInfo.artist;
            this.player.infoAlbum = trackInfo.album;
            this.player.infoGenre = trackInfo.genre;
        } else {
            this.player.infoArtist = "";
            this.player.infoAlbum = "";
            this.player.infoGenre = "";
        }
        this.player.infoComment = "";
        this.player.infoDescription = this.item.description;
        Audioplayer_1578291710_e54387e7f8_e40bc32596.access$5100(this.player);
        // Set before dialog 2 is shown.
        this.player.showingInfo = true;
        Audioplayer_1578291710_e54387e7f8_e40bc32596.access$5500(this.player);
        this.player.showDialog(2);
    }
}
