/*
 * Stand-in for the XCL-Charts library (org.xclcharts), which no package registry serves: the
 * gauge's pointer, of which this app uses only the type.
 */
package org.xclcharts.renderer.plot;

public class PointerRender extends Pointer {
}
