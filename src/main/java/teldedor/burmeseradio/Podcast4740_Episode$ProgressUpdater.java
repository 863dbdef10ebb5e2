package teldedor.burmeseradio;

/**
 * Timed seek bar update: refreshes the bar from the service, which posts this again a second
 * later while playing.
 */
public class Podcast4740_Episode$ProgressUpdater implements Runnable
{
    final Podcast4740_Episode episode;
    
    public 
    Podcast4740_Episode$ProgressUpdater(Podcast4740_Episode episode)
    {
        this.episode = episode;
    }

    @Override
    public void run()
    {
        episode.updateProgressUi();
    }
}
