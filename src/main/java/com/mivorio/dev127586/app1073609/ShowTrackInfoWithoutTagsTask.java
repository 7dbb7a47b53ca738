/*
 * Runnable that opens the track info dialog for an item using only its own title and description,
 * with artist, album, year and shoutcast fields blanked. It removes dialog 3, resets and prepares
 * the owner's fields, fills them, prepares again, sets showingTrackInfo and shows dialog 2.
 */
package com.mivorio.dev127586.app1073609;

final class ShowTrackInfoWithoutTagsTask
implements Runnable {

    final Audioplayer_1580566072_19732777a1 owner;

        final AudioItem item;

        ShowTrackInfoWithoutTagsTask(Audioplayer_1580566072_19732777a1 audioplayer_1580566072_19732777a, AudioItem audioitem)
    {
        super();
        owner = audioplayer_1580566072_19732777a;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        Audioplayer_1580566072_19732777a1.resetTrackInfo(owner);
        Audioplayer_1580566072_19732777a1.prepareTrackInfoDialog(owner);
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Audioplayer_1580566072_19732777a1.prepareTrackInfoDialog(owner);
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }

}
