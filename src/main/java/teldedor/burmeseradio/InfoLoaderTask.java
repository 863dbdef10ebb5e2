package teldedor.burmeseradio;

/**
 * A running track-info load that a screen can cancel (AsyncTask.cancel fulfils it).
 */
interface InfoLoaderTask {
	boolean cancel(boolean mayInterruptIfRunning);
}
