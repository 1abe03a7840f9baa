package com.lantavel.mariahcarey.christmas;

/**
 * Used when no track info is available. It follows the same steps as the info callback, but always
 * clears artist, album and genre.
 */
final class Audioplayer_1578287409_6fc2f0c4b1_30b21d17af$18 implements Runnable
{
  final AudioItem item;
  final Audioplayer_1578287409_6fc2f0c4b1_30b21d17af owner;
  Audioplayer_1578287409_6fc2f0c4b1_30b21d17af$18(Audioplayer_1578287409_6fc2f0c4b1_30b21d17af owner, AudioItem item)
  {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void run()
  {
    owner.removeDialog(3);
    Audioplayer_1578287409_6fc2f0c4b1_30b21d17af.access$5300(owner);
    // Unlike in the info callback, this call runs before the fields and the ready flag are set.
    Audioplayer_1578287409_6fc2f0c4b1_30b21d17af.access$5500(owner);

    owner.trackTitle = item.title;
    owner.trackArtist = "";
    owner.trackAlbum = "";
    owner.trackGenre = "";
    owner.trackComment = "";
    owner.trackDescription = item.description;
    Audioplayer_1578287409_6fc2f0c4b1_30b21d17af.access$5100(owner);
    owner.trackInfoReady = true;
    owner.showDialog(2);
  }
}
