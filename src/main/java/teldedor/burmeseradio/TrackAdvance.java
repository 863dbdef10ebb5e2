package teldedor.burmeseradio;

/**
 * Why the current track moves on. Every move (user or end of track) passes MANUAL.
 */
public enum TrackAdvance {
    MANUAL
}
