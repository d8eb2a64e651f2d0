/*
 * Shows live multimeter readings. onGetData takes a value string, a list of state tokens and a
 * time string. It writes the value to a text view, passes it through setGaugeChartData to the
 * gauge, and rebuilds the indicator check boxes from the tokens. Numeric readings also update a
 * running max, min and average with their times, and these restart whenever the unit type derived
 * from the states changes. The start and stop ripple buttons flip the MultimeterManager started
 * flag, and reset zeroes the gauge, indicators and statistics before calling
 * OnFragListener.onReset on the host activity.
 */
package cn.net.zalvotia.clamptable.fragments;

import zalvotia.net.cn.RippleEffect.RippleView;

import android.app.Activity;
import android.os.Bundle;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import cn.net.zalvotia.clamptable.R;
import cn.net.zalvotia.clamptable.fragments.base.MyFragment;
import cn.net.zalvotia.clamptable.impl.OnFragListener;
import cn.net.zalvotia.clamptable.impl.OnGetDataListener;
import cn.net.zalvotia.clamptable.utils.Config;
import cn.net.zalvotia.clamptable.views.GaugeChartView;
import cn.net.zalvotia.clamptablelibrary.multimeter.MultimeterManager;
import cn.net.zalvotia.clamptablelibrary.utils.L;

import java.util.List;

