/*
 * Draws a semicircular gauge for signed meter readings on an XCL-Charts GraphicalView, with all
 * drawing handed to a MyGaugeChart. A caller passes a unit type and a reading to setAngle, which
 * picks a full scale symmetric about zero and turns the reading into a needle angle. The same pair
 * goes to setTickAndLabel, which picks the matching dial labels and tick count. Both methods push
 * the view's state into the chart through chartRender and then invalidate. They use the same
 * thresholds for each unit, so the needle and the dial agree only when both get the same type and
 * reading.
 */
package cn.net.zalvotia.clamptable.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.AttributeSet;

import cn.net.zalvotia.clamptable.utils.Config;
import cn.net.zalvotia.clamptablelibrary.utils.L;

import java.util.ArrayList;
import java.util.List;

import org.xclcharts.view.GraphicalView;

/**
 * The view keeps the gauge's label list, partition colours and needle angle, and copies them into
 * chart on every chartRender call.
 */
public class GaugeChartView extends GraphicalView {
    private static final String TAG = "GaugeChartView";
    /**
     * Created once in initView and used by every constructor path, so it is non-null before
     * onSizeChanged or render can run.
     */
    private MyGaugeChart chart;

    /**
     * Dial captions from left end to right end. setTickAndLabel clears and refills this list on
     * each call.
     */
    private List<String> mLabels = new ArrayList<>();
    /**
     * Colours for the gauge's partition bands, added once by chartDataSet.
     */
    private List<Integer> mPartitionSet = new ArrayList<>();
    /**
     * Needle angle in degrees, 0 to 180 for in-range readings. The start value of 90 is the centre
     * of the dial, which is where a reading of 0 falls on any scale.
     */
    private float mAngle = 90f;
    /**
     * Sets the scale only once, in initView; setAngle and setTickAndLabel take their own type
     * argument and leave this field unchanged.
     */
    private Config.UnitType type = Config.UnitType.DCV_MV;

    public GaugeChartView(Context context) {
        super(context);
        initView(context);
    }

