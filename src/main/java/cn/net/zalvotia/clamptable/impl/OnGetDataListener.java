package cn.net.zalvotia.clamptable.impl;

import java.util.List;

/**
 * The home page's part of the meter's events.
 */
public interface OnGetDataListener {

    void onGetData(String value, List<String> states, String time);

    void onDeviceConnected();

    void onDeviceDisconnected();
}
