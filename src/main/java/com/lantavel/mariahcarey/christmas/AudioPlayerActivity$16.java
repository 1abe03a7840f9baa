/*
 * Carries a Downloader audio download back to the player. The owner and item are captured at
 * construction. onResult passes them, with the result, to the owner's static handleDownloadResult.
 * onStatus only ever touches the owner's downloadError field.
 */
package com.lantavel.mariahcarey.christmas;

final class AudioPlayerActivity$16 implements Downloader.AudioCallback
{
    final AudioItem item;
    final Audioplayer_1578288887_9ad62105b1_b659d260cc owner;

    AudioPlayerActivity$16(final Audioplayer_1578288887_9ad62105b1_b659d260cc owner1, final AudioItem item1)
    {
        owner = owner1;
        item = item1;
    }

    @Override
    public final void onResult(DownloadResult downloadresult)
    {
        Audioplayer_1578288887_9ad62105b1_b659d260cc.handleDownloadResult(owner, item, downloadresult);
    }

    @Override
    public final void onStatus(String message, int code)
    {
        // Only codes -3 and -1 keep the message
        switch (code)
        {
        case -3: 
        case -1: 
            // Each matching message overwrites the previous one, so downloadError keeps only the
            // latest -3 or -1 message.
            owner.downloadError = message;
            break;

        // These codes, and any others, leave downloadError unchanged.
        case -2: 
        case -5: 
        case -4: 
        default:
            break;
        }
    }

}
