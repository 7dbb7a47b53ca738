package com.mivorio.dev127586.app1073609;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Base of the track-info lookups (a live stream's status, a file's tags). Each runs one lookup in
 * the background and hands its result to its listener on the main thread; a task cancelled before
 * then calls no listener, so a dismissed dialog gets no late result.
 */
public abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {

	/** Reads a file's tags with the platform's MediaMetadataRetriever. */
	abstract static class TagTask<Params> extends TrackInfoTask<Params, TrackInfo> {
		private final TrackInfoCallback callback;

		TagTask(TrackInfoCallback callback) {
			this.callback = callback;
		}

		/** Points retriever at the file; throws a RuntimeException for one it can't read. */
		abstract void setDataSource(MediaMetadataRetriever retriever, Params file);

		@Override
		protected TrackInfo doInBackground(Params... files) {
			MediaMetadataRetriever retriever = new MediaMetadataRetriever();
			try {
				setDataSource(retriever, files[0]);
				return new TrackInfo(retriever);
			} catch (RuntimeException e) {
				// Out of reach, or not a file the platform can read: the dialog opens without tags.
				e.printStackTrace();
				return null;
			} finally {
				try {
					retriever.release();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		@Override
		protected void onPostExecute(TrackInfo info) {
			callback.onTrackInfo(info);
		}
	}
}
