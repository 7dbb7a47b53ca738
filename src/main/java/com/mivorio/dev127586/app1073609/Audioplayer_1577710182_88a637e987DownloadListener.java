/*
 * Passes a metadata fetch for one AudioItem to the owning activity. A load goes with the item to
 * the activity's static startTrackInfoLoad, and an error with code -3 or -1 stores its html text
 * in lastBadHtml.
 */
package com.mivorio.dev127586.app1073609;

final class Audioplayer_1577710182_88a637e987DownloadListener implements TrackInfoFetcher.LoadListener {
   final Audioplayer_1577710182_88a637e987 activity;
   final AudioItem item;

   Audioplayer_1577710182_88a637e987DownloadListener(Audioplayer_1577710182_88a637e987 activity, AudioItem item) {
      this.activity = activity;
      this.item = item;
   }

   @Override
   public final void onLoaded(TrackMetadata metadata) {
      Audioplayer_1577710182_88a637e987.startTrackInfoLoad(this.activity, this.item, metadata);
   }

   @Override
   public final void onError(String html, int errorCode) {
      if(errorCode == -3 || errorCode == -1) {
         this.activity.lastBadHtml = html;
      }

   }
}
