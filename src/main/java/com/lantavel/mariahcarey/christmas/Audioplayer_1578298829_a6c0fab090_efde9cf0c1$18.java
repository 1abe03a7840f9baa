/*
 * Runnable bound to one activity and one item that fills the activity's info dialog fields and
 * shows it, in the same order of steps as the track-info callback given no info.
 */
package com.lantavel.mariahcarey.christmas;

/**
 * Shows the same info dialog without track info. Title and path come from the item and the other
 * fields are blank.
 */
final class Audioplayer_1578298829_a6c0fab090_efde9cf0c1$18 implements Runnable {
    final Audioplayer_1578288887_9ad62105b1_b659d260cc outer;
    final AudioItem item;

    Audioplayer_1578298829_a6c0fab090_efde9cf0c1$18(Audioplayer_1578288887_9ad62105b1_b659d260cc activity, AudioItem audioItem) {
        this.outer = activity;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        // Dialog 3 is removed before dialog 2 is shown.
        this.outer.removeDialog(3);
        Audioplayer_1578288887_9ad62105b1_b659d260cc.resetInfoDialog(this.outer);
        this.outer.infoTitle = this.item.title;
        this.outer.infoArtist = "";
        this.outer.infoAlbum = "";
        this.outer.infoYear = "";
        this.outer.infoComment = "";
        this.outer.infoPath = this.item.path;
        // Fields are set before updateInfoDialog, and infoDialogRequested before refreshInfoState,
        // the same order the track-info path uses.
        Audioplayer_1578288887_9ad62105b1_b659d260cc.updateInfoDialog(this.outer);
        this.outer.infoDialogRequested = true;
        Audioplayer_1578288887_9ad62105b1_b659d260cc.refreshInfoState(this.outer);
        this.outer.showDialog(2);
    }
}
