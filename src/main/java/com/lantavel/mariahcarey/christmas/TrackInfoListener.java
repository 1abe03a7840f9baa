package com.lantavel.mariahcarey.christmas;

/**
 * Removes dialog 3 and fills the track info fields from the result. Title and URL always come from
 * the item. Then dialog 2 is shown.
 */
final class TrackInfoListener implements InfoCallback {

  private final Audioplayer_1578298369_d7838a9e2c_4009b93dd7 outer;

  private final AudioItem item;

  TrackInfoListener(Audioplayer_1578298369_d7838a9e2c_4009b93dd7 outer, AudioItem item) {
    this.outer = outer;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(final TrackInfo info) {
    this.outer.removeDialog(3);
    this.outer.clearPendingTrackInfo();
    this.outer.trackInfoTitle = this.item.title;
    if (info != null) {
      this.outer.trackInfoArtist = info.artist;
      this.outer.trackInfoAlbum = info.album;
      this.outer.trackInfoGenre = info.genre;
    } else {
      this.outer.trackInfoArtist = "";
      this.outer.trackInfoAlbum = "";
      this.outer.trackInfoGenre = "";
    }
    this.outer.trackInfoComment = "";
    this.outer.trackInfoUrl = this.item.url;
    this.outer.updateTrackInfoText();
    this.outer.trackInfoAvailable = true;
    this.outer.resetTrackInfoDialog();
    this.outer.showDialog(2);
  }
}
