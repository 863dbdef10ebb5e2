package teldedor.burmeseradio;

import android.view.View;

/**
 * Play button: plays the shown episode in the play mode of the preferences, as the context menu's
 * Play does.
 */
public class Podcast4740_Episode$PlayClickListener2 implements View.OnClickListener
{
    final Podcast4740_Episode episode;
    
    public 
    Podcast4740_Episode$PlayClickListener2(Podcast4740_Episode episode)
    {
        this.episode = episode;
    }

    @Override
    public void onClick(View view)
    {
        episode.playTrack(episode.streamMode);
    }
}
