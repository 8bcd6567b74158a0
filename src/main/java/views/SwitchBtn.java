/*
 * Holds one boolean, toggleState, drawn as a green or grey rounded track with a white knob.
 * setToggleState is the single place the state changes, so taps through performClick and calls
 * from code reach the listener the same way.
 */
package views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * An on/off switch: a rounded track with a knob at the right when on. A tap flips it; every
 * change of state, by tap or by setToggleState, reaches the listener.
 */
public class SwitchBtn extends View {

    public interface ToggleListener {
        void onToggleChanged(boolean newState);
    }

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF track = new RectF();
    private boolean toggleState;
    private ToggleListener mListener;

    public SwitchBtn(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Lets the view take taps so the framework calls performClick.
        setClickable(true);
    }

    public boolean getToggleState() {
        return toggleState;
    }

    public void setToggleState(boolean toggleState) {
        // Setting the same value does nothing: no redraw and no listener call.
        if (this.toggleState != toggleState) {
            this.toggleState = toggleState;
            invalidate();
            if (mListener != null) {
                mListener.onToggleChanged(toggleState);
            }
        }
    }

    public void setmListener(ToggleListener listener) {
        mListener = listener;
    }

    @Override
    public boolean performClick() {
        // The state flips before super.performClick runs any OnClickListener, so that listener
        // already sees the new state.
        setToggleState(!toggleState);
        return super.performClick();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Wrap content gives 48 x 28 dp.
        float density = getResources().getDisplayMetrics().density;
        setMeasuredDimension(resolveSize((int) (48 * density), widthMeasureSpec),
                resolveSize((int) (28 * density), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float height = getHeight();
        float radius = height / 2f;
        track.set(0, 0, getWidth(), height);
        paint.setColor(toggleState ? 0xff4cd964 : 0xffcccccc);
        canvas.drawRoundRect(track, radius, radius, paint);
        paint.setColor(0xffffffff);
        // The knob centre sits one radius from either end and its radius is 2 dp less; at density
        // 1 and 28 px height the track radius is 14 and the knob's 12.
        float knobX = toggleState ? getWidth() - radius : radius;
        canvas.drawCircle(knobX, radius, radius - 2 * getResources().getDisplayMetrics().density, paint);
    }
}