public class HomePageFragment extends MyFragment implements OnGetDataListener,
        RippleView.OnRippleCompleteListener {

    private static final String TAG=HomePageFragment.class.getSimpleName();
    private View view;
    //刻度盘控件
    private GaugeChartView gauge_chart_view = null;

    //上方状态栏
    private CheckBox cb_battery, cb_auto, cb_pc_link, cb_dh, cb_rel;
    //左侧状态栏
    private CheckBox cb_ac, cb_minus, cb_diode, cb_horn;
    //右侧状态栏
    private CheckBox cb_percent, cb_celsius, cb_m_lowercase, cb_u, cb_voltage, cb_a, cb_n, cb_f, cb_k, cb_m_uppercase, cb_ohm, cb_hz;

    //Logo状态栏与刻度盘
    private TextView tv_show_data;
    /**
     * Shown in the max, min, average and time fields after a reset, and also stored in maxTime and
     * minTime.
     */
    private static final String DEFAULT_STR = "0";//默认状态时的数据

    private RippleView rv_start, rv_stop, rv_reset, rv_exit;

    private OnFragListener onFragListener;
    /**
     * Displayed times are cut at the last occurrence of this separator, so "12:30:45" is shown as
     * "12:30".
     */
    private static final String SPLIT=":";
    /**
     * A max of 0 is treated as unset, so the next reading replaces it whatever its sign; average
     * is recomputed from max and min only.
     */
    private float max, min, average;
    private String maxTime, minTime;
    private TextView tv_max, tv_min, tv_average;
    private TextView tv_max_time, tv_min_time;
    /**
     * Updated on every reading and reused by reset to redraw the gauge at zero; DCV_MV applies
     * only until the first reading arrives.
     */
    private Config.UnitType unitType=Config.UnitType.DCV_MV;
    /**
     * Stays null until the first numeric reading. A later reading in a different unit restarts all
     * statistics from that reading.
     */
    private Config.UnitType currentType;//当前支持获取最大和最小值的单位
    /**
     * Tells a min of 0 that was never set apart from a real stored reading of 0.
     */
    private boolean isSaveMin=false;//是否有保存过Min值
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The inflated root is kept in a field, so inflation happens once while the fragment
        // instance lives.
        if (view == null) {
            view = inflater.inflate(R.layout.fragment_home_page, container, false);
        }
        //缓存的rootView需要判断是否已经被加过parent，如果有parent需要从parent删除，要不然会发生这个rootview已经有parent的错误。
        ViewGroup parent = (ViewGroup) view.getParent();
        if (parent != null) {
            parent.removeView(view);
        }
        // initViews must run before initEvents, because initEvents uses the ripple view fields
        // that initViews fills.
        initViews();
        initEvents();
        return view;
    }
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The cast throws ClassCastException if the host activity does not implement
        // OnFragListener; reset later depends on this reference.
        onFragListener= (OnFragListener) activity;
    }
    private void initViews() {
        gauge_chart_view = (GaugeChartView) view.findViewById(R.id.gauge_chart_view);
        initAboveCB();
        initLeftCB();
        initRightCB();
        initTextView();
        initSpecialTV();
        initRVs();
    }
    private void initSpecialTV() {
        tv_max=(TextView) view.findViewById(R.id.tv_max);
        tv_max_time=(TextView) view.findViewById(R.id.tv_max_time);
        tv_average=(TextView) view.findViewById(R.id.tv_average);
        tv_min=(TextView) view.findViewById(R.id.tv_min);
        tv_min_time=(TextView) view.findViewById(R.id.tv_min_time);
    }
    private void initTextView() {
        tv_show_data = (TextView) view.findViewById(R.id.tv_show_data);
    }

    private void initAboveCB() {
        cb_battery = (CheckBox) view.findViewById(R.id.cb_battery);
        cb_auto = (CheckBox) view.findViewById(R.id.cb_auto);
        cb_pc_link = (CheckBox) view.findViewById(R.id.cb_pc_link);
        cb_dh = (CheckBox) view.findViewById(R.id.cb_dh);
        cb_rel = (CheckBox) view.findViewById(R.id.cb_rel);
    }
    private void initLeftCB() {
        cb_ac = (CheckBox) view.findViewById(R.id.cb_ac);
        cb_minus = (CheckBox) view.findViewById(R.id.cb_minus);
        cb_diode = (CheckBox) view.findViewById(R.id.cb_diode);
        cb_horn = (CheckBox) view.findViewById(R.id.cb_horn);
    }
    private void initRightCB() {
        cb_percent = (CheckBox) view.findViewById(R.id.cb_percent);
        cb_celsius = (CheckBox) view.findViewById(R.id.cb_celsius);
        cb_m_lowercase = (CheckBox) view.findViewById(R.id.cb_m_lowercase);
        cb_u = (CheckBox) view.findViewById(R.id.cb_u);
        cb_voltage = (CheckBox) view.findViewById(R.id.cb_voltage);
        cb_a = (CheckBox) view.findViewById(R.id.cb_a);
        cb_n = (CheckBox) view.findViewById(R.id.cb_n);
        cb_f = (CheckBox) view.findViewById(R.id.cb_f);
        cb_k = (CheckBox) view.findViewById(R.id.cb_k);
        cb_m_uppercase = (CheckBox) view.findViewById(R.id.cb_m_uppercase);
        cb_ohm = (CheckBox) view.findViewById(R.id.cb_ohm);
        cb_hz = (CheckBox) view.findViewById(R.id.cb_hz);
    }

    private void initRVs() {
        rv_start = (RippleView) view.findViewById(R.id.rv_start);
        rv_stop = (RippleView) view.findViewById(R.id.rv_stop);
        rv_reset = (RippleView) view.findViewById(R.id.rv_reset);
        rv_exit = (RippleView) view.findViewById(R.id.rv_exit);
        // The exit button is hidden but still gets a listener in initEvents; onComplete has no
        // case for it.
        rv_exit.setVisibility(View.GONE);

    }

    private void initEvents() {
        rv_start.setOnRippleCompleteListener(this);
        rv_stop.setOnRippleCompleteListener(this);
        rv_reset.setOnRippleCompleteListener(this);
        rv_exit.setOnRippleCompleteListener(this);
        // Start and stop stay disabled until onDeviceConnected enables one of them.
        rv_start.setEnabled(false);
        rv_stop.setEnabled(false);
    }

    @Override
    protected void visible() {

    }

    @Override
    protected void inVisible() {

    }

    /**
     * Clears the displayed text and the backing fields together. With isSaveMin false, the next
     * numeric reading becomes the new minimum.
     */
    private void resetData() {
        tv_max.setText(DEFAULT_STR);
        tv_max_time.setText(DEFAULT_STR);
        tv_average.setText(DEFAULT_STR);
        tv_min.setText(DEFAULT_STR);
        tv_min_time.setText(DEFAULT_STR);
        tv_show_data.setText(R.string.default_data);
        average=0;
        min=0;
        max=0;
        minTime=DEFAULT_STR;
        maxTime=DEFAULT_STR;
        isSaveMin=false;
    }
    /**
     * Keeps start and stop opposite each other: when started, only stop is enabled, and when
     * stopped, only start is enabled.
     */
    private void setStartState(boolean isStart) {
        MultimeterManager.getMultimeterManager().setStarted(isStart);
        rv_start.setEnabled(!isStart);
        rv_stop.setEnabled(isStart);
    }

    @Override
    public void onGetData(String value, List<String> states, String time) {
        // Logs whether the callback arrived on the main thread; the data is applied straight to
        // views without posting.
        L.e(TAG,"是否是主线程："+(Looper.myLooper()==Looper.getMainLooper()));
        L.e(TAG,"数据是："+value);
        L.e(TAG,"状态是："+states.toString());
        setDataAndState(value, states, time);
    }

    @Override
    public void onDeviceConnected() {
        // The returned instance is discarded; the started flag is read through the static
        // isStarted.
        MultimeterManager.getMultimeterManager();
        setStartState(MultimeterManager.isStarted());
    }

    @Override
    public void onDeviceDisconnected() {
        // Both buttons stay disabled until the next onDeviceConnected.
        rv_start.setEnabled(false);
        rv_stop.setEnabled(false);
    }

    private void setDataAndState(String value, List<String> states, String time) {
        // The raw value string is shown as received, including values that setGaugeChartData does
        // not parse.
        tv_show_data.setText(value);
        setGaugeChartData(value, states, time);

        /**
         * 先重置状态，再设置状态
         */
        resetState();

        // List.contains uses exact, case-sensitive equality, so "m" and "M" set different boxes
        // and tokens not listed here are ignored.
        if (states.contains("BATTERY")) {
            cb_battery.setChecked(true);
        }
        if (states.contains("AUTO")) {
            cb_auto.setChecked(true);
        }

        if (states.contains("PC_LINK")) {
            cb_pc_link.setChecked(true);
        }
        if (states.contains("HOLD")) {
            cb_dh.setChecked(true);
        }
        // The "Triangle" token drives the rel indicator box.
        if (states.contains("Triangle")) {
            cb_rel.setChecked(true);
        }

        if (states.contains("AC")) {
            cb_ac.setChecked(true);
        }
        if (states.contains("MINUS")) {
            cb_minus.setChecked(true);
        }
        if (states.contains("DIODE")) {
            cb_diode.setChecked(true);
        }
        if (states.contains("HORN")) {
            cb_horn.setChecked(true);
        }
        if (states.contains("%")) {
            cb_percent.setChecked(true);
        }
        if (states.contains("C")) {
            cb_celsius.setChecked(true);
        }
        if (states.contains("m")) {
            cb_m_lowercase.setChecked(true);
        }
        if (states.contains("u")) {
            cb_u.setChecked(true);
        }
        if (states.contains("V")) {
            cb_voltage.setChecked(true);
        }
        if (states.contains("A")) {
            cb_a.setChecked(true);
        }
        if (states.contains("n")) {
            cb_n.setChecked(true);
        }
        if (states.contains("F")) {
            cb_f.setChecked(true);
        }
        if (states.contains("K")) {
            cb_k.setChecked(true);
        }
        if (states.contains("M")) {
            cb_m_uppercase.setChecked(true);
        }
        if (states.contains("OHM")) {
            cb_ohm.setChecked(true);
        }
        if (states.contains("Hz")) {
            cb_hz.setChecked(true);
        }

    }

    private void setGaugeChartData(String value, List<String> states, String time) {
        // The unit type comes from the states and the value on every call, even when the value is
        // empty or not parsed.
        unitType= Config.getUnitType(states,value);
        // For a null or empty value, data stays 0: the gauge is drawn at 0 and the statistics are
        // left alone.
        float data = 0;
        if (!TextUtils.isEmpty(value)){
            // A value containing "L" is never parsed. It becomes plus or minus Float.MAX_VALUE and
            // skips the statistics.
            if (value.contains("L")){
                if (states.contains("MINUS")) {
                    data=-Float.MAX_VALUE;
                }else {
                    data=Float.MAX_VALUE;
                }
            }else {
                if (states.contains("MINUS")) {
                    // The sign comes only from the MINUS token: "1.25" with MINUS gives -1.25.
                    // Float.valueOf throws NumberFormatException on other non-numeric text.
                    data = -Float.valueOf(value);
                } else {
                    data = Float.valueOf(value);
                }
                // Only successfully parsed readings reach the max/min/average statistics.
                setSpecialData(data,  unitType, time);
            }
        }
        gauge_chart_view.setTickAndLabel(unitType,data);
        gauge_chart_view.setAngle(unitType, data);
    }

    private void setSpecialData(float data, Config.UnitType unitType, String time) {
        // The first numeric reading fixes the unit that the statistics track.
        if (currentType==null){
            currentType=unitType;
        }
        if (currentType.equals(unitType)){
            // For example, readings 5, 3 and 7 in one unit: max goes 5, 5, 7 and min goes 5, 3, 3,
            // so average ends at (7+3)/2 = 5.
            if (max==0){
                max=data;
                maxTime=time;
            }else {
                if (data>=max){
                    max=data;
                    maxTime=time;
                }
            }
            // Once isSaveMin is set, a stored min of 0 is replaced only by readings at or below 0.
            if (min==0&&!isSaveMin){
                min=data;
                minTime=time;
                isSaveMin=true;
            }else {
                if (data<=min){
                    min=data;
                    minTime=time;
                }
            }
        }else {
            // On a unit change, both extremes and both times restart from this one reading;
            // isSaveMin keeps its value.
            currentType=unitType;
            max=data;
            min=data;
            maxTime=time;
            minTime=time;
        }


        // This is the midpoint of max and min, not the mean of all readings.
        average=(max+min)/2;
        tv_max.setText(String.valueOf(max));
        tv_min.setText(String.valueOf(min));
        tv_average.setText(String.valueOf(average));
        // A time without the separator is shown whole.
        if (maxTime.contains(SPLIT)){
            tv_max_time.setText(maxTime.substring(0,maxTime.lastIndexOf(SPLIT)));
        }else {
            tv_max_time.setText(maxTime);

        }
        if (minTime.contains(SPLIT)){

            tv_min_time.setText(minTime.substring(0,minTime.lastIndexOf(SPLIT)));
        }else {
            tv_min_time.setText(minTime);

        }
    }

    /**
     * Unchecks all 21 indicator boxes so that setDataAndState can check only those matching the
     * current tokens.
     */
    private void resetState() {
        cb_battery.setChecked(false);
        cb_auto.setChecked(false);
        cb_pc_link.setChecked(false);
        cb_dh.setChecked(false);
        cb_rel.setChecked(false);
        cb_ac.setChecked(false);
        cb_minus.setChecked(false);
        cb_diode.setChecked(false);
        cb_horn.setChecked(false);
        cb_percent.setChecked(false);
        cb_celsius.setChecked(false);
        cb_m_lowercase.setChecked(false);
        cb_u.setChecked(false);
        cb_voltage.setChecked(false);
        cb_a.setChecked(false);
        cb_n.setChecked(false);
        cb_f.setChecked(false);
        cb_k.setChecked(false);
        cb_m_uppercase.setChecked(false);
        cb_ohm.setChecked(false);
        cb_hz.setChecked(false);
    }

    @Override
    public void onComplete(RippleView rippleView) {
        // Any id other than start, stop or reset, including rv_exit, does nothing.
        switch (rippleView.getId()) {
            case R.id.rv_start:
                setStartState(true);
                break;
            case R.id.rv_stop:
                setStartState(false);
                break;
            case R.id.rv_reset:
                // The gauge is zeroed in the last seen unit. currentType is not cleared, so the
                // next reading in that unit seeds max and min afresh through the zero checks.
                gauge_chart_view.setTickAndLabel(unitType,0);
                gauge_chart_view.setAngle(unitType,0);
                resetState();
                resetData();
                // The host is notified only after the local display and statistics are cleared.
                onFragListener.onReset();
                break;

        }
    }
}
