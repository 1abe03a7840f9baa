package com.lantavel.mariahcarey.christmas;

final class Audioplayer_1599566224_24190c98a2$17
  implements InfoCallback
{
  final Audioplayer_1578288887_9ad62105b1_b659d260cc owner;
  final AudioItem item;
  
  Audioplayer_1599566224_24190c98a2$17(Audioplayer_1578288887_9ad62105b1_b659d260cc player, AudioItem item)
  {
    owner = player;
    this.item = item;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    owner.removeDialog(3);
    Audioplayer_1578288887_9ad62105b1_b659d260cc.resetInfoDialog(owner);
    owner.infoTitle = item.title;
    // A null trackInfo clears artist, album and year to empty strings. The comment is always
    // cleared.
    if (trackInfo != null)
    {
      owner.infoArtist = trackInfo.artist;
      owner.infoAlbum = trackInfo.album;
      owner.infoYear = trackInfo.year;
    }
    else
    {
      owner.infoArtist = "";
      owner.infoAlbum = "";
      owner.infoYear = "";
    }
    owner.infoComment = "";
    owner.infoPath = item.path;
    Audioplayer_1578288887_9ad62105b1_b659d260cc.updateInfoDialog(owner);
    // infoDialogRequested is set before refreshInfoState runs and before dialog 2 is shown.
    owner.infoDialogRequested = true;
    Audioplayer_1578288887_9ad62105b1_b659d260cc.refreshInfoState(owner);
    owner.showDialog(2);
  }
}
