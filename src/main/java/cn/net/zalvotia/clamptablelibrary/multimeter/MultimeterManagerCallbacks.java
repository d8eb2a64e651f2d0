package cn.net.zalvotia.clamptablelibrary.multimeter;

import cn.net.zalvotia.clamptablelibrary.bleprofile.BleManagerCallbacks;

import java.util.List;
import java.util.Map;

public interface MultimeterManagerCallbacks extends BleManagerCallbacks {

    /**
     * 收到一帧测量数据
     *
     * @param map the reading as key and its flags as value
     */
    void onGetData(Map<String, List<String>> map);
}
