package teldedor.burmeseradio;

/**
 * Gets a file's or asset's tags from FileInfoTask or AssetInfoTask, on the UI thread. Each value is
 * "" when the tag is missing or the audio could not be read, never null.
 */
interface TrackInfoListener {
	void onTrackInfo(String title, String album, String artist, String year);
}
