package at.rtcmanager;

import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

/**
 * The Class BluetoothDeviceInfoFragment. This dialog shows the name and the MAC address of the
 * connected device.
 */
public class BluetoothDeviceInfoFragment extends DialogFragment {

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.support.v4.app.DialogFragment#onCreateDialog(android.os.Bundle)
	 */
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// A connection accepted by the server has its own device; otherwise it is the device
		// picked from the list.
		BluetoothDevice device = MainActivity.btservice.getAcceptedDevice();
		if (device == null)
			device = SettingsFragment.getActualBluetoothDevice();

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.device_info).setMessage(
				getString(R.string.device_name) + device.getName() + "\n" + getString(R.string.device_address)
						+ device.getAddress());
		// The only button closes the dialog.
		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.dismiss();
			}
		});
		return builder.create();
	}
}