    public GaugeChartView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public GaugeChartView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView(context);
    }

    /**
     * The order matters: the chart must exist before the colours and labels are pushed, and the
     * partitions are added before the first render so the bands appear from the start.
     */
    private void initView(Context context) {
        chart = new MyGaugeChart(context);
        chartDataSet();
        chartRender();
        // Fills the labels for the default unit with reading 0, which selects the 400 scale, and
        // renders again so the first frame shows a full dial.
        setTickAndLabel(type, 0);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Passes the new view size to the chart as its drawing area, so the gauge rescales
        // whenever the layout changes.
        chart.setChartRange(w, h);
    }

    /**
     * Despite its name, currentAngle is the signed reading, not an angle. Each case picks a full
     * scale from the reading's magnitude and maps the reading onto it. Example for DCV_V with -25:
     * |-25| is above 4 and at most 40, so the scale is 40 and the angle is (-25 + 40) * 180 / 80 =
     * 33.75.
     */
    public void setAngle(Config.UnitType type, float currentAngle) {

        // There is no default branch, so a unit type not listed here leaves mAngle at its last
        // value.
        switch (type) {
            case ACV_MV:
            case DCV_MV:
            case OHM:
                mAngle = getCurrentAngle(currentAngle, 400f);
                break;
            case ACV_V:
            case DCV_V:
                // The bounds are inclusive, so a reading of exactly 4 stays on the 4 scale and
                // 4.01 moves to 40. Taking the absolute value gives a negative reading the same
                // scale as a positive one.
                if (Math.abs(currentAngle) <= 4f) {
                    mAngle = getCurrentAngle(currentAngle, 4f);
                } else if (Math.abs(currentAngle) > 4f
                        && Math.abs(currentAngle) <= 40f) {
                    mAngle = getCurrentAngle(currentAngle, 40f);
                } else if (Math.abs(currentAngle) > 40f
                        && Math.abs(currentAngle) <= 400f) {
                    mAngle = getCurrentAngle(currentAngle, 400f);
                } else {
                    // Readings above 400 in magnitude use the 1000 scale, matching the 21-label
                    // dial that setTickAndLabel picks for the same case.
                    mAngle = getCurrentAngle(currentAngle, 1000f);
                }
                break;
            case ACA_uA:
            case DCA_uA:
                if (Math.abs(currentAngle) <= 400f) {
                    mAngle = getCurrentAngle(currentAngle, 400f);
                } else {
                    mAngle = getCurrentAngle(currentAngle, 4000f);
                }
                break;
            case ACA_mA:
            case DCA_mA:
                if (Math.abs(currentAngle) <= 40f) {
                    mAngle = getCurrentAngle(currentAngle, 40f);
                } else {
                    mAngle = getCurrentAngle(currentAngle, 400f);
                }
                break;
            case DCA_A:
                if (Math.abs(currentAngle) <= 4f) {
                    mAngle = getCurrentAngle(currentAngle, 4f);
                } else {
                    mAngle = getCurrentAngle(currentAngle, 40f);
                }
                break;
            case ACA_A:
                if (Math.abs(currentAngle) <= 10f) {
                    mAngle = getCurrentAngle(currentAngle, 10f);
                } else if (Math.abs(currentAngle) > 10f
                        && Math.abs(currentAngle) <= 400f) {
                    mAngle = getCurrentAngle(currentAngle, 400f);
                } else {
                    mAngle = getCurrentAngle(currentAngle, 1000f);
                }
                break;
            case KOHM:
            case CAP_nF:
                if (Math.abs(currentAngle) <= 4f) {
                    mAngle = getCurrentAngle(currentAngle, 4f);
                } else if (Math.abs(currentAngle) > 4f
                        && Math.abs(currentAngle) <= 40f) {
                    mAngle = getCurrentAngle(currentAngle, 40f);
                } else {
                    mAngle = getCurrentAngle(currentAngle, 400f);
                }
                break;
            case MOHM:
                if (Math.abs(currentAngle) <= 4f) {
                    mAngle = getCurrentAngle(currentAngle, 4f);
                } else {
                    mAngle = getCurrentAngle(currentAngle, 40f);
                }
                break;
            case CAP_uF:
                if (Math.abs(currentAngle) <= 4f) {
                    mAngle = getCurrentAngle(currentAngle, 4f);
                } else if (Math.abs(currentAngle) > 4f
                        && Math.abs(currentAngle) <= 40f) {
                    mAngle = getCurrentAngle(currentAngle, 40f);
                } else {
                    mAngle = getCurrentAngle(currentAngle, 100f);
                }
                break;
            case FRE_Hz:
            case FRE_kHz:
                if (Math.abs(currentAngle) <= 10f) {
                    mAngle = getCurrentAngle(currentAngle, 10f);
                } else if (Math.abs(currentAngle) > 10f
                        && Math.abs(currentAngle) <= 100f) {
                    mAngle = getCurrentAngle(currentAngle, 100f);
                } else {
                    mAngle = getCurrentAngle(currentAngle, 1000f);
                }
                break;
            case FRE_MHz:
                // MHz always uses the 10 scale, whatever the reading.
                mAngle = getCurrentAngle(currentAngle, 10f);
                break;
            case DUTY:
                mAngle = getCurrentAngle(currentAngle, 100f);
                break;
            case DIODE_V:
                mAngle = getCurrentAngle(currentAngle, 4f);
                break;
            case TMP_C:
                if (Math.abs(currentAngle) <= 40f) {
                    mAngle = getCurrentAngle(currentAngle, 40f);
                } else if (Math.abs(currentAngle) > 40f
                        && Math.abs(currentAngle) <= 400f) {
                    mAngle = getCurrentAngle(currentAngle, 400f);
                } else {
                    mAngle = getCurrentAngle(currentAngle, 1200f);
                }
                break;
            case UNKNOWN_400:
                mAngle = getCurrentAngle(currentAngle, 400f);
                break;
            case UNKNOWN_1000:
                mAngle = getCurrentAngle(currentAngle, 1000f);
                break;
        }
        // Pushes the new angle into the chart, then asks for a redraw so render runs with it.
        chartRender();
        this.invalidate();
    }

    /**
     * Maps the range -degree to +degree linearly onto 0 to 180. With degree 400: -400 gives 0, 0
     * gives 90, 200 gives 600 * 180 / 800 = 135, and 400 gives 180.
     */
    private float getCurrentAngle(float angle, float degree) {
        return (angle + degree) * 180 / (2 * degree);
    }

    /**
     * Copies the paints, labels, partitions and needle angle into the chart. Any exception is
     * logged and not rethrown, so a failed setter leaves the chart with whatever it had before.
     */
    public void chartRender() {
        try {
            chart.getTickPaint().setColor(Color.rgb(226, 235, 245));
            chart.getLabelPaint().setColor(Color.rgb(226, 235, 245));
            chart.setCategories(mLabels);
            chart.setPartition(mPartitionSet);

            // 指针颜色
            chart.getPointerLinePaint().setColor(Color.rgb(255, 59, 73));
            // A 5-pixel stroke for the needle line; the centre circle below uses the same red.
            chart.getPointerLinePaint().setStrokeWidth(5f);
            chart.getPinterCirclePaint().setColor(Color.rgb(255, 59, 73));

            // 设置指针当前角度
            chart.setCurrentAngle(mAngle);

        } catch (Exception e) {
            // Callers such as setAngle still call invalidate after a failure here, so the view
            // redraws with the chart's previous state.
            L.e(TAG, e.toString());
        }
    }

    /**
     * Two alternating band colours. They are only added, never cleared, so calling this again
     * would add duplicate entries.
     */
    private void chartDataSet() {
        mPartitionSet.add(Color.rgb(73, 84, 104));
        mPartitionSet.add(Color.rgb(57, 68, 88));
    }

    /**
     * Uses the same unit and magnitude thresholds as setAngle. The tick count is always 2 *
     * (labels - 1) + 1, which puts one minor tick between each pair of labels: 9 labels give 17,
     * 13 give 25 and 21 give 41.
     */
    public void setTickAndLabel(Config.UnitType type, float currentAngle) {
        // The list is cleared before the switch, so a unit type with no case leaves the dial with
        // no labels.
        mLabels.clear();
        String[] strings = new String[]{};
        switch (type) {
            case ACV_MV:
            case DCV_MV:
            case OHM:
                strings = getLabels(400);
                // 9 labels span 8 intervals; doubling them and adding the end tick gives 17.
                chart.setTickSteps(17);
                break;
            case ACV_V:
            case DCV_V:
                if (Math.abs(currentAngle) <= 4f) {
                    strings = getLabels(4);
                    chart.setTickSteps(17);
                } else if (Math.abs(currentAngle) > 4f
                        && Math.abs(currentAngle) <= 40f) {
                    strings = getLabels(40);
                    chart.setTickSteps(17);
                } else if (Math.abs(currentAngle) > 40f
                        && Math.abs(currentAngle) <= 400f) {
                    strings = getLabels(400);
                    chart.setTickSteps(17);
                } else {
                    strings = getLabels(1000);
                    // The 1000 scale has 21 labels, so 20 intervals times 2 plus 1 gives 41 ticks.
                    chart.setTickSteps(41);
                }
                break;
            case ACA_uA:
            case DCA_uA:
                if (Math.abs(currentAngle) <= 400f) {
                    strings = getLabels(400);
                } else {
                    strings = getLabels(4000);
                }
                chart.setTickSteps(17);
                break;
            case ACA_mA:
            case DCA_mA:
                if (Math.abs(currentAngle) <= 40f) {
                    strings = getLabels(40);
                } else {
                    strings = getLabels(400);
                }
                chart.setTickSteps(17);
                break;
            case DCA_A:
                if (Math.abs(currentAngle) <= 4f) {
                    strings = getLabels(4);
                } else {
                    strings = getLabels(40);
                }
                chart.setTickSteps(17);
                break;
            case ACA_A:
                if (Math.abs(currentAngle) <= 10f) {
                    strings = getLabels(10);
                    chart.setTickSteps(41);
                } else if (Math.abs(currentAngle) > 10f
                        && Math.abs(currentAngle) <= 400f) {
                    strings = getLabels(400);
                    chart.setTickSteps(17);
                } else {
                    strings = getLabels(1000);
                    chart.setTickSteps(41);
                }
                break;
            case KOHM:
            case CAP_nF:
                if (Math.abs(currentAngle) <= 4f) {
                    strings = getLabels(4);
                } else if (Math.abs(currentAngle) > 4f
                        && Math.abs(currentAngle) <= 40f) {
                    strings = getLabels(40);
                } else {
                    strings = getLabels(400);
                }
                chart.setTickSteps(17);
                break;
            case MOHM:
                if (Math.abs(currentAngle) <= 4f) {
                    strings = getLabels(4);
                } else {
                    strings = getLabels(40);
                }
                chart.setTickSteps(17);
                break;
            case CAP_uF:
                if (Math.abs(currentAngle) <= 4f) {
                    strings = getLabels(4);
                    chart.setTickSteps(17);
                } else if (Math.abs(currentAngle) > 4f
                        && Math.abs(currentAngle) <= 40f) {
                    strings = getLabels(40);
                    chart.setTickSteps(17);
                } else {
                    strings = getLabels(100);
                    chart.setTickSteps(41);
                }
                break;
            case FRE_Hz:
            case FRE_kHz:
                if (Math.abs(currentAngle) <= 10f) {
                    strings = getLabels(10);
                } else if (Math.abs(currentAngle) > 10f
                        && Math.abs(currentAngle) <= 100f) {
                    strings = getLabels(100);
                } else {
                    strings = getLabels(1000);
                }
                chart.setTickSteps(41);
                break;
            case FRE_MHz:
                strings = getLabels(10);
                chart.setTickSteps(41);
                break;
            case DUTY:
                strings = getLabels(100);
                chart.setTickSteps(41);
                break;
            case DIODE_V:
                strings = getLabels(4);
                chart.setTickSteps(17);
                break;
            case TMP_C:
                if (Math.abs(currentAngle) <= 40f) {
                    strings = getLabels(40);
                    chart.setTickSteps(17);
                } else if (Math.abs(currentAngle) > 40f
                        && Math.abs(currentAngle) <= 400f) {
                    strings = getLabels(400);
                    chart.setTickSteps(17);
                } else {
                    strings = getLabels(1200);
                    // 13 labels for the 1200 scale give 12 intervals, so 12 * 2 + 1 = 25 ticks.
                    chart.setTickSteps(25);
                }
                break;
            case UNKNOWN_400:
                strings = getLabels(400);
                chart.setTickSteps(17);
                break;
            case UNKNOWN_1000:
                strings = getLabels(1000);
                chart.setTickSteps(41);
                break;
        }
        // An empty array here means getLabels had no labels for that scale, which leaves mLabels
        // empty.
        if (strings.length != 0) {
            for (int i = 0; i < strings.length; i++) {
                mLabels.add(strings[i]);
            }
        }
        // Renders and redraws even when only the labels changed, so a label change shows without a
        // separate call to setAngle.
        chartRender();
        this.invalidate();
    }

    /**
     * Each array reads from the negative end through 0 to the positive end, showing magnitudes
     * without signs. The middle label is 0, which matches the 90-degree centre from
     * getCurrentAngle.
     */
    private String[] getLabels(int fullScale) {
        // Any full scale without a case returns this empty array. Every value passed in by
        // setTickAndLabel has a case.
        String[] strings = new String[]{};
        switch (fullScale) {
            case 4:
                strings = (new String[]{"4", "3", "2", "1", "0", "1", "2", "3", "4"});
                break;
            case 10:
                strings = (new String[]{"10", "9", "8", "7", "6", "5", "4", "3", "2", "1", "0", "1", "2", "3", "4",
                        "5", "6", "7", "8", "9", "10"});
                break;
            case 40:
                strings = (new String[]{"40", "30", "20", "10", "0", "10", "20", "30", "40"});
                break;
            case 100:
                strings = (new String[]{"100", "90", "80", "70", "60", "50", "40", "30", "20", "10", "0", "10", "20", "30", "40", "50", "60", "70", "80", "90", "100"});
                break;
            case 400:
                strings = (new String[]{"400", "300", "200", "100", "0", "100", "200", "300", "400"});
                break;
            case 1000:
                strings = (new String[]{"1000", "900", "800", "700", "600", "500", "400", "300", "200", "100", "0", "100", "200", "300", "400", "500", "600", "700", "800", "900", "1000"});
                break;
            case 1200:
                strings = (new String[]{"1200", "1000", "800", "600", "400", "200", "0", "200", "400", "600", "800", "1000", "1200"});
                break;
            case 4000:
                strings = (new String[]{"4000", "3000", "2000", "1000", "0", "1000", "2000", "3000", "4000"});
                break;
        }
        return strings;
    }

    @Override
    public void render(Canvas canvas) {
        // Drawing errors from the chart are logged and dropped, so a failed frame leaves the
        // canvas without the gauge and does not stop the view.
        try {
            chart.render(canvas);
        } catch (Exception e) {
            L.e(TAG, e.toString());
        }
    }
}
