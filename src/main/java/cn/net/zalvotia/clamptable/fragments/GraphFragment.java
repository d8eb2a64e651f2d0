/*
 * Plots readings on a SplineChartView placed inside ll_graph. onGetData turns each raw string and
 * its flags into a signed y value, sets the Y axis for that unit type and value, then adds the
 * point at the time parsed from the time string. saveGraph captures the screen without the status
 * bar on a worker thread and passes the export result to sendMsg. reset and onDestroy both clear
 * the chart.
 */
package cn.net.zalvotia.clamptable.fragments;

import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import cn.net.zalvotia.clamptable.R;
import cn.net.zalvotia.clamptable.fragments.base.MyFragment;
import cn.net.zalvotia.clamptable.impl.OnGraphDataListener;
import cn.net.zalvotia.clamptable.utils.Config;
import cn.net.zalvotia.clamptable.utils.ExportExcel;
import cn.net.zalvotia.clamptable.utils.ScreenUtils;
import cn.net.zalvotia.clamptable.views.SplineChartView;
import cn.net.zalvotia.clamptablelibrary.utils.ParseData;
import cn.net.zalvotia.clamptablelibrary.utils.T;

import java.util.List;

/**
 * 绘图
 */
public class GraphFragment extends MyFragment implements View.OnClickListener, OnGraphDataListener {
    private View view;
    private Handler mHandler = new Handler();
    private LinearLayout ll_graph;
    private SplineChartView chartView;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        if (view == null) {
            view = inflater.inflate(R.layout.fragment_graph, container, false);
        }
        ViewGroup parent = (ViewGroup) view.getParent();
        if (parent != null) {
            parent.removeView(view);
        }
        initViews();
        initEvents();
        return view;
    }

    private void initViews() {
        ll_graph = (LinearLayout) view.findViewById(R.id.ll_graph);
        // The chart's view may still belong to a layout from an earlier onCreateView, so it is
        // removed from that parent before being added to ll_graph.
        chartView = SplineChartView.getLineGraphView(getActivity());
        ViewGroup parent = (ViewGroup) chartView.getView().getParent();
        if (parent != null) {
            parent.removeView(chartView.getView());
            ll_graph.addView(chartView.getView());
        } else {
            ll_graph.addView(chartView.getView());
        }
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
    public void saveGraph() {
        // Saving needs at least two points in the series, and with zero or one only the no-data
        // toast is shown.
        if (chartView.getmSeries().getItemCount() > 1) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    String date = ParseData.getTxtTime();
                    // The same timestamp string is passed to saveGraph along with the screen
                    // bitmap.
                    sendMsg(ExportExcel.saveGraph(date, getActivity(), ScreenUtils.snapShotWithoutStatusBar(getActivity())));
                }
            }).start();
        } else {
            T.showShort(getActivity(), R.string.no_data);
        }
    }

    @Override
    public void onGetData(String data, List<String> flags, String time) {
        // y stays 0 for null or empty data, and that 0 is still plotted.
        double y = 0;
        Config.UnitType unitType = Config.getUnitType(flags, data);
        if (!TextUtils.isEmpty(data)) {
            // Data containing "L" is plotted at the extreme, +Double.MAX_VALUE or
            // -Double.MAX_VALUE with "MINUS". Other data is parsed, so "3.2" with "MINUS" gives
            // -3.2, and non-numeric text throws NumberFormatException.
            if (data.contains("L")) {
                if (flags.contains("MINUS")) {
                    y = -Double.MAX_VALUE;
                } else {
                    y = Double.MAX_VALUE;
                }
            } else {
                if (flags.contains("MINUS")) {
                    y = -Double.valueOf(data);
                } else {
                    y = Double.valueOf(data);
                }
            }
        }
        // The axis is updated for this unit and value before the point itself is added.
        chartView.setYAxis(unitType, y);
        chartView.setDatas(unitType, ParseData.stringToDate(time), y);
    }

    @Override
    public void reset() {
        chartView.reset();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The chart is also cleared when the fragment is destroyed, not only on an explicit reset.
        chartView.reset();
    }
}
