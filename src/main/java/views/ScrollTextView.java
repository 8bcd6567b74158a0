package views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A scrolling log pane: a TextView that keeps its last line in view as text is appended.
 */
public class ScrollTextView extends TextView {

    public ScrollTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Sizes the pane to show this many lines.
     */
    public void setVisibleLines(int lines) {
        setLines(lines);
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        // The layout holds the new text only after the change, so the scroll runs afterwards.
        post(new Runnable() {
            @Override
            public void run() {
                if (getLayout() != null) {
                    int bottom = getLayout().getLineTop(getLineCount()) - (getHeight() - getTotalPaddingTop() - getTotalPaddingBottom());
                    scrollTo(0, Math.max(bottom, 0));
                }
            }
        });
    }
}
