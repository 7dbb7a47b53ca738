package com.mivorio.dev127586.app1073609;

final class Audioplayer_1577709440_5a779ebba9$17 implements TrackInfoCallback {
    final /* synthetic */ Audioplayer_1577709440_5a779ebba9 this$0;
    final /* synthetic */ AudioItem val$item;

    Audioplayer_1577709440_5a779ebba9$17(Audioplayer_1577709440_5a779ebba9 audioplayer_1577709440_5a779ebba9, AudioItem audioItem) {
        this.this$0 = audioplayer_1577709440_5a779ebba9;
        this.val$item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.this$0.removeDialog(3);
        Audioplayer_1577709440_5a779ebba9.clearTrackInfoDialog(this.this$0);
        this.this$0.trackInfoTitle = this.val$item.title;
        if (trackInfo != null) {
            this.this$0.trackInfoArtist = trackInfo.artist;
            this.this$0.trackInfoAlbum = trackInfo.album;
            this.this$0.trackInfoYear = trackInfo.year;
        } else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        Audioplayer_1577709440_5a779ebba9.refreshTrackInfoViews(this.this$0);
        this.this$0.showingTrackInfo = true;
        // Prepared after the fields and views are set, the reverse of the order in the Runnable
        // that shows only the item's own details.
        Audioplayer_1577709440_5a779ebba9.prepareTrackInfoDialog(this.this$0);
        this.this$0.showDialog(2);
    }
}
