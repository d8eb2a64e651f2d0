/*
 * Keeps one live time-series line chart of meter readings and sizes its Y axis to fit the current
 * unit and value. setDatas is the entry point for each reading: it clamps overflow values, clears
 * the series when the unit group changes, trims old points and repaints. setYAxis is called on its
 * own to pick the axis range. Both share the unit last saved by setDatas and the isMaxY latch, so
 * within one unit group the axis only grows until a change of group resets it. getView must run
 * before setDatas or reset, because both repaint the view without checking it for null.
 */
package cn.net.zalvotia.clamptable.views;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;

import cn.net.zalvotia.clamptable.R;
import cn.net.zalvotia.clamptable.utils.Config;
import cn.net.zalvotia.clamptable.utils.Config.UnitType;

import com.ab.view.chart.ChartFactory;
import com.ab.view.chart.GraphicalView;
import com.ab.view.chart.TimeSeries;
import com.ab.view.chart.XYMultipleSeriesDataset;
import com.ab.view.chart.XYMultipleSeriesRenderer;
import com.ab.view.chart.XYSeriesRenderer;

import java.util.Date;

/**
 * 折线图
 *
 */
public class SplineChartView {

	/**
	 * The single line drawn; it is the only series added to mDataset, and setDatas, reset and
	 * getmSeries all work on this same instance.
	 */
	private TimeSeries mSeries = new TimeSeries("SplinChart");
	private XYSeriesRenderer mRenderer = new XYSeriesRenderer();
	private XYMultipleSeriesDataset mDataset = new XYMultipleSeriesDataset();
	private XYMultipleSeriesRenderer mMultiRenderer 
	= new XYMultipleSeriesRenderer();
	/**
	 * Cap on the number of points held; see the trimming in setDatas.
	 */
	private static final int MAX_COUNT = 100;
	/**
	 * Unit of the readings now plotted, updated only by setDatas through saveUnitType; setYAxis
	 * compares against it to detect a change of unit group.
	 */
	private UnitType unitType = Config.DEFAULT_UNIT_TYPE;
	private GraphicalView view;
	/**
	 * Latched once a reading pushes a unit to its top range; while set, setYAxis keeps the largest
	 * range and ignores the value until a different unit group clears it.
	 */
	private boolean isMaxY = false;
	/**
	 * Shared instance for getLineGraphView; the constructor is public too, so other instances can
	 * exist beside it.
	 */
	public static SplineChartView mInstance = null;  
	private Context mContext;
	/**
	 * False after construction or reset, so the next setDatas clears the zero placeholder point
	 * before plotting.
	 */
	private boolean isAdded = false;


	public SplineChartView(Context context) {
		this.mContext= context;
		initChart();
	}

	/**
	 * Creates the shared chart on the first call with that caller's context; later calls ignore
	 * their context and return the same object.
	 */
	public static synchronized SplineChartView getLineGraphView(Context context){
		if (mInstance == null) {  
			mInstance = new SplineChartView(context);  
		}
		return mInstance;  
	}
	/**
	 * initial
	 */
	private void initChart() {
		mRenderer.setColor(Color.RED); // 颜色
		mRenderer.setFillPoints(true);
		mRenderer.setLineWidth(2.0f);
		// Sets the first range from the default unit with value 0, before the series renderer is
		// registered.
		setYAxis(unitType,0);
		mMultiRenderer.addSeriesRenderer(mRenderer);
		mMultiRenderer.setLabelsTextSize(28);
		mMultiRenderer.setAxesColor(Color.WHITE);
		mMultiRenderer.setXLabelsColor(Color.RED);//X Y轴颜色
		mMultiRenderer.setYLabelsColor(0, Color.WHITE);
		mMultiRenderer.setTextTypeface("iMulTimeter",Typeface.BOLD);
		mMultiRenderer.setXLabels(6);
		mMultiRenderer.setXLabelsAlign(Paint.Align.CENTER);
		mMultiRenderer.setYLabelsAlign(Paint.Align.RIGHT);
		mMultiRenderer.setPanEnabled(false,false);
		mMultiRenderer.setZoomEnabled(false,false);
		mMultiRenderer.setGridColor(
				mContext.getResources().getColor(R.color.white_theme_50));
		mMultiRenderer.setShowGridX(true);
		mMultiRenderer.setDisplayValue0(true);
		// Seeds the series with one zero point at the current time so the chart has data to draw
		// before the first reading arrives.
		mSeries.add(new Date(System.currentTimeMillis()).getTime(), 0);
		mDataset.addSeries(mSeries);
		mMultiRenderer.setApplyBackgroundColor(true);
		mMultiRenderer.setBackgroundColor(
				mContext.getResources().getColor(R.color.system_theme));
		mMultiRenderer.setMarginsColor(
				mContext.getResources().getColor(R.color.system_theme));
		mMultiRenderer.setMargins(new int[] { 60, 140, 80, 0});
		mMultiRenderer.setShowLegend(false);

	}

