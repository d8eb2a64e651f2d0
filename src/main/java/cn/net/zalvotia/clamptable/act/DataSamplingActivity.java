/*
 * Lets the user pick a sampling rate of 1 to 120 per minute on a seek bar and keeps it in SPUtils
 * under "SAMPLING_RATE". The stored value, 60 by default, is loaded before the views are built,
 * shown in a label and mapped to seek position value minus one; each seek change stores position
 * plus one in progress, and onPause writes progress back.
 */
package cn.net.zalvotia.clamptable.act;

import android.os.Bundle;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import cn.net.zalvotia.clamptable.R;
import cn.net.zalvotia.clamptable.act.base.BaseActivity;
import cn.net.zalvotia.clamptable.utils.Config;
import cn.net.zalvotia.clamptablelibrary.utils.SPUtils;

public class DataSamplingActivity extends BaseActivity implements View.OnClickListener {

    private SeekBar sb_sampling_rate;

    private TextView tv_show_rate;
    private int progress;

    private String title;

    /**
     * Seek positions 0 to 119 map to rates 1 to 120.
     */
    private static final int MAX_PROGRESS = 119;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initData();
        initViews();
        initEvents();
    }

    /**
     * 初始化变量
     */
    private void initData() {
        title = getIntent().getStringExtra(Config.ACTIVITY_TITLE);

        // The stored value must be an Integer for this cast; the default 60 places the bar at
        // position 59.
        progress = (int) SPUtils.get(this, "SAMPLING_RATE", 60);
    }

    /**
     * 初始化控件
     */
    private void initViews() {
        setContentView(R.layout.activity_data_sampling);
        setActivityTitle(this, R.mipmap.back, title, false);
        tv_show_rate = (TextView) findViewById(R.id.tv_show_rate);
        tv_show_rate.setText(new StringBuffer().append(progress).append(getResources().getString(R.string.per_minute)));
        sb_sampling_rate = (SeekBar) findViewById(R.id.sb_sampling_rate);
        // 进度从0开始，显示数值为进度加1，最小数值为1
        sb_sampling_rate.setMax(MAX_PROGRESS);

        // The listener is attached later in initEvents, so this call does not pass through
        // onProgressChanged and progress keeps the stored value.
        sb_sampling_rate.setProgress(progress - 1);
    }

    /**
     * 初始化控件监听事件
     */
    private void initEvents() {
        sb_sampling_rate.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int seekProgress, boolean fromUser) {
                // Only the field changes here; nothing is stored until onPause.
                progress = seekProgress + 1;
                tv_show_rate.setText(new StringBuffer().append(seekProgress + 1)
                        .append(getResources().getString(R.string.per_minute)));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.ib_title_left:
                finish();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Saving on each pause keeps the rate whether the screen is left by the back button or any
        // other way.
        SPUtils.put(this, "SAMPLING_RATE", progress);
    }
}
