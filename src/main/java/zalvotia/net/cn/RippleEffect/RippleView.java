/*
 * A RelativeLayout that draws a translucent white circle growing from the last touch-down point
 * for 200 ms after each accepted click. A ValueAnimator runs from 0 to 1, and each of its frames
 * invalidates the view. draw then scales the circle's radius by the current value. When the
 * animation ends the view redraws once more and tells the listener.
 */
package zalvotia.net.cn.RippleEffect;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

/**
 * A layout that answers a tap with a ripple spreading from the touched point, and tells its
 * listener once the ripple has finished. A disabled one ignores taps.
 */
public class RippleView extends RelativeLayout {

    private static final int DURATION = 200;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
    private float x = -1, y = -1;
    private OnRippleCompleteListener onCompletionListener;

    public RippleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // RelativeLayout skips its own drawing by default, and then the overridden draw would
        // never paint the circle.
        setWillNotDraw(false);
        // Clickable so that super.onTouchEvent turns a tap into a performClick call.
        setClickable(true);
        paint.setColor(Color.WHITE);
        paint.setAlpha(90);
        animator.setDuration(DURATION);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                invalidate();
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // draw paints the circle only while the animator runs, so this last redraw clears
                // it.
                invalidate();
                if (onCompletionListener != null) {
                    onCompletionListener.onComplete(RippleView.this);
                }
            }
        });
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            // Kept for draw. Until the first touch both stay -1, and the ripple is centred on the
            // view.
            x = event.getX();
            y = event.getY();
        }
        return super.onTouchEvent(event);
    }

    @Override
    public boolean performClick() {
        // A click during a running ripple is refused, so each ripple ends with one listener call.
        if (!isEnabled() || animator.isRunning()) {
            return false;
        }
        super.performClick();
        animator.start();
        return true;
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        if (animator.isRunning()) {
            float cx = x < 0 ? getWidth() / 2f : x;
            float cy = y < 0 ? getHeight() / 2f : y;
            // The radius grows to the longer side. For example, a 300 by 100 view at value 0.5
            // gives 150.
            float radius = Math.max(getWidth(), getHeight()) * (Float) animator.getAnimatedValue();
            canvas.drawCircle(cx, cy, radius, paint);
        }
    }

    public void setOnRippleCompleteListener(OnRippleCompleteListener listener) {
        this.onCompletionListener = listener;
    }

    public interface OnRippleCompleteListener {
        void onComplete(RippleView rippleView);
    }
}
