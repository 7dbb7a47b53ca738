package com.mivorio.dev127586.app1073609;

/** A live stream's status as its SHOUTcast server reports it. */
public class TrackMetadata {
	private static final TrackMetadata EMPTY = new TrackMetadata(0, 0, 0, 0, 0, 0, "");

	public final int currentListeners;
	/** Non-zero while the stream is on the air. */
	public final int status;
	public final int peakListeners;
	public final int maxListeners;
	public final int uniqueListeners;
	/** In kbit/s. */
	public final int bitrate;
	private final String songTitle;

	/** The values in the order the server's status page lists them. */
	TrackMetadata(int currentListeners, int status, int peakListeners, int maxListeners,
			int uniqueListeners, int bitrate, String songTitle) {
		this.currentListeners = currentListeners;
		this.status = status;
		this.peakListeners = peakListeners;
		this.maxListeners = maxListeners;
		this.uniqueListeners = uniqueListeners;
		this.bitrate = bitrate;
		this.songTitle = songTitle;
	}

	/** Stands for "no status"; callers compare with it by identity. */
	public static TrackMetadata empty() {
		return EMPTY;
	}

	/** Never null; empty when the server names no song. */
	public String getSongTitle() {
		return songTitle;
	}
}
