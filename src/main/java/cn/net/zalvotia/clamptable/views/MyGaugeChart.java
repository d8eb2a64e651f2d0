/*
 * Draws a half-circle gauge on top of the base circular chart: a fan of ticks, up to two nested
 * coloured half-disks, text labels along the arc, a pointer line and a small hub. postRender lets
 * the parent draw first and then renderPlot paints each layer in a fixed order, so later layers
 * cover earlier ones. Every layer shares one centre (plot-area centre X, getCirY baseline) and one
 * size (getRadius). Callers set ticks, labels, colours and pointer angle through the setters
 * before the chart is drawn. Label text scales with RATIO, taken from the screen size.
 */
package cn.net.zalvotia.clamptable.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.Log;

import java.util.List;

import org.xclcharts.common.DensityUtil;
import org.xclcharts.common.DrawHelper;
import org.xclcharts.common.MathHelper;
import org.xclcharts.renderer.CirChart;
import org.xclcharts.renderer.XEnum;
import org.xclcharts.renderer.plot.Pointer;
import org.xclcharts.renderer.plot.PointerRender;

public class MyGaugeChart extends CirChart
{
	/**
	 * Zero offset of the arc: ticks and labels run from 180 to 360 degrees, the same upper half
	 * that drawArc(start 180, sweep 180) fills.
	 */
	private static final int mStartAngle = 180 ;
	private double  mTickSteps = 10d; 
	private List<String> mLabels = null ;
	private Paint  mPaintTick = null;
	private PointerRender mPointer = null;
	/**
	 * Pointer position as an offset of 0 to 180 added to mStartAngle; renderPointerLine pins
	 * values outside that range to the ends.
	 */
	private float mPointerAngle = 20;
	private Paint mPaintPointerLine = null;
	private Paint mPaintPinterCircle = null;
	private Paint mPaintPartitionFill = null;
	private List<Integer> mPartitionDataset = null;
	// 适配比例
	private float RATIO ;
	private static final int DEFAULT_WIDTH = 1080;
	private static final int DEFAULT_HEIGHT = 1800;

	private static final String TAG = "GaugeChart";
	public MyGaugeChart(Context context)
	{
		// The paints are built here so that the getters return usable objects before the first
		// draw.
		int mScreenWidth = DensityUtil.getScreenWidth(context);
		int mScreenHeight = DensityUtil.getScreenHeight(context);

		float ratioW = mScreenWidth / (float) DEFAULT_WIDTH;
		float ratioH = mScreenHeight / (float) DEFAULT_HEIGHT;
		RATIO = Math.min(ratioW, ratioH);

		initPaint();
	}
	@Override
	public XEnum.ChartType getType()
	{
		return XEnum.ChartType.GAUGE;
	}
	
	private void initPaint()
	{
		if(mPaintTick == null)
		{
			mPaintTick = new Paint();
			mPaintTick.setStyle(Paint.Style.FILL);
			mPaintTick.setAntiAlias(true);
			mPaintTick.setColor(Color.rgb(50, 149, 222));
			mPaintTick.setStrokeWidth(1);
		}
		
		if(mPaintPointerLine == null)
		{
			mPaintPointerLine = new Paint();
			mPaintPointerLine.setStyle(Paint.Style.FILL);
			mPaintPointerLine.setAntiAlias(true);
			mPaintPointerLine.setColor(Color.BLACK);
			mPaintPointerLine.setStrokeWidth(3);
		}
		
		if(mPaintPinterCircle == null)
		{
			mPaintPinterCircle = new Paint();
			mPaintPinterCircle.setStyle(Paint.Style.FILL);
			mPaintPinterCircle.setAntiAlias(true);
			mPaintPinterCircle.setColor(Color.BLACK);
			mPaintPinterCircle.setStrokeWidth(8);
		}
		
		if(mPaintPartitionFill == null)
		{
			mPaintPartitionFill = new Paint();
			mPaintPartitionFill.setStyle(Paint.Style.FILL);
			mPaintPartitionFill.setAntiAlias(true);
		}
	}
	
	/**
	 * Created on the first call only; later calls return the same instance.
	 */
	public Pointer getPointer()
	{
		if(mPointer == null) mPointer = new PointerRender();
		return mPointer; 
	}
	
	/**
	 * These getters return the live paints, so changes take effect on the next draw; renderTicks
	 * overwrites the tick stroke width on every tick.
	 */
	public Paint getTickPaint()
	{
		return mPaintTick;
	}
	
	public Paint getPinterCirclePaint()
	{
		return mPaintPinterCircle;
	}
	
	public Paint getPointerLinePaint()
	{
		return mPaintPointerLine;
	}
	
	public Paint getPartitionFillPaint()
	{
		return mPaintPartitionFill;
	}

