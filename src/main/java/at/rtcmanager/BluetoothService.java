package at.rtcmanager;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.UUID;

/**
 * The Bluetooth serial (SPP) connection: it listens for one incoming connection, connects to a
 * device, and reads and writes the connection, each on its own thread. Everything it has to tell
 * goes to the handler of MainActivity.
 */
public class BluetoothService {

	/** Log tag. */
	private static final String TAG = "BluetoothService";

	/** The service name of the server's SDP record. */
	private static final String NAME = "BluetoothSPPManager";

	/** The well-known UUID of the serial port profile. */
	private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

	/** The states: nothing, listening, connecting, connected. */
	public static final int STATE_NONE = 0;
	public static final int STATE_LISTEN = 1;
	public static final int STATE_CONNECTING = 2;
	public static final int STATE_CONNECTED = 3;

	private final Context mContext;
	private final Handler mHandler;
	private AcceptThread mAcceptThread;
	private ConnectThread mConnectThread;
	private ConnectedThread mConnectedThread;
	private int mState = STATE_NONE;

	public BluetoothService(Context context, Handler handler) {
		mContext = context.getApplicationContext();
		mHandler = handler;
	}

	public synchronized int getState() {
		return mState;
	}

	/**
	 * Gets the device of a connection that the server accepted.
	 * 
	 * @return the device, or null while no accepted connection is open
	 */
	public synchronized BluetoothDevice getAcceptedDevice() {
		return mConnectedThread != null ? mConnectedThread.mmAcceptedDevice : null;
	}

	/**
	 * Starts listening for one incoming connection, unless the server already listens. An open
	 * connection stays.
	 */
	public synchronized void start(BluetoothAdapter adapter) {
		if (mAcceptThread != null)
			return;
		try {
			mAcceptThread = new AcceptThread(adapter.listenUsingRfcommWithServiceRecord(NAME, SPP_UUID));
		} catch (IOException e) {
			if (MainActivity.LOG_ERROR)
				Log.e(TAG, "listen failed");
			return;
		}
		mAcceptThread.start();
		if (mState == STATE_NONE)
			mState = STATE_LISTEN;
	}

	/**
	 * Stops listening only; a connection or a connection attempt stays.
	 */
	public synchronized void stopAcceptServer() {
		if (mAcceptThread != null) {
			mAcceptThread.cancel();
			mAcceptThread = null;
		}
		if (mState == STATE_LISTEN)
			mState = STATE_NONE;
	}

	/**
	 * Connects to the device on its own thread. Discovery is cancelled first, since it slows the
	 * connection down.
	 */
	public synchronized void connect(BluetoothDevice device, BluetoothAdapter adapter) {
		adapter.cancelDiscovery();
		if (mConnectThread != null)
			mConnectThread.cancel();
		mConnectThread = new ConnectThread(device);
		mState = STATE_CONNECTING;
		mConnectThread.start();
	}

	/**
	 * Ends listening, connecting and the connection. A connection that closes here is told with
	 * the connection_closed toast.
	 */
	public synchronized void stop() {
		endConnectingAndListening();
		if (mConnectedThread != null) {
			if (mConnectedThread.close())
				sendToast(R.string.connection_closed);
			mConnectedThread = null;
		}
		mState = STATE_NONE;
	}

	/**
	 * Writes the bytes to the connection; without one nothing is written.
	 */
	public void write(byte[] bytes) {
		ConnectedThread connection;
		synchronized (this) {
			if (mState != STATE_CONNECTED)
				return;
			connection = mConnectedThread;
		}
		connection.write(bytes);
	}

	/**
	 * Starts the connection; listening and connecting end, since only one connection is kept.
	 * 
	 * @param acceptedDevice
	 *            the device if the server accepted the connection, else null
	 */
	private synchronized void connected(BluetoothSocket socket, BluetoothDevice device, BluetoothDevice acceptedDevice) {
		endConnectingAndListening();
		mConnectedThread = new ConnectedThread(socket, acceptedDevice);
		mState = STATE_CONNECTED;

		Message msg = mHandler.obtainMessage(MainActivity.MESSAGE_DEVICE_NAME);
		Bundle bundle = new Bundle();
		bundle.putString(MainActivity.DEVICE_NAME, device.getName());
		msg.setData(bundle);
		mHandler.sendMessage(msg);
		sendToast(R.string.con_established);

		mConnectedThread.start();
	}

	private void endConnectingAndListening() {
		if (mConnectThread != null) {
			mConnectThread.cancel();
			mConnectThread = null;
		}
		if (mAcceptThread != null) {
			mAcceptThread.cancel();
			mAcceptThread = null;
		}
	}

	private synchronized void connectionFailed(ConnectThread thread) {
		// A connection attempt that stop() or a newer connect() cancelled tells nothing.
		if (mConnectThread != thread)
			return;
		mConnectThread = null;
		mState = mAcceptThread != null ? STATE_LISTEN : STATE_NONE;
		sendToast(R.string.unableconnect);
	}

