/*
 * Receives track info for one audio item and shows it in the activity's info dialog: it removes
 * dialog 3, resets the dialog fields, fills them from the item and the info, pushes them to the
 * dialog, marks it requested and shows dialog 2.
 */
package com.lantavel.mariahcarey.christmas;

final class Audioplayer_1578298829_a6c0fab090_efde9cf0c1$17 implements InfoCallback {
    final Audioplayer_1578288887_9ad62105b1_b659d260cc outer;
    final AudioItem item;

    Audioplayer_1578298829_a6c0fab090_efde9cf0c1$17(Audioplayer_1578288887_9ad62105b1_b659d260cc activity, AudioItem audioItem) {
        this.outer = activity;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        this.outer.removeDialog(3);
        Audioplayer_1578288887_9ad62105b1_b659d260cc.resetInfoDialog(this.outer);
        this.outer.infoTitle = this.item.title;
        // With null info, artist, album and year are blanked, while the title and path still come
        // from the item.
        if (info != null) {
            this.outer.infoArtist = info.artist;
            this.outer.infoAlbum = info.album;
            this.outer.infoYear = info.year;
        } else {
            this.outer.infoArtist = "";
            this.outer.infoAlbum = "";
            this.outer.infoYear = "";
        }
        // The comment field is always blank on this path.
        this.outer.infoComment = "";
        this.outer.infoPath = this.item.path;
        // Every field is set before updateInfoDialog, so the dialog shows this track's values, and
        // the flag is set before refreshInfoState runs.
        Audioplayer_1578288887_9ad62105b1_b659d260cc.updateInfoDialog(this.outer);
        this.outer.infoDialogRequested = true;
        Audioplayer_1578288887_9ad62105b1_b659d260cc.refreshInfoState(this.outer);
        this.outer.showDialog(2);
    }
}
