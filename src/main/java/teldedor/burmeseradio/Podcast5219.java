/*
 * Runs the podcast episode list screen. It shows the playlist in a ListView and offers per-row
 * actions through a context menu: play, stream, download, cancel, delete, rewind, share and set as
 * ringtone. It also shows track info dialogs. In onStart it binds to the player and audio cache
 * services and registers four broadcast receivers, and onStop releases them all; the receivers and
 * service connections call back into its package-private fields and methods. The playlist either
 * comes from the playlist manager service or is built directly from resource arrays. With a
 * manager the playlist is loaded from a saved file or expanded from resources, and the results
 * arrive as broadcasts. Where a service connection exists, actions call the service directly;
 * otherwise they send it an intent.
 */
package teldedor.burmeseradio;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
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

public class Podcast5219
   extends SherlockListActivity
   implements View.OnClickListener
{
   /**
    * Static, so it controls the Download and Download-and-play context entries for every instance
    * of this screen.
    */
   private static boolean downloadMenuEnabled = true;
   /**
    * Shared by all instances. onCreate asks it to resolve the "list" style that setupActionBar
    * applies.
    */
   private static ThemeHelper themeHelper = new ThemeHelper();
   
   // Constants used to save/restore UI state
   private static final String LAST_TRACK_INFO_URI_KEY = "LastBad7Html";
   private static final String GETTING_TRACK_INFO_KEY = "GettingTrackInfo";
   private static final String SHOWING_TRACK_INFO_KEY = "ShowingTrackInfo";
   private static final String TRACK_INFO_TITLE_KEY = "TrackInfoTitle";
   private static final String TRACK_INFO_ALBUM_KEY = "TrackInfoAlbum";
   private static final String TRACK_INFO_ARTIST_KEY = "TrackInfoArtist";
   private static final String TRACK_INFO_YEAR_KEY = "TrackInfoYear";
   private static final String TRACK_INFO_SHOUTCAST_KEY = "TrackInfoShoutcast";
   private static final String TRACK_INFO_DESCRIPTION_KEY = "TrackInfoDescription";
   private static final String TRACK_INFO_SCROLL_Y_KEY = "TrackInfoScrollY";
   private static final String START_PROGRESS_WHEN_ACTION_READY_KEY = "StartProgressWhenActionReady";
   private static final String NEED_REFRESH_ACTION_KEY = "NeedRefreshAction";
   private static final String PLAYLIST_IS_EXPANDABLE_KEY = "PlaylistIsExpandable";
   private static final String STATUS_TEXT_KEY = "StatusText";
   
   /**
    * Name of the saved playlist file, sent with every LOAD, SAVE and EXPAND request to the
    * playlist manager.
    */
   private static final String PLAYLIST_FILE = "Podcast5219_playlist.json";
   /**
    * Used as the playlist id. That id also serves as the asset folder when track info is read from
    * an asset, and as the folder sent with a ringtone request.
    */
   private static final String REMOTE_PLAYLIST_FILE = "Podcast5219/podcast_playlist_255585_215647_5219";
   
   /**
    * Ids for showDialog. onCreateDialog builds the dialog for each id, and onPrepareDialog refills
    * it each time it is shown.
    */
   private static final int COMMON_DIALOG = 0;
   private static final int TRACK_INFO_DIALOG = 2;
   private static final int LOADING_TRACK_INFO_DIALOG = 3;
   
   /**
    * Context menu group ids. onCreateContextMenu adds each action under its group with the row
    * position as the item id, and onContextItemSelected switches on the group to pick the action.
    */
   private static final int CONTEXT_GROUP_RINGTONE_GROUP = 1;
   private static final int CONTEXT_GROUP_NOTIFICATION_SOUND_GROUP = 2;
   private static final int CONTEXT_GROUP_ALARM_SOUND_GROUP = 3;
   private static final int CONTEXT_GROUP_SHARE_GROUP = 4;
   private static final int CONTEXT_GROUP_SHOW_TRACK_INFO_GROUP = 6;
   private static final int CONTEXT_GROUP_DOWNLOAD_AND_PLAY_GROUP = 11;
   private static final int CONTEXT_GROUP_DOWNLOAD_GROUP = 12;
   private static final int CONTEXT_GROUP_CANCEL_DOWNLOAD_GROUP = 13;
   private static final int CONTEXT_GROUP_STREAM_GROUP = 14;
   private static final int CONTEXT_GROUP_PLAY_GROUP = 15;
   private static final int CONTEXT_GROUP_PAUSE_GROUP = 16;
   private static final int CONTEXT_GROUP_STOP_GROUP = 17;
   private static final int CONTEXT_GROUP_REWIND_GROUP = 18;
   private static final int CONTEXT_GROUP_DELETE_GROUP = 19;
   
   /**
    * True when the resource arrays make a playlist that the manager expands and saves. It decides
    * whether onStop saves and onRestart reloads, and it survives recreation through the Bundle.
    */
   private boolean playlistExpandable;
   
   // Rotation of the screen when the activity was created
   private int lastRotation = -1;

   /**
    * Created and started by the cache receiver when the cache file loads. onStop cancels it and
    * clears the reference.
    */
   TrackInfoLoadTask trackInfoTask;
   
   private View trackInfoView;
   /**
    * Texts for the track info dialog. setTrackInfo fills them, onPrepareDialog copies them into
    * the views, and they are saved and restored with the instance state. A null or empty field
    * hides its row.
    */
   int trackInfoScrollY;
   String trackInfoTitle;
   String trackInfoAlbum;
   String trackInfoArtist;
   String trackInfoYear;
   String trackInfoShoutcast;
   String trackInfoDescription;
   /**
    * The item whose track info is being fetched. It is non-null while a fetch is pending, saved so
    * a recreated activity can restart the fetch, and cleared by postTrackInfo or when an asset
    * cannot be opened.
    */
   AudioItem trackInfoItem;
   /**
    * The running metadata task, kept so onDestroy can cancel it.
    */
   InfoLoaderTask infoLoader;
   /**
    * A stream URI equal to this value skips the metadata fetch (see isNewHtml). It is volatile, so
    * a write made on another thread is visible to the main thread.
    */
   volatile String lastBadHtml;
   boolean showingTrackInfo;
   boolean pendingScrollRestore;
   private boolean configRetained;
   
   /**
    * refreshItem is the refresh action item once the menu exists. refreshPending records a spinner
    * request made before that. needRefreshAction decides whether the item is kept at all.
    */
   private MenuItem refreshItem;
   private boolean refreshPending;
   private boolean needRefreshAction;

   /**
    * The playlist shown by the list. The playlist receiver replaces it when the manager delivers a
    * loaded or expanded playlist.
    */
   Playlist playlist;
   AudioCacheStore listAdapterListener;
   
   /**
    * Added to each list position to get a playlist index. At its default of 0 the two are equal.
    */
   private int listOffset;
   /**
    * List scroll state from onRestoreInstanceState. onResume applies it once and then clears it.
    */
   private Parcelable listState;
   /**
    * Updated by the player receiver on position broadcasts. onStop sets seekBar to null, which
    * makes the receiver skip those updates.
    */
   SeekBar seekBar;
   TextView currentTimeView;
   private TextView trackTitleView;
   private ImageView backgroundImage;
   /**
    * The last text passed to showTrackTitle, saved in the Bundle so it can be shown again after
    * recreation.
    */
   private String statusText;
   
   /**
    * -1 means not yet resolved, and onCreate looks the theme index up only in that case.
    */
   int themeId = -1;
   
   /**
    * Read again from the preferences on each onStart.
    */
   private PlayMode playbackType = PlayMode.STREAM;
   
   AudioService audioService;
   private Podcast5219$AudioServiceReceiver audioReceiver;
   private Toast statusToast = null;
   
   /**
    * audioBound means the connection is live. audioBindRequested means bindService was called and
    * no connection has arrived yet. Together they prevent a second bind and tell onStop whether to
    * unbind.
    */
   boolean audioBound = false;
   private boolean audioBindRequested = false;
   
   /**
    * Checked in onContextItemSelected. With ringtone, notification and alarm set to false, those
    * three groups do nothing even if one is selected.
    */
   private boolean ringtoneEnabled = false;
   private boolean notificationEnabled = false;
   private boolean alarmEnabled = false;
   private boolean shareEnabled = true;
   private boolean shareMenuEnabled = false;
   boolean actionPending = false;
   
   /**
    * Created with the activity, so runnables posted to it run on the thread that built the
    * activity, the main thread.
    */
   private final Handler handler = new Handler();
   
   /**
    * The same bound and binding pair as for the player, for the cache service connection.
    */
   boolean audioCacheBound;
   private boolean audioCacheBinding;
   private Podcast5219$AudioCacheServiceReceiver audioCacheReceiver;
   /**
    * Null until the cache connection delivers the service. Until then download and delete fall
    * back to intents, and most context entries are not offered.
    */
   AudioCacheService audioCacheService;
   
   private Podcast5219$SetRingtoneReceiver ringtoneReceiver;
   private Podcast5219$PlaylistManagerReceiver playlistReceiver;
   
   @Override
   protected void onActivityResult(int requestCode, int resultCode, Intent data)
   {
      super.onActivityResult(requestCode, resultCode, data);
   }
   
   @Override
   public void onBackPressed()
   {
      ActivityHooks.onBackPressed(this);
      super.onBackPressed();
   }
   
   /**
    * Dispatches a click by view id. The transport buttons go through the bound player service.
    * Prev and next only move the local cursor when the service is not playing this playlist. The
    * repeat box steps through OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
    */
   @Override
   public void onClick(View v)
   {
      if (v != null)
      {
         int id = v.getId();
         if (id == R.id.play)
         {
            // Play is ignored until the player connection has arrived.
            if (audioService != null)
            {
               // The service gets this playlist before the PLAY intent, so the TRACK_INDEX extra
               // refers to it.
               audioService.setPlaylist(playlist);
               audioService.refresh();
               // The action and the target class both come from the bound service instance.
               Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
               if (playlist != null)
               {
                  intent.putExtra("teldedor.burmeseradio.extra.TRACK_INDEX", playlist.getCurrentIndex());
               }
               else
               {
                  // Without a playlist the service is told to start at index 0.
                  intent.putExtra("teldedor.burmeseradio.extra.TRACK_INDEX", 0);
               }
               intent.putExtra("teldedor.burmeseradio.extra.PLAYER_TYPE", 2);
               startService(intent);
               Analytics.trackEvent("Podcast", "Play", "Podcast5219");
            }
         }
         else if (id == R.id.pause)
         {
            if (audioService != null)
            {
               Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
               startService(pauseIntent);
            }
         }
         else if (id == R.id.stop)
         {
            if (audioService != null)
            {
               Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
               startService(stopIntent);
            }
         }
         else if (id == R.id.prev)
         {
            // isPlayingThisPlaylist has already checked audioService for null, so it is safe to
            // use here.
            if (isPlayingThisPlaylist())
            {
               Intent prevIntent = new Intent(audioService.getRewindAction(), null, this, audioService.getClass());
               startService(prevIntent);
            }
            else if (playlist != null)
            {
               // Nothing plays on this path. Only the playlist's current index moves, and the list
               // is redrawn to show it.
               playlist.previous();
               BaseAdapter ba = (BaseAdapter) getListAdapter();
               if (ba != null)
               {
                  ba.notifyDataSetChanged();
               }
            }
            else
            {
               Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
         }
         else if (id == R.id.next)
         {
            if (isPlayingThisPlaylist())
            {
               Intent nextIntent = new Intent(audioService.getSkipAction(), null, this, audioService.getClass());
               startService(nextIntent);
            }
            else if (playlist != null)
            {
               playlist.advance(TrackAdvance.MANUAL);
               BaseAdapter ba = (BaseAdapter) getListAdapter();
               if (ba != null)
               {
                  ba.notifyDataSetChanged();
               }
            }
            else
            {
               Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
         }
         else if (id == R.id.indicator_shuffle_box)
         {
            ShuffleMode shuffleMode = getShuffleMode();
            if (shuffleMode == ShuffleMode.SEQUENTIAL)
            {
               getString(R.string.audio_shuffle_is_on);
            }
            else
            {
               getString(R.string.audio_shuffle_is_off);
            }
         }
         else if (id == R.id.indicator_repeat_box)
         {
            // Reads REPEAT_MODE from the "teldedor.burmeseradio.SoundBoardActivity" preferences,
            // defaulting to OFF. setRepeatMode writes the same key, so each click moves one step;
            // for example, a stored ONE_TRACK becomes ALL_TRACKS. valueOf throws if the stored
            // text is not a constant name.
            RepeatMode repeatMode = RepeatMode.valueOf(getSharedPreferences("teldedor.burmeseradio.SoundBoardActivity",
               Context.MODE_PRIVATE).getString("REPEAT_MODE", RepeatMode.OFF.name()));
            switch (repeatMode)
            {
            case OFF:
               setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
               break;
            case ONE_TRACK:
               setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
               break;
            case ALL_TRACKS:
               setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
               break;
            default:
               break;
            }
         }
      }
   }
   
   /**
    * The item id carries the list row position and the group id carries the action, as set in
    * onCreateContextMenu. An id of -1 or an unknown group goes to the superclass.
    */
   @Override
   public boolean onContextItemSelected(android.view.MenuItem item)
   {
      boolean handled;
      int index = item.getItemId();
      if (index != -1)
      {
         handled = true;
         // Converts the row position to a playlist index; for example, row 4 with offset 0 is
         // index 4.
         index += listOffset;
         switch (item.getGroupId())
         {
         case CONTEXT_GROUP_RINGTONE_GROUP:
            if (ringtoneEnabled)
            {
               setAsRingtone(index, RingtoneManager.TYPE_RINGTONE);
            }
            break;
         case CONTEXT_GROUP_NOTIFICATION_SOUND_GROUP:
            if (notificationEnabled)
            {
               setAsRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
         case CONTEXT_GROUP_ALARM_SOUND_GROUP:
            if (alarmEnabled)
            {
               setAsRingtone(index, RingtoneManager.TYPE_ALARM);
            }
            break;
         case CONTEXT_GROUP_SHARE_GROUP:
            if (shareEnabled)
            {
               Intent shareIntent = null;
               if (playlist != null)
               {
                  AudioItem audioItem = playlist.getItem(index);
                  if (audioItem != null)
                  {
                     // The share text comes from buildNowPlayingText and falls back to the podcast
                     // title when it is empty. Nothing is started when the item or the playlist is
                     // missing.
                     String text = buildNowPlayingText(audioItem);
                     if (text.length() == 0)
                     {
                        text = getString(R.string.listening_to, ActionBarHelper.getPodcastTitle(this, themeId));
                     }
                     shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                     shareIntent.setType("text/plain");
                     shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                  }
                  else
                  {
                     Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                  }
               }
               else
               {
                  Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
               }
               if (shareIntent != null)
               {
                  startActivity(shareIntent);
               }
            }
            break;
         case CONTEXT_GROUP_SHOW_TRACK_INFO_GROUP:
            if (playlist != null)
            {
               AudioItem audioItem = playlist.getItem(index);
               if (audioItem != null)
               {
                  audioItem.getTrackType().isLiveStream();
                  // Must be set before showDialog, because onPrepareDialog for the loading dialog
                  // reads trackInfoItem to choose and start the fetch.
                  trackInfoItem = audioItem;
                  showDialog(LOADING_TRACK_INFO_DIALOG);
               }
            }
            break;
         case CONTEXT_GROUP_DOWNLOAD_AND_PLAY_GROUP:
            if (playlist != null)
            {
               AudioItem audioItem = playlist.getItem(index);
               if (audioItem != null)
               {
                  // Only downloadable items that are not live streams are downloaded. Other items
                  // are ignored.
                  if (audioItem.isDownloadable())
                  {
                     if (!audioItem.getTrackType().isLiveStream())
                     {
                        // The last download argument is true here, and the intent path sets
                        // AUTOPLAY to true; the cache receiver checks AUTOPLAY before starting
                        // playback once the file is present. The plain Download group passes false
                        // in both places.
                        if (audioCacheService != null)
                        {
                           // We have a connection to the cache service already, so call it directly
                           audioCacheService.download(audioItem.getUri(), false, true);
                        }
                        else
                        {
                           // We have no connection, so send an intent so the cache service knows to download
                           // this file
                           Intent cacheIntent = new Intent("teldedor.burmeseradio.AudioCache.action.DOWNLOAD", null,
                              getApplicationContext(), AudioCacheService.class);
                           cacheIntent.putExtra("teldedor.burmeseradio.extra.FROM_URI", audioItem.getUri());
                           cacheIntent.putExtra("teldedor.burmeseradio.extra.AUTOPLAY", true);
                           startService(cacheIntent);
                        }
                        Analytics.trackEvent("Podcast", "Play", "Podcast5219");
                     }
                  }
               }
            }
            break;
         case CONTEXT_GROUP_DOWNLOAD_GROUP:
            if (playlist != null)
            {
               AudioItem audioItem = playlist.getItem(index);
               if (audioItem != null)
               {
                  if (audioItem.isDownloadable())
                  {
                     if (!audioItem.getTrackType().isLiveStream())
                     {
                        if (audioCacheService != null)
                        {
                           // We have a connection to the cache service already, so call it directly
                           audioCacheService.download(audioItem.getUri(), false, false);
                        }
                        else
                        {
                           // We have no connection, so send an intent so the cache service knows to download
                           // this file
                           Intent cacheIntent = new Intent("teldedor.burmeseradio.AudioCache.action.DOWNLOAD", null,
                              getApplicationContext(), AudioCacheService.class);
                           cacheIntent.putExtra("teldedor.burmeseradio.extra.FROM_URI", audioItem.getUri());
                           cacheIntent.putExtra("teldedor.burmeseradio.extra.AUTOPLAY", false);
                           startService(cacheIntent);
                        }
                     }
                  }
               }
            }
            break;
         case CONTEXT_GROUP_CANCEL_DOWNLOAD_GROUP:
            // Cancel needs a live cache connection. There is no intent fallback, so it does
            // nothing while the cache service is unbound.
            if (playlist != null && audioCacheService != null)
            {
               AudioItem audioItem = playlist.getItem(index);
               if (audioItem != null)
               {
                  audioCacheService.cancelDownload(audioItem.getUri());
               }
            }
            break;
         case CONTEXT_GROUP_STREAM_GROUP:
            // Stream and Play both go through playTrack, which resumes from the cache service's
            // saved progress when there is one.
            playTrack(index);
            Analytics.trackEvent("Podcast", "Play", "Podcast5219");
            break;
         case CONTEXT_GROUP_PLAY_GROUP:
            playTrack(index);
            Analytics.trackEvent("Podcast", "Play", "Podcast5219");
            break;
         case CONTEXT_GROUP_PAUSE_GROUP:
            if (audioService != null && playlist != null)
            {
               // Pause acts only when the service holds this playlist and this row is its current
               // track. Otherwise the selection does nothing.
               boolean shouldPause = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
               if (shouldPause)
               {
                  audioService.refresh();
                  audioService.setActive(true);
                  Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                  startService(pauseIntent);
               }
            }
            break;
         case CONTEXT_GROUP_STOP_GROUP:
            if (audioService != null && playlist != null)
            {
               boolean shouldStop = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
               if (shouldStop)
               {
                  audioService.refresh();
                  audioService.setActive(true);
                  Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                  startService(stopIntent);
               }
            }
            break;
         case CONTEXT_GROUP_REWIND_GROUP:
            if (audioService != null && playlist != null)
            {
               // For the row that is playing, the player seeks to 0 and the saved progress is set
               // to 0. For any other row only the saved progress is set to 0, so the next
               // playTrack starts it from the beginning. Without a cache connection a non-playing
               // row is left unchanged.
               boolean shouldRestart = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
               boolean rewound = false;
               if (shouldRestart)
               {
                  audioService.refresh();
                  audioService.setActive(true);
                  audioService.seekTo(0);
                  if (audioCacheService != null)
                  {
                     // Tell the cache service that we start playing at position = 0
                     audioCacheService.setProgress(playlist.getItemUri(index), 0);
                  }
                  rewound = true;
               }
               else if (audioCacheService != null)
               {
                  // Tell the cache service that we should save this position
                  audioCacheService.setProgress(playlist.getItemUri(index), 0);
                  rewound = true;
               }
               // The list is redrawn so the row no longer shows its old progress.
               if (rewound)
               {
                  BaseAdapter adapter = (BaseAdapter) getListAdapter();
                  if (adapter != null)
                  {
                     adapter.notifyDataSetChanged();
                  }
               }
            }
            break;
         case CONTEXT_GROUP_DELETE_GROUP:
            if (playlist != null)
            {
               AudioItem audioItem = playlist.getItem(index);
               if (audioItem != null)
               {
                  // Deletes either by direct call or through a DELETE intent. The cache receiver
                  // shows the toast later, when a DELETED broadcast names an item of this
                  // playlist.
                  if (audioCacheService != null)
                  {
                     // We have a connection to the cache service already, so call it directly
                     audioCacheService.deleteItem(audioItem.getUri());
                  }
                  else
                  {
                     // We have no connection, so send an intent so the cache service knows to delete
                     // this file
                     Intent cacheIntent = new Intent("teldedor.burmeseradio.AudioCache.action.DELETE", null,
                        getApplicationContext(), AudioCacheService.class);
                     cacheIntent.putExtra("teldedor.burmeseradio.extra.FROM_URI", audioItem.getUri());
                     startService(cacheIntent);
                  }
               }
            }
            break;
         default:
            handled = super.onContextItemSelected(item);
            break;
         }
      }
      else
      {
         handled = super.onContextItemSelected(item);
      }
      return handled;
   }
   
   /**
    * Sets up the theme, list and background, then restores the Bundle state. It then chooses how
    * the playlist arrives: loaded or expanded by the manager, or built here from resource arrays.
    * Services and receivers are attached later, in onStart.
    */
   @Override
   public void onCreate(Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState);
      setContentView(R.layout.audio_list);
      
      // Log that we opened this activity
      Analytics.init(this);

      // Get our theme
      if (themeId == -1)
      {
         // -1 means unset, so a themeId that was already assigned is kept.
         themeId = ActionBarHelper.getPodcastIndex(this, "teldedor.burmeseradio.Podcast5219");
      }
      
      // Style the action bar for this theme
      ActionBar bar = getSupportActionBar();
      if (bar != null)
      {
         ActionBarHelper.setupActionBar(bar, false, themeHelper.resolve(this, "list"));
         ActionBarHelper.applyTheme(this, bar, themeId);
      }
      
      // Register to listen for context menu events in the list view
      ListView lv = getListView();
      // Without this registration a long press would not call onCreateContextMenu.
      registerForContextMenu(lv);
      
      // Set the background image for this theme
      backgroundImage = (ImageView) findViewById(R.id.background_image);
      if (backgroundImage != null)
      {
         ImageHelper.setImage(backgroundImage, getResources(), R.drawable.podcast5219_background_image);
      }
      
      boolean createLoader = false;
      if (savedInstanceState != null)
      {
         // We stored this as a "boolean" and not an int or an Integer, so don't use a call
         // like getInt() here or you'll get a ClassCastException
         showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO_KEY);
         lastBadHtml = savedInstanceState.getString(LAST_TRACK_INFO_URI_KEY);
         String s = "got mLastBad7Html: " + lastBadHtml;
         
         // A saved item means a track info fetch was in progress. createLoader then changes the
         // max age used for the playlist load below.
         trackInfoItem = savedInstanceState.getParcelable(Podcast5219.GETTING_TRACK_INFO_KEY);
         if (trackInfoItem != null)
         {
            createLoader = true;
         }
         
         trackInfoTitle = savedInstanceState.getString(Podcast5219.TRACK_INFO_TITLE_KEY);
         trackInfoAlbum = savedInstanceState.getString(Podcast5219.TRACK_INFO_ALBUM_KEY);
         trackInfoArtist = savedInstanceState.getString(Podcast5219.TRACK_INFO_ARTIST_KEY);
         trackInfoYear = savedInstanceState.getString(Podcast5219.TRACK_INFO_YEAR_KEY);
         trackInfoShoutcast = savedInstanceState.getString(Podcast5219.TRACK_INFO_SHOUTCAST_KEY);
         trackInfoDescription = savedInstanceState.getString(Podcast5219.TRACK_INFO_DESCRIPTION_KEY);
         trackInfoScrollY = savedInstanceState.getInt(Podcast5219.TRACK_INFO_SCROLL_Y_KEY, 0);
         
         statusText = savedInstanceState.getString(STATUS_TEXT_KEY);
         if (statusText != null)
         {
            // Puts the saved status text back into the title view.
            showTrackTitle(statusText);
         }
         
         refreshPending = savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY_KEY);
         needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION_KEY);
         playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE_KEY);
      }
      
      pendingScrollRestore = false;
      
      // When the manager is already loading for this screen, its result will arrive as a
      // broadcast, so no new request is sent.
      if (!Podcast5219_PlaylistManager.isLoading(this))
      {
         // We don't have a playlist already set, so we'll have to load or expand
         playlistExpandable = Playlist.isExpandable(this, R.array.Podcast5219_track_types, R.array.Podcast5219_track_files);
         
         // An expandable playlist goes through the manager, and the answer comes back as a
         // broadcast. Otherwise the playlist is built here from the resource arrays and shown at
         // once.
         if (playlistExpandable)
         {
            // We'll be able to expand...
            needRefreshAction = true;
            // The max age is 0 when the info dialog is showing or being refetched. Otherwise it is
            // 86400000, which in milliseconds is 24 hours.
            loadPlaylist(showingTrackInfo || createLoader ? 0L : 86400000L);
         }
         else
         {
            // We're not expandable, so we need to create the playlist
            playlist = new PlaylistBuilder(this)
               .setId(REMOTE_PLAYLIST_FILE)
               .setTracks(this, R.array.Podcast5219_track_files, R.array.Podcast5219_track_titles,
                     R.array.Podcast5219_track_descriptions, R.array.Podcast5219_track_types)
               .setMode(PlaylistMode.MANUAL)
               .setShuffleMode(getShuffleMode())
               .setRepeatMode(RepeatMode.OFF)
               .setDetailActivity("teldedor.burmeseradio.Podcast5219_Episode")
               .build();
            
            refreshList(lv);
         }
      }
      else
      {
         if (savedInstanceState == null)
         {
            // On a fresh start while the manager is busy, the flags are computed here. After
            // recreation, the values read from the Bundle above are kept.
            needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Podcast5219_track_types,
                  R.array.Podcast5219_track_files);
         }
         
         if (Podcast5219_PlaylistManager.isExpanding(this))
         {
            // Before the menu exists this only sets refreshPending, and onCreateOptionsMenu starts
            // the spinner later.
            showRefreshProgress();
         }
      }
      
      // We want the hardware audio control buttons to control the music, not the phone calls
      setVolumeControlStream(AudioManager.STREAM_MUSIC);
      
      final LinearLayout ll = (LinearLayout) findViewById(R.id.contentLayout);
      ActivityHooks.setupLayout(this, ll);
      
      ScreenHelper.applyScreenSettings(this);
      
      // Remember the rotation of the screen
      Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
      if (display != null)
      {
         lastRotation = display.getRotation();
      }
   }

   /**
    * Builds the menu for one row. With a cache connection the entries depend on the item. A
    * remote, uncached item gets download, cancel and stream entries; a local or cached item gets
    * play and delete. Pause, stop and rewind follow the playing state. Without a connection only
    * Share is added. Every entry's item id is the raw row position.
    */
   @Override
   public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
   {
      super.onCreateContextMenu(menu, v, menuInfo);
      AdapterView.AdapterContextMenuInfo adapterMenuInfo = (AdapterView.AdapterContextMenuInfo)menuInfo;
      // The offset is added only for lookups here. onContextItemSelected adds it to the stored
      // position again.
      int index = adapterMenuInfo.position + listOffset;
      
      if (playlist != null && playlist.isValidIndex(index))
      {
         AudioItem audioItem = playlist.getItem(index);
         if (audioItem != null)
         {
            menu.setHeaderTitle(audioItem.getTitle());
         }
         else
         {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
         }
         
         if (audioCacheService != null)
         {
            // The remote branch: a downloadable item that is not local and not yet in the cache.
            if (audioItem != null && audioItem.isDownloadable() && !audioItem.isLocal()
               && !audioCacheService.isCached(audioItem.getUri()))
            {
               if (downloadMenuEnabled)
               {
                  String uri = audioItem.getUri();
                  boolean isCurrentlyCaching;
                  if (audioCacheService != null)
                  {
                     CacheStatus status = audioCacheService.getStatus(uri);
                     // QUEUED, DOWNLOADING, DOWNLOADED or PLAYING hide both download entries.
                     // STREAMING is not in this set, so a streaming item still gets Download but
                     // not Download and play.
                     isCurrentlyCaching = status == CacheStatus.QUEUED || status == CacheStatus.DOWNLOADING
                        || status == CacheStatus.DOWNLOADED || status == CacheStatus.PLAYING;
                  }
                  else
                  {
                     isCurrentlyCaching = false;
                  }
      
                  if (!isCurrentlyCaching)
                  {
                     if (audioCacheService.getStatus(audioItem.getUri()) != CacheStatus.STREAMING)
                     {
                        // It's not already streaming
                        menu.add(CONTEXT_GROUP_DOWNLOAD_AND_PLAY_GROUP,
                              adapterMenuInfo.position,
                              android.view.Menu.NONE,
                              R.string.audio_context_menu_download_and_play);
                     }
                     menu.add(CONTEXT_GROUP_DOWNLOAD_GROUP,
                        adapterMenuInfo.position,
                        android.view.Menu.NONE,
                        R.string.audio_context_menu_download);
                  }
               }
               
               String uri = audioItem.getUri();
               // Cancel is offered only while the status is DOWNLOADING.
               boolean inProgress = audioCacheService != null
                  && audioCacheService.getStatus(uri) == CacheStatus.DOWNLOADING;
               if (inProgress)
               {
                  menu.add(CONTEXT_GROUP_CANCEL_DOWNLOAD_GROUP,
                        adapterMenuInfo.position,
                        android.view.Menu.NONE,
                        R.string.audio_context_menu_cancel_download);
               }
               
               String streamUri = audioItem.getUri();
               CacheStatus status;
               boolean isCurrentlyCaching;
               if (audioCacheService != null)
               {
                  status = audioCacheService.getStatus(streamUri);
                  // This set includes STREAMING but not QUEUED, so a queued item still offers
                  // Stream.
                  isCurrentlyCaching = status == CacheStatus.STREAMING || status == CacheStatus.DOWNLOADING
                     || status == CacheStatus.DOWNLOADED || status == CacheStatus.PLAYING;
               }
               else
               {
                  isCurrentlyCaching = false;
               }
               
               if (!isCurrentlyCaching)
               {
                  menu.add(CONTEXT_GROUP_STREAM_GROUP,
                        adapterMenuInfo.position,
                        android.view.Menu.NONE,
                        R.string.audio_context_menu_stream);
               }
               
               // True when the service holds this playlist and this row is its current track.
               boolean playingHere = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist())
                  && playlist.isCurrentIndex(index);
               
               // In the remote branch, pause and stop follow the service's isPlaying and isPaused.
               if (playingHere && audioService.isPlaying())
               {
                  menu.add(CONTEXT_GROUP_PAUSE_GROUP,
                        adapterMenuInfo.position,
                        android.view.Menu.NONE,
                        R.string.audio_context_menu_pause);
               }
               
               if (playingHere && (audioService.isPlaying() || audioService.isPaused()))
               {
                  menu.add(CONTEXT_GROUP_STOP_GROUP,
                        adapterMenuInfo.position,
                        android.view.Menu.NONE,
                        R.string.audio_context_menu_stop);
                  
                  // Rewind for the playing row needs a player position past 0. For any other row,
                  // the else branch offers it when the cache service holds saved progress above 0.
                  if (audioService != null && audioService.getPosition() > 0)
                  {
                     // We've progressed past the start, so we can start again
                     menu.add(CONTEXT_GROUP_REWIND_GROUP,
                           adapterMenuInfo.position,
                           android.view.Menu.NONE,
                           R.string.audio_context_menu_rewind);
                  }
               }
               else if (audioCacheService.getProgress(audioItem.getUri()) > 0)
               {
                  // We've progressed past the start, so we can start again
                  menu.add(CONTEXT_GROUP_REWIND_GROUP,
                        adapterMenuInfo.position,
                        android.view.Menu.NONE,
                        R.string.audio_context_menu_rewind);
               }
            }
            else
            {
               // In the local or cached branch, the entries follow the playlist's own playback
               // state rather than the service's.
               boolean playingHere = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist())
                  && playlist.isCurrentIndex(index);
               PlaybackState playbackState = playlist.getPlaybackState();
               // Play is hidden only for the current row while it is Playing. For example, the
               // current row in Paused gets Play and Stop, plus Rewind when the position is past
               // 0.
               boolean playingPaused = playingHere && playbackState == PlaybackState.Playing;
               if (!playingHere || !playingPaused)
               {
                  menu.add(CONTEXT_GROUP_PLAY_GROUP,
                        adapterMenuInfo.position,
                        android.view.Menu.NONE,
                        R.string.audio_context_menu_play);
               }
               
               if (playingHere)
               {
                  if (playbackState == PlaybackState.Playing || playbackState == PlaybackState.Preparing)
                  {
                     menu.add(CONTEXT_GROUP_PAUSE_GROUP,
                           adapterMenuInfo.position,
                           android.view.Menu.NONE,
                           R.string.audio_context_menu_pause);
                  }
                  
                  if (playbackState != PlaybackState.Stopped)
                  {
                     menu.add(CONTEXT_GROUP_STOP_GROUP,
                           adapterMenuInfo.position,
                           android.view.Menu.NONE,
                           R.string.audio_context_menu_stop);
                  }
                  
                  if (audioService != null && audioService.getPosition() > 0)
                  {
                     // We've progressed past the start, so we can start again
                     menu.add(CONTEXT_GROUP_REWIND_GROUP,
                           adapterMenuInfo.position,
                           android.view.Menu.NONE,
                           R.string.audio_context_menu_rewind);
                  }
               }
               else if (audioCacheService.getProgress(audioItem.getUri()) > 0)
               {
                  // We've progressed past the start, so we can start again
                  menu.add(CONTEXT_GROUP_REWIND_GROUP,
                        adapterMenuInfo.position,
                        android.view.Menu.NONE,
                        R.string.audio_context_menu_rewind);
               }
               
               // Delete is offered only for items the cache holds.
               if (audioItem != null && audioCacheService.isCached(audioItem.getUri()))
               {
                  menu.add(CONTEXT_GROUP_DELETE_GROUP,
                     adapterMenuInfo.position,
                     android.view.Menu.NONE,
                     R.string.audio_context_menu_delete);
               }
            }
         }
         
         // Share is added for every valid row, whether or not the cache service is connected.
         if (shareEnabled)
         {
            menu.add(CONTEXT_GROUP_SHARE_GROUP,
               adapterMenuInfo.position,
               android.view.Menu.NONE,
               R.string.audio_context_menu_share);
         }
      }
   }
   
   /**
    * Builds "title (album, artist, date) uri" inside the listening_to string. Missing parts are
    * left out, and so are the brackets when album, artist and date are all missing. For example,
    * title "T" with only artist "A" gives "T (A) " plus the URI. Without a title only the URI is
    * used, and a null item gives an empty argument.
    */
   private String buildNowPlayingText(AudioItem item)
   {
      String trackTitle = "";
      if (item != null)
      {
         String title = item.getTitle();
         if (title != null && title.length() > 0)
         {
            String album = item.getAlbum();
            String artist = item.getArtist();
            String year = item.getPubDate();

            boolean hasAlbum = album != null && album.length() > 0;
            boolean hasArtist = artist != null && artist.length() > 0;
            boolean hasYear = year != null && year.length() > 0;
            
            if (hasAlbum || hasArtist || hasYear)
            {
               title += " (";
               if (hasAlbum)
               {
                  title += album;
                  if (hasArtist)
                  {
                     title += ", " + artist;
                  }
                  if (hasYear)
                  {
                     // The pub date is parsed by DateParser and shown as an abbreviated date.
                     title += ", " + DateUtils.formatDateTime(this, DateParser.parse(year).getTime(),
                        DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                  }
               }
               else if (hasArtist)
               {
                  title += artist;
                  if (hasYear)
                  {
                     title += ", " + DateUtils.formatDateTime(this, DateParser.parse(year).getTime(),
                        DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                  }
               }
               else if (hasYear)
               {
                  title += DateUtils.formatDateTime(this, DateParser.parse(year).getTime(),
                     DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
               }
               title += ")";
            }
            
            if (title.length() > 0)
            {
               title += " ";
            }
            title += item.getUri();
            trackTitle = title;
         }
         else
         {
            // With no title, a non-empty URI alone becomes the text.
            String shoutcast = item.getUri();
            if (shoutcast != null && shoutcast.length() > 0)
            {
               trackTitle = item.getUri();
            }
         }
      }
      
      return getString(R.string.listening_to, trackTitle);
   }
   
   /**
    * Creates each dialog once per id. Its contents are filled in onPrepareDialog every time it is
    * shown.
    */
   @Override
   protected Dialog onCreateDialog(int id)
   {
      Dialog result;
      switch (id)
      {
      case COMMON_DIALOG:
         result = DialogFactory.createDialog(this);
         break;
      case TRACK_INFO_DIALOG:
         // Kept in a field so onPrepareDialog can fill it and onSaveInstanceState can read its
         // scroll position.
         trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
         result = new AlertDialog.Builder(this)
            .setTitle(R.string.track_info_dialog_title)
            .setView(trackInfoView)
            .setPositiveButton(android.R.string.ok, new Podcast5219$OkClickListener(this))
            .setOnCancelListener(new CancelListener2(this))
            .create();
         break;
      case LOADING_TRACK_INFO_DIALOG:
         ProgressDialog dialog = new ProgressDialog(this);
         dialog.setMessage(getString(R.string.getting_track_info));
         dialog.setIndeterminate(true);
         dialog.setOnCancelListener(new Podcast5219$ProgressCancelListener(this));
         result = dialog;
         break;
      default:
         result = super.onCreateDialog(id);
         break;
      }
      return result;
   }

   @Override
   public boolean onCreateOptionsMenu(Menu menu)
   {
      // Inflate the options menu
      MenuInflater inflater = getSupportMenuInflater();
      inflater.inflate(R.menu.podcast_list_options_menu, menu);
      
      // With shareMenuEnabled false, the share item is removed from the inflated menu.
      if (shareMenuEnabled)
      {
         // Set up the share provider with the text to share
         MenuItem shareItem = menu.findItem(R.id.share);
         if (shareItem != null)
         {
            ShareActionProvider provider = (ShareActionProvider)shareItem.getActionProvider();
            if (provider != null)
            {
               provider.setShareHistoryFileName("share_history.xml");
               provider.setShareIntent(buildShareIntent());
            }
         }
      }
      else
      {
         menu.removeItem(R.id.share);
      }
      
      ActionBarHelper.addMenuItems(inflater, menu);
      
      // Save refresh item for later, so we can show an indeterminate progress indicator while
      // loading the playlist
      if (needRefreshAction)
      {
         refreshItem = menu.findItem(R.id.refresh);
         // A spinner requested before the menu existed, while showRefreshProgress could only set
         // refreshPending, is started now.
         if (refreshPending)
         {
            showRefreshProgress();
         }
      }
      else
      {
         refreshItem = null;
         menu.removeItem(R.id.refresh);
      }
      
      return super.onCreateOptionsMenu(menu);
   }

   @Override
   protected void onDestroy()
   {
      ActivityHooks.onDestroy(this);
      super.onDestroy();
      
      AudioService temp = audioService;
      // Any running metadata task is cancelled and its reference dropped.
      if (infoLoader != null)
      {
         infoLoader.cancel(true);
         infoLoader = null;
      }
      if (trackInfoItem != null)
      {
         trackInfoItem = null;
      }
      audioService = null;
      
      // The background drawables are cleared before the view reference is dropped.
      if (backgroundImage != null)
      {
         backgroundImage.setImageDrawable(null);
         backgroundImage.setBackgroundDrawable(null);
         backgroundImage = null;
      }
   }
   
   /**
    * Opens the episode screen for the tapped row. The playlist is passed through the manager's
    * static current playlist and the index through the TRACK_INDEX extra.
    */
   @Override
   protected void onListItemClick(ListView l, View v, int position, long id)
   {
      int index = position + listOffset;
      if (index >= 0)
      {
         // Open the episode screen
         Intent intent = new Intent(this, Podcast5219_Episode.class);
         intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
         intent.putExtra("TRACK_INDEX", index);
         
         Podcast5219_PlaylistManager.setCurrentPlaylist(playlist);

         ActivityHooks.runWhenReady(this, new ExpandRunnable(this, intent));
      }
      super.onListItemClick(l, v, position, id);
   }
   
   @Override
   public boolean onOptionsItemSelected(MenuItem item)
   {
      boolean handled = false;
      
      switch (item.getItemId())
      {
      // Stop
      case R.id.stop:
         if (audioService != null)
         {
            Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
            startService(stopIntent);
         }
         handled = true;
         break;
      // Open the Preferences Activity for the user to adjust preferences
      case R.id.preferences:
         startActivity(new Intent(this, PodcastPreferences.class));
         handled = true;
         break;
      case R.id.refresh:
         // The list position is saved first, so refreshList can scroll back once the expanded
         // playlist arrives.
         saveListState();
         expandPlaylist();
         Analytics.trackEvent("Podcast", "Refresh", "Podcast5219");
         Analytics.trackEvent("Podcast", "Refresh", null);
         handled = true;
         break;
      case R.id.share:
         Intent shareIntent = buildShareIntent();
         startActivity(shareIntent);
         handled = true;
         break;
      // The shuffle items leave handled false, so they go on to ActionBarHelper and the
      // superclass.
      case R.id.shuffle_mode_on:
         break;
      case R.id.shuffle_mode_off:
         break;
      case R.id.repeat_mode_off:
         if (playlist != null)
         {
            setRepeatMode(RepeatMode.OFF, null);
            handled = true;
         }
         break;
      case R.id.repeat_mode_single:
         if (playlist != null)
         {
            setRepeatMode(RepeatMode.ONE_TRACK, null);
            handled = true;
         }
         break;
      case R.id.repeat_mode_all:
         if (playlist != null)
         {
            setRepeatMode(RepeatMode.ALL_TRACKS, null);
            handled = true;
         }
         break;
      case R.id.goto_current_track:
         if (playlist != null && audioService != null)
         {
            // Going to the current track needs the service to hold this playlist and the playlist
            // to have a current index. Otherwise a toast explains there is none.
            boolean isSame = playlist.isSamePlaylist(audioService.getPlaylist());
            int index = playlist.getCurrentIndex();
            if (!isSame || index == -1)
            {
               Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            }
            else
            {
               Intent intent = new Intent(this, Podcast5219_Episode.class);
               intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
               intent.putExtra("TRACK_INDEX", index);

               Podcast5219_PlaylistManager.setCurrentPlaylist(playlist);

               startActivity(intent);
            }
         }
         else
         {
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
         }
         handled = true;
         break;
      }
      
      if (!handled)
      {
         // Items not handled here go to ActionBarHelper first, then to the superclass.
         handled = ActionBarHelper.handleMenuItem(this, item) || super.onOptionsItemSelected(item);
      }
      
      return handled;
   }
   
   @Override
   protected void onPause()
   {
      ActivityHooks.onPause(this);
      super.onPause();
      
      // Saves the list position and playback state to the preferences on every pause.
      saveListState();
      configRetained = false;
   }
   
   /**
    * Refills a dialog before each showing. For the loading dialog it starts the fetch that matches
    * the item: stream metadata for live streams, and asset or file info otherwise. Results come
    * back through callbacks.
    */
   @Override
   protected void onPrepareDialog(int id, Dialog dialog)
   {
      super.onPrepareDialog(id, dialog);
      if (id == TRACK_INFO_DIALOG)
      {
         // Fill in the views from the track info gathered elsewhere.
         if (showingTrackInfo && trackInfoView != null)
         {
            TextView text = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (text != null)
            {
               // An empty or missing title shows the track_has_no_title text instead.
               if (trackInfoTitle != null && trackInfoTitle.length() > 0)
               {
                  text.setText(trackInfoTitle);
               }
               else
               {
                  text.setText(getString(R.string.track_has_no_title));
               }
            }
            
            // Each optional field has a heading, a line and a text view. All three are visible
            // when the value is non-empty and GONE otherwise, and the same pattern repeats for
            // album, year, stream status and description.
            View heading = trackInfoView.findViewById(R.id.artist_heading);
            View line = trackInfoView.findViewById(R.id.artist_line);
            text = (TextView)trackInfoView.findViewById(R.id.artist_text);
            if (trackInfoArtist != null && trackInfoArtist.length() > 0)
            {
               if (heading != null)
               {
                  heading.setVisibility(View.VISIBLE);
               }
               if (line != null)
               {
                  line.setVisibility(View.VISIBLE);
               }
               if (text != null)
               {
                  text.setText(trackInfoArtist);
                  text.setVisibility(View.VISIBLE);
               }
            }
            else
            {
               if (heading != null)
               {
                  heading.setVisibility(View.GONE);
               }
               if (line != null)
               {
                  line.setVisibility(View.GONE);
               }
               if (text != null)
               {
                  text.setVisibility(View.GONE);
               }
            }
            
            heading = trackInfoView.findViewById(R.id.album_heading);
            line = trackInfoView.findViewById(R.id.album_line);
            text = (TextView)trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
            {
               if (heading != null)
               {
                  heading.setVisibility(View.VISIBLE);
               }
               if (line != null)
               {
                  line.setVisibility(View.VISIBLE);
               }
               if (text != null)
               {
                  text.setText(trackInfoAlbum);
                  text.setVisibility(View.VISIBLE);
               }
            }
            else
            {
               if (heading != null)
               {
                  heading.setVisibility(View.GONE);
               }
               if (line != null)
               {
                  line.setVisibility(View.GONE);
               }
               if (text != null)
               {
                  text.setVisibility(View.GONE);
               }
            }

            heading = trackInfoView.findViewById(R.id.year_heading);
            line = trackInfoView.findViewById(R.id.year_line);
            text = (TextView)trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0)
            {
               if (heading != null)
               {
                  heading.setVisibility(View.VISIBLE);
               }
               if (line != null)
               {
                  line.setVisibility(View.VISIBLE);
               }
               if (text != null)
               {
                  text.setText(trackInfoYear);
                  text.setVisibility(View.VISIBLE);
               }
            }
            else
            {
               if (heading != null)
               {
                  heading.setVisibility(View.GONE);
               }
               if (line != null)
               {
                  line.setVisibility(View.GONE);
               }
               if (text != null)
               {
                  text.setVisibility(View.GONE);
               }
            }
            
            heading = trackInfoView.findViewById(R.id.shoutcast_heading);
            line = trackInfoView.findViewById(R.id.shoutcast_line);
            text = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
            {
               if (heading != null)
               {
                  heading.setVisibility(View.VISIBLE);
               }
               if (line != null)
               {
                  line.setVisibility(View.VISIBLE);
               }
               if (text != null)
               {
                  text.setText(trackInfoShoutcast);
                  text.setVisibility(View.VISIBLE);
               }
            }
            else
            {
               if (heading != null)
               {
                  heading.setVisibility(View.GONE);
               }
               if (line != null)
               {
                  line.setVisibility(View.GONE);
               }
               if (text != null)
               {
                  text.setVisibility(View.GONE);
               }
            }
            
            heading = trackInfoView.findViewById(R.id.description_heading);
            line = trackInfoView.findViewById(R.id.description_line);
            text = (TextView)trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0)
            {
               if (heading != null)
               {
                  heading.setVisibility(View.VISIBLE);
               }
               if (line != null)
               {
                  line.setVisibility(View.VISIBLE);
               }
               if (text != null)
               {
                  text.setText(trackInfoDescription);
                  text.setVisibility(View.VISIBLE);
   
                  ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                  if (scrollView != null)
                  {
                     // Posted, so the scroll runs after the new text has been laid out.
                     scrollView.post(new ScrollToTopRunnable(this, scrollView));
                  }
               }
            }
            else
            {
               if (heading != null)
               {
                  heading.setVisibility(View.GONE);
               }
               if (line != null)
               {
                  line.setVisibility(View.GONE);
               }
               if (text != null)
               {
                  text.setVisibility(View.GONE);
               }
            }
         }
      }
      else if (id == LOADING_TRACK_INFO_DIALOG)
      {
         AudioItem audioItem = trackInfoItem;
         if (audioItem != null)
         {
            if (audioItem.getTrackType().isLiveStream())
            {
               // A stream whose URI equals lastBadHtml skips the network fetch and posts empty
               // metadata. setTrackInfo then fills only the title and description.
               if (isNewHtml(audioItem.getUri()))
               {
                  trackInfoItem = audioItem;
                  StreamInfoCallback callback = new StreamInfoCallback(this, audioItem);
                  MetadataTask task = new MetadataTask(callback);
                  infoLoader = task;
                  task.execute(audioItem.getUri());
               }
               else
               {
                  postTrackInfo(audioItem, StreamMetadata.empty());
               }
            }
            else
            {
               trackInfoItem = audioItem;
               Podcast5219$FileInfoCallback callback = new Podcast5219$FileInfoCallback(this, audioItem);
               if (audioItem.isAsset())
               {
                  AssetInfoTask task = new AssetInfoTask(callback);
                  infoLoader = task;
                  try
                  {
                     // Get the file through the asset manager
                     String fileName = audioItem.getUri();
                     // The asset path is the playlist id as folder plus the item URI; for example,
                     // id "F" and URI "a.mp3" open "F/a.mp3". A null or empty id opens the URI as
                     // it is.
                     String folder = playlist != null ? playlist.getId() : null;
                     if (folder != null && !"".equals(folder))
                     {
                        fileName = folder + "/" + fileName;
                     }
                     AssetFileDescriptor descriptor = getAssets().openFd(fileName);
                     task.execute(descriptor);
                  }
                  catch (IOException e)
                  {
                     // On a failed open the loading state is cleared, and the error is posted to
                     // the handler rather than shown directly.
                     e.printStackTrace();
                     infoLoader = null;
                     trackInfoItem = null;
                     if (handler != null)
                     {
                        handler.post(new FileErrorRunnable(this, audioItem));
                     }
                  }
               }
               else
               {
                  FileInfoTask task = new FileInfoTask(callback);
                  infoLoader = task;
                  task.execute(audioItem.getUri());
               }
            }
         }
         else
         {
            // There is no item to show info for
            if (handler != null)
            {
               // Without an item there is nothing to fetch, and the handler reports that.
               handler.post(new NullItemRunnable(this));
            }
            
            Analytics.trackEvent("Podcast", "Show Track Info", "Error (AudioItem null)");
         }
      }
      else if (id == COMMON_DIALOG)
      {
         DialogFactory.prepareDialog(dialog);
      }
   }
   
   @Override
   public boolean onPrepareOptionsMenu(Menu menu)
   {
      // Enables displaying the currently playing song in the menu
      MenuItem currentItem = menu.findItem(R.id.goto_current_track);
      if (currentItem != null)
      {
         if (playlist != null && audioService != null)
         {
            boolean isSame = playlist.isSamePlaylist(audioService.getPlaylist());
            int index = playlist.getCurrentIndex();
            // The go-to-current-track item is visible only when the service holds this playlist
            // and the playlist has a current index.
            currentItem.setVisible(isSame && index != -1);
         }
         else
         {
            currentItem.setVisible(false);
         }
      }
      
      return super.onPrepareOptionsMenu(menu);
   }

   @Override
   protected void onRestart()
   {
      super.onRestart();
      // For expandable playlists, the manager's saved status picks the refresh. EXPANDED expands
      // again, SAVED reloads with the same 86400000 max age as onCreate, and other statuses do
      // nothing.
      if (playlistExpandable)
      {
         ActivityHooks.onRestart();
         PlaylistStatus status = Podcast5219_PlaylistManager.readStatus(this);
         if (status == PlaylistStatus.EXPANDED)
         {
            expandPlaylist();
         }
         else if (status == PlaylistStatus.SAVED)
         {
            loadPlaylist(86400000L);
         }
      }
   }
   
   @Override
   protected void onRestoreInstanceState(Bundle savedInstanceState)
   {
      super.onRestoreInstanceState(savedInstanceState);
      
      // Kept for onResume, which applies it to the list and then clears it.
      listState = savedInstanceState.getParcelable("listState");
   }   

   @Override
   protected void onResume()
   {
      super.onResume();
      
      // Restore the list view state saved in onRestoreInstanceState
      if (listState != null)
      {
         ListView listView = getListView();
         listView.onRestoreInstanceState(listState);
         listState = null;
      }
      
      ActivityHooks.onResume(this);
   }

   @Override
   public Object onRetainNonConfigurationInstance()
   {
      configRetained = true;
      return super.onRetainNonConfigurationInstance();
   }

   @Override
   public void onSaveInstanceState(Bundle outState)
   {
      super.onSaveInstanceState(outState);
      
      // Also kept in the field, and onResume clears it once applied.
      listState = getListView().onSaveInstanceState();
      outState.putParcelable("listState", listState);
      
      // Written only while a fetch is pending, so its absence on restore means there is no fetch
      // to restart.
      if (trackInfoItem != null)
      {
         outState.putParcelable(Podcast5219.GETTING_TRACK_INFO_KEY, trackInfoItem);
      }
      outState.putString(Podcast5219.LAST_TRACK_INFO_URI_KEY, lastBadHtml);
      outState.putBoolean(Podcast5219.SHOWING_TRACK_INFO_KEY, showingTrackInfo);
      // The scroll offset is saved only while the info dialog is showing and its view exists.
      if (showingTrackInfo && trackInfoView != null)
      {
         View scrollView = trackInfoView.findViewById(R.id.scrollview);
         if (scrollView != null)
         {
            trackInfoScrollY = scrollView.getScrollY();
            outState.putInt(Podcast5219.TRACK_INFO_SCROLL_Y_KEY, trackInfoScrollY);
         }
      }
      
      outState.putString(Podcast5219.TRACK_INFO_TITLE_KEY, trackInfoTitle);
      outState.putString(Podcast5219.TRACK_INFO_ALBUM_KEY, trackInfoAlbum);
      outState.putString(Podcast5219.TRACK_INFO_ARTIST_KEY, trackInfoArtist);
      outState.putString(Podcast5219.TRACK_INFO_YEAR_KEY, trackInfoYear);
      outState.putString(Podcast5219.TRACK_INFO_SHOUTCAST_KEY, trackInfoShoutcast);
      outState.putString(Podcast5219.TRACK_INFO_DESCRIPTION_KEY, trackInfoDescription);
      
      outState.putBoolean(Podcast5219.START_PROGRESS_WHEN_ACTION_READY_KEY, refreshPending);
      outState.putBoolean(Podcast5219.NEED_REFRESH_ACTION_KEY, needRefreshAction);
      outState.putBoolean(Podcast5219.PLAYLIST_IS_EXPANDABLE_KEY, playlistExpandable);
      
      outState.putString(Podcast5219.STATUS_TEXT_KEY, statusText);
   }
   
   /**
    * Attaches everything that onStop releases: the player and cache bindings and four receivers.
    * Each is guarded, so a repeated onStart without an onStop does not bind or register twice.
    */
   @Override
   protected void onStart()
   {
      super.onStart();
            
      ActivityHooks.onStart(this);
      
      // Update the action bar and icons if the user selected a new theme
      ActionBarHelper.applyTheme(this, getSupportActionBar(), themeId);
      
      playbackType = PodcastPreferences.getPlayMode(this);
      
      // Bind to the AudioService so we can call methods on it
      bindPlayerService();
            
      // audioCacheBinding is set before bindService, so a second onStart before the connection
      // arrives does not bind again.
      if (!audioCacheBound && !audioCacheBinding)
      {
         // Bind to the AudioCacheService so we can call methods on it
         audioCacheBinding = true;
         bindService(new Intent("teldedor.burmeseradio.AudioCache.action.START", null, this,
            AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
      }
      
      if (audioCacheReceiver == null)
      {
         IntentFilter filter = new IntentFilter("teldedor.burmeseradio.AudioCache.broadcast.DOWNLOADED");
         filter.addAction("teldedor.burmeseradio.AudioCache.broadcast.STATUS_CHANGE");
         filter.addAction("teldedor.burmeseradio.AudioCache.broadcast.ALREADY_IN_CACHE");
         filter.addAction("teldedor.burmeseradio.AudioCache.broadcast.DELETED");
         filter.addAction("teldedor.burmeseradio.AudioCache.broadcast.LOADED");
         // CANCELLED is in the filter, but the cache receiver has no branch for it.
         filter.addAction("teldedor.burmeseradio.AudioCache.broadcast.CANCELLED");
         filter.addAction("teldedor.burmeseradio.AudioCache.broadcast.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         audioCacheReceiver = new Podcast5219$AudioCacheServiceReceiver(this);
         if (audioCacheReceiver != null)
         {
            registerReceiver(audioCacheReceiver, filter);
         }
      }
      
      if (audioReceiver == null)
      {
         IntentFilter filter = new IntentFilter("teldedor.burmeseradio.broadcast.STATE_CHANGED");
         // NOW_PLAYING_TEXT_CHANGED and TRACK_CHANGED reach the player receiver but match no
         // branch there.
         filter.addAction("teldedor.burmeseradio.broadcast.NOW_PLAYING_TEXT_CHANGED");
         filter.addAction("teldedor.burmeseradio.broadcast.POSITION_CHANGED");
         filter.addAction("teldedor.burmeseradio.broadcast.TRACK_CHANGED");
         filter.addAction("teldedor.burmeseradio.broadcast.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         audioReceiver = new Podcast5219$AudioServiceReceiver(this);
         if (audioReceiver != null)
         {
            registerReceiver(audioReceiver, filter);
         }
      }
      
      if (ringtoneReceiver == null)
      {
         IntentFilter filter = new IntentFilter("teldedor.burmeseradio.SetRingtoneService.RINGTONE_SET");
         filter.addAction("teldedor.burmeseradio.SetRingtoneService.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         ringtoneReceiver = new Podcast5219$SetRingtoneReceiver(this);
         if (ringtoneReceiver != null)
         {
            registerReceiver(ringtoneReceiver, filter);
         }
      }
      
      if (playlistReceiver == null)
      {
         IntentFilter filter = new IntentFilter("teldedor.burmeseradio.Podcast5219.PlaylistManager.broadcast.PLAYLIST_LOADED");
         filter.addAction("teldedor.burmeseradio.Podcast5219.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
         filter.addAction("teldedor.burmeseradio.Podcast5219.PlaylistManager.broadcast.PLAYLIST_SAVED");
         filter.addAction("teldedor.burmeseradio.Podcast5219.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
         filter.addAction("teldedor.burmeseradio.Podcast5219.PlaylistManager.broadcast.ERROR");
         filter.addCategory(android.content.Intent.CATEGORY_DEFAULT);
         playlistReceiver = new Podcast5219$PlaylistManagerReceiver(this);
         if (playlistReceiver != null)
         {
            registerReceiver(playlistReceiver, filter);
         }
      }
      
      Analytics.startSession(this, "Podcast");
   }
   
   /**
    * Undoes onStart in order. It saves the playlist, cancels the track info task and unbinds the
    * player. It then detaches the cache store from the adapter, unbinds the cache, unregisters the
    * receivers and drops the views and the spinner.
    */
   @Override
   protected void onStop()
   {
      super.onStop();

      // Skipped while the manager reports that a save is already in progress.
      if (playlistExpandable && !Podcast5219_PlaylistManager.isSaving(this))
      {
         savePlaylist();
      }
      
      if (trackInfoTask != null)
      {
         trackInfoTask.cancel(true);
         trackInfoTask = null;
      }
      
      if (audioBound || audioBindRequested)
      {
         // Unbinds for a pending bind too, since bindService was already called for it.
         unbindService(playerConnection);
         audioBound = false;
         audioBindRequested = false;
      }
      
      // refreshList sets a PlaylistAdapter. Its cache store is cleared before the cache connection
      // is released.
      PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
      if (adapter != null)
      {
         adapter.setCacheStore((AudioCacheStore)null);
      }
      
      if (audioCacheBound || audioCacheBinding)
      {
         unbindService(cacheConnection);
         audioCacheBound = false;
         audioCacheBinding = false;
      }
      
      if (audioCacheReceiver != null)
      {
         unregisterReceiver(audioCacheReceiver);
         audioCacheReceiver = null;
      }
      
      if (audioReceiver != null)
      {
         unregisterReceiver(audioReceiver);
         audioReceiver = null;
      }
      
      if (ringtoneReceiver != null)
      {
         unregisterReceiver(ringtoneReceiver);
         ringtoneReceiver = null;
      }
      
      if (playlistReceiver != null)
      {
         unregisterReceiver(playlistReceiver);
         playlistReceiver = null;
      }
      
      // showTrackTitle and playTrack look these views up again when they are null.
      trackTitleView = null;
      seekBar = null;
      
      hideRefreshProgress();
      
      ActivityHooks.onStop(this);
      
      Analytics.endSession(this);
   }
   
   @Override
   protected void onUserLeaveHint()
   {
      final AudioService s = audioService;
   }
   
   /**
    * The same connection instance must be passed to bindService and unbindService for the unbind
    * to match.
    */
   private ServiceConnection playerConnection = new PlayerServiceConnection(this);
   
   private ServiceConnection cacheConnection = new Podcast5219$CacheServiceConnection2(this);
   
   private PositionTimer trackLoader = new PositionTimer(new PodcastCallback(this));
   
   Runnable refreshRunnable = new UpdateRunnable(this);
   
   /**
    * Checks, in order, that external storage is mounted, a playlist exists, the index is valid and
    * the item is not a live stream. It then sends the item, the playlist id and the type to
    * SetRingtoneService. Each failed check shows its own toast.
    */
   private void setAsRingtone(int index, int ringtoneType)
   {
      if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
      {
         if (playlist != null)
         {
            AudioItem audioItem;
            if (playlist.isValidIndex(index))
            {
               audioItem = playlist.getItem(index);
            }
            else
            {
               audioItem = null;
            }
            if (audioItem != null)
            {
               if (audioItem.getTrackType().isLiveStream())
               {
                  Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeLabel(ringtoneType)),
                     Toast.LENGTH_LONG).show();
               }
               else
               {
                  TelephonyManager telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
                  // With no TelephonyManager, hasPhone is true. A device reporting PHONE_TYPE_NONE
                  // can still set a notification or alarm sound, but not a ringtone.
                  boolean hasPhone = !(telephony != null
                     && telephony.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE);
                  if (!hasPhone && ringtoneType == RingtoneManager.TYPE_RINGTONE)
                  {
                     Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                  }
                  else
                  {
                     Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                     ringtoneIntent.putExtra("teldedor.burmeseradio.SetRingtoneService.AUDIO_ITEM", audioItem);
                     ringtoneIntent.putExtra("teldedor.burmeseradio.SetRingtoneService.AUDIO_FOLDER", playlist.getId());
                     ringtoneIntent.putExtra("teldedor.burmeseradio.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                     startService(ringtoneIntent);
                  }
               }
            }
            else
            {
               Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
         }
         else
         {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
         }
      }
      else
      {
         Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeLabel(ringtoneType)),
            Toast.LENGTH_LONG).show();
      }
   }
   
   /**
    * Creates the PlaylistAdapter on the first call and afterwards swaps in the current playlist
    * and cache store. It then scrolls to the position stored by saveListState.
    */
   void refreshList(ListView listView)
   {
      if (listView != null)
      {
         if (getListAdapter() == null)
         {
            setListAdapter(new PlaylistAdapter(this, playlist, audioCacheService,
               R.layout.podcast_list_row_podcast5219));
         }
         else
         {
            PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
            if (adapter != null)
            {
               adapter.setPlaylist(playlist);
               // A null cache service does not replace a store that is already set.
               if (audioCacheService != null)
               {
                  adapter.setCacheStore(audioCacheService);
               }
            }
         }
         
         // Scroll back to the saved list position
         SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
         if (prefs != null)
         {
            // Values written by saveListState, defaulting to 0 when never saved. For example,
            // index 12 and top -30 put row 12 thirty pixels above the list top.
            int index = prefs.getInt("listIndex", 0);
            int top = prefs.getInt("listTop", 0);
            getListView().setSelectionFromTop(index, top);
         }
         
         if (pendingScrollRestore && playlist != null && audioService != null)
         {
            boolean isSame = playlist.isSamePlaylist(audioService.getPlaylist());
            // Because && binds tighter, this reads as isStopped() || (isPaused() && !isSame). A
            // stopped service therefore starts track 0 whatever playlist it holds.
            if (audioService.isStopped() || audioService.isPaused() && !isSame)
            {
               playTrack(0);
            }
            pendingScrollRestore = false;
         }
      }
   }
   
   /**
    * Applies the mode to the service and the playlist and stores it under REPEAT_MODE for the
    * repeat box cycle in onClick. It shows the message if one is given.
    */
   private void setRepeatMode(RepeatMode repeatMode, String message)
   {
      if (audioService != null)
      {
         audioService.setRepeatMode(repeatMode);
      }
      if (playlist != null)
      {
         playlist.setRepeatMode(repeatMode);
      }
      
      SharedPreferences prefs = getSharedPreferences("teldedor.burmeseradio.SoundBoardActivity", Context.MODE_PRIVATE);
      if (prefs != null)
      {
         SharedPreferences.Editor editor = prefs.edit();
         if (editor != null)
         {
            editor.putString("REPEAT_MODE", repeatMode.name());
            // commit writes synchronously, so the next click already reads the new mode.
            editor.commit();
         }
      }
      
      if (message != null && message.length() > 0)
      {
         // One Toast is reused, so a new message replaces the old text instead of queueing another
         // toast.
         if (statusToast == null)
         {
            statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
         }
         if (statusToast != null)
         {
            statusToast.setText(message);
            statusToast.show();
         }
      }
   }
   
   /**
    * Makes index current and sends PLAY with that index and, when known, the saved position.
    * Nothing is sent while the player service is unbound.
    */
   void playTrack(int index)
   {
      if (playlist != null)
      {
         playlist.setCurrentIndex(index);
      }
      // The item is read from the adapter at the same index, so list positions and playlist
      // indices must match.
      AudioItem audioItem = (AudioItem) getListAdapter().getItem(index);
      if (audioItem != null && audioService != null)
      {
         audioService.setPlaylist(playlist);
         audioService.refresh();
         audioService.setActive(true);
         Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
         intent.putExtra("teldedor.burmeseradio.extra.TRACK_INDEX", index);
         if (audioCacheService != null)
         {
            // Resume from the position saved by the cache service
            int position = audioCacheService.getProgress(audioItem.getUri());
            // A saved progress of 0 or more is sent as SEEK_TO. A negative value sends no seek
            // extra.
            if (position >= 0)
            {
               intent.putExtra("teldedor.burmeseradio.extra.SEEK_TO", position);
            }
         }
         startService(intent);
         // Clearing the field makes showTrackTitle look the view up again.
         trackTitleView = null;
         if (!audioBound)
         {
            audioBindRequested = true;
            // When no connection exists yet, the service is bound with the play intent itself.
            bindService(intent, playerConnection, BIND_AUTO_CREATE);
         }
      }
   }
   
   /**
    * Stores the first visible row and its top offset in this activity's preferences for
    * refreshList, along with the playlist's playback state and current index.
    */
   private void saveListState()
   {
      int firstVisiblePosition = getListView().getFirstVisiblePosition();
      View firstChild = getListView().getChildAt(0);
      // An empty list has no child, so the offset is 0.
      int top = firstChild == null ? 0 : firstChild.getTop();
      SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
      if (prefs != null)
      {
         SharedPreferences.Editor editor = prefs.edit();
         if (editor != null)
         {
            editor.putInt("listIndex", firstVisiblePosition);
            editor.putInt("listTop", top);
            if (playlist != null)
            {
               editor.putString("playerState", playlist.getPlaybackState().name());
               editor.putInt("currentTrack", playlist.getCurrentIndex());
            }
            editor.commit();
         }
      }
   }
   
   /**
    * Binds only once. Repeated calls while bound or while a bind is pending do nothing.
    */
   final void bindPlayerService()
   {
      if (!audioBound && !audioBindRequested)
      {
         audioBindRequested = true;
         Intent intent = new Intent("teldedor.burmeseradio.audio.action.START", null, this, AudioService.class);
         intent.putExtra("teldedor.burmeseradio.extra.PLAYER_TYPE", 2);
         bindService(intent, playerConnection, BIND_AUTO_CREATE);
      }
   }
   
   /**
    * Asks the manager to rebuild the playlist from the resource arrays. An empty playlist with the
    * same id goes through the manager's static current playlist, and the array ids and file name
    * go as extras. The result returns as PLAYLIST_EXPANDED or ERROR, and the spinner runs until
    * then.
    */
   final void expandPlaylist()
   {
      Intent expandIntent = new Intent("teldedor.burmeseradio.Podcast5219.PlaylistManager.action.EXPAND", null,
         getApplicationContext(), Podcast5219_PlaylistManager.class);
      
      Playlist tempPlaylist = new PlaylistBuilder(this)
         .setId(REMOTE_PLAYLIST_FILE)
         .setMode(PlaylistMode.MANUAL)
         .setShuffleMode(getShuffleMode())
         .setRepeatMode(RepeatMode.OFF)
         .setDetailActivity("teldedor.burmeseradio.Podcast5219_Episode")
         .build();
      if (tempPlaylist != null)
      {
         Podcast5219_PlaylistManager.setCurrentPlaylist(tempPlaylist);
         expandIntent.putExtra("teldedor.burmeseradio.PlaylistManager.extra.FILES_RES_ID",
            R.array.Podcast5219_track_files);
         expandIntent.putExtra("teldedor.burmeseradio.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Podcast5219_track_titles);
         expandIntent.putExtra("teldedor.burmeseradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Podcast5219_track_descriptions);
         expandIntent.putExtra("teldedor.burmeseradio.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Podcast5219_track_types);
         expandIntent.putExtra("teldedor.burmeseradio.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
         // The manager is told to save the playlist after expanding it.
         expandIntent.putExtra("teldedor.burmeseradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
         startService(expandIntent);
         showRefreshProgress();
      }
      else
      {
         // With no playlist built, the existing list is redrawn instead.
         Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
         refreshList(getListView());
      }
   }
   
   /**
    * Returns the shuffle mode used for this activity's playlist.
    * @return The {@link ShuffleMode} for this activity.
    */
   final ShuffleMode getShuffleMode()
   {
      ShuffleMode result = ShuffleMode.SEQUENTIAL;
      if (result == null)
      {
         if (playlist != null)
         {
            result = playlist.getShuffleMode();
         }
         else if (audioService != null)
         {
            result = audioService.getShuffleMode();
         }
         else
         {
            result = ShuffleMode.SEQUENTIAL;
         }
      }
      return result;
   }
   
   /**
    * Gives the label used in the ringtone toasts. Any type other than the three RingtoneManager
    * constants throws IllegalArgumentException.
    */
   private String getTypeLabel(int ringtoneType)
   {
      String sound;
      switch (ringtoneType)
      {
      case RingtoneManager.TYPE_RINGTONE:
         sound = getString(R.string.ringtone);
         break;
      case RingtoneManager.TYPE_NOTIFICATION:
         sound = getString(R.string.notification_sound);
         break;
      case RingtoneManager.TYPE_ALARM:
         sound = getString(R.string.alarm_sound);
         break;
      default:
         throw new IllegalArgumentException("Invalid type: " + ringtoneType);
      }
      return sound;
   }
   
   /**
    * Asks the manager to load the saved file, passing the max age. The answer comes back as
    * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
    */
   private void loadPlaylist(long maxAgeMillis)
   {
      Intent loadIntent = new Intent("teldedor.burmeseradio.Podcast5219.PlaylistManager.action.LOAD", null, this,
         Podcast5219_PlaylistManager.class);
      loadIntent.putExtra("teldedor.burmeseradio.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
      loadIntent.putExtra("teldedor.burmeseradio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
      startService(loadIntent);
   }
   
   /**
    * True when the player is bound and the service holds this same playlist. The player receiver
    * and the prev and next buttons use it to decide whether to act through the service.
    */
   final boolean isPlayingThisPlaylist()
   {
      return audioService != null && playlist != null
         && playlist.isSamePlaylist(audioService.getPlaylist());
   }

   /**
    * Clears the loading state at once and posts the display step to the handler, so the dialog
    * work runs on the main thread.
    */
   void postTrackInfo(AudioItem audioItem, StreamMetadata streamMeta)
   {
      infoLoader = null;
      trackInfoItem = null;
      
      if (handler != null)
      {
         handler.post(new PostTrackInfoRunnable(this, audioItem, streamMeta));
      }
   }
   
   /**
    * Fills the dialog fields from the item and the optional stream metadata. Artist, album and
    * year are always set empty, so those rows are hidden.
    */
   void setTrackInfo(AudioItem audioItem, StreamMetadata metadata)
   {
      // Empty metadata is recognised by identity with StreamMetadata.empty().
      if (metadata != null && metadata != StreamMetadata.empty())
      {
         String newline = System.getProperty("line.separator");
         if (metadata.getSongTitle().length() > 0)
         {
            // For example, item title "Radio" and song "Song" give "Radio", a blank line, then
            // "Song".
            trackInfoTitle = audioItem.getTitle() + newline + newline + metadata.getSongTitle();
         }
         else
         {
            trackInfoTitle = audioItem.getTitle();
         }
         // Five lines of stream status. The first is online or offline, online when the status is
         // non-zero. Then come current and unique listeners, peak listeners, max listeners and
         // bitrate.
         trackInfoShoutcast = new StringBuilder()
            .append(metadata.getStatus() != 0 ? getString(R.string.metadata_status_online)
               : getString(R.string.metadata_status_offline)).append(newline)
            .append(getString(R.string.metadata_current_listeners,
               Integer.valueOf(metadata.getCurrentListeners()), Integer.valueOf(metadata.getUniqueListeners())))
            .append(newline)
            .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(metadata.getPeakListeners())))
            .append(newline)
            .append(getString(R.string.metadata_max_listeners, Integer.valueOf(metadata.getMaxListeners())))
            .append(newline)
            .append(getString(R.string.metadata_bitrate, Integer.valueOf(metadata.getBitrate())))
            .toString();
      }
      else
      {
         trackInfoTitle = audioItem.getTitle();
         trackInfoShoutcast = "";
      }
      trackInfoArtist = "";
      trackInfoAlbum = "";
      trackInfoYear = "";
      trackInfoDescription = audioItem.getDescription();
   }
   
   /**
    * Copies the service's current track and playback state into a fresh playlist and gives it to
    * the service. A service that holds a different playlist is left untouched.
    */
   void syncServicePlaylist(Playlist newPlaylist)
   {
      if (audioService != null && newPlaylist != null)
      {
         Playlist servicePlaylist = audioService.getPlaylist();
         if (servicePlaylist != null)
         {
            Playlist.sync();
            // An identical playlist needs no index search; only the playback state is copied.
            if (!servicePlaylist.isIdentical(playlist))
            {
               if (!servicePlaylist.isSamePlaylist(newPlaylist))
               {
                  return;
               }
               // Find the track the service is playing in the new playlist
               int trackIndex = servicePlaylist.getCurrentIndex();
               // If the service's index is -1 or no longer points at its current item, that item
               // is looked up in the new playlist. The lookup tries indexOf first and then the
               // URI, and gives -1 when both fail.
               if (trackIndex == -1
                  || !AudioItem.isSameItem(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem()))
               {
                  AudioItem currentTrack = audioService.getCurrentItem();
                  if (currentTrack != null)
                  {
                     trackIndex = newPlaylist.indexOf(currentTrack);
                     if (trackIndex == -1)
                     {
                        trackIndex = newPlaylist.indexOfUri(currentTrack.getUri());
                     }
                  }
                  else
                  {
                     trackIndex = -1;
                  }
               }
               // An index that is not valid in the new playlist leaves its current index as it
               // was.
               if (newPlaylist.isValidIndex(trackIndex))
               {
                  newPlaylist.setCurrentIndex(trackIndex);
               }
            }
            newPlaylist.setPlaybackState(audioService.getState());
         }
         // A service that held no playlist simply receives the new one.
         audioService.setPlaylist(newPlaylist);
         audioService.refresh();
      }
   }
   
   /**
    * True only when the cache service is connected, the URI is non-empty and a file exists at the
    * path the cache service gives for it.
    */
   boolean isDownloaded(String uri)
   {
      return audioCacheService != null && uri != null && uri.length() > 0
         && new File(audioCacheService.getFilePath(uri)).exists();
   }
   
   /**
    * The playlist goes through the manager's static current playlist and the file name through the
    * SAVE intent. A PLAYLIST_SAVED broadcast answers it.
    */
   final void savePlaylist()
   {
      Intent saveIntent = new Intent("teldedor.burmeseradio.Podcast5219.PlaylistManager.action.SAVE", null,
         this, Podcast5219_PlaylistManager.class);
      saveIntent.putExtra("teldedor.burmeseradio.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
      Podcast5219_PlaylistManager.setCurrentPlaylist(playlist);
      startService(saveIntent);
   }
   
   /**
    * While the service is active, the text is listening_to with the now-playing text, followed by
    * the current item's URI. The now-playing part is skipped when it is empty or equals the
    * no_track string. Otherwise the playlist's current item is described, and the podcast title is
    * the last fallback.
    */
   private Intent buildShareIntent()
   {
      String text = "";
      if (audioService != null && audioService.isActive())
      {
         String noTrack = audioService.getNowPlayingText();
         if (noTrack != null && noTrack.length() > 0
            && !noTrack.equals(getString(R.string.no_track)))
         {
            text = getString(R.string.listening_to, noTrack);
         }

         AudioItem audioItem = audioService.getCurrentItem();
         if (audioItem != null)
         {
            if (text.length() > 0)
            {
               text += " ";
            }
            text += audioItem.getUri();
         }
      }
      else if (playlist != null && playlist.getCurrentIndex() != -1)
      {
         text = buildNowPlayingText(playlist.getCurrentItem());
      }
      if (text.length() == 0)
      {
         text = getString(R.string.listening_to, ActionBarHelper.getPodcastTitle(this, themeId));
      }
      Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
      shareIntent.setType("text/plain");
      shareIntent.putExtra(Intent.EXTRA_TEXT, text);
      return shareIntent;
   }
   
   void showTrackTitle(String noTrack)
   {
      // Stored so onSaveInstanceState keeps it across recreation.
      statusText = noTrack;
      if (trackTitleView == null)
      {
         trackTitleView = (TextView)findViewById(R.id.track_title);
      }
      if (trackTitleView != null)
      {
         trackTitleView.setText(noTrack);
      }
   }

   /**
    * Without the menu item, the request is only recorded in refreshPending, and
    * onCreateOptionsMenu starts the spinner later.
    */
   private void showRefreshProgress()
   {
      if (refreshItem != null)
      {
         refreshItem.setActionView(R.layout.actionbar_indeterminate_progress);
         refreshPending = false;
      }
      else
      {
         refreshPending = true;
      }
   }

   final void hideRefreshProgress()
   {
      if (refreshItem != null)
      {
         refreshItem.setActionView(null);
      }
      
      // Clearing the flag stops a later menu creation from starting a spinner.
      refreshPending = false;
   }
   
   /**
    * Returns false for a null URI, so such an item never starts a metadata fetch.
    */
   boolean isNewHtml(String uri)
   {
      return uri != null && !uri.equals(lastBadHtml);
   }
}
