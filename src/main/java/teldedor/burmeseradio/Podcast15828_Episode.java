/*
 * Shows one episode from the shared podcast playlist and lets the user play, pause, stop, rewind,
 * stream, download, cancel or delete it. onStart binds the audio and cache services, registers
 * three broadcast receivers and loads the track index from saved state or the launching intent.
 * onStop saves the cache file, unbinds, unregisters and drops cached views, so the service fields
 * are null outside the start-to-stop window. Receivers and listener classes reach this activity
 * through package fields and static accessors. Playback and cache state flow back through
 * broadcasts that refresh the status text, seek bar, buttons and menus.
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

public class Podcast15828_Episode extends SherlockActivity {
	
	/**
	 * While false, onPrepareOptionsMenu hides the download, cancel and delete items, and
	 * onCreateContextMenu adds no download entries.
	 */
	private static boolean downloadEnabled = false;
	
	private static ThemeHelper themeHelper = new ThemeHelper();
	
	/**
	 * This podcast's position in ActionBarHelper's list, resolved in onCreate; it is -1 until
	 * then, and a negative result makes the title fall back to the app name.
	 */
	int podcastId = -1;
	
	private ImageView backgroundImage;

	/**
	 * Bound service instances; they are non-null only between their connection callbacks and
	 * onStop, so every use checks for null.
	 */
	AudioService audioService;
	AudioCacheService cacheService;
	
	private Podcast15828_Episode$AudioCacheServiceReceiver cacheReceiver;
	private Podcast15828_Episode$FileDownloaderReceiver downloadReceiver;
	private Podcast15828_Episode$AudioServiceReceiver audioReceiver;
	
	private ImageButton playButton;
	private ImageButton pauseButton;
	private View buttonsView;

	SeekBar seekBar;
	TextView currentTimeText;
	private TextView totalTimeText;
	
	private TextView statusText;
	
	/**
	 * Looked up lazily and shared with the receivers; it stays null if the layout has no
	 * download_progress view.
	 */
	ProgressBar downloadProgress;

	/**
	 * Index of the shown item in playlist, where -1 means none is loaded yet; onSaveInstanceState
	 * saves it under "Track".
	 */
	int trackIndex = -1;
	
	Playlist playlist;

	/**
	 * The connecting flags stop onStart from binding twice while a bind is pending, and they make
	 * onStop unbind even before the connection completes.
	 */
	boolean audioBound;
	boolean cacheBound;
	private boolean audioConnecting;
	private boolean cacheConnecting;

	private MenuItem gotoCurrentTrackItem;
	
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;
	
	boolean audioCacheFlag;
	
	private PositionTimer positionTimer;
	Runnable seekUpdater;
	
	private boolean shareEnabled = false;
	
	/**
	 * Play mode used by the Play context item; every onStart reloads it from PodcastPreferences.
	 */
	PlayMode streamMode = PlayMode.STREAM;
	
	/**
	 * Created with the activity, so it posts to the thread that constructs the activity; the cache
	 * receiver uses it for delayed status work.
	 */
	final Handler handler = new Handler();
	
	private PlayClickListener2 playClickListener = new PlayClickListener2(this);
	private PauseClickListener2 pauseClickListener = new PauseClickListener2(this);
	private ServiceConnection audioConnection = new AudioConnection(this);
	private ServiceConnection cacheConnection = new CacheConnection2(this);
	
	public Podcast15828_Episode() {
		// The timer and the seek updater are built here because they capture this activity, as the
		// listener and connection initializers above do.
		positionTimer = new PositionTimer(new PositionUpdater2(this));

		seekUpdater = new SeekUpdater(this);
	}
	
	/**
	 * Finds the seek bar on first use and caches it; onStop clears the cache, so a later call
	 * looks it up again.
	 */
	final SeekBar getSeekBar() {
		
		if (this.seekBar == null) {
			this.seekBar = (SeekBar)findViewById(R.id.seekbar);
		}

		return this.seekBar;
	}
	
	/**
	 * Returns the cache status for fromUri unless it is NONE or the cache service is unbound, in
	 * which case def is returned; with no service and def PLAYING, the result is PLAYING.
	 */
	final CacheStatus getStatusOrDefault(final String fromUri, final CacheStatus def) {
		
		CacheStatus status = (this.cacheService != null) ? this.cacheService.getStatus(fromUri) : CacheStatus.NONE;
		if (status == CacheStatus.NONE) {
			status = def;
		}
		
		return status;
	}
	
	/**
	 * Shows the item at track: sets trackIndex, fills the text views, restores status and seek
	 * progress, syncs the menus and, if the audio service is bound, the controls. A missing
	 * playlist or item returns early and leaves trackIndex unchanged.
	 */
	private void loadTrack(final int track) {

		if (this.playlist == null) {
			return;
		}
		
		final AudioItem item = this.playlist.getItem(track);
		if (item == null) {
			return;
		}
		
		this.trackIndex = track;
		
		final String title = item.getTitle();
		final String description = item.getDescription();
		String date = "";
		
		final String timestamp = item.getPubDate();
		// A parsable publish date is shown relative to now in abbreviated form, while an
		// unparsable one is shown as its raw text.
		if (timestamp != null && timestamp.length() > 0) {
			
			final Date d = DateParser.parse(item.getPubDate());
			final Date now = new Date();

			if (d != null) {
				date = DateUtils.getRelativeTimeSpanString(d.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
			} else {
				date = item.getPubDate();
			}
		}
		
		final TextView titleText = (TextView)findViewById(R.id.title_text);
		if (titleText != null) {
			titleText.setText(title);
		}
		
		final TextView trackText = (TextView)findViewById(R.id.track_text);
		if (this.trackIndex != -1 && this.playlist != null) {
			
			// The position is one-based: trackIndex 0 in a playlist of 12 passes 1 and 12 to
			// x_of_y.
			final String trackString = getString(R.string.x_of_y, this.trackIndex + 1, this.playlist.size());
			if (trackText != null) {
				trackText.setText(trackString);
				trackText.setVisibility(View.VISIBLE);
			}
		} else {
			if (trackText != null) {
				trackText.setVisibility(View.GONE);
			}
		}
		
		final TextView dateText = (TextView)findViewById(R.id.date_text);
		if (date != null && date.length() > 0) {
			
			if (dateText != null) {
				dateText.setText(date);
				dateText.setVisibility(View.VISIBLE);
			}
		} else {
			if (dateText != null)
			dateText.setVisibility(View.GONE);
		}
		
		final TextView descriptionText = (TextView)findViewById(R.id.description_text);
		if (descriptionText != null) {
			if (description != null) {
				descriptionText.setText(description);
			} else {
				descriptionText.setText(getString(R.string.no_description));
			}
		}
		
		// The artist is a constant empty string, so the else branch below hides all three artist
		// views.
		final String artist = "";
		
		final TextView artistHeading = (TextView)findViewById(R.id.artist_heading);
		final View artistLine = findViewById(R.id.artist_line);
		final TextView artistText = (TextView)findViewById(R.id.artist_text);
		
		if (artist.length() > 0) {
			
			if (artistHeading != null) {
				artistHeading.setVisibility(View.VISIBLE);
			}
			
			if (artistLine != null) {
				artistLine.setVisibility(View.VISIBLE);
			}
			
			if (artistText != null) {
				artistText.setText(artist);
				artistText.setVisibility(View.VISIBLE);
			}
		} else {
			
			if (artistHeading != null) {
				artistHeading.setVisibility(View.GONE);
			}
			
			if (artistLine != null) {
				artistLine.setVisibility(View.GONE);
			}
			
			if (artistText != null) {
				artistText.setVisibility(View.GONE);
			}
		}

		refreshStatus(item.getUri());
		
		if (item.getDuration() > 0) {
			
			final String duration = TimeFormatter.formatSeconds(item.getDuration());
			setTotalTime(duration);

			if (getSeekBar() != null) {
				// The item duration is in seconds and the seek bar works in milliseconds, so 90
				// seconds gives a max of 90000.
				this.seekBar.setMax(item.getDuration() * 1000);
			}
		}
		
		// This runs after setMax, so a saved position is not clamped by a smaller max left from a
		// previous track.
		restoreProgress(item.getUri());
		
		updateGotoMenuItem();
		updateOptionsMenu();
		
		// Update Play and Pause buttons.
		if (this.audioService != null) {

			updatePlayPauseButtons(this.audioService.isPlaying());
			
			// Update status.
			final PlaybackState playbackState = this.audioService.getState();
			// Same branching as onPlaybackStateChanged, applied to the state read directly from
			// the service instead of from a broadcast.
			if (playbackState == PlaybackState.Playing) {
				
				updateSeekBar();
				startSeekUpdates();
				updateStatus(getStatusOrDefault(getCurrentUri(), CacheStatus.PLAYING));
				
			} else if (playbackState == PlaybackState.Paused) {

				stopSeekUpdates();
				updateStatus(CacheStatus.PAUSED);
				
			} else if (playbackState == PlaybackState.Stopped) {

				resetProgress();
				this.startSeekUpdates();

				updateStatus(getStatusOrDefault(getCurrentUri(), CacheStatus.STOPPED));
				
			} else if (playbackState == PlaybackState.Preparing) {
				
				startSeekUpdates();
				
				if (this.playlist != null) {

					final AudioItem currentItem = this.playlist.getItem(this.trackIndex);
					if (currentItem != null && currentItem.isDownloadable()) {

						// Buffering is shown only for a downloadable item that is not yet cached,
						// or whenever the cache service is unbound.
						if (cacheService == null || cacheService.isCached(currentItem.getUri()) == false) {
							setStatusText(getString(R.string.buffering));
						}
					}
				}
			}
		}
		
		// Builds the analytics category "Podcast (<podcast name>)" for a "Show Track" event
		// labelled with the item title.
		final StringBuilder activityTitle = new StringBuilder();
		activityTitle.append("Podcast");
		
		final String podcastName = ActionBarHelper.getPodcastTitle(this, podcastId);
		activityTitle.append(" (");
		activityTitle.append(podcastName);
		activityTitle.append(")");
		
		final String trackName = "Show Track";
		Analytics.trackEvent(activityTitle.toString(), trackName, title);
	}
	
	/**
	 * startService keeps the service running independently of the binding. The bind happens only
	 * once; an already bound service just refreshes the seek bar.
	 */
	private void startAudioService(final Intent intent) {
		
		startService(intent);

		if (this.audioBound == false) {
			
			this.audioConnecting = true;
			bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
			
		} else {
			updateSeekBar();
		}
	}
	
	/**
	 * Skips ids that are already in the menu, so repeated builds add no duplicate entries.
	 */
	private static void addMenuItem(final ContextMenu menu, final int itemId, final int stringId) {
		
		if (menu.findItem(itemId) == null) {
			menu.add(Menu.NONE, itemId, Menu.NONE, stringId);
		}
	}

	// Accessors for the receivers and listeners of this activity.
	static void showTrack(final Podcast15828_Episode episode, final int track) {
		episode.loadTrack(track);
	}

	/**
	 * Uses the same bar rule as the download receiver: the bar is hidden once progress reaches
	 * max.
	 */
	static void setDownloadProgress(final Podcast15828_Episode episode, final int progress, final int max) {
		
		if (episode.downloadProgress == null) {
			episode.downloadProgress = (ProgressBar)episode.findViewById(R.id.download_progress);
		}
		
		if (episode.downloadProgress != null) {
			episode.downloadProgress.setMax(max);
			episode.downloadProgress.setProgress(progress);
			episode.downloadProgress.setVisibility(progress < max ? View.VISIBLE : View.GONE);
		}
	}

	static void startAudio(final Podcast15828_Episode episode, final Intent intent) {
		episode.startAudioService(intent);
	}

	/**
	 * Applies a playback state from the audio service. Playing restarts seek updates and shows the
	 * cached status or PLAYING, and paused stops the updates. Stopped zeroes the progress and
	 * shows the cached status or nothing. Preparing shows buffering for a downloadable item that
	 * is not yet cached.
	 */
	static void onPlaybackStateChanged(final Podcast15828_Episode episode, final PlaybackState playbackState) {
		
		episode.updatePlayPauseButtons(playbackState == PlaybackState.Playing);
		
		if (playbackState == PlaybackState.Playing) {
			
			episode.updateSeekBar();
			episode.startSeekUpdates();
			episode.updateStatus(episode.getStatusOrDefault(episode.getCurrentUri(), CacheStatus.PLAYING));
			
		} else if (playbackState == PlaybackState.Paused) {
			
			episode.stopSeekUpdates();
			episode.updateStatus(CacheStatus.PAUSED);
			
		} else if (playbackState == PlaybackState.Stopped) {

			episode.resetProgress();
			episode.startSeekUpdates();

			episode.updateStatus(episode.getStatusOrDefault(episode.getCurrentUri(), CacheStatus.STOPPED));
			
		} else if (playbackState == PlaybackState.Preparing) {
			
			episode.startSeekUpdates();
			
			if (episode.playlist != null) {

				final AudioItem item = episode.playlist.getItem(episode.trackIndex);
				if (item != null && item.isDownloadable()) {

					if (episode.cacheService == null || episode.cacheService.isCached(item.getUri()) == false) {
						episode.setStatusText(episode.getString(R.string.buffering));
					}
				}
			}
		}
	}

	static void showStatus(final Podcast15828_Episode episode, final CacheStatus status) {
		episode.updateStatus(status);
	}

	static void play(final Podcast15828_Episode episode, final PlayMode playMode) {
		episode.startPlayback(playMode);
	}

	/**
	 * Stores status for fromUri together with the player position when the service reports one,
	 * and otherwise stores the status alone; nothing happens without a URI, a cache service or a
	 * playlist.
	 */
	static void saveCacheStatus(final Podcast15828_Episode episode, final String fromUri, final CacheStatus status) {
		
		if (fromUri != null && episode.cacheService != null && episode.playlist != null) {

			int position = -1;
			if (episode.audioService != null) {
				position = episode.audioService.getPosition();
			}
			
			if (position != -1) {
				episode.cacheService.updateStatus(fromUri, position, status);
			} else {
				episode.cacheService.setStatus(fromUri, status);
			}
		}
	}

	/**
	 * STOPPED and READY clear the text instead of showing a label; every other status shows its
	 * getLabel text.
	 */
	private void updateStatus(final CacheStatus status) {

		if (this.statusText == null) {
			this.statusText = (TextView)findViewById(R.id.status_text);
		}
		
		if (this.statusText != null) {
			
			if (status == CacheStatus.STOPPED || status == CacheStatus.READY) {
				this.statusText.setText("");
			} else {
				this.statusText.setText(status.getLabel(this));
			}
		}
	}

	/**
	 * Local files and live streams play directly. A downloadable item plays from the cache when
	 * cached; otherwise it streams in STREAM mode or is queued for download in any other mode.
	 * Each play path sends the seek bar position as the start point and saves it as the item's
	 * progress. Any other item is ignored.
	 */
	private void startPlayback(final PlayMode playMode) {
		
		if (this.playlist == null || this.playlist.isValidIndex(this.trackIndex) == false) {
			return;
		}

		if (this.audioService != null) {
			
			// The bound service gets this playlist before the play intent, so that TRACK_INDEX
			// refers to it.
			this.audioService.setPlaylist(this.playlist);
			this.audioService.refresh();
				
			this.audioService.setActive(true);
		}
		
		final AudioItem item = this.playlist.getItem(this.trackIndex);
		if (item == null) {
			return;
		}

		if (item.isLocal() || item.getTrackType().isLiveStream()) {

			final Intent audioIntent = new Intent("teldedor.burmeseradio.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
			
			audioIntent.putExtra("teldedor.burmeseradio.extra.TRACK_INDEX", this.trackIndex);
			audioIntent.putExtra("teldedor.burmeseradio.extra.PLAYER_TYPE", 2);
			final int seekPosition = getSeekPosition();
			audioIntent.putExtra("teldedor.burmeseradio.extra.SEEK_TO", seekPosition);
			
			if (this.cacheService != null) {
				this.cacheService.setProgress(item.getUri(), seekPosition);
			}
			updateStatus(CacheStatus.PLAYING);
			startAudioService(audioIntent);
			
		} else if (item.isUnavailable() == false && item.isDownloadable()) {

			if (cacheService != null) {
				
				if (cacheService.isCached(item.getUri())) {
					
					final Intent audioIntent = new Intent("teldedor.burmeseradio.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
					
					audioIntent.putExtra("teldedor.burmeseradio.extra.TRACK_INDEX", this.trackIndex);
					audioIntent.putExtra("teldedor.burmeseradio.extra.PLAYER_TYPE", 2);
					final int seekPosition = getSeekPosition();
					audioIntent.putExtra("teldedor.burmeseradio.extra.SEEK_TO", seekPosition);
					
					this.cacheService.setProgress(item.getUri(), seekPosition);
					
					// When the service is already on this URI and streaming it, the label says
					// STREAMING even though a cached copy exists.
					if (audioService != null && isCurrentTrack(audioService.getCurrentItem().getUri()) && audioService.isStreaming()) {
						updateStatus(CacheStatus.STREAMING);
					} else {
						updateStatus(CacheStatus.PLAYING);
					}

					startAudioService(audioIntent);
					
				} else {

					if (playMode == PlayMode.STREAM) {
						
						final Intent audioIntent = new Intent("teldedor.burmeseradio.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
						
						audioIntent.putExtra("teldedor.burmeseradio.extra.TRACK_INDEX", this.trackIndex);
						audioIntent.putExtra("teldedor.burmeseradio.extra.PLAYER_TYPE", 2);
						final int seekPosition = getSeekPosition();
						audioIntent.putExtra("teldedor.burmeseradio.extra.SEEK_TO", seekPosition);
						
						this.cacheService.setProgress(item.getUri(), seekPosition);
						
						// If the service is already on this URI and playing a local file, the
						// label says PLAYING instead of STREAMING.
						if (audioService != null && isCurrentTrack(audioService.getCurrentItem().getUri()) && audioService.isPlayingLocalFile()) {
							updateStatus(CacheStatus.PLAYING);
						} else {
							updateStatus(CacheStatus.STREAMING);
						}

						startAudioService(audioIntent);	
						
					} else {

						// A download starts only if the item is not queued, downloading,
						// downloaded or playing; it uses the same download arguments as the
						// Download & Play context item.
						if (canDownload(item.getUri())) {

							final String fromUri = item.getUri();
							if (fromUri != null && fromUri.length() > 0) {

								if (StorageChecker.isExternalStorageAvailable()) {

									this.cacheService.setProgress(item.getUri(), getSeekPosition());
									
									if (this.cacheService.download(fromUri, false, true) == false) {
										Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
									}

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

	private void updatePlayPauseButtons(final boolean playing) {
		
		if (this.playButton == null) {
			this.playButton = (ImageButton)findViewById(R.id.play);
		}
		
		if (this.pauseButton == null) {
			this.pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		
		if (this.buttonsView == null) {
			this.buttonsView = (View)findViewById(R.id.buttons);
		}

		if (this.buttonsView != null) {
			this.buttonsView.setOnClickListener(playing ? this.pauseClickListener : this.playClickListener);
		}
		
		if (this.playButton != null) {
			this.playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
		}
		
		if (this.pauseButton != null) {
			this.pauseButton.setVisibility(playing == false ? View.GONE : View.VISIBLE);
		}
	}

	/**
	 * True only with a bound cache service and a status other than QUEUED, DOWNLOADING, DOWNLOADED
	 * or PLAYING; an unbound service gives false.
	 */
	private boolean canDownload(final String fromUri) {
		
		boolean canDownload = false;
		
		if (cacheService != null) {

			final CacheStatus status = cacheService.getStatus(fromUri);
			
			canDownload = (status != CacheStatus.QUEUED 
				&& status != CacheStatus.DOWNLOADING 
				&& status != CacheStatus.DOWNLOADED
				&& status != CacheStatus.PLAYING);
		}
		
		return canDownload;
	}

	/**
	 * True when the bound audio service holds the same playlist as this screen, whichever track it
	 * is on.
	 */
	private boolean isServiceTrackInPlaylist() {
		
		return (this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(audioService.getPlaylist()));
	}

	private boolean isQueuedOrDownloading(final String fromUri) {
		
		boolean result = false;
		
		if (cacheService != null) {

			final CacheStatus status = cacheService.getStatus(fromUri);
			
			result = (status == CacheStatus.QUEUED || status == CacheStatus.DOWNLOADING);
		}
		
		return result;
	}

	static void hideDownloadProgress(final Podcast15828_Episode episode) {
		
		if (episode.downloadProgress == null) {
			episode.downloadProgress = (ProgressBar)episode.findViewById(R.id.download_progress);
		}
		
		if (episode.downloadProgress != null) {
			episode.downloadProgress.setVisibility(View.GONE);
		}
	}

	/**
	 * Stricter than isServiceTrackInPlaylist: the service must also be on the shown track index.
	 */
	boolean isCurrentTrackPlaying() {
		return (audioService != null) 
			&& (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) 
			&& (audioService.getTrackIndex() == trackIndex);
	}

	/**
	 * A null or empty uri never counts as current, so an empty result from getCurrentUri cannot
	 * match.
	 */
	final boolean isCurrentTrack(final String uri) {
		
		if (uri != null && uri.length() > 0) {
			
			return uri.equals(getCurrentUri());
		}

		return false;
	}
	
	/**
	 * Pauses only when the service is on this playlist and track; PAUSED is stored in the cache
	 * before the pause intent is sent.
	 */
	final void pausePlayback() {
		
		if (this.audioService != null && this.playlist != null) {
			
			final boolean isTrackPlaying = this.playlist.isSamePlaylist(audioService.getPlaylist()) && (audioService.getTrackIndex() == trackIndex);
			if (isTrackPlaying == true) {
				
				if (this.cacheService != null) {
					this.cacheService.setStatus(getCurrentUri(), CacheStatus.PAUSED);
				}
				
				final Intent intent = new Intent("teldedor.burmeseradio.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
				startService(intent);
			}
		}
	}
	
	/**
	 * Sets raw text, unlike updateStatus, which maps a CacheStatus to its label; both look the
	 * view up lazily.
	 */
	final void setStatusText(final String text) {
		
		if (this.statusText == null) {
			this.statusText = (TextView)findViewById(R.id.status_text);
		}
		
		if (this.statusText != null) {
			this.statusText.setText(text);
		}	
	}

	/**
	 * Seek bar progress in milliseconds, or 0 when there is no seek bar.
	 */
	private int getSeekPosition() {
		
		return (getSeekBar() != null) ? this.seekBar.getProgress() : 0;
	}
	
	final void refreshStatus(final String uri) {
		
		// Without a cache service nothing changes, so the previous status text stays.
		if (cacheService != null) {
			updateStatus(cacheService.getStatus(uri));
		}
	}
	
	/**
	 * Returns an empty string without a playlist or an item at trackIndex.
	 */
	final String getCurrentUri() {
		
		final AudioItem item = (this.playlist != null) ? this.playlist.getItem(this.trackIndex) : null;
		return (item != null) ? item.getUri() : "";
	}
	
	/**
	 * No saved progress resets the seek bar, so that it does not keep another episode's position.
	 */
	final void restoreProgress(final String uri) {

		if (this.cacheService != null) {
			
			final int progress = this.cacheService.getProgress(uri);
			
			// A progress of 0 or a missing seek bar resets instead, and without a cache service
			// nothing changes at all.
			if (progress > 0 && getSeekBar() != null) {
			
				this.seekBar.setProgress(progress);

				final String seekPosition = TimeFormatter.formatMillis(progress);
				setCurrentTime(seekPosition);
			} else {
				resetProgress();
			}
		}
	}

	/**
	 * Shows Goto when the bound service holds this playlist and the playlist's current index
	 * differs from the shown track; the menu is invalidated only when visibility actually changes.
	 */
	final void updateGotoMenuItem() {
		
		if (this.gotoCurrentTrackItem != null) {
			
			boolean oldVisible = this.gotoCurrentTrackItem.isVisible();
			boolean visible = (this.audioService != null && trackIndex != -1 && isServiceTrackInPlaylist() && (this.playlist == null || this.playlist.getCurrentIndex() != trackIndex));
			
			if (oldVisible != visible) {
				this.gotoCurrentTrackItem.setVisible(visible);
				invalidateOptionsMenu();
			}
		}
	}
	
	private void setTotalTime(final String totalTime) {
		
		if (this.totalTimeText == null) {
			this.totalTimeText = (TextView)findViewById(R.id.time_total);
		}
		
		if (this.totalTimeText != null) {
			this.totalTimeText.setText(totalTime);
		}
	}
	
	/**
	 * Recomputes the visibility of the download, cancel and delete items from the cache service
	 * and invalidates the menu only if one of them changed; with no cache service or playlist, all
	 * three are hidden.
	 */
	final void updateOptionsMenu() {
		
		boolean invalidateOptions = false;
		
		if (cacheService != null && this.playlist != null) {
			
			final String currentUri = getCurrentUri();
			
			final AudioItem item = this.playlist.getItem(this.trackIndex);
			final boolean canDownload = (item != null && item.isDownloadable() && (cacheService.isCached(currentUri) == false));
			
			if (this.downloadItem != null) {

				boolean oldVisible = this.downloadItem.isVisible();
				boolean visible = (canDownload && canDownload(currentUri));
				
				if (oldVisible != visible) {
					this.downloadItem.setVisible(visible);
					invalidateOptions = true;
				}
			}
			
			if (this.cancelDownloadItem != null) {

				boolean oldVisible = this.cancelDownloadItem.isVisible();
				// Cancel is offered here only while the status is DOWNLOADING, whereas
				// onPrepareOptionsMenu also allows QUEUED.
				boolean visible = (canDownload && cacheService != null && cacheService.getStatus(currentUri) == CacheStatus.DOWNLOADING);
				
				if (oldVisible != visible) {
					this.cancelDownloadItem.setVisible(visible);
					invalidateOptions = true;
				}
			}

			if (this.deleteItem != null) {

				boolean oldVisible = this.deleteItem.isVisible();
				// Delete is shown for any cached downloadable item; this method does not check
				// downloadEnabled.
				boolean visible = (item != null && item.isDownloadable() && cacheService.isCached(getCurrentUri()));
				
				if (oldVisible != visible) {
					this.deleteItem.setVisible(visible);
					invalidateOptions = true;
				}
			}
			
		} else {

			if (this.downloadItem != null && this.downloadItem.isVisible()) {
				this.downloadItem.setVisible(false);
				invalidateOptions = true;
			}
			
			if (this.cancelDownloadItem != null && this.cancelDownloadItem.isVisible()) {
				this.cancelDownloadItem.setVisible(false);
				invalidateOptions = true;
			}

			if (this.deleteItem != null && this.deleteItem.isVisible()) {
				this.deleteItem.setVisible(false);
				invalidateOptions = true;
			}
		}
		
		if (invalidateOptions) {
			invalidateOptionsMenu();
		}
	}
	
	final void setCurrentTime(final String currentTime) {
		
		if (this.currentTimeText == null) {
			this.currentTimeText = (TextView)findViewById(R.id.time_current);
		}
		
		if (this.currentTimeText != null) {
			this.currentTimeText.setText(currentTime);
		}
	}

	final void resetProgress() {
		
		if (this.seekBar == null) {
			this.seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		
		if (this.seekBar != null) {
			this.seekBar.setProgress(0);
		}
		
		setCurrentTime("0:00");
	}

	/**
	 * Always fetches the seek bar view again. With the service prepared on this track, max and
	 * position come from the service, and while it plays an update is posted 1 s later. Otherwise
	 * the position comes from the cache's saved progress, or 0.
	 */
	final void updateSeekBar() {
		
		this.seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (this.seekBar != null && this.audioService != null) {
			
			final boolean isTrackPlaying = (this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && (this.audioService.getTrackIndex() == trackIndex));
			
			if (this.audioService.isPrepared() && isTrackPlaying) {

				this.seekBar.setMax(this.audioService.getDuration());

				int position = this.audioService.getPosition();
				if (position > 0) {

					this.seekBar.setProgress(position);

					setCurrentTime(TimeFormatter.formatMillis(position));
					
				} else {

					this.seekBar.setProgress(0);
					
					setCurrentTime("0:00");
				}
				
				int duration = this.audioService.getDuration();
				if (duration > 0) {
					setTotalTime(TimeFormatter.formatMillis(duration));
				} else {
					setTotalTime("0:00");
				}
				
				if (this.audioService.isPlaying()) {
					// postDelayed on the view schedules seekUpdater once, 1000 ms later.
					this.seekBar.postDelayed(this.seekUpdater, 1000);
				}
				
			} else {
				
				AudioItem item = null;
				if (this.playlist != null) {
					item = this.playlist.getItem(trackIndex);
				}
				
				if (this.cacheService != null && item != null) {
					
					int progress = this.cacheService.getProgress(item.getUri());
					if (progress > 0) {

						this.seekBar.setProgress(progress);

						setCurrentTime(TimeFormatter.formatMillis(progress));
						
					} else {

						this.seekBar.setProgress(0);
						
						setCurrentTime("0:00");
					}
				} else {
					
					this.seekBar.setProgress(0);
				}
			}
			
			// Each call attaches a new SeekBarListener that replaces the previous one.
			this.seekBar.setOnSeekBarChangeListener(new SeekBarListener(this));
			
			// Pause shows only if the service is playing and is on this track.
			this.updatePlayPauseButtons(this.audioService.isPlaying() && isTrackPlaying ? true : false);
		}
	}

	final void stopSeekUpdates() {
		
		if (this.positionTimer != null) {
			this.positionTimer.stop();
		}
	}

	final void startSeekUpdates() {
		
		// Needs currentTimeText to be looked up already; until setCurrentTime has run it is null,
		// and the timer is not started.
		if (this.positionTimer != null && this.currentTimeText != null) {
			
			this.positionTimer.start();
			this.currentTimeText.setVisibility(View.VISIBLE);
		}
	}

	static void showPlayButton(final Podcast15828_Episode episode) {
		episode.updatePlayPauseButtons(false);
	}
	
	@Override
	public void onBackPressed() {
		
		ActivityHooks.onBackPressed(this);
		
		finish();
	}

	@Override
	public boolean onContextItemSelected(final android.view.MenuItem item) {
		
		boolean handled = false;
		
		// Handles the ids 11 to 19 that onCreateContextMenu adds; without a bound cache service,
		// download and delete go as intents to AudioCacheService instead.
		switch (item.getItemId()) {
		
		case 11: // Download & Play
			
			if (cacheService != null) {

				cacheService.download(getCurrentUri(), false, true);
				
			} else {

				Intent intent = new Intent("teldedor.burmeseradio.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
				intent.putExtra("teldedor.burmeseradio.extra.FROM_URI", getCurrentUri());
				// The cache receiver starts playback when a DOWNLOADED broadcast carries AUTOPLAY
				// true.
				intent.putExtra("teldedor.burmeseradio.extra.AUTOPLAY", true);

				startService(intent);
			}
			
			Analytics.trackEvent("Podcast Episode", "Play", "Podcast15828");
			
			handled = true;
			break;

		case 12: // Download
			
			if (cacheService != null) {

				cacheService.download(getCurrentUri(), false, false);

			} else {
				
				Intent intent = new Intent("teldedor.burmeseradio.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
				intent.putExtra("teldedor.burmeseradio.extra.FROM_URI", getCurrentUri());
				intent.putExtra("teldedor.burmeseradio.extra.AUTOPLAY", false);

				startService(intent);
			}
			handled = true;
			break;
			
		case 13: // Cancel Download
			
			if (cacheService != null) {
				cacheService.cancelDownload(getCurrentUri());
			}
			
			handled = true;
			break;

		case 14: // Stream
			
			startPlayback(PlayMode.STREAM);
			
			Analytics.trackEvent("Podcast Episode", "Play", "Podcast15828");
			
			handled = true;
			break;
			
		case 15: // Play
			
			startPlayback(streamMode);
			
			Analytics.trackEvent("Podcast Episode", "Play", "Podcast15828");
			
			handled = true;
			break;
			
		case 16: // Pause
			
			if (isCurrentTrackPlaying()) {
				pausePlayback();
			}
			
			handled = true;
			break;
			
		case 17: // Stop
			
			// Stop is sent whenever the service holds this playlist, even if another track of it
			// is playing.
			if (isServiceTrackInPlaylist()) {

				final Intent intent = new Intent("teldedor.burmeseradio.audio.action.STOP", null, getApplicationContext(), AudioService.class);
				startService(intent);
			}
			
			handled = true;
			break;
			
		case 18: // Rewind
			
			if (isServiceTrackInPlaylist()) {
				
				// Seeks the service to 0 and clears the saved progress of the playlist's current
				// item, which may differ from the shown one; the seek bar is zeroed only when the
				// shown track is the one playing.
				this.audioService.seekTo(0);

				if (this.cacheService != null 
					&& this.playlist != null) {
					
					final AudioItem currentItem = this.playlist.getCurrentItem();
					if (currentItem != null) {
						this.cacheService.setProgress(currentItem.getUri(), 0);
					}
				}
				
				if (getSeekBar() != null && isCurrentTrackPlaying()) {
					
					this.seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
			}
			
			handled = true;
			break;
			
		case 19: // Delete

			if (cacheService != null) {
				
				cacheService.deleteItem(getCurrentUri());
				
			} else {
				
				final Intent intent = new Intent("teldedor.burmeseradio.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
				intent.putExtra("teldedor.burmeseradio.extra.FROM_URI", getCurrentUri());
				
				startService(intent);
			}

			handled = true;
			break;

		}
		
		if (handled == false) {
			handled = super.onContextItemSelected(item);
		}
		
		return handled;
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.podcast_episode_podcast15828);

        Analytics.init(this);
                
		final TextView statusText = (TextView)findViewById(R.id.status_text);
		if (statusText != null) {
			try {
				// An unparsable color is ignored, and the default text color stays.
				statusText.setTextColor(ColorParser.parseColor("#474747"));
			} catch (final IllegalArgumentException ex) {
				// Invalid color.
			}
		}

		if (this.playButton == null) {
			this.playButton = (ImageButton)findViewById(R.id.play);
		}
		
		if (this.playButton != null) {

			playButton.setOnClickListener(this.playClickListener);
			registerForContextMenu(this.playButton);
		}

		if (this.pauseButton == null) {
			this.pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		
		if (this.pauseButton != null) {

			this.pauseButton.setOnClickListener(this.pauseClickListener);
			registerForContextMenu(this.pauseButton);
		}

		if (this.buttonsView == null) {
			this.buttonsView = (View)findViewById(R.id.buttons);
		}

		if (this.buttonsView != null) {

			registerForContextMenu(this.buttonsView);
		}
		
		if (this.podcastId == -1) {
			// Looked up only if not set yet, using this podcast's class-name key.
			this.podcastId = ActionBarHelper.getPodcastIndex(this, "teldedor.burmeseradio.Podcast15828");
		}
		
		final ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			
			ActionBarHelper.setupActionBar(actionBar, true, themeHelper.resolve(this, "list"));
			
			if (this.podcastId >= 0) {
				
				final String podcastName = ActionBarHelper.getPodcastTitle(this, this.podcastId);
				ActionBarHelper.setTitle(actionBar, podcastName);
				
			} else {
				ActionBarHelper.setTitle(actionBar, getString(R.string.app_name));
			}
		}
		
		this.backgroundImage = (ImageView)findViewById(R.id.background_image);
		
		if (backgroundImage != null) {
			ImageHelper.setImage(backgroundImage, getResources(), R.drawable.podcast15828_background_image);
		}
		
		if (savedInstanceState != null) {

			// onSaveInstanceState always writes "Track", so the restored value is the index that
			// was shown, or -1.
			trackIndex = savedInstanceState.getInt("Track");
			// playlist is still null in onCreate of a new instance, so loading happens in onStart,
			// which uses the restored trackIndex.
			if (this.playlist != null && trackIndex != -1) {
				loadTrack(trackIndex);
			}
		}

		if (this.playlist != null) {
			if (this.trackIndex == -1) {
				final Intent intent = getIntent();
				if (intent != null) {
					
					final int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
					this.playlist = Podcast15828_PlaylistManager.getCurrentPlaylist();
					
					loadTrack(trackIndex);
				}
			}
		}

		ActivityHooks.onCreate(this);
		
		// Handle hardware volume button presses.
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
	}

	@Override
	public void onCreateContextMenu(final ContextMenu menu, final View view, final ContextMenu.ContextMenuInfo menuInfo) {
	
		// Builds the menu each time it opens; without a cache service or playlist only the header
		// is set.
		super.onCreateContextMenu(menu, view, menuInfo);
		
		if (menu != null) {
			
			menu.setHeaderTitle(R.string.audio_context_menu_title);
			
			if (cacheService == null || playlist == null) {
				return;
			}
			
			final AudioItem item = this.playlist.getItem(this.trackIndex);
			// For a downloadable item that is not cached, entries depend on cache and player
			// state; otherwise Play, Pause and Stop depend on the player alone.
			if (item != null && item.isDownloadable() && (cacheService.isCached(getCurrentUri()) == false)) {

				if (downloadEnabled && canDownload(getCurrentUri())) {
					
					addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play); // Download & Play
					addMenuItem(menu, 12, R.string.audio_context_menu_download); // Download
				}
				
				if (isQueuedOrDownloading(getCurrentUri())) {

					addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download); // Cancel Download
				}

				final String uri = getCurrentUri();
				boolean canStream = false;

				if (cacheService != null) {

					final CacheStatus status = cacheService.getStatus(uri);
					
					// Stream is offered only when the item is not streaming, downloading,
					// downloaded, playing or paused.
					canStream = (status != CacheStatus.STREAMING 
					 	&& status != CacheStatus.DOWNLOADING 
					 	&& status != CacheStatus.DOWNLOADED
					 	&& status != CacheStatus.PLAYING
					 	&& status != CacheStatus.PAUSED);
				}
				
				if (canStream) {

					addMenuItem(menu, 14, R.string.audio_context_menu_stream); // Stream
				}

				if (isCurrentTrackPlaying() && this.audioService.isPlaying()) {

					addMenuItem(menu, 16, R.string.audio_context_menu_pause); // Pause
				}

				if (isCurrentTrackPlaying() && (this.audioService.isPlaying() || audioService.isPaused())) {

					addMenuItem(menu, 17, R.string.audio_context_menu_stop); // Stop
				}
				
			} else {

				if (this.audioService != null) {
					
					if (isCurrentTrackPlaying() == false || this.audioService.isPlaying() == false) {

						addMenuItem(menu, 15, R.string.audio_context_menu_play); // Play
					}
				
					if (isCurrentTrackPlaying() && this.audioService.isPlaying()) {

						addMenuItem(menu, 16, R.string.audio_context_menu_pause); // Pause
					}

					if (isCurrentTrackPlaying() && (this.audioService.isPlaying() || audioService.isPaused())) {

						addMenuItem(menu, 17, R.string.audio_context_menu_stop); // Stop
					}

				} else {
					
					// With no audio service, isCurrentTrackPlaying is false, so the condition
					// short-circuits and Play is added.
					if (isCurrentTrackPlaying() == false || this.audioService.isPlaying() == false) {

						addMenuItem(menu, 15, R.string.audio_context_menu_play); // Play
					}
				}
			}

			// Rewind is offered only when the seek bar is past 0, and Delete only when the item is
			// cached.
			if (this.seekBar != null && this.seekBar.getProgress() > 0) {
				addMenuItem(menu, 18, R.string.audio_context_menu_rewind); // Rewind
			}
			
			if (cacheService.isCached(getCurrentUri())) {
				
				addMenuItem(menu, 19, R.string.audio_context_menu_delete); // Delete
			}
		}
	}

	@Override
	protected Dialog onCreateDialog(final int dialogId) {
		
		Dialog dialog = null;
		
		switch (dialogId) {
		// DialogFactory creates and prepares dialog id 0; other ids go to the base class.
		case 0:
			dialog = DialogFactory.createDialog(this);
			break;
			
		default:
			dialog = super.onCreateDialog(dialogId);
			break;
		}
		
		return dialog;
	}
	
	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		
		MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);
		
		// Keeps references to the items that updateOptionsMenu and onPrepareOptionsMenu toggle
		// later.
		gotoCurrentTrackItem = menu.findItem(R.id.goto_current_track);
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);
		
		if (shareEnabled) {
			
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				
				ShareActionProvider actionProvider = (ShareActionProvider)shareItem.getActionProvider();
				if (actionProvider != null) {
					
					actionProvider.setShareHistoryFileName("share_history.xml");
					
					String shareTitle = "";
					
					String activityTitle = getTitle().toString();
					if (this.playlist != null) {
						
						AudioItem currentItem = this.playlist.getItem(trackIndex);
						if (currentItem != null) {
							
							String trackName = currentItem.getTitle();
							String author = currentItem.getArtist();
							String programName = currentItem.getAlbum();
							String pubDate = currentItem.getPubDate();
							
							boolean hasAuthor = (author != null && author.length() > 0);
							boolean hasProgram = (programName != null && programName.length() > 0);
							boolean hasPubDate = (pubDate != null && pubDate.length() > 0);

							// The share title takes the form title (author, program, date), title
							// (program, date) or title (date), dropping missing or unparsable
							// parts; for example an author "A" with no program gives "Ep (A,
							// date)".
							if (hasAuthor || hasProgram || hasPubDate) {
								
								StringBuilder builder = new StringBuilder();
								builder.append(trackName);
								builder.append(" (");
								
								if (hasAuthor) {
									builder.append(author);
									
									if (hasProgram) {
										builder.append(", ");
										builder.append(programName);
									}
									
									if (hasPubDate) {
										
										Date date = DateParser.parse(pubDate);
										if (date != null) {
											builder.append(", ");
											builder.append(DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL));
										}
									}
								
								} else if (hasProgram) {
									
									builder.append(programName);

									if (hasPubDate) {
										
										Date date = DateParser.parse(pubDate);
										if (date != null) {
											builder.append(", ");
											builder.append(DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL));
										}
									}
								}
								
								if (hasPubDate && !hasAuthor && !hasProgram) {
									
									Date date = DateParser.parse(pubDate);
									if (date != null) {
										builder.append(DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL));
									}
								}
								
								builder.append(")");
								
								trackName = builder.toString();
							}
							
							StringBuilder titleBuilder = new StringBuilder();
							titleBuilder.append(trackName);
							titleBuilder.append(" ");
							// The item's URI is appended after the title, and the whole text is
							// shared through the listening_to string.
							titleBuilder.append(currentItem.getUri());
							
							shareTitle = titleBuilder.toString();
						}

					} else {
						// Without a playlist, the activity title is shared instead.
						shareTitle = activityTitle;
					}
					
					Intent shareIntent = new Intent(Intent.ACTION_SEND);
					shareIntent.setType("text/plain");
					shareIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, shareTitle));
					
					actionProvider.setShareIntent(shareIntent);
				}
			}		
			
		} else {
			menu.removeItem(R.id.share);
		}
		
		ActionBarHelper.addMenuItems(inflater, menu);
		
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	protected void onDestroy() {
		
		ActivityHooks.onDestroy(this);
		
		super.onDestroy();
		
		// Clears the background image's drawables and reference after the base onDestroy has run.
		if (this.backgroundImage != null) {
			this.backgroundImage.setImageDrawable(null);
			this.backgroundImage.setBackgroundDrawable(null);
			this.backgroundImage = null;
		}
	}
	
	@Override
	protected void onNewIntent(final Intent intent) {
		
		// Reuses this activity for a new track: it takes the manager's current playlist if there
		// is one, and a missing or -1 TRACK_INDEX keeps the shown track.
		if (intent != null) {
			setIntent(intent);
			
			final Playlist currentPlaylist = Podcast15828_PlaylistManager.getCurrentPlaylist();
			if (currentPlaylist != null) {
				this.playlist = currentPlaylist;
			}
			
			final int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
			if (trackIndex != -1) {
				loadTrack(trackIndex);
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		
		boolean handled = false;
		
		switch (item.getItemId()) {
		case R.id.stop:
			
			if (isServiceTrackInPlaylist()) {

				final Intent intent = new Intent("teldedor.burmeseradio.audio.action.STOP", null, getApplicationContext(), AudioService.class);
				startService(intent);
			}
			
			handled = true;
			break;

		case R.id.preferences:

			final Intent intentPreferences = new Intent(Podcast15828_Episode.this, PodcastPreferences.class);
			startActivity(intentPreferences);

			handled = true;
			break;
			
		case R.id.download: // Download
			
			if (cacheService != null) {

				cacheService.download(getCurrentUri(), false, false);

			} else {
				
				Intent intent = new Intent("teldedor.burmeseradio.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
				intent.putExtra("teldedor.burmeseradio.extra.FROM_URI", getCurrentUri());
				intent.putExtra("teldedor.burmeseradio.extra.AUTOPLAY", false);

				startService(intent);
			}
			
			handled = true;
			break;
			
		case R.id.cancel_download:
			
			if (cacheService != null) {
				cacheService.cancelDownload(getCurrentUri());
			}
			
			handled = true;
			break;
			
		case R.id.goto_current_track:
			
			if (this.playlist != null) {
				
				final int currentIndex = this.playlist.getCurrentIndex();
				// -1 means the playlist has no current item, so a toast is shown instead of
				// loading.
				if (currentIndex != -1) {
					loadTrack(currentIndex);
				} else {
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				}

			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
			
			handled = true;
			break;
			
		case R.id.rewind:
			
			if (isServiceTrackInPlaylist()) {
				
				audioService.seekTo(0);

				if (this.cacheService != null 
					&& this.playlist != null) {
					
					final AudioItem currentItem = this.playlist.getCurrentItem();
					if (currentItem != null) {
						this.cacheService.setProgress(currentItem.getUri(), 0);
					}
				}
				
				if (getSeekBar() != null && isCurrentTrackPlaying()) {
					
					this.seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
			}

			handled = true;
			break;
			
		case R.id.delete:

			if (cacheService != null) {
				
				cacheService.deleteItem(getCurrentUri());
				
			} else {
				
				final Intent intent = new Intent("teldedor.burmeseradio.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
				intent.putExtra("teldedor.burmeseradio.extra.FROM_URI", getCurrentUri());
				
				startService(intent);
			}
			
			handled = true;
			break;
			
		default:
			
			if (ActionBarHelper.handleMenuItem(this, item)) {

				handled = true;
				
			} else {
				handled = super.onOptionsItemSelected(item);
			}
			
			break;
		}
		
		return handled;
	}
	
	@Override
	protected void onPause() {
		
		ActivityHooks.onPause(this);

		super.onPause();
	}

	@Override
	protected void onPrepareDialog(final int dialogId, final Dialog dialog) {
		
		super.onPrepareDialog(dialogId, dialog);
		
		switch (dialogId) {
		case 0:
			DialogFactory.prepareDialog(dialog);
			break;
		}	
	}

	@Override
	public boolean onPrepareOptionsMenu(final Menu menu) {
		
		// Runs after invalidateOptionsMenu. Goto is visible when the service holds this playlist
		// and its current index is set and differs from the shown track.
		if (this.gotoCurrentTrackItem != null) {

			if (this.playlist != null && audioService != null) {

				boolean isPlaylistPlaying = this.playlist.isSamePlaylist(audioService.getPlaylist());
				int currentTrack = this.playlist.getCurrentIndex();
				
				this.gotoCurrentTrackItem.setVisible(isPlaylistPlaying && currentTrack != -1 && currentTrack != trackIndex);
				
			} else {
				this.gotoCurrentTrackItem.setVisible(false);
			}
		}
		
		// The download items also require downloadEnabled here; otherwise all three are hidden.
		if (downloadEnabled 
			&& cacheService != null 
			&& this.playlist != null) {
			
			final String currentUri = getCurrentUri();
			
			final AudioItem item = this.playlist.getItem(this.trackIndex);
			final boolean canDownload = (item != null && item.isDownloadable() && (cacheService.isCached(currentUri) == false));
			
			if (this.downloadItem != null) {
				this.downloadItem.setVisible(canDownload && canDownload(currentUri));
			}
			
			if (this.cancelDownloadItem != null) {
				// Here Cancel covers both QUEUED and DOWNLOADING.
				this.cancelDownloadItem.setVisible(canDownload && isQueuedOrDownloading(currentUri));
			}

			if (this.deleteItem != null) {
				this.deleteItem.setVisible(item != null && item.isDownloadable() && cacheService.isCached(getCurrentUri()));
			}
			
		} else {

			if (this.downloadItem != null) {
				this.downloadItem.setVisible(false);
			}
			
			if (this.cancelDownloadItem != null) {
				this.cancelDownloadItem.setVisible(false);
			}
			
			if (this.deleteItem != null) {
				this.deleteItem.setVisible(false);
			}
		}
		
		return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	protected void onRestoreInstanceState(final Bundle savedInstanceState) {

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
	public void onSaveInstanceState(final Bundle outState) {
		
		super.onSaveInstanceState(outState);

		outState.putInt("Track", trackIndex);
	}
	
	@Override
	protected void onStart() {
		
		super.onStart();
		
		ActivityHooks.onStart(this);
		
		if (this.playlist == null) {
			this.playlist = Podcast15828_PlaylistManager.getCurrentPlaylist();
			this.playlist = Podcast15828_PlaylistManager.getCurrentPlaylist();
		}
		
		if (this.playlist != null) {

			// A track index restored from saved state takes precedence over the intent's
			// TRACK_INDEX.
			if (this.trackIndex != -1) {
				loadTrack(this.trackIndex);
			} else {
				
				final Intent intent = getIntent();
				if (intent != null) {
					
					final int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
					if (trackIndex != -1) {
						loadTrack(trackIndex);
					}
				}
			}
		}
		
		streamMode = PodcastPreferences.getPlayMode(this);

		// The services are bound only if not bound and not already pending; the connection objects
		// later fill audioService and cacheService.
		if (this.audioBound == false && this.audioConnecting == false) {

			this.audioConnecting = true;
			
			final Intent service = new Intent("teldedor.burmeseradio.audio.action.START", null, getApplicationContext(), AudioService.class);
			service.putExtra("teldedor.burmeseradio.extra.PLAYER_TYPE", 2);
			
			// This intent is only used for binding; binding alone does not deliver it as a start
			// command.
			bindService(service, this.audioConnection, Context.BIND_AUTO_CREATE);
		}
		
		if (this.cacheBound == false && this.cacheConnecting == false) {
			
			this.cacheConnecting = true;
			
			final Intent service = new Intent("teldedor.burmeseradio.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
			bindService(service, this.cacheConnection, Context.BIND_AUTO_CREATE);
		}
		
		// Receivers are registered once per start and unregistered in onStop, so the null checks
		// prevent double registration.
		if (this.audioReceiver == null) {
		
			final IntentFilter filter = new IntentFilter("teldedor.burmeseradio.broadcast.STATE_CHANGED");
			filter.addAction("teldedor.burmeseradio.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("teldedor.burmeseradio.broadcast.POSITION_CHANGED");
			filter.addAction("teldedor.burmeseradio.broadcast.TRACK_CHANGED");
			filter.addAction("teldedor.burmeseradio.broadcast.ERROR");
			
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			
			this.audioReceiver = new Podcast15828_Episode$AudioServiceReceiver(Podcast15828_Episode.this);
			if (this.audioReceiver != null) {
				registerReceiver(this.audioReceiver, filter);
			}
		}
		
		if (this.downloadReceiver == null) {

			final IntentFilter filter = new IntentFilter("teldedor.burmeseradio.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("teldedor.burmeseradio.FileDownloader.broadcast.PROGRESS");
			filter.addAction("teldedor.burmeseradio.FileDownloader.broadcast.CANCELLED");
			filter.addAction("teldedor.burmeseradio.FileDownloader.broadcast.ERROR");
			
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			
			this.downloadReceiver = new Podcast15828_Episode$FileDownloaderReceiver(Podcast15828_Episode.this);
			if (this.downloadReceiver != null) {
				registerReceiver(this.downloadReceiver, filter);
			}
		}
		
		if (this.cacheReceiver == null) {

			final IntentFilter filter = new IntentFilter("teldedor.burmeseradio.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("teldedor.burmeseradio.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("teldedor.burmeseradio.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("teldedor.burmeseradio.AudioCache.broadcast.DELETED");
			filter.addAction("teldedor.burmeseradio.AudioCache.broadcast.CANCELLED");
			filter.addAction("teldedor.burmeseradio.AudioCache.broadcast.ERROR");
			
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			
			this.cacheReceiver = new Podcast15828_Episode$AudioCacheServiceReceiver(Podcast15828_Episode.this);
			if (this.cacheReceiver != null) {
				registerReceiver(this.cacheReceiver, filter);
			}
		}
		
		// bindService connects asynchronously, so audioService is usually still null here and the
		// call mostly fetches the seek bar view again.
		updateSeekBar();
		
		Analytics.startSession(this, "Podcast Episode");
	}

	@Override
	protected void onStop() {
		
		super.onStop();
		
		if (this.cacheService != null) {
			
			// This is the same file name the cache receiver watches for in LOADED broadcasts.
			cacheService.saveCache("Podcast15828_cache.dat");
			
		} else {

			Intent intent = new Intent("teldedor.burmeseradio.AudioCache.action.SAVE_CACHE", null, Podcast15828_Episode.this.getApplicationContext(), AudioCacheService.class);
			intent.putExtra("teldedor.burmeseradio.extra.FILENAME", "Podcast15828_cache.dat");
			
			startService(intent);
		}
		
		// A pending bind is unbound too, because bindService has already registered the
		// connection.
		if (this.audioBound || this.audioConnecting) {
			
			unbindService(this.audioConnection);
			this.audioBound = false;
			this.audioConnecting = false;
			this.audioService = null;
		}
		
		if (this.cacheBound || this.cacheConnecting) {
			
			unbindService(this.cacheConnection);
			this.cacheBound = false;
			this.cacheConnecting = false;
			this.cacheService = null;
		}
		
		if (this.audioReceiver != null) {
			unregisterReceiver(this.audioReceiver);
			this.audioReceiver = null;
		}
		
		if (this.downloadReceiver != null) {
			unregisterReceiver(this.downloadReceiver);
			this.downloadReceiver = null;
		}
		
		if (this.cacheReceiver != null) {
			unregisterReceiver(this.cacheReceiver);
			this.cacheReceiver = null;
		}
		
		// Only these two views are dropped; getSeekBar, updateSeekBar and the lazy lookups fetch
		// them again after a restart.
		this.statusText = null;
		this.seekBar = null;
		
		ActivityHooks.onStop(this);
		
		Analytics.endSession(this);
	}
}
