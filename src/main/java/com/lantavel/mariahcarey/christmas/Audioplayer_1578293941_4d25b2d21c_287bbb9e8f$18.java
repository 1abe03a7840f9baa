package com.lantavel.mariahcarey.christmas;

/**
 * Shows the info dialog with only the item's title and path.
 */
final class Audioplayer_1578293941_4d25b2d21c_287bbb9e8f$18
    implements Runnable
{

    final Audioplayer_1578288887_9ad62105b1_b659d260cc this$0;
    final AudioItem val$item;

    Audioplayer_1578293941_4d25b2d21c_287bbb9e8f$18(Audioplayer_1578288887_9ad62105b1_b659d260cc activity, AudioItem item)
    {
        this$0 = activity;
        val$item = item;
    }

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        Audioplayer_1578288887_9ad62105b1_b659d260cc.resetInfoDialog(this$0);
        this$0.infoTitle = val$item.title;
        this$0.infoArtist = "";
        this$0.infoAlbum = "";
        this$0.infoYear = "";
        this$0.infoComment = "";
        this$0.infoPath = val$item.path;
        Audioplayer_1578288887_9ad62105b1_b659d260cc.updateInfoDialog(this$0);
        this$0.infoDialogRequested = true;
        Audioplayer_1578288887_9ad62105b1_b659d260cc.refreshInfoState(this$0);
        this$0.showDialog(2);
    }
}
