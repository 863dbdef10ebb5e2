package teldedor.burmeseradio;

import android.media.AudioManager;
import android.media.MediaPlayer;

import java.io.FileDescriptor;
import java.io.IOException;

/**
 * Wraps one MediaPlayer and tracks its framework state, so callers can ask whether a call is
 * allowed before making it. Each callback updates the state, then hands the raw player on to the
 * service.
 */
final class StatefulMediaPlayer implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    enum State { Idle, Initialized, Preparing, Prepared, Started, Paused, PlaybackCompleted, Error, End }

    private final MediaPlayer mediaPlayer;
    private final AudioService service;
    private State state;

    StatefulMediaPlayer(AudioService service) {
        this.service = service;
        this.mediaPlayer = new MediaPlayer();
        this.mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        this.mediaPlayer.setOnPreparedListener(this);
        this.mediaPlayer.setOnCompletionListener(this);
        this.mediaPlayer.setOnErrorListener(this);
        this.state = State.Idle;
    }

    /**
     * The valid states of the framework's MediaPlayer table.
     */
    boolean canPerform(MediaCommand command) {
        switch (command) {
        case START:
        case SEEK_TO:
            return state == State.Prepared || state == State.Started || state == State.Paused
                    || state == State.PlaybackCompleted;
        case PAUSE:
            return state == State.Started || state == State.Paused;
        case GET_DURATION:
            return state == State.Prepared || state == State.Started || state == State.Paused
                    || state == State.PlaybackCompleted;
        case GET_POSITION:
            return state != State.Error && state != State.End;
        case RESET:
            return state != State.End;
        default:
            return true;
        }
    }

    void setDataSource(String path) throws IOException {
        mediaPlayer.setDataSource(path);
        state = State.Initialized;
    }

    void setDataSource(FileDescriptor fd, long offset, long length) throws IOException {
        mediaPlayer.setDataSource(fd, offset, length);
        state = State.Initialized;
    }

    void prepareAsync() {
        mediaPlayer.prepareAsync();
        state = State.Preparing;
    }

    void start() {
        mediaPlayer.start();
        state = State.Started;
    }

    void pause() {
        mediaPlayer.pause();
        state = State.Paused;
    }

    void reset() {
        mediaPlayer.reset();
        state = State.Idle;
    }

    void release() {
        mediaPlayer.release();
        state = State.End;
    }

    void seekTo(int ms) {
        mediaPlayer.seekTo(ms);
    }

    int getCurrentPosition() {
        return mediaPlayer.getCurrentPosition();
    }

    int getDuration() {
        return mediaPlayer.getDuration();
    }

    void setVolume(float left, float right) {
        mediaPlayer.setVolume(left, right);
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        state = State.Prepared;
        service.onPrepared(mp);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        state = State.PlaybackCompleted;
        service.onCompletion(mp);
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        state = State.Error;
        return service.onError(mp, what, extra);
    }
}
