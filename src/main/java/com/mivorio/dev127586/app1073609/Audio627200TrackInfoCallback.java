package com.mivorio.dev127586.app1073609;

final class Audio627200TrackInfoCallback
    implements TrackInfoCallback
{

    final Audio627200 activity;
    final AudioItem item;

    Audio627200TrackInfoCallback(Audio627200 audio627200, AudioItem audioitem)
    {
        activity = audio627200;
        item = audioitem;
    }

    /**
     * Closes dialog 3 and opens dialog 2 with the track info. A null trackinfo leaves artist,
     * album and year empty. Title and description always come from the item, and the shoutcast text
     * is always cleared.
     */
    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        activity.removeDialog(3);
        activity.resetTrackInfo();
        activity.trackInfoTitle = item.title;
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
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.updateTrackInfoViews();
        activity.showingTrackInfo = true;
        activity.prepareTrackInfoDialog();
        activity.showDialog(2);
    }
}
