package com.lantavel.mariahcarey.christmas;

/**
 * Same flow as TrackInfoListener with no info. The info state is refreshed before the fields are filled
 * rather than after.
 */
final class TrackInfoDialogUpdater implements Runnable {
  private final Audioplayer_1578288887_9ad62105b1_b659d260cc outer;
  private final AudioItem item;

  TrackInfoDialogUpdater(Audioplayer_1578288887_9ad62105b1_b659d260cc outer, AudioItem item) {
    this.outer = outer;
    this.item = item;
  }

  @Override
  public final void run() {
    this.outer.removeDialog(3);
    Audioplayer_1578288887_9ad62105b1_b659d260cc.resetInfoDialog(this.outer);
    this.outer.infoTitle = this.item.title;
    this.outer.infoArtist = "";
    this.outer.infoAlbum = "";
    this.outer.infoYear = "";
    this.outer.infoComment = "";
    this.outer.infoPath = this.item.path;
    Audioplayer_1578288887_9ad62105b1_b659d260cc.updateInfoDialog(this.outer);
    this.outer.infoDialogRequested = true;
    Audioplayer_1578288887_9ad62105b1_b659d260cc.refreshInfoState(this.outer);
    this.outer.showDialog(2);
  }
}
