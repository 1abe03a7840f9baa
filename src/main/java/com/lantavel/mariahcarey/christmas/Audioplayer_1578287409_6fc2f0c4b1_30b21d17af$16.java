package com.lantavel.mariahcarey.christmas;

/**
 * Receives a result from {@link Downloader} and passes it on to the owning activity.
 */
final class Audioplayer_1578287409_6fc2f0c4b1_30b21d17af$16 implements Downloader.AudioCallback
{
  final AudioItem item;
  final Audioplayer_1578288887_9ad62105b1_b659d260cc owner;

  Audioplayer_1578287409_6fc2f0c4b1_30b21d17af$16(Audioplayer_1578288887_9ad62105b1_b659d260cc owner, AudioItem item)
  {
    this.owner = owner;
    this.item = item;
  }

  /**
   * The result is passed on with the item this callback was created for.
   */
  @Override
  public final void onResult(DownloadResult result)
  {
    Audioplayer_1578288887_9ad62105b1_b659d260cc.handleDownloadResult(owner, item, result);
  }

  @Override
  public final void onStatus(String message, int code)
  {
    // only the error codes -3 and -1 keep their message
    if (code == -3 || code == -1)
    {
      // Errors only store the message on the owner; no result is passed on.
      owner.downloadError = message;
    }
  }
}
