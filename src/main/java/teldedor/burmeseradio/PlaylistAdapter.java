/*
 * Turns each playlist track into a list row, reusing recycled views and filling in the title, a
 * cache label from the optional store and a play or pause mark from the playlist's current index
 * and playback state. Both setters swap their source and call notifyDataSetChanged, so the list
 * asks again for every row.
 */
package teldedor.burmeseradio;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * The rows of a podcast list: the track title, the cache status of its URI and a mark on the current
 * track showing the playback state. Adapter position = playlist index. Rows render without cache
 * status while no cache store is set.
 */
public class PlaylistAdapter extends BaseAdapter {
    private final Context context;
    private final int rowLayout;
    private Playlist playlist;
    private AudioCacheStore cacheStore;

    public PlaylistAdapter(Context context, Playlist playlist, AudioCacheStore cacheStore, int rowLayout) {
        this.context = context;
        this.playlist = playlist;
        this.cacheStore = cacheStore;
        this.rowLayout = rowLayout;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    /** Null stops the cache queries. */
    public void setCacheStore(AudioCacheStore cacheStore) {
        this.cacheStore = cacheStore;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // A null playlist gives an empty list, and getItem then returns null too.
        return playlist == null ? 0 : playlist.size();
    }

    @Override
    public Object getItem(int position) {
        return playlist == null ? null : playlist.getItem(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Inflating with attachToRoot false lets the list attach the row itself, while the parent
        // still supplies the layout params.
        View row = convertView != null ? convertView : LayoutInflater.from(context).inflate(rowLayout, parent, false);
        AudioItem item = (AudioItem) getItem(position);
        // A row returned here keeps whatever a reused view last showed.
        if (item == null) {
            return row;
        }
        TextView title = (TextView) row.findViewById(R.id.title_text);
        if (title != null) {
            title.setText(item.getTitle().length() > 0 ? item.getTitle() : context.getString(R.string.track_has_no_title));
        }
        TextView status = (TextView) row.findViewById(R.id.status_text);
        if (status != null) {
            // With no store or no status, the label is set to empty text, so a reused row never
            // keeps another track's label.
            CacheStatus cacheStatus = cacheStore != null ? cacheStore.getStatus(item.getUri()) : null;
            status.setText(cacheStatus != null ? cacheStatus.getLabel(context) : "");
        }
        ImageView indicator = (ImageView) row.findViewById(R.id.playing_indicator);
        if (indicator != null) {
            // Only the current index shows the playlist's state, and every other row counts as
            // Stopped. INVISIBLE keeps the mark's space so titles stay aligned. Paused shows the
            // pause icon and any other state shows the play icon.
            PlaybackState state = playlist.isCurrentIndex(position) ? playlist.getPlaybackState() : PlaybackState.Stopped;
            indicator.setImageResource(state == PlaybackState.Paused ? android.R.drawable.ic_media_pause
                    : android.R.drawable.ic_media_play);
            indicator.setVisibility(state == PlaybackState.Stopped ? View.INVISIBLE : View.VISIBLE);
        }
        return row;
    }
}
