package teldedor.burmeseradio;

/**
 * How a remote episode is played: streamed at once, or downloaded to the cache first.
 */
public enum PlayMode {
    STREAM, DOWNLOAD
}
