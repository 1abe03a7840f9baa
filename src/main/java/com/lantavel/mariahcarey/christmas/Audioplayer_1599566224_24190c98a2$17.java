package com.lantavel.mariahcarey.christmas;

final class Audioplayer_1599566224_24190c98a2$17
  implements InfoCallback
{
  final Audioplayer_1599566224_24190c98a2 owner;
  final AudioItem val$item;
  
  Audioplayer_1599566224_24190c98a2$17(Audioplayer_1599566224_24190c98a2 player, AudioItem item)
  {
    owner = player;
    val$item = item;
  }
  
  @Override
  public final void onInfo(TrackInfo trackInfo)
  {
    owner.removeDialog(3);
    Audioplayer_1599566224_24190c98a2.access$5300(owner);
    owner.url = val$item.url;
    // A null trackInfo clears artist, album and title to empty strings. The subtitle is always
    // cleared.
    if (trackInfo != null)
    {
      owner.artist = trackInfo.artist;
      owner.album = trackInfo.album;
      owner.title = trackInfo.title;
    }
    else
    {
      owner.artist = "";
      owner.album = "";
      owner.title = "";
    }
    owner.subtitle = "";
    owner.trackId = val$item.trackId;
    Audioplayer_1599566224_24190c98a2.access$5100(owner);
    // infoLoaded is set before access$5500 runs and before dialog 2 is shown.
    owner.infoLoaded = true;
    Audioplayer_1599566224_24190c98a2.access$5500(owner);
    owner.showDialog(2);
  }
}
