/*
 * Shows a small popup with two ripple buttons and passes the chosen save action to a listener. The
 * constructor sets the scale ratio, then inflates the layout and sizes the window with it, then
 * attaches the click handlers, in that order. When a ripple ends, the popup closes and calls
 * onSaveExcel or onSaveTxt according to the view id.
 */
package cn.net.zalvotia.clamptable.views;

import zalvotia.net.cn.RippleEffect.RippleView;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.PopupWindow;

import cn.net.zalvotia.clamptable.R;
import cn.net.zalvotia.clamptable.impl.OnFragListener;

import org.xclcharts.common.DensityUtil;

public class SaveDataPopWindow extends PopupWindow implements RippleView.OnRippleCompleteListener {

	private RippleView rv_save_excel, rv_save_txt;

	private OnFragListener listener ;

	/**
	 * Smaller of the screen-to-1080x1800 ratios; a 1080x1800 screen gives 1, so the window is
	 * 300x240 pixels.
	 */
	private float RATIO;
	private static final int DEFAULT_WIDTH = 1080;
	private static final int DEFAULT_HEIGHT = 1800;

	private Context context;

	public SaveDataPopWindow(Context mContext, OnFragListener listener) {
		super(mContext);
		context = mContext;
		this.listener = listener;
		// initData must run first because initViews sizes the window from RATIO, and initEvents
		// needs the views that initViews finds.
		initData();
		initViews();
		initEvents();

	}

	private void initData() {
		int mScreenWidth = DensityUtil.getScreenWidth(context);
		int mScreenHeight = DensityUtil.getScreenHeight(context);

		float ratioW = mScreenWidth / (float) DEFAULT_WIDTH;
		float ratioH = mScreenHeight / (float) DEFAULT_HEIGHT;
		RATIO = Math.min(ratioW, ratioH);
	}

	private void initViews(){
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View conentView = inflater.inflate(R.layout.popup_save_datas, null);
		this.setContentView(conentView);
		this.setWidth((int)(300*RATIO));
		this.setHeight((int)(240*RATIO));
		this.setBackgroundDrawable(null);

		rv_save_excel = (RippleView)conentView.findViewById(R.id.rv_save_excel);
		rv_save_txt = (RippleView)conentView.findViewById(R.id.rv_save_txt);

	}

	private void initEvents(){
		rv_save_excel.setOnRippleCompleteListener(this);
		rv_save_txt.setOnRippleCompleteListener(this);
	}

	@Override
	public void onComplete(RippleView rippleView) {
		// The popup closes before the listener runs; ids other than the two buttons only close it.
		dismiss();
		switch (rippleView.getId()) {
			case R.id.rv_save_excel:
				listener.onSaveExcel();
				break;
			case R.id.rv_save_txt:
				listener.onSaveTxt();
				break;
			default:
				break;
		}
	}
}
