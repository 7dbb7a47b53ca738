package com.mivorio.dev127586.app1073609;

/**
 * Shows the info dialog with only the item's title and description. Unlike the TrackInfo
 * callback, prepareTrackInfoDialog runs here before the fields are filled.
 */
final class Audioplayer_1577711705_1634a793e5$18 implements Runnable {

    final Audioplayer_1577711705_1634a793e5 this$0;

    private final AudioItem item;

    Audioplayer_1577711705_1634a793e5$18(Audioplayer_1577711705_1634a793e5 audioplayer_1577711705_1634a793e5, AudioItem audioitem)
    {
        this.this$0 = audioplayer_1577711705_1634a793e5;
        this.item = audioitem;
    }

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        this$0.resetTrackInfo();
        this$0.prepareTrackInfoDialog();
        this$0.trackInfoTitle = item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = item.description;
        this$0.updateTrackInfoViews();
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