	/**
	 * 设置刻度个数
	 * @param step
	 */
	public void setTickSteps(double step)
	{
		mTickSteps = step ;
	}
	
	/**
	 * 设置文本刻度标签
	 * @param categories
	 */
	public void setCategories(List<String> categories)
	{
		mLabels = categories ;
	}

	/**
	 * 设置分区数据
	 * @param dataSet
	 */
	public void setPartition(List<Integer> dataSet)
	{
		mPartitionDataset = dataSet ;
	}
	
	public void setCurrentAngle(float Angle)
	{
		mPointerAngle = Angle ;
	}
	
	private void renderLabels(Canvas canvas)
	{
		// Labels are spread evenly, 180/(n-1) apart; five labels sit at 180, 225, 270, 315 and
		// 360.
		if(mLabels == null)return;		
		//刻度上方的label
		float initAngle = (float)div(180f,(float) (mLabels.size()-1)) ;

		float radius = getRadius();
		// Inner labels sit on the 0.77 circle, while the end labels use 0.82 and the baseline
		// itself.
		float R = mul(radius, 0.77f);
		float startR = mul(radius, 0.82f);
		
		float px = plotArea.getCenterX() ;
		float py = getCirY();

		getLabelPaint().setTextAlign(Paint.Align.CENTER);
		
		for(int i = 0; i < mLabels.size(); i++)
		{
			// The text size depends on the first label's text, "1000" and "100" taking smaller
			// sizes; any other label, numeric or not, takes the largest.
			if("1000".equals(mLabels.get(0))){
				getLabelPaint().setTextSize(Math.round(28*RATIO));
			} else if("100".equals(mLabels.get(0))){
				getLabelPaint().setTextSize(Math.round(38*RATIO));
			} else {
				getLabelPaint().setTextSize(Math.round(48*RATIO));
			}

			if(i == 0)
			{
				// Text is centre-aligned, so the end labels are moved inward by the width of their
				// first character to keep them inside the arc; "1000" on the left is drawn at px -
				// startR + width("1").
				if (mLabels.get(i).length()>1){
					float width = DrawHelper.getInstance().getTextWidth(getLabelPaint(), mLabels.get(i).substring(0,1));
					canvas.drawText(mLabels.get(i), px - startR + width, py, getLabelPaint());
				} else {
					canvas.drawText(mLabels.get(i), px - startR, py, getLabelPaint());
				}
			}
			else
			{			
				if(i == mLabels.size()-1)
				{
					if (mLabels.get(i).length()>1){
						float width = DrawHelper.getInstance().getTextWidth(getLabelPaint(), mLabels.get(i).substring(0,1));
						canvas.drawText(mLabels.get(i), px + startR - width, py, getLabelPaint());
					} else {
						canvas.drawText(mLabels.get(i), px + startR, py, getLabelPaint());
					}
				}			
				else
				{
					MathHelper.getInstance().calcArcEndPointXY(px, py, R, mStartAngle + i * initAngle);		
					canvas.drawText(mLabels.get(i),MathHelper.getInstance().getPosX(),MathHelper.getInstance().getPosY(), getLabelPaint());		
				}

			}
		}
	}
	
	private void renderTicks(Canvas canvas)
	{
		float initAngle = (float)div(180f,(float) mTickSteps - 1) ;	
		
		float px = plotArea.getCenterX() ;
		float py = getCirY();
		
		float R = mul(getRadius(),0.9f) ; 
		
		// Ticks run from the outer circle at full radius in to 0.9 of it; with 10 steps they fall
		// at 180, 200, …, 360.
		for(int i = 0 ; i < mTickSteps ; i++)
		{
			float currA = (float)MathHelper.getInstance().add(mStartAngle,i * initAngle);
			
			//外圆
			MathHelper.getInstance().calcArcEndPointXY(px, py, getRadius(), currA);			
			float startX = MathHelper.getInstance().getPosX();
			float startY = MathHelper.getInstance().getPosY();
			
			//内圆
			MathHelper.getInstance().calcArcEndPointXY(px, py, R, currA);	
			
			//偶数加粗
			if(i % 2 == 0)
			{
				mPaintTick.setStrokeWidth(8);
			}else{
				mPaintTick.setStrokeWidth(1);
			}
			
			canvas.drawLine(startX,  startY,  
					MathHelper.getInstance().getPosX(), 
					MathHelper.getInstance().getPosY(),
					mPaintTick);		
		}
	}
	
