package com.lantavel.mariahcarey.christmas;

/**
 * Download listener bound to one activity and one audio item.
 */
final class Audioplayer_1578298829_a6c0fab090_efde9cf0c1$16 implements TrackDownloader.DownloadListener {
    final Audioplayer_1578298829_a6c0fab090_efde9cf0c1 outer;
    final AudioItem item;

    Audioplayer_1578298829_a6c0fab090_efde9cf0c1$16(Audioplayer_1578298829_a6c0fab090_efde9cf0c1 activity, AudioItem audioItem) {
        this.outer = activity;
        this.item = audioItem;
    }

    @Override
    public final void onTrackResult(TrackResult result) {
        Audioplayer_1578298829_a6c0fab090_efde9cf0c1.access$3300(this.outer, this.item, result);
    }

    @Override
    public final void onError(String id, int errorCode) {
        // Only error codes -3 and -1 record the failed track id. Any other code is ignored.
        if (errorCode == -3 || errorCode == -1) {
            this.outer.failedTrackId = id;
        }
    }
}
