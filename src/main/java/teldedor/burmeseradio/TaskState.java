package teldedor.burmeseradio;

/**
 * Life of a PlaylistCache or PlaylistBuilder run. CANCELLED may be set from another thread.
 */
public enum TaskState {
    PENDING, RUNNING, FINISHED, FAILED, CANCELLED
}
