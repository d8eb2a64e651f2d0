/*
 * Stand-in for the time chart of the AbAndroid library (com.ab.view.chart), which no package
 * registry serves: only the members that this app calls, written from those calls.
 */
package com.ab.view.chart;

import android.content.Context;

public class ChartFactory {

    /**
     * A view that draws the dataset's series against time, its X labels written in format.
     */
    public static GraphicalView getTimeChartView(Context context, XYMultipleSeriesDataset dataset,
                                                 XYMultipleSeriesRenderer renderer, String format) {
        return new GraphicalView(context, dataset, renderer, format);
    }
}
