package at.rtcmanager;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Set;

/**
 * The Class SettingsFragment displays a List with the Bluetooth devices
 */
public class SettingsFragment extends Fragment {

	/**
	 * The fragment argument representing the section number for a fragment.
	 */
	public static final String ARG_SECTION_NUMBER = "section_number";

	/**
	 * Intent request codes.
	 */
	private static int REQUEST_ENABLE_BT = 1;

	/**
	 * Log tag.
	 */
	private static final String TAG = "SettingsFragment";

	/**
	 * The button for searching Bluetooth devices
	 */
	private Button button_searchdevices;

	/**
	 * Used for the information about how to pair new devices
	 */
	private TextView devicelist_startup;

	/**
	 * The progress bar.
	 */
	private ProgressBar pgb;

	/**
	 * The view.
	 */
	private View settingsview;

	/**
	 * The address of the Bluetooth device
	 */
	private static String address;

	/**
	 * The adapter for the device list.
	 */
	public static ArrayAdapter<String> arrayAdapter;

	/**
	 * The BluetoothDevices in an ArrayList
	 */
	public static ArrayList<BluetoothDevice> arrayListBluetoothDevices;

	/**
	 * The connected bluetooth device.
	 */
	private static BluetoothDevice connected_device;

	/**
	 * The list view for the Bluetooth devices.
	 */
	public static ListView listViewDevices;

	/**
	 * The BluetoothAdapter.
	 */
	private static BluetoothAdapter mBluetoothAdapter;

	/**
	 * The Ad View
	 */
	private AdView adView;

	/**
	 * The TextView with the text to unlock ads.
	 */
	private TextView textViewAds;

	/**
	 * The boolean whether the first add is received or not.
	 */
	private boolean firstAdReceived = false;

	/**
	 * The listener for clicks on a device in the list.
	 */
	private AdapterView.OnItemClickListener mDeviceClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// When click on a device

