package teldedor.burmeseradio;

/**
 * State of the player as AudioService broadcasts it (by name) and a playlist mirrors it for its rows.
 */
public enum PlaybackState {
    Stopped, Preparing, Playing, Paused
}
