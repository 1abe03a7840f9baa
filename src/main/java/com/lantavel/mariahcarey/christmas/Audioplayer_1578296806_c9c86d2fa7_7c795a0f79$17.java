/*
 * Track-info callback that fills the owner's info fields for one audio item and opens its info
 * dialog. It closes dialog 3, resets the info dialog, sets title and path from the item and
 * artist, album and year from the track info, then updates the dialog, flags it as requested,
 * refreshes the info state and shows dialog 2.
 */
package com.lantavel.mariahcarey.christmas;

final class Audioplayer_1578296806_c9c86d2fa7_7c795a0f79$17 implements com.lantavel.mariahcarey.christmas.InfoCallback {
    final com.lantavel.mariahcarey.christmas.AudioItem item;
    final com.lantavel.mariahcarey.christmas.Audioplayer_1578288887_9ad62105b1_b659d260cc owner;

    Audioplayer_1578296806_c9c86d2fa7_7c795a0f79$17(com.lantavel.mariahcarey.christmas.Audioplayer_1578288887_9ad62105b1_b659d260cc owner, com.lantavel.mariahcarey.christmas.AudioItem audioItem) {
        this.owner = owner;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(com.lantavel.mariahcarey.christmas.TrackInfo trackInfo) {
        // Dialog 3 is removed first, so it is gone before dialog 2 is shown at the end.
        this.owner.removeDialog(3);
        com.lantavel.mariahcarey.christmas.Audioplayer_1578288887_9ad62105b1_b659d260cc.resetInfoDialog(this.owner);
        this.owner.infoTitle = this.item.title;
        // A null trackInfo leaves artist, album and year empty rather than null. The comment
        // field is always cleared.
        if (trackInfo != null) {
            this.owner.infoArtist = trackInfo.artist;
            this.owner.infoAlbum = trackInfo.album;
            this.owner.infoYear = trackInfo.year;
        } else {
            this.owner.infoArtist = "";
            this.owner.infoAlbum = "";
            this.owner.infoYear = "";
        }
        this.owner.infoComment = "";
        this.owner.infoPath = this.item.path;
        com.lantavel.mariahcarey.christmas.Audioplayer_1578288887_9ad62105b1_b659d260cc.updateInfoDialog(this.owner);
        // The flag is set before refreshInfoState runs, so that call already sees the dialog as
        // requested.
        this.owner.infoDialogRequested = true;
        com.lantavel.mariahcarey.christmas.Audioplayer_1578288887_9ad62105b1_b659d260cc.refreshInfoState(this.owner);
        this.owner.showDialog(2);
    }
}
