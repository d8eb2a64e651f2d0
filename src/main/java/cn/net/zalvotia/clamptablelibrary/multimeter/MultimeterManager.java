/*
 * Drives one GATT connection to the multimeter: connect opens it, the callback discovers services
 * and caches the write and notify characteristics of the ffb0 service, then writes the
 * configuration descriptor to turn indications on. Each indication is parsed by
 * MultimeterConfig.getData into a map queued in mapList. While the static isStarted flag is set, a
 * self-rescheduling runnable on mHandler hands the newest queued map to the callbacks every 60000
 * / sampling-rate milliseconds. setGattCallbacks must be called before connect, since GATT events
 * go straight to mCallbacks.
 */
package cn.net.zalvotia.clamptablelibrary.multimeter;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;

import cn.net.zalvotia.clamptablelibrary.bleprofile.BleManager;
import cn.net.zalvotia.clamptablelibrary.utils.L;
import cn.net.zalvotia.clamptablelibrary.utils.MultimeterConfig;
import cn.net.zalvotia.clamptablelibrary.utils.ParseData;
import cn.net.zalvotia.clamptablelibrary.utils.SPUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class MultimeterManager implements BleManager<MultimeterManagerCallbacks> {
    private final String TAG = "MultimeterManager";
    /**
     * One minute in milliseconds; the delivery interval is this divided by the stored sampling
     * rate.
     */
    private static final long DURATION = 60*1000;
    private static final String ERROR_CONNECTION_STATE_CHANGE = "Error on connection state change";
    private static final String ERROR_DISCOVERY_SERVICE = "Error on discovering services";
    private static final String ERROR_WRITE_DESCRIPTOR = "Error on writing descriptor";

    public final static String SERVICE_UUID_STR = "0000ffb0-0000-1000-8000-00805f9b34fb";
    private static final UUID ZALVOTIA_SERVICE_UUID = UUID.fromString(SERVICE_UUID_STR);
    private static final UUID ZALVOTIA_NOTIFY_CHARACTERISTIC_UUID = UUID.fromString("0000ffb2-0000-1000-8000-00805f9b34fb");
    private static final UUID ZALVOTIA_WRITE_CHARACTERISTIC_UUID = UUID.fromString("0000ffb1-0000-1000-8000-00805f9b34fb");
    /**
     * The standard Client Characteristic Configuration descriptor, written to switch indications
     * on.
     */
    private static final UUID DESCR_TWO = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /**
     * Filled lazily by getMultimeterManager; MultimeterService builds its own instance with new,
     * so the two share only static state such as isStarted.
     */
    private static MultimeterManager managerInstance = null;

    private BluetoothGatt mBluetoothGatt;

    private BluetoothGattCharacteristic mZalvotiaWCharacteristic;
    private BluetoothGattCharacteristic mZalvotiaNCharacteristic;
    private MultimeterManagerCallbacks mCallbacks;

    private Context mContext;

    /**
     * Current delivery interval; preDuration remembers the interval the runnable was last
     * scheduled for, so a changed sampling rate can be detected.
     */
    private long duration = DURATION;
    private long preDuration = duration;

    /**
     * Parsed maps not yet delivered; guarded by its own lock because GATT callbacks append while
     * the handler's thread reads and clears.
     */
    private List<Map<String,List<String>>> mapList = new ArrayList<>();
    /**
     * Bound to the Looper of the thread that constructs the manager; getDataRunnable runs there.
     */
    private Handler mHandler = new Handler();
    /**
     * True while getDataRunnable is scheduled, so repeated notifications at an unchanged rate
     * don't post duplicates.
     */
    private boolean isPosted = false;

    //是否开始测量的标志
    private static boolean isStarted = false;

    /**
     * 获取控制管理类单例
     */
    public static synchronized MultimeterManager getMultimeterManager() {
        if (managerInstance == null) {
            managerInstance = new MultimeterManager();
        }
        return managerInstance;
    }

    /**
     * 设置标志
     * @param started
     */
    public void setStarted(boolean started){
        // Writes the static field, so the flag is shared by every instance, including the one
        // MultimeterService creates.
        isStarted = started;
        L.e(TAG, "isStarted = "+isStarted);
        L.e(TAG, "this.isStarted = "+this.isStarted);
    }

    /**
     * 得到标志
     */
    public static boolean isStarted() {
        return isStarted;
    }

    @Override
    public void setGattCallbacks(MultimeterManagerCallbacks callbacks) {
        mCallbacks = callbacks;
    }

    @Override
    public void connect(Context context, BluetoothDevice device) {
        L.i(TAG, "MultimeterManager.connect");
        // autoConnect false requests a direct connection attempt; mContext is kept because
        // onCharacteristicChanged reads the sampling rate through it.
        mBluetoothGatt = device.connectGatt(context, false, mGattCallback);
        mContext = context;
    }

    @Override
    public void disconnect() {
        L.d(TAG, "disconnect方法被调用");
        if (mBluetoothGatt != null) {
            mBluetoothGatt.disconnect();
        }
    }

    /**
     * BluetoothGattCallback回调
     */
    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                if (newState == BluetoothProfile.STATE_CONNECTED) {
                    // Discovery results arrive in onServicesDiscovered, which caches the
                    // characteristics and enables indications.
                    mBluetoothGatt.discoverServices();
                    mCallbacks.onDeviceConnected();
                } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    L.d(TAG, "Device disconnected");
                    mCallbacks.onDeviceDisconnected();
                }
            } else {
                L.d(TAG, "onConnectionStateChange fail");
                // Any non-success status, whatever the new state, is reported as an error carrying
                // that status code.
                mCallbacks.onError(ERROR_CONNECTION_STATE_CHANGE, status);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                L.i(TAG, "onServicesDiscovered Success");
                L.i(TAG, "onServicesDiscovered status = " + status);

                List<BluetoothGattService> services = gatt.getServices();
                L.i(TAG, "onServicesDiscovered services = " + services.size());
                // An empty service list starts discovery again; the loop below then finds nothing
                // in this pass.
                if (services.size() == 0 || services == null) {
                    mBluetoothGatt.discoverServices();
                }
                for (BluetoothGattService service : services) {
                    L.i(TAG, "service = " + service.getUuid());
                    List<BluetoothGattCharacteristic> characteristics = service.getCharacteristics();
                    for (BluetoothGattCharacteristic characteristic : characteristics) {
                        L.i(TAG, "chara uuid = " + characteristic.getUuid());
                        List<BluetoothGattDescriptor> descriptors = characteristic.getDescriptors();
                        for (BluetoothGattDescriptor descriptor : descriptors) {
                            L.i(TAG, "descr uuid = " + descriptor.getUuid());
                        }
                    }
                    // Only the ffb0 service is used; every other service is just logged.
                    if (service.getUuid().equals(ZALVOTIA_SERVICE_UUID)) {
                        mCallbacks.onServicesDiscovered();
                        mZalvotiaWCharacteristic = service.getCharacteristic(ZALVOTIA_WRITE_CHARACTERISTIC_UUID);
                        mZalvotiaNCharacteristic = service.getCharacteristic(ZALVOTIA_NOTIFY_CHARACTERISTIC_UUID);
                    }
                }

                // Indications are switched on only once the write characteristic has been found.
                if (hasZalvotiaUUID()) {
                    enableZalvotiaIndication();
                }
            } else {
                L.i(TAG, "onServicesDiscoveredy异常");
                mCallbacks.onError(ERROR_DISCOVERY_SERVICE, status);
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                if (characteristic.getUuid().equals(ZALVOTIA_WRITE_CHARACTERISTIC_UUID)) {
                    byte[] b = characteristic.getValue();
                    for (int i = 0; i < b.length; i++) {
                        L.i(TAG, "ZALVOTIA_WRITE_CHARACTERISTIC_UUID b[" + i + "] = " + ParseData.binaryToHex(b[i]));
                    }
                }
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            byte[] b = characteristic.getValue();

            // getData may return null, in which case nothing is queued but the scheduling below
            // still runs.
            Map<String, List<String>> map = MultimeterConfig.getData(b);
            if(map!=null){
                synchronized (mapList) {
                    mapList.add(map);
                }
            }

            if(isStarted){
                // The rate is read from preferences on every notification, default 60. Example:
                // rate 60 gives 60000 / 60 = 1000 ms; changing it to 30 gives 2000 ms, which
                // differs from preDuration, so the pending runnable is removed, posted at once and
                // then repeats every 2000 ms. A stored 0 throws ArithmeticException on the
                // division.
                int samplingRate = (int) SPUtils.get(mContext,"SAMPLING_RATE",60);
                duration = DURATION / samplingRate;
                if(preDuration==duration) {
                    if(!isPosted) {
                        mHandler.post(getDataRunnable);
                        isPosted = true;
                    }
                }else{
                    isPosted = false;
                    preDuration = duration;
                    mHandler.removeCallbacks(getDataRunnable);
                    mHandler.post(getDataRunnable);
                    isPosted = true;
                }
            }else{
                // Stopping cancels the schedule, but maps keep queueing; the first run after a
                // restart delivers only the newest of them.
                isPosted = false;
                mHandler.removeCallbacks(getDataRunnable);
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                L.i(TAG, "onDescriptorWrite");
                // The device now sends indications, which arrive in onCharacteristicChanged.
                mCallbacks.onIndicationSuccess();
            } else {
                L.e(TAG, "Error on writing descriptor (" + status + ")");
                mCallbacks.onError(ERROR_WRITE_DESCRIPTOR, status);
            }
        }
    };

    /**
     * Delivers the last queued map, drops the older ones, then reschedules itself with the current
     * duration; it repeats until onCharacteristicChanged removes it.
     */
    private Runnable getDataRunnable = new Runnable() {
        @Override
        public void run() {
            synchronized (mapList) {
                if(mapList.size()>0) {
                    mCallbacks.onGetData(mapList.get(mapList.size()-1));
                    mapList.clear();
                }
            }
            mHandler.postDelayed(this, duration);
        }
    };

    /**
     * 打开Aicare Indication
     */
    private void enableZalvotiaIndication() {
        L.i(TAG, "enableZalvotiaIndication");
        // Enabling locally only routes changes to the callback; the descriptor write tells the
        // device to send indications, and its result arrives in onDescriptorWrite.
        mBluetoothGatt.setCharacteristicNotification(mZalvotiaNCharacteristic, true);
        BluetoothGattDescriptor descriptor = mZalvotiaNCharacteristic.getDescriptor(DESCR_TWO);
        descriptor.setValue(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
        mBluetoothGatt.writeDescriptor(descriptor);
        L.i(TAG, "enableZalvotiaIndication sync.......................");
    }

    /**
     * 关闭BluetoothGatt
     */
    @Override
    public void closeBluetoothGatt() {
        // Nulling the characteristics makes hasZalvotiaUUID false, so writeValue does nothing
        // until a new connection rediscovers them.
        if (mBluetoothGatt != null) {
            mBluetoothGatt.close();
            mBluetoothGatt = null;
            mZalvotiaWCharacteristic = null;
            mZalvotiaNCharacteristic = null;
        }
    }

    /**
     * 是否有Aicare的UUID
     */
    public boolean hasZalvotiaUUID() {
        return mZalvotiaWCharacteristic != null;
    }

    /**
     * 写数据
     *
     * @param b
     */
    private void writeValue(byte[] b) {
        if (hasZalvotiaUUID()) {
            mZalvotiaWCharacteristic.setValue(b);
            // The device sends no response to a write of this type.
            mZalvotiaWCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
            mBluetoothGatt.writeCharacteristic(mZalvotiaWCharacteristic);
        }
    }
}
