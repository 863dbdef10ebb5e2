package teldedor.burmeseradio;

/**
 * Gets a live stream's status page values for Podcast5219. A stream whose page could not be read
 * is remembered in lastBadHtml, so it is not asked again; the info is shown either way.
 */
final class StreamInfoCallback
   implements StreamMetadataListener
{
   final Podcast5219 podcast;
   final AudioItem audioItem;
   
   StreamInfoCallback(Podcast5219 podcast, AudioItem audioItem)
   {
      this.podcast = podcast;
      this.audioItem = audioItem;
   }
   
   @Override
   public final void onStreamMetadata(StreamMetadata m)
   {
      if (m == StreamMetadata.empty())
      {
         podcast.lastBadHtml = audioItem.getUri();
      }
      podcast.postTrackInfo(audioItem, m);
   }
}
