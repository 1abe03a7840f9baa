package com.lantavel.mariahcarey.christmas;

final class AudioplayerActivity$18 implements Runnable
{

    @Override
    public final void run()
    {
        // Same result as an info callback that gets no track info, except that resetForNewTrack
        // runs here before the fields are filled.
        outer.removeDialog(3);
        com.lantavel.mariahcarey.christmas.AudioplayerActivity.disablePlayer(outer);
        com.lantavel.mariahcarey.christmas.AudioplayerActivity.resetForNewTrack(outer);
        // Only title and description come from the item; every other field is blanked.
        outer.infoTitle = item.title;
        outer.infoArtist = "";
        outer.infoAlbum = "";
        outer.infoGenre = "";
        outer.infoComment = "";
        outer.infoDescription = item.description;
        com.lantavel.mariahcarey.christmas.AudioplayerActivity.showBIPSMessage(outer);
        outer.infoReady = true;
        outer.showDialog(2);
    }

    final AudioplayerActivity outer;
    final AudioItem item;

    AudioplayerActivity$18(AudioplayerActivity audioplayer, AudioItem audioitem)
    {
        outer = audioplayer;
        item = audioitem;
    }
}
