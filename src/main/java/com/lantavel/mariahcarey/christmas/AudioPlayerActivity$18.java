package com.lantavel.mariahcarey.christmas;

/**
 * Fills track info with only the item's title and description, leaving the other fields empty,
 * then shows dialog 2.
 */
final class AudioPlayerActivity$18 implements Runnable
{
    final AudioItem item;
    final AudioPlayerActivity owner;

    AudioPlayerActivity$18(final AudioPlayerActivity owner1, final AudioItem item1)
    {
        owner = owner1;
        item = item1;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        AudioPlayerActivity.access$5300(owner);
        AudioPlayerActivity.access$5500(owner);
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoGenre = "";
        owner.trackInfoComment = "";
        owner.trackInfoDescription = item.description;
        AudioPlayerActivity.access$5100(owner);
        // Set only after every field is filled.
        owner.trackInfoReady = true;
        owner.showDialog(2);
    }
}