	/**
	 * 设置Y轴 最大最小值
	 * @param unitType
	 * @param data
	 */
	public void setYAxis(UnitType unitType,double data) {
		// Range used for any unit that reaches the default branch of the switch.
		double max = 400;
		// A different unit group clears the latch so the new unit starts again from its smallest
		// range.
		if (!isUnitTypeEquals(unitType)){
			isMaxY=false;
		}
		switch (unitType) {
			case ACV_MV:
			case DCV_MV:
			case OHM:
			case UNKNOWN_400:
				max = 400;
				break;
			case ACV_V:
			case DCV_V:
				// Example: with DCV_V and no latch, data 25 gives max 40 and an axis of -40 to 40;
				// data 500 gives 1000 and sets the latch, so a later reading of 2 still keeps
				// 1000.
				if (!isMaxY) {
					if (Math.abs(data) <= 4) {
						max = 4;
					} else if (Math.abs(data) > 4 && Math.abs(data) <= 40) {
						max = 40;
					} else if (Math.abs(data) > 40 && Math.abs(data) <= 400) {
						max = 400;
					} else {
						max = 1000;//放大到最大
						isMaxY = true;
					}
				}else {
					max = 1000;
				}
				break;
			case DCA_A:
				if (!isMaxY) {
					if (Math.abs(data) <= 4) {
						max = 4;
					} else {
						max = 40;
						isMaxY = true;
					}
				} else {
					max = 40;
				}
				break;
			case ACA_uA:
			case DCA_uA:
				if (!isMaxY) {
					if (Math.abs(data) <= 400) {
						max = 400;
					} else {
						max = 4000;
						isMaxY = true;
					}
				} else {
					max = 4000;
				}
				break;
			case ACA_mA:
			case DCA_mA:
				if (!isMaxY) {
					if (Math.abs(data) <= 40) {
						max = 40;
					} else {
						max = 400;
						isMaxY = true;
					}
				} else {
					max = 400;
				}
				break;
			case ACA_A:
				if (!isMaxY) {
					if (Math.abs(data) <= 10) {
						max = 10;
					} else if (Math.abs(data) > 10 && Math.abs(data) <= 400) {
						max = 400;
					} else {
						max = 1000;
						isMaxY = true;
					}
				} else {
					max = 1000;
				}
				break;
			case KOHM:
			case CAP_nF:
				if (!isMaxY) {
					if (Math.abs(data) <= 4) {
						max = 4;
					} else if (Math.abs(data) > 4 && Math.abs(data) <= 40) {
						max = 40;
					} else {
						max = 400;
						isMaxY = true;
					}
				} else {
					max = 400;
				}
				break;
			case MOHM:
				if (!isMaxY) {
					if (Math.abs(data) <= 4) {
						max = 4;
					} else {
						max = 40;
						isMaxY = true;
					}
				} else {
					max = 40;
				}
				break;
			case CAP_uF:
				if (!isMaxY) {
					if (Math.abs(data) <= 4) {
						max = 4;
					} else if (Math.abs(data) > 4 && Math.abs(data) <= 40) {
						max = 40;
					} else {
						max = 100;
						isMaxY = true;
					}
				} else {
					max = 100;
				}
				break;
			case FRE_MHz:
				max = 10;
				break;
			case FRE_Hz:
			case FRE_kHz:
				if (!isMaxY) {
					if (Math.abs(data) <= 10) {
						max = 10;
					} else if (Math.abs(data) > 10 && Math.abs(data) <= 100) {
						max = 100;
					} else {
						max = 1000;
						isMaxY = true;
					}
				} else {
					max = 1000;
				}
				break;
			case DUTY:
				max = 100;
				break;
			case DIODE_V:
				max = 4;
				break;
			case TMP_C:
				if (!isMaxY) {
					if (Math.abs(data) <= 40) {
						max = 40;
					} else if (Math.abs(data) > 40 && Math.abs(data) <= 400) {
						max = 400;
					} else {
						max = 1200;
						isMaxY = true;
					}
				} else {
					max = 1200;
				}
				break;
			case UNKNOWN_1000:
				max = 1000;
				break;
			default:
				break;
		}
		// The axis is always symmetric around zero, so negative readings fit the same range.
		mMultiRenderer.setYAxisMin(0 - max);
		mMultiRenderer.setYAxisMax(max);
		// The label count depends on the range: 8 labels for 4, 40, 400 and 4000, 24 for 1200, and
		// 20 for 1000, 100 and 10.
		if (max ==4 ||max ==40 || max == 400 ||max==4000){
			mMultiRenderer.setYLabels(8);
		}else if (max == 1200){
			mMultiRenderer.setYLabels(24);
		}else if (max == 1000||max == 100 ||max == 10){
			mMultiRenderer.setYLabels(20);
		}
		// Before getView has built the view there is nothing to redraw; the renderer change shows
		// once the view exists.
		if (view != null) {
			view.repaint();
		}
	}

