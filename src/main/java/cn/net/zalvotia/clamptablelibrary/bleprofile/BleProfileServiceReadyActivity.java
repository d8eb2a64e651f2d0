/*
 * Base activity that registers one broadcast receiver for connection, error, data and
 * adapter-state broadcasts, binds to MultimeterService, and runs a legacy LE scan that connects to
 * the first matching advertiser. Scan results flow into startConnectService, which starts the
 * service with the device address and binds to it. The service then reports back through
 * broadcasts, which the receiver turns into the overridable callbacks. The binder is kept in
 * mService and cleared on service disconnect, stop, device disconnect or error. onInitialize must
 * have run before scanning, since startScan and isBLEEnabled depend on the adapter it fetches.
 */
package cn.net.zalvotia.clamptablelibrary.bleprofile;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.IBinder;
import android.os.ParcelUuid;
import android.support.v4.app.FragmentActivity;

import cn.net.zalvotia.clamptablelibrary.multimeter.MultimeterManager;
import cn.net.zalvotia.clamptablelibrary.multimeter.MultimeterService;
import cn.net.zalvotia.clamptablelibrary.scandecoder.ScanRecord;
import cn.net.zalvotia.clamptablelibrary.utils.L;
import cn.net.zalvotia.clamptablelibrary.utils.ParseData;

import java.util.List;

/**
 * 主页面继承方类
 * 用于处理扫描,连接,断开,广播接收器等
 */
public abstract class BleProfileServiceReadyActivity<E extends BleProfileService.LocalBinder>extends FragmentActivity {
    private static final String  TAG = BleProfileServiceReadyActivity.class.getSimpleName();
    /**
     * Request code for the enable-Bluetooth dialog started by showBLEDialog; the dialog's result
     * returns to onActivityResult with this code.
     */
    protected static final int REQUEST_ENABLE_BT = 2;
    /**
     * Binder of the bound MultimeterService, null whenever not bound; isDeviceConnected and
     * onResume test it.
     */
    private E mService;
    /**
     * Keeps startScan from starting a second scan with the same callback, and lets stopScan skip
     * when no scan runs.
     */
    private boolean mIsScanning = false;
    private BluetoothManager bluetoothManager = null;
    private BluetoothAdapter adapter = null;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Fetches the adapter first; the receiver registered next on the application context stays
        // live while the activity is stopped and is removed only in onDestroy.
        onInitialize();

