/*
 * Opens dialog 2 for an item that has no fetched metadata. The activity's shared fields take the
 * item's title and description, and artist, album, year and shoutcast become empty strings.
 */
package com.mivorio.dev127586.app1073609;

final class Audioplayer_1577709440_5a779ebba9TrackInfoRunnable implements Runnable {
    final Audioplayer_1577709440_5a779ebba9 activity;
    final AudioItem item;

    Audioplayer_1577709440_5a779ebba9TrackInfoRunnable(Audioplayer_1577709440_5a779ebba9 audioplayer_1577709440_5a779ebba9, AudioItem audioItem) {
        this.activity = audioplayer_1577709440_5a779ebba9;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Audioplayer_1577709440_5a779ebba9.clearTrackInfoDialog(this.activity);
        // Prepared before the fields are set, whereas the TrackInfoCallback prepares only after
        // the views refresh.
        Audioplayer_1577709440_5a779ebba9.prepareTrackInfoDialog(this.activity);
        this.activity.trackInfoTitle = this.item.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        Audioplayer_1577709440_5a779ebba9.refreshTrackInfoViews(this.activity);
        // Raised only once the views hold the new values, just before showDialog(2).
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
