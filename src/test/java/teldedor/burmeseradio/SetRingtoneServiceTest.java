/*
 * Starts SetRingtoneService as the list screens do, with an AudioItem, a folder name and a
 * RingtoneManager type, runs it through ServiceHost and takes the action of the last broadcast as
 * the outcome. setUp marks external storage mounted and writes four known bytes where
 * AudioCacheMap.createPath puts the episode's download, so the service finds a finished file. The
 * success test then follows the default URI into the content resolver to check bytes and
 * MediaStore columns; the refusal tests check that no default was set.
 */
package teldedor.burmeseradio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.database.Cursor;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.List;

/**
 * SetRingtoneService started as the list screens start it, answering with its broadcasts.
 */
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
	private static final String EPISODE = "http://podcast9926.example/episode1.mp3";
	private final Application app = RuntimeEnvironment.getApplication();
	private ServiceHost host;

	/**
	 * The content only has to come back byte for byte from the stored sound.
	 */
	private final byte[] audio = { 1, 2, 3, 4 };

	@Before
	public void setUp() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// A new host per test; startService intents reach their service only when run() is called.
		host = new ServiceHost();
		// the episode's finished download, where AudioCacheService stores it
		File download = new File(new AudioCacheMap().createPath(EPISODE));
		download.getParentFile().mkdirs();
		Files.write(download.toPath(), audio);
	}

	/**
	 * Reads only the last broadcast's action, so earlier broadcasts from the run don't count; with
	 * none sent, get(-1) throws.
	 */
	private String setRingtone(TrackType type, int ringtoneType) {
		Intent intent = new Intent(app, SetRingtoneService.class);
		// Title "Episode 1", the other text fields empty and the number 0; the track type is the
		// case under test.
		intent.putExtra(SetRingtoneService.AUDIO_ITEM, new AudioItem(type, EPISODE, "Episode 1", "", "", "", "", 0, ""));
		intent.putExtra(SetRingtoneService.AUDIO_FOLDER, "Podcast9926");
		intent.putExtra(SetRingtoneService.RINGTONE_TYPE, ringtoneType);
		// Under Robolectric startService only records the intent; host.run hands it to
		// onStartCommand and runs any tasks it queues.
		app.startService(intent);
		host.run();
		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		return sent.get(sent.size() - 1).getAction();
	}

	@Test
	public void downloadedFileBecomesTheNotificationSound() throws Exception {
		assertEquals(SetRingtoneService.RINGTONE_SET, setRingtone(TrackType.REMOTE_FILE, RingtoneManager.TYPE_NOTIFICATION));

		Uri sound = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION);
		try (InputStream in = app.getContentResolver().openInputStream(sound)) {
			assertArrayEquals(audio, in.readAllBytes());
		}
		try (Cursor row = app.getContentResolver().query(sound, null, null, null, null)) {
			assertTrue(row.moveToFirst());
			// The display name is the URI's last segment, and the notification type puts the file
			// under "Notifications/" with IS_NOTIFICATION 1.
			assertEquals("episode1.mp3", row.getString(row.getColumnIndexOrThrow(MediaStore.MediaColumns.DISPLAY_NAME)));
			assertEquals("Notifications/", row.getString(row.getColumnIndexOrThrow(MediaStore.MediaColumns.RELATIVE_PATH)));
			assertEquals(1, row.getInt(row.getColumnIndexOrThrow(MediaStore.Audio.Media.IS_NOTIFICATION)));
		}
		// Only the requested type is set; the alarm default stays unset.
		assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
	}

	@Test
	public void liveStreamIsRefused() {
		assertEquals(SetRingtoneService.ERROR, setRingtone(TrackType.LIVE_STREAM, RingtoneManager.TYPE_RINGTONE));
		assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
	}

	@Test
	public void unmountedStorageIsRefused() {
		// Unmounted before the service starts, so its storage check sees it.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);

		assertEquals(SetRingtoneService.ERROR, setRingtone(TrackType.REMOTE_FILE, RingtoneManager.TYPE_ALARM));
		assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
	}
}
