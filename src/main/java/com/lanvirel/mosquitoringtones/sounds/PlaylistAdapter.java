/*
 * Binds each entry of a Playlist to a row inflated from audio_list_item and passes taps and
 * context-menu requests on to the two listeners given at construction. The playlist is the only
 * state the rows share: the count, each row's text and which row is highlighted are all read from
 * it at bind time. Replacing it through setPlaylist therefore redraws every row.
 */
package com.lanvirel.mosquitoringtones.sounds;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * One row a track: title and description, the current track in bold on a highlighted background.
 * A tap selects the row; a long press builds its context menu.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.TrackHolder> {

    public interface ItemSelectionListener {
        void onItemSelected(int position);
    }

    public interface ContextMenuListener {
        void onCreateContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final ItemSelectionListener itemSelectionListener;
    private final ContextMenuListener contextMenuListener;
    /**
     * Resolved once from the theme when the adapter is built; ThemeAttributes.getColor gives 0,
     * which is fully transparent, when the theme does not set the attribute.
     */
    private final int highlightColor;
    /**
     * May be null, in which case getItemCount reports 0 rows, so no row is bound against it.
     */
    Playlist playlist;

    public PlaylistAdapter(Context context, ItemSelectionListener itemSelectionListener,
                           ContextMenuListener contextMenuListener, Playlist playlist) {
        this.inflater = LayoutInflater.from(context);
        this.itemSelectionListener = itemSelectionListener;
        this.contextMenuListener = contextMenuListener;
        this.highlightColor = ThemeAttributes.getColor(context, R.attr.colorControlHighlight);
        this.playlist = playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // The whole list is invalidated because the new playlist can differ in size, content and
        // current track.
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new TrackHolder(inflater.inflate(R.layout.audio_list_item, parent, false));
    }

    @Override
    public void onBindViewHolder(TrackHolder holder, int position) {
        AudioItem item = playlist.getItem(position);
        holder.title.setText(item != null ? item.title : "");
        String description = item != null ? item.description : null;
        holder.description.setText(description);
        // A missing or empty description is GONE rather than blank, so the row collapses to the
        // title alone.
        holder.description.setVisibility(description == null || description.length() == 0 ? View.GONE : View.VISIBLE);
        boolean current = playlist.isCurrent(position);
        // Both the typeface and the background are set on every bind because holders are recycled;
        // setting only the current case would leave a reused row bold or highlighted.
        holder.title.setTypeface(current ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
        holder.itemView.setBackgroundColor(current ? highlightColor : Color.TRANSPARENT);
    }

    class TrackHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;

        TrackHolder(View view) {
            super(view);
            title = view.findViewById(R.id.item_title);
            description = view.findViewById(R.id.item_description);
            view.setOnClickListener(this);
            view.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View v) {
            // The position is read at tap time, not stored at bind time, so it follows rows that
            // moved since they were bound.
            itemSelectionListener.onItemSelected(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            contextMenuListener.onCreateContextMenu(menu, getAdapterPosition());
        }
    }
}
