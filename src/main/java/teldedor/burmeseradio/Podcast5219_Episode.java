/*
 * Shows one podcast episode from the shared playlist and lets the user play, stream, download,
 * cancel, delete or rewind it. onStart loads the playlist, shows the track, binds the audio and
 * cache services and registers three broadcast receivers. onStop saves the cache file, unbinds
 * both services and unregisters the receivers. The receivers and service connections call back
 * into the package-visible fields and methods. trackIndex selects the shown item, and
 * getCurrentUri derives the URI that every receiver checks before touching the UI. View references
 * are looked up lazily and cached in fields, and menu visibility is recomputed from cache status
 * after each change.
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

public class Podcast5219_Episode extends SherlockActivity {

	boolean cacheConnected;
	/**
	 * -1 until onCreate resolves it through ActionBarHelper; a negative value makes the action bar
	 * title fall back to app_name.
	 */
	int podcastId = -1;
	/**
	 * Index of the shown item in playlist, or -1 for none. It is saved under "Track" and compared
	 * with the service's track index to decide whether this episode is the active one.
	 */
	int trackIndex = -1;

	/**
	 * Set when bindService is called for the cache service and cleared in onStop, so onStart does
	 * not bind twice while a connection is pending.
	 */
	private boolean cacheBinding;

	/**
	 * When false, onCreateOptionsMenu removes the share item.
	 */
	private boolean shareEnabled = false;

	/**
	 * Marks a pending audio bind, so onStart and startAudioService do not call bindService again.
	 * It also tells onStop to unbind even before the connection completes.
	 */
	private boolean audioBindRequested;
	/**
	 * Refreshed from PodcastPreferences on each onStart and used by context item 15.
	 */
	PlayMode defaultPlayerType = PlayMode.STREAM;

	AudioService audioService;
	boolean audioBound;
	SeekBar seekBar;
	TextView currentTimeText;
	private TextView totalTimeText;
	private TextView statusText;
	private ImageView backgroundImage;

	private ImageButton playButton;
	private ImageButton pauseButton;
	private View buttonsView;

	/**
	 * The cache receiver posts its delayed status reset to this handler.
	 */
	final Handler handler = new Handler();
	private MenuItem gotoTrackItem;

	private Podcast5219_Episode$AudioServiceReceiver audioReceiver;

	/**
	 * Both listeners are created once; updatePlayPauseButtons swaps them onto buttonsView.
	 */
	private Podcast5219_Episode$PlayClickListener3 playClickListener = new Podcast5219_Episode$PlayClickListener3(this);
	private Podcast5219_Episode$PauseClickListener3 pauseClickListener = new Podcast5219_Episode$PauseClickListener3(this);

	Playlist playlist;
	
	/**
	 * The same connection instance must be passed to bindService and unbindService for the unbind
	 * to match.
	 */
	private ServiceConnection audioConnection = new Podcast5219_Episode$AudioServiceConnection2(this); 
	AudioCacheService cacheService;
	boolean cacheServiceBound;
	private ServiceConnection cacheConnection = new Podcast5219_Episode$CacheServiceConnection2(this);
	
	private Podcast5219_Episode$FileDownloaderReceiver downloaderReceiver;

	/**
	 * Gates the download entries in the context menu and the download, cancel and delete option
	 * items.
	 */
	private static boolean downloadEnabled = true;
	private MenuItem downloadItem;
	/**
	 * Looked up lazily by the receivers and cached here.
	 */
	ProgressBar downloadProgress;
	
	private Podcast5219_Episode$AudioCacheServiceReceiver cacheReceiver;
	private MenuItem cancelDownloadItem;

	private MenuItem deleteItem;
	
	private PositionTimer progressTicker = new PositionTimer(new TickerTarget(this));
	
	/**
	 * Posted on the seek bar one second later by refreshPlaybackUi while audio is playing.
	 */
	Runnable progressRunnable = new ProgressRunnable2(this);

	private static ThemeHelper styleHelper = new ThemeHelper();
	
	/**
	 * Caches the seek bar view on first use. It returns null if the layout has none, so callers
	 * check before using the seekBar field.
	 */
	final SeekBar getSeekBar() {
		if (seekBar == null)
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		return seekBar;
	}

	/**
	 * Returns the cache service's status for the URI, falling back to defaultStatus when no
	 * service is bound or the status is NONE. For example, a DOWNLOADED item that starts playing
	 * keeps the DOWNLOADED label instead of PLAYING.
	 */
	final CacheStatus resolveStatus(String currentUri, CacheStatus defaultStatus) {
		CacheStatus status = CacheStatus.NONE;
		if (cacheService != null)
			status = cacheService.getStatus(currentUri);
		if (status == CacheStatus.NONE)
			status = defaultStatus;
		return status;
	}

	/**
	 * Makes trackIndex the shown item and fills every episode view from it, returning without
	 * change when there is no playlist or no item at the index. After the text views, it restores
	 * status and saved position from the cache service and refreshes the menu items. When an audio
	 * service is bound, it then applies the same state handling as the STATE_CHANGED broadcast.
	 */
	void showTrack(int trackIndex) {
		if (playlist == null)
			return;
		AudioItem newItem = playlist.getItem(trackIndex);
		if (newItem == null)
			return;
		this.trackIndex = trackIndex;
		String title = newItem.getTitle();
		String description = newItem.getDescription();
		String time;
		// A parsed date is shown as time relative to now at minute resolution. A date that does
		// not parse is shown raw, and an empty one hides the date view.
		if (newItem.getPubDate() != null && newItem.getPubDate().length() > 0) {
			Date pubDate = DateParser.parse(newItem.getPubDate());
			Date now = new Date();
			if (pubDate != null) {
				time = DateUtils.getRelativeTimeSpanString(pubDate.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
			} else {
				time = newItem.getPubDate();
			}
		} else {
			time = "";
		}

		// artist stays empty, so the artist heading, line and text are always hidden.
		String artist = "";
		
		TextView titleText = (TextView)findViewById(R.id.title_text);
		if (titleText != null)
			titleText.setText(title);
		
		TextView trackText = (TextView)findViewById(R.id.track_text);
		String trackStr = "";
		if (this.trackIndex != -1 && playlist != null) {
			// Shows a 1-based position: trackIndex 0 in a 12-item playlist passes 1 and 12 to
			// x_of_y.
			trackStr = getString(R.string.x_of_y, new Object[] { Integer.valueOf(this.trackIndex + 1), Integer.valueOf(playlist.size()) });
			if (trackText != null) {
				trackText.setText(trackStr);
				trackText.setVisibility(View.VISIBLE);				
			}
		} else {
			if (trackText != null)
				trackText.setVisibility(View.GONE);
		}
		
		TextView dateText = (TextView)findViewById(R.id.date_text);
		if (time != null && time.length() > 0) {
			if (dateText != null) {
				dateText.setText(time);
				dateText.setVisibility(View.VISIBLE);
			}
		} else {
			if (dateText != null)
				dateText.setVisibility(View.GONE);
		}
		
		TextView descriptionText = (TextView)findViewById(R.id.description_text);
		if (descriptionText != null) {
			if (description != null)
				descriptionText.setText(description);
			else 
				descriptionText.setText(getString(R.string.no_description));				
		}
		
		TextView artistHeading = (TextView)findViewById(R.id.artist_heading);
		View artistLine = findViewById(R.id.artist_line);
		TextView artistText = (TextView)findViewById(R.id.artist_text);
		if (artist.length() > 0) {
			if (artistHeading != null)
				artistHeading.setVisibility(View.VISIBLE);
			if (artistLine != null)
				artistLine.setVisibility(View.VISIBLE);
			if (artistText != null) {
				artistText.setText(artist);
				artistText.setVisibility(View.VISIBLE);
			}
		} else {
			if (artistHeading != null)
				artistHeading.setVisibility(View.GONE);
			if (artistLine != null)
				artistLine.setVisibility(View.GONE);
			if (artistText != null)
				artistText.setVisibility(View.GONE);
		}
		
		updateStatusFor(newItem.getUri());

		// Duration is in seconds and the seek bar works in milliseconds, so 90 s gives a max of
		// 90000. A zero duration leaves the previous total and max in place.
		if (newItem.getDuration() > 0) {
			setTotalTime(TimeFormatter.formatSeconds(newItem.getDuration()));
			if (getSeekBar() != null)
				seekBar.setMax(newItem.getDuration() * 1000);
		}
		
		// The saved position is applied after the max is set, so SeekBar does not clamp it to an
		// older, smaller max.
		updateProgressFor(newItem.getUri());
		
		updateGotoItem();
		updateMenuItems();

		// Matches the STATE_CHANGED handling in the audio receiver, so a track opened while the
		// service is playing, paused, stopped or preparing shows that state.
		if (audioService != null) {
			updatePlayPauseButtons(audioService.isPlaying());
			PlaybackState newState = audioService.getState();
			if (newState == PlaybackState.Playing) {
				refreshPlaybackUi();
				startProgressTicker();
				updateStatusText(resolveStatus(getCurrentUri(), CacheStatus.PLAYING));
			} else if (newState == PlaybackState.Paused) {
				stopProgressTicker();
				updateStatusText(CacheStatus.PAUSED);
			} else if (newState == PlaybackState.Stopped) {
				resetSeekBar();
				startProgressTicker();
				updateStatusText(resolveStatus(getCurrentUri(), CacheStatus.STOPPED));
			} else if (newState == PlaybackState.Preparing) {
				startProgressTicker();
				if (playlist != null) {
					AudioItem item = playlist.getItem(this.trackIndex);
					if (item != null) {
						if (item.isDownloadable()) {
							if (cacheService == null || !cacheService.isCached(item.getUri())) {
								showStatus(getString(R.string.buffering));
							}
						}
					}
				}
			}
		}
		
		Analytics.trackEvent("Podcast (" + ActionBarHelper.getPodcastTitle(this, podcastId) + ")", "Show Track", title);		
	}

	/**
	 * startService keeps the service running after this activity unbinds. Binding happens only
	 * when not already bound; when already bound, the UI is refreshed at once instead.
	 */
	void startAudioService(Intent intent) {
		startService(intent);
		if (!audioBound) {
			audioBindRequested = true;
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		} else {
			refreshPlaybackUi();
		}
	}
	
	/**
	 * Adds an entry only if its id is not already in the menu, so repeated calls do not duplicate
	 * it.
	 */
	private static void addMenuItem(ContextMenu menu, int id, int text) {
		android.view.MenuItem menuItem = menu.findItem(id);
		if (menuItem == null)
			menu.add(0, id, 0, text);
	}

	/**
	 * STOPPED and READY clear the status line; every other status shows its label.
	 */
	void updateStatusText(CacheStatus newStatus) {
		if (statusText == null)
			statusText = (TextView)findViewById(R.id.status_text);
		if (statusText == null)
			return;
		if (newStatus == CacheStatus.STOPPED || newStatus == CacheStatus.READY)
			statusText.setText("");
		else
			statusText.setText(newStatus.getLabel(this));
	}

	/**
	 * Chooses how to play the shown item: local items play at once and cached online items play
	 * from the cache. Uncached online items either stream or are queued for download, depending on
	 * playerType, and unavailable items do nothing. Every play path sends a PLAY intent with
	 * trackIndex, player type 2 and the seek bar position.
	 */
	void startPlayback(PlayMode playerType) {
		if (playlist == null || !playlist.isValidIndex(trackIndex))
			return;
		// Hands this screen's playlist to the service first, so the TRACK_INDEX sent below refers
		// to this list.
		if (audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.refresh();
			audioService.setActive(true);
		}
		AudioItem item = playlist.getItem(trackIndex);
		if (item != null) {
			if (item.isLocal()) {
				// local or saved file
				Intent intent = new Intent("teldedor.burmeseradio.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
				intent.putExtra("teldedor.burmeseradio.extra.TRACK_INDEX", trackIndex);
				intent.putExtra("teldedor.burmeseradio.extra.PLAYER_TYPE", 2);
				int seekTo = this.getSeekPosition();
				intent.putExtra("teldedor.burmeseradio.extra.SEEK_TO", seekTo);
				if (cacheService != null)
					cacheService.setProgress(item.getUri(), seekTo);
				updateStatusText(CacheStatus.PLAYING);
				startAudioService(intent);
			} else if (item.isUnavailable()) {
				// not an audio file
			} else if (item.isDownloadable()) {
				// online file
				if (cacheService != null) {
					if (cacheService.isCached(item.getUri())) {
						// file in cache
						Intent intent = new Intent("teldedor.burmeseradio.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
						intent.putExtra("teldedor.burmeseradio.extra.TRACK_INDEX", trackIndex);
						intent.putExtra("teldedor.burmeseradio.extra.PLAYER_TYPE", 2);
						int seekTo = this.getSeekPosition();
						intent.putExtra("teldedor.burmeseradio.extra.SEEK_TO", seekTo);
						cacheService.setProgress(item.getUri(), seekTo);
						// The label is STREAMING if the service is already streaming this same
						// file; otherwise it is PLAYING.
						if (audioService != null && isCurrentFile(audioService.getCurrentItem().getUri()) && audioService.isStreaming()) {
							updateStatusText(CacheStatus.STREAMING);
						} else {
							updateStatusText(CacheStatus.PLAYING);
						}
						startAudioService(intent);
					} else {
						// file not in cache
						if (playerType == PlayMode.STREAM) {
							// play file online
							Intent intent = new Intent("teldedor.burmeseradio.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
							intent.putExtra("teldedor.burmeseradio.extra.TRACK_INDEX", trackIndex);
							intent.putExtra("teldedor.burmeseradio.extra.PLAYER_TYPE", 2);
							int seekTo = this.getSeekPosition();
							intent.putExtra("teldedor.burmeseradio.extra.SEEK_TO", seekTo);
							cacheService.setProgress(item.getUri(), seekTo);
							// The reverse of the cached case: if the service already plays this
							// file from local storage the label is PLAYING; otherwise it is
							// STREAMING.
							if (audioService != null && isCurrentFile(audioService.getCurrentItem().getUri()) && audioService.isPlayingLocalFile()) {
								updateStatusText(CacheStatus.PLAYING);
							} else {
								updateStatusText(CacheStatus.STREAMING);
							}
							startAudioService(intent);
						} else {
							// download file
							if (canDownload(item.getUri())) {
								String uri = item.getUri();
								if (uri != null && uri.length() > 0) {
									if (StorageChecker.isExternalStorageAvailable()) {
										cacheService.setProgress(item.getUri(), getSeekPosition());
										if (!cacheService.download(uri, false, true))
											Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
									} else {
										Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
									}
								}
							}
						}
					}
				} else {
					Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
				}
			}
		}
	}

	/**
	 * Shows exactly one of the play and pause buttons and points the shared buttons area at the
	 * matching action, so tapping it while playing pauses.
	 */
	void updatePlayPauseButtons(boolean playing) {
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (buttonsView == null)
			buttonsView = findViewById(R.id.buttons);
		
		if (buttonsView != null) {
			buttonsView.setOnClickListener(playing ? pauseClickListener : playClickListener);
		}
		
		if (playButton != null) {
			playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
		}
		if (pauseButton != null) {
			pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * Returns false without a cache service and while the item is QUEUED, DOWNLOADING, DOWNLOADED
	 * or PLAYING. Any other status, including NONE, allows a download.
	 */
	private boolean canDownload(String currentUri) {
		if (cacheService == null)
			return false;
		CacheStatus status = cacheService.getStatus(currentUri);
		boolean enabled = status != CacheStatus.QUEUED && status != CacheStatus.DOWNLOADING && status != CacheStatus.DOWNLOADED && status != CacheStatus.PLAYING;
		return enabled;
	}

	/**
	 * True when the audio service holds the same playlist as this screen, whichever track it is
	 * on.
	 */
	private boolean isPlaylistTrackActive() {
		if (audioService != null && playlist != null) {
			Playlist pl = audioService.getPlaylist();
			if (playlist.isSamePlaylist(pl)) 
				return true;
		}
		return false;
	}

	private boolean isQueuedOrDownloading(String currentUri) {
		if (cacheService == null)
			return false;
		CacheStatus status = cacheService.getStatus(currentUri);
		return status == CacheStatus.QUEUED || status == CacheStatus.DOWNLOADING;
	}

	/**
	 * Checks no playback state: it is true whenever the service holds this playlist at trackIndex,
	 * even paused or stopped, so callers test isPlaying or isPaused separately.
	 */
	boolean isCurrentTrackPlaying() {
		if (audioService != null && playlist != null) {
			Playlist pl = audioService.getPlaylist();
			if (playlist.isSamePlaylist(pl)) 
				return audioService.getTrackIndex() == trackIndex;
		}
		return false;
	}

	final boolean isCurrentFile(String uri) {
		return uri != null && uri.length() > 0 && uri.equals(getCurrentUri());
	}

	/**
	 * Marks the item PAUSED in the cache before asking the service to pause. It does nothing when
	 * another track or playlist is active.
	 */
	final void pausePlayback() {
		if (audioService != null && playlist != null && isCurrentTrackPlaying()) {
			if (cacheService != null) {
				cacheService.setStatus(this.getCurrentUri(), CacheStatus.PAUSED);
			}
			Intent intent = new Intent("teldedor.burmeseradio.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
			startService(intent);
		}
	}

	final void showStatus(String status) {
		if (statusText == null)
			statusText = (TextView)findViewById(R.id.status_text);
		if (statusText != null) {
			statusText.setText(status);
		}
	}

	/**
	 * Current seek bar value in milliseconds, or 0 when there is no seek bar.
	 */
	private int getSeekPosition() {
		if (getSeekBar() != null) {
			return seekBar.getProgress();
		} else {
			return 0;
		}
	}

	final void updateStatusFor(String uri) {
		if (cacheService != null) {
			updateStatusText(cacheService.getStatus(uri));
		}
	}

	/**
	 * Returns "" rather than null when there is no playlist or item, which is why the receivers
	 * check length before comparing.
	 */
	final String getCurrentUri() {
		AudioItem item = playlist != null ? playlist.getItem(trackIndex) : null;
		return item != null ? item.getUri() : "";
	}

	/**
	 * Only a positive saved position is applied. Without one the bar goes back to 0, so that it does
	 * not keep another episode's position.
	 */
	final void updateProgressFor(String uri) {
		if (cacheService != null) {
			int pos = cacheService.getProgress(uri);
			if (pos > 0) {
				if (getSeekBar() != null) {
					seekBar.setProgress(pos);
					setCurrentTime(TimeFormatter.formatMillis(pos));
				}
			} else {
				resetSeekBar();
			}
		}
	}

	/**
	 * Returns early until onCreateOptionsMenu has found the item. The go-to item is shown only
	 * when the service holds this playlist and the playlist's current index is a track other than
	 * the one shown. The menu is invalidated only when visibility changes.
	 */
	final void updateGotoItem() {
		boolean oldVisible = false;
		if (gotoTrackItem != null)
			oldVisible = gotoTrackItem.isVisible();
		else
			return;
		boolean newVisible = (audioService != null && trackIndex != -1 &&
				this.isPlaylistTrackActive() && playlist != null && playlist.getCurrentIndex() != trackIndex);
		Playlist pl = playlist;
		AudioService aus = audioService;
		if (oldVisible != newVisible) {
			gotoTrackItem.setVisible(newVisible);
			invalidateOptionsMenu();
		}
	}

	private void setTotalTime(String time) {
		if (totalTimeText == null)
			totalTimeText = (TextView)findViewById(R.id.time_total);
		if (totalTimeText != null)
			totalTimeText.setText(time);
	}

	/**
	 * Recomputes download, cancel and delete visibility and invalidates the options menu only if
	 * one of them changed. available means the item is online and not cached. Cancel also needs
	 * DOWNLOADING status, and delete needs a cached online item. Without a cache service or
	 * playlist, all three are hidden.
	 */
	final void updateMenuItems() {
		boolean updated = false;
		if (cacheService != null && playlist != null) {
			String uri = this.getCurrentUri();
			boolean available = false;
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null) {
				if (item.isDownloadable() && !cacheService.isCached(uri)) {
					available = true;
				}
			}
			if (downloadItem != null) {
				boolean oldState = downloadItem.isVisible();
				boolean newState = available && canDownload(uri);
				if (oldState != newState) {
					downloadItem.setVisible(newState);
					updated = true;
				}
			}
			if (cancelDownloadItem != null) {
				boolean oldState = cancelDownloadItem.isVisible();
				boolean newState = available && cacheService != null && cacheService.getStatus(uri) == CacheStatus.DOWNLOADING;
				if (oldState != newState) {
					cancelDownloadItem.setVisible(newState);
					updated = true;
				}
			}
			if (deleteItem != null) {
				boolean oldState = deleteItem.isVisible();
				boolean newState = item != null && item.isDownloadable() && cacheService.isCached(getCurrentUri());
				if (oldState != newState) {
					deleteItem.setVisible(newState);
					updated = true;
				}
			}
		} else {
			if (downloadItem != null && downloadItem.isVisible()) {
				downloadItem.setVisible(false);
				updated = true;
			}
			if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
				cancelDownloadItem.setVisible(false);
				updated = true;
			}
			if (deleteItem != null && deleteItem.isVisible()) {
				deleteItem.setVisible(false);
				updated = true;
			}
		}
		if (updated)
			invalidateOptionsMenu();
	}

	final void setCurrentTime(String time) {
		if (currentTimeText == null)
			currentTimeText = (TextView)findViewById(R.id.time_current);
		if (currentTimeText != null)
			currentTimeText.setText(time);
	}

	final void resetSeekBar() {
		if (getSeekBar() == null)
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null)
			seekBar.setProgress(0);
		setCurrentTime("0:00");
	}

	/**
	 * Looks up the seek bar afresh on each call. If the service is not prepared or is on another
	 * track, the bar shows this item's saved cache position. Otherwise it takes max, position and
	 * total time from the service and, while playing, schedules progressRunnable in one second.
	 * The seek listener and play/pause buttons are set in both cases.
	 */
	final void refreshPlaybackUi() {
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null && audioService != null) {
			boolean isCurrentTrack = isPlaylistTrackActive() && this
					.audioService.getTrackIndex() == this.trackIndex;

			if ((!audioService.isPrepared()) || !isCurrentTrack) {
				AudioItem item = null;
				if (playlist != null)
					item = playlist.getItem(trackIndex);
				if (cacheService != null && item != null) {
					int progress = cacheService.getProgress(item.getUri());
					if (progress > 0) {
						seekBar.setProgress(progress);
						setCurrentTime(TimeFormatter.formatMillis(progress));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				} else {
					seekBar.setProgress(0);
				}
			} else {
				// Service duration and position are in milliseconds, the same unit showTrack gives
				// the seek bar.
				seekBar.setMax(audioService.getDuration());
				int cp = audioService.getPosition();
				if (cp > 0) {
					seekBar.setProgress(cp);
					setCurrentTime(TimeFormatter.formatMillis(cp));
				} else {
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
				int dur = audioService.getDuration();
				if (dur > 0) {
					setTotalTime(TimeFormatter.formatMillis(dur));
				} else {
					setTotalTime("0:00");
				}
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressRunnable, 1000);
				}
			}
			seekBar.setOnSeekBarChangeListener(new Podcast5219_Episode$SeekChangeListener(this));
			updatePlayPauseButtons(isCurrentTrack && audioService.isPlaying());
		}
	}

	final void stopProgressTicker() {
		if (progressTicker != null) {
			progressTicker.stop();
		}
	}

	/**
	 * The ticker starts only once setCurrentTime has looked up currentTimeText; before that, the
	 * call is ignored.
	 */
	final void startProgressTicker() {
		if (progressTicker != null && currentTimeText != null) {
			progressTicker.start();
			currentTimeText.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onBackPressed() {
		ActivityHooks.onBackPressed(this);
		finish();
	}

	/**
	 * Ids 11 to 19 are the entries added in onCreateContextMenu. Cache actions call the bound
	 * cache service directly, or fall back to an intent to AudioCacheService when it is not bound.
	 */
	@Override
	public boolean onContextItemSelected(android.view.MenuItem menuItem) {
		switch (menuItem.getItemId()) {
		case 11:
			if (cacheService != null) {
				cacheService.download(getCurrentUri(), false, true);
			} else {
				Intent intent = new Intent("teldedor.burmeseradio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
				intent.putExtra("teldedor.burmeseradio.extra.FROM_URI", getCurrentUri());
				intent.putExtra("teldedor.burmeseradio.extra.AUTOPLAY", true);
				startService(intent);
			}
			Analytics.trackEvent("Podcast Episode", "Play", "Podcast5219");
			return true;
		// 12 downloads without autoplay, matching the AUTOPLAY false extra on its fallback intent.
		case 12:
			if (cacheService != null) {
				cacheService.download(getCurrentUri(), false, false);
			} else {
				Intent intent = new Intent("teldedor.burmeseradio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
				intent.putExtra("teldedor.burmeseradio.extra.FROM_URI", getCurrentUri());
				intent.putExtra("teldedor.burmeseradio.extra.AUTOPLAY", false);
				startService(intent);
			}
			return true;
		case 13:
			if (cacheService != null)
				cacheService.cancelDownload(getCurrentUri());
			return true;
		case 14:
			startPlayback(PlayMode.STREAM);
			Analytics.trackEvent("Podcast Episode", "Play", "Podcast5219");
			return true;
		case 15:
			// 15 uses the preferred play mode from onStart; 14 always streams.
			startPlayback(defaultPlayerType);
			Analytics.trackEvent("Podcast Episode", "Play", "Podcast5219");
			return true;
		case 16:
			if (isCurrentTrackPlaying())
				pausePlayback();
			return true;
		case 17:
			if (isPlaylistTrackActive()) {
				Intent intent = new Intent("teldedor.burmeseradio.audio.action.STOP", null, getApplicationContext(), AudioService.class);
				startService(intent);
			}
			return true;
		// Seeks the service to 0 and clears the saved position of the playlist's current item,
		// which need not be the shown one. The seek bar is reset only when the shown track is the
		// one in the service.
		case 18:
			if (isPlaylistTrackActive()) {
				audioService.seekTo(0);
				if (cacheService != null && playlist != null) {
					AudioItem item = playlist.getCurrentItem();
					if (item != null) 
						cacheService.setProgress(item.getUri(), 0);
				}
				if (this.getSeekBar() != null && isCurrentTrackPlaying()) {
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
			}
			return true;
		case 19:
			if (cacheService != null) {
				cacheService.deleteItem(getCurrentUri());
			} else {
				Intent intent = new Intent("teldedor.burmeseradio.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
				intent.putExtra("teldedor.burmeseradio.extra.FROM_URI", getCurrentUri());
				startService(intent);
			}
			return true;
		}
		return super.onContextItemSelected(menuItem);
	}

	/**
	 * Sets up views, listeners, the action bar and the background. The saved "Track" index is
	 * restored here, and onStart shows it once the playlist is loaded.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.podcast_episode_podcast5219);
		Analytics.init(this);
		TextView statusText = (TextView)findViewById(R.id.status_text);
		if (statusText != null) {
			try {
				// A parse failure is caught, so the status text keeps the layout's color.
				statusText.setTextColor(ColorParser.parseColor("#4d4d4d"));
			} catch (IllegalArgumentException e) {
			}
		}
		
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(playClickListener);
			// The play, pause and buttons views all open the episode context menu on long press.
			registerForContextMenu(playButton);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(pauseClickListener);
			registerForContextMenu(pauseButton);
		}
		
		if (buttonsView == null)
			buttonsView = findViewById(R.id.buttons);
		if (buttonsView != null)
			registerForContextMenu(buttonsView);

		// Resolved only once per instance.
		if (podcastId == -1)
			podcastId = ActionBarHelper.getPodcastIndex(this, "teldedor.burmeseradio.Podcast5219");
		ActionBar ab = this.getSupportActionBar();
		if (ab != null) {
			ActionBarHelper.setupActionBar(ab, true, styleHelper.resolve(this, "list"));
			if (podcastId >= 0)
				ActionBarHelper.setTitle(ab, ActionBarHelper.getPodcastTitle(this, podcastId));
			else
				ActionBarHelper.setTitle(ab, getString(R.string.app_name));
		}

		backgroundImage = (ImageView)findViewById(R.id.background_image);
		if (backgroundImage != null) {
			ImageHelper.setImage(backgroundImage, this.getResources(), R.drawable.podcast5219_background_image);
		}

		if (savedInstanceState != null) {
			// getInt gives 0 for a missing key, but onSaveInstanceState always writes "Track", so
			// a bundle from this activity carries the real index, -1 included.
			trackIndex = savedInstanceState.getInt("Track");
			if (playlist != null && trackIndex != -1)
				showTrack(trackIndex);
		}
		if (playlist != null && trackIndex == -1) {

			Intent intent = getIntent();
			if (intent != null) {
				int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
				playlist = Podcast5219_PlaylistManager.getCurrentPlaylist();
				showTrack(trackIndex);
			}
		}
		ActivityHooks.onCreate(this);
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
	}

	/**
	 * Builds entries from cache and playback state. Online items that are not cached get download,
	 * cancel and stream choices, other items get play, and pause, stop, rewind and delete are
	 * added when they apply. Only the header is set unless both the cache service and the playlist
	 * exist.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, view, menuInfo);
		if (menu == null)
			return;
		menu.setHeaderTitle(R.string.audio_context_menu_title);
		if (cacheService != null && playlist != null) {
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null && item.isDownloadable() && !cacheService.isCached(this.getCurrentUri())) {
				if (downloadEnabled) {
					if (canDownload(this.getCurrentUri())) {
						addMenuItem(menu, 11,
								R.string.audio_context_menu_download_and_play);
						addMenuItem(menu, 12,
								R.string.audio_context_menu_download);
					}

				}
				if (isQueuedOrDownloading(this.getCurrentUri())) {
					addMenuItem(menu, 13,
							R.string.audio_context_menu_cancel_download);
				}

				String uri = this.getCurrentUri();
				boolean canStream = false;
				if (cacheService != null) {
					CacheStatus status = cacheService.getStatus(uri);
					// Streaming is offered only when the item is not already streaming,
					// downloading, downloaded, playing or paused.
					if (status != CacheStatus.STREAMING
							&& status != CacheStatus.DOWNLOADING
							&& status != CacheStatus.DOWNLOADED
							&& status != CacheStatus.PLAYING
							&& status != CacheStatus.PAUSED) {
						canStream = true;
					}
				}
				if (canStream) {
					addMenuItem(menu, 14,
							R.string.audio_context_menu_stream);
				}
				// isCurrentTrackPlaying is checked first and is true only with a bound service, so
				// audioService is non-null when isPlaying is reached.
				if (isCurrentTrackPlaying() && audioService.isPlaying()) {
					addMenuItem(menu, 16,
							R.string.audio_context_menu_pause);
				}
				if (isCurrentTrackPlaying()
						&& (audioService.isPlaying() || audioService.isPaused())) {
					addMenuItem(menu, 17,
							R.string.audio_context_menu_stop);
				}

			} else if (audioService != null) {
				if (!isCurrentTrackPlaying() || !audioService.isPlaying()) {
					addMenuItem(menu, 15,
							R.string.audio_context_menu_play);
				}
				if (isCurrentTrackPlaying() && audioService.isPlaying()) {
					addMenuItem(menu, 16,
							R.string.audio_context_menu_pause);
				}
				if (isCurrentTrackPlaying()
						&& (audioService.isPlaying() || audioService.isPaused())) {
					addMenuItem(menu, 17,
							R.string.audio_context_menu_stop);
				}
			} else {
				// Here audioService is null, so isCurrentTrackPlaying is false and play is added
				// without audioService being touched.
				if (!isCurrentTrackPlaying() || !audioService.isPlaying()) {
					addMenuItem(menu, 15,
							R.string.audio_context_menu_play);
				}
			}
			// Rewind is offered once the bar has moved past 0.
			if (seekBar != null && seekBar.getProgress() > 0)
				addMenuItem(menu, 18,
						R.string.audio_context_menu_rewind);

			// Delete is offered for any cached item, whichever branch ran above.
			if (cacheService.isCached(this.getCurrentUri()))
				addMenuItem(menu, 19,
						R.string.audio_context_menu_delete);
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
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

		// These references feed the later visibility updates in updateMenuItems, updateGotoItem
		// and onPrepareOptionsMenu.
		gotoTrackItem = menu.findItem(R.id.goto_current_track);
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);

		if (shareEnabled) {
			MenuItem share = menu.findItem(R.id.share);
			if (share != null) {
				ShareActionProvider provider = (ShareActionProvider)share.getActionProvider();
				if (provider != null) {
					provider.setShareHistoryFileName("share_history.xml");
					String shareStr = "";
					String title = this.getTitle().toString();
					if (playlist != null) {
						AudioItem item = playlist.getItem(this.trackIndex);
						if (item != null) {
							String itemTitle = item.getTitle();
							String episode = item.getArtist();
							String season = item.getAlbum();
							String date = item.getPubDate();
							boolean hasEpisode = episode != null && episode.length() > 0;
							boolean hasSeason = season != null && season.length() > 0;
							boolean hasDate = date != null && date.length() > 0;
							// Appends details in brackets. With episode E and season S the title
							// becomes "Title (E, S, date)"; a season alone gives "(S, date)", and
							// a date alone gives "(date)". A date that does not parse is left out.
							if (hasEpisode || hasSeason || hasDate) {
								itemTitle += " (";
								if (hasEpisode) {
									itemTitle += episode;
									if (hasSeason) {
										itemTitle += ", " + season;
									}
									if (hasDate) {
										Date pubDate = DateParser.parse(date);
										if (pubDate != null)
											itemTitle += ", " + DateUtils.formatDateTime(this, pubDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
									}
								} else {
									if (hasSeason) {
										itemTitle += season;
										if (hasDate) {
											Date pubDate = DateParser.parse(date);
											if (pubDate != null)
												itemTitle += ", " + DateUtils.formatDateTime(this, pubDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
										}
									}
								}
								if (hasDate && !hasEpisode && !hasSeason) {
									Date pubDate = DateParser.parse(date);
									if (pubDate != null)
										itemTitle += DateUtils.formatDateTime(this, pubDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
								}
								itemTitle += ")";
							}
							// The share text is the decorated title followed by the item URI;
							// without a playlist, the activity title is used.
							shareStr = itemTitle + " " + item.getUri();
						}
					} else {
						shareStr = title;
					}
					Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
					shareIntent.setType("text/plain");
					shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, getString(R.string.listening_to, shareStr));
					provider.setShareIntent(shareIntent);
				}
			}
		} else {
			// With sharing off, the share item is removed from the inflated menu.
			menu.removeItem(R.id.share);
		}

		ActionBarHelper.addMenuItems(inflater, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected void onDestroy() {
		ActivityHooks.onDestroy(this);
		super.onDestroy();

		// Releases the background drawable so the view does not keep the image after the activity
		// ends.
		if (backgroundImage != null) {
			backgroundImage.setImageDrawable(null);
			backgroundImage.setBackgroundDrawable(null);
			backgroundImage = null;
		}
	}

	/**
	 * Reloads the shared playlist when one exists and shows the requested track. An intent without
	 * TRACK_INDEX keeps the current track.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		if (intent != null)
			setIntent(intent);
		else
			return;

		Playlist pl = Podcast5219_PlaylistManager.getCurrentPlaylist();
		if (pl != null)
			playlist = pl;

		int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
		if (trackIndex != -1)
			showTrack(trackIndex);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.stop:
			if (isPlaylistTrackActive()) {
				Intent intent = new Intent("teldedor.burmeseradio.audio.action.STOP", null, getApplicationContext(), AudioService.class);
				startService(intent);
			}
			return true;
		case R.id.preferences:
			Intent intent = new Intent(this, PodcastPreferences.class);
			startActivity(intent);
			return true;
		case R.id.download:
			if (cacheService != null) {
				cacheService.download(getCurrentUri(), false, false);
			} else {
				intent = new Intent("teldedor.burmeseradio.AudioCache.action.DOWNLOAD", null,
						getApplicationContext(), AudioCacheService.class);
				intent.putExtra("teldedor.burmeseradio.extra.FROM_URI",
						getCurrentUri());
				intent.putExtra("teldedor.burmeseradio.extra.AUTOPLAY", false);
				startService(intent);
			}
			return true;
		case R.id.cancel_download:
			if (cacheService != null)
				cacheService.cancelDownload(getCurrentUri());
			return true;
		case R.id.rewind:
			if (this.isPlaylistTrackActive()) {
				audioService.seekTo(0);
				if (cacheService != null && playlist != null) {
					AudioItem playlistItem = playlist.getCurrentItem();
					if (playlistItem != null) 
						cacheService.setProgress(playlistItem.getUri(), 0);
				}
				if (this.getSeekBar() != null && isCurrentTrackPlaying()) {
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
			}
			return true;
		case R.id.goto_current_track:
			if (playlist != null) {
				int index = playlist.getCurrentIndex();
				// A current index of -1 means the playlist has no current track, so a toast is
				// shown instead.
				if (index != -1) {
					showTrack(index);
				} else {
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
			return true;
		case R.id.delete:
			if (cacheService != null) {
				cacheService.deleteItem(getCurrentUri());
			} else {
				intent = new Intent("teldedor.burmeseradio.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
				intent.putExtra("teldedor.burmeseradio.extra.FROM_URI", getCurrentUri());
				startService(intent);
			}
			return true;
		default:
			// Ids not handled here go to ActionBarHelper first, then to the superclass.
			if (ActionBarHelper.handleMenuItem(this, item))
				return true;
		}
		return super.onOptionsItemSelected(item);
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
		}
	}

	/**
	 * Sets every visibility from scratch each time the menu is prepared, unlike updateMenuItems,
	 * which changes only what differs. Here cancel is shown for QUEUED as well as DOWNLOADING.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		if (gotoTrackItem != null) {
			if (playlist != null && audioService != null) {
				int currentTrackIndex = -1;
				Playlist currentPlaylist = playlist;
				boolean currentTrackInPlaylist = currentPlaylist.isSamePlaylist(audioService.getPlaylist());
				if (currentPlaylist != null)
					currentTrackIndex = currentPlaylist.getCurrentIndex();
				// Go-to is shown when the service holds this playlist and the playlist's current
				// index is set and differs from the shown track.
				gotoTrackItem.setVisible(currentTrackInPlaylist && currentTrackIndex != -1 && currentTrackIndex != trackIndex);
			} else {
				gotoTrackItem.setVisible(false);
			}
		}

		// All three download items are hidden when downloads are off or the cache service or
		// playlist is missing.
		if (downloadEnabled && cacheService != null && playlist != null) {
			String uri = getCurrentUri();
			boolean available = false;
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null) {
				if (item.isDownloadable() && !cacheService.isCached(uri)) {
					// file is online but not in cache
					available = true;
				}
			}
			if (downloadItem != null) {
				downloadItem.setVisible(available && canDownload(uri));
			}
			if (cancelDownloadItem != null) {
				cancelDownloadItem.setVisible(available && this.isQueuedOrDownloading(uri));
			}
			if (deleteItem != null)
				deleteItem.setVisible(item != null && item.isDownloadable()
						&& cacheService.isCached(getCurrentUri()));
		} else {
			if (downloadItem != null)
				downloadItem.setVisible(false);
			if (cancelDownloadItem != null)
				cancelDownloadItem.setVisible(false);
			if (deleteItem != null)
				deleteItem.setVisible(false);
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
		// Read back in onCreate as trackIndex.
		outState.putInt("Track", trackIndex);
	}

	/**
	 * Loads the playlist and shows the track from trackIndex, or from the intent's TRACK_INDEX
	 * when none is set. It then binds both services, registers the three receivers and refreshes
	 * the playback UI.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		ActivityHooks.onStart(this);

		if (playlist == null) {
			playlist = Podcast5219_PlaylistManager.getCurrentPlaylist();
			Playlist pl = Podcast5219_PlaylistManager.getCurrentPlaylist();
			playlist = pl;
		}
		if (playlist != null) {
			if (this.trackIndex != -1) {
				showTrack(this.trackIndex);
			} else {
				Intent intent = getIntent();
				if (intent != null) {
					int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
					if (trackIndex != -1)
						showTrack(trackIndex);
				}
			}
		}

		// Read on every start, so a play mode changed in preferences applies on return.
		defaultPlayerType = PodcastPreferences.getPlayMode(this);

		// The requested flag stops a second bind while a connection is still pending.
		if (!audioBound && !audioBindRequested) {
			audioBindRequested = true;
			Intent service = new Intent("teldedor.burmeseradio.audio.action.START", null, getApplicationContext(), AudioService.class);
			service.putExtra("teldedor.burmeseradio.extra.PLAYER_TYPE", 2);
			bindService(service, audioConnection, Context.BIND_AUTO_CREATE);
		}

		if (!cacheServiceBound && !cacheBinding) {
			cacheBinding = true;
			Intent cacheIntent = new Intent("teldedor.burmeseradio.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
			bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver is registered only when its field is null; onStop unregisters it and
		// clears the field, so every start registers exactly once.
		if (audioReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("teldedor.burmeseradio.broadcast.STATE_CHANGED");
			intentFilter.addAction("teldedor.burmeseradio.broadcast.NOW_PLAYING_TEXT_CHANGED");
	        intentFilter.addAction("teldedor.burmeseradio.broadcast.POSITION_CHANGED");
	        intentFilter.addAction("teldedor.burmeseradio.broadcast.TRACK_CHANGED");
			intentFilter.addAction("teldedor.burmeseradio.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new Podcast5219_Episode$AudioServiceReceiver(this);
			if (audioReceiver != null)
				registerReceiver(audioReceiver, intentFilter);
		}
		
		if (downloaderReceiver == null) {
			IntentFilter downloadFilter = new IntentFilter("teldedor.burmeseradio.FileDownloader.broadcast.DOWNLOADED");
			downloadFilter.addAction("teldedor.burmeseradio.FileDownloader.broadcast.PROGRESS");
			downloadFilter.addAction("teldedor.burmeseradio.FileDownloader.broadcast.CANCELLED");
			downloadFilter.addAction("teldedor.burmeseradio.FileDownloader.broadcast.ERROR");
			downloadFilter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new Podcast5219_Episode$FileDownloaderReceiver(this);
			if (downloaderReceiver != null) {
				registerReceiver(downloaderReceiver, downloadFilter);
			}
		}

		if (cacheReceiver == null) {
			IntentFilter cacheFilter = new IntentFilter("teldedor.burmeseradio.AudioCache.broadcast.DOWNLOADED");
			cacheFilter.addAction("teldedor.burmeseradio.AudioCache.broadcast.STATUS_CHANGE");
			cacheFilter.addAction("teldedor.burmeseradio.AudioCache.broadcast.ALREADY_IN_CACHE");
			cacheFilter.addAction("teldedor.burmeseradio.AudioCache.broadcast.DELETED");
			cacheFilter.addAction("teldedor.burmeseradio.AudioCache.broadcast.CANCELLED");
			cacheFilter.addAction("teldedor.burmeseradio.AudioCache.broadcast.ERROR");
			cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheReceiver = new Podcast5219_Episode$AudioCacheServiceReceiver(this);
			if (cacheReceiver != null) {
				registerReceiver(cacheReceiver, cacheFilter);
			}
		}

		refreshPlaybackUi();
		Analytics.startSession(this, "Podcast Episode");
	}

	/**
	 * Saves the cache under the same file name the cache receiver watches for LOADED, through the
	 * bound service or a SAVE_CACHE intent. Both services are then unbound and all receivers
	 * unregistered. statusText and seekBar are cleared so the next start looks them up again.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		if (cacheService != null) {
			cacheService.saveCache("Podcast5219_cache.dat");
		} else {
			Intent intent = new Intent("teldedor.burmeseradio.AudioCache.action.SAVE_CACHE", null, getApplicationContext(), AudioCacheService.class);
			intent.putExtra("teldedor.burmeseradio.extra.FILENAME", "Podcast5219_cache.dat");
			startService(intent);
		}
		// Unbinds even if the bind is only pending. The flags and service field are reset so
		// onStart binds afresh.
		if (audioBound || audioBindRequested) {
			unbindService(audioConnection);
			audioBound = false;
			audioBindRequested = false;
			audioService = null;
		}
		if (cacheServiceBound || cacheBinding) {
			unbindService(cacheConnection);
			cacheServiceBound = false;
			cacheBinding = false;
			cacheService = null;
		}
		if (audioReceiver != null) {
			unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (downloaderReceiver != null) {
			unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (cacheReceiver != null) {
			unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}
		statusText = null;
		seekBar = null;
		ActivityHooks.onStop(this);
		Analytics.endSession(this);
	}
}
