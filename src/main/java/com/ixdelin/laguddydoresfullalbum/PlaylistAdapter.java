/*
 * Shows each playlist row with its title, an optional description and one status icon. Binding
 * reads the playlist's current index and player state, and looks up the track in the registered
 * download cache map. A tap passes the row's adapter position to ItemClickListener. A long press
 * builds the context menu in two steps: ContextMenuListener adds the screen's entries, then
 * addPlayerEntries adds entries chosen from the same player and cache state, each with the row
 * position as its item id. Rows change only when they are bound again, so a state change shows
 * after setPlaylist or another notify call.
 */
package com.ixdelin.laguddydoresfullalbum;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixdelin.laguddydoresfullalbum.AudioService.PlayerState;
import com.ixdelin.laguddydoresfullalbum.CacheItem.CacheItemState;

/**
 * The playlist rows: title, description and an icon for the player or download state. A tap goes
 * to the ItemClickListener; a long press opens the row's context menu, which the screen fills with
 * its own entries (groups 1-6) and this adapter with the player and download entries (groups
 * 11-19). The screens handle both in onContextItemSelected, with the item id as the position.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

    public interface ItemClickListener {
        void onItemClick(int position);
    }

    /**
     * Called before the adapter adds its own entries, so within equal order values the screen's
     * entries come first in the menu.
     */
    public interface ContextMenuListener {
        void onCreateContextMenu(ContextMenu menu, int position);
    }

    private final Context context;
    private final ItemClickListener itemClickListener;
    private final ContextMenuListener contextMenuListener;
    /**
     * May be null; then the list is empty and getItem returns null for every position.
     */
    private Playlist playlist;
    private final int rowLayout;

    public PlaylistAdapter(Context context, ItemClickListener itemClickListener,
            ContextMenuListener contextMenuListener, Playlist playlist, int rowLayout) {
        this.context = context;
        this.itemClickListener = itemClickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    /**
     * notifyDataSetChanged rebinds every visible row, which also refreshes bold titles and icons
     * that depend on the current index and player state.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    public AudioItem getItem(int position) {
        // Null for any index the playlist rejects, for example RecyclerView.NO_POSITION (-1) from
        // a detached holder.
        return (playlist != null && playlist.isValidIndex(position)) ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist == null ? 0 : playlist.size();
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row itself; passing the parent
        // still gives the row its layout params.
        return new RowHolder(LayoutInflater.from(context).inflate(rowLayout, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        AudioItem item = getItem(position);
        // Only a position the playlist rejects gives null here; the holder is then left as it is.
        if (item == null) {
            return;
        }
        boolean current = position == playlist.getCurrentIndex();
        PlayerState state = playlist.playerState;
        holder.title.setText(item.title);
        // Only the current track is bold, whatever the player state, so a stopped current track is
        // still bold.
        holder.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
        holder.description.setText(item.description);
        // An empty description hides the view, so the row shrinks to its title line.
        holder.description.setVisibility(item.description.length() > 0 ? View.VISIBLE : View.GONE);
        // The first matching case wins: playing or preparing, then paused, then downloaded. A
        // paused current track that is also downloaded shows the pause icon.
        int icon = 0;
        if (current && (state == PlayerState.Playing || state == PlayerState.Preparing)) {
            icon = R.drawable.ic_play_arrow_black_24dp;
        } else if (current && state == PlayerState.Paused) {
            icon = R.drawable.ic_pause_black_24dp;
        } else if (isDownloaded(getCacheItem(item))) {
            icon = R.drawable.ic_file_download_black_24dp;
        }
        // Holders are reused, so the icon must be hidden when there is none; otherwise a recycled
        // row keeps the previous row's icon.
        if (icon != 0) {
            holder.status.setImageResource(icon);
            holder.status.setVisibility(View.VISIBLE);
        } else {
            holder.status.setVisibility(View.GONE);
        }
    }

    /** The item's record in the download cache, or null when there is no map or no record. */
    private static CacheItem getCacheItem(AudioItem item) {
        // The map is fetched by its file name on every call, so each bind and each menu sees the
        // cache's state at that moment.
        AudioCacheMap map = AudioCacheService.getRegisteredMap("audio_cache.dat");
        return (map != null && map.containsItem(item.uri)) ? map.getItem(item.uri) : null;
    }

    private static boolean isDownloaded(CacheItem cache) {
        // Either flag is enough: the record's cached flag or the DOWNLOADED state.
        return cache != null && (cache.cached || cache.state == CacheItemState.DOWNLOADED);
    }

    /** Adds the entries of groups 11-19 that fit the item's player and download state. */
    private void addPlayerEntries(ContextMenu menu, int pos) {
        AudioItem item = getItem(pos);
        if (item == null) {
            return;
        }
        // Live streams and local tracks are never offered download entries.
        boolean downloadable = item.isRemote() && !item.type.isLive();
        CacheItem cache = getCacheItem(item);
        boolean downloaded = isDownloaded(cache);
        boolean downloading = cache != null
                && (cache.state == CacheItemState.QUEUED || cache.state == CacheItemState.DOWNLOADING);
        boolean current = pos == playlist.getCurrentIndex();
        PlayerState state = playlist.playerState;
        boolean playing = current && (state == PlayerState.Playing || state == PlayerState.Preparing);
        boolean paused = current && state == PlayerState.Paused;
        // Exactly one of pause (16), play (14) or stream (15) is added. For example, a remote
        // track that is neither current nor downloaded gets stream.
        if (playing) {
            menu.add(16, pos, 0, R.string.audio_context_menu_pause);
        } else if (!item.isRemote() || downloaded) {
            menu.add(14, pos, 0, R.string.audio_context_menu_play);
        } else {
            menu.add(15, pos, 0, R.string.audio_context_menu_stream);
        }
        // Stop (17) appears only for the current track while it is playing, preparing or paused.
        if (playing || paused) {
            menu.add(17, pos, 0, R.string.audio_context_menu_stop);
        }
        // Replay from the start: the current track, or a track with a stored position.
        if ((current && (state == PlayerState.Playing || paused)) || (cache != null
                && (cache.state == CacheItemState.PAUSED || cache.state == CacheItemState.STOPPED))) {
            // This test uses state == Playing rather than the playing flag, so a current track
            // that is still Preparing gets no reset entry unless its cache record is PAUSED or
            // STOPPED.
            menu.add(18, pos, 0, R.string.audio_context_menu_reset_position);
        }
        // Download and play (11) and download (12) appear together, and only when the track has no
        // download record in progress or finished.
        if (downloadable && !downloading && !downloaded) {
            menu.add(11, pos, 0, R.string.audio_context_menu_download_and_play);
            menu.add(12, pos, 0, R.string.audio_context_menu_download);
        }
        if (downloadable && downloading) {
            menu.add(13, pos, 0, R.string.audio_context_menu_cancel_download);
        }
        if (downloadable && downloaded) {
            menu.add(19, pos, 0, R.string.audio_context_menu_delete_download);
        }
    }

    /**
     * Registers itself as the row view's click and context-menu listener once, at creation.
     * Because it reads getAdapterPosition at the moment of the event, the position stays correct
     * after rows move or the holder is rebound.
     */
    final class RowHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {

        final TextView title;
        final TextView description;
        final ImageView status;

        RowHolder(View view) {
            super(view);
            title = (TextView) view.findViewById(R.id.row_title);
            description = (TextView) view.findViewById(R.id.row_description);
            status = (ImageView) view.findViewById(R.id.row_status);
            view.setOnClickListener(this);
            view.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View v) {
            // NO_POSITION (-1) is passed on; the screens ignore negative positions.
            itemClickListener.onItemClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            int pos = getAdapterPosition();
            // NO_POSITION means the holder has no adapter position, for example while its row is
            // being removed; the menu then stays empty.
            if (pos == RecyclerView.NO_POSITION) {
                return;
            }
            contextMenuListener.onCreateContextMenu(menu, pos);
            addPlayerEntries(menu, pos);
        }
    }
}
