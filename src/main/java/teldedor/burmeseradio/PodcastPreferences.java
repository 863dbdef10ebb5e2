package teldedor.burmeseradio;

import android.content.Context;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.actionbarsherlock.app.SherlockPreferenceActivity;

/**
 * The preferences screen every screen opens from its menu. It holds the play mode: whether "Play"
 * streams a remote episode or downloads it first.
 */
public class PodcastPreferences extends SherlockPreferenceActivity {
	static final String PLAY_MODE = "play_mode";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.podcast_preferences);
	}

	/** The stored play mode; STREAM when none or an unknown one is stored. */
	static PlayMode getPlayMode(Context c) {
		String value = PreferenceManager.getDefaultSharedPreferences(c).getString(PLAY_MODE, PlayMode.STREAM.name());
		try {
			return PlayMode.valueOf(value);
		} catch (IllegalArgumentException e) {
			return PlayMode.STREAM;
		}
	}
}
