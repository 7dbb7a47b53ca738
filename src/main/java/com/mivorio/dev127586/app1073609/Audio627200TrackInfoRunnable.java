package com.mivorio.dev127586.app1073609;

final class Audio627200TrackInfoRunnable
    implements Runnable
{

    final Audio627200 this$0;
    final AudioItem val$a;

    Audio627200TrackInfoRunnable(Audio627200 audio627200, AudioItem audioitem)
    {
        this$0 = audio627200;
        val$a = audioitem;
    }

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        this$0.resetTrackInfo();
        this$0.prepareTrackInfoDialog();
        this$0.trackInfoTitle = val$a.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$a.description;
        this$0.updateTrackInfoViews();
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
