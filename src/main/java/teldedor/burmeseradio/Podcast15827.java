/*
 * Shows one podcast's episode list and drives playback, downloads, sharing and track-info display
 * from the list, its context menu and the action bar. The playlist comes from a playlist manager
 * service, either loaded from a saved JSON file or expanded from resource arrays. It comes back
 * through PlaylistManagerReceiver, which installs it, syncs it with the audio service and rebinds
 * the list adapter. onStart binds the audio and audio-cache services and registers four broadcast
 * receivers, and onStop saves, unbinds and unregisters them. Track info goes from the context menu
 * to the progress dialog's onPrepareDialog, which starts a background task, and then to the
 * track-info fields that the info dialog displays.
 */
package teldedor.burmeseradio;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Parcelable;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockListActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.widget.ShareActionProvider;

import java.io.File;
import java.io.IOException;

public class Podcast15827 extends SherlockListActivity
    implements View.OnClickListener {
    /**
     * Shared by all instances; onCreate passes its resolve(this, "list") result to
     * ActionBarHelper.setupActionBar when building the action bar.
     */
    private static ThemeHelper actionBarHelper = new ThemeHelper();
    /**
     * Refresh action item from the options menu. It stays null until onCreateOptionsMenu runs with
     * needRefreshAction set, which is why showRefreshProgress can only set progressPending before
     * then.
     */
    private MenuItem refreshItem;
    TrackInfoTask trackInfoTask;
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track-info scroll view. onSaveInstanceState captures it only
     * while that dialog is showing, and onCreate reads it back, defaulting to 0.
     */
    int trackInfoScrollY;
    /**
     * Track-info texts that onPrepareDialog shows for TRACK_INFO_DIALOG; a null or empty value
     * hides that section. applyStreamMetadata fills them for streams, and they survive recreation
     * through the instance-state bundle under the TRACK_INFO_* keys.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched. The INFO context action sets it before showing the
     * progress dialog, and fetchTrackInfo clears it. If a non-null value is found in the saved
     * state, onCreate requests the playlist load with a maximum age of zero.
     */
    AudioItem trackInfoItem;
    /**
     * Running info or metadata task; onDestroy cancels it with interruption allowed and drops the
     * reference.
     */
    InfoLoaderTask currentTask;
    /**
     * URI last compared by isNewTrackHtml; a live stream gets a new metadata request only when its
     * URI differs from this value. It is declared volatile, so a value written on another thread
     * is visible to the UI thread.
     */
    volatile String lastHtml;
    /**
     * True when Playlist.isExpandable reports that the resource arrays must be expanded by the
     * manager service. It decides whether the refresh action exists, whether onStop saves the
     * playlist, and whether onRestart checks the manager's status.
     */
    private boolean playlistIsExpandable;
    /**
     * When true, the next updateListAdapter call that has a playlist and a bound service may start
     * track 0, and then clears the flag so this happens at most once.
     */
    boolean needsResume;
    /**
     * Set when a refresh spinner is requested before the menu item exists; onCreateOptionsMenu
     * replays the request, and the flag is saved across recreation.
     */
    private boolean progressPending;                // for async playlist expanding
    /**
     * Set in onRetainNonConfigurationInstance and cleared again in onPause.
     */
    private boolean retainingConfig = false;
    /**
     * List view scroll state: saved in onSaveInstanceState, picked up in onRestoreInstanceState,
     * applied once in onResume and then dropped.
     */
    private Parcelable listState;
    /**
     * Whether the options menu keeps the refresh item; it is set whenever the playlist turns out
     * to be expandable.
     */
    private boolean needRefreshAction;
    /**
     * Whether the track-info dialog is up; it gates filling that dialog in onPrepareDialog and
     * saving its scroll offset, and a true value restored in onCreate forces a fresh playlist
     * load.
     */
    boolean showingTrackInfo = false;
    /**
     * Managed dialog ids understood by onCreateDialog and onPrepareDialog.
     */
    private static final int TRACK_INFO_DIALOG = 2;
    private static final int TRACK_INFO_PROGRESS_DIALOG = 3;
    private static final int STORAGE_UNAVAILABLE_DIALOG = 0;
    /**
     * Added to list positions to turn them into playlist indexes. Context-menu item ids carry the
     * raw position, so onContextItemSelected adds this offset again.
     */
    private int listOffset;
    Playlist playlist;
    AudioCacheStore playlistSource;
    /**
     * Playback seek bar moved by POSITION_CHANGED broadcasts. onStop nulls it, and the receiver
     * skips position updates while it is null.
     */
    SeekBar seekBar;
    TextView timeCurrentView;
    private TextView trackTitleView;
    private ImageView backgroundImage;
    private String statusText;
    /**
     * -1 means not yet resolved; onCreate looks up the podcast's theme index only in that case, so
     * the value persists for the instance.
     */
    int themeId = -1;
    /**
     * Static and false in this code, so onCreateContextMenu adds no download entries while it
     * stays false.
     */
    private static boolean showDownloadOptions = false;
    /**
     * Context-menu group ids: the group picks the action in onContextItemSelected, while the item
     * id carries the row position.
     */
    private static final int SET_RINGTONE_MENU_GROUP = 1;
    private static final int SET_NOTIFICATION_MENU_GROUP = 2;
    private static final int SET_ALARM_MENU_GROUP = 3;
    private static final int ONLY_DOWNLOADED_SONGS_MENU_GROUP = 11;
    private static final int DOWNLOAD_SONG_ONLY_MENU_GROUP = 12;
    private static final int CANCEL_DOWNLOAD_MENU_GROUP = 13;
    private static final int STREAM_SONG_MENU_GROUP = 14;
    private static final int PLAY_SONG_MENU_GROUP = 15;
    private static final int PAUSE_SONG_MENU_GROUP = 16;
    private static final int STOP_SONG_MENU_GROUP = 17;
    private static final int REWIND_SONG_MENU_GROUP = 18;
    private static final int DELETE_DOWNLOADED_SONG_MENU_GROUP = 19;
    private static final int INFO_SONG_MENU_GROUP = 6;
    private static final int SHARE_SONG_MENU_GROUP = 4;
    /**
     * A non-null receiver is a registered one: onStart creates and registers each while it is
     * null, and onStop unregisters it and sets it back to null.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheServiceReceiver audioCacheReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Refreshed from PodcastPreferences.getPlayMode on each onStart.
     */
    private PlayMode playerType = PlayMode.STREAM;
    /**
     * Reused by setRepeatMode, so each repeat change updates the text of one toast instead of
     * creating a new one.
     */
    private Toast toast = null;

    AudioService audioService;
    /**
     * bindingInProgress is set before bindService is called, so a second bind is not started while
     * one is pending; onStop unbinds when either flag is true.
     */
    boolean serviceBound = false;
    private boolean bindingInProgress = false;
    /**
     * The ringtone, notification and alarm context actions run only when the matching flag is
     * true, and all three start false. canShare starts true and adds a share entry for every valid
     * row.
     */
    private boolean canSetRingtone = false;
    private boolean canSetNotification = false;
    private boolean canSetAlarm = false;
    private boolean canShare = true;
    /**
     * When false, onCreateOptionsMenu removes the share item instead of wiring a
     * ShareActionProvider.
     */
    private boolean shareActionEnabled = false;

    boolean loadingFlag = false;
    /**
     * Created with no looper argument, so runnables posted to it run on the UI thread that creates
     * the activity.
     */
    private final Handler uiHandler = new Handler();
    /**
     * Bundle keys for the state that onSaveInstanceState writes and onCreate reads back.
     */
    private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST= "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String STATUS_TEXT = "StatusText";
    /**
     * Display rotation recorded at the end of onCreate; -1 means it was not available.
     */
    private int lastRotation = -1;
    private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String LAST_BAD7_HTML = "LastBad7Html";
    private static final String START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";

    /**
     * The same connection objects must be passed to bindService and unbindService, so they are
     * created once per instance and reused in onStart and onStop.
     */
    private ServiceConnection audioServiceConnection = new Podcast15827$AudioServiceConnection2(this);
    private ServiceConnection audioCacheConnection = new Podcast15827$AudioCacheConnection(this);
    /**
     * Same bound and binding pair as for the audio service, guarding the cache-service bind in
     * onStart and the unbind in onStop.
     */
    AudioCacheService audioCacheService;
    boolean audioCacheBound;
    private boolean audioCacheBinding;

    private PositionTimer actionHelper = new PositionTimer(new ClickHandler(this));
    Runnable pendingRunnable = new UpdateRunnable(this);

    /**
     * Runs the shared activity hook before the default back handling finishes the activity.
     */
    @Override
    public void onBackPressed() {
        ActivityHooks.onBackPressed(this);
        super.onBackPressed();
    }

    /** Provides description of the item for sharing
     *
     * @param item The selected item
     * @return String for sharing
     */
    private String describeItem(AudioItem item) {
        // Starts empty, so a null item ends up as listening_to formatted with an empty string.
        String trackTitle = "";

        if (item != null) {
            String title = item.getTitle();

            if (title != null && title.length() > 0) {
                String album = item.getAlbum();
                String artist = item.getArtist();
                String date = item.getPubDate();

                final boolean hasAlbum = album != null && album.length() > 0;
                final boolean hasArtist = artist != null && artist.length() > 0;
                final boolean hasDate = date != null && date.length() > 0;

                trackTitle = title;

                // Optional details go into one parenthesised group in the order album, artist,
                // date, separated by ", ", with missing ones skipped. Example: title "T" with only
                // artist "B" and a date gives "T (B, <formatted date>) " followed by the URI. With
                // no details, the title is followed directly by a space and the URI.
                if (hasAlbum || hasArtist || hasDate) {
                    trackTitle += " (";

                    if (hasAlbum) {
                        trackTitle += album;

                        if (hasArtist) {
                            trackTitle += ", " + artist;
                        }

                        if (hasDate) {
                            // The publication date string is parsed by DateParser and formatted by
                            // DateUtils as an abbreviated date without time, in the device locale.
                            trackTitle += ", " + DateUtils.formatDateTime(this,
                                    DateParser.parse(date).getTime(),
                                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else if (hasArtist) {
                        trackTitle += artist;

                        if (hasDate) {
                            trackTitle += ", " + DateUtils.formatDateTime(this,
                                    DateParser.parse(date).getTime(),
                                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else if (hasDate) {
                        trackTitle += DateUtils.formatDateTime(this,
                                    DateParser.parse(date).getTime(),
                            DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                    }

                    trackTitle += ')';
                }

                if (trackTitle.length() > 0) {
                    trackTitle += " ";
                }

                trackTitle += item.getUri();
            } else {
                // Untitled item: the text is just its URI, or stays empty when the URI is null or
                // empty.
                String url = item.getUri();

                if (url != null && url.length() > 0) {
                    trackTitle = item.getUri();
                }
            }
        }

        return getString(R.string.listening_to, trackTitle);
    }

    /** Sets the selected item as a ringtone
     *
     * @param position Selected item position in list view
     * @param ringtoneType One of RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM.
     */
    private void setItemAsRingtone(int position, int ringtoneType) {
        // check external storage available
        String storageState = Environment.getExternalStorageState();

        // Checks run in a fixed order: storage mounted, playlist present, index valid, item not a
        // live stream, device able to take a ringtone. The first failure shows a long toast and
        // nothing is started.
        if (!Environment.MEDIA_MOUNTED.equals(storageState)) {
            Toast.makeText(
                this,
                getString(R.string.unable_to_set_no_external_storage,
                    ringtoneTypeName(ringtoneType)),
                Toast.LENGTH_LONG)
            .show();
        } else if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else {
            AudioItem item = null;

            if (playlist.isValidIndex(position)) {
                item = playlist.getItem(position);
            }

            if (item == null) {
                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                    Toast.LENGTH_LONG)
                .show();
            } else if (item.getTrackType().isLiveStream()) {
                // cannot set stream as ringtone
                Toast.makeText(this,
                    getString(R.string.unable_to_set_live_stream,
                        ringtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG)
                .show();
            } else {
                // can't set ringtone on wifi, but we can do notification and alarm
                TelephonyManager tel = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
                // True when no TelephonyManager is available or the device reports a phone radio.
                // Example: a device reporting PHONE_TYPE_NONE can still request a notification or
                // alarm sound, but a TYPE_RINGTONE request gets the wifi toast instead.
                boolean isNetworkConnected = tel == null
                                          || tel.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;

                if (isNetworkConnected || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                    // The work happens in SetRingtoneService. The item, the playlist id as its
                    // folder and the ringtone type travel as extras, and SetRingtoneReceiver
                    // listens for that service's RINGTONE_SET and ERROR broadcasts.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("teldedor.burmeseradio.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("teldedor.burmeseradio.SetRingtoneService.AUDIO_FOLDER", playlist.getId());
                    intent.putExtra("teldedor.burmeseradio.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                } else {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG)
                    .show();
                }
            }
        }
    }

    /**
     * Asks the playlist manager to read the saved JSON playlist, giving the largest age it may
     * accept. The outcome reaches PlaylistManagerReceiver: PLAYLIST_LOADED installs the playlist,
     * and PLAYLIST_NOT_LOADED falls back to expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("teldedor.burmeseradio.Podcast15827.PlaylistManager.action.LOAD", null,
            this, Podcast15827_PlaylistManager.class);
        intent.putExtra("teldedor.burmeseradio.PlaylistManager.extra.FILENAME", "Podcast15827_playlist.json");
        intent.putExtra("teldedor.burmeseradio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * The first call creates the adapter. Later calls swap in the current playlist and, when
     * bound, the cache service, because onStop set the adapter's cache store to null.
     */
    void updateListAdapter(ListView view) {
        if (view == null) return;

        if (getListAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(
                this, playlist, audioCacheService, R.layout.podcast_list_row_podcast15827);
            setListAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)getListAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);

                if (audioCacheService != null) {
                    adapter.setCacheStore(audioCacheService);
                }
            }
        }

        // Restores the scroll position written by savePreferences; index 0 and offset 0 put the
        // first row at the top when nothing was saved yet.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);

        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            int top = prefs.getInt("listTop", 0);
            getListView().setSelectionFromTop(index, top);
        }

        // With the flag set, playback starts at track 0 when the service is stopped, or when it is
        // paused on another playlist (&& binds tighter than ||). The flag is then cleared so this
        // happens once.
        if (needsResume && playlist != null && audioService != null) {
            boolean isMyPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

            if (audioService.isStopped() || audioService.isPaused() && !isMyPlaylist) {
                playTrack(0);
            }

            needsResume = false;
        }
    }

    void fetchTrackInfo(AudioItem item, StreamMetadata metadata) {
        // The task and item references are dropped first, so onSaveInstanceState no longer treats
        // the fetch as pending; then the item and metadata go to an ApplyMetadataRunnable posted
        // on uiHandler.
        currentTask = null;
        trackInfoItem = null;
        if (uiHandler != null) uiHandler.post(new ApplyMetadataRunnable(this, item, metadata));
    }

    /** Fills the track info fields from the item and its stream metadata */
    void applyStreamMetadata(AudioItem item, StreamMetadata metadata) {
        // Reference comparison: only null or the shared empty instance takes the plain path.
        // Example: title "Live" and song "Tune" give "Live", a blank line, then "Tune". A status
        // of 0 reads as offline, and any other value reads as online.
        if (metadata != null && metadata != StreamMetadata.empty()) {
            String newline = System.getProperty("line.separator");

            if (metadata.getSongTitle().length() > 0) {
                trackInfoTitle = item.getTitle() + newline + newline + metadata.getSongTitle();
            } else {
                trackInfoTitle = item.getTitle();
            }

            trackInfoShoutcast = new StringBuilder()
                .append(metadata.getStatus() != 0 ? getString(R.string.metadata_status_online)
                    : getString(R.string.metadata_status_offline)).append(newline)
                .append(getString(R.string.metadata_current_listeners,
                    Integer.valueOf(metadata.getCurrentListeners()),
                    Integer.valueOf(metadata.getUniqueListeners()))).append(newline)
                .append(getString(R.string.metadata_peak_listeners,
                    Integer.valueOf(metadata.getPeakListeners()))).append(newline)
                .append(getString(R.string.metadata_max_listeners,
                    Integer.valueOf(metadata.getMaxListeners()))).append(newline)
                .append(getString(R.string.metadata_bitrate, Integer.valueOf(metadata.getBitrate())))
                .toString();
        } else {
            trackInfoTitle = item.getTitle();
            trackInfoShoutcast = "";
        }

        // Artist, album and year are blanked on both paths, so onPrepareDialog hides those
        // sections; the description comes straight from the item.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.getDescription();
    }

    /** Hands the given playlist to the service, keeping the service's current track if it is the same playlist */
    void attachToServicePlaylist(Playlist newPlaylist) {
        // Nothing happens without a bound service and a non-null playlist. If the service has no
        // playlist yet, the new one is handed over with no index matching.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null) {
                Playlist.sync();

                // If the service's playlist is the activity's current one, index matching is
                // skipped. Otherwise the new playlist must be the same playlist as the service's,
                // or the method returns without touching the service.
                if (!servicePlaylist.isIdentical(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    // The service's index is reused when it still points at the service's current
                    // item; otherwise the new playlist is searched by item, then by URI. Example:
                    // service index -1 and current item at position 6 of the new list makes 6
                    // current. With no match, the new playlist's current index is left as it was.
                    int listIndex = servicePlaylist.getCurrentIndex();

                    if (listIndex == -1
                            || !AudioItem.isSameItem(servicePlaylist.getItem(listIndex),
                                audioService.getCurrentItem())) {
                        // may not be at exactly same position in list
                        AudioItem current = audioService.getCurrentItem();

                        if (current != null) {
                            listIndex = newPlaylist.indexOf(current);

                            if (listIndex == -1) {
                                // try checking URLs if simple match didn't work
                                listIndex = newPlaylist.indexOfUri(current.getUri());
                            }
                        } else {
                            listIndex = -1;
                        }
                    }

                    if (newPlaylist.isValidIndex(listIndex)) {
                        newPlaylist.setCurrentIndex(listIndex);
                    }
                }

                // The new playlist takes over the service's playback state whenever the service
                // already had a playlist.
                newPlaylist.setPlaybackState(audioService.getState());
            }

            // Unless the early return fired, the service always ends up holding the new playlist
            // and is refreshed.
            audioService.setPlaylist(newPlaylist);
            audioService.refresh();
        }
    }

    /**
     * True only when the cache service is bound, the URI is non-empty and a file exists at the
     * path the cache service maps it to.
     */
    boolean hasCachedFile(String uri) {
        return audioCacheService != null && uri != null && uri.length() > 0
            && new File(audioCacheService.getFilePath(uri)).exists();
    }

    /**
     * Applies the mode to the service and playlist when present, then stores its name under
     * REPEAT_MODE. The repeat indicator click reads that key back from the same preferences file.
     * Null or empty text, as passed by the menu items, shows no toast.
     */
    private void setRepeatMode(RepeatMode mode, String text) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.setRepeatMode(mode);
        }

        SharedPreferences prefs = getSharedPreferences("teldedor.burmeseradio.SoundBoardActivity", MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (text != null && text.length() > 0 && text != null && text.length() > 0) {
            if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Null counts as not new, so a live stream with no URI goes straight to the empty-metadata
     * path in onPrepareDialog.
     */
    private boolean isNewTrackHtml(String html) {
        return html != null && !html.equals(lastHtml);
    }

    /**
     * Stored so that onSaveInstanceState keeps it. The view is looked up lazily, and again after
     * playTrack or onStop drop the cached reference.
     */
    private void setTrackTitle(String statusText) {
        this.statusText = statusText;

        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(statusText);
        }
    }

    /**
     * The playlist cursor is set before the playlist is handed to the service, so the service sees
     * the chosen track as current; the item itself is read from the adapter at the same index.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        AudioItem item = (AudioItem)getListAdapter().getItem(trackIndex);

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.refresh();
            audioService.setActive(true);
            // The play intent names the track. When the cache service reports a stored position of
            // 0 or more for the URI, it also carries SEEK_TO, so playback resumes there; a
            // negative value adds nothing.
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("teldedor.burmeseradio.extra.TRACK_INDEX", trackIndex);

            if (audioCacheService != null) {
                int listIndex = audioCacheService.getProgress(item.getUri());

                if (listIndex >= 0) {
                    intent.putExtra("teldedor.burmeseradio.extra.SEEK_TO", listIndex);
                }
            }

            // Starting the service before binding keeps it running after this activity unbinds;
            // the bind happens only when not already bound.
            startService(intent);
            trackTitleView = null;

            if (!serviceBound) {
                bindingInProgress = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Maps the three RingtoneManager types to display names for toasts; any other value throws
     * IllegalArgumentException. onContextItemSelected only ever passes those three.
     */
    private String ringtoneTypeName(int ringtoneType) {
        final String name;

        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                name = getString(R.string.ringtone);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                name = getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_ALARM:
                name = getString(R.string.alarm_sound);
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return name;
    }

    /**
     * Builds a playlist with this podcast's id, mode and settings but no tracks set, and registers
     * it through the manager's static setCurrentPlaylist. The manager service is then asked to
     * fill it from the four resource arrays and save it afterwards. The refresh spinner shows
     * until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
     */
    final void expandPlaylist() {
        Intent intent = new Intent(
            "teldedor.burmeseradio.Podcast15827.PlaylistManager.action.EXPAND", null,
            getApplicationContext(), Podcast15827_PlaylistManager.class);
        Playlist playlist =
            new PlaylistBuilder(this)
            .setId( "Podcast15827/podcast_playlist_255585_215647_15827")
            .setMode(PlaylistMode.MANUAL)
            .setShuffleMode(getShuffleMode())
            .setRepeatMode( RepeatMode.OFF)
            .setDetailActivity("teldedor.burmeseradio.Podcast15827_Episode")
            .build();

        if (playlist != null) {
            Podcast15827_PlaylistManager.setCurrentPlaylist(playlist);

            intent.putExtra("teldedor.burmeseradio.PlaylistManager.extra.FILES_RES_ID",
                    R.array.Podcast15827_track_files);
            intent.putExtra("teldedor.burmeseradio.PlaylistManager.extra.TITLES_RES_ID",
                    R.array.Podcast15827_track_titles);
            intent.putExtra("teldedor.burmeseradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                    R.array.Podcast15827_track_descriptions);
            intent.putExtra("teldedor.burmeseradio.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                    R.array.Podcast15827_track_types);
            intent.putExtra("teldedor.burmeseradio.PlaylistManager.extra.FILENAME",
                    "Podcast15827_playlist.json");
            intent.putExtra("teldedor.burmeseradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
            startService(intent);
            showRefreshProgress();
        } else {
            // If the builder returns null, no request is sent and the existing list is re-bound.
            Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
            updateListAdapter(getListView());
        }
    }

    /**
     * The local starts as SEQUENTIAL, so that is the value returned; it is applied to every
     * playlist built or adopted in this class.
     */
    final ShuffleMode getShuffleMode() {
        ShuffleMode mode = ShuffleMode.SEQUENTIAL;

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.getShuffleMode();
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * Saves the first visible row and its pixel offset (0 for an empty list), which
     * updateListAdapter restores. It also saves the playlist's playback state name and current
     * index. Runs in onPause and before a refresh.
     */
    private void savePreferences() {
        int listIndex = getListView().getFirstVisiblePosition();
        View v = getListView().getChildAt(0);
        int top = (v == null) ? 0 : v.getTop();
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putInt("listIndex", listIndex);
                editor.putInt("listTop", top);
                if (playlist != null) {
                    editor.putString("playerState", playlist.getPlaybackState().name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }

                editor.commit();
            }
        }
    }

    /**
     * True only when the service is bound and plays the same playlist as this list. It decides
     * whether prev and next go to the service, and it filters audio-service broadcasts.
     */
    final boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null
            && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Message priority: first a live stream's now-playing text (unless it is the no_track
     * placeholder) plus the current item's URI, then the current playlist item via describeItem.
     * If the message is still empty, it uses "listening to" plus the podcast title.
     */
    private Intent createShareIntent() {
        String msg = "";

        if (audioService != null && audioService.isStreaming()) {
            String streamTitle = audioService.getNowPlayingText();

            if (streamTitle != null && streamTitle.length() > 0
                    && !streamTitle.equals(getString(R.string.no_track))) {
                msg = getString(R.string.listening_to, streamTitle);
            }

            AudioItem current = audioService.getCurrentItem();
            if (current != null) {
                if (msg.length() > 0) {
                    msg = msg + ' ';
                }

                msg = msg + current.getUri();
            }
        } else if (playlist != null && playlist.getCurrentIndex() != -1) {
            AudioItem current = playlist.getCurrentItem();
            msg = describeItem(current);
        }

        if (msg.length() == 0) {
            msg = getString(R.string.listening_to, ActionBarHelper.getPodcastTitle(this, themeId));
        }

        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("text/plain");
        share.putExtra(Intent.EXTRA_TEXT, msg);

        return share;
    }

    /**
     * The spinner replaces the refresh item's view. Before the menu exists there is no item, so
     * the request is remembered in progressPending.
     */
    private void showRefreshProgress() {
        // only show if refresh item has been created
        if (refreshItem != null) {
            refreshItem.setActionView(R.layout.actionbar_indeterminate_progress);
            progressPending = false;
        } else {
            progressPending = true;
        }
    }

    /**
     * Removes the spinner and clears any pending request, even if the menu was never created.
     */
    final void hideRefreshProgress() {
        if (refreshItem != null) {
            refreshItem.setActionView(null);
        }

        progressPending = false;
    }

    /**
     * The playlist is registered with the manager first, because the SAVE intent carries only the
     * file name.
     */
    final void savePlaylist() {
        Intent intent = new Intent("teldedor.burmeseradio.Podcast15827.PlaylistManager.action.SAVE", null,
            this, Podcast15827_PlaylistManager.class);
        intent.putExtra("teldedor.burmeseradio.PlaylistManager.extra.FILENAME", "Podcast15827_playlist.json");
        Podcast15827_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * The START intent carries player type 2, the same value the play button and autoplay send.
     */
    final void bindAudioService() {
        if (!serviceBound && !bindingInProgress) {
            bindingInProgress = true;
            Intent intent = new Intent("teldedor.burmeseradio.audio.action.START", null,
                this, AudioService.class);
            intent.putExtra("teldedor.burmeseradio.extra.PLAYER_TYPE", 2);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Play, pause and stop always go to the service when bound. Prev and next move the local
     * cursor instead when the service plays another playlist or none.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();

            // Play hands over this playlist and plays its current index, or index 0 when there is
            // no playlist.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.refresh();
                    Intent intent = new Intent(
                        audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("teldedor.burmeseradio.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("teldedor.burmeseradio.extra.PLAYER_TYPE", 2);
                    startService(intent);
                    Analytics.trackEvent("Podcast", "Play", "Podcast15827");
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(
                        audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(
                        audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // When this playlist is not the one playing, the cursor moves here without
                // starting playback and the rows are redrawn.
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(
                        audioService.getRewindAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    BaseAdapter adapter = (BaseAdapter)getListAdapter();

                    if (adapter != null) adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this,
                               R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(
                        audioService.getSkipAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.advance(TrackAdvance.MANUAL);
                    BaseAdapter adapter = (BaseAdapter)getListAdapter();

                    if (adapter != null) adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this,
                               R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle_box) {
                String text;

                if (getShuffleMode() == ShuffleMode.SEQUENTIAL) {
                    text = getString(R.string.audio_shuffle_is_on);
                } else {
                    text = getString(R.string.audio_shuffle_is_off);
                }

            } else if (id == R.id.indicator_repeat_box) {
                // The repeat indicator cycles OFF to ONE_TRACK to ALL_TRACKS to OFF, starting from
                // the stored mode. Example: a stored ALL_TRACKS sets OFF and shows repeat_is_off.
                // A stored name that is not a RepeatMode makes valueOf throw
                // IllegalArgumentException.
                String text = "";
                RepeatMode mode = RepeatMode.OFF;
                SharedPreferences repeatPrefs = getSharedPreferences("teldedor.burmeseradio.SoundBoardActivity", MODE_PRIVATE);

                if (repeatPrefs != null) {
                    mode = RepeatMode.valueOf(repeatPrefs.getString("REPEAT_MODE", RepeatMode.OFF.name()));
                }

                switch (mode) {
                    case ONE_TRACK:
                        text = getString(R.string.repeating_all_songs);
                        setRepeatMode(RepeatMode.ALL_TRACKS, text);
                        break;

                    case ALL_TRACKS:
                        text = getString(R.string.repeat_is_off);
                        setRepeatMode(RepeatMode.OFF, text);
                        break;

                    case OFF:
                        text = getString(R.string.repeating_current_song);
                        setRepeatMode(RepeatMode.ONE_TRACK, text);
                        break;

                    default:
                        break;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(android.view.MenuItem item) {
        android.content.Context context = getApplicationContext();
        // Item ids are the row positions set in onCreateContextMenu; -1 means no item and goes to
        // the superclass. Adding listOffset turns the position into a playlist index.
        int playIndex = item.getItemId();
        boolean result = true;

        if (playIndex != -1) {
            playIndex += listOffset;         // add playlist offset
            int groupId = item.getGroupId();

            switch (groupId) {
            // Ringtone, notification and alarm entries do nothing unless the matching can-set flag
            // is on.
            case SET_RINGTONE_MENU_GROUP:
                if (canSetRingtone) {
                    setItemAsRingtone(playIndex, RingtoneManager.TYPE_RINGTONE);
                }

                break;

            case SET_NOTIFICATION_MENU_GROUP:
                if (canSetNotification) {
                    setItemAsRingtone(playIndex, RingtoneManager.TYPE_NOTIFICATION);
                }

                break;

            case SET_ALARM_MENU_GROUP:
                if (canSetAlarm) {
                    setItemAsRingtone(playIndex, RingtoneManager.TYPE_ALARM);
                }

                break;

            case SHARE_SONG_MENU_GROUP:
                // Share builds a plain-text ACTION_SEND from describeItem's text and starts it
                // directly; a missing playlist or item shows an error toast instead.
                if (canShare) {
                    Intent share = null;

                    if (playlist != null) {
                        AudioItem selected = playlist.getItem(playIndex);

                        if (selected != null) {
                            String msg = describeItem(selected);

                            if (msg.length() == 0) {
                                msg = getString(R.string.listening_to, 
                                    ActionBarHelper.getPodcastTitle(this, themeId));
                            }

                            share = new Intent(Intent.ACTION_SEND);
                            share.setType("text/plain");
                            share.putExtra(Intent.EXTRA_TEXT, msg);
                        } else {
                            Toast.makeText(
                                this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG)
                            .show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                       Toast.LENGTH_LONG).show();
                    }

                    if (share != null) {
                        startActivity(share);
                    }
                }

                break;

            case INFO_SONG_MENU_GROUP:
                // Only stores the item and shows the progress dialog; onPrepareDialog for
                // TRACK_INFO_PROGRESS_DIALOG starts the actual fetch.
                if (playlist != null) {
                    AudioItem item2 = playlist.getItem(playIndex);

                    if (item2 != null) {
                        item2.getTrackType().isLiveStream();
                        trackInfoItem = item2;
                        showDialog(TRACK_INFO_PROGRESS_DIALOG);
                    }
                }

                break;

            case DELETE_DOWNLOADED_SONG_MENU_GROUP:
                // Deletes through the bound cache service, or through a DELETE intent to that
                // service when not bound; the DELETED broadcast then shows a toast if the URI is
                // in this playlist.
                if (playlist != null) {
                    AudioItem toDelete = playlist.getItem(playIndex);

                    if (toDelete != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteItem(toDelete.getUri());
                        } else {
                            Intent intent = new Intent(
                                "teldedor.burmeseradio.AudioCache.action.DELETE", null,
                                context, AudioCacheService.class);
                            intent.putExtra("teldedor.burmeseradio.extra.FROM_URI", toDelete.getUri());
                            startService(intent);
                        }
                    }
                }

                break;

            case DOWNLOAD_SONG_ONLY_MENU_GROUP:
                // Download-only and download-and-play differ in the third download argument (false
                // versus true) and in the AUTOPLAY extra. With AUTOPLAY, AudioCacheServiceReceiver
                // starts playback on the DOWNLOADED or ALREADY_IN_CACHE broadcast. Live streams
                // and non-downloadable items are ignored.
                if (playlist != null) {
                    AudioItem selected = playlist.getItem(playIndex);

                    if (selected != null && selected.isDownloadable()
                            && !selected.getTrackType().isLiveStream()) {

                        if (audioCacheService != null) {
                            audioCacheService.download(selected.getUri(), false, false);
                        } else {
                            Intent intent = new Intent(
                                "teldedor.burmeseradio.AudioCache.action.DOWNLOAD", null,
                                context, AudioCacheService.class);
                            intent.putExtra("teldedor.burmeseradio.extra.FROM_URI", selected.getUri());
                            intent.putExtra("teldedor.burmeseradio.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }

                break;

            case ONLY_DOWNLOADED_SONGS_MENU_GROUP:
                if (playlist != null) {
                    AudioItem selected = playlist.getItem(playIndex);

                    if (selected != null && selected.isDownloadable()
                            && !selected.getTrackType().isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(selected.getUri(), false, true);
                        } else {
                            Intent intent = new Intent(
                                "teldedor.burmeseradio.AudioCache.action.DOWNLOAD",
                                null, context, AudioCacheService.class);
                            intent.putExtra("teldedor.burmeseradio.extra.FROM_URI",
                                selected.getUri());
                            intent.putExtra("teldedor.burmeseradio.extra.AUTOPLAY", true);
                            startService(intent);
                        }

                        Analytics.trackEvent("Podcast", "Play", "Podcast15827");
                    }
                }

                break;

            case CANCEL_DOWNLOAD_MENU_GROUP:
                // Cancel works only while the cache service is bound; there is no intent fallback.
                if (playlist != null && audioCacheService != null) {
                    AudioItem selected = playlist.getItem(playIndex);

                    if (selected != null) {
                        audioCacheService.cancelDownload(selected.getUri());
                    }
                }

                break;

            case STREAM_SONG_MENU_GROUP:
                // Stream and play both go through playTrack; which entry the menu offers depends
                // on the item's cache status.
                playTrack(playIndex);
                Analytics.trackEvent("Podcast", "Play", "Podcast15827");
                break;

            case PLAY_SONG_MENU_GROUP:
                playTrack(playIndex);
                Analytics.trackEvent("Podcast", "Play", "Podcast15827");
                break;

            case PAUSE_SONG_MENU_GROUP:
                // Pause and stop act only on the row that is the current index of the playlist the
                // service is playing.
                if (audioService != null && playlist != null) {
                    boolean isMyPlaylist = playlist.isSamePlaylist(audioService.getPlaylist())
                                        && playlist.isCurrentIndex(playIndex);

                    if (isMyPlaylist) {
                        audioService.refresh();
                        audioService.setActive(true);
                        startService(new Intent(
                            audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                }

                break;

            case STOP_SONG_MENU_GROUP:
                if (audioService != null && playlist != null) {
                    boolean isMyPlaylist = playlist.isSamePlaylist(audioService.getPlaylist())
                                        && playlist.isCurrentIndex(playIndex);

                    if (isMyPlaylist) {
                        audioService.refresh();
                        audioService.setActive(true);
                        startService(new Intent(
                            audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                }

                break;

            case REWIND_SONG_MENU_GROUP:
                // For the current row, rewind seeks the service to 0. In every case with the cache
                // service bound, it also sets the stored progress to 0, so the next playTrack
                // sends SEEK_TO 0. Rows are redrawn only when something was reset.
                if (audioService != null && playlist != null) {
                    boolean isMyPlaylist = playlist.isSamePlaylist(audioService.getPlaylist())
                        && playlist.isCurrentIndex(playIndex);
                    boolean audioCacheStateValid = false;

                    if (isMyPlaylist) {
                        audioService.refresh();
                        audioService.setActive(true);
                        audioService.seekTo(0);

                        if (audioCacheService != null) {
                            audioCacheService.setProgress(
                                playlist.getItemUri(playIndex),
                                0);
                        }

                        audioCacheStateValid = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getItemUri(playIndex), 0);
                        audioCacheStateValid = true;
                    }

                    if (audioCacheStateValid) {
                        BaseAdapter adapter = (BaseAdapter)getListAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }

                break;

            default:
                result = super.onContextItemSelected(item);
                break;
            }
        } else {
            result = super.onContextItemSelected(item);
        }

        return result;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.audio_list);
        Analytics.init(this);

        // Resolved once per instance; the value is then used for the action bar theme, the share
        // text and the theme pass in onStart.
        if (themeId == -1) {
            themeId = ActionBarHelper.getPodcastIndex(this, "teldedor.burmeseradio.Podcast15827");
        }

        ActionBar bar = getSupportActionBar();

        if (bar != null) {
            // set Action Bar properties
            ActionBarHelper.setupActionBar(bar, false,
                actionBarHelper.resolve(this, "list"));
            ActionBarHelper.applyTheme(this, bar, themeId);
        }

        ListView list = getListView();
        // Long presses on rows open the context menu built in onCreateContextMenu.
        registerForContextMenu(list);
        backgroundImage = (ImageView) findViewById(R.id.background_image);

        if (backgroundImage != null) {
            ImageHelper.setImage(backgroundImage, getResources(),
                R.drawable.podcast15827_background_image);
        }

        boolean show = false;

        // Restores the track-info state and refresh flags written by onSaveInstanceState; the list
        // scroll state arrives separately through onRestoreInstanceState.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
            lastHtml = savedInstanceState.getString(LAST_BAD7_HTML);
            String mes = "got mLastBad7Html: " + lastHtml;
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable(GETTING_TRACK_INFO);
            // A saved trackInfoItem means an info fetch was under way when the activity was torn
            // down.
            show = trackInfoItem != null;
            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(STATUS_TEXT);

            if (statusText != null) {
                setTrackTitle(statusText);
            }

            progressPending = savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY);
            needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
            playlistIsExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
        }

        needsResume = false;

        // While the manager is already loading or expanding, no second request is sent; the
        // running one's broadcast delivers the playlist.
        if (!Podcast15827_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistIsExpandable = Playlist.isExpandable(this,
                R.array.Podcast15827_track_types,
                R.array.Podcast15827_track_files);

            if (playlistIsExpandable) {
                // Loads the saved playlist if it is at most one day old (86,400,000 ms = 24 × 60 ×
                // 60 × 1000). When an info fetch or the info dialog was active, the maximum age
                // passed is 0 instead.
                needRefreshAction = true;
                // load cached playlist if not too old, otherwise expand
                loadPlaylist((show || showingTrackInfo) ?
                             0 : 86400000L);
            } else {
                // A non-expandable playlist is built straight from the four resource arrays and
                // bound at once, with no service round trip.
                playlist = new PlaylistBuilder(this)
                           .setId("Podcast15827/podcast_playlist_255585_215647_15827")
                           .setTracks(this,
                               R.array.Podcast15827_track_files,
                               R.array.Podcast15827_track_titles,
                               R.array.Podcast15827_track_descriptions,
                               R.array.Podcast15827_track_types)
                           .setMode(PlaylistMode.MANUAL)
                           .setShuffleMode(getShuffleMode())
                           .setRepeatMode( RepeatMode.OFF)
                           .setDetailActivity("teldedor.burmeseradio.Podcast15827_Episode")
                           .build();
                updateListAdapter(list);
            }
        } else {
            // On a fresh start the expandable and refresh flags are recomputed; after recreation
            // the saved values stand.
            if (savedInstanceState == null) {
                playlistIsExpandable = Playlist.isExpandable(this,
                    R.array.Podcast15827_track_types,
                    R.array.Podcast15827_track_files);
                needRefreshAction = playlistIsExpandable;
            }

            // Shows the spinner again if an expansion is still running; progressPending holds the
            // request until the menu item exists.
            if (Podcast15827_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        // let Android know that we want volume controls to control music stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        ActivityHooks.setupLayout(this,
            (LinearLayout)findViewById(R.id.contentLayout));

        ScreenHelper.applyScreenSettings(this);

        // The current display rotation is recorded when a Display is available.
        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();

        if (display != null) {
            lastRotation = display.getRotation();
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
                                    ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
        // Without a bound cache service, only the share entry is offered. Item ids are the raw
        // list positions, and the header shows the item title or a generic title.
        int index = info.position + listOffset;         // add playlist offset

        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);

            if (item != null) {
                menu.setHeaderTitle(item.getTitle());
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (audioCacheService != null) {
                // Remote downloadable items not yet cached get download, cancel, stream, pause,
                // stop and rewind entries chosen by cache status. Local, cached or
                // non-downloadable items get play, pause, stop, rewind and delete entries chosen
                // by playback state.
                if (item != null && item.isDownloadable() && !item.isLocal()
                        && !audioCacheService.isCached(item.getUri())) {
                    if (showDownloadOptions) {
                        String from = item.getUri();
                        boolean canCache = false;

                        if (audioCacheService != null) {
                            CacheStatus status = audioCacheService.getStatus(from);
                            // Download entries need a status other than queued, downloading,
                            // downloaded or playing; download-and-play is also held back while the
                            // item is streaming.
                            canCache = status != CacheStatus.QUEUED
                                    && status != CacheStatus.DOWNLOADING
                                    && status != CacheStatus.DOWNLOADED
                                    && status != CacheStatus.PLAYING;
                        }

                        if (canCache) {
                            if (audioCacheService.getStatus(item.getUri())
                                    != CacheStatus.STREAMING) {
                                menu.add(ONLY_DOWNLOADED_SONGS_MENU_GROUP, info.position, 0,
                                    R.string.audio_context_menu_download_and_play);
                            }

                            menu.add(DOWNLOAD_SONG_ONLY_MENU_GROUP, info.position, 0,
                                R.string.audio_context_menu_download);
                        }
                    }

                    String from2 = item.getUri();
                    boolean canCancel = false;

                    if (audioCacheService != null) {
                        // Cancel appears only while the status is DOWNLOADING.
                        canCancel = audioCacheService.getStatus(from2)
                            == CacheStatus.DOWNLOADING;
                    }

                    if (canCancel) {
                        menu.add(CANCEL_DOWNLOAD_MENU_GROUP, info.position, 0,
                            R.string.audio_context_menu_cancel_download);
                    }

                    String from3 = item.getUri();
                    boolean canPlay = false;

                    if (audioCacheService != null) {
                        CacheStatus status = audioCacheService.getStatus(from3);
                        // Stream is offered unless the item is already streaming, downloading,
                        // downloaded or playing.
                        canPlay = status != CacheStatus.STREAMING
                               && status != CacheStatus.DOWNLOADING
                               && status != CacheStatus.DOWNLOADED
                               && status != CacheStatus.PLAYING;
                    }

                    if (canPlay) {
                        menu.add(STREAM_SONG_MENU_GROUP, info.position, 0,
                            R.string.audio_context_menu_stream);
                    }

                    // Current means the service plays this playlist and this row is its current
                    // index.
                    boolean isCurrentlyPlayingOrPaused = (audioService != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()))
                        && playlist.isCurrentIndex(index);

                    if (isCurrentlyPlayingOrPaused && audioService.isPlaying()) {
                        menu.add(PAUSE_SONG_MENU_GROUP, info.position, 0,
                            R.string.audio_context_menu_pause);
                    }

                    // Stop needs the service playing or paused, and rewind needs a position above
                    // 0. For other rows, rewind appears when the cache service holds stored
                    // progress above 0.
                    if (isCurrentlyPlayingOrPaused
                            && (audioService.isPlaying() || audioService.isPaused())) {
                        menu.add(STOP_SONG_MENU_GROUP, info.position, 0,
                            R.string.audio_context_menu_stop);

                        if (audioService != null && audioService.getPosition() > 0) {
                            menu.add(REWIND_SONG_MENU_GROUP, info.position, 0,
                                R.string.audio_context_menu_rewind);
                        }
                    } else if (audioCacheService.getProgress(item.getUri()) > 0) {
                        menu.add(REWIND_SONG_MENU_GROUP, info.position, 0,
                            R.string.audio_context_menu_rewind);
                    }
                } else {
                    boolean isCurrentlyPlayingOrPaused = (audioService != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()))
                        && playlist.isCurrentIndex(index);

                    // In this branch the state comes from this activity's playlist, not from the
                    // service.
                    PlaybackState state = playlist.getPlaybackState();

                    // Play is offered unless this row is current and Playing. Pause is offered
                    // when the state is Playing or Preparing, and stop unless it is Stopped.
                    if (!isCurrentlyPlayingOrPaused
                            || state != PlaybackState.Playing) {
                        menu.add(PLAY_SONG_MENU_GROUP, info.position, 0,
                            R.string.audio_context_menu_play);
                    }

                    if (isCurrentlyPlayingOrPaused) {
                        if (state == PlaybackState.Playing
                                || state == PlaybackState.Preparing) {
                            menu.add(PAUSE_SONG_MENU_GROUP, info.position, 0,
                                R.string.audio_context_menu_pause);
                        }

                        if (state != PlaybackState.Stopped) {
                            menu.add(STOP_SONG_MENU_GROUP, info.position, 0,
                                R.string.audio_context_menu_stop);
                        }

                        if (audioService != null && audioService.getPosition() > 0) {
                            menu.add(REWIND_SONG_MENU_GROUP, info.position, 0,
                                R.string.audio_context_menu_rewind);
                        }
                    } else if (audioCacheService.getProgress(item.getUri()) > 0) {
                        menu.add(REWIND_SONG_MENU_GROUP, info.position, 0,
                            R.string.audio_context_menu_rewind);
                    }

                    // Delete is offered only for items the cache service holds.
                    if (item != null && audioCacheService.isCached(item.getUri())) {
                        menu.add(DELETE_DOWNLOADED_SONG_MENU_GROUP, info.position, 0,
                            R.string.audio_context_menu_delete);
                    }
                }
            }

            // Share is added for any valid row when canShare is set, whether or not the cache
            // service is bound.
            if (canShare) {
                menu.add(SHARE_SONG_MENU_GROUP, info.position, 0,
                    R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        // The managed-dialog mechanism calls this once per id, and onPrepareDialog fills the
        // content on every show. The info view is kept in trackInfoView so onPrepareDialog and
        // onSaveInstanceState can reach its children.
        switch (id) {
        case STORAGE_UNAVAILABLE_DIALOG:
            dialog = DialogFactory.createDialog(this);
            break;

        case TRACK_INFO_DIALOG:
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            dialog = new AlertDialog.Builder(this)
                     .setTitle(R.string.track_info_dialog_title)
                     .setView(trackInfoView)
                     .setPositiveButton(android.R.string.ok, new Podcast15827$TrackInfoOkListener(this))
                     .setOnCancelListener(new Podcast15827$TrackInfoCancelListener(this))
                     .create();
            break;

        case TRACK_INFO_PROGRESS_DIALOG:
            ProgressDialog progressDialog = new ProgressDialog(this);
            dialog = progressDialog;
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new TrackInfoProgressCancelListener(this));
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
        inflater.inflate(R.menu.podcast_list_options_menu, menu);

        // add share item if enabled
        if (shareActionEnabled) {
            // The share intent is built now, so the provider shares whatever was current when the
            // menu was created; invalidateOptionsMenu after a playlist arrives rebuilds it.
            MenuItem shareItem = menu.findItem(R.id.share);

            if (shareItem != null) {
                ShareActionProvider shareProvider =
                    (ShareActionProvider) shareItem.getActionProvider();

                if (shareProvider != null) {
                    shareProvider.setShareHistoryFileName("share_history.xml");
                    shareProvider.setShareIntent(createShareIntent());
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        ActionBarHelper.addMenuItems(inflater, menu);

        // The refresh item is kept only for expandable playlists, and a spinner requested earlier
        // is shown now that the item exists.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);

            if (progressPending) {
                showRefreshProgress();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menu);
   }

    @Override
    protected void onDestroy() {
        ActivityHooks.onDestroy(this);
        super.onDestroy();
        AudioService service = audioService;

        // Cancels any info task, drops the service and item references, and clears the background
        // image's drawables so the view no longer holds them.
        if (currentTask != null) {
            currentTask.cancel(true);
            currentTask = null;
        }

        trackInfoItem = null;
        audioService = null;

        if (backgroundImage != null) {
            backgroundImage.setImageDrawable(null);
            backgroundImage.setBackgroundDrawable(null);
            backgroundImage = null;
        }
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        // Opens the episode screen at the playlist index. The playlist is registered with the
        // manager first so that screen can pick it up, and the launch is deferred through
        // ActivityHooks.runWhenReady. CLEAR_TOP removes activities above an existing episode
        // screen in the task.
        int index = position + listOffset;         // add playlist offset

        if (index >= 0) {
            Intent intent = new Intent(this, Podcast15827_Episode.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("TRACK_INDEX", index);
            Podcast15827_PlaylistManager.setCurrentPlaylist(playlist);
            ActivityHooks.runWhenReady(this, new ExpandRunnable(this, intent));
        }

        super.onListItemClick(l, v, position, id);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        Intent intent;

        switch (item.getItemId()) {
        case R.id.stop:
            if (audioService != null) {
                intent = new Intent(
                    audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }

            result = true;
            break;

        case R.id.preferences:
            startActivity(new Intent(this, PodcastPreferences.class));
            result = true;
            break;

        case R.id.refresh:
            // Refresh saves the scroll position, then re-expands the playlist from the resource
            // arrays.
            savePreferences();
            expandPlaylist();
            Analytics.trackEvent("Podcast", "Refresh", "Podcast15827");
            Analytics.trackEvent("Podcast", "Refresh", null);
            result = true;
            break;

        case R.id.share:
            intent = createShareIntent();
            startActivity(intent);
            result = true;
            break;

        // Shuffle items leave result false, so they fall through to ActionBarHelper and the
        // superclass.
        case R.id.shuffle_mode_on:
            ShuffleMode mode = ShuffleMode.SHUFFLE;
            break;

        case R.id.shuffle_mode_off:
            mode = ShuffleMode.SEQUENTIAL;
            break;

        // Repeat items store the mode without a toast, and only when there is a playlist.
        case R.id.repeat_mode_off:
            if (playlist != null) {
                setRepeatMode(RepeatMode.OFF, null);
                result = true;
            }

            break;

        case R.id.repeat_mode_single:
            if (playlist != null) {
                setRepeatMode(RepeatMode.ONE_TRACK, null);
                result = true;
            }

            break;

        case R.id.repeat_mode_all:
            if (playlist != null) {
                setRepeatMode(RepeatMode.ALL_TRACKS, null);
                result = true;
            }

            break;

        case R.id.goto_current_track:
            // Opens the episode screen for the current track only when the service plays this
            // playlist and it has a current index; otherwise a no_current_track toast is shown.
            if (playlist != null && audioService != null) {
                boolean isMyPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                int current = playlist.getCurrentIndex();

                if (isMyPlaylist && current != -1) {
                    intent = new Intent(this, Podcast15827_Episode.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("TRACK_INDEX", current);
                    Podcast15827_PlaylistManager.setCurrentPlaylist(playlist);
                    startActivity(intent);
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.no_current_track,
                               Toast.LENGTH_LONG).show();
            }

            result = true;
            break;
        }

        // Items not handled above go to ActionBarHelper, then to the superclass.
        result = result || ActionBarHelper.handleMenuItem(this, item)
                || super.onOptionsItemSelected(item);
        return result;
    }

    @Override
    protected void onPause() {
        ActivityHooks.onPause(this);
        super.onPause();
        // The scroll position is stored each time the activity leaves the foreground.
        savePreferences();
        retainingConfig = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        AudioItem item;

        switch (id) {
        case TRACK_INFO_DIALOG:
            // Runs on every showDialog. Each optional section (artist, album, year, stream status
            // and description) shows its heading, divider and text only when its value is
            // non-empty, and hides all three otherwise. The title falls back to
            // track_has_no_title.
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);

                if (textView != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        textView.setText(trackInfoTitle);
                    } else {
                        textView.setText(getString(R.string.track_has_no_title));
                    }
                }

                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View divider = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView)trackInfoView.findViewById(R.id.artist_text);

                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                divider = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView)trackInfoView.findViewById(R.id.album_text);

                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                divider = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView)trackInfoView.findViewById(R.id.year_text);

                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                divider = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                divider = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView)trackInfoView.findViewById(R.id.description_text);

                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        ScrollView scroll = (ScrollView)trackInfoView.findViewById(R.id.scrollview);

                        if (scroll != null) {
                            // The ScrollViewRunnable is posted to the scroll view rather than run
                            // directly, so it executes after this method has returned.
                            scroll.post(new ScrollViewRunnable(this, scroll));
                        }
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }

            break;

        case TRACK_INFO_PROGRESS_DIALOG:
            // Picks the fetcher by item kind. A live stream gets a MetadataTask only for a new
            // URI; a repeated URI goes straight to fetchTrackInfo with empty metadata.
            item = trackInfoItem;

            if (item != null) {
                if (item.getTrackType().isLiveStream()) {
                    if (isNewTrackHtml(item.getUri())) {
                        trackInfoItem = item;
                        Podcast15827$MetadataCallback callback = new Podcast15827$MetadataCallback(this, item);
                        MetadataTask task = new MetadataTask(callback);
                        currentTask = task;
                        task.execute(item.getUri());
                    } else {
                        fetchTrackInfo(item, StreamMetadata.empty());
                    }
                } else {
                    trackInfoItem = item;
                    InfoCallback callback = new InfoCallback(this, item);

                    // Assets are opened by file descriptor from a folder named by the playlist id.
                    // Example: id "p" and URI "a.mp3" open "p/a.mp3"; a null or empty id opens the
                    // URI as is.
                    if (item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(callback);
                        currentTask = task;
                        AssetFileDescriptor afd = null;

                        try {
                            String fileName = item.getUri();
                            String rootFolder = playlist != null ? playlist.getId() : null;

                            if (rootFolder != null && !"".equals(rootFolder)) {
                                fileName = rootFolder + '/' + fileName;
                            }

                            afd = getAssets().openFd(fileName);
                            task.execute(afd);
                        } catch (IOException e) {
                            // If the asset cannot be opened, the pending task and item are cleared
                            // and a FileErrorRunnable is posted instead of starting the task.
                            e.printStackTrace();
                            currentTask = null;
                            trackInfoItem = null;

                            if (uiHandler != null) {
                                uiHandler.post(new FileErrorRunnable(this, item));
                            }
                        }
                    } else {
                        // Other items are read by a FileInfoTask from their URI.
                        FileInfoTask task = new FileInfoTask(callback);
                        currentTask = task;
                        task.execute(item.getUri());
                    }
                }
            } else {
                // With no item, a NullItemRunnable is posted and an analytics error event is
                // logged.
                if (uiHandler != null) {
                    uiHandler.post(new NullItemRunnable(this));
                }

                Analytics.trackEvent("Podcast", "Show Track Info", "Error (AudioItem null)");
            }

            break;

        case STORAGE_UNAVAILABLE_DIALOG:
            DialogFactory.prepareDialog(dialog);
            break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Same test as the goto handler: the item is visible only when the service plays this
        // playlist and the playlist has a current index.
        MenuItem playerItem = menu.findItem(R.id.goto_current_track);

        if (playerItem != null) {
            if (playlist == null || audioService == null) {
                playerItem.setVisible(false);
            } else {
                boolean isMyPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                int current = playlist.getCurrentIndex();
                playerItem.setVisible(isMyPlaylist && current != -1);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // check whether playlist expansion is finished
        if (playlistIsExpandable) {
            ActivityHooks.onRestart();
            // When the activity comes back, a finished expansion (EXPANDED) triggers another
            // expand request, and SAVED reloads with a one-day age limit; other statuses change
            // nothing.
            PlaylistStatus status = Podcast15827_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Held until onResume applies it to the list view.
        listState = savedInstanceState.getParcelable("listState");
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Applied once and then cleared, so later resumes keep the current scroll.
        if (listState != null) {
            getListView().onRestoreInstanceState(listState);
            listState = null;
        }

        ActivityHooks.onResume(this);
    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        // Marks a configuration-change restart; onPause clears the flag again.
        retainingConfig = true;
        return super.onRetainNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Writes everything onCreate reads back. The item is written only when present, so a
        // restore sees null otherwise.
        listState = getListView().onSaveInstanceState();
        outState.putParcelable("listState", listState);

        if (trackInfoItem != null) {
            outState.putParcelable(GETTING_TRACK_INFO, trackInfoItem);
        }

        outState.putString(LAST_BAD7_HTML, lastHtml);
        outState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);

        // The scroll offset is read from the live view only while the info dialog is up; otherwise
        // no offset is written.
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);

            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                outState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }

        outState.putString(TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(START_PROGRESS_WHEN_ACTION_READY, progressPending);
        outState.putBoolean(NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistIsExpandable);
        outState.putString(STATUS_TEXT, statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        ActivityHooks.onStart(this);

        ActionBarHelper.applyTheme(this, getSupportActionBar(), themeId);

        // The play mode is re-read on every start, so preference changes apply on return.
        playerType = PodcastPreferences.getPlayMode(this);
        // Binding happens on each start and is undone in onStop, so the services are held only
        // between those two calls.
        bindAudioService();

        // The cache-service bind uses the same bound and binding guard as the audio service.
        if (!audioCacheBound && !audioCacheBinding) {
            audioCacheBinding = true;
            bindService(
                new Intent("teldedor.burmeseradio.AudioCache.action.START", null,
                    this, AudioCacheService.class),
                audioCacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered at most once per start, and every filter adds
        // CATEGORY_DEFAULT. Broadcasts sent while the activity is stopped are not received,
        // because onStop unregisters all four.
        if (audioCacheReceiver == null) {
            IntentFilter filter = new IntentFilter(
                "teldedor.burmeseradio.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("teldedor.burmeseradio.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("teldedor.burmeseradio.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("teldedor.burmeseradio.AudioCache.broadcast.DELETED");
            filter.addAction("teldedor.burmeseradio.AudioCache.broadcast.LOADED");
            filter.addAction("teldedor.burmeseradio.AudioCache.broadcast.CANCELLED");
            filter.addAction("teldedor.burmeseradio.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheReceiver = new AudioCacheServiceReceiver(this);

            if (audioCacheReceiver != null) {
                registerReceiver(audioCacheReceiver, filter);
            }
        }

        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("teldedor.burmeseradio.broadcast.STATE_CHANGED");
            filter.addAction("teldedor.burmeseradio.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("teldedor.burmeseradio.broadcast.POSITION_CHANGED");
            filter.addAction("teldedor.burmeseradio.broadcast.TRACK_CHANGED");
            filter.addAction("teldedor.burmeseradio.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver(this);

            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(
                "teldedor.burmeseradio.SetRingtoneService.RINGTONE_SET");
            filter.addAction("teldedor.burmeseradio.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver(this);

            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("teldedor.burmeseradio.Podcast15827.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("teldedor.burmeseradio.Podcast15827.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("teldedor.burmeseradio.Podcast15827.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("teldedor.burmeseradio.Podcast15827.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("teldedor.burmeseradio.Podcast15827.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver(this);

            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }

        // The analytics session opened here is closed at the end of onStop.
        Analytics.startSession(this, "Podcast");
    }

    @Override
    protected void onStop() {
        super.onStop();

        // An expandable playlist is saved unless the manager is already saving or expanding.
        if (playlistIsExpandable
                && !Podcast15827_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        // Unbinds even when a bind is still pending, because bindService was already called with
        // this connection.
        if (serviceBound || bindingInProgress) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            bindingInProgress = false;
        }

        // The adapter drops the cache service before that service is unbound; updateListAdapter
        // restores it later.
        PlaylistAdapter adapter = (PlaylistAdapter)getListAdapter();

        if (adapter != null) {
            adapter.setCacheStore((AudioCacheStore)null);
        }

        if (audioCacheBound || audioCacheBinding) {
            unbindService(audioCacheConnection);
            audioCacheBound = false;
            audioCacheBinding = false;
        }

        if (audioCacheReceiver != null) {
            unregisterReceiver(audioCacheReceiver);
            audioCacheReceiver = null;
        }

        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Cached views are cleared: setTrackTitle looks the title view up again, and position
        // updates are skipped until seekBar is set again.
        trackTitleView = null;
        seekBar = null;

        hideRefreshProgress();
        ActivityHooks.onStop(this);
        Analytics.endSession(this);
    }

    @Override
    protected void onUserLeaveHint() {
        AudioService service = audioService;
    }

    /**
     * Reacts to cache-service broadcasts while registered. Status changes and the LOADED event for
     * this podcast's cache file redraw the rows. A finished download of a track in this playlist
     * starts playback only when AUTOPLAY was requested.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        private final Podcast15827 podcast;

        public AudioCacheServiceReceiver(Podcast15827 podcast) {
            this.podcast = podcast;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("teldedor.burmeseradio.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                BaseAdapter adapter = (BaseAdapter)podcast.getListAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("teldedor.burmeseradio.AudioCache.broadcast.DOWNLOADED".equals(action)
                       || "teldedor.burmeseradio.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String fromUri = intent.getStringExtra("teldedor.burmeseradio.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0) {
                    int trackIndex = -1;

                    if (podcast.playlist != null) {
                        // -1 when there is no playlist or the URI is not in it; such broadcasts do
                        // nothing.
                        trackIndex = podcast.playlist.indexOfUri(fromUri);
                    }

                    boolean autoplay = intent.getBooleanExtra(
                                           "teldedor.burmeseradio.extra.AUTOPLAY", false);

                    if (trackIndex != -1) {                // got valid index
                        if (autoplay) {
                            // Hands this playlist to the service if bound, then sends PLAY with
                            // the track index and player type 2. It also binds, so later service
                            // broadcasts reach the list.
                            if (podcast.audioService != null) {
                                podcast.audioService.setPlaylist(podcast.playlist);
                                podcast.audioService.refresh();
                                podcast.audioService.setActive(true);
                            }

                            Intent intent2 = new Intent(
                                "teldedor.burmeseradio.audio.action.PLAY", null,
                                podcast, AudioService.class);
                            intent2.putExtra("teldedor.burmeseradio.extra.TRACK_INDEX", trackIndex);
                            intent2.putExtra("teldedor.burmeseradio.extra.PLAYER_TYPE", 2);
                            podcast.startService(intent2);
                            podcast.bindAudioService();
                        }
                    }
                }
            } else if ("teldedor.burmeseradio.AudioCache.broadcast.DELETED".equals(action)) {
                String fromUri = intent.getStringExtra("teldedor.burmeseradio.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0) {
                    if (podcast.playlist != null) {
                        int index = podcast.playlist.indexOfUri(fromUri);

                        // Deletions of files that are not in this playlist show no toast.
                        if (index != -1) {
                            Toast.makeText(podcast,
                                R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                        }
                    }
                }
            } else if ("teldedor.burmeseradio.AudioCache.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("teldedor.burmeseradio.extra.FILENAME");

                // Only this podcast's cache file starts a TrackInfoTask, which onStop cancels.
                if (fileName != null && fileName.equals("Podcast15827_cache.dat")) {
                    podcast.trackInfoTask = new TrackInfoTask(podcast);

                    if (podcast.trackInfoTask != null) {
                        podcast.trackInfoTask.execute();
                    }

                    BaseAdapter adapter = (BaseAdapter)podcast.getListAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            } else if ("teldedor.burmeseradio.AudioCache.broadcast.CANCELLED".equals(action)) {
                // do nothing
            } else if ("teldedor.burmeseradio.AudioCache.broadcast.ERROR".equals(action)) {
                String msg = intent.getStringExtra("teldedor.burmeseradio.extra.ERROR_MESSAGE");

                // An error toast appears only when the message is non-empty.
                if (msg != null && msg.length() > 0) {
                    Toast.makeText(podcast, msg, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Ignores every broadcast unless the service is playing this playlist, so another playlist's
     * playback never changes this list.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        private final Podcast15827 podcast;

        public AudioServiceReceiver(Podcast15827 podcast) {
            this.podcast = podcast;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (podcast.isPlayingThisPlaylist()) {
                if ("teldedor.burmeseradio.broadcast.STATE_CHANGED".equals(action)) {
                    intent.getStringExtra("teldedor.burmeseradio.extra.STATE");
                    intent.getIntExtra("teldedor.burmeseradio.extra.PLAYER_TYPE", 0);
                    BaseAdapter adapter = (BaseAdapter)podcast.getListAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("teldedor.burmeseradio.broadcast.POSITION_CHANGED".equals(action)) {
                    // Position updates need the seek bar; the elapsed-time text comes from
                    // TimeFormatter.formatMillis and its view is looked up lazily.
                    if (podcast.seekBar != null) {
                        int position = intent.getIntExtra(
                                           "teldedor.burmeseradio.extra.SEEK_POSITION", 0);
                        podcast.seekBar.setProgress(position);

                        if (podcast.timeCurrentView == null) {
                            podcast.timeCurrentView = (TextView)podcast.findViewById(R.id.time_current);
                        }

                        if (podcast.timeCurrentView != null) {
                            podcast.timeCurrentView.setText(TimeFormatter.formatMillis(position));
                        }
                    }
                } else if ("teldedor.burmeseradio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    // do nothing
                } else if ("teldedor.burmeseradio.broadcast.TRACK_CHANGED".equals(action)) {
                    // do nothing
                } else if ("teldedor.burmeseradio.broadcast.ERROR".equals(action)) {
                    String msg = intent.getStringExtra("teldedor.burmeseradio.extra.ERROR_MESSAGE");

                    // Service errors replace the track title text.
                    if (msg != null) {
                        podcast.setTrackTitle(msg);
                    }
                }
            }
        }
    }

    /**
     * Installs playlists delivered by the manager service and keeps the audio service, list
     * adapter and menu in step with them.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        private final Podcast15827 podcast;

        public PlaylistManagerReceiver(Podcast15827 podcast) {
            this.podcast = podcast;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("teldedor.burmeseradio.Podcast15827.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist is replaced, from the old one: true when the
                // service is bound and either has no playlist or plays this list's previous
                // playlist. The new playlist then gets repeat OFF and the current shuffle mode.
                boolean needsPlay = podcast.audioService != null
                                    && (podcast.audioService.getPlaylist() == null
                                        || podcast.audioService.getPlaylist().isSamePlaylist(podcast.playlist));
                RepeatMode repeat = RepeatMode.OFF;
                ShuffleMode shuffle = podcast.getShuffleMode();
                // The playlist itself comes from the manager's static getCurrentPlaylist, not from
                // the intent; a null result leaves everything unchanged.
                Playlist loaded = Podcast15827_PlaylistManager.getCurrentPlaylist();

                if (loaded != null) {
                    podcast.playlist = loaded;
                    podcast.playlist.setRepeatMode(repeat);
                    podcast.playlist.setShuffleMode(shuffle);

                    // attach to Service playlist if current
                    podcast.attachToServicePlaylist(podcast.playlist);

                    podcast.updateListAdapter(podcast.getListView());
                    // A loaded playlist is saved again right away. The expanded path below skips
                    // this step because the expand request already asked to save after expanding.
                    podcast.savePlaylist();

                    if (needsPlay) {
                        podcast.audioService.setPlaylist(podcast.playlist);
                        podcast.audioService.refresh();
                    }

                    // Rebuilds the options menu, so the share intent and the goto item reflect the
                    // new playlist.
                    podcast.invalidateOptionsMenu();
                }
            } else if ("teldedor.burmeseradio.Podcast15827.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When no usable saved playlist comes back, the activity falls back to expansion.
                podcast.expandPlaylist();
            } else if ("teldedor.burmeseradio.Podcast15827.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean needsPlay = podcast.audioService != null
                                    && (podcast.audioService.getPlaylist() == null
                                        || podcast.audioService.getPlaylist().isSamePlaylist(podcast.playlist));
                RepeatMode repeat = RepeatMode.OFF;
                ShuffleMode shuffle = podcast.getShuffleMode();
                Playlist expanded = Podcast15827_PlaylistManager.getCurrentPlaylist();

                // Even when no playlist comes back, the spinner is hidden after this branch.
                if (expanded != null) {
                    podcast.playlist = expanded;
                    podcast.playlist.setRepeatMode(repeat);
                    podcast.playlist.setShuffleMode(shuffle);

                    // attach to Service playlist if current
                    podcast.attachToServicePlaylist(podcast.playlist);

                    podcast.updateListAdapter(podcast.getListView());

                    if (needsPlay) {
                        podcast.audioService.setPlaylist(podcast.playlist);
                        podcast.audioService.refresh();
                    }

                    podcast.invalidateOptionsMenu();
                }

                // hide refresh progress icon
                podcast.hideRefreshProgress();
            } else if ("teldedor.burmeseradio.Podcast15827.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // do nothing
            } else if ("teldedor.burmeseradio.Podcast15827.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent
                                .getStringExtra("teldedor.burmeseradio.PlaylistManager.extra.STATUS");

                if (status != null) {
                    // The status name is mapped with valueOf, which throws
                    // IllegalArgumentException for an unknown name. Only ERROR_EXPANDING has an
                    // effect, hiding the spinner.
                    PlaylistStatus playlistStatus = PlaylistStatus
                                                    .valueOf(status);

                    switch (playlistStatus) {
                    case ERROR_EXPANDING:
                        // hide refresh progress icon
                        podcast.hideRefreshProgress();
                        break;

                    default:
                        break;
                    }
                }
            }
        }
    }

    /**
     * Receives the ringtone service's result and error broadcasts while registered; neither branch
     * takes any action.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        private final Podcast15827 podcast;

        public SetRingtoneReceiver(Podcast15827 podcast) {
            this.podcast = podcast;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("teldedor.burmeseradio.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // do nothing
            } else if ("teldedor.burmeseradio.SetRingtoneService.ERROR".equals(action)) {
                // do nothing
            }
        }
    }
}
