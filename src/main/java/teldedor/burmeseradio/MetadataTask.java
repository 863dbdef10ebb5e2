package teldedor.burmeseradio;

import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Fetches a live stream's status page (7.html on the stream's host) off the UI thread and hands the
 * parsed StreamMetadata, or StreamMetadata.empty() on any failure, to its listener.
 */
class MetadataTask extends AsyncTask<String, Void, StreamMetadata> implements InfoLoaderTask {
	private static final int TIMEOUT_MS = 10000;
	private static final int MAX_BYTES = 8192;

	private final StreamMetadataListener listener;

	MetadataTask(StreamMetadataListener listener) {
		this.listener = listener;
	}

	@Override
	protected StreamMetadata doInBackground(String... uris) {
		return fetch(uris[0]);
	}

	/** Not called once the task is cancelled. */
	@Override
	protected void onPostExecute(StreamMetadata result) {
		listener.onStreamMetadata(result);
	}

	/**
	 * The status page of a stream: same scheme, host and port, path "/7.html"
	 * ("http://h:8000/;stream.mp3" gives "http://h:8000/7.html"). Null for anything but http(s).
	 */
	static String statusUrl(String streamUri) {
		try {
			URL url = new URL(streamUri);
			String scheme = url.getProtocol();
			if (!"http".equals(scheme) && !"https".equals(scheme)) {
				return null;
			}
			return new URL(scheme, url.getHost(), url.getPort(), "/7.html").toString();
		} catch (MalformedURLException e) {
			return null;
		}
	}

	/** Blocking fetch and parse; never throws, empty() when anything fails. */
	static StreamMetadata fetch(String streamUri) {
		String page = statusUrl(streamUri);
		if (page == null) {
			return StreamMetadata.empty();
		}
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(page).openConnection();
			conn.setConnectTimeout(TIMEOUT_MS);
			conn.setReadTimeout(TIMEOUT_MS);
			// v1 servers send the audio itself, not the page, to agents other than browsers
			conn.setRequestProperty("User-Agent", "Mozilla/5.0");
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return StreamMetadata.empty();
			}
			// at most 8 KB: a server that is not SHOUTcast may answer with endless audio
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buf = new byte[1024];
			int n;
			while (body.size() < MAX_BYTES && (n = in.read(buf, 0, Math.min(buf.length, MAX_BYTES - body.size()))) > 0) {
				body.write(buf, 0, n);
			}
			in.close();
			StreamMetadata m = StreamMetadata.parse(body.toString("UTF-8"));
			return m != null ? m : StreamMetadata.empty();
		} catch (IOException e) {
			return StreamMetadata.empty();
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}
}
