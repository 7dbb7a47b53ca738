package com.mivorio.dev127586.app1073609;

final class Audioplayer_1577709790_47d1214aa7TrackInfoCallback
  implements TrackInfoCallback
{
  final Audioplayer_1577709790_47d1214aa7 owner;
  final AudioItem item;

  Audioplayer_1577709790_47d1214aa7TrackInfoCallback(Audioplayer_1577709790_47d1214aa7 owner, AudioItem item)
  {
    this.owner = owner;
    this.item = item;
  }

  /**
   * Fills the track-info fields before showDialog(2) so the dialog shows this item. A null
   * trackInfo leaves artist, album and year as empty strings rather than null, and the shoutcast
   * text is always cleared.
   */
  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    this.owner.removeDialog(3);
    this.owner.resetTrackInfo();
    this.owner.trackInfoTitle = this.item.title;
    if (trackInfo != null)
    {
      this.owner.trackInfoArtist = trackInfo.artist;
      this.owner.trackInfoAlbum = trackInfo.album;
      this.owner.trackInfoYear = trackInfo.year;
    }
    else
    {
      this.owner.trackInfoArtist = "";
      this.owner.trackInfoAlbum = "";
      this.owner.trackInfoYear = "";
    }
    this.owner.trackInfoShoutcast = "";
    this.owner.trackInfoDescription = this.item.description;
    this.owner.updateTrackInfoViews();
    this.owner.showingTrackInfo = true;
    this.owner.prepareTrackInfoDialog();
    this.owner.showDialog(2);
  }
}
