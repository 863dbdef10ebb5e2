package teldedor.burmeseradio;

/**
 * Audio focus held by AudioService. It starts at NoFocusNoDuck; AudioFocusHelper moves it.
 */
public enum FocusState {
    NoFocusNoDuck,
    NoFocusCanDuck,
    Focused
}
