/*
 * Applies a track-info lookup result for one item to the activity and shows dialog 2. The steps
 * run in a fixed order: dialog 3 is removed, the info dialog is reset, the info fields are filled,
 * the dialog is updated and flagged as requested, the state is refreshed, and then the dialog is
 * shown.
 */
package com.lantavel.mariahcarey.christmas;

final class TrackInfoApplier implements InfoCallback {
    final Audioplayer_1578288887_9ad62105b1_b659d260cc activity;
    final AudioItem item;

    TrackInfoApplier(Audioplayer_1578288887_9ad62105b1_b659d260cc activity, AudioItem item) {
        super();

        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        activity.removeDialog(3);
        Audioplayer_1578288887_9ad62105b1_b659d260cc.resetInfoDialog(activity);
        activity.infoTitle = item.title;
        // A null result sets artist, album and year to empty strings, so the dialog still opens
        // with the title and path.
        if (trackInfo != null) {
            activity.infoArtist = trackInfo.artist;
            activity.infoAlbum = trackInfo.album;
            activity.infoYear = trackInfo.year;
        }
        else {
            activity.infoArtist = "";
            activity.infoAlbum = "";
            activity.infoYear = "";
        }
        // Comment is always blank; path comes from the item, not the lookup.
        activity.infoComment = "";
        activity.infoPath = item.path;
        Audioplayer_1578288887_9ad62105b1_b659d260cc.updateInfoDialog(activity);
        activity.infoDialogRequested = true;

        Audioplayer_1578288887_9ad62105b1_b659d260cc.refreshInfoState(activity);
        activity.showDialog(2);
    }
}
