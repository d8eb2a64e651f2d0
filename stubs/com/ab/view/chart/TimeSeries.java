/*
 * Stand-in for the time chart of the AbAndroid library (com.ab.view.chart), which no package
 * registry serves: only the members that this app calls, written from those calls.
 */
package com.ab.view.chart;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Points in the order added, x being a time in milliseconds.
 */
public class TimeSeries {
    private final String title;
    private final List<double[]> points = new ArrayList<>();

    public TimeSeries(String title) {
        this.title = title;
    }

    public synchronized void add(Date x, double y) {
        add(x.getTime(), y);
    }

    public synchronized void add(double x, double y) {
        points.add(new double[]{x, y});
    }

    public synchronized void remove(int index) {
        points.remove(index);
    }

    public synchronized void clear() {
        points.clear();
    }

    public synchronized int getItemCount() {
        return points.size();
    }

    public synchronized double getX(int index) {
        return points.get(index)[0];
    }

    public synchronized double getY(int index) {
        return points.get(index)[1];
    }
}
