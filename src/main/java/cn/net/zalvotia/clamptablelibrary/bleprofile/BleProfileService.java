/*
 * Base Android service that opens one Bluetooth LE connection through a manager supplied by the
 * subclass and reports its progress as broadcasts. onCreate builds the manager and registers this
 * service for its callbacks; onStartCommand reads the device address, broadcasts the connecting
 * state and starts the connection. The manager's callbacks update mConnected and the device fields
 * and send broadcasts carrying the STATE_ codes or error details. A disconnect or an error ends
 * with the service stopping itself. Bound clients use LocalBinder to read the connection fields
 * and to ask for a disconnect.
 */
package cn.net.zalvotia.clamptablelibrary.bleprofile;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

/**
 * Base service that connects to a Bluetooth LE device through a {@link BleManager}
 * and broadcasts connection state changes.
 */
public abstract class BleProfileService extends Service implements BleManagerCallbacks {
	private static final String TAG = "BleProfileService";

	public final static String EXTRA_DEVICE_ADDRESS = "zalvotia.net.cn.EXTRA_DEVICE_ADDRESS";
	public final static String EXTRA_DEVICE_NAME = "zalvotia.net.cn.EXTRA_DEVICE_NAME";

	public static final String BROADCAST_CONNECTION_STATE = "zalvotia.net.cn.BROADCAST_CONNECTION_STATE";
	public static final String BROADCAST_SERVICES_DISCOVERED = "zalvotia.net.cn.BROADCAST_SERVICES_DISCOVERED";
	public static final String BROADCAST_INDICATION_SUCCESS = "zalvotia.net.cn.BROADCAST_INDICATION_SUCCESS";
	public static final String BROADCAST_ERROR = "zalvotia.net.cn.BROADCAST_ERROR";
	public static final String EXTRA_CONNECTION_STATE = "zalvotia.net.cn.EXTRA_CONNECTION_STATE";
	public static final String EXTRA_SERVICE_PRIMARY = "zalvotia.net.cn.EXTRA_SERVICE_PRIMARY";
	public static final String EXTRA_ERROR_CODE = "zalvotia.net.cn.EXTRA_ERROR_CODE";
    public static final String EXTRA_ERROR_MESSAGE = "zalvotia.net.cn.EXTRA_ERROR_MESSAGE";
    
    
	/** STATE_LINK_LOSS = -1; */
	public static final int STATE_LINK_LOSS = -1;
	/** STATE_DISCONNECTED = 0; */
	public static final int STATE_DISCONNECTED = 0;
	/** STATE_CONNECTED = 1; */
	public static final int STATE_CONNECTED = 1;
	/** STATE_CONNECTING = 2; */
	public static final int STATE_CONNECTING = 2;
	/** STATE_DISCONNECTING = 3; */
	public static final int STATE_DISCONNECTING = 3;

	/**
	 * Created in onCreate and set to null in onDestroy, so it can only be used between those two
	 * calls.
	 */
	private BleManager<BleManagerCallbacks> mBleManager;
	private String mDeviceAddress;
	private String mDeviceName;
	/**
	 * Set by onDeviceConnected and cleared on disconnect, link loss and destroy;
	 * LocalBinder.disconnect uses it to choose its path.
	 */
	private boolean mConnected;

	public class LocalBinder extends Binder {
		/**
		 * disconnect
		 */
		public final void disconnect() {
			// With no live link there is nothing for the manager to close, so the disconnect path
			// runs at once: a DISCONNECTED broadcast and stopSelf.
			if (!mConnected) {
				onDeviceDisconnected();
			} else {
				final Intent intent = new Intent(BROADCAST_CONNECTION_STATE);
				intent.putExtra(EXTRA_CONNECTION_STATE, STATE_DISCONNECTING);
				sendBroadcast(intent);
				mBleManager.disconnect();
			}
		}

		/**
		 * mac
		 * 
		 * @return device address
		 */
		public String getDeviceAddress() {
			return mDeviceAddress;
		}

		/**
		 * name
		 * 
		 * @return device name
		 */
		public String getDeviceName() {
			return mDeviceName;
		}

		/**
		 * connection state
		 * 
		 * @return true if connected
		 */
		public boolean isConnected() {
			return mConnected;
		}
	}

	/**
	 * onBind returns what this gives, which is a new LocalBinder on each call.
	 */
	protected LocalBinder getBinder() {
		return new LocalBinder();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return getBinder();
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// Returning true asks Android to call onRebind when clients bind again later.
		return true;
	}

