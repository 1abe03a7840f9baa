/*
 * Download callback for one audio item. It passes each result to the activity's static handler,
 * and for status codes -3 and -1 it stores the message as the activity's download error.
 */
package com.lantavel.mariahcarey.christmas;

final class Audioplayer_1578293941_4d25b2d21c_287bbb9e8f$16
    implements Downloader.AudioCallback
{

    final Audioplayer_1578288887_9ad62105b1_b659d260cc activity;
    final AudioItem item;

    Audioplayer_1578293941_4d25b2d21c_287bbb9e8f$16(Audioplayer_1578288887_9ad62105b1_b659d260cc activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onResult(DownloadResult downloadresult)
    {
        Audioplayer_1578288887_9ad62105b1_b659d260cc.handleDownloadResult(activity, item, downloadresult);
    }

    @Override
    public final void onStatus(String message, int code)
    {
        // Messages with any other code are dropped, and an earlier stored error is left as it was.
        if (code == -3 || code == -1)
            activity.downloadError = message;
    }
}
