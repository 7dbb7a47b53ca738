package com.mivorio.dev127586.app1073609;

final class Audioplayer_1577709790_47d1214aa7TrackInfoRunnable
  implements Runnable
{
  final Audioplayer_1577709790_47d1214aa7 owner;
  final AudioItem item;

  Audioplayer_1577709790_47d1214aa7TrackInfoRunnable(Audioplayer_1577709790_47d1214aa7 owner, AudioItem item)
  {
    this.owner = owner;
    this.item = item;
  }

  /**
   * Shows the track-info dialog with only the item's title and description. Artist, album, year
   * and shoutcast text are left as empty strings.
   */
  @Override
  public final void run()
  {
    this.owner.removeDialog(3);
    this.owner.resetTrackInfo();
    this.owner.prepareTrackInfoDialog();
    this.owner.trackInfoTitle = this.item.title;
    this.owner.trackInfoArtist = "";
    this.owner.trackInfoAlbum = "";
    this.owner.trackInfoYear = "";
    this.owner.trackInfoShoutcast = "";
    this.owner.trackInfoDescription = this.item.description;
    this.owner.updateTrackInfoViews();
    this.owner.showingTrackInfo = true;
    this.owner.showDialog(2);
  }
}
