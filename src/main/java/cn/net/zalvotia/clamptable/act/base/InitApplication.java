/*
 * Runs at process start before any activity: stores a default SAMPLING_RATE of 60 when none is
 * saved and sets L.isDebug to true.
 */
package cn.net.zalvotia.clamptable.act.base;

import android.app.Application;

import cn.net.zalvotia.clamptablelibrary.utils.L;
import cn.net.zalvotia.clamptablelibrary.utils.SPUtils;

public class InitApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        initData();
    }

    private void initData() {
        // -1 is the fallback passed to get, so any stored rate other than -1 is left untouched.
        int saving_rate = (Integer) SPUtils.get(this, "SAMPLING_RATE", -1);
        if (saving_rate == -1) {
            SPUtils.put(this, "SAMPLING_RATE", 60);
        }
        L.isDebug = true;
    }
}
