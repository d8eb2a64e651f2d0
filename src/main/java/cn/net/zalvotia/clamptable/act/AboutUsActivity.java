/*
 * Shows an about screen: onCreate reads the title from the launching intent and the app's version
 * name, then inflates the layout, sets up the title bar with a back icon and shows the formatted
 * version. A click on ib_title_left finishes the activity.
 */
package cn.net.zalvotia.clamptable.act;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import cn.net.zalvotia.clamptable.R;
import cn.net.zalvotia.clamptable.act.base.BaseActivity;
import cn.net.zalvotia.clamptable.utils.AppUtils;
import cn.net.zalvotia.clamptable.utils.Config;

public class AboutUsActivity extends BaseActivity implements View.OnClickListener {

    private TextView tv_show_version;

    private String title, version;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before initViews, which reads title and version.
        initDatas();
        initViews();
    }

    /**
     * 获取数据
     */
    private void initDatas() {
        title = getIntent().getStringExtra(Config.ACTIVITY_TITLE);
        version = AppUtils.getVersionName(this);
    }

    /**
     * 初始化控件
     */
    private void initViews() {
        setContentView(R.layout.activity_about_us);
        setActivityTitle(this, R.mipmap.back, title, false);
        tv_show_version = (TextView) findViewById(R.id.tv_show_version);
        // The version string resource is a format pattern that the version name is filled into.
        tv_show_version.setText(String.format(getResources().getString(R.string.version), version));
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.ib_title_left:
                finish();
                break;
        }
    }
}
