/*
 * Receives download callbacks for one audio item: the finished result goes, with that item, to the
 * player's static result handler, and status reports may record an error message on the player.
 */
package com.lantavel.mariahcarey.christmas;

final class AudioplayerActivity$16 implements Downloader.AudioCallback
{

    @Override
    public final void onResult(DownloadResult downloadresult)
    {
        // The captured item tells the handler which track this result belongs to.
        com.lantavel.mariahcarey.christmas.Audioplayer_1578288887_9ad62105b1_b659d260cc.handleDownloadResult(outer, item, downloadresult);
    }

    @Override
    public final void onStatus(String message, int code)
    {
        // Only codes -3 and -1 are kept as downloadError; other errors are ignored.
        if(code == -3 || code == -1)
        {
            outer.downloadError = message;
       }
    }

    final Audioplayer_1578288887_9ad62105b1_b659d260cc outer;
    final AudioItem item;


    AudioplayerActivity$16(Audioplayer_1578288887_9ad62105b1_b659d260cc audioplayer, AudioItem audioitem)
    {
        outer = audioplayer;
        item = audioitem;
    }
}
