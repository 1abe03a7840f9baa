/*
 * Fills the player's track-info fields when an InfoCallback delivers a TrackInfo. The fields are
 * written between resetInfoDialog and updateInfoDialog, and infoDialogRequested is set and
 * refreshInfoState called before showDialog(2).
 */
package com.lantavel.mariahcarey.christmas;

/**
 * Removes dialog 3 and fills the track info fields from the result. Title and path always come from
 * the item. Then dialog 2 is shown.
 */
final class TrackInfoListener implements InfoCallback {

  private final Audioplayer_1578288887_9ad62105b1_b659d260cc outer;

  private final AudioItem item;

  TrackInfoListener(Audioplayer_1578288887_9ad62105b1_b659d260cc outer, AudioItem item) {
    this.outer = outer;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(final TrackInfo info) {
    this.outer.removeDialog(3);
    Audioplayer_1578288887_9ad62105b1_b659d260cc.resetInfoDialog(this.outer);
    this.outer.infoTitle = this.item.title;
    // A null info leaves artist, album and year as empty strings, not null; the comment is cleared
    // in both cases.
    if (info != null) {
      this.outer.infoArtist = info.artist;
      this.outer.infoAlbum = info.album;
      this.outer.infoYear = info.year;
    } else {
      this.outer.infoArtist = "";
      this.outer.infoAlbum = "";
      this.outer.infoYear = "";
    }
    this.outer.infoComment = "";
    this.outer.infoPath = this.item.path;
    Audioplayer_1578288887_9ad62105b1_b659d260cc.updateInfoDialog(this.outer);
    this.outer.infoDialogRequested = true;
    Audioplayer_1578288887_9ad62105b1_b659d260cc.refreshInfoState(this.outer);
    this.outer.showDialog(2);
  }
}
