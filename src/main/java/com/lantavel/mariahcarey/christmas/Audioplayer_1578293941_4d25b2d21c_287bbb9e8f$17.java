package com.lantavel.mariahcarey.christmas;

/**
 * Fills the activity's info fields for one item, then shows dialog 2 in place of dialog 3.
 */
final class Audioplayer_1578293941_4d25b2d21c_287bbb9e8f$17
    implements InfoCallback
{

    final Audioplayer_1578288887_9ad62105b1_b659d260cc this$0;
    final AudioItem val$item;

    Audioplayer_1578293941_4d25b2d21c_287bbb9e8f$17(Audioplayer_1578288887_9ad62105b1_b659d260cc activity, AudioItem item)
    {
        this$0 = activity;
        val$item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        this$0.removeDialog(3);
        Audioplayer_1578288887_9ad62105b1_b659d260cc.resetInfoDialog(this$0);
        this$0.infoTitle = val$item.title;
        // A null trackinfo blanks artist, album and year instead of leaving values from an
        // earlier item.
        if (trackinfo != null)
        {
            this$0.infoArtist = trackinfo.artist;
            this$0.infoAlbum = trackinfo.album;
            this$0.infoYear = trackinfo.year;
        } else
        {
            this$0.infoArtist = "";
            this$0.infoAlbum = "";
            this$0.infoYear = "";
        }
        // The comment is always cleared; trackinfo never supplies it.
        this$0.infoComment = "";
        this$0.infoPath = val$item.path;
        Audioplayer_1578288887_9ad62105b1_b659d260cc.updateInfoDialog(this$0);
        // infoDialogRequested is set before showDialog, so building dialog 2 finds the data ready.
        this$0.infoDialogRequested = true;
        Audioplayer_1578288887_9ad62105b1_b659d260cc.refreshInfoState(this$0);
        this$0.showDialog(2);
    }
}
