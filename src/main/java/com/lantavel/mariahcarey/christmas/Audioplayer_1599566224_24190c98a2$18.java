/*
 * Shows the info dialog for one item without track details. It removes dialog 3, resets the
 * dialog, fills in only the title and path, blanks artist, album, year and comment, and marks the
 * dialog as requested before refreshing state and showing dialog 2.
 */
package com.lantavel.mariahcarey.christmas;

final class Audioplayer_1599566224_24190c98a2$18
  implements Runnable
{
  final Audioplayer_1578288887_9ad62105b1_b659d260cc owner;
  final AudioItem item;
  
  Audioplayer_1599566224_24190c98a2$18(Audioplayer_1578288887_9ad62105b1_b659d260cc player, AudioItem item)
  {
    owner = player;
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
