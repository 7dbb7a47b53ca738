/*
 * Turns the TrackInfo a lookup gives for one AudioItem into an Audio627203 screen's track-info
 * fields, updates the views and then shows dialog 2.
 */
package com.mivorio.dev127586.app1073609;

final class Audio627203TrackInfoCallback implements TrackInfoCallback {
    final Audio627203 owner;
    final AudioItem item;

    Audio627203TrackInfoCallback(Audio627203 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        this.owner.removeDialog(3);
        Audio627203.resetTrackInfo(this.owner);
        // The title always comes from the item, so it is set even when info is null.
        this.owner.trackInfoTitle = this.item.title;
        if (info != null) {
            this.owner.trackInfoArtist = info.artist;
            this.owner.trackInfoAlbum = info.album;
            this.owner.trackInfoYear = info.year;
        } else {
            // No info returned, so leave artist, album and year empty
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
        }
        // Shoutcast stays blank whatever info holds.
        this.owner.trackInfoShoutcast = "";

        // The track description
        this.owner.trackInfoDescription = this.item.description;

        // Update the track info views
        Audio627203.updateTrackInfoViews(this.owner);

        // The flag is set and the dialog prepared only after the views are updated, and
        // showDialog(2) runs last.
        this.owner.showingTrackInfo = true;
        Audio627203.prepareTrackInfoDialog(this.owner);
        this.owner.showDialog(2);
    }
}
