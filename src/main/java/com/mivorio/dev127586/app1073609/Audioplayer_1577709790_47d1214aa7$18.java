package com.mivorio.dev127586.app1073609;

final class Audioplayer_1577709790_47d1214aa7$18
  implements Runnable
{
  final Audioplayer_1577709790_47d1214aa7 owner;
  final AudioItem item;

  Audioplayer_1577709790_47d1214aa7$18(Audioplayer_1577709790_47d1214aa7 owner, AudioItem item)
  {
    this.owner = owner;
    this.item = item;
  }

  /**
   * Shows the track-info dialog with only the item's title and description. Artist, album, genre
   * and comment are left as empty strings.
   */
  @Override
  public final void run()
  {
    this.owner.removeDialog(3);
    Audioplayer_1577709790_47d1214aa7.access$5300(this.owner);
    Audioplayer_1577709790_47d1214aa7.access$5500(this.owner);
    this.owner.infoTitle = this.item.title;
    this.owner.infoArtist = "";
    this.owner.infoAlbum = "";
    this.owner.infoGenre = "";
    this.owner.infoComment = "";
    this.owner.infoDescription = this.item.description;
    Audioplayer_1577709790_47d1214aa7.access$5100(this.owner);
    this.owner.showingTrackInfo = true;
    this.owner.showDialog(2);
  }
}
