/*
 * Stand-in for the time chart of the AbAndroid library (com.ab.view.chart), which no package
 * registry serves: only the members that this app calls, written from those calls.
 */
package com.ab.view.chart;

import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;

import java.util.ArrayList;
import java.util.List;

/**
 * How the chart is drawn: ranges, labels, grid, colours and margins. This stand-in draws no
 * legend, and has no panning or zooming.
 */
public class XYMultipleSeriesRenderer {
    final List<XYSeriesRenderer> renderers = new ArrayList<>();
    float labelsTextSize = 10;
    int axesColor = Color.LTGRAY;
    int xLabelsColor = Color.LTGRAY;
    int yLabelsColor = Color.LTGRAY;
    Typeface typeface = Typeface.DEFAULT;
    int xLabels = 5;
    int yLabels = 5;
    Paint.Align xLabelsAlign = Paint.Align.CENTER;
    Paint.Align yLabelsAlign = Paint.Align.RIGHT;
    int gridColor = Color.DKGRAY;
    boolean showGridX;
    boolean applyBackgroundColor;
    int backgroundColor = Color.BLACK;
    int marginsColor = Color.BLACK;
    int[] margins = {20, 30, 10, 20};
    double yAxisMin, yAxisMax;

    public void addSeriesRenderer(XYSeriesRenderer renderer) {
        renderers.add(renderer);
    }

    public void setLabelsTextSize(float size) {
        labelsTextSize = size;
    }

    public void setAxesColor(int color) {
        axesColor = color;
    }

    public void setXLabelsColor(int color) {
        xLabelsColor = color;
    }

    /**
     * The axis argument is ignored, so one colour serves every Y axis; the library keeps a
     * separate label colour for each axis index.
     */
    public void setYLabelsColor(int axis, int color) {
        yLabelsColor = color;
    }

    public void setTextTypeface(String familyName, int style) {
        typeface = Typeface.create(familyName, style);
    }

    public void setXLabels(int count) {
        xLabels = count;
    }

    public void setYLabels(int count) {
        yLabels = count;
    }

    public void setXLabelsAlign(Paint.Align align) {
        xLabelsAlign = align;
    }

    public void setYLabelsAlign(Paint.Align align) {
        yLabelsAlign = align;
    }

    public void setGridColor(int color) {
        gridColor = color;
    }

    public void setShowGridX(boolean show) {
        showGridX = show;
    }

    public void setApplyBackgroundColor(boolean apply) {
        applyBackgroundColor = apply;
    }

    public void setBackgroundColor(int color) {
        backgroundColor = color;
    }

    public void setMarginsColor(int color) {
        marginsColor = color;
    }

    /** top, left, bottom, right */
    public void setMargins(int[] margins) {
        this.margins = margins;
    }

    public void setYAxisMin(double min) {
        yAxisMin = min;
    }

    public void setYAxisMax(double max) {
        yAxisMax = max;
    }

    public double getYAxisMin() {
        return yAxisMin;
    }

    public double getYAxisMax() {
        return yAxisMax;
    }

    public void setPanEnabled(boolean x, boolean y) {
    }

    public void setZoomEnabled(boolean x, boolean y) {
    }

    public void setDisplayValue0(boolean display) {
    }

    public void setShowLegend(boolean show) {
    }
}
