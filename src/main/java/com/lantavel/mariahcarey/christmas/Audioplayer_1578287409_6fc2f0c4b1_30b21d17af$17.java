package com.lantavel.mariahcarey.christmas;

/**
 * Fills the owner's track fields and then shows dialog 2. A null info empties artist, album and
 * genre so they do not keep stale values.
 */
final class Audioplayer_1578287409_6fc2f0c4b1_30b21d17af$17 implements InfoCallback
{
  final Audioplayer_1578287409_6fc2f0c4b1_30b21d17af owner;
  final AudioItem item;

  Audioplayer_1578287409_6fc2f0c4b1_30b21d17af$17(Audioplayer_1578287409_6fc2f0c4b1_30b21d17af owner, AudioItem item)
  {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void onInfo(TrackInfo info)
  {
    owner.removeDialog(3);
    Audioplayer_1578287409_6fc2f0c4b1_30b21d17af.access$5300(owner);

    owner.trackTitle = item.title;
    if (info != null)
    {
      owner.trackArtist = info.artist;
      owner.trackAlbum = info.album;
      owner.trackGenre = info.genre;
    }
    else
    {
      owner.trackArtist = "";
      owner.trackAlbum = "";
      owner.trackGenre = "";
    }
    owner.trackComment = "";
    owner.trackDescription = item.description;
    Audioplayer_1578287409_6fc2f0c4b1_30b21d17af.access$5100(owner);
    // Set only after every track field has been assigned.
    owner.trackInfoReady = true;
    Audioplayer_1578287409_6fc2f0c4b1_30b21d17af.access$5500(owner);
    owner.showDialog(2);
  }
}
