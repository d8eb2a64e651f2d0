/*
 * Builds the settings list rows, each an icon plus a label inside a RippleView. Instead of an item
 * click, a row reports to OnAnimCompleteListener with its position once its ripple animation
 * completes, so the owner acts only after the animation has played. Rows are recycled through a
 * ViewHolder kept in the view's tag.
 */
package cn.net.zalvotia.clamptable.adapter;

import zalvotia.net.cn.RippleEffect.RippleView;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.net.zalvotia.clamptable.R;
import cn.net.zalvotia.clamptable.impl.OnAnimCompleteListener;

public class SettingsAdapter extends BaseAdapter {
    private Context context;
    private String[] strArr;
    private OnAnimCompleteListener listener;
    /**
     * Icons are matched to strArr by index. getCount uses strArr.length, so strArr may hold at
     * most two labels or setValues reads past imgArr.
     */
    private int[] imgArr;

    public SettingsAdapter(Context context, String[] strArr, OnAnimCompleteListener listener) {
        this.context = context;
        this.strArr = strArr;
        this.listener = listener;
        initDatas();
    }

    private void initDatas() {
        imgArr = new int[]{R.mipmap.data_sampling, R.mipmap.about_us};
    }

    @Override
    public int getCount() {
        return strArr.length;
    }

    @Override
    public Object getItem(int position) {
        return strArr[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        if (convertView == null) {
            viewHolder = new ViewHolder();
            convertView = LayoutInflater.from(context).inflate(R.layout.settings_item, null);
            viewHolder.iv_setting_icon = (ImageView) convertView.findViewById(R.id.iv_setting_icon);
            viewHolder.tv_setting_text = (TextView) convertView.findViewById(R.id.tv_setting_text);
            viewHolder.rv_setting_item = (RippleView) convertView.findViewById(R.id.rv_setting_item);
            convertView.setTag(viewHolder);
        }
        viewHolder = (ViewHolder) convertView.getTag();
        setValues(viewHolder, position);
        return convertView;
    }

    /**
     * The ripple listener is replaced on every bind, so a recycled row reports the position it was
     * most recently bound to rather than its first one.
     */
    private void setValues(ViewHolder viewHolder, final int position) {
        viewHolder.iv_setting_icon.setImageResource(imgArr[position]);
        viewHolder.tv_setting_text.setText(strArr[position]);
        viewHolder.rv_setting_item.setOnRippleCompleteListener(new RippleView.OnRippleCompleteListener() {
            @Override
            public void onComplete(RippleView rippleView) {
                // listener is called without a null check, so the constructor must receive a
                // non-null one.
                listener.OnAnimComplete(position);
            }
        });
    }

    private class ViewHolder {
        private ImageView iv_setting_icon;
        private TextView tv_setting_text;
        private RippleView rv_setting_item;

    }
}
