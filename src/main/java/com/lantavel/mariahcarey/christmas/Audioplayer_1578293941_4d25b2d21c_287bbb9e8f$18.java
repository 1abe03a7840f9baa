package com.lantavel.mariahcarey.christmas;

/**
 * Shows the info dialog with only the item's title and path.
 */
final class Audioplayer_1578293941_4d25b2d21c_287bbb9e8f$18
    implements Runnable
{

    final Audioplayer_1578293941_4d25b2d21c_287bbb9e8f this$0;
    final AudioItem val$item;

    Audioplayer_1578293941_4d25b2d21c_287bbb9e8f$18(Audioplayer_1578293941_4d25b2d21c_287bbb9e8f activity, AudioItem item)
    {
        this$0 = activity;
        val$item = item;
    }

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        Audioplayer_1578293941_4d25b2d21c_287bbb9e8f.access$5300(this$0);
        // Unlike the track-info callback, this calls access$5500 before the fields are filled and
        // infoReady is set.
        Audioplayer_1578293941_4d25b2d21c_287bbb9e8f.access$5500(this$0);
        this$0.infoTitle = val$item.title;
        this$0.infoArtist = "";
        this$0.infoAlbum = "";
        this$0.infoGenre = "";
        this$0.infoComment = "";
        this$0.infoPath = val$item.path;
        Audioplayer_1578293941_4d25b2d21c_287bbb9e8f.access$5100(this$0);
        this$0.infoReady = true;
        this$0.showDialog(2);
    }
}
