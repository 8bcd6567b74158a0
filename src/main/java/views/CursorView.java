package views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * A page indicator: one grey dot per page in a centred row, and a highlighted dot that slides
 * between them as the pager scrolls.
 */
public class CursorView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int count;
    private float position;

    public CursorView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setCount(int count) {
        this.count = count;
        invalidate();
    }

    /**
     * @param offset how far (0 to 1) the pager has moved from position towards the next page
     */
    public void setCurrentPosition(int position, float offset) {
        this.position = position + offset;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (count <= 0) {
            return;
        }
        float radius = Math.min(getHeight() / 2f, 4 * getResources().getDisplayMetrics().density);
        float step = radius * 4;
        float startX = (getWidth() - step * (count - 1)) / 2f;
        float y = getHeight() / 2f;
        paint.setColor(0xffcccccc);
        for (int i = 0; i < count; i++) {
            canvas.drawCircle(startX + step * i, y, radius, paint);
        }
        paint.setColor(0xff3399ff);
        canvas.drawCircle(startX + step * position, y, radius, paint);
    }
}
