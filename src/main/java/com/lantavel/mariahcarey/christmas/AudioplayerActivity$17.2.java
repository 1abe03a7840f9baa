package com.lantavel.mariahcarey.christmas;

final class AudioplayerActivity$17 implements InfoCallback
{

    @Override
    public final void onInfo(TrackInfo trackinfo)
    {
        // Info fields are filled and infoReady is set before dialog 2 opens, so it shows this
        // track.
        outer.removeDialog(3);
        com.lantavel.mariahcarey.christmas.AudioplayerActivity.disablePlayer(outer);
        outer.infoTitle = item.title;
        // Without track info, artist, album and genre are blanked so nothing is left over from the
        // previous track.
        if(trackinfo != null)
        {
            outer.infoArtist = trackinfo.artist;
            outer.infoAlbum = trackinfo.album;
            outer.infoGenre = trackinfo.genre;
        } else
        {
            outer.infoArtist = "";
            outer.infoAlbum = "";
            outer.infoGenre = "";
        }
        outer.infoComment = "";
        outer.infoDescription = item.description;
        com.lantavel.mariahcarey.christmas.AudioplayerActivity.showBIPSMessage(outer);
        outer.infoReady = true;
        com.lantavel.mariahcarey.christmas.AudioplayerActivity.resetForNewTrack(outer);
        outer.showDialog(2);
    }

    final AudioplayerActivity outer;
    final AudioItem item;

    AudioplayerActivity$17(AudioplayerActivity audioplayer, AudioItem audioitem)
    {
        outer = audioplayer;
        item = audioitem;
    }
}