	/**
	 * 
	 * @return BleManager
	 */
	protected abstract BleManager initializeManager();

	@Override
	public void onCreate() {
		super.onCreate();
		mBleManager = initializeManager();
		// Registers this service for the manager's callbacks, which drive every state broadcast
		// below.
		mBleManager.setGattCallbacks(this);
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		Log.i("Quill", "service started!");
		// A start without an address cannot connect to anything, so it fails at once.
		if (intent == null || !intent.hasExtra(EXTRA_DEVICE_ADDRESS)) {
			throw new UnsupportedOperationException("No device address at EXTRA_DEVICE_ADDRESS key");
		}

		mDeviceAddress = intent.getStringExtra(EXTRA_DEVICE_ADDRESS);

		final Intent broadcast = new Intent(BROADCAST_CONNECTION_STATE);
		broadcast.putExtra(EXTRA_CONNECTION_STATE, STATE_CONNECTING);
		sendBroadcast(broadcast);

		final BluetoothManager manager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
		BluetoothAdapter adapter = manager.getAdapter();

		BluetoothDevice device = adapter.getRemoteDevice(mDeviceAddress);
		// getName can return null when the device name is not known, so the name extras may be
		// null.
		mDeviceName = device.getName();

		// Subclasses run their setup here, after the device is resolved and before the connection
		// starts.
		onServiceStarted();

		mBleManager.connect(this, device);
		// If the system kills the service, it restarts it with this same intent, so the address is
		// read again.
		return Service.START_REDELIVER_INTENT;
	}

	protected void onServiceStarted() {
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		mBleManager.closeBluetoothGatt();
		mBleManager = null;
		mDeviceAddress = null;
		mDeviceName = null;
		mConnected = false;
	}

	@Override
	public void onDeviceConnected() {
		mConnected = true;

		final Intent broadcast = new Intent(BROADCAST_CONNECTION_STATE);
		broadcast.putExtra(EXTRA_CONNECTION_STATE, STATE_CONNECTED);
		broadcast.putExtra(EXTRA_DEVICE_ADDRESS, mDeviceAddress);
		broadcast.putExtra(EXTRA_DEVICE_NAME, mDeviceName);
		sendBroadcast(broadcast);
	}

	@Override
	public void onDeviceDisconnected() {
		mConnected = false;
		mDeviceAddress = null;
		mDeviceName = null;

		final Intent broadcast = new Intent(BROADCAST_CONNECTION_STATE);
		broadcast.putExtra(EXTRA_CONNECTION_STATE, STATE_DISCONNECTED);
		sendBroadcast(broadcast);

		stopSelf();
	}

	@Override
	public void onLinklossOccur() {
		mConnected = false;
		final Intent broadcast = new Intent(BROADCAST_CONNECTION_STATE);
		broadcast.putExtra(EXTRA_CONNECTION_STATE, STATE_LINK_LOSS);
		sendBroadcast(broadcast);
	}

	@Override
	public void onServicesDiscovered() {
		final Intent broadcast = new Intent(BROADCAST_SERVICES_DISCOVERED);
		sendBroadcast(broadcast);
	}

	/**
	 * Reuses the services-discovered action with EXTRA_SERVICE_PRIMARY set to false;
	 * onServicesDiscovered sends no such extra, so receivers tell the two apart by whether the
	 * extra is present or by its default.
	 */
	@Override
	public void onDeviceNotSupported() {
		final Intent broadcast = new Intent(BROADCAST_SERVICES_DISCOVERED);
		broadcast.putExtra(EXTRA_SERVICE_PRIMARY, false);
		sendBroadcast(broadcast);
	}

	@Override
	public void onError(final String message, final int errorCode) {
		final Intent broadcast = new Intent(BROADCAST_ERROR);
		broadcast.putExtra(EXTRA_ERROR_MESSAGE, message);
		broadcast.putExtra(EXTRA_ERROR_CODE, errorCode);
		sendBroadcast(broadcast);
		// After the error is reported, the link is dropped and the service stops.
		mBleManager.disconnect();
		stopSelf();
	}

	@Override
	public void onIndicationSuccess() {
		final Intent broadcast = new Intent(BROADCAST_INDICATION_SUCCESS);
		sendBroadcast(broadcast);
	}

}
