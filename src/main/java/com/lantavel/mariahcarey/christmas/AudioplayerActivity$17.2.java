package com.lantavel.mariahcarey.christmas;

final class AudioplayerActivity$17 implements InfoCallback
{

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        // Info fields are filled and infoDialogRequested is set before dialog 2 opens, so it shows this
        // track.
        outer.removeDialog(3);
        com.lantavel.mariahcarey.christmas.Audioplayer_1578288887_9ad62105b1_b659d260cc.resetInfoDialog(outer);
        outer.infoTitle = item.title;
        // Without track info, artist, album and year are blanked so nothing is left over from the
        // previous track.
        if(trackinfo != null)
        {
            outer.infoArtist = trackinfo.artist;
            outer.infoAlbum = trackinfo.album;
            outer.infoYear = trackinfo.year;
        } else
        {
            outer.infoArtist = "";
            outer.infoAlbum = "";
            outer.infoYear = "";
        }
        outer.infoComment = "";
        outer.infoPath = item.path;
        com.lantavel.mariahcarey.christmas.Audioplayer_1578288887_9ad62105b1_b659d260cc.updateInfoDialog(outer);
        outer.infoDialogRequested = true;
        com.lantavel.mariahcarey.christmas.Audioplayer_1578288887_9ad62105b1_b659d260cc.refreshInfoState(outer);
        outer.showDialog(2);
    }

    final Audioplayer_1578288887_9ad62105b1_b659d260cc outer;
    final AudioItem item;

    AudioplayerActivity$17(Audioplayer_1578288887_9ad62105b1_b659d260cc audioplayer, AudioItem audioitem)
    {
        outer = audioplayer;
        item = audioitem;
    }
}
