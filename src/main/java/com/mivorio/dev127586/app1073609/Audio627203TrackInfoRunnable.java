/*
 * Shows an Audio627203 screen's track info from an AudioItem alone: dialog 3 goes, state is reset,
 * the fields are blanked except title and description, and dialog 2 opens.
 */
package com.mivorio.dev127586.app1073609;

final class Audio627203TrackInfoRunnable implements Runnable {
    final Audio627203 owner;
    final AudioItem item;

    Audio627203TrackInfoRunnable(Audio627203 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        Audio627203.resetTrackInfo(this.owner);

        // Here the dialog is prepared before the fields are set, while
        // Audio627203TrackInfoCallback prepares it after updating the views.
        Audio627203.prepareTrackInfoDialog(this.owner);

        this.owner.trackInfoTitle = this.item.title;

        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";

        this.owner.trackInfoDescription = this.item.description;
        Audio627203.updateTrackInfoViews(this.owner);
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }
}
