package com.lantavel.mariahcarey.christmas;

/**
 * Fills the owner's track fields and then shows dialog 2. A null info empties artist, album and
 * year so they do not keep stale values.
 */
final class Audioplayer_1578287409_6fc2f0c4b1_30b21d17af$17 implements InfoCallback
{
  final Audioplayer_1578288887_9ad62105b1_b659d260cc owner;
  final AudioItem item;

  Audioplayer_1578287409_6fc2f0c4b1_30b21d17af$17(Audioplayer_1578288887_9ad62105b1_b659d260cc owner, AudioItem item)
  {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo info)
  {
    owner.removeDialog(3);
    Audioplayer_1578288887_9ad62105b1_b659d260cc.resetInfoDialog(owner);

    owner.infoTitle = item.title;
    if (info != null)
    {
      owner.infoArtist = info.artist;
      owner.infoAlbum = info.album;
      owner.infoYear = info.year;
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
    // Set only after every track field has been assigned.
    owner.infoDialogRequested = true;
    Audioplayer_1578288887_9ad62105b1_b659d260cc.refreshInfoState(owner);
    owner.showDialog(2);
  }
}
