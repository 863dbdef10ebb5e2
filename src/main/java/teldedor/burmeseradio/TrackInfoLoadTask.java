package teldedor.burmeseradio;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Started when Podcast5219's cache file is loaded: checks the list's downloaded items against the
 * disk, marks those whose file is gone as not cached, and redraws the list.
 */
final class TrackInfoLoadTask
   extends AsyncTask<Void, Void, List<String>>
{
   final Podcast5219 podcast;
   private final Playlist playlist;
   
   TrackInfoLoadTask(Podcast5219 podcast)
   {
      this.podcast = podcast;
      this.playlist = podcast.playlist;
   }
   
   @Override
   protected List<String> doInBackground(Void... params)
   {
      List<String> gone = new ArrayList<String>();
      AudioCacheService cache = podcast.audioCacheService;
      if (playlist != null && cache != null)
      {
         for (AudioItem item : playlist.getTracks())
         {
            String uri = item.getUri();
            if (cache.isCached(uri) && !podcast.isDownloaded(uri))
            {
               gone.add(uri);
            }
         }
      }
      return gone;
   }
   
   /** Not called once the task is cancelled (onStop). */
   @Override
   protected void onPostExecute(List<String> gone)
   {
      AudioCacheService cache = podcast.audioCacheService;
      if (cache != null)
      {
         for (String uri : gone)
         {
            cache.setCached(uri, false);
         }
      }
      BaseAdapter adapter = (BaseAdapter) podcast.getListAdapter();
      if (adapter != null)
      {
         adapter.notifyDataSetChanged();
      }
   }
}
