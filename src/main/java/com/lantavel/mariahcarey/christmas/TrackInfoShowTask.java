/*
 * Runs the same steps as TrackInfoApplier on the activity, but takes no lookup result. It removes
 * dialog 3, resets the info dialog, fills the fields from the item, updates the dialog, flags it
 * as requested, refreshes the state and shows dialog 2.
 */
package com.lantavel.mariahcarey.christmas;

/**
 * Shows the info dialog with only title and path; artist, album, year and comment are
 * blanked.
 */
final class TrackInfoShowTask implements Runnable {
    final Audioplayer_1578288887_9ad62105b1_b659d260cc activity;
    final AudioItem item;

    TrackInfoShowTask(Audioplayer_1578288887_9ad62105b1_b659d260cc activity, AudioItem item) {
        super();

        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Audioplayer_1578288887_9ad62105b1_b659d260cc.resetInfoDialog(activity);
        activity.infoTitle = item.title;
        activity.infoArtist = "";
        activity.infoAlbum = "";
        activity.infoYear = "";
        activity.infoComment = "";
        activity.infoPath = item.path;
        Audioplayer_1578288887_9ad62105b1_b659d260cc.updateInfoDialog(activity);
        // The requested flag and refreshInfoState come before showDialog(2), the same order that
        // TrackInfoApplier uses.
        activity.infoDialogRequested = true;
        Audioplayer_1578288887_9ad62105b1_b659d260cc.refreshInfoState(activity);

        activity.showDialog(2);
    }
}
