package teldedor.burmeseradio;

/**
 * Gets a file's or asset's tags: the info fields take the item's own title and description with
 * the tags, the pending lookup is cleared and the track info dialog (2) replaces the progress
 * dialog (3).
 */
public class Podcast5219$FileInfoCallback
   implements TrackInfoListener
{
   final Podcast5219 podcast;
   final AudioItem audioItem;
   
   public Podcast5219$FileInfoCallback(Podcast5219 podcast, AudioItem audioItem)
   {
      this.podcast = podcast;
      this.audioItem = audioItem;
   }
   
   @Override
   public void onTrackInfo(String title, String album, String artist, String year)
   {
      podcast.removeDialog(3);
      podcast.infoLoader = null;
      podcast.trackInfoItem = null;
      podcast.trackInfoTitle = audioItem.getTitle();
      podcast.trackInfoArtist = artist;
      podcast.trackInfoAlbum = album;
      podcast.trackInfoYear = year;
      podcast.trackInfoShoutcast = "";
      podcast.trackInfoDescription = audioItem.getDescription();
      podcast.trackInfoScrollY = 0;
      podcast.showingTrackInfo = true;
      podcast.showDialog(2);
   }
}
