/*
 * ListView adapter that shows BleData readings as rows of index, value, type and time. It holds
 * the caller's list by reference, so rows change only after the owner mutates that list and calls
 * notifyDataSetChanged.
 */
package cn.net.zalvotia.clamptable.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.net.zalvotia.clamptable.R;
import cn.net.zalvotia.clamptablelibrary.entity.BleData;

import java.util.List;

public class DatasAdapter extends BaseAdapter {
    private Context context;
    /**
     * This is not a copy, so the owning fragment's additions and clears show up here directly.
     */
    private List<BleData> list;

    public DatasAdapter(Context context, List<BleData> list) {
        this.context = context;
        this.list = list;
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Object getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids are not stable when items are removed or the list
        // is cleared.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        // A new row is inflated only when there is no recycled view, and the ViewHolder is stored
        // as the tag so later binds skip findViewById.
        if (convertView == null) {
            viewHolder = new ViewHolder();
            // With a null parent, the root layout params of datas_item are not applied.
            convertView = LayoutInflater.from(context).inflate(R.layout.datas_item, null);
            viewHolder.tv_data_index = (TextView) convertView.findViewById(R.id.tv_data_index);
            viewHolder.tv_data_value = (TextView) convertView.findViewById(R.id.tv_data_value);
            viewHolder.tv_data_type = (TextView) convertView.findViewById(R.id.tv_data_type);
            viewHolder.tv_data_time = (TextView) convertView.findViewById(R.id.tv_data_time);
            convertView.setTag(viewHolder);
        }
        viewHolder = (ViewHolder) convertView.getTag();

        setValues(viewHolder, position);

        return convertView;
    }

    private void setValues(ViewHolder viewHolder, int position) {
        // The index column is one-based, so position 0 shows "1".
        viewHolder.tv_data_index.setText(String.valueOf(position + 1));
        viewHolder.tv_data_value.setText(list.get(position).getValue());
        viewHolder.tv_data_type.setText(list.get(position).getType());
        viewHolder.tv_data_time.setText(list.get(position).getTime());
    }

    private class ViewHolder {
        private TextView tv_data_index, tv_data_value, tv_data_type, tv_data_time;
    }
}
