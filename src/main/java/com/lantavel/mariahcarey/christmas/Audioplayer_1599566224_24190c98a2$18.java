package com.lantavel.mariahcarey.christmas;

final class Audioplayer_1599566224_24190c98a2$18
  implements Runnable
{
  final Audioplayer_1599566224_24190c98a2 owner;
  final AudioItem val$item;
  
  Audioplayer_1599566224_24190c98a2$18(Audioplayer_1599566224_24190c98a2 player, AudioItem item)
  {
    owner = player;
    val$item = item;
  }
  
  @Override
  public final void run()
  {
    owner.removeDialog(3);
    Audioplayer_1599566224_24190c98a2.access$5300(owner);
    // Unlike the info callback, access$5500 runs here before the fields are filled and before
    // infoLoaded is set.
    Audioplayer_1599566224_24190c98a2.access$5500(owner);
    owner.url = val$item.url;
    owner.artist = "";
    owner.album = "";
    owner.title = "";
    owner.subtitle = "";
    owner.trackId = val$item.trackId;
    Audioplayer_1599566224_24190c98a2.access$5100(owner);
    owner.infoLoaded = true;
    owner.showDialog(2);
  }
}
