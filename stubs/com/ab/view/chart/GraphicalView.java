/*
 * Stand-in for the time chart of the AbAndroid library (com.ab.view.chart), which no package
 * registry serves: only the members that this app calls, written from those calls.
 */
package com.ab.view.chart;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.View;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Draws each series as a line, time along X from its first to its last point and the renderer's
 * range along Y, with labels, grid and axes.
 */
public class GraphicalView extends View {
    private final XYMultipleSeriesDataset dataset;
    private final XYMultipleSeriesRenderer renderer;
    private final SimpleDateFormat format;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    GraphicalView(Context context, XYMultipleSeriesDataset dataset, XYMultipleSeriesRenderer renderer, String format) {
        super(context);
        this.dataset = dataset;
        this.renderer = renderer;
        this.format = new SimpleDateFormat(format, Locale.US);
    }

    /**
     * Redraws the chart; may be called from any thread.
     */
    public void repaint() {
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        XYMultipleSeriesRenderer r = renderer;
        float left = r.margins[1], top = r.margins[0];
        float right = getWidth() - r.margins[3], bottom = getHeight() - r.margins[2];
        if (r.applyBackgroundColor) {
            canvas.drawColor(r.marginsColor);
            paint.setColor(r.backgroundColor);
            canvas.drawRect(left, top, right, bottom, paint);
        }
        paint.setTextSize(r.labelsTextSize);
        paint.setTypeface(r.typeface);
        // The Y range comes only from yAxisMin and yAxisMax as set, both 0 unless changed, and is
        // never taken from the data; the library instead computes a bound that was left unset from
        // the series' values.
        double minY = r.yAxisMin, maxY = r.yAxisMax;
        for (int i = 0; i <= r.yLabels; i++) {
            double value = minY + (maxY - minY) * i / r.yLabels;
            float y = bottom - (bottom - top) * i / r.yLabels;
            if (r.showGridX) {
                paint.setColor(r.gridColor);
                canvas.drawLine(left, y, right, y, paint);
            }
            paint.setColor(r.yLabelsColor);
            paint.setTextAlign(r.yLabelsAlign);
            canvas.drawText(String.valueOf(Math.round(value * 100) / 100.0), left - 8, y + r.labelsTextSize / 3, paint);
        }
        List<TimeSeries> seriesList = dataset.getSeries();
        double minX = Double.MAX_VALUE, maxX = -Double.MAX_VALUE;
        for (TimeSeries series : seriesList) {
            for (int i = 0; i < series.getItemCount(); i++) {
                minX = Math.min(minX, series.getX(i));
                maxX = Math.max(maxX, series.getX(i));
            }
        }
        if (minX > maxX) {
            return;
        }
        if (minX == maxX) {
            minX -= 1000;
            maxX += 1000;
        }
        paint.setColor(r.xLabelsColor);
        paint.setTextAlign(r.xLabelsAlign);
        for (int i = 0; i < r.xLabels; i++) {
            double time = minX + (maxX - minX) * i / (r.xLabels - 1);
            float x = (float) (left + (right - left) * (time - minX) / (maxX - minX));
            canvas.drawText(format.format(new Date((long) time)), x, bottom + r.labelsTextSize * 1.5f, paint);
        }
        paint.setColor(r.axesColor);
        canvas.drawLine(left, top, left, bottom, paint);
        canvas.drawLine(left, bottom, right, bottom, paint);
        canvas.save();
        canvas.clipRect(left, top, right, bottom);
        for (int s = 0; s < seriesList.size() && s < r.renderers.size(); s++) {
            TimeSeries series = seriesList.get(s);
            Path path = new Path();
            for (int i = 0; i < series.getItemCount(); i++) {
                float x = (float) (left + (right - left) * (series.getX(i) - minX) / (maxX - minX));
                float y = (float) (bottom - (bottom - top) * (series.getY(i) - minY) / (maxY - minY));
                if (i == 0) {
                    path.moveTo(x, y);
                } else {
                    path.lineTo(x, y);
                }
            }
            paint.setColor(r.renderers.get(s).color);
            paint.setStrokeWidth(r.renderers.get(s).lineWidth);
            paint.setStyle(Paint.Style.STROKE);
            canvas.drawPath(path, paint);
            paint.setStyle(Paint.Style.FILL);
        }
        canvas.restore();
    }
}
