package com.lantavel.mariahcarey.christmas;

final class Audioplayer_1599566224_24190c98a2$16
  implements DownloadManager.AudioCallback
{
  final Audioplayer_1599566224_24190c98a2 owner;
  final AudioItem val$item;
  
  Audioplayer_1599566224_24190c98a2$16(Audioplayer_1599566224_24190c98a2 player, AudioItem item)
  {
    owner = player;
    val$item = item;
  }
  
  @Override
  public final void onError(String message, int code)
  {
    // Only codes -3 and -1 keep the message. Other codes are ignored.
    if ((code == -3) || (code == -1)) {
      owner.errorMessage = message;
    }
  }
  
  @Override
  public final void onResult(DownloadResult result)
  {
    // Forwards the result together with the item captured at creation.
    Audioplayer_1599566224_24190c98a2.access$3300(owner, val$item, result);
  }
}
