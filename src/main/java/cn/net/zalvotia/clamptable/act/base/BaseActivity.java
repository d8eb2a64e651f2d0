/*
 * Base for screens built on a BLE profile service activity. onCreate removes the window title and,
 * from API 19, makes the status bar translucent. setActivityTitle configures a shared title bar
 * inside the calling activity, wiring its buttons back to that activity. The BLE data and
 * adapter-state callbacks are empty, so a subclass overrides only the ones it needs.
 */
package cn.net.zalvotia.clamptable.act.base;

import zalvotia.net.cn.RippleEffect.RippleView;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.TextView;

import cn.net.zalvotia.clamptable.R;
import cn.net.zalvotia.clamptablelibrary.bleprofile.BleProfileServiceReadyActivity;

import java.util.List;

public abstract class BaseActivity extends BleProfileServiceReadyActivity {
    /**
     * Starts the given class with a plain explicit intent, with no extras or flags, and leaves
     * this activity on the back stack.
     */
    protected void openActivity(Class<?> clz) {
        Intent intent = new Intent(this, clz);
        startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature only takes effect before a content view exists, so subclasses must
        // call super.onCreate before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);// 去掉标题
        // FLAG_TRANSLUCENT_STATUS exists from KITKAT on, and older versions keep the normal status
        // bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {//设置状态栏
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);//设置透明状态栏
        }
    }

    /**
     * The activity's layout must contain all three title-bar ids. When isShowmore is true, the
     * activity must implement RippleView.OnRippleCompleteListener, and when resId_iv is non-zero
     * it must implement View.OnClickListener, or the casts throw ClassCastException. A String
     * title is set as text and an Integer is used as a string resource id, with 0 skipped. Null or
     * any other type leaves the layout's text unchanged.
     */
    protected void setActivityTitle(Activity activity, int resId_iv, Object oj_title, boolean isShowmore) {
        ImageButton ib_title_left = (ImageButton) activity.findViewById(R.id.ib_title_left);
        TextView tv_title_middle = (TextView) activity.findViewById(R.id.tv_title_middle);
        RippleView rv_title_right = (RippleView) activity.findViewById(R.id.rv_title_right);
        if (isShowmore) {
            rv_title_right.setVisibility(View.VISIBLE);
            rv_title_right.setOnRippleCompleteListener((RippleView.OnRippleCompleteListener) activity);
        } else {
            rv_title_right.setVisibility(View.GONE);
        }
        if (resId_iv != 0) {
            ib_title_left.setImageResource(resId_iv);
            ib_title_left.setOnClickListener((View.OnClickListener) activity);
        } else {
            ib_title_left.setVisibility(View.GONE);
        }
        if (oj_title != null) {
            if (oj_title instanceof String) {
                tv_title_middle.setText((String) oj_title);
            } else if (oj_title instanceof Integer) {
                int resId = (int) oj_title;
                if (resId != 0) {
                    tv_title_middle.setText(resId);
                }
            }
        }
    }

    @Override
    protected void onGetData(String data, List flags) {
    }

    @Override
    protected void bluetoothTurningOff() {
    }

    @Override
    protected void bluetoothTurningOn() {
    }

    @Override
    protected void bluetoothStateOff() {
    }

    @Override
    protected void bluetoothStateOn() {
    }
}
