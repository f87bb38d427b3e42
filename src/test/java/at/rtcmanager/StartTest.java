/*
 * Starts MainActivity under Robolectric and checks the screens around it: the phone and tablet
 * layouts of the tab pager, the options menu, the requests made at start when location or
 * Bluetooth is off or missing, the settings screen and its server switch, the help page in the
 * current language, and the upgrade text on each screen with and without the unlocker package. The
 * shared base's start() and connect() set up activity and controller. Each test then drives them
 * and tears them down with pause, stop and destroy before starting again. The PREFERENCES keys are
 * matched against the settings screen, and the layout switch is expected only on tablets.
 */
package at.rtcmanager;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.location.LocationManager;
import android.os.Environment;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.support.v4.view.PagerTabStrip;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.internal.view.menu.MenuBuilder;
import com.google.android.gms.ads.AdView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class StartTest extends AppTestSupport {

	/**
	 * Every preference key the settings screen should hold. pref_key_switch_layout is expected
	 * only under the sw600dp qualifier.
	 */
	private static final String[] PREFERENCES = { "pref_key_switch_layout", "pref_key_autostart_btserver",
			"pref_key_autovisible", "pref_key_add_timestamp", "pref_key_timestamp_option", "pref_key_add_newline",
			"pref_key_newline_option", "pref_key_clear_text", "pref_key_mode_sentTime", "pref_key_autosend_time",
			"pref_key_change_name", "pref_key_add_date", "pref_key_add_time" };

	/** The titles that the pager's tab strip shows: the one before, the current one, the one after. */
	private static List<String> titles(ViewPager pager) {
		// The strip is the pager's first child, and its first three children are the title views
		// for the previous, current and next pages. The cast fails if that first child isn't a
		// PagerTabStrip.
		ViewGroup strip = (PagerTabStrip) pager.getChildAt(0);
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < 3; i++)
			titles.add(((TextView) strip.getChildAt(i)).getText().toString());
		return titles;
	}

	/**
	 * Sends a down event and then an up event at target's centre through view, so view's own touch
	 * handling decides what gets hit. The coordinates come from target's left and top, which are
	 * relative to its parent, here view.
	 */
	private static void tap(View view, View target) {
		float x = target.getLeft() + target.getWidth() / 2f, y = target.getTop() + target.getHeight() / 2f;
		for (int action : new int[] { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP })
			view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
	}

	@Test
	public void startShowsTabsMenuAndAsksForWhatIsMissing() {
		LocationManager location = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		// GPS is switched off so that start-up shows the location alert.
		shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		start();
		assertEquals(string(R.string.manager), activity.getTitle().toString());
		ViewPager pager = view(R.id.pager);
		assertEquals(3, pager.getAdapter().getCount());
		// On a phone the pager opens on its first page, so the previous title is empty. Tapping
		// the next title moves the pager to page 1.
		assertEquals(Arrays.asList("", "DEVICES", "MESSAGES"), titles(pager));
		ViewGroup strip = (ViewGroup) pager.getChildAt(0);
		tap(strip, strip.getChildAt(2));
		waitUntil(() -> pager.getCurrentItem() == 1);
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());

		Menu menu = new MenuBuilder(activity);
		activity.onCreateOptionsMenu(menu);
		// Item 0 of the menu is a Bluetooth status entry, titled here for the disconnected state.
		assertEquals("Bluetooth Disconnected", menu.findItem(0).getTitle().toString());
		for (int id : new int[] { R.id.menu_search, R.id.menu_shareHistory, R.id.menu_saveExternal, R.id.menu_server,
				R.id.menu_settings, R.id.menu_help })
			assertNotNull(menu.findItem(id));

		// the trial's licence file, the permissions and the location alert
		assertTrue(new File(Environment.getExternalStorageDirectory(), ".RTCManager/.lic.txt").length() > 0);
		// At this point the latest dialog is expected to be the location alert.
		assertEquals(string(R.string.location_unavailable),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		controller.pause().stop().destroy();

		// Bluetooth off: the enable request
		shadowOf(adapter).setEnabled(false);
		start();
		boolean asked = false;
		// Every started intent is drained, because other activities may be started before the
		// Bluetooth enable request.
		for (Intent i; (i = shadowOf(activity).getNextStartedActivity()) != null;)
			asked |= BluetoothAdapter.ACTION_REQUEST_ENABLE.equals(i.getAction());
		assertTrue(asked);
		controller.pause().stop().destroy();

		// no Bluetooth: toast and finish
		ShadowBluetoothAdapter.setIsBluetoothSupported(false);
		// Only create() is run: with Bluetooth unsupported, the activity shows a toast and
		// finishes during creation.
		MainActivity noBluetooth = Robolectric.buildActivity(MainActivity.class).create().get();
		assertEquals(string(R.string.BTNA), ShadowToast.getTextOfLatestToast());
		assertTrue(noBluetooth.isFinishing());
	}

	@Test
	@Config(qualifiers = "sw600dp-w1024dp-h768dp")
	public void tabletShowsTheDevicesBesideTwoTabs() {
		start();
		// Under this qualifier the screen is fixed to landscape. The pager keeps only the messages
		// and RTC pages, and the devices list moves into the side panel.
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
		ViewPager pager = view(R.id.pager);
		assertEquals(2, pager.getAdapter().getCount());
		assertEquals(Arrays.asList("", "MESSAGES", "RTC"), titles(pager));
		assertEquals(View.VISIBLE, view(R.id.firstDividerMain).getVisibility());
		ViewGroup panel = view(R.id.linearLayoutMainSettings);
		assertNotNull(panel.findViewById(R.id.listViewDevices));
		assertEquals(View.VISIBLE, panel.findViewById(R.id.textViewAdSettings).getVisibility());
		assertEquals(View.GONE, view(R.id.textViewAdMain).getVisibility());

		// recreated, it shows the panel once, and a search fills the panel's list
		shadowOf(adapter).setBondedDevices(Collections.singleton(device("00:11:22:33:44:55", "Clock", true)));
		// After a recreate with one bonded device, the panel must hold exactly one child, not a
		// second copy. Its search button lists that device.
		activity = controller.recreate().get();
		panel = view(R.id.linearLayoutMainSettings);
		assertEquals(1, panel.getChildCount());
		panel.findViewById(R.id.button_search).performClick();
		assertEquals(1, ((ListView) panel.findViewById(R.id.listViewDevices)).getAdapter().getCount());
		controller.pause().stop().destroy();

		// Turning pref_key_switch_layout off brings back the phone layout: three pages and
		// portrait orientation.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("pref_key_switch_layout", false).commit();
		start();
		assertEquals(3, ((ViewPager) view(R.id.pager)).getAdapter().getCount());
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
	}

	/**
	 * Opens settings through the menu, builds SettingsMenuActivity from the started intent and
	 * returns the PreferenceFragment placed in android.R.id.content.
	 */
	private PreferenceFragment openSettings() {
		shadowOf(activity).clickMenuItem(R.id.menu_settings);
		Intent intent = shadowOf(activity).getNextStartedActivity();
		Activity settings = Robolectric.buildActivity(SettingsMenuActivity.class, intent).setup().get();
		return (PreferenceFragment) settings.getFragmentManager().findFragmentById(android.R.id.content);
	}

	@Test
	public void settingsHoldEveryPreferenceAndTheServerSwitchWorks() {
		start();
		PreferenceFragment prefs = openSettings();
		for (String key : PREFERENCES)
			if (!key.equals("pref_key_switch_layout"))
				assertNotNull(key, prefs.findPreference(key));
		// On a phone the layout preference is absent.
		assertNull(prefs.findPreference(SettingsMenuActivity.KEY_PREF_LAYOUT));
		assertNotEquals(prefs.findPreference("pref_key_add_newline").getTitle(),
				prefs.findPreference("pref_key_newline_option").getTitle());

		Preference server = prefs.findPreference(SettingsMenuActivity.KEY_PREF_AUTOSTART_BTSERVER);
		// onClick is called by reflection to act as a tap. The first tap puts the service in state
		// 1 and stores true for pref_key_autostart_btserver. After a connection, another tap
		// leaves the service in state 3.
		ReflectionHelpers.callInstanceMethod(server, "onClick");
		assertEquals(1, MainActivity.btservice.getState());
		assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("pref_key_autostart_btserver", false));
		connect(device("00:11:22:33:44:55", "Clock", true));
		ReflectionHelpers.callInstanceMethod(server, "onClick");
		assertEquals(3, MainActivity.btservice.getState());
	}

	@Test
	@Config(qualifiers = "sw600dp")
	public void tabletSettingsKeepTheLayoutCategory() {
		start();
		PreferenceFragment prefs = openSettings();
		for (String key : PREFERENCES)
			assertNotNull(key, prefs.findPreference(key));
	}

	/**
	 * Opens help through the menu and returns the URL that its WebView last loaded.
	 */
	private String helpPage() {
		shadowOf(activity).clickMenuItem(R.id.menu_help);
		Intent intent = shadowOf(activity).getNextStartedActivity();
		HelpActivity help = Robolectric.buildActivity(HelpActivity.class, intent).setup().get();
		return shadowOf((WebView) help.findViewById(R.id.webView1)).getLastLoadedUrl();
	}

	@Test
	public void helpShowsTheFaqInTheLanguage() throws Exception {
		start();
		Locale locale = Locale.getDefault();
		// The default locale is restored in finally, so later tests don't run in German.
		try {
			assertEquals("file:///android_asset/help/FAQ.htm", helpPage());
			Locale.setDefault(Locale.GERMAN);
			assertEquals("file:///android_asset/help/FAQ-de.htm", helpPage());
		} finally {
			Locale.setDefault(locale);
		}
		// Both help pages exist as non-empty assets.
		assertTrue(app.getAssets().open("help/FAQ-de.htm").available() > 0);
		assertTrue(app.getAssets().open("help/FAQ.htm").available() > 0);
	}

	/**
	 * Depth-first search of the view tree. Returns the first AdView found, or null if there is
	 * none.
	 */
	private static AdView adView(View view) {
		if (view instanceof AdView)
			return (AdView) view;
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				AdView found = adView(((ViewGroup) view).getChildAt(i));
				if (found != null)
					return found;
			}
		return null;
	}

	/** Each screen with its upgrade text. */
	private void assertAds(boolean shown) {
		// Five screens are built, and each is matched to its upgrade text id by its position in
		// texts. When shown is true, the text must be visible and an AdView must exist but be
		// GONE. Otherwise the text is GONE and no AdView exists.
		start();
		Activity[] screens = { activity, Robolectric.buildActivity(HelpActivity.class).setup().get(),
				Robolectric.buildActivity(FileTransmissionActivity.class).setup().get(),
				Robolectric.buildActivity(FileEditActivity.class).setup().get(),
				Robolectric.buildActivity(WorkspaceChooserActivity.class).setup().get() };
		int[] texts = { R.id.textViewAdMain, R.id.textViewAdHelp, R.id.textViewAdFileTransmission,
				R.id.textViewAdFileEdit, R.id.textViewAdWorkspaceChooser };
		for (int i = 0; i < screens.length; i++) {
			View root = screens[i].getWindow().getDecorView();
			assertEquals(screens[i].toString(), shown ? View.VISIBLE : View.GONE,
					root.findViewById(texts[i]).getVisibility());
			AdView ad = adView(root);
			assertEquals(shown, ad != null);
			if (shown)
				assertEquals(View.GONE, ad.getVisibility());
		}
	}

	@Test
	public void withoutTheUnlockerEveryScreenShowsTheUpgradeText() {
		assertAds(true);
		// Tapping the upgrade text starts a market intent for the unlocker's store page.
		view(R.id.textViewAdMain).performClick();
		Intent market = shadowOf(activity).getNextStartedActivity();
		assertEquals("market://details?id=at.rtcmanager.unlocker", market.getDataString());
	}

	@Test
	public void withTheUnlockerNoScreenShowsAds() {
		// The app and the unlocker package are installed with one shared signature. With that,
		// every screen hides the upgrade text and has no AdView.
		Signature signature = new Signature("cafe");
		for (String name : new String[] { app.getPackageName(), "at.rtcmanager.unlocker" }) {
			PackageInfo info = new PackageInfo();
			info.packageName = name;
			info.signatures = new Signature[] { signature };
			shadowOf(app.getPackageManager()).installPackage(info);
		}
		assertAds(false);
	}
}
