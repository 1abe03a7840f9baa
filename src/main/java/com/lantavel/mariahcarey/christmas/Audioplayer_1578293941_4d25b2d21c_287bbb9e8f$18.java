/*
 * Opens the info dialog for an item with only its title and path, and with artist, album, year and
 * comment blank. It replaces dialog 3 with dialog 2, in the same steps as the track-info callback
 * uses when no info arrives.
 */
package com.lantavel.mariahcarey.christmas;

final class Audioplayer_1578293941_4d25b2d21c_287bbb9e8f$18
    implements Runnable
{

    final Audioplayer_1578288887_9ad62105b1_b659d260cc activity;
    final AudioItem item;

    Audioplayer_1578293941_4d25b2d21c_287bbb9e8f$18(Audioplayer_1578288887_9ad62105b1_b659d260cc activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        Audioplayer_1578288887_9ad62105b1_b659d260cc.resetInfoDialog(activity);
        activity.infoTitle = item.title;
        activity.infoArtist = "";
        activity.infoAlbum = "";
        activity.infoYear = "";
        activity.infoComment = "";
        activity.infoPath = item.path;
        Audioplayer_1578288887_9ad62105b1_b659d260cc.updateInfoDialog(activity);
        // This is set before showDialog(2), so the dialog finds its data ready when it is built.
        activity.infoDialogRequested = true;
        Audioplayer_1578288887_9ad62105b1_b659d260cc.refreshInfoState(activity);
        activity.showDialog(2);
    }
}
