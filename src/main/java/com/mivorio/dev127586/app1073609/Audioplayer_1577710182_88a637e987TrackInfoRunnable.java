/*
 * Shows track info for an AudioItem without fetched metadata. It closes dialog 3, clears and
 * prepares the track-info state through the owner's static helpers, and fills only the title and
 * description from the item. It then refreshes the views and opens dialog 2.
 */
package com.mivorio.dev127586.app1073609;

final class Audioplayer_1577710182_88a637e987TrackInfoRunnable implements Runnable {
   final Audioplayer_1577710182_88a637e987 activity;
   final AudioItem item;

   Audioplayer_1577710182_88a637e987TrackInfoRunnable(Audioplayer_1577710182_88a637e987 activity, AudioItem item) {
      this.activity = activity;
      this.item = item;
   }

   @Override
   public final void run() {
      this.activity.removeDialog(3);
      Audioplayer_1577710182_88a637e987.clearTrackInfoState(this.activity);
      Audioplayer_1577710182_88a637e987.prepareTrackInfoDialog(this.activity);
      this.activity.trackInfoTitle = this.item.title;
      // Artist, album, year and shoutcast are set to "" rather than null, so no value from an
      // earlier track stays.
      this.activity.trackInfoArtist = "";
      this.activity.trackInfoAlbum = "";
      this.activity.trackInfoYear = "";
      this.activity.trackInfoShoutcast = "";
      this.activity.trackInfoDescription = this.item.description;
      Audioplayer_1577710182_88a637e987.updateTrackInfoViews(this.activity);
      this.activity.showingTrackInfo = true;
      this.activity.showDialog(2);
   }
}
