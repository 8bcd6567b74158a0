package views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * The load-more footer of XListView, built in code: a hint text, or a spinner with a loading
 * text while a page loads.
 */
public class FooterView extends LinearLayout {
    private final LinearLayout content;
    private final ProgressBar progressBar;
    private final TextView hintView;
    private String text = "查看更多";

    public FooterView(Context context, AttributeSet attrs) {
        super(context, attrs);
        int pad = (int) (10 * getResources().getDisplayMetrics().density);
        content = new LinearLayout(context);
        content.setGravity(Gravity.CENTER);
        content.setPadding(pad, pad, pad, pad);
        progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleSmall);
        progressBar.setVisibility(GONE);
        hintView = new TextView(context);
        hintView.setPadding(pad, 0, 0, 0);
        hintView.setText(text);
        content.addView(progressBar);
        content.addView(hintView);
        addView(content, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    /**
     * A hidden footer keeps its place in the list with no height.
     */
    void show(boolean shown) {
        content.setVisibility(shown ? VISIBLE : GONE);
    }

    void setLoading(boolean loading) {
        progressBar.setVisibility(loading ? VISIBLE : GONE);
        hintView.setText(loading ? "正在加载..." : text);
    }

    /**
     * The text shown when not loading. While a page loads it is kept and shown once loading stops.
     */
    void setText(String text) {
        this.text = text;
        if (progressBar.getVisibility() != VISIBLE) {
            hintView.setText(text);
        }
    }
}
