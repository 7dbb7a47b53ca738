/*
 * Binds a Playlist to a RecyclerView, one inflated row per track, with the playlist field as the
 * only shared state. getItemCount and getItem check it for null, while onBindViewHolder runs only
 * for positions below that count. Each holder forwards taps and context-menu creation with its
 * current adapter position, so listeners get the index at the time of the event.
 */
package com.mivorio.dev127586.app1073609;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist's tracks, one row each (a TextView layout): the title, in bold for the current
 * track. A tap plays the track through the TrackClickListener; a long press opens the row's context
 * menu, which the TrackMenuListener fills; a track that can be downloaded also gets the download
 * items, whose groups the screens handle in onContextItemSelected.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.TrackViewHolder> {

	public interface TrackClickListener {
		void onTrackClick(int index);
	}

	public interface TrackMenuListener {
		void onCreateTrackContextMenu(ContextMenu menu, int index);
	}

	// The screens' context-menu groups for the download cache.
	private static final int GROUP_DOWNLOAD_AND_PLAY = 11;
	private static final int GROUP_DOWNLOAD = 12;
	private static final int GROUP_CANCEL_DOWNLOAD = 13;
	private static final int GROUP_DELETE_DOWNLOAD = 19;

	final class TrackViewHolder extends RecyclerView.ViewHolder
			implements View.OnClickListener, View.OnCreateContextMenuListener {
		TrackViewHolder(View row) {
			super(row);
			row.setOnClickListener(this);
			row.setOnCreateContextMenuListener(this);
		}

		@Override
		public void onClick(View view) {
			// getAdapterPosition returns RecyclerView.NO_POSITION (-1) while the row's change is
			// pending layout, and the listener receives that value unchanged.
			clickListener.onTrackClick(getAdapterPosition());
		}

		@Override
		public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
			int position = getAdapterPosition();
			menuListener.onCreateTrackContextMenu(menu, position);
			// getItem gives null for an invalid position such as -1, so the download items are
			// then skipped; the listener's own items come first in the menu.
			AudioItem item = (AudioItem) getItem(position);
			if (item != null && item.isDownloadable()) {
				// The item id carries the row position, letting the screen's handler find the
				// track from the selected item.
				menu.add(GROUP_DOWNLOAD_AND_PLAY, position, 0, R.string.audio_context_menu_download_and_play);
				menu.add(GROUP_DOWNLOAD, position, 0, R.string.audio_context_menu_download);
				menu.add(GROUP_CANCEL_DOWNLOAD, position, 0, R.string.audio_context_menu_cancel_download);
				menu.add(GROUP_DELETE_DOWNLOAD, position, 0, R.string.audio_context_menu_delete_download);
			}
		}
	}

	private final LayoutInflater inflater;
	private final TrackClickListener clickListener;
	private final TrackMenuListener menuListener;
	private final int rowLayout;
	private Playlist playlist;

	public PlaylistAdapter(Context context, TrackClickListener clickListener, TrackMenuListener menuListener,
			Playlist playlist, int rowLayout) {
		this.inflater = LayoutInflater.from(context);
		this.clickListener = clickListener;
		this.menuListener = menuListener;
		this.playlist = playlist;
		this.rowLayout = rowLayout;
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		notifyDataSetChanged();
	}

	public Object getItem(int position) {
		return playlist != null && playlist.isValidIndex(position) ? playlist.getItem(position) : null;
	}

	@Override
	public int getItemCount() {
		return playlist != null ? playlist.size() : 0;
	}

	@Override
	public TrackViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		// attachToRoot is false because RecyclerView adds the row itself; the layout's root must
		// be a TextView, as onBindViewHolder casts itemView.
		return new TrackViewHolder(inflater.inflate(rowLayout, parent, false));
	}

	@Override
	public void onBindViewHolder(TrackViewHolder holder, int position) {
		TextView row = (TextView) holder.itemView;
		row.setText(playlist.getItem(position).title);
		// Set both ways since holders are reused: a row that was bold for the old current track
		// must turn normal again.
		row.setTypeface(null, playlist.isCurrentIndex(position) ? Typeface.BOLD : Typeface.NORMAL);
	}
}
