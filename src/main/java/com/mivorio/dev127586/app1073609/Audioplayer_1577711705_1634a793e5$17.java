package com.mivorio.dev127586.app1073609;

/**
 * Fills the info fields from a fetched TrackInfo and shows dialog 2 once dialog 3 has been
 * removed.
 */
final class Audioplayer_1577711705_1634a793e5$17
    implements TrackInfoCallback {

    final Audioplayer_1577711705_1634a793e5 this$0;

    private final AudioItem item;

    Audioplayer_1577711705_1634a793e5$17(Audioplayer_1577711705_1634a793e5 audioplayer_1577711705_1634a793e5, AudioItem audioitem)
    {
        this.this$0 = audioplayer_1577711705_1634a793e5;
        this.item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        this$0.removeDialog(3);
        this$0.resetTrackInfo();
        // Title and description always come from the item, never from trackinfo.
        this$0.trackInfoTitle = item.title;
        // A null trackinfo still shows the dialog, with artist, album and year blank.
        if (trackinfo != null)
        {
            this$0.trackInfoArtist = trackinfo.artist;
            this$0.trackInfoAlbum = trackinfo.album;
            this$0.trackInfoYear = trackinfo.year;
        } else
        {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = item.description;
        this$0.updateTrackInfoViews();
        this$0.showingTrackInfo = true;
        this$0.prepareTrackInfoDialog();
        this$0.showDialog(2);
    }
}
