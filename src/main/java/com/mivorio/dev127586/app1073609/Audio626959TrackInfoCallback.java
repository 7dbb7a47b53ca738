/*
 * Turns the TrackInfo a lookup gives for one AudioItem into an Audio626959 screen's track-info
 * fields, then shows dialog 2.
 */
package com.mivorio.dev127586.app1073609;

final class Audio626959TrackInfoCallback implements TrackInfoCallback {
    final Audio626959 activity;
    final AudioItem item;

    Audio626959TrackInfoCallback(Audio626959 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override 
    public void onTrackInfo(TrackInfo info) {
        this.activity.removeDialog(3);
        this.activity.resetTrackInfoState();
        this.activity.trackInfoTitle = this.item.title;
        // A null info is accepted: artist, album and year become empty strings rather than null,
        // while the title always comes from the item.
        if (info != null) {
            this.activity.trackInfoArtist = info.artist;
            this.activity.trackInfoAlbum = info.album;
            this.activity.trackInfoYear = info.year;
        } else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        // Shoutcast is always blank here, and the description comes from the item, not from info.
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.prepareTrackInfoDialog();
        this.activity.showingTrackInfo = true;
        this.activity.refreshTrackInfoDisplay();
        this.activity.showDialog(2);
        return;
    }
}
