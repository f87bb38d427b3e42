package at.rtcmanager;

import android.app.Activity;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.view.MenuItem;

/**
 * This activity represents the activity with the menu for the settings.
 */
@SuppressWarnings("deprecation")
public class SettingsMenuActivity extends Activity {

	/** The Constant KEY_PREF_SCREEN. */
	public static final String KEY_PREF_SCREEN = "pref_key_pref_screen";

	/** The Constant KEY_PREF_LAYOUT. */
	public static final String KEY_PREF_LAYOUT = "pref_key_settings_layout";

	/** The Constant KEY_PREF_LAYOUT_ORIENTATION. */
	public static final String KEY_PREF_LAYOUT_ORIENTATION = "pref_key_switch_layout";

	/** The key pref timestamp. */
	public static final String KEY_PREF_TIMESTAMP_OPTION = "pref_key_timestamp_option";

	/** The Constant KEY_PREF_NEWLINE_OPTION. */
	public static final String KEY_PREF_NEWLINE_OPTION = "pref_key_newline_option";

	/** The Constant KEY_PREF_MODE_SENTTIME. */
	public static final String KEY_PREF_MODE_SENTTIME = "pref_key_mode_sentTime";

	/** The Constant KEY_PREF_AUTOSTART_BTSERVER. */
	public static final String KEY_PREF_AUTOSTART_BTSERVER = "pref_key_autostart_btserver";

	/** The Constant KEY_PREF_CLEAR_TEXT. */
	public static final String KEY_PREF_CLEAR_TEXT = "pref_key_clear_text";

	/** The Constant KEY_PREF_CLEAR_HISTORY. */
	public static final String KEY_PREF_CLEAR_HISTORY = "pref_key_clear_history";
	/** The Constant KEY_PREF_CHANGE_FILENAME. */
	public static final String KEY_PREF_CHANGE_FILENAME = "pref_key_change_name";

	/** The Constant KEY_PREF_AUTOVISIBLE. */
	public static final String KEY_PREF_AUTOVISIBLE = "pref_key_autovisible";

	/** The Constant KEY_PREF_AUTOSEND_TIME. */
	public static final String KEY_PREF_AUTOSEND_TIME = "pref_key_autosend_time";

	/** The Constant KEY_PREF_ADD_TIMESTAMP. */
	public static final String KEY_PREF_ADD_TIMESTAMP = "pref_key_add_timestamp";

	/** The Constant KEY_PREF_ADD_NEWLINE. */
	public static final String KEY_PREF_ADD_NEWLINE = "pref_key_add_newline";

	/** The Constant KEY_PREF_ADD_TIME. */
	public static final String KEY_PREF_ADD_TIME = "pref_key_add_time";

	/** The Constant KEY_PREF_ADD_DATE. */
	public static final String KEY_PREF_ADD_DATE = "pref_key_add_date";

	/** The Constant KEY_PREF_MESSAGE_SETTINGS. */
	public static final String KEY_PREF_MESSAGE_SETTINGS = "pref_key_message_settings";

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getActionBar().setDisplayHomeAsUpEnabled(true);
		// Replacing android.R.id.content lets the preference fragment fill the window without a
		// layout of its own.
		getFragmentManager().beginTransaction().replace(android.R.id.content, new SettingsMenuFragment()).commit();
	}

	/**
	 * Handle up navigation.
	 * 
	 * @param item
	 *            The MenuItem
	 * @return True if successful
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The up arrow only finishes this activity. It does not start a parent.
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	/** A fragment for the SettingsMenuActivity. */
	public static class SettingsMenuFragment extends PreferenceFragment {

		/*
		 * (non-Javadoc)
		 * 
		 * @see android.app.Fragment#onCreate(android.os.Bundle)
		 */
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			// Get preferences from XML
			addPreferencesFromResource(R.xml.app_prefs);
			// Check if it is a tablet
			boolean isTablet = getResources().getBoolean(R.bool.isTablet);
			// On phones the layout category is removed, so the orientation switch cannot be
			// changed there. SettingsFragment then falls back to its default of true.
			if (!isTablet) {

				// If phone, then remove some Settings
				PreferenceScreen prefScreen = ((PreferenceScreen) findPreference(SettingsMenuActivity.KEY_PREF_SCREEN));
				prefScreen.removePreference(findPreference(SettingsMenuActivity.KEY_PREF_LAYOUT));
			}
			// Add Listener to BT Server Switch
			Preference myPref = findPreference(SettingsMenuActivity.KEY_PREF_AUTOSTART_BTSERVER);
			myPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

				@Override
				public boolean onPreferenceChange(Preference preference, Object newValue) {

					// Start the server with the new value
					boolean preferenceBoolean = Boolean.valueOf(newValue.toString());
					// If BT server should be started
					if (preferenceBoolean)
						MainActivity.btservice.start(MainActivity.mBluetoothAdapter);
					if (!preferenceBoolean)
						MainActivity.btservice.stopAcceptServer();
					// Returning true lets the new switch value be saved. With false the change
					// would be rejected.
					return true;
				}
			});
		}
	}
}
