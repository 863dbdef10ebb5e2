package teldedor.burmeseradio;

/**
 * Order in which Playlist.advance picks the next track.
 */
public enum ShuffleMode {
    SEQUENTIAL, SHUFFLE
}
