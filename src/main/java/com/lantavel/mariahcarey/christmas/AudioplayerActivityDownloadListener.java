package com.lantavel.mariahcarey.christmas;

/**
 * Passes download results on to the activity.
 */
final class AudioplayerActivityDownloadListener implements DownloadManager.AudioCallback {
    final AudioplayerActivity activity;
    final AudioItem item;

    AudioplayerActivityDownloadListener(AudioplayerActivity activity, AudioItem item) {
        super();

        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onDownloadResult(DownloadResult result) {
        AudioplayerActivity.applyTrackResult(activity, item, result);
    }

    @Override
    public final void onDownloadError(String fileName, int errorType) {
        // Only error types -3 and -1 record the failed file name; any other type is ignored.
        switch (errorType) {
        case -3:
        case -1:
            activity.failedFileName = fileName;
            break;
        }
    }
}
