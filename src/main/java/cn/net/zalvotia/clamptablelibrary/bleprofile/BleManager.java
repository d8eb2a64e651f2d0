package cn.net.zalvotia.clamptablelibrary.bleprofile;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

/**
 * Connects to one Bluetooth LE device and reports its events to the callbacks.
 */
public interface BleManager<E extends BleManagerCallbacks> {

    void setGattCallbacks(E callbacks);

    void connect(Context context, BluetoothDevice device);

    void disconnect();

    /**
     * 关闭BluetoothGatt
     */
    void closeBluetoothGatt();
}
