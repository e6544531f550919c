/*
 * Shows the rows of one shared Playlist, reading titles and the cursor from it each time a row is
 * bound. The click and context-menu listeners are attached once, when a holder is created, and
 * pass on the holder's adapter position at the moment of the event. So one holder serves whatever
 * row it is later bound to.
 */
package com.taldenix.khansaabsongs;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * A row per track, showing its title, the current track in bold. A tap goes to
 * OnTrackClickListener, a long press opens the row's context menu through
 * OnTrackContextMenuListener.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.TrackViewHolder> {

	public interface OnTrackClickListener {
		void onTrackClick(int position);
	}

	public interface OnTrackContextMenuListener {
		void onCreateTrackContextMenu(ContextMenu menu, int position);
	}

	static class TrackViewHolder extends RecyclerView.ViewHolder {
		final TextView titleView;

		TrackViewHolder(TextView view) {
			super(view);
			titleView = view;
		}
	}

	private final LayoutInflater inflater;
	private final OnTrackClickListener clickListener;
	private final OnTrackContextMenuListener contextMenuListener;
	/**
	 * A null playlist gives zero rows, so onBindViewHolder is never reached without one.
	 */
	Playlist playlist;

	PlaylistAdapter(Context context, OnTrackClickListener clickListener, OnTrackContextMenuListener contextMenuListener, Playlist playlist) {
		this.inflater = LayoutInflater.from(context);
		this.clickListener = clickListener;
		this.contextMenuListener = contextMenuListener;
		this.playlist = playlist;
	}

	void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		// Every row is rebound, since the new list may differ in length and content.
		notifyDataSetChanged();
	}

	@Override
	public int getItemCount() {
		return playlist != null ? playlist.size() : 0;
	}

	@Override
	public TrackViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		final TrackViewHolder holder = new TrackViewHolder((TextView) inflater.inflate(R.layout.audio_list_row, parent, false));
		holder.itemView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// getAdapterPosition is read at tap time, not at creation time; for a row whose
				// removal is still pending it can be RecyclerView.NO_POSITION (-1), and that value
				// is passed on as it is.
				clickListener.onTrackClick(holder.getAdapterPosition());
			}
		});
		holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
			@Override
			public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
				contextMenuListener.onCreateTrackContextMenu(menu, holder.getAdapterPosition());
			}
		});
		return holder;
	}

	@Override
	public void onBindViewHolder(TrackViewHolder holder, int position) {
		AudioItem item = playlist.getItem(position);
		// A null or empty title falls back to the URL, so a row is never blank.
		holder.titleView.setText(item.title != null && item.title.length() > 0 ? item.title : item.url);
		// Bold is decided only at bind time, so after the cursor moves the rows must be notified
		// before the bold follows it.
		holder.titleView.setTypeface(null, playlist.isCurrentTrack(position) ? Typeface.BOLD : Typeface.NORMAL);
	}
}
