/*
 * Shows an Audio626312 screen's track info from an AudioItem alone, without fetched tags.
 */
package com.mivorio.dev127586.app1073609;

final class Audio626312TrackInfoRunnable implements Runnable {
    final Audio626312 outer;
    final AudioItem item;
    
    Audio626312TrackInfoRunnable(final Audio626312 outer, final AudioItem item) {
        this.outer = outer;
        this.item = item;
    }
    
    @Override
    public final void run() {
        this.outer.removeDialog(3);
        Audio626312.hideTrackInfoProgress(this.outer);
        Audio626312.prepareTrackInfo(this.outer);
        // Title and description come from the item, and the other fields are blanked so no earlier
        // track's values remain.
        this.outer.trackInfoTitle = this.item.title;
        this.outer.trackInfoArtist = "";
        this.outer.trackInfoAlbum = "";
        this.outer.trackInfoYear = "";
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        Audio626312.refreshTrackInfoView(this.outer);
        // showingTrackInfo goes true only once the fields and the view are filled.
        this.outer.showingTrackInfo = true;
        this.outer.showDialog(2);
    }
}
