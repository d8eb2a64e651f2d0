/*
 * Stand-in for the XCL-Charts library (org.xclcharts), which no package registry serves: only the
 * members that this app calls, written from those calls. A circular chart drawn into a range of
 * the canvas; subclasses draw in postRender.
 */
package org.xclcharts.renderer;

import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Canvas;

public abstract class CirChart {

    private float width, height;
    private final Paint labelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    /** The drawing area; the chart's centre lies on its centre line */
    protected final PlotArea plotArea = new PlotArea();

    public class PlotArea {
        public float getCenterX() {
            return width / 2;
        }
    }

    public CirChart() {
        labelPaint.setColor(Color.BLACK);
        labelPaint.setTextSize(18);
    }

    public abstract XEnum.ChartType getType();

    public void setChartRange(float width, float height) {
        this.width = width;
        this.height = height;
    }

    public float getWidth() {
        return width;
    }

    public float getBottom() {
        return height;
    }

    public float getRadius() {
        return Math.min(width, height) / 2;
    }

    public boolean isShowBorder() {
        return false;
    }

    public float getBorderWidth() {
        return 0;
    }

    public Paint getLabelPaint() {
        return labelPaint;
    }

    public boolean render(Canvas canvas) throws Exception {
        return postRender(canvas);
    }

    protected boolean postRender(Canvas canvas) throws Exception {
        return true;
    }

    public float div(float v1, float v2) {
        return v1 / v2;
    }

    public float mul(float v1, float v2) {
        return v1 * v2;
    }

    public float add(float v1, float v2) {
        return v1 + v2;
    }

    public float sub(float v1, float v2) {
        return v1 - v2;
    }
}
