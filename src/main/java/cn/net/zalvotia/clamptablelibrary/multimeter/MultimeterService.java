/*
 * Bound service that owns a MultimeterManager and turns each map the manager delivers into
 * broadcasts for the activity's receiver; mBinded tracks whether a client is bound.
 */
package cn.net.zalvotia.clamptablelibrary.multimeter;

import android.content.Intent;
import android.os.IBinder;

import cn.net.zalvotia.clamptablelibrary.bleprofile.BleManager;
import cn.net.zalvotia.clamptablelibrary.bleprofile.BleProfileService;
import cn.net.zalvotia.clamptablelibrary.utils.L;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class MultimeterService extends BleProfileService implements MultimeterManagerCallbacks {
    private static final String TAG = "MultimeterService";
    public boolean mBinded;
    public final static String BROADCAST_DATAS = "zalvotia.net.cn.BROADCAST_DATAS";
    public final static String EXTRA_DATA = "zalvotia.net.cn.EXTRA_DATA";
    public final static String EXTRA_TYPE = "zalvotia.net.cn.EXTRA_TYPE";

    private final LocalBinder mBinder = new MultimeterBinder();
    private MultimeterManager mManager;

    public class MultimeterBinder extends LocalBinder{
        public MultimeterService getService(){
            return MultimeterService.this;
        }
    }

    @Override
    protected LocalBinder getBinder(){
        return mBinder;
    }

    @Override
    protected BleManager<MultimeterManagerCallbacks> initializeManager(){
        // Creates a fresh manager on each call rather than using the getMultimeterManager
        // singleton; the two share only the static isStarted flag.
        mManager = new MultimeterManager();
        return mManager;
    }

    @Override
    public void onCreate(){
        super.onCreate();
        L.i(TAG,"MultimeterService.onCreate");
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
    }

    @Override
    public void onGetData(Map<String,List<String>> map){
        // One intent is reused and sent once per map entry, with EXTRA_DATA carrying the key and
        // EXTRA_TYPE its list, both overwritten on each pass; the cast requires the list to be an
        // ArrayList, otherwise a ClassCastException is thrown.
        Intent intent = new Intent(BROADCAST_DATAS);
        for (Map.Entry<String, List<String>> entry  : map.entrySet()) {
            L.e(TAG, entry.getKey().toString());
            L.e(TAG, entry.getValue().toString());
            intent.putExtra(EXTRA_DATA,entry.getKey().toString());
            intent.putStringArrayListExtra(EXTRA_TYPE, (ArrayList<String>) entry.getValue());
            sendBroadcast(intent);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        mBinded = true;
        return super.onBind(intent);
    }

    @Override
    public void onRebind(Intent intent) {
        // Android calls onRebind only if an earlier onUnbind returned true, which here is decided
        // by the superclass.
        mBinded = true;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        mBinded = false;
        return super.onUnbind(intent);
    }


}
