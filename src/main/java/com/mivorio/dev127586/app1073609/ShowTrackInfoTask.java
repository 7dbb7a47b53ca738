/*
 * Fills the owner's track-info fields from the track alone and opens dialog 2, as a Runnable,
 * after removing dialog 3.
 */
package com.mivorio.dev127586.app1073609;

final class ShowTrackInfoTask implements Runnable
{
    private final Audio627561 owner;
    private final AudioItem item;
    ShowTrackInfoTask(Audio627561 activity, AudioItem track)
    {
        owner = activity;
        item = track;
    }
    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.resetTrackInfo();
        owner.prepareTrackInfoDialog();
        owner.trackInfoTitle = item.title;
        // Artist, album, year and shoutcast are blanked, because only the title and description
        // come from the track.
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.updateTrackInfoViews();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
