package com.lantavel.mariahcarey.christmas;

/**
 * Download callback bound to one item; results are forwarded to the owning activity together with
 * that item.
 */
final class AudioPlayerActivity$16 implements Downloader.AudioCallback
{
    final AudioItem item;
    final AudioPlayerActivity owner;

    AudioPlayerActivity$16(final AudioPlayerActivity owner1, final AudioItem item1)
    {
        owner = owner1;
        item = item1;
    }

    @Override
    public final void onDownloadResult(DownloadResult downloadresult)
    {
        AudioPlayerActivity.access$3300(owner, item, downloadresult);
    }

    @Override
    public final void onStatus(String s, int i)
    {
        // Only codes -3 and -1 keep the message
        switch (i)
        {
        case -3: 
        case -1: 
            owner.downloadMessage = s;
            break;

        // These codes, and any others, leave downloadMessage unchanged.
        case -2: 
        case -5: 
        case -4: 
        default:
            break;
        }
    }

}
