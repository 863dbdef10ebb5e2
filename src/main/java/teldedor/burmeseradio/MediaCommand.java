package teldedor.burmeseradio;

/**
 * MediaPlayer calls whose allowed states StatefulMediaPlayer.canPerform checks.
 */
public enum MediaCommand {
    START,
    PAUSE,
    SEEK_TO,
    GET_POSITION,
    GET_DURATION,
    RESET
}
