package com.lantavel.mariahcarey.christmas;

/**
 * Track-info callback for one item; it removes dialog 3 and shows dialog 2 with the collected
 * fields.
 */
final class AudioPlayerActivity$17 implements InfoCallback
{
    final AudioItem item;
    final AudioPlayerActivity owner;

    AudioPlayerActivity$17(final AudioPlayerActivity owner1, final AudioItem item1)
    {
        owner = owner1;
        item = item1;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        owner.removeDialog(3);
        AudioPlayerActivity.access$5300(owner);
        owner.trackInfoTitle = item.title;
        // A null trackinfo gives empty artist, album and genre, so these fields are never null
        // afterwards.
        if (trackinfo != null)
        {
            owner.trackInfoArtist = trackinfo.artist;
            owner.trackInfoAlbum = trackinfo.album;
            owner.trackInfoGenre = trackinfo.genre;
        } else
        {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoGenre = "";
        }
        owner.trackInfoComment = "";
        owner.trackInfoDescription = item.description;
        AudioPlayerActivity.access$5100(owner);
        // Set only after every field is filled.
        owner.trackInfoReady = true;
        AudioPlayerActivity.access$5500(owner);
        owner.showDialog(2);
    }
}
