package cn.net.zalvotia.clamptable.impl;

import java.util.List;

/**
 * The graph page: takes readings, clears them and saves the graph.
 */
public interface OnGraphDataListener {

    void onGetData(String data, List<String> flags, String time);

    void reset();

    void saveGraph();
}
