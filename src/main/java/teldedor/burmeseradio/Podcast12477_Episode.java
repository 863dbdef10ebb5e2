/*
 * Shows one episode from a podcast playlist and controls its playback and download through two
 * bound services: an audio player and an audio cache. The playlist and the currentTrack index
 * select the item. showTrack fills the text views, then derives the status line, seek bar and
 * menus from the cache status and the player state. onStart loads the playlist, binds both
 * services and registers three broadcast receivers that call back into the package-visible fields
 * and helpers here. onStop saves the cache, unbinds, unregisters and drops cached views, so every
 * service reference can be null at any point. Playback sends PLAY intents carrying player type 2,
 * the track index and the seek position, and download, delete and save fall back to explicit
 * cache-service intents when the cache is not bound.
 */
package teldedor.burmeseradio;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.widget.ShareActionProvider;

import java.util.Date;

/**
 * Show an episode of a podcast.
 */
public class Podcast12477_Episode extends SherlockActivity {
	/**
	 * The file name the cache is saved under in onStop; the cache receiver's LOADED branch
	 * compares against the same literal.
	 */
	private static final String CACHE_FILENAME = "Podcast12477_cache.dat";

	/**
	 * The bound cache service, or null when not bound; it is cleared in onStop and null-checked
	 * before each use.
	 */
	AudioCacheService cacheService;
	boolean cacheBound;
	boolean cacheServiceBound;
	/**
	 * Set when bindService is called and cleared in onStop, so a second onStart before the
	 * connection arrives does not bind again.
	 */
	private boolean cacheServiceBinding;

	/**
	 * The bound player service, or null; every use is guarded, because the connection arrives
	 * asynchronously after onStart.
	 */
	AudioService audioService;
	boolean serviceBound;
	private boolean serviceBinding;

	Playlist playlist;
	/**
	 * Resolved in onCreate from the podcast's class name; a negative result makes the action bar
	 * fall back to the app name.
	 */
	int playlistId = -1;

	/**
	 * -1 means no track is shown; the value is saved and restored under the "Track" key.
	 */
	int currentTrack = -1;

	/**
	 * Stays false in this class, so onCreateOptionsMenu removes the share item instead of building
	 * a share intent.
	 */
	private boolean showShare = false;

	/**
	 * Reloaded from the preferences in each onStart; the context menu's play entry uses it, while
	 * the stream entry always passes STREAM.
	 */
	PlayMode playMode = PlayMode.STREAM;
	/**
	 * Gates the download entries in the context menu and the download, cancel and delete items in
	 * onPrepareOptionsMenu.
	 */
	private static boolean canDownload = true;

	private static ThemeHelper themeHelper = new ThemeHelper();

	// "handler" for this Activity's UI thread
	final Handler handler = new Handler();

	private Podcast12477_Episode$PlayClickListener playClickListener = new Podcast12477_Episode$PlayClickListener(this);
	private Podcast12477_Episode$PauseClickListener pauseClickListener = new Podcast12477_Episode$PauseClickListener(this);

	private ServiceConnection audioConnection = new Podcast12477_Episode$AudioServiceConnection(
			this);

	private ServiceConnection cacheConnection = new Podcast12477_Episode$CacheServiceConnection(
			this);

	private Podcast12477_Episode$AudioServiceReceiver audioServiceReceiver;
	private Podcast12477_Episode$FileDownloaderReceiver fileDownloaderReceiver;
	private Podcast12477_Episode$AudioCacheServiceReceiver cacheReceiver;

	/**
	 * The callback runs while the timer is started; the state handling here and in the audio
	 * receiver starts it for playing, stopped and preparing states and stops it for paused.
	 */
	private PositionTimer positionTimer = new PositionTimer(
			new Podcast12477_Episode$PositionTimerCallback(this));

	SeekBar seekBar;

	TextView currentTimeText;
	private TextView totalTimeText;
	private TextView statusText;

	private ImageView backgroundImage;

	ProgressBar downloadProgress;

	private ImageButton playButton;
	private ImageButton pauseButton;
	private View buttonsView;

	/**
	 * Posted on the seek bar one second after a sync while the player is playing.
	 */
	Runnable positionUpdater = new Podcast12477_Episode$PositionUpdater(this);

	private MenuItem downloadItem;
	private MenuItem gotoCurrentItem;
	private MenuItem deleteItem;
	private MenuItem cancelDownloadItem;

