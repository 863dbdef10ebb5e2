package teldedor.burmeseradio;

/**
 * Posted 4500 ms after a DELETED broadcast: replaces the "deleted" notice with the episode's
 * status, which clears the line for a file no longer cached.
 */
public class Podcast4740_Episode$DeletedClearer implements Runnable
{
    final Podcast4740_Episode$AudioCacheServiceReceiver receiver;
    
    public 
    Podcast4740_Episode$DeletedClearer(Podcast4740_Episode$AudioCacheServiceReceiver receiver)
    {
        this.receiver = receiver;
    }

    @Override
    public void run()
    {
        receiver.episode.updateStatusFor(receiver.episode.getCurrentUri());
    }
}
