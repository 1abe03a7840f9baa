package com.lantavel.mariahcarey.christmas;

/**
 * Used when no track info is available. It follows the same steps as the info callback, but always
 * clears artist, album and year.
 */
final class Audioplayer_1578287409_6fc2f0c4b1_30b21d17af$18 implements Runnable
{
  final AudioItem item;
  final Audioplayer_1578288887_9ad62105b1_b659d260cc owner;
  Audioplayer_1578287409_6fc2f0c4b1_30b21d17af$18(Audioplayer_1578288887_9ad62105b1_b659d260cc owner, AudioItem item)
  {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void run()
  {
    owner.removeDialog(3);
    Audioplayer_1578288887_9ad62105b1_b659d260cc.resetInfoDialog(owner);

    owner.infoTitle = item.title;
    owner.infoArtist = "";
    owner.infoAlbum = "";
    owner.infoYear = "";
    owner.infoComment = "";
    owner.infoPath = item.path;
    Audioplayer_1578288887_9ad62105b1_b659d260cc.updateInfoDialog(owner);
    owner.infoDialogRequested = true;
    Audioplayer_1578288887_9ad62105b1_b659d260cc.refreshInfoState(owner);
    owner.showDialog(2);
  }
}
