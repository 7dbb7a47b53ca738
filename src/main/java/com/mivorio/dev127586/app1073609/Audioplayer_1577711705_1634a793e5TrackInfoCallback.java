/*
 * Turns a fetched TrackInfo for one AudioItem into the owner's track-info state and shows it.
 * Dialog 3 is closed and the old info is reset. The fields are then filled and the views refreshed
 * before dialog 2 opens.
 */
package com.mivorio.dev127586.app1073609;

final class Audioplayer_1577711705_1634a793e5TrackInfoCallback
    implements TrackInfoCallback {

    final Audioplayer_1577711705_1634a793e5 activity;

    private final AudioItem item;

    Audioplayer_1577711705_1634a793e5TrackInfoCallback(Audioplayer_1577711705_1634a793e5 audioplayer_1577711705_1634a793e5, AudioItem audioitem)
    {
        this.activity = audioplayer_1577711705_1634a793e5;
        this.item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        activity.removeDialog(3);
        // The reset comes before every field assignment in this method.
        activity.resetTrackInfo();
        // Title and description always come from the item, never from trackinfo.
        activity.trackInfoTitle = item.title;
        // A null trackinfo is not treated as an error: artist, album and year are set to "", and
        // the dialog is still shown.
        if (trackinfo != null)
        {
            activity.trackInfoArtist = trackinfo.artist;
            activity.trackInfoAlbum = trackinfo.album;
            activity.trackInfoYear = trackinfo.year;
        } else
        {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        // The shoutcast text is cleared in both branches.
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.updateTrackInfoViews();
        activity.showingTrackInfo = true;
        activity.prepareTrackInfoDialog();
        activity.showDialog(2);
    }
}
