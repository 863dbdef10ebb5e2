/*
 * Shows one episode of a podcast playlist and controls its playback and offline caching. onStart
 * binds AudioService for playback and AudioCacheService for downloads and per-URI status and
 * progress, and registers three receivers that feed service events back into the views; onStop
 * saves the cache, unbinds and unregisters, so service fields may be null and are checked before
 * use. currentTrack indexes playlist; loadTrack fills the details from it. Play, download and
 * delete go to a bound service directly or else as start intents.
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

public class Podcast4745_Episode extends SherlockActivity {  
    /**
     * Item ids for the playback context menu; onContextItemSelected dispatches on them and
     * addMenuItem uses them to avoid duplicate entries.
     */
    private static final int CONTEXT_MENU_DOWNLOAD_AND_PLAY = 11;
    private static final int CONTEXT_MENU_DOWNLOAD = 12;
    private static final int CONTEXT_MENU_CANCEL_DOWNLOAD = 13;
    private static final int CONTEXT_MENU_STREAM = 14;
    private static final int CONTEXT_MENU_PLAY = 15;
    private static final int CONTEXT_MENU_PAUSE = 16;
    private static final int CONTEXT_MENU_STOP = 17;
    private static final int CONTEXT_MENU_REWIND = 18;
    private static final int CONTEXT_MENU_DELETE = 19;
    /**
     * Index of this podcast for the action bar title; -1 until onCreate looks it up, and a
     * negative lookup result makes the title fall back to the app name.
     */
    int actionBarId = -1;
    /**
     * Gates the download entries of the context menu and the download, cancel and delete items in
     * onPrepareOptionsMenu; shared by all instances since it is static.
     */
    private static boolean downloadEnabled = false;
    /**
     * Index into playlist of the episode shown; -1 means none. Saved under "Track" in
     * onSaveInstanceState and read back in onCreate.
     */
    int currentTrack = -1;
	/**
	 * When false, onCreateOptionsMenu removes the share item instead of setting up a share intent.
	 */
	private boolean shareEnabled = false;
	/**
	 * Mode used by the Play context entry; overwritten from preferences on every onStart.
	 */
	PlayMode playbackMode = PlayMode.STREAM;
	Playlist playlist;
    private MenuItem gotoCurrentTrackItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;
	private static ThemeHelper themeHelper = new ThemeHelper();
    private TextView totalTimeText;
    TextView currentTimeText;
    private TextView statusText;
    SeekBar seekBar;
    ProgressBar downloadProgress;
    /**
     * Created with the activity, so runnables posted to it run on the thread that built the
     * activity.
     */
    final Handler handler = new Handler();
    private ImageView backgroundImage;
    private Podcast4745_Episode$PlayClickListener3 playClickListener = new Podcast4745_Episode$PlayClickListener3(this); 
    private Podcast4745_Episode$PauseClickListener3 pauseClickListener = new Podcast4745_Episode$PauseClickListener3(this);
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View buttonsView;
    /**
     * onStart binds only while both this flag and audioServiceBinding are false; onStop unbinds if
     * either is set and clears both along with audioService.
     */
    boolean audioServiceBound;
    private boolean audioServiceBinding;
    AudioService audioService;
    private ServiceConnection audioServiceConnection = new AudioServiceConnection3(this);
    private Podcast4745_Episode$AudioServiceReceiver audioServiceReceiver;
    AudioCacheService audioCacheService;
    private ServiceConnection audioCacheServiceConnection = new Podcast4745_Episode$AudioCacheServiceConnection(this);
    private Podcast4745_Episode$AudioCacheServiceReceiver audioCacheReceiver;
    private Podcast4745_Episode$FileDownloaderReceiver fileDownloaderReceiver;
    boolean cacheLoaded;    
    boolean audioCacheBound;
    private boolean audioCacheBinding;
    /**
     * Animator for the current-time display; startProgressAnimator starts it and
     * pauseProgressAnimator stops it.
     */
    private PositionTimer progressAnimator = new PositionTimer(new ProgressCallback2(this));
    
    /**
	 * Defines what happens when a timed seekbar update occurs.
	 */
    Runnable seekUpdater = new SeekUpdater2(this);
    
    /**
     * Gets the seek bar.
     * 
     * @return the seek bar
     */
    final SeekBar getSeekBar() {
        // Found lazily because onStop clears the field; the next call after a restart finds the
        // view again.
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        return seekBar;
    }
    
    /**
     * Resolves the cache status for a track.
     *
     * @param track the track's URI
     * @param defaultStatus the status used when the cache knows none
     * @return the status
     */
    final CacheStatus resolveStatus(String track, CacheStatus defaultStatus) {
    	CacheStatus status;
    	if (audioCacheService != null) {
    		status = audioCacheService.getStatus(track);
    	} else {
    		status = CacheStatus.NONE;
    	}
		// NONE means the cache holds no status for the track, so the caller's default applies,
		// e.g. NONE with default PLAYING gives PLAYING; any other status, such as DOWNLOADED,
		// wins. An unbound cache service counts as NONE.
		return status == CacheStatus.NONE ? defaultStatus : status;
    }

	/** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.podcast_episode_podcast4745);
		Analytics.init(this);
		// The status colour is parsed at runtime; a malformed colour string throws
		// IllegalArgumentException, which is ignored so the layout's colour stays.
		TextView statusTextView = (TextView) findViewById(R.id.status_text);
		if (statusTextView != null) {
			try {
				statusTextView.setTextColor(ColorParser.parseColor("#4d4d4d"));
			} catch (IllegalArgumentException e) {
				// Ignore invalid formatting errors
			}			
		}
        // Play, pause and the surrounding buttons area are all registered for the context menu, so
        // a long press on any of them opens the playback menu built in onCreateContextMenu.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(playClickListener);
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
        if (buttonsView != null) {
            registerForContextMenu(buttonsView);
        }
        // The podcast index is resolved once per instance; the -1 check skips the lookup if the
        // field already holds a value.
        if (actionBarId == -1) {
        	actionBarId = ActionBarHelper.getPodcastIndex(this, "teldedor.burmeseradio.Podcast4745");
        }
        ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			ActionBarHelper.setupActionBar(actionBar, true,
					themeHelper.resolve(this, "list"));
			if (actionBarId >= 0) {
				ActionBarHelper.setTitle(actionBar,
						ActionBarHelper.getPodcastTitle(this, actionBarId));
			} else {
				ActionBarHelper.setTitle(actionBar, getString(R.string.app_name));
			}
		}
		backgroundImage = (ImageView) findViewById(R.id.background_image);
		if (backgroundImage != null) {
			ImageHelper.setImage(backgroundImage, getResources(), R.drawable.podcast4745_background_image);
		}
        // The restored index is kept even if the track cannot be loaded yet; onStart fetches the
        // playlist and then loads currentTrack because it is no longer -1.
        if (savedInstanceState != null) {
            currentTrack = savedInstanceState.getInt("Track");
            if (playlist != null && currentTrack != -1) {
                loadTrack(currentTrack);
            }
        }
        if (playlist != null && currentTrack == -1) {
            Intent intent = getIntent();
            if (intent != null) {
                int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast4745_PlaylistManager.getCurrentPlaylist();
                loadTrack(trackIndex);
            }
        }
        ActivityHooks.onCreate(this);
		// Hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
    }
    
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		if (menu != null) {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
	        // Every entry depends on the cache service and playlist, so without either the menu
	        // shows only its header.
	        if (audioCacheService != null && playlist != null) {
	            AudioItem item = playlist.getItem(currentTrack);
	            // A downloadable track not yet cached gets download, cancel and stream choices;
	            // anything else (cached or not downloadable) gets plain play controls.
	            if (item != null && 
	            	item.isDownloadable() && !audioCacheService.isCached(getCurrentUri())) {
	            	if (downloadEnabled && isDownloadable(getCurrentUri())) {
	                	addMenuItem(menu, CONTEXT_MENU_DOWNLOAD_AND_PLAY, 
	                			    R.string.audio_context_menu_download_and_play);
	                	addMenuItem(menu, CONTEXT_MENU_DOWNLOAD, 
	                			    R.string.audio_context_menu_download);
	            	}
	                if (isDownloading(getCurrentUri())) {
	                	addMenuItem(menu, CONTEXT_MENU_CANCEL_DOWNLOAD, 
	                			    R.string.audio_context_menu_cancel_download);
	                }
	                String uri = getCurrentUri();
	                boolean isStreamable = false;
	                if (audioCacheService != null) {
	                     CacheStatus audioStatus = audioCacheService.getStatus(uri);
	                     // Stream is offered only when the track is not already streaming,
	                     // downloading, downloaded, playing or paused; e.g. NONE or QUEUED still
	                     // allows it.
	                     isStreamable = audioStatus != CacheStatus.STREAMING &&
	                                    audioStatus != CacheStatus.DOWNLOADING &&
	                                    audioStatus != CacheStatus.DOWNLOADED &&
	                                    audioStatus != CacheStatus.PLAYING &&
	                                    audioStatus != CacheStatus.PAUSED; 
	                 }	        
	                if (isStreamable) {
	                	addMenuItem(menu, CONTEXT_MENU_STREAM, 
	                		   	    R.string.audio_context_menu_stream);
	                }
	                // Pause and stop appear only when the service holds this playlist at the shown
	                // index and is playing (or, for stop, paused).
	                if (isCurrentTrackPlaying() && audioService.isPlaying()) {
	                	addMenuItem(menu, CONTEXT_MENU_PAUSE, R.string.audio_context_menu_pause);
	                }
	                if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
	                    addMenuItem(menu, CONTEXT_MENU_STOP, R.string.audio_context_menu_stop);
	                }
	            } else {
	            	if (audioService != null) {
	            		// Play is offered unless the shown track is the one currently playing.
	            		if (!isCurrentTrackPlaying() || !audioService.isPlaying()) {
		            		addMenuItem(menu, CONTEXT_MENU_PLAY, R.string.audio_context_menu_play);
		            	}
	                    if (isCurrentTrackPlaying() && audioService.isPlaying()) {
	                    	addMenuItem(menu, CONTEXT_MENU_PAUSE, R.string.audio_context_menu_pause);
	                    }
	                    if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
	                    	addMenuItem(menu, CONTEXT_MENU_STOP, R.string.audio_context_menu_stop);
	                    }
	            	} else if (!isCurrentTrackPlaying() || !audioService.isPlaying()) {
	            		addMenuItem(menu, CONTEXT_MENU_PLAY, R.string.audio_context_menu_play);
	                }
	            }
	            // Rewind appears once the seek bar has moved past 0.
	            if (seekBar != null && seekBar.getProgress() > 0) {
	                addMenuItem(menu, CONTEXT_MENU_REWIND, R.string.audio_context_menu_rewind);
	            }
	            // Delete is offered only for a file the cache holds.
	            if (audioCacheService.isCached(getCurrentUri())) {
	                addMenuItem(menu, CONTEXT_MENU_DELETE, R.string.audio_context_menu_delete);
	            }
	        }
		}
	}

    /**
     * Adds an entry to group 0 only if no item with that id is present, so calling it twice for
     * one id never duplicates the entry.
     */
    private static void addMenuItem(ContextMenu menu, int item, int title) {
        if (menu.findItem(item) == null) {
            menu.add(0, item, 0, title);
        }
    }
    
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        // Dialog id 0 is built by DialogFactory; every other id falls back to the framework.
        switch(id) {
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
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 0:
                // The framework calls this each time a managed dialog is shown, so id 0 is
                // re-prepared by DialogFactory on every display.
                DialogFactory.prepareDialog(dialog);
                break;
            default:
                break;
        }
    }

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getSupportMenuInflater();
        menuInflater.inflate(R.menu.podcast_episode_options_menu, menu);
        // The handles are kept so onPrepareOptionsMenu, updateMenuVisibility and updateMenuItems
        // can toggle these items later without searching the menu again.
        gotoCurrentTrackItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);
        if (shareEnabled) {
			MenuItem share = menu.findItem(R.id.share);
			if (share != null) {
				ShareActionProvider shareProvider = (ShareActionProvider) share
						.getActionProvider();
				if (shareProvider != null) {
					shareProvider.setShareHistoryFileName("share_history.xml");
					// With a playlist but no item at currentTrack the share text stays empty;
					// without a playlist it is the activity title.
					String shareText = "";
					String shareTitle = getTitle().toString();
					if (playlist != null) {
						AudioItem track = playlist.getItem(currentTrack);
						if (track != null) {
							shareTitle = track.getTitle();
							String artist = track.getArtist();
							String album = track.getAlbum();
							String date = track.getPubDate();
							// The title becomes "Title (artist, album, date)" using only the
							// non-empty parts; e.g. artist A and a parsable date gives "Title (A,
							// <date>)", album B alone gives "Title (B)", and a date alone gives
							// "Title (<date>)".
							boolean isArtist = artist != null && artist.length() > 0;
							boolean isAlbum = album != null && album.length() > 0;
							boolean isDate = date != null && date.length() > 0;
							if (isArtist || isAlbum || isDate) {
								shareTitle += " (";
								if (isArtist) {
									shareTitle += artist;
									if (isAlbum) {
										shareTitle += ", " + album;
									}
									if (isDate) {
										Date sortDate = DateParser.parse(date);
										if (sortDate != null) {
											shareTitle += ", " +
													    DateUtils.formatDateTime(this, 
													    						 sortDate.getTime(), 
													    						 DateUtils.FORMAT_SHOW_DATE |
													    						 DateUtils.FORMAT_ABBREV_ALL);
										}
									}
								} else if (isAlbum) {
									shareTitle += album;
									if (isDate) {
										Date sortDate = DateParser.parse(date);
										if (sortDate != null) {
											shareTitle += ", " + 
												   	    DateUtils.formatDateTime(this, 
												    						 	 sortDate.getTime(), 
												    						 	 DateUtils.FORMAT_SHOW_DATE |
												    						 	 DateUtils.FORMAT_ABBREV_ALL);
										}
									}
								}
								if (isDate && !isArtist && !isAlbum) {
									Date sortDate = DateParser.parse(date);
									if (sortDate != null) {
										shareTitle += DateUtils.formatDateTime(this, 
												    						   sortDate.getTime(), 
												    						   DateUtils.FORMAT_SHOW_DATE |
												    						   DateUtils.FORMAT_ABBREV_ALL);
									}
								}
								shareTitle += ")";
							}
							// A space separates the composed title from the episode URI appended
							// next.
							shareTitle += " ";
							shareText = shareTitle + track.getUri();
						}
					} else {
						shareText = shareTitle;
					}
					Intent shareIntent = new Intent(Intent.ACTION_SEND);
					shareIntent.setType("text/plain");
					// The composed text is inserted into the listening_to string and sent as plain
					// text through the share provider.
					shareIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, shareText));
					shareProvider.setShareIntent(shareIntent);
				}
			}
		} else {
			// With sharing disabled the item is removed from the menu entirely rather than hidden.
			menu.removeItem(R.id.share);
		}
		// ActionBarHelper appends its own items after this screen's; they are handled by
		// ActionBarHelper.handleMenuItem in the default branch of onOptionsItemSelected.
		ActionBarHelper.addMenuItems(menuInflater, menu);
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	protected void onDestroy() {
		ActivityHooks.onDestroy(this);
	    super.onDestroy();
        // Clearing the image and background drawables drops the view's references to the
        // background image when the activity is destroyed.
        if (backgroundImage != null) {
            backgroundImage.setImageDrawable(null);
            backgroundImage.setBackgroundDrawable(null);
        	backgroundImage = null;
        }		
	}

	@Override
	protected void onNewIntent(Intent intent) {
		if (intent != null) {
			// The new intent replaces getIntent(), so later onStart calls read its TRACK_INDEX.
			setIntent(intent);
		} else {
			return;
		}
		Playlist playlist = Podcast4745_PlaylistManager.getCurrentPlaylist();
		// A null playlist from the manager keeps the one already held.
		if (playlist != null) {
			this.playlist = playlist;
		}
		int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
		// A missing extra gives -1 and leaves the shown track unchanged.
		if (trackIndex != -1) {
			loadTrack(trackIndex);
		}
	}

	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        Intent downloadIntent;
        switch (item.getItemId()) {
        case R.id.preferences:
            startActivity(new Intent(Podcast4745_Episode.this, PodcastPreferences.class));
            break;
        case R.id.download:
            // With the cache service bound the download is requested directly with autoplay off;
            // otherwise a DOWNLOAD start intent carries the URI and autoplay false.
            if (audioCacheService != null) {
                audioCacheService.download(getCurrentUri(), false, false);
            } else {
                downloadIntent = new Intent("teldedor.burmeseradio.AudioCache.action.DOWNLOAD", null,
                        getApplicationContext(), AudioCacheService.class);
                downloadIntent.putExtra("teldedor.burmeseradio.extra.FROM_URI", getCurrentUri());
                downloadIntent.putExtra("teldedor.burmeseradio.extra.AUTOPLAY", false);
                startService(downloadIntent);
            }
            break;
        case R.id.cancel_download:
            if (audioCacheService != null) {
                // Cancelling needs a bound cache service; without one the tap does nothing.
                audioCacheService.cancelDownload(getCurrentUri());
            }
            break;
        case R.id.goto_current_track:
            if (playlist != null) {
                // The playlist's current index is the track the player is on; -1 means none is
                // current and a toast says so.
                int position = playlist.getCurrentIndex();
                if (position != -1) {
                    loadTrack(position);
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            break;
        case R.id.rewind:
            // Rewind acts only when the service holds this playlist: it seeks to 0, clears the
            // stored progress of the playlist's current item, and resets the seek bar only if that
            // item is the one shown.
            if (isServicePlayingPlaylist()) {
                audioService.seekTo(0);
                if (audioCacheService != null && playlist != null) {
                	AudioItem currentItem = playlist.getCurrentItem();
                	if (currentItem != null) {
                        audioCacheService.setProgress(currentItem.getUri(), 0);
                	}
                }
                if (getSeekBar() != null && isCurrentTrackPlaying()) {
                    seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }
            }
            break;
        case R.id.delete:
            if (audioCacheService != null) {
                // Delete goes directly to a bound cache service or else as a DELETE start intent;
                // the DELETED broadcast then updates the screen.
                audioCacheService.deleteItem(getCurrentUri());
            } else {
                downloadIntent = new Intent("teldedor.burmeseradio.AudioCache.action.DELETE", null,
                        getApplicationContext(), AudioCacheService.class);
                downloadIntent.putExtra("teldedor.burmeseradio.extra.FROM_URI", getCurrentUri());
                startService(downloadIntent);
            }
            break;
        case R.id.stop:
            // Stop is sent as an intent only when the service holds this playlist; otherwise the
            // tap does nothing.
            if (isServicePlayingPlaylist()) {
                Intent intent = new Intent("teldedor.burmeseradio.audio.action.STOP",
                                            null, getApplicationContext(),
                                            AudioService.class);
                startService(intent);
            }
            break;
        default:
        	// Unhandled items go to ActionBarHelper first, then to the superclass; false is
        	// returned only when neither handles them.
        	if (!ActionBarHelper.handleMenuItem(this, item)) {
        		if (!super.onOptionsItemSelected(item)) {
        			result = false;
            	}
            }
        }
        return result;
    }
	
	@Override
	protected void onPause() {
		ActivityHooks.onPause(this);
		super.onPause();
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
        if (gotoCurrentTrackItem != null) {
            // Go-to-current is visible when the service holds this same playlist, some track is
            // current and it is not the shown one; e.g. shown 2 while the current index is 5 makes
            // it visible, current index -1 hides it.
            if (playlist != null && audioService != null) {
                boolean isServicePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                int playingTrackIndex = playlist.getCurrentIndex();
                gotoCurrentTrackItem.setVisible(isServicePlaylist &&
                                                playingTrackIndex != -1 && 
                                                playingTrackIndex != currentTrack);
            } else {
                gotoCurrentTrackItem.setVisible(false);
            }
        }
        // Download shows for an uncached downloadable track whose status allows a new download,
        // cancel while it is queued or downloading, delete once it is cached; without the cache
        // service, a playlist or downloadEnabled all three are hidden.
        if (downloadEnabled && audioCacheService != null && playlist != null) {
            String uri = getCurrentUri();
            AudioItem item = playlist.getItem(currentTrack);
            boolean isRemote = (item != null && 
                				item.isDownloadable() &&
            					!audioCacheService.isCached(uri));
            if (downloadItem != null) {
                downloadItem.setVisible(isRemote && isDownloadable(uri));
            }
            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(isRemote && isDownloading(uri));
            }
            if (deleteItem != null) {
                deleteItem.setVisible(item != null && item.isDownloadable() && audioCacheService.isCached(getCurrentUri()));
            }
        } else {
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
		// onCreate reads this back and onStart loads it once the playlist is available.
		outState.putInt("Track", currentTrack);
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		ActivityHooks.onStart(this);
    	// The playlist comes from the shared playlist manager and may still be null, in which case
    	// no track is loaded and the views keep their layout defaults.
    	if (playlist == null) {
    		playlist = Podcast4745_PlaylistManager.getCurrentPlaylist();
    		playlist = Podcast4745_PlaylistManager.getCurrentPlaylist();
    	}
    	if (playlist != null) {
    		// A track already chosen, restored or from an earlier start, wins over the launching
    		// intent's TRACK_INDEX; -1 from the intent loads nothing.
    		if (currentTrack != -1) {
    			loadTrack(currentTrack);
    		} else {
		        Intent intent = getIntent();
		        if (intent != null) {
		            int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
		            if (trackIndex != -1) {
		                loadTrack(trackIndex);
		            }
		        }
    		}
        }
    	// Re-read on every start so a play mode changed in the preferences screen applies when
    	// this screen comes back.
    	playbackMode = PodcastPreferences.getPlayMode(this);
        // The binding flag is set before bindService so another onStart before the connection
        // arrives does not bind again.
        if (!audioServiceBound && !audioServiceBinding) {
            audioServiceBinding = true;
            Intent bindIntent = new Intent("teldedor.burmeseradio.audio.action.START", 
                    null, getApplicationContext(), AudioService.class);
            // The same player type as the play intents; AudioServiceReceiver ignores state changes
            // that carry any other type.
            bindIntent.putExtra("teldedor.burmeseradio.extra.PLAYER_TYPE", 2);
            bindService(bindIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
    	if (!audioCacheBound && !audioCacheBinding) {
            audioCacheBinding = true;
            bindService(new Intent("teldedor.burmeseradio.AudioCache.action.START", null, 
                        getApplicationContext(), AudioCacheService.class), 
            			audioCacheServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is created and registered only while its field is null; onStop unregisters
        // and nulls it, so a start after a stop registers it again.
        if (audioServiceReceiver == null) {
            IntentFilter filter = 
                    new IntentFilter("teldedor.burmeseradio.broadcast.STATE_CHANGED");
            filter.addAction("teldedor.burmeseradio.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("teldedor.burmeseradio.broadcast.POSITION_CHANGED");
            filter.addAction("teldedor.burmeseradio.broadcast.TRACK_CHANGED");
            filter.addAction("teldedor.burmeseradio.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new Podcast4745_Episode$AudioServiceReceiver(this);
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (fileDownloaderReceiver == null) {
	        IntentFilter downloadFilter = new IntentFilter("teldedor.burmeseradio.FileDownloader.broadcast.DOWNLOADED");
	        downloadFilter.addAction("teldedor.burmeseradio.FileDownloader.broadcast.PROGRESS");
	        downloadFilter.addAction("teldedor.burmeseradio.FileDownloader.broadcast.CANCELLED");
	        downloadFilter.addAction("teldedor.burmeseradio.FileDownloader.broadcast.ERROR");
	        downloadFilter.addCategory(Intent.CATEGORY_DEFAULT);
	        fileDownloaderReceiver = new Podcast4745_Episode$FileDownloaderReceiver(this);
	        if (fileDownloaderReceiver != null) {
	            registerReceiver(fileDownloaderReceiver, downloadFilter);
	        }
        }
        if (audioCacheReceiver == null) {
            IntentFilter cacheFilter = new IntentFilter("teldedor.burmeseradio.AudioCache.broadcast.DOWNLOADED");
            cacheFilter.addAction("teldedor.burmeseradio.AudioCache.broadcast.STATUS_CHANGE");
            cacheFilter.addAction("teldedor.burmeseradio.AudioCache.broadcast.ALREADY_IN_CACHE");
            cacheFilter.addAction("teldedor.burmeseradio.AudioCache.broadcast.DELETED");
            cacheFilter.addAction("teldedor.burmeseradio.AudioCache.broadcast.CANCELLED");
            cacheFilter.addAction("teldedor.burmeseradio.AudioCache.broadcast.ERROR");
            cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheReceiver = new Podcast4745_Episode$AudioCacheServiceReceiver(this);
            if (audioCacheReceiver != null) {
                registerReceiver(audioCacheReceiver, cacheFilter);
            }
        }
        // Connection to the audio service arrives asynchronously, so while audioService is still
        // null this only finds the seek bar.
        updateSeekBarProgress();
		Analytics.startSession(this, "Podcast Episode");
	}
	
	@Override
	protected void onStop() {
		super.onStop();		
        // The cache is saved under this podcast's file name, directly or through a SAVE_CACHE
        // intent when the service is not bound; the cache receiver refreshes the menu on a LOADED
        // broadcast for the same name.
        if (audioCacheService != null) {
            audioCacheService.saveCache("Podcast4745_cache.dat");
        } else {
            Intent intent = new Intent("teldedor.burmeseradio.AudioCache.action.SAVE_CACHE",
                                        null, getApplicationContext(),
                                        AudioCacheService.class);
            intent.putExtra("teldedor.burmeseradio.extra.FILENAME", "Podcast4745_cache.dat");
            startService(intent);
        }
        // Either flag means bindService was called, so unbinding is needed even when the
        // connection never arrived.
        if (audioServiceBound || audioServiceBinding) {
            unbindService(audioServiceConnection);
            audioServiceBound = false;
            audioServiceBinding = false;
            audioService = null;
        }
        if (audioCacheBound || audioCacheBinding) {
            unbindService(audioCacheServiceConnection);
            audioCacheBound = false;
            audioCacheBinding = false;
            audioCacheService = null;
        }
        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (fileDownloaderReceiver != null) {
            unregisterReceiver(fileDownloaderReceiver);
            fileDownloaderReceiver = null;
        }
        if (audioCacheReceiver != null) {
            unregisterReceiver(audioCacheReceiver);
            audioCacheReceiver = null;
        }
        // Clearing these view fields makes showStatus, getSeekBar and updateStatusText find the
        // views again after a restart.
        statusText = null;
        seekBar = null;
		ActivityHooks.onStop(this);
		Analytics.endSession(this);
	}
	
	@Override
	public void onBackPressed() {
		ActivityHooks.onBackPressed(this);
		// finish() closes this screen right after the back hook runs.
		finish();
	}

    /* (non-Javadoc)
     * @see android.app.Activity#onContextItemSelected(android.view.MenuItem)
     */
    @Override
    public boolean onContextItemSelected(android.view.MenuItem item) {
        boolean result = true;
        Intent audioIntent = null;
        switch (item.getItemId()) {
        case CONTEXT_MENU_DOWNLOAD_AND_PLAY:
            // Download and play requests the download with autoplay on; the cache receiver starts
            // playback when DOWNLOADED or ALREADY_IN_CACHE arrives with that flag.
            if (audioCacheService != null) {
                audioCacheService.download(getCurrentUri(), false, true); 
            } else {
                audioIntent = new Intent("teldedor.burmeseradio.AudioCache.action.DOWNLOAD", null,
                        getApplicationContext(), AudioCacheService.class);
                audioIntent.putExtra("teldedor.burmeseradio.extra.FROM_URI", getCurrentUri());
                audioIntent.putExtra("teldedor.burmeseradio.extra.AUTOPLAY", true);
                startService(audioIntent);
            }
    		Analytics.trackEvent("Podcast Episode", "Play", "Podcast4745");
            break;
        case CONTEXT_MENU_DOWNLOAD:
            if (audioCacheService != null) {
                audioCacheService.download(getCurrentUri(), false, false); 
            } else {
                audioIntent = new Intent("teldedor.burmeseradio.AudioCache.action.DOWNLOAD", null,
                        getApplicationContext(), AudioCacheService.class);
                audioIntent.putExtra("teldedor.burmeseradio.extra.FROM_URI", getCurrentUri());
                audioIntent.putExtra("teldedor.burmeseradio.extra.AUTOPLAY", false);
                startService(audioIntent);
            }
            break;
        case CONTEXT_MENU_CANCEL_DOWNLOAD:
            if (audioCacheService != null) {
                audioCacheService.cancelDownload(getCurrentUri());
            }
            break;
        case CONTEXT_MENU_STREAM:
            // Stream forces streaming whatever the preference; the Play entry below uses the
            // preferred playbackMode instead.
            playTrack(PlayMode.STREAM);
    		Analytics.trackEvent("Podcast Episode", "Play", "Podcast4745");
            break;
        case CONTEXT_MENU_PLAY:
        	playTrack(playbackMode);
    		Analytics.trackEvent("Podcast Episode", "Play", "Podcast4745");
            break;
        case CONTEXT_MENU_PAUSE:
            // Pause is sent only when the service is on this playlist and index.
            if (isCurrentTrackPlaying()) {
                pausePlayback();
            }
            break;
        case CONTEXT_MENU_STOP:
            if (isServicePlayingPlaylist()) {
                audioIntent = new Intent("teldedor.burmeseradio.audio.action.STOP",
                                            null, getApplicationContext(),
                                            AudioService.class);
                startService(audioIntent);
            }
            break;
        case CONTEXT_MENU_REWIND:
            // Same rewind steps as the options-menu rewind: seek to 0, clear the current item's
            // stored progress, reset the seek bar when the shown track is the playing one.
            if (isServicePlayingPlaylist()) {
                audioService.seekTo(0);
                if (audioCacheService != null && playlist != null) {
                	AudioItem currentItem = playlist.getCurrentItem();
                	if (currentItem != null) {
                        audioCacheService.setProgress(currentItem.getUri(), 0);
                	}
                }
                if (getSeekBar() != null && isCurrentTrackPlaying()) {
                    seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }
            }
            break;
        case CONTEXT_MENU_DELETE:
            if (audioCacheService != null) {
                audioCacheService.deleteItem(getCurrentUri());
            } else {
                audioIntent = new Intent("teldedor.burmeseradio.AudioCache.action.DELETE", null,
                        getApplicationContext(), AudioCacheService.class);
                audioIntent.putExtra("teldedor.burmeseradio.extra.FROM_URI", getCurrentUri());
                startService(audioIntent);
            }
            break;
        default:
            result = super.onContextItemSelected(item);
        }
        return result;
    }
    
    /**
     * Gets the URI of the current track.
     * 
     * @return the URI, or an empty string without a playlist
     */
    final String getCurrentUri() {
    	// Returning "" rather than null lets callers use equals safely; the receivers and
    	// isCurrentTrack reject empty URIs, so nothing matches it.
    	if (playlist != null) {
    		AudioItem item = playlist.getItem(currentTrack);
    		return item != null ? item.getUri() : "";
    	} else {
    		return "";
    	}
    }
    
    /**
     * Performs playback of the current track 
     * 
     * @param mode the desired playback mode
     */
    void playTrack(PlayMode mode) {  
        // Nothing happens unless currentTrack is a valid index of a loaded playlist.
        if (playlist != null && playlist.isValidIndex(currentTrack)) {
            if (audioService != null) {
                // The bound service is given this playlist and activated before any play intent is
                // sent.
                audioService.setPlaylist(playlist);
                audioService.refresh();
                audioService.setActive(true);
            }
            AudioItem item = playlist.getItem(currentTrack);
            if (item != null) {
                // Local files and live streams play at once without the cache; the seek bar
                // position becomes the start offset and is also stored as the track's progress.
                if (item.isLocal() || item.getTrackType().isLiveStream()) {
            		Intent intent = new Intent("teldedor.burmeseradio.audio.action.PLAY",
                            null, getApplicationContext(),
                            AudioService.class);
            		intent.putExtra("teldedor.burmeseradio.extra.TRACK_INDEX", currentTrack);
            		intent.putExtra("teldedor.burmeseradio.extra.PLAYER_TYPE", 2);
            		int offset = getPlaybackPosition();
            		intent.putExtra("teldedor.burmeseradio.extra.SEEK_TO", offset);
            		if (audioCacheService != null) {
            			audioCacheService.setProgress(item.getUri(), offset);
            		}
            		updateStatusText(CacheStatus.PLAYING);
            		startAndBindService(intent);
                } else if (!item.isUnavailable() && item.isDownloadable()) {
	        	    // Remote downloadable tracks need the cache service; without it a toast
	        	    // reports the cache cannot be reached.
	        	    if (audioCacheService != null) {
	        	    	if (audioCacheService.isCached(item.getUri())) {
	        	    		Intent intent = new Intent("teldedor.burmeseradio.audio.action.PLAY",
	        	                    null, getApplicationContext(),
	        	                    AudioService.class);
	        	    		intent.putExtra("teldedor.burmeseradio.extra.TRACK_INDEX", currentTrack);
	        	    		intent.putExtra("teldedor.burmeseradio.extra.PLAYER_TYPE", 2);
	        	    		int position = getPlaybackPosition();
	        	    		intent.putExtra("teldedor.burmeseradio.extra.SEEK_TO", position);
	        	    		audioCacheService.setProgress(item.getUri(), position);
	        				// A cached track is labelled STREAMING only if the service is still
	        				// streaming this same track; otherwise PLAYING.
	        				if (audioService != null &&
	        						isCurrentTrack(audioService.getCurrentItem().getUri()) &&
	        						audioService.isStreaming()) {
	                            updateStatusText(CacheStatus.STREAMING);
	        				} else {
	        			        updateStatusText(CacheStatus.PLAYING);
	        				}
	        	            startAndBindService(intent);
	        	    	} else {
				    	    // Uncached in stream mode: play from the network, labelled PLAYING
				    	    // only if the service is already playing a local file of this track.
				    	    if (mode == PlayMode.STREAM) {
				    		    Intent intent = new Intent("teldedor.burmeseradio.audio.action.PLAY",
				                                            null, getApplicationContext(),
				                                            AudioService.class);
				            	intent.putExtra("teldedor.burmeseradio.extra.TRACK_INDEX", currentTrack);
				            	intent.putExtra("teldedor.burmeseradio.extra.PLAYER_TYPE", 2);
				        		int position = getPlaybackPosition();
				        		intent.putExtra("teldedor.burmeseradio.extra.SEEK_TO", position);
				        		audioCacheService.setProgress(item.getUri(), position);
								if (audioService != null &&
										isCurrentTrack(audioService.getCurrentItem().getUri()) &&
										audioService.isPlayingLocalFile()) {
				                    updateStatusText(CacheStatus.PLAYING);
								} else {
							        updateStatusText(CacheStatus.STREAMING);
								}
				                startAndBindService(intent);
				    	    } else if (isDownloadable(item.getUri())) {
					    	    String uri = item.getUri();
	                            if (uri != null && uri.length() > 0) {
	                            	if (StorageChecker.isExternalStorageAvailable()) {
		                              	int progress = getPlaybackPosition();
			                            audioCacheService.setProgress(item.getUri(), progress);
	                            	    boolean success = audioCacheService.download(uri, false, true);
	                            	    // A false return means the cache service did not start the
	                            	    // download, so the user gets a toast.
	                            	    if (!success) {
	                                        Toast.makeText(this, R.string.error_unable_to_start_download, 
	                                                Toast.LENGTH_LONG).show();
	                            	    }
	                            	} else {
	                                    Toast.makeText(Podcast4745_Episode.this, R.string.error_external_storage_not_available, 
	                                            Toast.LENGTH_LONG).show();
	                            	}
	                            }
				    	    }
	        	    	}
	        	    } else {
	                    Toast.makeText(Podcast4745_Episode.this, R.string.error_unable_to_access_cache, 
	                            Toast.LENGTH_LONG).show();
	        	    }
                }
            }
        }
    }
    
    /**
     * Loads a track of the current list and shows its details.
     * 
     * @param trackIndex the index of the selected track
     */
    void loadTrack(int trackIndex) {  
    	// An index with no item leaves currentTrack and all views unchanged.
    	if (playlist != null) {
	        AudioItem item = playlist.getItem(trackIndex);
	        if (item != null) {
	        	currentTrack = trackIndex;
	            String titleText = item.getTitle();
	        	String descriptionText = item.getDescription();
	            String dateText = "";
	            // A parsable date is shown relative to now with minute resolution and abbreviated
	            // words; an unparsable one is shown as stored.
	            if (item.getPubDate() != null && item.getPubDate().length() > 0) {
	                Date sortDate = DateParser.parse(
	                								 item.getPubDate());
	                Date currentDate = new Date();
	                if (sortDate != null) {
	                    dateText = DateUtils.getRelativeTimeSpanString(
	                    		sortDate.getTime (), 
				                currentDate.getTime (),
				                DateUtils.MINUTE_IN_MILLIS,    
				                DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString ();
	                } else {
	                    dateText = item.getPubDate();
	                }
	            }
	            TextView titleTextView = (TextView) findViewById(R.id.title_text);
	            if (titleTextView != null) {
	            	titleTextView.setText(titleText);
	            }
	            String trackText = "";
	            TextView trackTextView = (TextView) findViewById(R.id.track_text);
	            if (currentTrack != -1 && playlist != null) {
	                // Shown 1-based: currentTrack 0 in a 12-item playlist passes 1 and 12 to the
	                // x_of_y string.
	                trackText = getString(R.string.x_of_y, (currentTrack + 1), playlist.size()); 
		            if (trackTextView != null) {
		            	trackTextView.setText(trackText);
		                trackTextView.setVisibility(View.VISIBLE);
		            }
	            } else {
		            if (trackTextView != null) {
		                trackTextView.setVisibility(View.GONE);
		            }
	            }
	            // An empty date hides the date view rather than showing a blank line.
	            if (dateText == null || dateText.length() <= 0) {
	            	TextView dateTextView = (TextView) findViewById(R.id.date_text);
		            if (dateTextView != null) {
		                dateTextView.setVisibility(View.GONE);
		            }
	            } else {
	            	TextView dateTextView = (TextView) findViewById(R.id.date_text);
	            	if (dateTextView != null) {
	            		dateTextView.setText(dateText);
	            		dateTextView.setVisibility(View.VISIBLE);
	            	}
	            }
	            TextView descriptionTextView = (TextView) findViewById(R.id.description_text);
	            if (descriptionTextView != null) {
	            	// A null description shows the no_description placeholder instead.
	            	if (descriptionText != null) {
	            		descriptionTextView.setText(descriptionText);
	            	} else {
	            		descriptionTextView.setText(getString(R.string.no_description));
	            	}
	            }
	            String artistText = "";
	            TextView artistHeading = (TextView) findViewById(R.id.artist_heading);
	            View artistLine = findViewById(R.id.artist_line);
	            TextView artistTextView = (TextView) findViewById(R.id.artist_text);
	            if (artistText != null && artistText.length() > 0) {
	            	if (artistHeading != null) {
	                    artistHeading.setVisibility(View.VISIBLE);
	            	}
	            	if (artistLine != null) {
	            	    artistLine.setVisibility(View.VISIBLE);
	            	}
	            	if (artistTextView != null) {
	            		artistTextView.setText(artistText);
		                artistTextView.setVisibility(View.VISIBLE);
	            	}
                } else {
                	if (artistHeading != null) {
	                    artistHeading.setVisibility(View.GONE);
                	}
                	if (artistLine != null) {
	                    artistLine.setVisibility(View.GONE);
                	}
                	if (artistTextView != null) {
	                    artistTextView.setVisibility(View.GONE);
                	}
                }
                // Status and saved position come from the cache first; if the audio service is
                // bound, its state below then sets the status text again.
                updateStatusFor(item.getUri());
	            int trackDuration = item.getDuration();
                if (trackDuration > 0) {
                    setTotalTimeText(TimeFormatter.formatSeconds(trackDuration));
                    if (getSeekBar() != null) {
                        // Duration is in seconds while the seek bar works in milliseconds, e.g. 90
                        // s gives a max of 90000; a zero or negative duration keeps the previous
                        // max and total label.
                        seekBar.setMax(trackDuration * 1000);
                    }
                }
                // Moves the seek bar to the stored progress or back to 0, so it never keeps the
                // previous track's position.
                updateTimeFor(item.getUri());
	            updateMenuVisibility();
	            updateMenuItems();
                // Mirrors the state branches of AudioServiceReceiver so a freshly loaded track
                // reflects the player's state without waiting for the next broadcast.
                if (audioService != null) {
                	boolean isPlaying = audioService.isPlaying();
                    setPlayPauseVisibility(isPlaying);
                    PlaybackState state = audioService.getState();
                    if (state == PlaybackState.Playing) {
                    	updateSeekBarProgress();
                    	startProgressAnimator();
                    	updateStatusText(resolveStatus(getCurrentUri(), CacheStatus.PLAYING));
                    } else if (state ==PlaybackState.Paused) {
                    	pauseProgressAnimator();
                   		updateStatusText(CacheStatus.PAUSED);
                    } else if (state == PlaybackState.Stopped) {
            	        resetSeekBar();
            	        startProgressAnimator();
                   		updateStatusText(resolveStatus(getCurrentUri(), CacheStatus.STOPPED));
                    } else if (state == PlaybackState.Preparing) {
            	        startProgressAnimator();
                    	if (playlist != null) {
	                        AudioItem track = playlist.getItem(currentTrack);
	    	                if (track != null && track.isDownloadable() &&
	    	                		(audioCacheService == null ||
	    	                		 audioCacheService.isCached(track.getUri()) == false)) {
	    	                	showStatus(getString(R.string.buffering));
	    	                }
                    	}
                    }
                }
			    // The analytics category embeds this podcast's title, and the event label is the
			    // track title.
			    Analytics.trackEvent("Podcast (" +
					  ActionBarHelper.getPodcastTitle(this, actionBarId) + ")", 
					  "Show Track", titleText);               
	        }
        } 
    }
    
    /**
     * Updates the visibility of the menus.
     */
    final void updateMenuVisibility() {
        if (gotoCurrentTrackItem != null) {
            boolean isCurrentTrackVisible = gotoCurrentTrackItem.isVisible();
            // Visible when the bound service holds this playlist, a track is shown, and the
            // playlist's current index differs from it; e.g. shown 3 while current 1 makes it
            // visible.
            boolean updateVisibility = audioService != null &&
            						   currentTrack != -1 &&
            					   	   isServicePlayingPlaylist() &&
            					   	   !(playlist != null && playlist.getCurrentIndex() == currentTrack);
            // The menu is invalidated only when visibility actually changes, avoiding needless
            // rebuilds.
            if (isCurrentTrackVisible != updateVisibility) {
                gotoCurrentTrackItem.setVisible(updateVisibility);
                invalidateOptionsMenu();
            }
        }
    }
    
    /**
     * Updates the menus.
     */
    final void updateMenuItems() {
         // Records whether any item changed so the menu is invalidated once at the end.
         boolean invalidate = false;
         if (audioCacheService != null && playlist != null) {
             String uri = getCurrentUri();
             AudioItem item = playlist.getItem(currentTrack);
             boolean isRemote = (item != null && 
                 				 item.isDownloadable() && 
                 				 !audioCacheService.isCached(uri));
             if (downloadItem != null) {
                 boolean isDownloadVisible = downloadItem.isVisible();
                 boolean visible = isRemote && isDownloadable(uri);
                 if (isDownloadVisible != visible) {
                     downloadItem.setVisible(visible);
                     invalidate = true;
                 }
             }
             if (cancelDownloadItem != null) {
                 boolean isDownloadingVisible = cancelDownloadItem.isVisible();
                 // Unlike isDownloading, this shows cancel only for DOWNLOADING, not for QUEUED.
                 boolean visible = isRemote && 
                 		audioCacheService != null &&
                 		audioCacheService.getStatus(uri) == CacheStatus.DOWNLOADING;
                 if (isDownloadingVisible != visible) {
                     cancelDownloadItem.setVisible(visible);
                     invalidate = true;
                 }
             }
             if (deleteItem != null) {
                 boolean isDeleteVisible = deleteItem.isVisible();
                 boolean visible = item != null && item.isDownloadable() && 
                 		audioCacheService.isCached(getCurrentUri());
                 if (isDeleteVisible != visible) {
                     deleteItem.setVisible(visible);
                     invalidate = true;
                 }
             }
         } else {
             // Without the cache service or a playlist all three cache items are hidden, and only
             // visible ones count as a change.
             if (downloadItem != null && downloadItem.isVisible()) {
                 downloadItem.setVisible(false);
                 invalidate = true;
             }
             if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
                 cancelDownloadItem.setVisible(false);
                 invalidate = true;
             }
             if (deleteItem != null && deleteItem.isVisible()) {
                 deleteItem.setVisible(false);
                 invalidate = true;
             }
         }
         if (invalidate) {
        	 invalidateOptionsMenu();
        }
    }
    
    /**
     * Updates the visibility of the Play and Pause buttons.
     * 
     * @param pauseVisible true if the pause button is visible
     */
    void setPlayPauseVisibility(boolean pauseVisible) {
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
        	// The buttons area gets the same listener as the visible button, so a tap there acts
        	// like the button being shown.
        	buttonsView.setOnClickListener(pauseVisible ? pauseClickListener : playClickListener);
        }
        if (playButton != null) {
        	playButton.setVisibility(pauseVisible ? View.GONE : View.VISIBLE);
        }
        if (pauseButton != null) {
        	pauseButton.setVisibility(pauseVisible ? View.VISIBLE : View.GONE);
        }
    }
    
    /**
     * Displays a status message in the persistent status bar.
     *
     * @param messageText the message text
     */
    final void showStatus(String messageText) {
        // Looked up lazily because onStop clears the field.
        if (statusText == null) {
            statusText = (TextView) findViewById(R.id.status_text);
        }
        if (statusText != null) {
        	statusText.setText(messageText);
        }
    }
    
    void updateStatusText(CacheStatus status) {
        if (statusText == null) {
            statusText = (TextView) findViewById(R.id.status_text);
        }
        if (statusText != null) {
        	// STOPPED and READY clear the text instead of showing a label; every other status
        	// shows its localized label.
        	if (status == CacheStatus.STOPPED || status == CacheStatus.READY) {
        		statusText.setText("");
        	} else {
        		statusText.setText(status.getLabel(this));
        	}
        }
    }
    
    final void updateStatusFor(String uri) {
    	// Without the cache service the status text is left as it was.
    	if (audioCacheService != null) {
            updateStatusText(audioCacheService.getStatus(uri));
    	}
    }
    
    /**
     * Only a positive saved position moves the seekbar. Without one it goes back to 0, so that it
     * does not keep another episode's position.
     */
    final void updateTimeFor(String uri) {
    	if (audioCacheService != null) {
            // e.g. a stored progress of 65000 puts the seek bar at 65000 and formats the current
            // time from those milliseconds; 0 resets to 0:00.
            int progress = audioCacheService.getProgress(uri);
            if (progress > 0 && getSeekBar() != null) {
            	seekBar.setProgress(progress);
            	setCurrentTimeText(TimeFormatter.formatMillis(progress));	
            } else {
            	resetSeekBar();
            }
    	}
    }
    
    /**
     * Sets the label for the total time seekbar indicator.
     * 
     * @param totalTimeString the label
     */
    private void setTotalTimeText(String totalTimeString) {
        if (totalTimeText == null) {
            totalTimeText = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeText != null) {
            totalTimeText.setText(totalTimeString);
        }
    }
    
    /**
     * Sets the label for the current time seekbar indicator.
     * 
     * @param currentTimeString the label
     */
    final void setCurrentTimeText(String currentTimeString) {
        if (currentTimeText == null) {
            currentTimeText = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeText != null) {
            currentTimeText.setText(currentTimeString);
        }
    }
    
    /**
     * Sets the seekbar to its initial position and updates its labels.
     */
    final void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        // The time label is reset even when the seek bar view is missing.
        setCurrentTimeText("0:00");
    }
    
    final void updateSeekBarProgress() {
        // The view is always looked up again here, so the field is refreshed even after onStop
        // cleared it.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null && audioService != null) {
            boolean isServicePlaylist = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
            // Live values are used only when the service holds this playlist and is on the shown
            // index.
            boolean isPlayingTrack = isServicePlaylist && 
                                     audioService.getTrackIndex() == currentTrack;
            if (audioService.isPrepared() && isPlayingTrack) {
                // The service's duration and position are formatted with formatMillis, the same
                // millisecond scale loadTrack sets as seconds times 1000.
                seekBar.setMax(audioService.getDuration());
                int position = audioService.getPosition();
                if (position > 0) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.formatMillis(position));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }
                int duration = audioService.getDuration();
                if (duration > 0) {
                    setTotalTimeText(TimeFormatter.formatMillis(duration));
                } else {
                    setTotalTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    // While playing, the first seekUpdater run is posted 1000 ms later.
                    seekBar.postDelayed(seekUpdater, 1000);
                }
            } else {
            	// Otherwise the last progress stored in the cache is shown, e.g. 30000 after a
            	// pause at 30 s; with no cache service or item the bar goes to 0.
            	AudioItem item = playlist != null ? playlist.getItem(currentTrack) : null;
                if (audioCacheService != null && item != null) {
                    int pausePosition = audioCacheService.getProgress(item.getUri());
                    if (pausePosition > 0) {
                        seekBar.setProgress(pausePosition);
                        setCurrentTimeText(TimeFormatter.formatMillis(pausePosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                } else {
                    seekBar.setProgress(0);
                }
            }
            // A new listener is attached on every call, replacing the previous one.
            seekBar.setOnSeekBarChangeListener(new SeekBarListener2(this));
            // The pause button shows only when the service is playing this exact track.
            setPlayPauseVisibility(audioService.isPlaying() && isPlayingTrack);
        }
    }
	
    final void pausePlayback() {
		// Pausing applies only when the service is on this playlist and index; PAUSED is recorded
		// in the cache before the PAUSE intent is sent.
		boolean isServiceAudio = audioService != null && playlist != null && 
		                         playlist.isSamePlaylist(audioService.getPlaylist()) && 
		                         audioService.getTrackIndex() == currentTrack;
		if (isServiceAudio) {
			if (audioCacheService != null) {
				audioCacheService.setStatus(getCurrentUri(), CacheStatus.PAUSED);
			}
		    Intent intent = new Intent("teldedor.burmeseradio.audio.action.PAUSE",
		    		        null, getApplicationContext(),
		    		        AudioService.class);
		    startService(intent);
		}
    }
    
    final void pauseProgressAnimator() {
		if (progressAnimator != null) {
			progressAnimator.stop();
		}
    }
    
    final void startProgressAnimator() {
		// Needs currentTimeText to have been found by setCurrentTimeText; while it is still null
		// the animator is not started.
		if (progressAnimator != null && currentTimeText != null) {
			progressAnimator.start();
            currentTimeText.setVisibility(View.VISIBLE);
		}
    }
    
    final boolean isCurrentTrack(String from) {
    	// Null, empty or other URIs never match; only the shown track's URI does.
    	return from != null && from.length() > 0 && from.equals(getCurrentUri());
    }
    
    private int getPlaybackPosition() {
    	// The seek bar's progress in milliseconds is the resume offset; 0 when the view is
    	// missing.
    	int offset = 0;
		if (getSeekBar() != null) {
			offset = seekBar.getProgress();
		}
		return offset;
    }
    
    private boolean isDownloadable(String uri) {
        // A new download is allowed unless the track is queued, downloading, downloaded or
        // playing; false when the cache service is not bound.
        boolean isDownloadable = false;
        if (audioCacheService != null) {
            CacheStatus status = audioCacheService.getStatus(uri);
            isDownloadable = status != CacheStatus.QUEUED &&
                             status != CacheStatus.DOWNLOADING &&
                             status != CacheStatus.DOWNLOADED &&
                             status != CacheStatus.PLAYING;
        }
        return isDownloadable;
    }

    private boolean isDownloading(String uri) {
        boolean isDownloading = false;
        if (audioCacheService != null) {
            CacheStatus status = audioCacheService.getStatus(uri);
            // Counts QUEUED as downloading as well, so cancel is offered for a queued item; false
            // when the cache service is not bound.
            isDownloading = status == CacheStatus.QUEUED ||
                            status == CacheStatus.DOWNLOADING;
        }
        return isDownloading;
    }
    
    private boolean isServicePlayingPlaylist() {
        // True when the service holds the same playlist, whatever track it is on and whether or
        // not it is playing.
        return audioService != null && playlist != null && 
               playlist.isSamePlaylist(audioService.getPlaylist());
    }
    
    boolean isCurrentTrackPlaying() {
        // Adds a check that the service's track index equals currentTrack; it does not check that
        // playback is running.
        return audioService != null && playlist != null && 
               playlist.isSamePlaylist(audioService.getPlaylist()) && 
               audioService.getTrackIndex() == currentTrack;
    }
    
    void startAndBindService(Intent intent) {
        // The service is started before binding, so it keeps running after onStop unbinds; when
        // already bound the seek bar is refreshed from the service at once instead.
        startService(intent);
        if (!audioServiceBound) {
            audioServiceBinding = true;
            bindService(intent,
                        audioServiceConnection, Context.BIND_AUTO_CREATE);
        } else {
        	updateSeekBarProgress();
        }
    }
}
