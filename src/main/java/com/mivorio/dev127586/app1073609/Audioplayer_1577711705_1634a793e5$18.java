package com.mivorio.dev127586.app1073609;

/**
 * Shows the info dialog with only the item's title and URL. Unlike the TrackInfo callback,
 * access$5500 runs here before the fields are filled.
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
        Audioplayer_1577711705_1634a793e5.access$5300(this$0);
        Audioplayer_1577711705_1634a793e5.access$5500(this$0);
        this$0.infoTitle = item.title;
        this$0.infoArtist = "";
        this$0.infoAlbum = "";
        this$0.infoYear = "";
        this$0.infoComment = "";
        this$0.infoUrl = item.url;
        Audioplayer_1577711705_1634a793e5.access$5100(this$0);
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
