package com.mivorio.dev127586.app1073609;

/**
 * Shows the info dialog with only the item's title and description. Unlike the TrackInfo
 * callback, prepareTrackInfoDialog runs here before the fields are filled.
 */
final class Audioplayer_1577711705_1634a793e5TrackInfoRunnable implements Runnable {

    final Audioplayer_1577711705_1634a793e5 activity;

    private final AudioItem item;

    Audioplayer_1577711705_1634a793e5TrackInfoRunnable(Audioplayer_1577711705_1634a793e5 audioplayer_1577711705_1634a793e5, AudioItem audioitem)
    {
        this.activity = audioplayer_1577711705_1634a793e5;
        this.item = audioitem;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        activity.resetTrackInfo();
        activity.prepareTrackInfoDialog();
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.updateTrackInfoViews();
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
