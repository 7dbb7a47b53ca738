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
    public final void onDetailsLoaded(TrackInfo trackinfo)
    {
        this$0.removeDialog(3);
        Audioplayer_1577711705_1634a793e5.access$5300(this$0);
        // Title and URL always come from the item, never from trackinfo.
        this$0.infoTitle = item.title;
        // A null trackinfo still shows the dialog, with artist, album and year blank.
        if (trackinfo != null)
        {
            this$0.infoArtist = trackinfo.artist;
            this$0.infoAlbum = trackinfo.album;
            this$0.infoYear = trackinfo.year;
        } else
        {
            this$0.infoArtist = "";
            this$0.infoAlbum = "";
            this$0.infoYear = "";
        }
        this$0.infoComment = "";
        this$0.infoUrl = item.url;
        Audioplayer_1577711705_1634a793e5.access$5100(this$0);
        this$0.showingTrackInfo = true;
        Audioplayer_1577711705_1634a793e5.access$5500(this$0);
        this$0.showDialog(2);
    }
}
