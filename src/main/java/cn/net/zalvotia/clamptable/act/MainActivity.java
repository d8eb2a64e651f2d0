/*
 * Hosts four pages in a NoScrollViewPager kept in step with a RadioGroup nav bar, and drives the
 * Bluetooth LE multimeter session. When BLE is supported, onCreate starts an update check whose
 * callbacks whetherUpdate and onDialogDismiss call initBLE. Readings reaching onGetData get one
 * timestamp and go to the home, data and graph pages through listener fields set in
 * onAttachFragment. Disconnects and Bluetooth coming back on post a rescan after one second;
 * onDestroy cancels it, stops scanning and disconnects the binder.
 */
package cn.net.zalvotia.clamptable.act;

import zalvotia.net.cn.RippleEffect.RippleView;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RadioGroup;

import cn.net.zalvotia.clamptable.R;
import cn.net.zalvotia.clamptable.act.base.BaseActivity;
import cn.net.zalvotia.clamptable.adapter.TabPagerAdapter;
import cn.net.zalvotia.clamptable.fragments.DataFragment;
import cn.net.zalvotia.clamptable.fragments.GraphFragment;
import cn.net.zalvotia.clamptable.fragments.HomePageFragment;
import cn.net.zalvotia.clamptable.fragments.SettingFragment;
import cn.net.zalvotia.clamptable.impl.OnDataSaveListener;
import cn.net.zalvotia.clamptable.impl.OnFragListener;
import cn.net.zalvotia.clamptable.impl.OnGetDataListener;
import cn.net.zalvotia.clamptable.impl.OnGraphDataListener;
import cn.net.zalvotia.clamptable.utils.ScreenUtils;
import cn.net.zalvotia.clamptable.utils.UpdateUtils;
import cn.net.zalvotia.clamptable.views.NoScrollViewPager;
import cn.net.zalvotia.clamptable.views.SaveDataPopWindow;
import cn.net.zalvotia.clamptablelibrary.bleprofile.BleProfileService;
import cn.net.zalvotia.clamptablelibrary.multimeter.MultimeterManager;
import cn.net.zalvotia.clamptablelibrary.multimeter.MultimeterService;
import cn.net.zalvotia.clamptablelibrary.utils.L;
import cn.net.zalvotia.clamptablelibrary.utils.ParseData;
import cn.net.zalvotia.clamptablelibrary.utils.T;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class MainActivity extends BaseActivity implements View.OnClickListener, OnFragListener,
        RippleView.OnRippleCompleteListener, UpdateUtils.OnUpdateListener {

    private NoScrollViewPager main_view_pager;
    /**
     * Index of the shown page, set in onPageSelected; save() acts only when it is 1 (data popup)
     * or 2 (graph save).
     */
    private int currentItem = 0;
    private TabPagerAdapter adapter;
    private static final String TAG = "MainActivity";
    private List<Fragment> fragmentList = new ArrayList<>();

    private HomePageFragment homePageFragment;
    private DataFragment dataFragment;
    private GraphFragment graphFragment;
    private SettingFragment settingFragment;
    private RadioGroup rg_nav;

    private OnDataSaveListener onDataSaveListener;
    private OnGetDataListener onGetDataListener;
    private OnGraphDataListener onGraphDataListener;

    private SaveDataPopWindow popWindow;

    // 更新工具类
    private UpdateUtils updateUtils;

    private MultimeterService.MultimeterBinder mBinder;

    /**
     * Static, so it outlives this instance; it is 1 between a first back press and the 2-second
     * reset, otherwise 0.
     */
    private static int mBackKeyPressedTimes = 0;

    private Handler mHandler = new Handler();

    /**
     * One shared Runnable, so removeCallbacks in onDestroy can cancel any rescan still queued by
     * bluetoothStateOn or onDeviceDisconnected.
     */
    private Runnable reScanRunnable = new Runnable() {
        @Override
        public void run() {
            startScan();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without BLE support only a toast is shown; the update check is skipped, so the update
        // callbacks never reach initBLE, yet the pages are still built.
        if (!ensureBLESupported()) {
            T.showShort(this, R.string.ble_not_supported);
        } else {
            // This activity is passed as the UpdateUtils.OnUpdateListener, so the outcome comes
            // back through whetherUpdate, showDialog and onDialogDismiss below.
            UpdateUtils.getUpdateUtils(this, this).checkUpdate();
        }

        initData();

        // Fragments must exist before initViews hands fragmentList to the adapter, and views must
        // exist before initEvents attaches listeners to them.
        initFragments();
        initViews();
        initEvents();

        L.e(TAG, "屏幕宽度：" + ScreenUtils.getScreenWidth(this));
        L.e(TAG, "屏幕高度：" + ScreenUtils.getScreenHeight(this));
    }

    /**
     * 初始化数据
     */
    private void initData() {
        updateUtils = UpdateUtils.getUpdateUtils(this, this);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void whetherUpdate(Map<Boolean, Map<String, String>> updateInfoMap) {
        // Keys say whether an upgrade is needed: a true key downloads the APK described by its
        // value map, while a false key or an empty map starts BLE; a map holding both keys runs
        // both branches in iteration order.
        if (!updateInfoMap.isEmpty()) {
            for (Map.Entry<Boolean, Map<String, String>> entry : updateInfoMap.entrySet()) {
                L.e(TAG, "是否需要升级：" + entry.getKey());
                if (entry.getKey()) {
                    updateUtils.downloadApk(entry.getValue());
                } else {
                    initBLE();
                }
            }
        } else {
            initBLE();
        }
    }

    @Override
    public void showDialog(int type, String localVerName, String serverVerName) {
        // Skips the dialog once the activity is finishing.
        if (!isFinishing()) {
            updateUtils.createTipDialog(type, localVerName,
                    serverVerName, this).show();
        }
    }

    @Override
    public void onDialogDismiss() {
        initBLE();
    }

    @Override
    public void onAttachFragment(Fragment fragment) {
        L.e(TAG, "onAttachFragment");
        super.onAttachFragment(fragment);

        // Each listener field stays null until its fragment attaches, so onGetData, onReset and
        // save depend on every page being attached first. The attached fragment itself is taken,
        // as fragments restored in super.onCreate attach before initFragments runs.
        if (fragment instanceof GraphFragment) {
            onGraphDataListener = (GraphFragment) fragment;
        } else if (fragment instanceof DataFragment) {
            onDataSaveListener = (DataFragment) fragment;
        } else if (fragment instanceof HomePageFragment) {
            onGetDataListener = (HomePageFragment) fragment;
        }
    }

    private void initBLE() {
        // 先检查蓝牙打开状态
        if (!isBLEEnabled()) {
            showBLEDialog();
        } else {
            startScan();
        }
    }

    /**
     * 初始化Fragments
     */
    private void initFragments() {
        homePageFragment = new HomePageFragment();
        dataFragment = new DataFragment();
        graphFragment = new GraphFragment();
        settingFragment = new SettingFragment();

        // List order fixes the page indices 0 to 3 used by setNavItemAndTitle, the radio listener,
        // onPageSelected and save().
        fragmentList.add(homePageFragment);
        fragmentList.add(dataFragment);
        fragmentList.add(graphFragment);
        fragmentList.add(settingFragment);
    }


    /**
     * 初始化控件
     */
    private void initViews() {
        setContentView(R.layout.activity_main);

        rg_nav = (RadioGroup) findViewById(R.id.rg_nav);
        main_view_pager = (NoScrollViewPager) findViewById(R.id.main_view_pager);
        adapter = new TabPagerAdapter(getSupportFragmentManager(), fragmentList);
        main_view_pager.setAdapter(adapter);
        // 设置预加载Fragment的个数
        main_view_pager.setOffscreenPageLimit(4);
    }

    /**
     * 初始化监听事件
     */
    private void initEvents() {
        main_view_pager.setOnPageChangeListener(new MainOnPageChangeListener());
        rg_nav.setOnCheckedChangeListener(new MainOnCheckedChangeListener());
        // Checks the home radio button and sets the title for page 0, so the nav bar matches the
        // pager at start.
        setNavItemAndTitle(currentItem);
    }

    @Override
    public void onClick(View view) {
    }

    @Override
    public void onReset() {
        // Relies on the data and graph listeners having been set in onAttachFragment; both pages
        // are reset together.
        onDataSaveListener.reset();
        onGraphDataListener.reset();
    }

    @Override
    public void onSaveExcel() {
        onDataSaveListener.saveExcel();
    }

    @Override
    public void onSaveTxt() {
        onDataSaveListener.saveText();
    }

    @Override
    public void onComplete(RippleView rippleView) {
        // Only the right title-bar ripple triggers save, once its ripple completes.
        switch (rippleView.getId()) {
            case R.id.rv_title_right:
                save();
                break;
        }
    }

    /**
     * 设置导航栏初始的标题
     *
     * @param position
     */
    public void setNavItemAndTitle(int position) {
        // Checking an already-checked radio button does not fire the change listener, so the
        // check, setCurrentItem, onPageSelected, setNavItemAndTitle loop stops after one round.
        // The last argument is true only for pages 1 and 2, the pages save() handles.
        switch (position) {
            case 0:
                rg_nav.check(R.id.rb_home_page);
                setActivityTitle(this, 0, R.string.app_name, false);
                break;
            case 1:
                rg_nav.check(R.id.rb_data);
                setActivityTitle(this, 0, R.string.app_name, true);
                break;
            case 2:
                rg_nav.check(R.id.rb_graph);
                setActivityTitle(this, 0, R.string.app_name, true);
                break;
            case 3:
                rg_nav.check(R.id.rb_setting);
                setActivityTitle(this, 0, R.string.app_name, false);
                break;
            default:
                break;
        }
    }

    /**
     * 根据当前页面处理右上角按钮的保存操作
     */
    public void save() {
        switch (currentItem) {
            case 1:
                showPopupView();
                break;
            case 2:
                onGraphDataListener.saveGraph();
                break;
        }
    }

    /**
     * 显示popupView的方法
     */
    private void showPopupView() {
        // Created once and reused; a second tap on save while it is showing dismisses it.
        if (popWindow == null) {
            popWindow = new SaveDataPopWindow(this, this);
        }
        if (popWindow.isShowing()) {
            popWindow.dismiss();
        } else {
            // 设置位置
            popWindow.showAsDropDown(findViewById(R.id.activity_title),
                    ScreenUtils.getScreenWidth(this) - popWindow.getWidth(), 0);
        }
    }

    /********************** BaseActivity的一些操作回调方法 **********************/

    @Override
    protected void bluetoothTurningOff() {
        super.bluetoothTurningOff();
        L.e(TAG, "bluetoothTurningOff");
        // Scanning stops and the link is dropped when Bluetooth goes off; mBinder stays null until
        // onServiceBinded runs.
        stopScan();
        if (mBinder != null) {
            mBinder.disconnect();
        }
    }

    @Override
    protected void bluetoothStateOn() {
        super.bluetoothStateOn();
        L.e(TAG, "bluetoothStateOn");
        // 延时重新扫描
        mHandler.postDelayed(reScanRunnable, 1000);
    }

    @Override
    protected void onGetData(String data, List list) {
        // 当有数据返回时，所有展现数据的Fragment均要收到信息进行数据刷新
        String time = ParseData.getTime();
        onGetDataListener.onGetData(data, list, time);
        onDataSaveListener.onGetData(data, list, time);
        onGraphDataListener.onGetData(data, list, time);

        L.e(TAG, "数据是：" + data);
        L.e(TAG, "状态是：" + list.toString());
    }

    @Override
    protected void onServiceBinded(BleProfileService.LocalBinder binder) {
        // The cast requires the bound service's binder to be a MultimeterBinder; it is kept for
        // the disconnect calls.
        mBinder = (MultimeterService.MultimeterBinder) binder;
    }

    @Override
    public void onDeviceDisconnected() {
        super.onDeviceDisconnected();
        // Relies on onGetDataListener being set; the home page is told first, then a rescan is
        // queued below.
        onGetDataListener.onDeviceDisconnected();
        // 断开后延时重新扫描
        mHandler.postDelayed(reScanRunnable, 1000);
    }

    @Override
    protected void onIndicationSuccess() {
        super.onIndicationSuccess();
        // The home page is told the device is connected only from this callback.
        onGetDataListener.onDeviceConnected();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        L.e(TAG, "MainActivity onDestroy");
        // Pending rescans are removed before stopScan, so a queued run cannot restart scanning
        // after the activity is gone.
        mHandler.removeCallbacks(reScanRunnable);
        stopScan();
        if (mBinder != null) {
            mBinder.disconnect();
        }
        MultimeterManager.getMultimeterManager().setStarted(false);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // The first back press only warns and arms the flag for 2 seconds; a second press
            // within that window finishes the activity. Returning true consumes the key either
            // way, so the default back action never runs.
            if (mBackKeyPressedTimes == 0) {
                T.showShort(this, getString(R.string.main_back_warnning));
                mBackKeyPressedTimes = 1;

                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mBackKeyPressedTimes = 0;
                    }
                }, 2000);
            } else {
                finish();
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // While the popup is showing, any touch just dismisses it and is consumed, so it never
        // reaches the views beneath.
        if (popWindow != null && popWindow.isShowing()) {
            popWindow.dismiss();
            return true;
        }

        return super.dispatchTouchEvent(ev);
    }

    /********************** 监听事件相关类 **********************/

    private class MainOnCheckedChangeListener implements RadioGroup.OnCheckedChangeListener {

        @Override
        public void onCheckedChanged(RadioGroup radioGroup, int id) {
            L.e(TAG, "onCheckedChanged-----");
            // Radio ids map to pager indices in fragmentList order; when the page changes,
            // setCurrentItem fires onPageSelected, which updates currentItem and the title.
            switch (id) {
                case R.id.rb_home_page:
                    main_view_pager.setCurrentItem(0);
                    break;
                case R.id.rb_data:
                    main_view_pager.setCurrentItem(1);
                    break;
                case R.id.rb_graph:
                    main_view_pager.setCurrentItem(2);
                    break;
                case R.id.rb_setting:
                    main_view_pager.setCurrentItem(3);
                    break;
            }
        }
    }

    private class MainOnPageChangeListener implements ViewPager.OnPageChangeListener {

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageSelected(int position) {
            // currentItem is updated before the nav sync, so save() acts on the page now shown.
            currentItem = position;
            setNavItemAndTitle(position);
        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }
    }
}
