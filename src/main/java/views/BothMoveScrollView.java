package views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.HorizontalScrollView;

/**
 * A HorizontalScrollView that reports every scroll, so a header row and the list rows can be
 * kept at the same horizontal offset.
 */
public class BothMoveScrollView extends HorizontalScrollView {

    public interface ScrollListener {
        void onScrolled(BothMoveScrollView carrier, int x, int y, int oldX, int oldY);
    }

    private ScrollListener listener;

    public BothMoveScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setViewChangeCallBack(ScrollListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onScrollChanged(int x, int y, int oldX, int oldY) {
        super.onScrollChanged(x, y, oldX, oldY);
        if (listener != null) {
            listener.onScrolled(this, x, y, oldX, oldY);
        }
    }
}
