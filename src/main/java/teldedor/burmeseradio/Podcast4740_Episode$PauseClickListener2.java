package teldedor.burmeseradio;

import android.view.View;

/**
 * Pause button: pauses the service when it plays the shown episode.
 */
public class Podcast4740_Episode$PauseClickListener2 implements View.OnClickListener
{
    final Podcast4740_Episode episode;
    
    public 
    Podcast4740_Episode$PauseClickListener2(Podcast4740_Episode episode)
    {
        this.episode = episode;
    }

    @Override
    public void onClick(View view)
    {
        episode.pausePlayback();
    }
}
