package com.lantavel.mariahcarey.christmas;

/**
 * Same flow as TrackInfoListener with no info. The dialog is reset before the fields are filled
 * rather than after.
 */
final class TrackInfoDialogUpdater implements Runnable {
  private final Audioplayer_1578298369_d7838a9e2c_4009b93dd7 outer;
  private final AudioItem item;

  TrackInfoDialogUpdater(Audioplayer_1578298369_d7838a9e2c_4009b93dd7 outer, AudioItem item) {
    this.outer = outer;
    this.item = item;
  }

  @Override
  public final void run() {
    this.outer.removeDialog(3);
    this.outer.clearPendingTrackInfo();
    this.outer.resetTrackInfoDialog();
    this.outer.trackInfoTitle = this.item.title;
    this.outer.trackInfoArtist = "";
    this.outer.trackInfoAlbum = "";
    this.outer.trackInfoGenre = "";
    this.outer.trackInfoComment = "";
    this.outer.trackInfoUrl = this.item.url;
    this.outer.updateTrackInfoText();
    this.outer.trackInfoAvailable = true;
    this.outer.showDialog(2);
  }
}
