package teldedor.burmeseradio;

/**
 * Tick of the episode's progress timer: shows the service's position as the current time while
 * it plays the shown episode.
 */
public class Podcast4740_Episode$ProgressTick implements Runnable
{
    final Podcast4740_Episode episode;
    
    public 
    Podcast4740_Episode$ProgressTick(Podcast4740_Episode episode)
    {
        this.episode = episode;
    }

    @Override
    public void run()
    {
        if (episode.isPlayingCurrentTrack() && episode.audioService.isPlaying())
        {
            episode.setCurrentTimeText(TimeFormatter.formatMillis(episode.audioService.getPosition()));
        }
    }
}