	/**
	 * Builds the time chart on the first call and reuses it after that, with X labels formatted as
	 * hours, minutes and seconds; setDatas and reset depend on this call having been made.
	 */
	public GraphicalView getView() {
		if(view == null)
		{
			view = ChartFactory.getTimeChartView(mContext, mDataset, 
					mMultiRenderer, "HH:mm:ss");
		}
		return view;
	}

	/**
	 * Adds one reading at the given time, with d in the unit's own scale; it leaves the Y axis
	 * alone, and callers set that through setYAxis.
	 */
	public void setDatas (UnitType unitType,Date date,double d) {
		// an overflow reading is drawn at the top of the unit's range
		if (d == Math.abs(Double.MAX_VALUE)){
			switch (unitType) {
				case ACV_MV:
				case DCV_MV:
				case OHM:
				case UNKNOWN_400:
					d = 400;
					break;
				case ACV_V:
				case DCV_V:
					d = 1000;
					break;
				case DCA_A:
					d = 40;
					break;
				case ACA_uA:
				case DCA_uA:
					d = 4000;
					break;
				case ACA_mA:
				case DCA_mA:
					d = 400;
					break;
				case ACA_A:
					d = 1000;
					break;
				case KOHM:
				case CAP_nF:
					d = 400;
					break;
				case MOHM:
					d = 40;
					break;
				case CAP_uF:
					d = 100;
					break;
				case FRE_MHz:
					d = 10;
					break;
				case FRE_Hz:
				case FRE_kHz:
					d = 1000;
					break;
				case DUTY:
					d = 100;
					break;
				case DIODE_V:
					d = 4;
					break;
				case TMP_C:
					d = 1200;
					break;
				case UNKNOWN_1000:
					d = 1000;
					break;
				default:
					break;
			}
		}
		if (d == Double.MIN_VALUE){
			d = -d;
		}

		// A new unit group starts an empty series. For the same group, the first reading after
		// construction or reset also clears, which drops the zero placeholder. Either clear happens
		// once, so the readings after it are kept.
		if (!isUnitTypeEquals(unitType)){
			mSeries.clear();
			isAdded=true;
		}else {
			if (!isAdded){
				mSeries.clear();
				isAdded=true;
			}
		}
		// Must follow the group check above, because that check compares against the unit saved by
		// the previous call.
		saveUnitType(unitType);
		
		
		// Once 100 points are held, the oldest 50 are removed before the new one is added, so the
		// series never exceeds 100.
		if (mSeries.getItemCount() >= MAX_COUNT) {
			for (int i = 0; i < 50; i++) {
				mSeries.remove(0);
			}
		}
		mSeries.add(date, d);
		view.repaint();

	}

	/**
	 * True for the same unit, or when both units are the AC and DC forms of one pair: A, uA, mA, V
	 * or mV. For example DCA_mA after ACA_mA counts as equal, so the series and the latch are
	 * kept.
	 */
	private boolean isUnitTypeEquals(UnitType unitType){

		return this.unitType == unitType || ((this.unitType == UnitType.ACA_A || this.unitType == UnitType.DCA_A) && (unitType == UnitType.ACA_A || unitType == UnitType.DCA_A)) ||((this.unitType == UnitType.ACA_uA || this.unitType == UnitType.DCA_uA) && (unitType == UnitType.ACA_uA || unitType == UnitType.DCA_uA)) ||((this.unitType == UnitType.ACA_mA || this.unitType == UnitType.DCA_mA) && (unitType == UnitType.ACA_mA || unitType == UnitType.DCA_mA)) ||((this.unitType == UnitType.ACV_V || this.unitType == UnitType.DCV_V) && (unitType == UnitType.ACV_V || unitType == UnitType.DCV_V))||((this.unitType == UnitType.ACV_MV || this.unitType == UnitType.DCV_MV) && (unitType == UnitType.ACV_MV || unitType == UnitType.DCV_MV));

	}
	
	/**
	 * savetype
	 * @param type
	 */
	private void saveUnitType(UnitType type) {
		// Both branches leave unitType equal to type.
		if (unitType == null) {
			unitType = type;
		} else if (!unitType.equals(type)) {
			unitType = type;
		}
	}

	/**
	 * Returns the chart to its starting state: a single zero point at the current time, with the
	 * next reading set to clear it. The unit and the latch keep their values.
	 */
	public void reset(){
		mSeries.clear();
		mSeries.add(new Date(System.currentTimeMillis()).getTime(), 0);
		isAdded=false;
		view.repaint();
	}

	/**
	 * Returns the live series rather than a copy, so changes callers make show on the chart at the
	 * next repaint.
	 */
	public TimeSeries getmSeries() {
		return mSeries;
	}
}
