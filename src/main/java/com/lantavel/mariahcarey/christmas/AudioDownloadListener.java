/*
 * Adapts Downloader.AudioCallback for one AudioItem: results go to the static handleDownloadResult
 * together with the player instance and that item, while some status messages are kept in the
 * player's downloadError field.
 */
package com.lantavel.mariahcarey.christmas;

final class AudioDownloadListener implements Downloader.AudioCallback {

  private final Audioplayer_1578288887_9ad62105b1_b659d260cc outer;
  private final AudioItem item;

  AudioDownloadListener(Audioplayer_1578288887_9ad62105b1_b659d260cc outer, AudioItem item) {
    this.outer = outer;
    this.item = item;
  }

  @Override
  public final void onResult(DownloadResult result) {
    Audioplayer_1578288887_9ad62105b1_b659d260cc.handleDownloadResult(outer, this.item, result);
  }

  @Override
  public final void onStatus(String message, int error) {
    // Only error codes -3 and -1 record the message as downloadError. Other codes are ignored here.
    if ((error == -3) || (error == -1)) {
      outer.downloadError = message;
    }
  }
}
