package com.mivorio.dev127586.app1073609;

final class Audio627200TrackInfoCallback
    implements TrackInfoCallback
{

    final Audio627200 this$0;
    final AudioItem val$a;

    Audio627200TrackInfoCallback(Audio627200 audio627200, AudioItem audioitem)
    {
        this$0 = audio627200;
        val$a = audioitem;
    }

    /**
     * Closes dialog 3 and opens dialog 2 with the track info. A null trackinfo leaves artist,
     * album and year empty. Title and description always come from the item, and the shoutcast text
     * is always cleared.
     */
    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        this$0.removeDialog(3);
        this$0.resetTrackInfo();
        this$0.trackInfoTitle = val$a.title;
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
        this$0.trackInfoDescription = val$a.description;
        this$0.updateTrackInfoViews();
        this$0.showingTrackInfo = true;
        this$0.prepareTrackInfoDialog();
        this$0.showDialog(2);
    }
}