	private synchronized void connectionLost(ConnectedThread thread) {
		// Only the first close of a connection is told, whether the device or stop() closed it.
		if (!thread.close())
			return;
		if (mConnectedThread == thread) {
			mConnectedThread = null;
			mState = mAcceptThread != null ? STATE_LISTEN : STATE_NONE;
		}
		sendToast(R.string.connection_closed);
	}

	private void sendToast(int resId) {
		Message msg = mHandler.obtainMessage(MainActivity.TOAST);
		Bundle bundle = new Bundle();
		bundle.putString("toast", mContext.getResources().getString(resId));
		msg.setData(bundle);
		mHandler.sendMessage(msg);
	}

	private static void closeQuietly(java.io.Closeable closeable) {
		try {
			if (closeable != null)
				closeable.close();
		} catch (IOException e) {
			if (MainActivity.LOG_ERROR)
				Log.e(TAG, "close failed");
		}
	}

	/**
	 * Waits for one incoming connection. A caller that comes while a connection is open is
	 * refused, and the thread listens on.
	 */
	private class AcceptThread extends Thread {
		private final BluetoothServerSocket mmServerSocket;

		AcceptThread(BluetoothServerSocket serverSocket) {
			mmServerSocket = serverSocket;
		}

		public void run() {
			while (true) {
				BluetoothSocket socket;
				try {
					socket = mmServerSocket.accept();
				} catch (IOException e) {
					// cancel() closed the server socket
					return;
				}
				synchronized (BluetoothService.this) {
					if (mAcceptThread == this && mState != STATE_CONNECTED) {
						connected(socket, socket.getRemoteDevice(), socket.getRemoteDevice());
						return;
					}
					closeQuietly(socket);
					if (mAcceptThread != this)
						return;
				}
			}
		}

		void cancel() {
			closeQuietly(mmServerSocket);
			interrupt();
		}
	}

	/**
	 * Connects to a device over RFCOMM.
	 */
	private class ConnectThread extends Thread {
		private final BluetoothDevice mmDevice;
		private volatile BluetoothSocket mmSocket;
		private volatile boolean mmCancelled = false;

		ConnectThread(BluetoothDevice device) {
			mmDevice = device;
		}

		public void run() {
			try {
				mmSocket = mmDevice.createRfcommSocketToServiceRecord(SPP_UUID);
				if (mmCancelled)
					throw new IOException("cancelled");
				mmSocket.connect();
			} catch (IOException e) {
				closeQuietly(mmSocket);
				connectionFailed(this);
				return;
			}
			synchronized (BluetoothService.this) {
				if (mConnectThread != this) {
					closeQuietly(mmSocket);
					return;
				}
				mConnectThread = null;
				connected(mmSocket, mmDevice, null);
			}
		}

		void cancel() {
			mmCancelled = true;
			closeQuietly(mmSocket);
		}
	}

	/**
	 * Reads the open connection and hands each chunk read to the handler.
	 */
	private class ConnectedThread extends Thread {
		private final BluetoothSocket mmSocket;
		private final BluetoothDevice mmAcceptedDevice;
		private InputStream mmInStream;
		private OutputStream mmOutStream;
		private boolean mmClosed = false;

		ConnectedThread(BluetoothSocket socket, BluetoothDevice acceptedDevice) {
			mmSocket = socket;
			mmAcceptedDevice = acceptedDevice;
			try {
				mmInStream = socket.getInputStream();
				mmOutStream = socket.getOutputStream();
			} catch (IOException e) {
				if (MainActivity.LOG_ERROR)
					Log.e(TAG, "no streams");
			}
		}

		public void run() {
			byte[] buffer = new byte[1024];
			try {
				int bytes;
				while (mmInStream != null && (bytes = mmInStream.read(buffer)) >= 0) {
					mHandler.obtainMessage(MainActivity.MESSAGE, bytes, -1, Arrays.copyOf(buffer, bytes)).sendToTarget();
				}
			} catch (IOException e) {
				if (MainActivity.LOG_INFO)
					Log.i(TAG, "connection ended");
			}
			connectionLost(this);
		}

		void write(byte[] bytes) {
			if (mmOutStream == null)
				return;
			try {
				mmOutStream.write(bytes);
				mmOutStream.flush();
			} catch (IOException e) {
				if (MainActivity.LOG_ERROR)
					Log.e(TAG, "write failed");
			}
		}

		/**
		 * Closes the connection; the reader stops too.
		 * 
		 * @return true only for the first close
		 */
		synchronized boolean close() {
			if (mmClosed)
				return false;
			mmClosed = true;
			closeQuietly(mmSocket);
			interrupt();
			return true;
		}
	}
}
