package com.lantavel.mariahcarey.christmas;

/**
 * Fills the activity's info fields for one item, then shows dialog 2 in place of dialog 3.
 */
final class Audioplayer_1578293941_4d25b2d21c_287bbb9e8f$17
    implements InfoCallback
{

    final Audioplayer_1578293941_4d25b2d21c_287bbb9e8f this$0;
    final AudioItem val$item;

    Audioplayer_1578293941_4d25b2d21c_287bbb9e8f$17(Audioplayer_1578293941_4d25b2d21c_287bbb9e8f activity, AudioItem item)
    {
        this$0 = activity;
        val$item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        this$0.removeDialog(3);
        Audioplayer_1578293941_4d25b2d21c_287bbb9e8f.access$5300(this$0);
        this$0.infoTitle = val$item.title;
        // A null trackinfo blanks artist, album and genre instead of leaving values from an
        // earlier item.
        if (trackinfo != null)
        {
            this$0.infoArtist = trackinfo.artist;
            this$0.infoAlbum = trackinfo.album;
            this$0.infoGenre = trackinfo.genre;
        } else
        {
            this$0.infoArtist = "";
            this$0.infoAlbum = "";
            this$0.infoGenre = "";
        }
        // The comment is always cleared; trackinfo never supplies it.
        this$0.infoComment = "";
        this$0.infoPath = val$item.path;
        Audioplayer_1578293941_4d25b2d21c_287bbb9e8f.access$5100(this$0);
        // infoReady is set before showDialog, so building dialog 2 finds the data ready.
        this$0.infoReady = true;
        Audioplayer_1578293941_4d25b2d21c_287bbb9e8f.access$5500(this$0);
        this$0.showDialog(2);
    }
}
