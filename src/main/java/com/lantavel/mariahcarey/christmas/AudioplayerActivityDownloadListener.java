/*
 * Connects a download for one item back to the audio player activity. A result is passed, together
 * with the item given at construction, to the activity's static handleDownloadResult. A status
 * message changes nothing unless its type is an error type.
 */
package com.lantavel.mariahcarey.christmas;

final class AudioplayerActivityDownloadListener implements Downloader.AudioCallback {
    final Audioplayer_1578288887_9ad62105b1_b659d260cc activity;
    final AudioItem item;

    AudioplayerActivityDownloadListener(Audioplayer_1578288887_9ad62105b1_b659d260cc activity, AudioItem item) {
        super();

        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onResult(DownloadResult result) {
        Audioplayer_1578288887_9ad62105b1_b659d260cc.handleDownloadResult(activity, item, result);
    }

    @Override
    public final void onStatus(String message, int errorType) {
        // Only error types -3 and -1 record the message as downloadError; any other type is ignored.
        switch (errorType) {
        case -3:
        case -1:
            activity.downloadError = message;
            break;
        }
    }
}
