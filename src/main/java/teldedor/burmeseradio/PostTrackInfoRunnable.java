package teldedor.burmeseradio;

/**
 * Posted by Podcast5219.postTrackInfo: fills the track info fields, closes the progress dialog (3)
 * and shows the track info dialog (2) from its top.
 */
final class PostTrackInfoRunnable
   implements Runnable
{
   final Podcast5219 podcast;
   final AudioItem audioItem;
   final StreamMetadata streamMeta;
   
   PostTrackInfoRunnable(Podcast5219 podcast, AudioItem audioItem, StreamMetadata streamMeta)
   {
      this.podcast = podcast;
      this.audioItem = audioItem;
      this.streamMeta = streamMeta;
   }
   
   @Override
   public final void run()
   {
      podcast.removeDialog(3);
      podcast.setTrackInfo(audioItem, streamMeta);
      podcast.trackInfoScrollY = 0;
      podcast.showingTrackInfo = true;
      podcast.showDialog(2);
   }
}
