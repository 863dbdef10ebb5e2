package teldedor.burmeseradio;

/**
 * How a playlist is played; tracks are only started on request.
 */
public enum PlaylistMode {
    MANUAL
}
