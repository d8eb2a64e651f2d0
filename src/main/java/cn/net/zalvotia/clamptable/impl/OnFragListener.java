package cn.net.zalvotia.clamptable.impl;

/**
 * What the pages ask of their activity.
 */
public interface OnFragListener {

    void onReset();

    void onSaveExcel();

    void onSaveTxt();
}
