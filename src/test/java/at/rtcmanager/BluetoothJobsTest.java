package at.rtcmanager;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import com.android.internal.view.menu.MenuBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;

@RunWith(RobolectricTestRunner.class)
public class BluetoothJobsTest extends AppTestSupport {

	private static final String PAIRED = "00:11:22:33:44:55";
	private static final String OTHER = "66:77:88:99:AA:BB";

	private String row(int position) {
		return SettingsFragment.arrayAdapter.getItem(position);
	}

	@Test
	public void searchListsPairedAndFoundDevices() {
		BluetoothDevice paired = device(PAIRED, "Clock", true);
		BluetoothDevice other = device(OTHER, "Sensor", false);
		shadowOf(adapter).setBondedDevices(Collections.singleton(paired));
		start();
		Button search = view(R.id.button_search);

		search.performClick();
		assertEquals("Device: Clock\npaired only\nMAC: " + PAIRED, row(0));
		assertTrue(adapter.isDiscovering());
		assertEquals(View.VISIBLE, view(R.id.progressBar1).getVisibility());
		assertEquals(string(R.string.stop_search), search.getText().toString());

		app.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, other));
		app.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, paired));
		app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
		waitUntil(() -> SettingsFragment.arrayAdapter.getCount() == 2);
		assertEquals("Device: Clock\npaired & available\nMAC: " + PAIRED, row(0));
		assertEquals("Device: Sensor\nfound\nMAC: " + OTHER, row(1));
		assertEquals(View.GONE, view(R.id.progressBar1).getVisibility());
		assertEquals(string(R.string.search_devices), search.getText().toString());

		// a second press stops a running search
		search.performClick();
		search.performClick();
		assertFalse(adapter.isDiscovering());
		assertEquals(string(R.string.search_devices), search.getText().toString());

		// Bluetooth off: toast and the enable request
		shadowOf(adapter).setEnabled(false);
		search.performClick();
		assertEquals(string(R.string.activate_bt), ShadowToast.getTextOfLatestToast());
		assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE,
				shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
	}

	@Test
	public void tapConnectsAndFailureOrBusyIsTold() throws Exception {
		BluetoothDevice clock = device(PAIRED, "Clock", true);
		start();
		BluetoothSocket socket = socket();

		// a device that can't be reached
		socket.close();
		shadowOf(adapter).setBondedDevices(Collections.singleton(clock));
		view(R.id.button_search).performClick();
		clickItem(SettingsFragment.listViewDevices, 0);
		waitUntil(() -> toastCount(R.string.unableconnect) == 1);
		assertEquals(MainActivity.Disconnected, MainActivity.BluetoothAdapterState);

		// while connecting, a tap is told to wait
		ShadowBluetoothDevice.reset();
		socket = socket();
		shadowOf(socket).blockConnect();
		clickItem(SettingsFragment.listViewDevices, 0);
		waitUntil(() -> MainActivity.btservice.getState() == 2);
		clickItem(SettingsFragment.listViewDevices, 0);
		assertEquals(string(R.string.wait), ShadowToast.getTextOfLatestToast());

		shadowOf(socket).unblockConnect();
		waitUntil(() -> MainActivity.BluetoothAdapterState == MainActivity.Connected);
		assertEquals(3, MainActivity.btservice.getState());
		assertEquals(1, toastCount(R.string.con_established));
		assertTrue(MainActivity.messageList.contains("Clock connected!"));
		Menu menu = new MenuBuilder(activity);
		activity.onCreateOptionsMenu(menu);
		assertEquals("Bluetooth Connected", menu.findItem(0).getTitle().toString());
	}

	@Test
	public void tapOnAnotherDeviceSwitchesTheConnection() throws Exception {
		BluetoothDevice clock = device(PAIRED, "Clock", true);
		BluetoothDevice sensor = device(OTHER, "Sensor", true);
		start();
		connect(clock);
		BluetoothSocket first = socket();

		shadowOf(adapter).setBondedDevices(new LinkedHashSet<BluetoothDevice>(Arrays.asList(clock, sensor)));
		view(R.id.button_search).performClick();
		int sensorRow = row(0).endsWith(OTHER) ? 0 : 1;
		ShadowBluetoothDevice.reset(); // the new connection gets a socket of its own
		clickItem(SettingsFragment.listViewDevices, sensorRow);
		waitUntil(() -> MainActivity.messageList.contains("Sensor connected!"));

		assertFalse(first.isConnected());
		assertEquals(1, toastCount(R.string.connection_closed));
		assertEquals(2, toastCount(R.string.con_established));
		assertEquals(3, MainActivity.btservice.getState());
		assertEquals(MainActivity.Connected, MainActivity.BluetoothAdapterState);
	}

	@Test
	public void disconnectClosesOnceAndRestartsTheServer() throws Exception {
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("pref_key_autostart_btserver", true)
				.commit();
		start();
		assertEquals(1, MainActivity.btservice.getState());
		connect(device(PAIRED, "Clock", true));

		view(R.id.buttonDisconnect).performClick();
		waitUntil(() -> MainActivity.BluetoothAdapterState == MainActivity.Disconnected);
		Thread.sleep(100);
		waitUntil(() -> true);
		assertEquals(1, toastCount(R.string.connection_closed));
		assertFalse(socket().isConnected());
		assertEquals(1, MainActivity.btservice.getState());
	}

	@Test
	public void deviceClosingTheConnectionIsToldOnce() throws Exception {
		start();
		connect(device(PAIRED, "Clock", true));

		shadowOf(socket()).getInputStreamFeeder().close();
		waitUntil(() -> MainActivity.BluetoothAdapterState == MainActivity.Disconnected);
		assertEquals(0, MainActivity.btservice.getState());
		MainActivity.btservice.stop();
		waitUntil(() -> true);
		assertEquals(1, toastCount(R.string.connection_closed));
	}

	@Test
	public void unpairRemovesTheRowOrTellsTheFailure() {
		BluetoothDevice clock = device(PAIRED, "Clock", true);
		BluetoothDevice sensor = device(OTHER, "Sensor", true);
		shadowOf(adapter).setBondedDevices(new LinkedHashSet<BluetoothDevice>(Arrays.asList(clock, sensor)));
		start();
		view(R.id.button_search).performClick();
		ListView list = SettingsFragment.listViewDevices;

		shadowOf(sensor).setShouldThrowSecurityExceptions(true);
		shadowOf(app).denyPermissions(android.Manifest.permission.BLUETOOTH_CONNECT);
		int sensorRow = row(0).endsWith(OTHER) ? 0 : 1;
		assertTrue(activity.onMenuItemSelected(Window.FEATURE_CONTEXT_MENU, contextItem(list, sensorRow)));
		assertEquals(string(R.string.unpair_fail), ShadowToast.getTextOfLatestToast());
		assertEquals(2, SettingsFragment.arrayAdapter.getCount());

		// each unpair then reaches its own row's device
		shadowOf(sensor).setShouldThrowSecurityExceptions(false);
		shadowOf(sensor).setCreatedBond(true);
		shadowOf(clock).setCreatedBond(true);
		BluetoothDevice first = sensorRow == 0 ? sensor : clock;
		BluetoothDevice second = sensorRow == 0 ? clock : sensor;
		assertTrue(activity.onMenuItemSelected(Window.FEATURE_CONTEXT_MENU, contextItem(list, 0)));
		assertEquals(1, SettingsFragment.arrayAdapter.getCount());
		assertTrue(row(0).endsWith(second.getAddress()));
		assertTrue(activity.onMenuItemSelected(Window.FEATURE_CONTEXT_MENU, contextItem(list, 0)));
		assertEquals(0, SettingsFragment.arrayAdapter.getCount());
		assertEquals(BluetoothDevice.BOND_NONE, first.getBondState());
		assertEquals(BluetoothDevice.BOND_NONE, second.getBondState());
	}

	private static RoboMenuItem contextItem(ListView list, int position) {
		final ContextMenu.ContextMenuInfo info = new AdapterView.AdapterContextMenuInfo(
				list.getAdapter().getView(position, null, list), position, position);
		RoboMenuItem item = new RoboMenuItem(R.id.delete_device) {
			@Override
			public ContextMenu.ContextMenuInfo getMenuInfo() {
				return info;
			}
		};
		return item;
	}

	@Test
	public void serverAcceptsAConnectionAndStopsWithBluetooth() throws Exception {
		BluetoothDevice remote = device(OTHER, "Sensor", false);
		start();
		shadowOf(activity).clickMenuItem(R.id.menu_server);
		assertEquals(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE,
				shadowOf(activity).getNextStartedActivity().getAction());
		assertEquals(1, MainActivity.btservice.getState());

		Object acceptThread = ReflectionHelpers.getField(MainActivity.btservice, "mAcceptThread");
		BluetoothServerSocket server = ReflectionHelpers.getField(acceptThread, "mmServerSocket");
		BluetoothSocket accepted = shadowOf(server).deviceConnected(remote);
		waitUntil(() -> MainActivity.BluetoothAdapterState == MainActivity.Connected);
		assertTrue(MainActivity.messageList.contains("Sensor connected!"));

		// device info shows the accepted device
		shadowOf(activity).clickMenuItem(0);
		waitUntil(() -> ShadowDialog.getLatestDialog() != null);
		String info = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
		assertTrue(info, info.contains("Sensor") && info.contains(OTHER));

		// a caller while connected is refused; when the device closes, the server still listens
		shadowOf(activity).clickMenuItem(R.id.menu_server);
		server = ReflectionHelpers.getField(ReflectionHelpers.getField(MainActivity.btservice, "mAcceptThread"),
				"mmServerSocket");
		BluetoothSocket refused = shadowOf(server).deviceConnected(device(PAIRED, "Clock", true));
		waitUntil(() -> "CLOSED".equals(ReflectionHelpers.<Object>getField(shadowOf(refused), "state").toString()));
		assertEquals(3, MainActivity.btservice.getState());
		shadowOf(accepted).getInputStreamFeeder().close();
		waitUntil(() -> MainActivity.BluetoothAdapterState == MainActivity.Disconnected);
		assertEquals(1, MainActivity.btservice.getState());
		shadowOf(server).deviceConnected(remote);
		waitUntil(() -> MainActivity.BluetoothAdapterState == MainActivity.Connected);

		// Bluetooth turning off stops the service
		app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE,
				BluetoothAdapter.STATE_OFF));
		waitUntil(() -> MainActivity.BluetoothAdapterState == MainActivity.Disconnected);
		assertEquals(0, MainActivity.btservice.getState());
	}

	@Test
	public void deviceInfoShowsTheListedDeviceOrTellsNoneIsConnected() {
		start();
		shadowOf(activity).clickMenuItem(0);
		assertEquals(string(R.string.no_device_connected), ShadowToast.getTextOfLatestToast());

		connect(device(PAIRED, "Clock", true));
		shadowOf(activity).clickMenuItem(0);
		waitUntil(() -> ShadowDialog.getLatestDialog() != null);
		String info = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
		assertTrue(info, info.contains("Clock") && info.contains(PAIRED));
	}

	@Test
	public void closeConnectionIntentCloses() {
		start();
		connect(device(PAIRED, "Clock", true));

		controller.newIntent(new Intent(app, MainActivity.class).putExtra(MainActivity.CLOSE_CONNECTION, true));
		controller.pause().resume();
		waitUntil(() -> MainActivity.BluetoothAdapterState == MainActivity.Disconnected);
		assertEquals(1, toastCount(R.string.connection_closed));

		// a later connection stays when the app comes back
		ShadowBluetoothDevice.reset();
		connect(device(PAIRED, "Clock", true));
		controller.pause().resume();
		assertEquals(3, MainActivity.btservice.getState());
	}
}
