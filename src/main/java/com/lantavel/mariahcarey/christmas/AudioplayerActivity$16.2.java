package com.lantavel.mariahcarey.christmas;

/**
 * Download callback bound to one activity and the item being fetched.
 */
final class AudioplayerActivity$16 implements AudioDownloader.AudioCallback
{

    @Override
    public final void onResult(DownloadResult downloadresult)
    {
        com.lantavel.mariahcarey.christmas.AudioplayerActivity.handleDownloadResult(outer, item, downloadresult);
    }

    @Override
    public final void onError(String s, int i)
    {
        // Only codes -3 and -1 are kept as lastError; other errors are ignored.
        if(i == -3 || i == -1)
        {
            outer.lastError = s;
       }
    }

    final AudioplayerActivity outer;
    final AudioItem item;


    AudioplayerActivity$16(AudioplayerActivity audioplayer, AudioItem audioitem)
    {
        outer = audioplayer;
        item = audioitem;
    }
}
