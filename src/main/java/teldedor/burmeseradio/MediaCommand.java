package teldedor.burmeseradio;

/**
 * MediaPlayer calls whose allowed states StatefulMediaPlayer.canPerform checks.
 */
public enum MediaCommand {
    SET_DATA_SOURCE,
    PREPARE,
    START,
    PAUSE,
    STOP,
    SEEK_TO,
    GET_POSITION,
    GET_DURATION,
    RESET,
    RELEASE
}
