package teldedor.burmeseradio;

import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.AsyncTask;

import java.util.HashMap;

/**
 * Reads a file's or remote episode's tags (title, album, artist, year) off the UI thread and hands
 * them to its listener; "" for each tag when the audio can't be read.
 */
class FileInfoTask extends AsyncTask<String, Void, String[]> implements InfoLoaderTask {
	private final TrackInfoListener listener;

	FileInfoTask(TrackInfoListener listener) {
		this.listener = listener;
	}

	/** uri is a path, a file:// uri or an http(s) url. */
	@Override
	protected String[] doInBackground(String... uris) {
		String uri = uris[0];
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			if (uri.startsWith("http://") || uri.startsWith("https://")) {
				retriever.setDataSource(uri, new HashMap<String, String>());
			} else if (uri.startsWith("file:")) {
				retriever.setDataSource(Uri.parse(uri).getPath());
			} else {
				retriever.setDataSource(uri);
			}
			return readTags(retriever);
		} catch (RuntimeException e) {
			// the retriever throws IllegalArgumentException/RuntimeException for unreadable audio
			return new String[] { "", "", "", "" };
		} finally {
			release(retriever);
		}
	}

	/** Not called once the task is cancelled. */
	@Override
	protected void onPostExecute(String[] tags) {
		listener.onTrackInfo(tags[0], tags[1], tags[2], tags[3]);
	}

	/** Title, album, artist and year of the retriever's source, "" for a missing tag. */
	static String[] readTags(MediaMetadataRetriever retriever) {
		int[] keys = { MediaMetadataRetriever.METADATA_KEY_TITLE, MediaMetadataRetriever.METADATA_KEY_ALBUM,
				MediaMetadataRetriever.METADATA_KEY_ARTIST, MediaMetadataRetriever.METADATA_KEY_YEAR };
		String[] tags = new String[keys.length];
		for (int i = 0; i < keys.length; i++) {
			String value = retriever.extractMetadata(keys[i]);
			tags[i] = value != null ? value : "";
		}
		return tags;
	}

	static void release(MediaMetadataRetriever retriever) {
		try {
			retriever.release();
		} catch (Exception e) {
			// release may throw IOException on newer platforms; nothing is left to free
		}
	}
}
