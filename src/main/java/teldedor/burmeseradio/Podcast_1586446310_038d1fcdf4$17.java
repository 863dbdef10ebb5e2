/*
 * Runnable tied to one AudioItem that removes dialog 3 and shows dialog 2 with only the item's
 * title and path, blanking artist, album, year and comment; unlike the info callback, it calls
 * access$4900 before the fields and infoDialogRequested are set.
 */
package teldedor.burmeseradio;

final class Podcast_1586446310_038d1fcdf4$17 implements Runnable {
	
	final Podcast_1586446310_038d1fcdf4 this$0;
	private final AudioItem item;
	
	Podcast_1586446310_038d1fcdf4$17(final Podcast_1586446310_038d1fcdf4 activity, final AudioItem itm) {
		this.this$0 = activity;
		this.item = itm;
	}
	
	@Override
	public final void run() {
		this.this$0.removeDialog(3);
		Podcast_1586446310_038d1fcdf4.access$4700(this.this$0);
		Podcast_1586446310_038d1fcdf4.access$4900(this.this$0);
		this.this$0.infoTitle = this.item.title;
		this.this$0.infoArtist = "";
		this.this$0.infoAlbum = "";
		this.this$0.infoYear = "";
		this.this$0.infoComment = "";
		this.this$0.infoPath = this.item.path;
		Podcast_1586446310_038d1fcdf4.access$4500(this.this$0);
		this.this$0.infoDialogRequested = true;
		this.this$0.showDialog(2);
	}
}
