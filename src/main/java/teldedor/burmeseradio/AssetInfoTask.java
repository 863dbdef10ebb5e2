package teldedor.burmeseradio;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Reads an asset's tags (title, album, artist, year) off the UI thread, closes the asset and hands
 * the tags to its listener; "" for each tag when the audio can't be read.
 */
class AssetInfoTask extends AsyncTask<AssetFileDescriptor, Void, String[]> implements InfoLoaderTask {
	private final TrackInfoListener listener;

	AssetInfoTask(TrackInfoListener listener) {
		this.listener = listener;
	}

	@Override
	protected String[] doInBackground(AssetFileDescriptor... afds) {
		AssetFileDescriptor afd = afds[0];
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
			return FileInfoTask.readTags(retriever);
		} catch (RuntimeException e) {
			return new String[] { "", "", "", "" };
		} finally {
			FileInfoTask.release(retriever);
			try {
				afd.close();
			} catch (IOException e) {
				// already closed
			}
		}
	}

	/** Not called once the task is cancelled. */
	@Override
	protected void onPostExecute(String[] tags) {
		listener.onTrackInfo(tags[0], tags[1], tags[2], tags[3]);
	}
}
