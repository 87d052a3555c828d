package cloud.torviria.muhammadayyub;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist's tracks, one row each: the title (bold for the current track) and, when a
 * cache control is set, the track's cache status. A tap goes to the ItemTapListener; a long press
 * opens the row's context menu, filled by the ContextMenuHandler with the row's index.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

    public interface ItemTapListener {
        void onItemTapped(int position);
    }

    public interface ContextMenuHandler {
        void populateContextMenu(ContextMenu menu, int position);
    }

    private final Context context;
    private final ItemTapListener tapListener;
    private final ContextMenuHandler menuHandler;
    private Playlist playlist;
    private AudioCacheControl cacheControl;

    public PlaylistAdapter(Context context, ItemTapListener tapListener,
                           ContextMenuHandler menuHandler, Playlist playlist,
                           AudioCacheControl cacheControl) {
        this.context = context;
        this.tapListener = tapListener;
        this.menuHandler = menuHandler;
        this.playlist = playlist;
        this.cacheControl = cacheControl;
    }

    /** The track at position, or null. */
    public AudioItem getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    /** Null hides the cache status. */
    public void setCacheControl(AudioCacheControl cacheControl) {
        this.cacheControl = cacheControl;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View row = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.playlist_row, parent, false);
        return new RowHolder(row);
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        AudioItem item = getItem(position);
        if (item == null) {
            return;
        }
        holder.titleView.setText(item.title);
        holder.titleView.setTypeface(null,
                playlist.isCurrent(position) ? Typeface.BOLD : Typeface.NORMAL);

        CacheItem.CacheState status = cacheControl != null
                ? cacheControl.getStatus(item.uri) : CacheItem.CacheState.NONE;
        if (status != null && status != CacheItem.CacheState.NONE) {
            holder.statusView.setText(status.getLabel(context));
            holder.statusView.setVisibility(View.VISIBLE);
        } else {
            holder.statusView.setVisibility(View.GONE);
        }
    }

    /** One row; it reports taps and fills its context menu with its current index. */
    class RowHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {

        final TextView titleView;
        final TextView statusView;

        RowHolder(View row) {
            super(row);
            titleView = row.findViewById(R.id.playlist_row_title);
            statusView = row.findViewById(R.id.playlist_row_status);
            row.setOnClickListener(this);
            // Also makes the row long-clickable: a long press shows this context menu, whose
            // choices reach the activity's onContextItemSelected.
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            tapListener.onItemTapped(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view,
                                        ContextMenu.ContextMenuInfo menuInfo) {
            menuHandler.populateContextMenu(menu, getAdapterPosition());
        }
    }
}
