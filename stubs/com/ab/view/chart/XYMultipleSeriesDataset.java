/*
 * Stand-in for the time chart of the AbAndroid library (com.ab.view.chart), which no package
 * registry serves: only the members that this app calls, written from those calls.
 */
package com.ab.view.chart;

import java.util.ArrayList;
import java.util.List;

public class XYMultipleSeriesDataset {
    private final List<TimeSeries> series = new ArrayList<>();

    public void addSeries(TimeSeries s) {
        series.add(s);
    }

    List<TimeSeries> getSeries() {
        return series;
    }
}