	/**
	 * Lazy lookup; onStop clears the field, so the view is fetched again after a restart.
	 */
	final SeekBar getSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		return seekBar;
	}

	/**
	 * Asks the cache for the item's status and uses the default only when the cache reports NONE
	 * or is not bound. For example, a DOWNLOADED item keeps that label while playing, while an
	 * uncached one shows PLAYING.
	 */
	final CacheStatus resolveStatus(String uri, CacheStatus defaultStatus) {
		CacheStatus status = CacheStatus.NONE;
		if (cacheService != null) {
			status = cacheService.getStatus(uri);
		}

		if (status == CacheStatus.NONE) {
			status = defaultStatus;
		}
		return status;
	}

	/**
	 * Does nothing when there is no playlist or getItem returns null for track, so an index
	 * without an item leaves the current track and views as they were.
	 */
	void showTrack(int track) {
		if (playlist != null) {
			AudioItem item = playlist.getItem(track);
			if (item != null) {
				// currentTrack must change before the later helpers run, because getCurrentUri,
				// updateOptionsMenu and the status logic all read it.
				currentTrack = track;

				String title = item.getTitle();

				String date = "";
				String description = item.getDescription();
				if (item.getPubDate() != null && item.getPubDate().length() > 0) {
					Date d = DateParser.parse(item.getPubDate());
					Date now = new Date();

					// A date the parser cannot read is shown as the raw string; a parsed date
					// becomes a relative span from now, rounded to minutes, with abbreviated units
					// and months.
					if (d != null) {
						date = DateUtils.getRelativeTimeSpanString(
								d.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS,
								DateUtils.FORMAT_ABBREV_RELATIVE
										| DateUtils.FORMAT_ABBREV_MONTH).toString();
					} else {
						date = item.getPubDate();
					}
				}

				TextView text = (TextView) findViewById(R.id.title_text);
				if (text != null) {
					text.setText(title);
				}

				text = (TextView) findViewById(R.id.track_text);
				// The position is shown one-based: index 0 in a 12-item playlist passes 1 and 12
				// to the x_of_y string.
				if (currentTrack != -1 && playlist != null) {
					String trackText = getString(R.string.x_of_y,
							currentTrack + 1, playlist.size());

					if (text != null) {
						text.setText(trackText);
						text.setVisibility(View.VISIBLE);
					}
				} else {
					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}

				text = (TextView) findViewById(R.id.date_text);
				if (date != null && date.length() > 0) {
					if (text != null) {
						text.setText(date);
						text.setVisibility(View.VISIBLE);
					}
				} else {
					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}

				text = (TextView) findViewById(R.id.description_text);
				if (text != null) {
					if (description != null) {
						text.setText(description);
					} else {
						text.setText(getString(R.string.no_description));
					}
				}

				TextView heading = (TextView) findViewById(R.id.artist_heading);
				View line = findViewById(R.id.artist_line);
				text = (TextView) findViewById(R.id.artist_text);
				String artists = "";
				if (artists.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (text != null) {
						text.setText(artists);
						text.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}

				// This first sets the status from the cache; the player-state branch below may
				// overwrite it.
				updateStatus(item.getUri());

				// update duration
				if (item.getDuration() > 0) {
					setTotalTimeText(TimeFormatter.formatSeconds(item.getDuration()));
					if (getSeekBar() != null) {
						seekBar.setMax(item.getDuration() * 1000); // set as milliseconds
					}
				}
				// Restores the saved position of this item, or resets the bar to 0 when none is
				// saved.
				updateProgress(item.getUri());

				updateGotoItem();

				updateOptionsMenu();

				// check if we're playing this track
				if (audioService != null) {
					// This block repeats the audio receiver's state handling, so a track shown
					// while the player runs gets the same buttons, timer and status.
					updateButtons(audioService.isPlaying());

					PlaybackState state = audioService.getState();
					if (state == PlaybackState.Playing) {
						syncPlayerUi();
						startPositionTimer();
						showStatus(resolveStatus(getCurrentUri(),
								CacheStatus.PLAYING));
					} else if (state == PlaybackState.Paused) {
						stopPositionTimer();
						showStatus(CacheStatus.PAUSED);
					} else if (state == PlaybackState.Stopped) {
						resetSeekBar();

						startPositionTimer();

						showStatus(resolveStatus(getCurrentUri(),
								CacheStatus.STOPPED));
					} else if (state == PlaybackState.Preparing) {
						startPositionTimer();

						if (playlist != null) {
							AudioItem playItem = playlist.getItem(currentTrack);
							if (playItem != null) {
								if (playItem.isDownloadable()) {
									if (cacheService == null
											|| !cacheService.isCached(playItem
													.getUri())) {
										// not cached
										setStatusMessage(getString(R.string.buffering));
									}
								}
							}
						}
					}
				}

				// The event category includes the podcast title looked up by playlistId, and the
				// episode title is the label.
				Analytics.trackEvent("Podcast ("
						+ ActionBarHelper.getPodcastTitle(this, playlistId) + ")", "Show Track",
						title);
			}
		}
	}

	/**
	 * Starts the Audio Service and plays the specified item in the playlist.
	 *
	 * @param startIntent an intent to start the audio service with.
	 */
	void startAudioService(Intent startIntent) {
		// connect to AudioService
		startService(startIntent);
		// startService comes before bindService, so the service stays started after onStop
		// unbinds. When already bound, only the UI is resynced.
		if (!serviceBound) {
			serviceBinding = true;
			bindService(startIntent, audioConnection,
					Context.BIND_AUTO_CREATE);
		} else {
			syncPlayerUi();
		}
	}

	private static void addMenuItem(ContextMenu menu, int id, int title) {
		// An entry is added only if its id is not already in the menu, so no entry appears twice.
		if (menu.findItem(id) == null)
			menu.add(0, id, 0, title);
	}

	void showStatus(CacheStatus status) {
		if (statusText == null) {
			statusText = (TextView) findViewById(R.id.status_text);
		}

		if (statusText != null) {
			// STOPPED and READY clear the status line; every other status shows its label.
			if (status == CacheStatus.STOPPED
					|| status == CacheStatus.READY) {
				statusText.setText("");
			} else {
				statusText.setText(status.getLabel(this));
			}
		}

	}

	/**
	 * Does nothing unless currentTrack is a valid index. Local files and live streams play at
	 * once. A downloadable item plays at once when cached, streams in STREAM mode, or otherwise
	 * starts a download with autoplay. Items that are unavailable, or neither local, live nor
	 * downloadable, do nothing.
	 */
	void playWithMode(PlayMode playMode) {
		// prep the service
		if (playlist != null && playlist.isValidIndex(currentTrack)) {  // we have a valid track
			// set the options for the service
			if (audioService != null) {
				// The bound player gets this playlist before the PLAY intent arrives, so the
				// TRACK_INDEX extra refers to it.
				audioService.setPlaylist(playlist);
				audioService.refresh();
				audioService.setActive(true);
			}

			AudioItem item = playlist.getItem(currentTrack);
			if (item != null) {
				if (item.isLocal()
						|| item.getTrackType().isLiveStream()) {
					Intent audioIntent = new Intent(
							"teldedor.burmeseradio.audio.action.PLAY", null,
							getApplicationContext(), AudioService.class);

					audioIntent.putExtra(
							"teldedor.burmeseradio.extra.TRACK_INDEX", currentTrack);
					audioIntent.putExtra(
							"teldedor.burmeseradio.extra.PLAYER_TYPE",
							2);

					// add the seek position if we have one
					int seekPos = getSeekPosition();

					audioIntent.putExtra("teldedor.burmeseradio.extra.SEEK_TO", seekPos);
					if (cacheService != null) {
						cacheService.setProgress(item.getUri(), seekPos);
					}

					showStatus(CacheStatus.PLAYING);

					startAudioService(audioIntent);
				} else if (!item.isUnavailable()) {
					// if it can be cached then check it out
					if (item.isDownloadable()) {
						// stream or cache it
						if (cacheService != null) {
							// if already cached, play it now
							if (cacheService.isCached(item.getUri())) {
								Intent intent = new Intent(
										"teldedor.burmeseradio.audio.action.PLAY", null,
										getApplicationContext(), AudioService.class);

								intent.putExtra(
										"teldedor.burmeseradio.extra.TRACK_INDEX",
										currentTrack);
								intent.putExtra(
										"teldedor.burmeseradio.extra.PLAYER_TYPE",
										2);

								// add the seek position if we have one
								int seekPos = getSeekPosition();

								intent.putExtra("teldedor.burmeseradio.extra.SEEK_TO",
										seekPos);
								cacheService.setProgress(item.getUri(), seekPos);

								// if we're streaming, then we're streaming
								if (audioService != null
										&& isPlayingUri(audioService.getCurrentItem()
										.getUri())) {
									if (audioService.isStreaming()) {
										showStatus(CacheStatus.STREAMING);
									} else {
										showStatus(CacheStatus.PLAYING);
									}
								} else {
									// not playing & we're cached
									showStatus(CacheStatus.PLAYING);
								}

								startAudioService(intent);
							} else {
								// An uncached item streams over the network right away in STREAM
								// mode; any other mode downloads it first.
								if (playMode == PlayMode.STREAM) {
									Intent intent = new Intent(
											"teldedor.burmeseradio.audio.action.PLAY", null,
											getApplicationContext(), AudioService.class);

									intent.putExtra(
											"teldedor.burmeseradio.extra.TRACK_INDEX",
											currentTrack);
									intent.putExtra(
											"teldedor.burmeseradio.extra.PLAYER_TYPE",
											2);

									// add the seek position if we have one
									int seekPos = getSeekPosition();

									intent.putExtra(
											"teldedor.burmeseradio.extra.SEEK_TO", seekPos);
									cacheService.setProgress(item.getUri(), seekPos);

									if (audioService != null
											&& isPlayingUri(audioService.getCurrentItem()
											.getUri())) {
										if (audioService.isPlayingLocalFile()) {
											showStatus(CacheStatus.PLAYING);
										} else {
											showStatus(CacheStatus.STREAMING);
										}
									} else {
										showStatus(CacheStatus.STREAMING);
									}

									startAudioService(intent);
								} else {
									// not only play, see if we can download
									if (isDownloadable(item.getUri())) {
										String uri = item.getUri();
										if (uri != null && uri.length() > 0) {

											if (StorageChecker.isExternalStorageAvailable()) {
												cacheService.setProgress(item.getUri(),
														getSeekPosition());

												// The third argument matches the AUTOPLAY value of
												// the equivalent intents in onContextItemSelected,
												// true for download and play; a false return shows
												// an error toast.
												if (!cacheService.download(uri,
														false, true)) {
													Toast.makeText(
															Podcast12477_Episode.this,
															R.string.error_unable_to_start_download,
															Toast.LENGTH_LONG)
															.show();
												}
											} else {
												Toast.makeText(
														Podcast12477_Episode.this,
														R.string.error_external_storage_not_available,
														Toast.LENGTH_LONG).show();
											}
										}
									}
								}
							}
						} else {
							// Without a bound cache service, a downloadable item can neither play
							// nor download, so only a toast is shown.
							Toast.makeText(Podcast12477_Episode.this,
									R.string.error_unable_to_access_cache,
									Toast.LENGTH_LONG).show();
						}
					}
				}
			}
		}
	}

	/**
	 * Shows exactly one of the play and pause buttons, and points the click of the whole buttons
	 * area at the matching listener, so tapping that area pauses while playing and plays
	 * otherwise.
	 */
	void updateButtons(boolean playing) {
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (buttonsView == null) {
			buttonsView = findViewById(R.id.buttons);
		}
		if (buttonsView != null) {
			buttonsView.setOnClickListener(playing ? pauseClickListener
					: playClickListener);
		}
		if (playButton != null) {
			playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
		}
		if (pauseButton != null) {
			pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * True only with a bound cache service and a status other than QUEUED, DOWNLOADING, DOWNLOADED
	 * or PLAYING; for example, CANCELLED or ERROR allow a new attempt.
	 */
	private boolean isDownloadable(String uri) {
		boolean canDownload = false;

		if (cacheService != null) {
			CacheStatus status = cacheService.getStatus(uri);
			canDownload = status != CacheStatus.QUEUED
					&& status != CacheStatus.DOWNLOADING
					&& status != CacheStatus.DOWNLOADED
					&& status != CacheStatus.PLAYING;
		}

		return canDownload;
	}

	/**
	 * This compares playlists only; isCurrentPlaying adds the track-index check.
	 */
	private boolean isServicePlayingCurrent() {
		return audioService != null
				&& playlist != null
				&& playlist.isSamePlaylist(audioService.getPlaylist());
	}

	private boolean isQueuedOrDownloading(String uri) {
		boolean isQueuedOrDownloading = false;

		if (cacheService != null) {
			CacheStatus status = cacheService.getStatus(uri);
			isQueuedOrDownloading = status == CacheStatus.QUEUED
					|| status == CacheStatus.DOWNLOADING;
		}

		return isQueuedOrDownloading;
	}

	/**
	 * True when the player holds this playlist and its track index equals the shown track, whether
	 * it is playing, paused or stopped.
	 */
	boolean isCurrentPlaying() {
		if (audioService != null && playlist != null
				&& playlist.isSamePlaylist(audioService.getPlaylist())) {
			return audioService.getTrackIndex() == currentTrack;
		}
		return false;
	}

	final boolean isPlayingUri(String uri) {
		return uri != null && uri.length() > 0 && uri.equals(getCurrentUri());
	}

	/**
	 * Pauses only when the player's track is the shown one; the PAUSED status goes to the cache
	 * before the PAUSE intent is sent.
	 */
	final void pausePlayback() {
		if (audioService != null && playlist != null) {

			if (playlist.isSamePlaylist(audioService.getPlaylist())
					&& audioService.getTrackIndex() == currentTrack) {
				// we're playing
				if (cacheService != null) {
					cacheService.setStatus(getCurrentUri(),
							CacheStatus.PAUSED);
				}
				startService(new Intent(
						"teldedor.burmeseradio.audio.action.PAUSE", null,
						getApplicationContext(), AudioService.class));
			}
		}
	}

	final void setStatusMessage(String message) {
		if (statusText == null) {
			statusText = (TextView) findViewById(R.id.status_text);
		}

		if (statusText != null) {
			statusText.setText(message);
		}
	}

	/**
	 * Returns milliseconds from the seek bar, or 0 when the layout has no seek bar.
	 */
	private int getSeekPosition() {
		int seekPos = 0;
		if (getSeekBar() != null) {
			seekPos = seekBar.getProgress();
		}
		return seekPos;
	}

	final void updateStatus(String uri) {
		if (cacheService != null) {
			// Without a bound cache service the status line is left as it was.
			showStatus(cacheService.getStatus(uri));
		}
	}

	/**
	 * Empty when no playlist is loaded or it has no item at currentTrack; isPlayingUri treats empty
	 * as no match.
	 */
	final String getCurrentUri() {
		AudioItem item = playlist != null ? playlist.getItem(currentTrack) : null;
		return item != null ? item.getUri() : "";
	}

	/**
	 * Only a positive saved progress is applied; none resets the seek bar, so that another episode's
	 * position is not kept.
	 */
	final void updateProgress(String uri) {
		// Does nothing while the cache service is unbound; otherwise a position of 0 or less
		// resets the bar and the time text.
		if (cacheService != null) {
			int pos = cacheService.getProgress(uri);
			if (pos > 0 && getSeekBar() != null) {
				seekBar.setProgress(pos);
				setCurrentTimeText(TimeFormatter.formatMillis(pos));
			} else {
				resetSeekBar();
			}
		}
	}

	final void updateGotoItem() {
		if (gotoCurrentItem != null) {
			// don't show if we're playing the current item or if no current
			// item
			boolean visible = gotoCurrentItem.isVisible();
			// Shows the item only while the player holds this playlist and the playlist's current
			// index is not the shown track; the menu is invalidated only when visibility changes.
			boolean show = audioService != null
					&& currentTrack != -1
					&& isServicePlayingCurrent()
					&& !(playlist != null
					&& playlist.getCurrentIndex() == currentTrack);

			if (visible != show) {
				gotoCurrentItem.setVisible(show);
				invalidateOptionsMenu();
			}
		}
	}

	private void setTotalTimeText(String string) {
		if (totalTimeText == null) {
			totalTimeText = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeText != null) {
			totalTimeText.setText(string);
		}
	}

	/**
	 * Recomputes the visibility of the download, cancel and delete items from the cache status and
	 * invalidates the menu once at the end, and only if anything changed. Here, cancel requires
	 * DOWNLOADING status, and without a cache service or playlist all three are hidden.
	 */
	final void updateOptionsMenu() {
		boolean needRefresh = false;

		if (cacheService != null && playlist != null) {
			String uri = getCurrentUri();
			AudioItem item = playlist.getItem(currentTrack);
			boolean canDownload = item != null
					&& item.isDownloadable()
					&& !cacheService.isCached(uri);

			if (downloadItem != null) {
				boolean visible = downloadItem.isVisible();
				boolean show = canDownload && isDownloadable(uri);
				if (visible != show) {
					downloadItem.setVisible(show);
					needRefresh = true;
				}
			}

			if (cancelDownloadItem != null) {
				boolean visible = cancelDownloadItem.isVisible();
				boolean show = canDownload && cacheService != null
						&& (cacheService.getStatus(uri) == CacheStatus.DOWNLOADING);
				if (visible != show) {
					cancelDownloadItem.setVisible(show);
					needRefresh = true;
				}
			}

			if (deleteItem != null) {
				boolean visible = deleteItem.isVisible();
				boolean show = item != null && item.isDownloadable() && cacheService.isCached(getCurrentUri());
				if (visible != show) {
					deleteItem.setVisible(show);
					needRefresh = true;
				}
			}
		} else {
			// turn off download if available
			if (downloadItem != null && downloadItem.isVisible()) {
				downloadItem.setVisible(false);
				needRefresh = true;
			}
			if (cancelDownloadItem != null
					&& cancelDownloadItem.isVisible()) {
				cancelDownloadItem.setVisible(false);
				needRefresh = true;
			}
			if (deleteItem != null && deleteItem.isVisible()) {
				deleteItem.setVisible(false);
				needRefresh = true;
			}
		}

		if (needRefresh) {
			invalidateOptionsMenu();
		}
	}

	final void setCurrentTimeText(String string) {
		if (currentTimeText == null) {
			currentTimeText = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeText != null) {
			currentTimeText.setText(string);
		}
	}

	final void resetSeekBar() {
		// Looks the view up directly instead of through getSeekBar, with the same effect.
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		// The time text is reset even without a seek bar, because setCurrentTimeText checks its
		// own view.
		setCurrentTimeText("0:00");
	}

	final void syncPlayerUi() {
		// Always refetches the seek bar and does nothing while no player is bound. When the player
		// is prepared and on this track, the maximum and position come from the player in
		// milliseconds; otherwise the position saved in the cache is used.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null) {
				boolean isSameItem = playlist != null
						&& playlist.isSamePlaylist(audioService.getPlaylist())
						&& audioService.getTrackIndex() == currentTrack;

				if (audioService.isPrepared() && isSameItem) {
					// update the seekbar progress
					seekBar.setMax(audioService.getDuration());

					int pos = audioService.getPosition();
					if (pos > 0) {
						seekBar.setProgress(pos);
						setCurrentTimeText(TimeFormatter.formatMillis(pos));
					} else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}

					// A duration of 0 or less shows "0:00" as the total.
					int duration = audioService.getDuration();
					if (duration > 0) {
						setTotalTimeText(TimeFormatter.formatMillis(duration));
					} else {
						setTotalTimeText("0:00");
					}

					// The position updater is scheduled only while the player is playing.
					if (audioService.isPlaying()) {
						// update the seekbar
						seekBar.postDelayed(positionUpdater, 1000);
					}
				} else {
					// not playing, use cache status info to update the seekbar
					AudioItem playItem = null;
					if (playlist != null) {
						playItem = playlist.getItem(currentTrack);
					}

					if (cacheService != null && playItem != null) {
						int pos = cacheService.getProgress(playItem.getUri());
						if (pos > 0) {
							seekBar.setProgress(pos);
							setCurrentTimeText(TimeFormatter.formatMillis(pos));
						} else {
							seekBar.setProgress(0);
							setCurrentTimeText("0:00");
						}
					} else {
						seekBar.setProgress(0);
					}
				}

				// hookup to listen for changes
				seekBar.setOnSeekBarChangeListener(new Podcast12477_Episode$SeekChangeListener(
						this));

				// update the view
				updateButtons(audioService.isPlaying() && isSameItem);
			}
		}
	}

	final void stopPositionTimer() {
		if (positionTimer != null) {
			positionTimer.stop();
		}
	}

	final void startPositionTimer() {
		// The timer starts only after currentTimeText has been looked up, for example by
		// setCurrentTimeText or resetSeekBar; before that, this call does nothing.
		if (positionTimer != null && currentTimeText != null) {
			positionTimer.start();
			currentTimeText.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onBackPressed() {
		ActivityHooks.onBackPressed(this);
		finish();
	}

	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
		// Ids 11 to 19 are the entries added in onCreateContextMenu. Download and delete fall back
		// to intents for the cache service when it is not bound; cancel then does nothing.
		boolean result = true;
		switch (item.getItemId()) {
			case 11: // download and play
				if (cacheService != null) {
					cacheService.download(getCurrentUri(), false, true);
				} else {
					Intent downloadIntent = new Intent(
							"teldedor.burmeseradio.AudioCache.action.DOWNLOAD",
							null, getApplicationContext(),
							AudioCacheService.class);
					downloadIntent.putExtra(
							"teldedor.burmeseradio.extra.FROM_URI",
							getCurrentUri());
					downloadIntent.putExtra(
							"teldedor.burmeseradio.extra.AUTOPLAY", true);

					startService(downloadIntent);
				}

				Analytics.trackEvent("Podcast Episode", "Play",
						"Podcast12477");
				break;

			case 12: // download
				if (cacheService != null) {
					cacheService.download(getCurrentUri(), false, false);
				} else {
					Intent downloadIntent = new Intent(
							"teldedor.burmeseradio.AudioCache.action.DOWNLOAD",
							null, getApplicationContext(),
							AudioCacheService.class);
					downloadIntent.putExtra(
							"teldedor.burmeseradio.extra.FROM_URI",
							getCurrentUri());
					downloadIntent.putExtra(
							"teldedor.burmeseradio.extra.AUTOPLAY",
							false);

					startService(downloadIntent);
				}
				break;

			case 13: // cancel download
				if (cacheService != null) {
					cacheService.cancelDownload(getCurrentUri());
				}
				break;

			case 14: // stream
				playWithMode(PlayMode.STREAM);

				Analytics.trackEvent("Podcast Episode", "Play",
						"Podcast12477");
				break;
			case 15: // play
				playWithMode(playMode);

				Analytics.trackEvent("Podcast Episode", "Play",
						"Podcast12477");
				break;

			case 16: // pause
				if (isCurrentPlaying()) {
					pausePlayback();
				}
				break;

			case 17: // stop
				if (isServicePlayingCurrent()) {
					startService(new Intent(
							"teldedor.burmeseradio.audio.action.STOP", null,
							getApplicationContext(), AudioService.class));
				}
				break;

			case 18: // rewind
				if (isServicePlayingCurrent()) {
					// Seeks the player to 0 and stores 0 for the playlist's current item, which
					// can differ from the shown track; the bar is reset only when the shown track
					// is the one playing.
					audioService.seekTo(0);
					// update cache
					if (cacheService != null && playlist != null) {
						AudioItem playing = playlist.getCurrentItem();
						if (playing != null) {
							cacheService.setProgress(playing.getUri(), 0);
						}
					}

					if (getSeekBar() != null) {
						if (isCurrentPlaying()) {
							seekBar.setProgress(0);
							setCurrentTimeText("0:00");
						}
					}
				}
				break;

			case 19: // delete
				if (cacheService != null) {
					cacheService.deleteItem(getCurrentUri());
				} else {
					Intent deleteIntent = new Intent(
							"teldedor.burmeseradio.AudioCache.action.DELETE",
							null, getApplicationContext(),
							AudioCacheService.class);
					deleteIntent.putExtra(
							"teldedor.burmeseradio.extra.FROM_URI",
							getCurrentUri());

					startService(deleteIntent);
				}
				break;

			default:
				result = super.onContextItemSelected(item);
				break;
		}

		return result;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.podcast_episode_podcast12477);
		// Analytics must be initialised before any trackEvent call from showTrack later.
		Analytics.init(this);

		// status text color
		TextView text = (TextView) findViewById(R.id.status_text);
		if (text != null) {
			try {
				// A parse failure leaves the layout's color unchanged.
				text.setTextColor(ColorParser.parseColor("#4d4d4d"));
			} catch (IllegalArgumentException ex) {
				// leave color as-is
			}
		}

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(playClickListener);
			// Registering these views lets a long press open the audio context menu built in
			// onCreateContextMenu.
			registerForContextMenu(playButton);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(pauseClickListener);
			registerForContextMenu(pauseButton);
		}
		if (buttonsView == null) {
			buttonsView = findViewById(R.id.buttons);
		}
		if (buttonsView != null)
			registerForContextMenu(buttonsView);

		// playlistId starts at -1, so it is looked up once per instance.
		if (playlistId == -1) {
			playlistId = ActionBarHelper.getPodcastIndex(this, "teldedor.burmeseradio.Podcast12477");
		}

		// activate the action bar
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			ActionBarHelper.setupActionBar(actionBar, true, themeHelper.resolve(this, "list"));
			if (playlistId >= 0) {
				ActionBarHelper.setTitle(actionBar,
						ActionBarHelper.getPodcastTitle(this, playlistId));
			} else {
				ActionBarHelper.setTitle(actionBar, getString(R.string.app_name));
			}
		}

		// load the background
		backgroundImage = (ImageView) findViewById(R.id.background_image);
		if (backgroundImage != null) {
			ImageHelper.setImage(backgroundImage, getResources(), R.drawable.podcast12477_background_image);
		}

		// restore instance if we have one
		if (savedInstanceState != null) {
			// getInt returns 0 when the key is missing.
			currentTrack = savedInstanceState.getInt("Track");

			if (playlist != null && currentTrack != -1) {
				showTrack(currentTrack);
			}
		}

		if (playlist != null && currentTrack == -1) {
			Intent intent = getIntent();
			if (intent != null) {
				int startTrack = intent.getIntExtra("TRACK_INDEX",
						-1);

				// update playlist in case it's different
				playlist = Podcast12477_PlaylistManager.getCurrentPlaylist();

				showTrack(startTrack);
			}
		}

		ActivityHooks.onCreate(this);

		// Makes the hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View view,
									ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, view, menuInfo);

		// Adds nothing unless both a cache service and a playlist are present. A downloadable item
		// that is not cached gets download, cancel, stream, pause and stop entries; any other item
		// gets play, pause and stop. Rewind appears when the seek bar has progress, and delete
		// when the item is cached.
		if (menu != null) {
			menu.setHeaderTitle(R.string.audio_context_menu_title);

			if (cacheService != null && playlist != null) {
				AudioItem item = playlist.getItem(currentTrack);

				if (item != null
						&& item.isDownloadable()
						&& !cacheService.isCached(getCurrentUri())) {
					// see if we can download
					if (canDownload && isDownloadable(getCurrentUri())) {
						addMenuItem(menu, 11,
								R.string.audio_context_menu_download_and_play);
						addMenuItem(menu, 12, R.string.audio_context_menu_download);
					}
					// see if we have an active downloading
					if (isQueuedOrDownloading(getCurrentUri())) {
						addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
					}
					// offer streaming unless already streaming, downloading or playing
					String uri = getCurrentUri();
					CacheStatus status;
					// Stream is offered unless the cache already reports the item as streaming,
					// downloading, downloaded, playing or paused.
					if (cacheService != null
							&& (status = cacheService.getStatus(uri)) != CacheStatus.STREAMING
							&& status != CacheStatus.DOWNLOADING
							&& status != CacheStatus.DOWNLOADED
							&& status != CacheStatus.PLAYING
							&& status != CacheStatus.PAUSED) {
						addMenuItem(menu, 14, R.string.audio_context_menu_stream);
					}

					if (isCurrentPlaying() && audioService.isPlaying()) {
						addMenuItem(menu, 16, R.string.audio_context_menu_pause);
					}

					if (isCurrentPlaying()
							&& (audioService.isPlaying() || audioService
							.isPaused())) {
						addMenuItem(menu, 17, R.string.audio_context_menu_stop);
					}
				} else if (audioService != null) {
					if (!isCurrentPlaying() || !audioService.isPlaying()) {
						addMenuItem(menu, 15, R.string.audio_context_menu_play);
					}

					if (isCurrentPlaying() && audioService.isPlaying()) {
						addMenuItem(menu, 16, R.string.audio_context_menu_pause);
					}

					if (isCurrentPlaying()
							&& (audioService.isPlaying() || audioService
							.isPaused())) {
						addMenuItem(menu, 17, R.string.audio_context_menu_stop);
					}
				} else {
					if (!isCurrentPlaying() || !audioService.isPlaying()) {
						addMenuItem(menu, 15, R.string.audio_context_menu_play);
					}
				}

				// Uses the field directly, so after onStop it is null until looked up again, and
				// rewind stays hidden until then.
				if (seekBar != null && seekBar.getProgress() > 0) {
					addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
				}

				// delete
				if (cacheService.isCached(getCurrentUri())) {
					addMenuItem(menu, 19, R.string.audio_context_menu_delete);
				}
			}
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			// Dialog 0 is built and refreshed through DialogFactory; other ids go to the
			// superclass.
			case 0:
				dialog = DialogFactory.createDialog(this);
				break;
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);

		// The references are kept so updateOptionsMenu and updateGotoItem can toggle them later
		// without the menu.
		gotoCurrentItem = menu.findItem(R.id.goto_current_track);

		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);

		if (showShare) {
			final MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				ShareActionProvider shareProvider = (ShareActionProvider) shareItem.getActionProvider();

				if (shareProvider != null) {
					// history file name for the share provider
					shareProvider.setShareHistoryFileName("share_history.xml");

					String dataText = "";
					String shareHeading = getTitle().toString();
					if (playlist != null) {
						// message to send
						AudioItem item = playlist.getItem(currentTrack);
						if (item != null) {
							String title = item.getTitle();
							String artist = item.getArtist();
							String album = item.getAlbum();
							String pubDate = item.getPubDate();

							boolean haveArtist = artist != null && artist.length() > 0;
							boolean haveAlbum = album != null && album.length() > 0;
							boolean haveDate = pubDate != null && pubDate.length() > 0;

							// Any artist, album or parsed date is appended in brackets; for
							// example, title "Ep 5" with artist "A" and album "B" becomes "Ep 5
							// (A, B)", followed by a space and the URI.
							if (haveArtist || haveAlbum || haveDate) {
								title += " (";

								if (haveArtist) {
									title += artist;
									if (haveAlbum) {
										title += ", " + album;
									}
									if (haveDate) {
										Date d = DateParser.parse(pubDate);
										if (d != null) {
											title += ", "
													+ DateUtils.formatDateTime(this, d.getTime(),
													DateUtils.FORMAT_SHOW_DATE
															| DateUtils.FORMAT_ABBREV_ALL);
										}
									}
								} else if (haveAlbum) {
									title += album;
									if (haveDate) {
										Date d = DateParser.parse(pubDate);
										if (d != null) {
											title += ", "
													+ DateUtils.formatDateTime(this, d.getTime(),
													DateUtils.FORMAT_SHOW_DATE
															| DateUtils.FORMAT_ABBREV_ALL);
										}
									}
								} else if (haveDate) {
									Date d = DateParser.parse(pubDate);
									if (d != null) {
										title += DateUtils.formatDateTime(this, d.getTime(),
												DateUtils.FORMAT_SHOW_DATE
														| DateUtils.FORMAT_ABBREV_ALL);
									}
								}

								title += ")";
							}

							dataText = title + " ";

							dataText += item.getUri();
						}
					} else {
						// Without a playlist the activity title is shared; with a playlist but no
						// item at currentTrack, the text stays empty.
						dataText = shareHeading;
					}

					// create intent
					Intent shareIntent = new Intent(Intent.ACTION_SEND);
					shareIntent.setType("text/plain");

					// add extra data
					shareIntent.putExtra(Intent.EXTRA_TEXT,
							getString(R.string.listening_to, dataText));

					// set the intent
					shareProvider.setShareIntent(shareIntent);
				}
			}
		} else {
			// remove the share item
			menu.removeItem(R.id.share);
		}

		// add extra options
		ActionBarHelper.addMenuItems(inflater, menu);

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected void onDestroy() {
		ActivityHooks.onDestroy(this);
		super.onDestroy();

		if (backgroundImage != null) {
			// Drops the image references once the activity is destroyed, so its views no longer
			// hold the drawables.
			backgroundImage.setImageDrawable(null);
			backgroundImage.setBackgroundDrawable(null);
			backgroundImage = null;
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		if (intent != null) {
			// Replaces the playlist only when the manager returns one, and shows a track only when
			// the new intent carries TRACK_INDEX.
			setIntent(intent);

			Playlist newPlaylist = Podcast12477_PlaylistManager.getCurrentPlaylist();
			if (newPlaylist != null) {
				playlist = newPlaylist;
			}

			int startTrack = intent.getIntExtra("TRACK_INDEX", -1);
			if (startTrack != -1) {
				showTrack(startTrack);
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		Intent intent;

		// Mirrors the matching context menu actions; download never autoplays here.
		switch (item.getItemId()) {
			case R.id.stop:
				if (isServicePlayingCurrent()) {
					startService(new Intent(
							"teldedor.burmeseradio.audio.action.STOP", null,
							getApplicationContext(), AudioService.class));
				}
				break;

			case R.id.preferences:
				intent = new Intent(this, PodcastPreferences.class);
				startActivity(intent);
				break;

			case R.id.download:
				if (cacheService != null) {
					cacheService.download(getCurrentUri(), false, false);
				} else {
					Intent downloadIntent = new Intent(
							"teldedor.burmeseradio.AudioCache.action.DOWNLOAD",
							null, getApplicationContext(),
							AudioCacheService.class);
					downloadIntent.putExtra(
							"teldedor.burmeseradio.extra.FROM_URI",
							getCurrentUri());
					downloadIntent.putExtra(
							"teldedor.burmeseradio.extra.AUTOPLAY",
							false);

					startService(downloadIntent);
				}
				break;

			case R.id.cancel_download:
				if (cacheService != null) {
					cacheService.cancelDownload(getCurrentUri());
				}
				break;

			case R.id.goto_current_track:
				if (playlist != null) {
					// scroll to currently playing track
					int track = playlist.getCurrentIndex();
					// -1 means the playlist has no current track, which produces a toast instead.
					if (track != -1) {
						showTrack(track);
					} else {
						// no current track
						Toast.makeText(Podcast12477_Episode.this,
								R.string.no_current_track, Toast.LENGTH_LONG).show();
					}
				} else {
					// no playlist
					Toast.makeText(Podcast12477_Episode.this,
							R.string.error_no_playlist, Toast.LENGTH_LONG)
							.show();
				}
				break;

			case R.id.rewind:
				if (isServicePlayingCurrent()) {
					audioService.seekTo(0);
					// update cache
					if (cacheService != null && playlist != null) {
						AudioItem playing = playlist.getCurrentItem();
						if (playing != null) {
							cacheService.setProgress(playing.getUri(), 0);
						}
					}

					if (getSeekBar() != null) {
						if (isCurrentPlaying()) {
							seekBar.setProgress(0);
							setCurrentTimeText("0:00");
						}
					}
				}
				break;

			case R.id.delete:
				if (cacheService != null) {
					cacheService.deleteItem(getCurrentUri());
				} else {
					Intent deleteIntent = new Intent(
							"teldedor.burmeseradio.AudioCache.action.DELETE",
							null, getApplicationContext(),
							AudioCacheService.class);
					deleteIntent.putExtra(
							"teldedor.burmeseradio.extra.FROM_URI",
							getCurrentUri());

					startService(deleteIntent);
				}
				break;

			default:
				// Ids not handled here go to the shared helper first, then to the superclass.
				result = ActionBarHelper.handleMenuItem(this, item)
						|| super.onOptionsItemSelected(item);
				break;
		}

		return result;
	}

	@Override
	protected void onPause() {
		ActivityHooks.onPause(this);
		super.onPause();
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
			case 0:
				DialogFactory.prepareDialog(dialog);
				break;
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		if (gotoCurrentItem != null) {
			// The same goto rule as updateGotoItem, set directly because the menu is being
			// prepared anyway.
			if (playlist != null && audioService != null) {
				// only show if we're playing something
				boolean shouldShow = playlist
						.isSamePlaylist(audioService.getPlaylist());

				// only show if we have something to go to
				int trackIndex = playlist.getCurrentIndex();
				shouldShow = shouldShow && trackIndex != -1
						&& trackIndex != currentTrack;

				gotoCurrentItem.setVisible(shouldShow);
			} else {
				gotoCurrentItem.setVisible(false);
			}
		}

		// Unlike updateOptionsMenu, this also needs the static canDownload flag and shows cancel
		// while the item is either queued or downloading.
		if (canDownload && cacheService != null && playlist != null) {
			String uri = getCurrentUri();
			AudioItem item = playlist.getItem(currentTrack);
			boolean canCache = item != null
					&& item.isDownloadable()
					&& !cacheService.isCached(uri);

			if (downloadItem != null) {
				downloadItem.setVisible(canCache && isDownloadable(uri));
			}

			if (cancelDownloadItem != null) {
				cancelDownloadItem.setVisible(canCache
						&& isQueuedOrDownloading(uri));
			}
			if (deleteItem != null) {
				deleteItem.setVisible(item != null && item.isDownloadable() && cacheService
						.isCached(getCurrentUri()));
			}
		} else {
			// turn off download if available
			if (downloadItem != null) {
				downloadItem.setVisible(false);
			}
			if (cancelDownloadItem != null) {
				cancelDownloadItem.setVisible(false);
			}
			if (deleteItem != null) {
				deleteItem.setVisible(false);
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
		ActivityHooks.onResume(this);
	}

	@Override
	public Object onRetainNonConfigurationInstance() {
		return super.onRetainNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Read back in onCreate under the same key.
		outState.putInt("Track", currentTrack);
	}

	@Override
	protected void onStart() {
		super.onStart();
		ActivityHooks.onStart(this);

		// The playlist comes from the playlist manager and is kept across stop and start.
		if (playlist == null) {
			// load the current playlist
			playlist = Podcast12477_PlaylistManager
					.getCurrentPlaylist();

			playlist = Podcast12477_PlaylistManager
					.getCurrentPlaylist();
		}

		if (playlist != null) {
			// see if we need to load a track
			if (currentTrack != -1) {
				showTrack(currentTrack);
			} else {
				Intent intent = getIntent();
				if (intent != null) {
					int startTrack = intent.getIntExtra(
							"TRACK_INDEX", -1);
					if (startTrack != -1) {
						showTrack(startTrack);
					}
				}
			}
		}

		playMode = PodcastPreferences.getPlayMode(this);

		// connect to AudioService
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent startIntent = new Intent(
					"teldedor.burmeseradio.audio.action.START", null,
					getApplicationContext(), AudioService.class);
			startIntent.putExtra("teldedor.burmeseradio.extra.PLAYER_TYPE",
					2);
			bindService(startIntent, audioConnection,
					Context.BIND_AUTO_CREATE);
		}

		// connect to the CacheService
		if (!cacheServiceBound && !cacheServiceBinding) {
			cacheServiceBinding = true;
			bindService(new Intent(
							"teldedor.burmeseradio.AudioCache.action.START", null,
							getApplicationContext(), AudioCacheService.class),
					cacheConnection, Context.BIND_AUTO_CREATE);
		}

		// setup the listeners
		if (audioServiceReceiver == null) {
			// Each receiver is created and registered once per start; onStop unregisters and nulls
			// it, so the next onStart registers a fresh one.
			IntentFilter filter = new IntentFilter(
					"teldedor.burmeseradio.broadcast.STATE_CHANGED");
			filter.addAction(
					"teldedor.burmeseradio.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction(
					"teldedor.burmeseradio.broadcast.POSITION_CHANGED");
			filter.addAction(
					"teldedor.burmeseradio.broadcast.TRACK_CHANGED");
			filter.addAction("teldedor.burmeseradio.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new Podcast12477_Episode$AudioServiceReceiver(this);
			if (audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, filter);
			}
		}

		if (fileDownloaderReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"teldedor.burmeseradio.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction(
					"teldedor.burmeseradio.FileDownloader.broadcast.PROGRESS");
			filter.addAction(
					"teldedor.burmeseradio.FileDownloader.broadcast.CANCELLED");
			filter.addAction(
					"teldedor.burmeseradio.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			fileDownloaderReceiver = new Podcast12477_Episode$FileDownloaderReceiver(this);
			if (fileDownloaderReceiver != null) {
				registerReceiver(fileDownloaderReceiver, filter);
			}
		}

		if (cacheReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"teldedor.burmeseradio.AudioCache.broadcast.DOWNLOADED");
			filter.addAction(
					"teldedor.burmeseradio.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction(
					"teldedor.burmeseradio.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction(
					"teldedor.burmeseradio.AudioCache.broadcast.DELETED");
			filter.addAction(
					"teldedor.burmeseradio.AudioCache.broadcast.CANCELLED");
			filter.addAction(
					"teldedor.burmeseradio.AudioCache.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			cacheReceiver = new Podcast12477_Episode$AudioCacheServiceReceiver(this);
			if (cacheReceiver != null) {
				registerReceiver(cacheReceiver, filter);
			}
		}

		syncPlayerUi();

		Analytics.startSession(this, "Podcast Episode");
	}

	@Override
	protected void onStop() {
		super.onStop();

		// The cache is saved before unbinding, while cacheService is still set; otherwise a
		// SAVE_CACHE intent with the same file name is sent.
		if (cacheService != null) {
			cacheService.saveCache(CACHE_FILENAME);
		} else {
			Intent saveIntent = new Intent(
					"teldedor.burmeseradio.AudioCache.action.SAVE_CACHE", null,
					getApplicationContext(), AudioCacheService.class);
			saveIntent.putExtra(
					"teldedor.burmeseradio.extra.FILENAME",
					CACHE_FILENAME);
			startService(saveIntent);
		}

		// Unbinds even while a bind is still pending, and nulls the reference so later calls see
		// no service.
		if (serviceBound || serviceBinding) {
			unbindService(audioConnection);
			serviceBound = false;
			serviceBinding = false;
			audioService = null;
		}

		if (cacheServiceBound || cacheServiceBinding) {
			unbindService(cacheConnection);
			cacheServiceBound = false;
			cacheServiceBinding = false;
			cacheService = null;
		}

		if (audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (fileDownloaderReceiver != null) {
			unregisterReceiver(fileDownloaderReceiver);
			fileDownloaderReceiver = null;
		}

		if (cacheReceiver != null) {
			unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}

		// remove reference to GUI elements
		statusText = null;
		// Both views are cleared so the lazy lookups fetch fresh views after a restart.
		seekBar = null;

		ActivityHooks.onStop(this);
		Analytics.endSession(this);
	}

}
