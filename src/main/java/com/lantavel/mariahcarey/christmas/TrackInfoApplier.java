package com.lantavel.mariahcarey.christmas;

/**
 * Fills the activity's track info fields from a lookup result, then shows dialog 2.
 */
final class TrackInfoApplier implements InfoCallback {
    final AudioplayerActivity activity;
    final AudioItem item;

    TrackInfoApplier(AudioplayerActivity activity, AudioItem item) {
        super();

        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        activity.removeDialog(3);
        AudioplayerActivity.clearTrackInfo(activity);
        activity.infoTitle = item.title;
        // A null result leaves artist, album and year blank instead of null.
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
        // Comment is always blank; description comes from the item, not the lookup.
        activity.infoComment = "";
        activity.infoDescription = item.description;
        AudioplayerActivity.refreshTrackViews(activity);
        activity.showingTrackInfo = true;

        AudioplayerActivity.prepareTrackInfoDialog(activity);
        activity.showDialog(2);
    }
}