	private void renderPointerLine(Canvas canvas)
	{
		float R = mul(getRadius(),0.9f) ;
		float px = plotArea.getCenterX() ;
		float py = getCirY();
		
		// Angles of 180 or more point the line flat to the right and angles of 0 or less point it
		// flat to the left, so the pointer never leaves the upper half.
		if(Float.compare(mPointerAngle, 180f) == 0 || Float.compare(mPointerAngle, 180f) == 1)
		{
			canvas.drawLine(px, py-2, px + R, py, mPaintPointerLine);
		}
		else if(Float.compare(mPointerAngle, 0f) == 0 || Float.compare(mPointerAngle, 0f) == -1)
		{
			canvas.drawLine(px, py-2, px - R, py, mPaintPointerLine);
		}
		else
		{
			// The offset is turned into an absolute arc angle; 90 becomes 270, the middle of the
			// tick sweep.
			float currA = add(mPointerAngle,180f) ;

			MathHelper.getInstance().calcArcEndPointXY(px, py, R, currA);
			
			float x = MathHelper.getInstance().getPosX() ;
			float y = MathHelper.getInstance().getPosY() ;
			// The end point is kept no lower than the baseline.
			if((Float.compare(y, py) == 1))
			{
				y = py ;
			}
			
			canvas.drawLine(px, py-2, x, y, mPaintPointerLine);
		}
		
	}
	
	private void renderPinterCircle(Canvas canvas)
	{
		float px = plotArea.getCenterX() ;
		float py = getCirY();
		// Hub is a filled half-disk of 10% of the radius, drawn last so it covers the pointer's
		// starting point.
		float radius = mul(getRadius(),0.1f);
		
		RectF rectF = new RectF();
		rectF.left = px - radius;
		rectF.top = py -radius;
		rectF.right = px + radius;
		rectF.bottom = py + radius;
		
		canvas.drawArc(rectF,mStartAngle,180f,true,mPaintPinterCircle);	
	}
	
	private boolean renderPartitionFill(Canvas canvas) throws Exception
	{
		// With no colours the fill layer is skipped and the other layers still draw.
		if(mPartitionDataset == null || mPartitionDataset.size() == 0)
		{
			Log.e(TAG, "数据源为空.");
			return false;
		}
		float py = getCirY();
		//按顺序绘图并填充颜色
		for(int i = 0 ; i < mPartitionDataset.size() ; i++)
		{
			// Only the first two colours are used: index 0 fills a half-disk at 60% of the radius
			// and index 1 a 20% one drawn over its centre; any later entries are ignored.
			if(i == 0)
			{
				float radius = mul(getRadius(),0.6f);

				RectF rectF = new RectF();
				rectF.left = sub(plotArea.getCenterX(), radius);
				rectF.top = sub(py , radius);
				rectF.right = add(plotArea.getCenterX() , radius);
				rectF.bottom = add(py , radius);

				mPaintPartitionFill.setColor(mPartitionDataset.get(i));
				canvas.drawArc(rectF,180f,180f,true,mPaintPartitionFill);	
			}
			else if(i == 1)
			{
				float radius = mul(getRadius(),0.2f);

				RectF rectF = new RectF();
				rectF.left = sub(plotArea.getCenterX(), radius);
				rectF.top = sub(py , radius);
				rectF.right = add(plotArea.getCenterX() , radius);
				rectF.bottom = add(py , radius);

				mPaintPartitionFill.setColor(mPartitionDataset.get(i));
				canvas.drawArc(rectF,180f,180f,true,mPaintPartitionFill);	
			}
		}
		// Both paths return false; renderPlot does not read the result.
		return false;
	}
	
	private float getCirY()
	{
		// Baseline is the chart bottom, raised by half the border when shown and by 5% of the
		// radius; with radius 450 and no border it is bottom - 22.5.
		float cirY =  getBottom() ;
		if(isShowBorder())
		{
			 cirY -= (float)(getBorderWidth()/2);
		}
		return cirY  - mul(getRadius(),0.05f);
	}
	
	@Override
	public float getRadius()
	{
		// Half the width, minus the full border when shown, then minus 10%; a 1000-wide chart with
		// no border gives 500 - 50 = 450.
		float sr = (float)getWidth() / 2;	
		if(isShowBorder())
		{
			sr -= (float)getBorderWidth();
		}
		return sr - mul(sr,0.1f);
	}
    
	protected void renderPlot(Canvas canvas)
	{
		// Any exception in one layer is logged and stops the layers after it.
		try {
			renderTicks(canvas) ;
			renderPartitionFill(canvas);	
			renderLabels(canvas);
			renderPointerLine(canvas);
			renderPinterCircle(canvas);
		} catch (Exception e) {
			Log.e(TAG, e.toString());
		}
	}
	
	@Override
	protected boolean postRender(Canvas canvas) throws Exception
    {
		try {
			// The parent draws first so that the gauge layers are painted over it.
			super.postRender(canvas);
			renderPlot(canvas);
		} catch (Exception e) {
			throw e ;
		}
        return true;
    }  

	
}
