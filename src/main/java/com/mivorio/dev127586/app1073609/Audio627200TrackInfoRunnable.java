/*
 * Runnable that closes dialog 3 and opens track-info dialog 2 using only the item's title and
 * description. Artist, album, year and shoutcast text are set to empty strings.
 */
package com.mivorio.dev127586.app1073609;

final class Audio627200TrackInfoRunnable
    implements Runnable
{

    final Audio627200 activity;
    final AudioItem item;

    Audio627200TrackInfoRunnable(Audio627200 audio627200, AudioItem audioitem)
    {
        activity = audio627200;
        item = audioitem;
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
        // The views are refreshed only after every field is set, and the dialog is shown last.
        activity.updateTrackInfoViews();
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
