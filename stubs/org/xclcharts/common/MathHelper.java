/*
 * Stand-in for the XCL-Charts library (org.xclcharts), which no package registry serves: only the
 * members that this app calls, written from those calls.
 */
package org.xclcharts.common;

public class MathHelper {

    private static final MathHelper instance = new MathHelper();

    private float posX, posY;

    public static MathHelper getInstance() {
        return instance;
    }

    /**
     * The point at angle degrees (clockwise from the positive x axis, as on a canvas) on the
     * circle of radius r around (cx, cy); read it with getPosX and getPosY.
     */
    public void calcArcEndPointXY(float cx, float cy, float r, float angle) {
        double radians = Math.toRadians(angle);
        posX = (float) (cx + r * Math.cos(radians));
        posY = (float) (cy + r * Math.sin(radians));
    }

    public float getPosX() {
        return posX;
    }

    public float getPosY() {
        return posY;
    }

    public double add(double v1, double v2) {
        return v1 + v2;
    }
}
