/*
 * Stand-in for the time chart of the AbAndroid library (com.ab.view.chart), which no package
 * registry serves: only the members that this app calls, written from those calls.
 */
package com.ab.view.chart;

import android.graphics.Color;

/**
 * How one series is drawn: a line of this colour and width.
 */
public class XYSeriesRenderer {
    int color = Color.BLUE;
    float lineWidth = 1;

    public void setColor(int color) {
        this.color = color;
    }

    public void setLineWidth(float lineWidth) {
        this.lineWidth = lineWidth;
    }

    /** This stand-in draws lines only, no point marks. */
    public void setFillPoints(boolean fill) {
    }
}
