/*
 * Receives a TrackInfo callback, fills the owner's track-info fields from it and from the track,
 * then removes dialog 3 and opens dialog 2.
 */
package com.mivorio.dev127586.app1073609;

final class TrackInfoCallbackListener implements TrackInfoCallback{
    private final Audio627561 owner;
    private final AudioItem item;
    TrackInfoCallbackListener(Audio627561 activity, AudioItem track)
    {
        owner = activity;
        item = track;
    }
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        owner.removeDialog(3);
        owner.resetTrackInfo();
        owner.trackInfoTitle = item.title;
        // A null result still opens the dialog, with artist, album and year set to empty strings
        // rather than null.
        if (trackInfo != null)
        {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        }
        else
        {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        // Shoutcast is cleared on every call; nothing from TrackInfo is copied into it.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.updateTrackInfoViews();
        owner.showingTrackInfo = true;
        owner.prepareTrackInfoDialog();
        owner.showDialog(2);
    }
}
