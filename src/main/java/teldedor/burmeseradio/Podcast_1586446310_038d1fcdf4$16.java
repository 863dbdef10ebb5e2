/*
 * Info callback tied to one AudioItem: when track info arrives it removes dialog 3, fills the
 * activity's info fields from the item's title and path and from the info's artist, album and year
 * (empty strings when info is null, and an empty comment either way), sets infoDialogRequested and
 * shows dialog 2.
 */
package teldedor.burmeseradio;

final class Podcast_1586446310_038d1fcdf4$16 implements InfoCallback {
	
	final Podcast_1586446310_038d1fcdf4 this$0;
	private final AudioItem item;
	
	Podcast_1586446310_038d1fcdf4$16(final Podcast_1586446310_038d1fcdf4 activity, final AudioItem itm) {
		this.this$0 = activity;
		this.item = itm;
	}
	
	@Override
	public final void onInfoLoaded(final TrackInfo info) {
		this.this$0.removeDialog(3);
		Podcast_1586446310_038d1fcdf4.access$4700(this.this$0);
		this.this$0.infoTitle = this.item.title;
		if (info != null) {
			this.this$0.infoArtist = info.artist;
			this.this$0.infoAlbum = info.album;
			this.this$0.infoYear = info.year;
		} else {
			this.this$0.infoArtist = "";
			this.this$0.infoAlbum = "";
			this.this$0.infoYear = "";
		}
		this.this$0.infoComment = "";
		this.this$0.infoPath = this.item.path;
		Podcast_1586446310_038d1fcdf4.access$4500(this.this$0);
		this.this$0.infoDialogRequested = true;
		Podcast_1586446310_038d1fcdf4.access$4900(this.this$0);
		this.this$0.showDialog(2);
	}
}
