package com.lantavel.mariahcarey.christmas;

final class AudioDownloadListener implements DownloadManager.AudioCallback {

  private final Audioplayer_1578298369_d7838a9e2c_4009b93dd7 outer;
  private final AudioItem item;

  AudioDownloadListener(Audioplayer_1578298369_d7838a9e2c_4009b93dd7 outer, AudioItem item) {
    this.outer = outer;
    this.item = item;
  }

  @Override
  public final void onResult(DownloadResult result) {
    outer.handleDownloadResult(this.item, result);
  }

  @Override
  public final void onError(String resourceId, int error) {
    // Only error codes -3 and -1 record the resource as failed. Other codes are ignored here.
    if ((error == -3) || (error == -1)) {
      outer.failedResourceId = resourceId;
    }
  }
}
