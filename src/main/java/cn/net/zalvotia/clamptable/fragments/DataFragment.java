/*
 * Keeps a running table of readings. Each reading passed to onGetData is turned into a signed
 * value string and a unit label, appended to bleDatas, shown through DatasAdapter, and the list
 * scrolls to it. saveExcel and saveText export a snapshot of the list on a worker thread and pass
 * the result to sendMsg, while reset empties the table. The root view is inflated once and reused,
 * so the readings last as long as this fragment instance.
 */
package cn.net.zalvotia.clamptable.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import cn.net.zalvotia.clamptable.R;
import cn.net.zalvotia.clamptable.adapter.DatasAdapter;
import cn.net.zalvotia.clamptable.fragments.base.MyFragment;
import cn.net.zalvotia.clamptable.impl.OnDataSaveListener;
import cn.net.zalvotia.clamptable.utils.Config;
import cn.net.zalvotia.clamptable.utils.ExportExcel;
import cn.net.zalvotia.clamptablelibrary.entity.BleData;
import cn.net.zalvotia.clamptablelibrary.utils.L;
import cn.net.zalvotia.clamptablelibrary.utils.ParseData;
import cn.net.zalvotia.clamptablelibrary.utils.T;

import java.util.ArrayList;
import java.util.List;

/**
 * 浏览数据
 */
public class DataFragment extends MyFragment implements View.OnClickListener, OnDataSaveListener {
    private static final String TAG = DataFragment.class.getSimpleName();
    private View view;
    private ListView lv_show_data;
    private ArrayList<BleData> bleDatas = new ArrayList<>();
    private DatasAdapter datasAdapter;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The view is cached across onCreateView calls so the list view and its data survive the
        // fragment being detached and reattached.
        if (view == null) {
            view = inflater.inflate(R.layout.fragment_data, container, false);
        }
        // A reused view may still sit in its old container, and a View with a parent cannot be
        // added again, so it is detached first.
        ViewGroup parent = (ViewGroup) view.getParent();
        if (parent != null) {
            parent.removeView(view);
        }
        // initViews builds a fresh adapter each time but over the same bleDatas, so earlier rows
        // reappear.
        initViews();
        initEvents();
        return view;
    }

    private void initViews() {
        lv_show_data = (ListView) view.findViewById(R.id.lv_show_data);
        // Logs every reading already held when the view is rebuilt.
        for (int i = 0; i < bleDatas.size(); i++) {
            L.e(TAG, bleDatas.get(i).toString());
        }
        datasAdapter = new DatasAdapter(getActivity(), bleDatas);
        lv_show_data.setAdapter(datasAdapter);
    }

    private void initEvents() {

    }

    @Override
    protected void visible() {
    }

    @Override
    protected void inVisible() {
    }

    @Override
    public void onClick(View view) {
    }

    @Override
    public void saveExcel() {
        if (bleDatas.size() != 0) {
            // Export runs off the main thread on a copy of the list, as readings and reset keep
            // changing bleDatas, and the result is handed to sendMsg. An empty list only shows a
            // no-data toast.
            final List<BleData> datas = new ArrayList<>(bleDatas);
            new Thread(new Runnable() {
                @Override
                public void run() {
                    sendMsg(ExportExcel.saveExcel(datas, getActivity(), ParseData.getTxtTime()));//保存xls表格数据
                }
            }).start();
        } else {
            T.showShort(getActivity(), R.string.no_data);
        }
    }

    @Override
    public void saveText() {
        if (bleDatas.size() != 0) {
            final List<BleData> datas = new ArrayList<>(bleDatas);
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // Same flow as saveExcel, with text output instead of a spreadsheet.
                    sendMsg(ExportExcel.saveText(datas, getActivity(), ParseData.getTxtTime()));//保存txt文本
                }
            }).start();
        } else {
            T.showShort(getActivity(), R.string.no_data);
        }
    }

    @Override
    public void onGetData(String data, List<String> flags, String time) {
        setDatas(data, flags, time);
    }

    @Override
    public void reset() {
        // datasAdapter is created in onCreateView, so reset must not run before the view has been
        // created.
        bleDatas.clear();
        datasAdapter.notifyDataSetChanged();
    }

    /**
     * Null or empty data adds nothing. Data containing "L" is kept verbatim, with "-" in front
     * when flags has "MINUS". Other data is parsed as a float and reformatted, so "012.50" with
     * MINUS becomes "-12.5". Non-numeric data without "L" throws NumberFormatException.
     */
    private void setDatas(String data, List<String> flags, String time) {
        String value = "";
        // The unit type is derived from the flags and data before the emptiness check.
        Config.UnitType unitType = Config.getUnitType(flags, data);
        if (!TextUtils.isEmpty(data)) {
            if (data.contains("L")) {
                StringBuffer stringBuffer = new StringBuffer();
                if (flags.contains("MINUS")) {
                    stringBuffer.append("-");
                }
                value = stringBuffer.append(data).toString();
            } else {
                if (flags.contains("MINUS")) {
                    value = String.valueOf(new StringBuffer().append("-").append(Float.valueOf(data)));
                } else {
                    value = String.valueOf(Float.valueOf(data));
                }
            }
            String type = getTypeStr(unitType, getActivity());
            bleDatas.add(new BleData(value, type, time));
            datasAdapter.notifyDataSetChanged();
            // Selecting the last index, size - 1, keeps the newest reading in view.
            lv_show_data.setSelection(bleDatas.size() - 1);
        }
    }

}
