/*
 * Holds a playlist reference and reads rows from it on demand through itemAt, size and
 * currentIndex. setPlaylist swaps the list and redraws every row, and it is the only way the
 * adapter learns of changes. Click and context-menu listeners are attached once per view holder.
 * They report the holder's current adapter position, so they stay correct after rows are rebound.
 */
package com.mivorio.dev628657.app617728;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Lists a playlist's tracks, one row each with title and description; the playlist's current
 * track is shown in bold. A tap selects the row's track and a long press opens its context menu.
 */
class TrackListAdapter extends RecyclerView.Adapter<TrackListAdapter.TrackViewHolder> {

    /**
     * Receives the holder's adapter position, which RecyclerView reports as NO_POSITION (-1) when
     * the row is no longer in the data.
     */
    interface OnTrackSelectedListener {
        void onTrackSelected(int position);
    }

    interface OnTrackContextMenuListener {
        void onTrackContextMenu(ContextMenu menu, int position);
    }

    static final class TrackViewHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView description;

        TrackViewHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.row_title);
            description = itemView.findViewById(R.id.row_description);
        }
    }

    private final LayoutInflater inflater;
    private final OnTrackSelectedListener selectedListener;
    private final OnTrackContextMenuListener contextMenuListener;
    private Playlist playlist;

    TrackListAdapter(Context context, OnTrackSelectedListener selectedListener,
                     OnTrackContextMenuListener contextMenuListener, Playlist playlist) {
        this.inflater = LayoutInflater.from(context);
        this.selectedListener = selectedListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
    }

    void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // notifyDataSetChanged rebinds every row, so the bold current track follows the new
        // playlist.
        notifyDataSetChanged();
    }

    /**
     * The AudioItem at position, null outside the playlist.
     */
    AudioItem getItem(int position) {
        return playlist != null ? playlist.itemAt(position) : null;
    }

    @Override
    public int getItemCount() {
        // A null playlist shows an empty list rather than failing.
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public TrackViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row itself; the parent is passed
        // only so the row's layout params are inflated against it.
        final TrackViewHolder holder = new TrackViewHolder(inflater.inflate(R.layout.audio_track_row, parent, false));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectedListener.onTrackSelected(holder.getAdapterPosition());
            }
        });
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                contextMenuListener.onTrackContextMenu(menu, holder.getAdapterPosition());
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(TrackViewHolder holder, int position) {
        // No null check is needed here, because rows are bound only when getItemCount is positive,
        // which requires a non-null playlist.
        AudioItem item = playlist.itemAt(position);
        holder.title.setText(item.title);
        // Bold and normal are both set explicitly because a recycled holder keeps the typeface of
        // the row it showed before.
        holder.title.setTypeface(null, position == playlist.currentIndex() ? Typeface.BOLD : Typeface.NORMAL);
        holder.description.setText(item.description);
    }
}
