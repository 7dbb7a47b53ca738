package com.mivorio.dev127586.app1073609;

/** Receives the tags AssetInfoTask or RemoteInfoTask read, on the main thread. */
public interface TrackInfoCallback {
	/** info is null when the file could not be read. */
	void onTrackInfo(TrackInfo info);
}
