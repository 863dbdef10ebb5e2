package teldedor.burmeseradio;

import android.widget.TextView;

/**
 * Tick of the list's position timer: moves the seek bar and the current time text to the
 * service's position while it plays this list, as a POSITION_CHANGED broadcast does.
 */
final class ClickHandler implements Runnable {
    final Podcast15827 podcast;

    ClickHandler(Podcast15827 podcast) {
        this.podcast = podcast;
    }

    @Override
    public final void run() {
        if (this.podcast.seekBar != null && this.podcast.isPlayingThisPlaylist()) {
            int position = this.podcast.audioService.getPosition();
            this.podcast.seekBar.setProgress(position);
            if (this.podcast.timeCurrentView == null) {
                this.podcast.timeCurrentView = (TextView) this.podcast.findViewById(R.id.time_current);
            }
            if (this.podcast.timeCurrentView != null) {
                this.podcast.timeCurrentView.setText(TimeFormatter.formatMillis(position));
            }
        }
    }
}
