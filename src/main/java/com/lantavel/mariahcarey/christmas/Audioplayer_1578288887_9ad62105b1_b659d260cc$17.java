/*
 * Fills the player's info fields for one audio item from a TrackInfo result and shows dialog 2.
 * First it dismisses dialog 3 and resets the earlier info state. A null TrackInfo leaves artist,
 * album and year empty, while the title and path always come from the item itself.
 */
package com.lantavel.mariahcarey.christmas;

final class Audioplayer_1578288887_9ad62105b1_b659d260cc$17 implements InfoCallback {
    final Audioplayer_1578288887_9ad62105b1_b659d260cc audioplayer;
    final AudioItem audioItem;

    Audioplayer_1578288887_9ad62105b1_b659d260cc$17(Audioplayer_1578288887_9ad62105b1_b659d260cc audioplayer, AudioItem audioItem) {
        this.audioplayer = audioplayer;
        this.audioItem = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.audioplayer.removeDialog(3);
        Audioplayer_1578288887_9ad62105b1_b659d260cc.resetInfoDialog(this.audioplayer);
        this.audioplayer.infoTitle = this.audioItem.title;
        // Only artist, album and year come from TrackInfo; the comment is blanked in both cases.
        if (trackInfo != null) {
            this.audioplayer.infoArtist = trackInfo.artist;
            this.audioplayer.infoAlbum = trackInfo.album;
            this.audioplayer.infoYear = trackInfo.year;
        } else {
            this.audioplayer.infoArtist = "";
            this.audioplayer.infoAlbum = "";
            this.audioplayer.infoYear = "";
        }
        this.audioplayer.infoComment = "";
        this.audioplayer.infoPath = this.audioItem.path;
        // The dialog contents are updated before the requested flag is set and before dialog 2 is
        // shown.
        Audioplayer_1578288887_9ad62105b1_b659d260cc.updateInfoDialog(this.audioplayer);
        this.audioplayer.infoDialogRequested = true;
        // The state is refreshed after the fields and the requested flag are set.
        Audioplayer_1578288887_9ad62105b1_b659d260cc.refreshInfoState(this.audioplayer);
        this.audioplayer.showDialog(2);
    }
}
