/*
 * Turns a track-info lookup into the owner's info dialog. It closes dialog 3 and resets the
 * dialog. It then fills the title and path from the item, and the artist, album and year from the
 * lookup, and clears the comment. Finally it refreshes the state and shows dialog 2.
 * AudioPlayerActivity$18 runs the same steps but uses no lookup data.
 */
package com.lantavel.mariahcarey.christmas;

final class AudioPlayerActivity$17 implements InfoCallback
{
    final AudioItem item;
    final Audioplayer_1578288887_9ad62105b1_b659d260cc owner;

    AudioPlayerActivity$17(final Audioplayer_1578288887_9ad62105b1_b659d260cc owner1, final AudioItem item1)
    {
        owner = owner1;
        item = item1;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        owner.removeDialog(3);
        Audioplayer_1578288887_9ad62105b1_b659d260cc.resetInfoDialog(owner);
        owner.infoTitle = item.title;
        // A null trackinfo gives empty artist, album and year, so these fields are never null
        // afterwards.
        if (trackinfo != null)
        {
            owner.infoArtist = trackinfo.artist;
            owner.infoAlbum = trackinfo.album;
            owner.infoYear = trackinfo.year;
        } else
        {
            owner.infoArtist = "";
            owner.infoAlbum = "";
            owner.infoYear = "";
        }
        // The comment is cleared whether or not trackinfo is null, since TrackInfo supplies none
        // here.
        owner.infoComment = "";
        owner.infoPath = item.path;
        Audioplayer_1578288887_9ad62105b1_b659d260cc.updateInfoDialog(owner);
        // Set before refreshInfoState is called, so that call runs with the flag already true.
        owner.infoDialogRequested = true;
        Audioplayer_1578288887_9ad62105b1_b659d260cc.refreshInfoState(owner);
        owner.showDialog(2);
    }
}