        // 注册广播
        getApplication().registerReceiver(mCommonBroadcastReceiver, makeIntentFilter());
    }

    @Override
    protected void onStart() {
        super.onStart();
        // 绑定服务
        final Intent service = new Intent(this, MultimeterService.class);
        // Flags 0 omit BIND_AUTO_CREATE, so this bind never creates the service; the connection
        // completes only once the service has been started, for example by startConnectService,
        // and then onServiceConnected fires.
        bindService(service, mServiceConnection, 0);
    }

    @Override
    protected void onStop() {
        super.onStop();
        try {
            // unbindService throws IllegalArgumentException when this connection is no longer
            // registered, for example after onDeviceDisconnected already unbound it; the catch
            // lets a repeated unbind pass silently.
            unbindService(mServiceConnection);
            mService = null;
            onServiceUnbinded();
        } catch (final IllegalArgumentException e) {
            // do nothing
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreate; without it the application context would keep
        // delivering to this activity's receiver after destruction.
        getApplication().unregisterReceiver(mCommonBroadcastReceiver);
    }

    /**
     * BroadcastReceiver
     */
    private BroadcastReceiver mCommonBroadcastReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();

            // State codes in the extra: 1 connected, 0 disconnected, -1 link loss; a missing extra
            // reads as 0 and is therefore handled as a disconnect.
            if ("zalvotia.net.cn.BROADCAST_CONNECTION_STATE".equals(action)) {
                final int state = intent.getIntExtra("zalvotia.net.cn.EXTRA_CONNECTION_STATE", 0);

                switch (state) {
                    case 1: {
                        // 已经连接
                        onDeviceConnected();
                        break;
                    }
                    case 0: {
                        // 已经断开
                        onDeviceDisconnected();
                        break;
                    }
                    case -1: {
                        // 连接Loss
                        onLinklossOccur();
                        break;
                    }

                    default:
                        break;
                }
            } else if ("zalvotia.net.cn.BROADCAST_SERVICES_DISCOVERED".equals(action)) {
                // 发现服务是会接收到这个广播
                onServicesDiscovered();
            } else if ("zalvotia.net.cn.BROADCAST_ERROR".equals(action)) {
                // 出现错误时会接收到这个广播
                final String message = intent.getStringExtra("zalvotia.net.cn.EXTRA_ERROR_MESSAGE");
                final int errorCode = intent.getIntExtra("zalvotia.net.cn.EXTRA_ERROR_CODE", 0);

                onError(message, errorCode);
            } else if ("zalvotia.net.cn.BROADCAST_INDICATION_SUCCESS".equals(action)) {
                // 指示启用成功
                onIndicationSuccess();
            } else if (MultimeterService.BROADCAST_DATAS.equals(action)) {
                // 收到测量数据
                final String sub = intent.getStringExtra(MultimeterService.EXTRA_DATA);
                // EXTRA_DATA holds a map key and EXTRA_TYPE its list, as
                // MultimeterService.onGetData puts them, one broadcast per map entry; the list is
                // logged without a null check, so a broadcast lacking EXTRA_TYPE throws here.
                List<String> unit = intent.getStringArrayListExtra(MultimeterService.EXTRA_TYPE);
                L.e(TAG, sub);
                L.e(TAG, unit.toString());
                onGetData(sub, unit);
            } else if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                // 当蓝牙状态发生变化
                L.e(TAG, "ACTION_STATE_CHANGED");
                // The default -1 matches none of the four adapter states, so a broadcast without
                // the extra is ignored.
                final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
                switch (state) {
                    case BluetoothAdapter.STATE_OFF: {
                        bluetoothStateOff();
                        break;
                    }
                    case BluetoothAdapter.STATE_ON: {
                        bluetoothStateOn();
                        break;
                    }
                    case BluetoothAdapter.STATE_TURNING_OFF: {
                        bluetoothTurningOff();
                        break;
                    }
                    case BluetoothAdapter.STATE_TURNING_ON: {
                        bluetoothTurningOn();
                        break;
                    }
                    default:
                        break;
                }
            }
        }
    };

    /**
     * 创建IntentFilter
     */
    private static IntentFilter makeIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("zalvotia.net.cn.BROADCAST_CONNECTION_STATE");
        intentFilter.addAction("zalvotia.net.cn.BROADCAST_SERVICES_DISCOVERED");
        intentFilter.addAction("zalvotia.net.cn.BROADCAST_ERROR");
        intentFilter.addAction("zalvotia.net.cn.BROADCAST_INDICATION_SUCCESS");
        intentFilter.addAction(MultimeterService.BROADCAST_DATAS);
        intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);

        return intentFilter;
    }

    /**
     * Shared by both bind calls, in onStart and in startConnectService, so one unbind in onStop or
     * onDeviceDisconnected releases either.
     */
    private ServiceConnection mServiceConnection = new ServiceConnection() {
        @SuppressWarnings("unchecked")
        @Override
        public void onServiceConnected(final ComponentName name, final IBinder service) {
            // Through erasure this cast is checked at runtime only against
            // BleProfileService.LocalBinder; a mismatch with the subclass's E surfaces later where
            // E-specific members are used.
            final E bleService = mService = (E) service;
            onServiceBinded(bleService);

            // 当启动service时，回去查询当前设备的连接状态
            if (bleService.isConnected()) {
                // Catches up with a connection the service already holds, since its state
                // broadcast may have gone out before this activity bound.
                onDeviceConnected();
            }
        }

        @Override
        public void onServiceDisconnected(final ComponentName name) {
            mService = null;
            onServiceUnbinded();
        }
    };

    protected void onServiceBinded(final E binder) {

    }

    protected void onServiceUnbinded() {

    }

    /**
     * Returns the base binder type; callers that need E must cast.
     */
    protected BleProfileService.LocalBinder getService() {
        return mService;
    }

    protected abstract void bluetoothStateOff();

    protected abstract void bluetoothStateOn();

    protected abstract void bluetoothTurningOff();

    protected abstract void bluetoothTurningOn();

    protected abstract void onGetData(String sub,List<String> uints);

    protected void onIndicationSuccess(){}

    /**
     * Subclasses that override this must call super, otherwise adapter stays null, isBLEEnabled
     * returns false and startScan only ever shows the enable dialog.
     */
    protected void onInitialize() {
        bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        adapter = bluetoothManager.getAdapter();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Each resume asks the bound service to drop its device connection; before the first
        // onServiceConnected mService is null and nothing happens.
        if(mService!=null) {
            mService.disconnect();
        }
    }

    public void startConnectService(BluetoothDevice bluetoothDevice, String name){
        final Intent service = new Intent(this, MultimeterService.class);
        // The address extra tells the service which device to connect; the bind that follows uses
        // flags 0 and completes once this started service is running.
        service.putExtra("zalvotia.net.cn.EXTRA_DEVICE_ADDRESS", bluetoothDevice.getAddress());
        startService(service);

        bindService(service, mServiceConnection, 0);
    }

    public void onDeviceConnected(){

    }

    /**
     * Also reached from onError, so every error broadcast unbinds and clears mService.
     */
    public void onDeviceDisconnected(){
        try {
            unbindService(mServiceConnection);
            mService = null;
            onServiceUnbinded();
        } catch (final IllegalArgumentException e) {
            // do nothing
        }
    }

    public void onLinklossOccur(){

    }

    public void onServicesDiscovered(){

    }

    public void onDeviceNotSupported(){

    }

    public void onError(final String message, final int errorCode){
        L.i("ble-error", message + " (" + errorCode + ")");
        onDeviceDisconnected();
    }


    /**
     * True whenever a binder is held, not when the GATT link is up; it turns false once
     * onDeviceDisconnected or onServiceDisconnected clears mService.
     */
    protected boolean isDeviceConnected() {
        return mService != null;
    }

    /**
     * Checks only the LE feature flag; whether Bluetooth is switched on is what isBLEEnabled
     * covers.
     */
    protected boolean ensureBLESupported() {
        return getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
    }

    protected boolean isBLEEnabled() {
        return adapter != null && adapter.isEnabled();
    }

    protected void showBLEDialog() {
        final Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
        startActivityForResult(enableIntent, REQUEST_ENABLE_BT);
    }

    /**
     * With the adapter off, the enable dialog is shown instead and no scan starts; startScan has
     * to be called again after Bluetooth is enabled.
     */
    protected void startScan() {
        if (isBLEEnabled()) {
            if (!mIsScanning) {
                adapter.startLeScan(mLEScanCallback);
                mIsScanning = true;
            }
        } else {
            showBLEDialog();
        }
    }

    /**
     * The flag is reset even when the adapter is null, so a later startScan can start afresh.
     */
    protected void stopScan() {
        if (mIsScanning) {
            if (adapter != null) {
                adapter.stopLeScan(mLEScanCallback);
            }
            mIsScanning = false;
        }
    }

    /**
     * Accepts a device only if its advertisement parses, lists the multimeter service UUID, and
     * carries manufacturer data whose first two bytes are -84 and -1. The address that
     * ParseData.getAddress reads from that data must also equal the device address as formatted by
     * ParseData.getAddressStr; the first match stops the scan and connects.
     */
    private final BluetoothAdapter.LeScanCallback mLEScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(final BluetoothDevice device, final int rssi, final byte[] scanRecord) {
            L.e(TAG, "------------------------mLEScanCallback "+device.getAddress());

            ScanRecord scanResult = ScanRecord.parseFromBytes(scanRecord);
            if (scanResult == null) {
                return;
            }
            List<ParcelUuid> serviceUuids = scanResult.getServiceUuids();
            // getServiceUuids may return null when the advertisement lists no UUIDs, hence the
            // check before contains.
            boolean isContainsUUID = serviceUuids != null && serviceUuids.contains(ParcelUuid.fromString(MultimeterManager.SERVICE_UUID_STR));
            L.e(TAG, "isContainsUUID = "+isContainsUUID);
            if(isContainsUUID) {
                byte[] specificData = scanResult.getManufacturerSpecificData();
                if (specificData == null) {
                    return;
                }
                for(int i = 0;i<specificData.length;i++){
                    L.e(TAG, "specificData["+i+"] = "+ParseData.binaryToHex(specificData[i]));

                }
                // The length check keeps both index reads in range; shorter manufacturer data is
                // ignored.
                if(specificData.length >= 2 && (specificData[0]==-84)&&specificData[1]==-1) {
                    //判断这条广播是不是此产品设备
                    String address1 = ParseData.getAddressStr(device.getAddress());
                    String address2 = ParseData.getAddress(specificData);
                    if (address1.equals(address2)) {
                        // Stopping before connecting keeps further advertisements from this scan
                        // from starting a second connection.
                        stopScan();
                        startConnectService(device, device.getName());
                    }
                }
            }
        }
    };

}
