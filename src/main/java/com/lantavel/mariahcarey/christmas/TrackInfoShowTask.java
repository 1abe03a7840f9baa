package com.lantavel.mariahcarey.christmas;

/**
 * Shows the info dialog with only title and description; artist, album, year and comment are
 * blanked.
 */
final class TrackInfoShowTask implements Runnable {
    final AudioplayerActivity activity;
    final AudioItem item;

    TrackInfoShowTask(AudioplayerActivity activity, AudioItem item) {
        super();

        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        AudioplayerActivity.clearTrackInfo(activity);
        // Unlike TrackInfoApplier, the dialog is prepared before the fields are set.
        AudioplayerActivity.prepareTrackInfoDialog(activity);
        activity.infoTitle = item.title;
        activity.infoArtist = "";
        activity.infoAlbum = "";
        activity.infoYear = "";
        activity.infoComment = "";
        activity.infoDescription = item.description;
        AudioplayerActivity.refreshTrackViews(activity);
        activity.showingTrackInfo = true;

        activity.showDialog(2);
    }
}
