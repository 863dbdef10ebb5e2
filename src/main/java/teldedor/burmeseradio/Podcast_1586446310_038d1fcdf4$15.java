/*
 * Load listener tied to one AudioItem of Podcast_1586446310_038d1fcdf4: a loaded track is handed
 * to the activity through access$2700 together with the item, and a load status of -3 or -1
 * records the path in the activity's failedPath, while any other status is ignored.
 */
package teldedor.burmeseradio;

final class Podcast_1586446310_038d1fcdf4$15 implements TrackLoader.LoadListener {
	
	final Podcast_1586446310_038d1fcdf4 this$0;
	private final AudioItem item;
	
	Podcast_1586446310_038d1fcdf4$15(final Podcast_1586446310_038d1fcdf4 activity, final AudioItem itm) {
		this.this$0 = activity;
		this.item = itm;
	}
	
	@Override
	public final void onTrackLoaded(final Track track) {
		Podcast_1586446310_038d1fcdf4.access$2700(this.this$0, this.item, track);
	}

	@Override
	public final void onLoadStatus(final String path, final int status) {
		if (status == -3 || status == -1) {
			this.this$0.failedPath = path;
		}
	}
}
