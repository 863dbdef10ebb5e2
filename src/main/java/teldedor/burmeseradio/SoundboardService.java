/*
 * An AudioService for soundboard clips: onStartCommand maps each soundboard action string to a
 * playback method of the base class, and the source-change, stop, reset, end and pause hooks do
 * nothing. Asking to play while a clip is playing rewinds it to zero before the base play runs.
 * Stream and file modes are fixed at 1 and 2, and START_NOT_STICKY keeps the system from
 * restarting the service after it is killed.
 */
package teldedor.burmeseradio;

import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.IBinder;

public class SoundboardService extends AudioService {
    @Override
    final void gainFocus() {
        // Focus is requested only when not already held, and focusState changes only if the helper
        // exists and grants the request; otherwise it keeps its previous value.
        if (focusState != FocusState.Focused) {
            if (audioFocusHelper != null && audioFocusHelper.requestFocus(3)) {
                focusState = FocusState.Focused;
            }
        }
    }

    @Override
    final void play(Intent intent) {
        // If already playing, then just reset to the beginning
        if (playbackState == PlaybackState.Playing && player != null) {
            // The seek is skipped when the player cannot perform SEEK_TO, but super.play runs
            // either way.
            if (player.canPerform(MediaCommand.SEEK_TO)) {
                player.seekTo(0);
            }
        }
        super.play(intent);
    }

    @Override
    protected final void onSourceChanged(String nextTrackSource) {
    }

    @Override
    protected final void onSourceChangedAt(String nextTrackSource, long position) {
    }

    @Override
    final protected void onPlaybackStopped() {
    }

    @Override
    final protected void onPlaybackReset() {
    }

    @Override
    final protected void onPlaybackEnded() {
    }

    @Override
    final protected void onPlaybackPaused() {
    }

    @Override
    final int getStreamMode() {
        return 1;
    }

    @Override
    final int getFileMode() {
        return 2;
    }

    /**
     * These action strings are the same ones tested in onStartCommand, so intents built from them
     * reach the matching handler.
     */
    @Override
    public final String getPlayAction() {
        return "teldedor.burmeseradio.soundboard.action.PLAY";
    }

    @Override
    public final String getPauseAction() {
        return "teldedor.burmeseradio.soundboard.action.PAUSE";
    }

    @Override
    public final String getStopAction() {
        return "teldedor.burmeseradio.soundboard.action.STOP";
    }

    @Override
    public final String getSkipAction() {
        return "teldedor.burmeseradio.soundboard.action.SKIP";
    }

    @Override
    public final String getRewindAction() {
        return "teldedor.burmeseradio.soundboard.action.REWIND";
    }

    /**
     * Each bind returns a new ServiceBinder wrapping this service.
     */
    @Override
    public IBinder onBind(Intent arg0) {
        return new ServiceBinder(this);
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Once the MediaPlayer reports it is prepared, the state is set to Playing and the
        // notification updated before playback actually starts.
        setState(PlaybackState.Playing);
        String msg = getTrackTitle() + " (" + this.getString(R.string.audio_notification_playing) + ")";
        updateNotification(msg);
        startPlayback();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            // A null intent or an unrecognized action falls through with no effect.
            if ("teldedor.burmeseradio.soundboard.action.PLAY".equals(action)) {
                play(intent);
            } else if ("teldedor.burmeseradio.soundboard.action.PAUSE".equals(action)) {
                pause(true);
            } else if ("teldedor.burmeseradio.soundboard.action.SKIP".equals(action)) {
                skip();
            } else if ("teldedor.burmeseradio.soundboard.action.STOP".equals(action)) {
                stop();
            } else if ("teldedor.burmeseradio.soundboard.action.REWIND".equals(action)) {
                rewind();
            } else if ("teldedor.burmeseradio.soundboard.action.URL".equals(action)) {
                playUrl(intent);
            } else if ("teldedor.burmeseradio.soundboard.action.PAUSE_IF_PLAYING".equals(action)) {
                pauseIfPlaying();
            } else if ("teldedor.burmeseradio.soundboard.action.PLAY_IF_PAUSED".equals(action)) {
                playIfPaused(intent);
            }
        }
        // if the audio service gets killed before it finishes
        // then don't automatically restart the service
        return Service.START_NOT_STICKY;
    }
}
