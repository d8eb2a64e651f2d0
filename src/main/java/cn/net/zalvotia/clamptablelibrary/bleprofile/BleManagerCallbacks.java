/*
 * The callback set a BleManager reports to: connection changes, link loss, service discovery,
 * unsupported devices, errors and indication setup.
 */
package cn.net.zalvotia.clamptablelibrary.bleprofile;

/**
 * Events of a {@link BleManager}.
 */
public interface BleManagerCallbacks {

    void onDeviceConnected();

    void onDeviceDisconnected();

    void onLinklossOccur();

    void onServicesDiscovered();

    void onDeviceNotSupported();

    void onError(String message, int errorCode);

    void onIndicationSuccess();
}
