package views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * The pull-to-refresh header of XListView, built in code. Only its content's height changes:
 * 0 when idle, growing while pulled, the content's own height while refreshing.
 */
public class HeaderView extends LinearLayout {
    private final LinearLayout content;
    private final TextView hintView;
    private final TextView timeView;

    public HeaderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        int pad = (int) (10 * getResources().getDisplayMetrics().density);
        content = new LinearLayout(context);
        content.setOrientation(VERTICAL);
        // Bottom gravity keeps the text at the list side while the header is only partly shown.
        content.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        content.setPadding(pad, pad, pad, pad);
        hintView = new TextView(context);
        hintView.setGravity(Gravity.CENTER);
        timeView = new TextView(context);
        timeView.setGravity(Gravity.CENTER);
        timeView.setVisibility(GONE);
        content.addView(hintView);
        content.addView(timeView);
        addView(content, new LayoutParams(LayoutParams.MATCH_PARENT, 0));
    }

    void setHint(String hint) {
        hintView.setText(hint);
    }

    void setTime(String time) {
        timeView.setText(time);
        timeView.setVisibility(VISIBLE);
    }

    int getVisibleHeight() {
        return content.getLayoutParams().height;
    }

    void setVisibleHeight(int height) {
        LayoutParams params = (LayoutParams) content.getLayoutParams();
        params.height = Math.max(height, 0);
        content.setLayoutParams(params);
    }

    /**
     * The height the content needs to be shown whole.
     */
    int getContentHeight() {
        int unspecified = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        content.measure(unspecified, unspecified);
        return content.getMeasuredHeight();
    }
}
