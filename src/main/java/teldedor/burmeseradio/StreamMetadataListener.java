package teldedor.burmeseradio;

/**
 * Gets a live stream's metadata from MetadataTask, on the UI thread. m is never null: a failed
 * fetch gives StreamMetadata.empty().
 */
interface StreamMetadataListener {
	void onStreamMetadata(StreamMetadata m);
}
