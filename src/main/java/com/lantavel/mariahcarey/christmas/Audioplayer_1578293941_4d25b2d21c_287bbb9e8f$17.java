package com.lantavel.mariahcarey.christmas;

/**
 * Fills the activity's info fields for one item, then shows dialog 2 in place of dialog 3.
 */
final class Audioplayer_1578293941_4d25b2d21c_287bbb9e8f$17
    implements InfoCallback
{

    final Audioplayer_1578288887_9ad62105b1_b659d260cc activity;
    final AudioItem item;

    Audioplayer_1578293941_4d25b2d21c_287bbb9e8f$17(Audioplayer_1578288887_9ad62105b1_b659d260cc activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        activity.removeDialog(3);
        Audioplayer_1578288887_9ad62105b1_b659d260cc.resetInfoDialog(activity);
        activity.infoTitle = item.title;
        // A null trackinfo blanks artist, album and year instead of leaving values from an
        // earlier item.
        if (trackinfo != null)
        {
            activity.infoArtist = trackinfo.artist;
            activity.infoAlbum = trackinfo.album;
            activity.infoYear = trackinfo.year;
        } else
        {
            activity.infoArtist = "";
            activity.infoAlbum = "";
            activity.infoYear = "";
        }
        // The comment is always cleared; trackinfo never supplies it.
        activity.infoComment = "";
        activity.infoPath = item.path;
        Audioplayer_1578288887_9ad62105b1_b659d260cc.updateInfoDialog(activity);
        // infoDialogRequested is set before showDialog, so building dialog 2 finds the data ready.
        activity.infoDialogRequested = true;
        Audioplayer_1578288887_9ad62105b1_b659d260cc.refreshInfoState(activity);
        activity.showDialog(2);
    }
}