			int btservicestate = MainActivity.btservice.getState();
			if (!mBluetoothAdapter.isEnabled()) {
				Toast.makeText(settingsview.getContext(), "Aktivate Bluetooth and connect again",
						Toast.LENGTH_SHORT).show();

				Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
				startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
			} else {
				if (MainActivity.btservice.getState() != BluetoothService.STATE_CONNECTING) {

					// Discovery is stopped and the label reset before connecting, so the next
					// press of the search button starts a new search.
					mBluetoothAdapter.cancelDiscovery();
					pgb.setVisibility(View.GONE);
					button_searchdevices.setText(R.string.search_devices);
					// Cut the MAC address from TextView
					String info = ((TextView) view).getText().toString();
					// The row text built by the search button ends with "MAC: " and the address,
					// so the last 17 characters are the address in colon form. For example,
					// "00:11:22:33:44:55" is six pairs plus five colons, 17 characters. Rows must
					// keep the address at the very end, and a row shorter than 17 characters makes
					// substring throw.
					address = info.substring(info.length() - 17);

					connected_device = mBluetoothAdapter.getRemoteDevice(address);
					// btservicestate was read before stop() below, so both checks use the state
					// from before the click. When connected, the device is only handed to MainActivity
					// for reconnecting and connect is not called here. In any other state the
					// service is stopped first and then connects.
					if (btservicestate == BluetoothService.STATE_CONNECTED) {
						// If there is already a connection
						MainActivity.setReconnectBluetoothDevice(connected_device);
					}
					MainActivity.btservice.stop();

					if (btservicestate != BluetoothService.STATE_CONNECTED) {
						MainActivity.btservice.connect(connected_device, mBluetoothAdapter);
						Toast.makeText(settingsview.getContext(),
								getResources().getString(R.string.connecting), Toast.LENGTH_SHORT).show();
					}
				} else {
					Toast.makeText(settingsview.getContext(), getResources().getString(R.string.wait),
							Toast.LENGTH_SHORT).show();
				}
			}
		}

	};

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.support.v4.app.Fragment#onCreateView(android.view.LayoutInflater,
	 * android.view.ViewGroup, android.os.Bundle)
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		settingsview = inflater.inflate(R.layout.activity_settings, container, false);
		listViewDevices = (ListView) settingsview.findViewById(R.id.listViewDevices);

		registerForContextMenu(listViewDevices);
		Typeface roboto = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Roboto-Light.ttf");

		// Preferences
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
		boolean sharedPrefLayoutOrientation = prefs.getBoolean(SettingsMenuActivity.KEY_PREF_LAYOUT_ORIENTATION,
				true);
		// Check if tablet
		boolean tabletSize = getResources().getBoolean(R.bool.isTablet);

		// Ads show only without the pro app, on tablets, and while the layout orientation
		// preference is true, which is the default when unset.
		if (!MainActivity.isProAppInstalled(getActivity()) && tabletSize && sharedPrefLayoutOrientation) {
			textViewAds = (TextView) settingsview.findViewById(R.id.textViewAdSettings);
			textViewAds.setTypeface(roboto);
			textViewAds.setVisibility(View.VISIBLE);
			textViewAds.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setData(Uri.parse("market://details?id=at.rtcmanager.unlocker"));
					startActivity(intent);

				}
			});

			// Create the adView programmatically.
			adView = new AdView(getActivity());
			adView.setAdUnitId("ca-app-pub-0000000000000000/0000000000"); // App ID
			adView.setAdSize(AdSize.BANNER);
			// The banner stays hidden and the unlock text stays visible until an ad loads.
			// Inserting at index 0 puts the banner above the other children.
			adView.setVisibility(View.GONE);

			LinearLayout layout = (LinearLayout) settingsview.findViewById(R.id.linearLayoutSettingsFragment);
			layout.addView(adView, 0);
			adView.setAdListener(new AdListener() {
				@Override
				public void onAdFailedToLoad(int errorCode) {

					// Once any ad has loaded, later failures leave the last ad on screen instead
					// of switching back to the text.
					if (!firstAdReceived) {
						textViewAds.setVisibility(View.VISIBLE);
						adView.setVisibility(View.GONE);

					}
				}

				@Override
				public void onAdLoaded() {
					firstAdReceived = true;
					textViewAds.setVisibility(View.GONE);
					adView.setVisibility(View.VISIBLE);
				}

			});

			if (MainActivity.LOG_INFO)
				Log.i(TAG, "Load Ad");
			// Initiate a generic request to load it with an ad
			adView.loadAd(new AdRequest.Builder().build());
		}
		pgb = (ProgressBar) settingsview.findViewById(R.id.progressBar1);

		listViewDevices.setOnItemClickListener(mDeviceClickListener);

		arrayListBluetoothDevices = new ArrayList<BluetoothDevice>();
		arrayAdapter = new ArrayAdapter<String>(settingsview.getContext(), android.R.layout.simple_list_item_1);
		listViewDevices.setAdapter(arrayAdapter);

		button_searchdevices = (Button) settingsview.findViewById(R.id.button_search);
		// Text in list view when app starts
		devicelist_startup = (TextView) settingsview.findViewById(R.id.textViewListViewStartup);
		devicelist_startup.setTypeface(roboto);
		button_searchdevices.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				// Bluetooth is off
				if (!mBluetoothAdapter.isEnabled()) {
					Toast.makeText(settingsview.getContext(),
							getResources().getString(R.string.activate_bt), Toast.LENGTH_SHORT).show();
					// Ask the user to activate Bluetooth

					Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
					startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
				} else {
					devicelist_startup.setVisibility(View.GONE);
					// The button label doubles as the search state. A label equal to
					// search_devices starts a search, and any other label stops one. Every path
					// that ends discovery must reset the label, as the item click and the stop
					// branch do.
					if (MainActivity.btservice.getState() != BluetoothService.STATE_CONNECTING) {
						// Start pairing process
						if (button_searchdevices.getText().toString()
								.equals(getResources().getString(R.string.search_devices))) {
							Toast.makeText(settingsview.getContext(),
									getResources().getString(R.string.searching), Toast.LENGTH_SHORT).show();
							// Show progress Bar
							pgb.setVisibility(View.VISIBLE);
							// Empty the device list
							arrayAdapter.clear();
							// Both lists are cleared and then filled in the same loop, so a
							// device's index in arrayListBluetoothDevices equals its row in
							// arrayAdapter. onContextItemSelected depends on that.
							arrayListBluetoothDevices.clear();

							// Get all paired Bluetooth devices
							Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();
							// If paired devices, put them into the list
							if (pairedDevices.size() > 0) {
								for (BluetoothDevice device : pairedDevices) {
									// Put every device name into the ListView
									arrayAdapter.add(getResources().getString(R.string.device)
											+ device.getName() + "\n"
											+ getResources().getString(R.string.state_pairedonly) + "\n"
											+ "MAC: " + device.getAddress());
									arrayListBluetoothDevices.add(device);
								}
							}
							// Cancelling first makes startDiscovery begin a fresh scan instead of
							// joining one that is already running.
							if (mBluetoothAdapter.isDiscovering()) {
								// Bluetooth is already in discovery mode,
								// cancel it to restart it again
								mBluetoothAdapter.cancelDiscovery();
							}
							mBluetoothAdapter.startDiscovery();
							button_searchdevices.setText(R.string.stop_search);
						} else {
							Toast.makeText(settingsview.getContext(),
									getResources().getString(R.string.search_stopped), Toast.LENGTH_SHORT)
									.show();

							if (mBluetoothAdapter != null) {
								mBluetoothAdapter.cancelDiscovery();
							}
							button_searchdevices.setText(R.string.search_devices);
						}
					} else {
						Toast.makeText(settingsview.getContext(), getResources().getString(R.string.wait),
								Toast.LENGTH_SHORT).show();
					}
				}
			}
		});
		// Disconnect Button
		Button disconnectbtt = (Button) settingsview.findViewById(R.id.buttonDisconnect);
		disconnectbtt.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				// The file read task is cancelled before the service stops.
				if (MessageFragment.readFiletask != null)
					MessageFragment.readFiletask.cancel(true);
				MainActivity.btservice.stop();

			}
		});

		return settingsview;
	}

	/**
	 * Gets the actual bluetooth device.
	 * 
	 * @return the actual bluetooth device
	 */
	public static BluetoothDevice getActualBluetoothDevice() {
		// This is the device from the last accepted list click, or null before any click. It is
		// static, so it outlives this fragment's view.
		return connected_device;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.support.v4.app.Fragment#onPause()
	 */
	@Override
	public void onPause() {
		// The ad is paused before super.onPause, resumed after super.onResume, and destroyed
		// before super.onDestroy.
		if (adView != null)
			adView.pause();
		super.onPause();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.support.v4.app.Fragment#onResume()
	 */
	@Override
	public void onResume() {
		super.onResume();
		if (adView != null)
			adView.resume();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.support.v4.app.Fragment#onDestroy()
	 */
	@Override
	public void onDestroy() {
		if (adView != null)
			adView.destroy();
		super.onDestroy();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * android.support.v4.app.Fragment#onCreateContextMenu(android.view.ContextMenu, android.view.View,
	 * android.view.ContextMenu.ContextMenuInfo)
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		MenuInflater inflater = getActivity().getMenuInflater();
		inflater.inflate(R.menu.context_menu_devices, menu);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.support.v4.app.Fragment#onContextItemSelected(android.view.MenuItem)
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		if (item.getItemId() != R.id.delete_device)
			return super.onContextItemSelected(item);

		try {
			// info.id is used as an index into both lists. ArrayAdapter reports an item's position
			// as its id, so this holds only while arrayListBluetoothDevices and arrayAdapter keep
			// the same order.
			BluetoothDevice device = arrayListBluetoothDevices.get((int) info.id);
			// removeBond is not part of the public BluetoothDevice API, so it is looked up by
			// reflection. Any failure, including the method not being found, ends in the
			// unpair_fail toast.
			Method m = device.getClass().getMethod("removeBond", (Class[]) null);
			m.invoke(device, (Object[]) null);
			String bluetooth_info = arrayAdapter.getItem((int) info.id);
			arrayAdapter.remove(bluetooth_info);
			arrayListBluetoothDevices.remove((int) info.id);
		} catch (Exception e) {
			Toast.makeText(getActivity(), getResources().getString(R.string.unpair_fail), Toast.LENGTH_SHORT)
					.show();
		}
		return true;
	}

}
