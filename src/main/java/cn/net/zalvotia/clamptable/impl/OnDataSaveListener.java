package cn.net.zalvotia.clamptable.impl;

import java.util.List;

/**
 * The data page: takes readings, clears them and saves them.
 */
public interface OnDataSaveListener {

    void onGetData(String data, List<String> flags, String time);

    void reset();

    void saveExcel();

    void saveText();
}
