/*
 * Download callback tied to one player and one item: it records error-coded status messages on the
 * player and hands the final result, with the item, to the player's static result handler.
 */
package com.lantavel.mariahcarey.christmas;

final class Audioplayer_1599566224_24190c98a2$16
  implements Downloader.AudioCallback
{
  final Audioplayer_1578288887_9ad62105b1_b659d260cc owner;
  final AudioItem item;
  
  Audioplayer_1599566224_24190c98a2$16(Audioplayer_1578288887_9ad62105b1_b659d260cc player, AudioItem item)
  {
    owner = player;
    this.item = item;
  }
  
  @Override
  public final void onStatus(String message, int code)
  {
    // Only codes -3 and -1 overwrite downloadError; every other code is dropped.
    if ((code == -3) || (code == -1)) {
      owner.downloadError = message;
    }
  }
  
  @Override
  public final void onResult(DownloadResult result)
  {
    Audioplayer_1578288887_9ad62105b1_b659d260cc.handleDownloadResult(owner, item, result);
  }
}
