package teldedor.burmeseradio;

import android.content.Context;
import android.media.AudioManager;

/**
 * Asks for and gives up audio focus for AudioService, and applies focus changes to it: a loss
 * pauses, a transient loss pauses until focus comes back, and a duckable loss lowers the volume.
 */
final class AudioFocusHelper implements AudioManager.OnAudioFocusChangeListener {
    static final float DUCK_VOLUME = 0.1f;

    private final AudioManager audioManager;
    private final AudioService service;
    // set when a transient loss paused playback, so the next gain resumes it
    private boolean resumeOnGain;

    AudioFocusHelper(Context context, AudioService service) {
        this.audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        this.service = service;
    }

    /**
     * @param durationHint one of the AudioManager.AUDIOFOCUS_GAIN values
     * @return true when the focus was granted
     */
    boolean requestFocus(int durationHint) {
        return audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, durationHint)
                == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    boolean abandonFocus() {
        resumeOnGain = false;
        return audioManager.abandonAudioFocus(this) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
            service.focusState = FocusState.Focused;
            service.setVolume(1.0f);
            if (resumeOnGain && service.isPaused()) {
                service.resume(-1);
            }
            resumeOnGain = false;
        } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK) {
            service.focusState = FocusState.NoFocusCanDuck;
            service.setVolume(DUCK_VOLUME);
        } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
            service.focusState = FocusState.NoFocusNoDuck;
            resumeOnGain = service.isPlaying();
            service.pause(false);
        } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
            service.focusState = FocusState.NoFocusNoDuck;
            service.pause(true);
        }
    }
}
