package teldedor.burmeseradio;

/**
 * Repeat setting of a playlist. The name goes to preferences, so the constants must not be renamed.
 */
public enum RepeatMode {
    OFF, ONE_TRACK, ALL_TRACKS
}
