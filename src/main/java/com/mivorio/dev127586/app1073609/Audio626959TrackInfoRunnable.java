/*
 * Shows an Audio626959 screen's track info from an AudioItem alone, with no fetched tags: dialog 3
 * goes, the fields are filled and dialog 2 opens.
 */
package com.mivorio.dev127586.app1073609;

final class Audio626959TrackInfoRunnable implements Runnable {
    final Audio626959 activity;
    final AudioItem item;

    Audio626959TrackInfoRunnable(Audio626959 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override 
    public void run() {
        this.activity.removeDialog(3);
        this.activity.resetTrackInfoState();
        // The display is refreshed here before the new fields are set, whereas
        // Audio626959TrackInfoCallback refreshes it after setting them.
        this.activity.refreshTrackInfoDisplay();
        this.activity.trackInfoTitle = this.item.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.prepareTrackInfoDialog();
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
        return;
    }
}
