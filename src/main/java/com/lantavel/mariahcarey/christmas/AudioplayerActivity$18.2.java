package com.lantavel.mariahcarey.christmas;

final class AudioplayerActivity$18 implements Runnable
{

    @Override
    public final void run()
    {
        // Same result as an info callback that gets no track info.
        outer.removeDialog(3);
        com.lantavel.mariahcarey.christmas.Audioplayer_1578288887_9ad62105b1_b659d260cc.resetInfoDialog(outer);
        // Only title and path come from the item; every other field is blanked.
        outer.infoTitle = item.title;
        outer.infoArtist = "";
        outer.infoAlbum = "";
        outer.infoYear = "";
        outer.infoComment = "";
        outer.infoPath = item.path;
        com.lantavel.mariahcarey.christmas.Audioplayer_1578288887_9ad62105b1_b659d260cc.updateInfoDialog(outer);
        outer.infoDialogRequested = true;
        com.lantavel.mariahcarey.christmas.Audioplayer_1578288887_9ad62105b1_b659d260cc.refreshInfoState(outer);
        outer.showDialog(2);
    }

    final Audioplayer_1578288887_9ad62105b1_b659d260cc outer;
    final AudioItem item;

    AudioplayerActivity$18(Audioplayer_1578288887_9ad62105b1_b659d260cc audioplayer, AudioItem audioitem)
    {
        outer = audioplayer;
        item = audioitem;
    }
}
