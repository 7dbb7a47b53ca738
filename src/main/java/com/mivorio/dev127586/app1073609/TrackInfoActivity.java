package com.mivorio.dev127586.app1073609;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

/**
 * The track-info part of an audio screen, as the present screens have it: the fields their
 * track-info helpers fill, the track-info dialog (2) built from them and the progress dialog (3)
 * shown while a lookup runs. Base of the screens not in the first commit, which hold no more than
 * what their helpers use.
 */
abstract class TrackInfoActivity extends AppCompatActivity {
	static final int DIALOG_TRACK_INFO = 2;
	static final int DIALOG_GET_TRACK_INFO = 3;

	boolean showingTrackInfo;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/** The stream that last gave no status page (codes -1 and -3). */
	volatile String lastBadHtml;
	/** The lookup dialog 3 waits for; cancelling the dialog stops it. */
	TrackInfoTask trackInfoTask;
	private View trackInfoView;

	/** The lookup has ended: cancelling dialog 3 has nothing left to stop. */
	void resetTrackInfo() {
		trackInfoTask = null;
	}

	/** Shows the fields in dialog 2, if built; a section whose field is empty is hidden. */
	void updateTrackInfoViews() {
		if (trackInfoView != null) {
			((TextView) trackInfoView.findViewById(R.id.title_text)).setText(
					trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
			showSection(R.id.artist_heading, R.id.artist_line, R.id.artist_text, trackInfoArtist);
			showSection(R.id.album_heading, R.id.album_line, R.id.album_text, trackInfoAlbum);
			showSection(R.id.year_heading, R.id.year_line, R.id.year_text, trackInfoYear);
			showSection(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, trackInfoShoutcast);
			showSection(R.id.description_heading, R.id.description_line, R.id.description_text, trackInfoDescription);
		}
	}

	private void showSection(int headingId, int lineId, int textId, String text) {
		int visibility = text != null && text.length() > 0 ? View.VISIBLE : View.GONE;
		trackInfoView.findViewById(headingId).setVisibility(visibility);
		trackInfoView.findViewById(lineId).setVisibility(visibility);
		TextView body = (TextView) trackInfoView.findViewById(textId);
		body.setText(text);
		body.setVisibility(visibility);
	}

	/** A new track's info opens at its top. */
	void prepareTrackInfoDialog() {
		if (trackInfoView != null) {
			trackInfoView.findViewById(R.id.scrollview).scrollTo(0, 0);
		}
	}

	/**
	 * Shows a live stream's status: the song after the item's title, and the stream's state,
	 * listeners and bitrate. TrackMetadata.empty() (no status) shows the title alone.
	 */
	void showTrackInfo(AudioItem audioItem, TrackMetadata metadata) {
		removeDialog(DIALOG_GET_TRACK_INFO);
		resetTrackInfo();
		String title = audioItem.title;
		String shoutcast = "";
		if (metadata != null && metadata != TrackMetadata.empty()) {
			String nl = System.getProperty("line.separator");
			if (metadata.getSongTitle().length() > 0) {
				title += nl + nl + metadata.getSongTitle();
			}
			shoutcast = getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
					+ nl + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners)
					+ nl + getString(R.string.metadata_peak_listeners, metadata.peakListeners)
					+ nl + getString(R.string.metadata_max_listeners, metadata.maxListeners)
					+ nl + getString(R.string.metadata_bitrate, metadata.bitrate);
		}
		trackInfoTitle = title;
		trackInfoShoutcast = shoutcast;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = audioItem.description;
		updateTrackInfoViews();
		prepareTrackInfoDialog();
		showingTrackInfo = true;
		showDialog(DIALOG_TRACK_INFO);
	}

	@SuppressWarnings("deprecation")
	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		case DIALOG_TRACK_INFO:
			// Closing the dialog either way clears showingTrackInfo.
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			updateTrackInfoViews();
			return new AlertDialog.Builder(this)
					.setTitle(R.string.audio_context_menu_track_info)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public final void onClick(DialogInterface dialog, int which) {
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public final void onCancel(DialogInterface dialog) {
							showingTrackInfo = false;
						}
					})
					.create();

		case DIALOG_GET_TRACK_INFO:
			ProgressDialog progress = new ProgressDialog(this);
			progress.setMessage(getString(R.string.getting_track_info));
			progress.setIndeterminate(true);
			// Cancel stops the lookup and removes the dialog, so the next one is built fresh.
			progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(DialogInterface dialog) {
					if (trackInfoTask != null) {
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						removeDialog(DIALOG_GET_TRACK_INFO);
					}
				}
			});
			return progress;

		default:
			return super.onCreateDialog(id);
		}
	}
}
