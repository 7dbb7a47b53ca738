package com.mivorio.dev127586.app1073609;

import android.media.MediaMetadataRetriever;

/** A file's tags, as the track-info dialog shows them; a tag the file lacks is null. */
public class TrackInfo {
	public final String title;
	public final String artist;
	public final String album;
	public final String year;

	/** Reads the tags of the file retriever was set to. */
	TrackInfo(MediaMetadataRetriever retriever) {
		title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
		artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
		album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
		year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
	}
}
