/*
 * Stand-in for the XCL-Charts library (org.xclcharts), which no package registry serves: only the
 * members that this app calls, written from those calls.
 */
package org.xclcharts.renderer;

public class XEnum {

    public enum ChartType {
        GAUGE
    }
}
