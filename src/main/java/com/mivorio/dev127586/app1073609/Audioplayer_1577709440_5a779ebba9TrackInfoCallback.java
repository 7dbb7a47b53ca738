/*
 * Takes a TrackInfo result for the AudioItem captured at construction and writes it into the
 * activity's shared trackInfo fields. It then refreshes the views, sets showingTrackInfo and opens
 * managed dialog 2, after removing dialog 3 and clearing the old dialog state.
 */
package com.mivorio.dev127586.app1073609;

final class Audioplayer_1577709440_5a779ebba9TrackInfoCallback implements TrackInfoCallback {
    final Audioplayer_1577709440_5a779ebba9 activity;
    final AudioItem item;

    Audioplayer_1577709440_5a779ebba9TrackInfoCallback(Audioplayer_1577709440_5a779ebba9 audioplayer_1577709440_5a779ebba9, AudioItem audioItem) {
        this.activity = audioplayer_1577709440_5a779ebba9;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.activity.removeDialog(3);
        Audioplayer_1577709440_5a779ebba9.clearTrackInfoDialog(this.activity);
        // Title and description always come from the item, never from trackInfo.
        this.activity.trackInfoTitle = this.item.title;
        // A null trackInfo still opens the dialog, with artist, album and year set to empty
        // strings rather than left as they were.
        if (trackInfo != null) {
            this.activity.trackInfoArtist = trackInfo.artist;
            this.activity.trackInfoAlbum = trackInfo.album;
            this.activity.trackInfoYear = trackInfo.year;
        } else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        // Shoutcast text is blanked on both branches.
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        Audioplayer_1577709440_5a779ebba9.refreshTrackInfoViews(this.activity);
        this.activity.showingTrackInfo = true;
        // Prepared after the fields and views are set, the reverse of the order in the Runnable
        // that shows only the item's own details.
        Audioplayer_1577709440_5a779ebba9.prepareTrackInfoDialog(this.activity);
        this.activity.showDialog(2);
    }
}
