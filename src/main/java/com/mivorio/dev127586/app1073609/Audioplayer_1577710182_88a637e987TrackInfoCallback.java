/*
 * Handles the TrackInfo result for the item captured at construction. It clears the activity's
 * track-info state, takes title and description from the item and artist, album and year from the
 * result, then refreshes the views and shows dialog 2.
 */
package com.mivorio.dev127586.app1073609;

final class Audioplayer_1577710182_88a637e987TrackInfoCallback implements TrackInfoCallback {
   final Audioplayer_1577710182_88a637e987 activity;
   final AudioItem item;

   Audioplayer_1577710182_88a637e987TrackInfoCallback(Audioplayer_1577710182_88a637e987 activity, AudioItem item) {
      this.activity = activity;
      this.item = item;
   }

   @Override
   public final void onTrackInfo(TrackInfo trackInfo) {
      // Dialog 3 is removed and state cleared before filling fields, so old values never show.
      this.activity.removeDialog(3);
      Audioplayer_1577710182_88a637e987.clearTrackInfoState(this.activity);
      this.activity.trackInfoTitle = this.item.title;
      // With a null trackInfo the three fetched fields become empty strings, not null.
      if(trackInfo != null) {
         this.activity.trackInfoArtist = trackInfo.artist;
         this.activity.trackInfoAlbum = trackInfo.album;
         this.activity.trackInfoYear = trackInfo.year;
      } else {
         this.activity.trackInfoArtist = "";
         this.activity.trackInfoAlbum = "";
         this.activity.trackInfoYear = "";
      }

      // Shoutcast text is blank on both branches.
      this.activity.trackInfoShoutcast = "";
      this.activity.trackInfoDescription = this.item.description;
      Audioplayer_1577710182_88a637e987.updateTrackInfoViews(this.activity);
      this.activity.showingTrackInfo = true;
      // Prepared after the views update, the reverse of the order in the TrackInfoRunnable.
      Audioplayer_1577710182_88a637e987.prepareTrackInfoDialog(this.activity);
      this.activity.showDialog(2);
   }
}
