package teldedor.burmeseradio;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Started when the Podcast4740 cache file is loaded: checks the list's downloaded items against
 * the disk, marks those whose file is gone as not cached, and redraws the list.
 */
final class PlaylistLoadTask extends AsyncTask<Void, Void, List<String>> {
    final Podcast4740 podcast;
    private final Playlist playlist;

    PlaylistLoadTask(Podcast4740 podcast) {
        this.podcast = podcast;
        this.playlist = podcast.playlist;
    }

    @Override
    protected List<String> doInBackground(Void... params) {
        List<String> gone = new ArrayList<String>();
        AudioCacheService cache = this.podcast.audioCacheService;
        if (this.playlist != null && cache != null) {
            for (AudioItem item : this.playlist.getTracks()) {
                String uri = item.getUri();
                if (cache.isCached(uri) && !Podcast4740.isDownloaded(this.podcast, uri)) {
                    gone.add(uri);
                }
            }
        }
        return gone;
    }

    /** Not called once the task is cancelled (onStop). */
    @Override
    protected void onPostExecute(List<String> gone) {
        AudioCacheService cache = this.podcast.audioCacheService;
        if (cache != null) {
            for (String uri : gone) {
                cache.setCached(uri, false);
            }
        }
        BaseAdapter adapter = (BaseAdapter) this.podcast.getListAdapter();
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }
}
