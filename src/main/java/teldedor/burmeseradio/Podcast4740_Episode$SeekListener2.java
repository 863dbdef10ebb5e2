package teldedor.burmeseradio;

import android.widget.SeekBar;

/**
 * The episode's seek bar: dragging shows the time under the thumb, and letting go seeks the
 * service when it is on the shown episode. Otherwise the play paths start from the bar's position.
 */
public class Podcast4740_Episode$SeekListener2 implements SeekBar.OnSeekBarChangeListener
{
    final Podcast4740_Episode episode;
    
    public 
    Podcast4740_Episode$SeekListener2(Podcast4740_Episode episode)
    {
        this.episode = episode;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
    {
        if (fromUser)
        {
            episode.setCurrentTimeText(TimeFormatter.formatMillis(progress));
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar)
    {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar)
    {
        if (episode.isPlayingCurrentTrack())
        {
            episode.audioService.seekTo(seekBar.getProgress());
        }
    }
}
