/*
 * Forwards the outcome of a metadata fetch for one AudioItem to its owner: a load shows the track
 * info, and an error may record its message.
 */
package com.mivorio.dev127586.app1073609;

final class Audioplayer_1577709790_47d1214aa7DownloadListener
  implements TrackInfoFetcher.LoadListener
{
  final Audioplayer_1577709790_47d1214aa7 owner;
  final AudioItem item;

  /**
   * Each listener always reports for the item it was built with.
   */
  Audioplayer_1577709790_47d1214aa7DownloadListener(Audioplayer_1577709790_47d1214aa7 owner, AudioItem item)
  {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void onError(String message, int code)
  {
    if ((code == -3) || (code == -1))
      this.owner.lastBadHtml = message;
  }

  @Override
  public final void onLoaded(TrackMetadata metadata)
  {
    this.owner.showTrackInfo(this.item, metadata);
  }
}
