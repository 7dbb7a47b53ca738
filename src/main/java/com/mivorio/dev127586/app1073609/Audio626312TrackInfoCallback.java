/*
 * Fills the outer screen's track-info fields from the tags read for one item, then opens dialog 2
 * after closing dialog 3 and hiding the progress indicator. Missing tags fall back to the item's
 * title and to empty strings.
 */
package com.mivorio.dev127586.app1073609;

final class Audio626312TrackInfoCallback implements TrackInfoCallback {
    final Audio626312 outer;
    final AudioItem item;
    
    Audio626312TrackInfoCallback(final Audio626312 outer, final AudioItem item) {
        this.outer = outer;
        this.item = item;
    }
    
    @Override
    public final void onTrackInfo(final TrackInfo tags) {
        // Every field is set before refreshTrackInfoView so the view shows this item's values.
        this.outer.removeDialog(3);
        Audio626312.hideTrackInfoProgress(this.outer);
        // A missing or empty tag title falls back to the item's title, so a tags.title of "" shows
        // item.title.
        this.outer.trackInfoTitle = tags != null && tags.title != null && tags.title.length() > 0 ? tags.title : this.item.title;
        if (tags != null) {
            // Tag values are copied as they are, so a null tag stays null here, unlike the empty
            // strings below.
            this.outer.trackInfoArtist = tags.artist;
            this.outer.trackInfoAlbum = tags.album;
            this.outer.trackInfoYear = tags.year;
        }
        else {
            this.outer.trackInfoArtist = "";
            this.outer.trackInfoAlbum = "";
            this.outer.trackInfoYear = "";
        }
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        Audio626312.refreshTrackInfoView(this.outer);
        // showingTrackInfo is set before dialog 2 opens.
        this.outer.showingTrackInfo = true;
        Audio626312.prepareTrackInfo(this.outer);
        this.outer.showDialog(2);
    }
}
