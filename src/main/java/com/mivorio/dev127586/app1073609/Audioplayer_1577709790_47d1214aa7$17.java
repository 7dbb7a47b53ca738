package com.mivorio.dev127586.app1073609;

final class Audioplayer_1577709790_47d1214aa7$17
  implements TrackInfoCallback
{
  final Audioplayer_1577709790_47d1214aa7 owner;
  final AudioItem item;

  Audioplayer_1577709790_47d1214aa7$17(Audioplayer_1577709790_47d1214aa7 owner, AudioItem item)
  {
    this.owner = owner;
    this.item = item;
  }

  /**
   * Fills the track-info fields before showDialog(2) so the dialog shows this item. A null
   * trackInfo leaves artist, album and genre as empty strings rather than null, and the comment is
   * always cleared.
   */
  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    this.owner.removeDialog(3);
    Audioplayer_1577709790_47d1214aa7.access$5300(this.owner);
    this.owner.infoTitle = this.item.title;
    if (trackInfo != null)
    {
      this.owner.infoArtist = trackInfo.artist;
      this.owner.infoAlbum = trackInfo.album;
      this.owner.infoGenre = trackInfo.genre;
    }
    else
    {
      this.owner.infoArtist = "";
      this.owner.infoAlbum = "";
      this.owner.infoGenre = "";
    }
    this.owner.infoComment = "";
    this.owner.infoDescription = this.item.description;
    Audioplayer_1577709790_47d1214aa7.access$5100(this.owner);
    this.owner.showingTrackInfo = true;
    Audioplayer_1577709790_47d1214aa7.access$5500(this.owner);
    this.owner.showDialog(2);
  }
}
