/*
 * Drives the header and footer from onTouchEvent, which measures finger travel in raw screen Y.
 * Pulling down at the top grows the header, and releasing it taller than its content starts a
 * refresh; dragging up while the last position shows adds to pullUpDistance, and releasing past
 * loadDistance, or tapping the footer, starts a load. The refreshing and loading flags block a
 * second start until stopRefresh or stopLoadMore clears them.
 */
package views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * A ListView with pull-down refresh and pull-up (or footer click) load-more. Its HeaderView is
 * always list position 0 and its FooterView always the last position; both are hidden while
 * their feature is disabled, which is the default.
 */
public class XListView extends ListView {

    public interface XListViewListener {
        void onRefresh();

        void onLoadMore();
    }

    // A pull moves the header by this fraction of the finger's travel.
    private static final float PULL_RATIO = 1.8f;

    private final HeaderView headerView;
    private final FooterView footerView;
    /**
     * 50 dp in pixels: the upward drag a release must exceed to load more.
     */
    private final int loadDistance;
    private XListViewListener listener;
    private boolean pullRefreshEnabled;
    private boolean pullLoadEnabled;
    private boolean refreshing;
    private boolean loading;
    /**
     * -1 means no gesture is being tracked; up and cancel reset it.
     */
    private float lastY = -1;
    private float pullUpDistance;

    public XListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        loadDistance = (int) (50 * getResources().getDisplayMetrics().density);
        headerView = new HeaderView(context, null);
        headerView.setHint("下拉刷新");
        footerView = new FooterView(context, null);
        // Hidden until setPullLoadEnable(true).
        footerView.show(false);
        footerView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps while disabled or already loading do nothing, so one load is not started
                // twice.
                if (pullLoadEnabled && !loading) {
                    startLoadMore();
                }
            }
        });
        addHeaderView(headerView);
        addFooterView(footerView);
    }

    public void setXListViewListener(XListViewListener listener) {
        this.listener = listener;
    }

    public void setPullRefreshEnable(boolean enable) {
        pullRefreshEnabled = enable;
        // Disabling during a refresh leaves the header open until stopRefresh folds it.
        if (!enable && !refreshing) {
            headerView.setVisibleHeight(0);
        }
    }

    /**
     * Enabling also ends a load in progress, so the footer shows its text again.
     */
    public void setPullLoadEnable(boolean enable) {
        pullLoadEnabled = enable;
        loading = false;
        footerView.setLoading(false);
        footerView.show(enable);
    }

    public void stopRefresh() {
        if (refreshing) {
            refreshing = false;
            headerView.setHint("下拉刷新");
            headerView.setVisibleHeight(0);
        }
    }

    public void stopLoadMore() {
        if (loading) {
            loading = false;
            footerView.setLoading(false);
        }
    }

    public void setRefreshTime(Date time) {
        headerView.setTime("最后更新：" + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(time));
    }

    public void setFootText(String text) {
        footerView.setText(text);
    }

    private void startRefresh() {
        refreshing = true;
        headerView.setHint("正在加载...");
        headerView.setVisibleHeight(headerView.getContentHeight());
        // The flags are set before the listener runs, so a stopRefresh called inside onRefresh
        // still closes the header.
        if (listener != null) {
            listener.onRefresh();
        }
    }

    private void startLoadMore() {
        loading = true;
        footerView.setLoading(true);
        if (listener != null) {
            listener.onLoadMore();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Rows that take clicks keep the down event, so the first move may be the first event here.
        if (lastY == -1) {
            lastY = ev.getRawY();
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastY = ev.getRawY();
                break;
            case MotionEvent.ACTION_MOVE:
                // Positive when the finger moves down.
                float deltaY = ev.getRawY() - lastY;
                lastY = ev.getRawY();
                // Once the header shows, upward moves shrink it too; setVisibleHeight clamps at 0.
                if (pullRefreshEnabled && !refreshing && getFirstVisiblePosition() == 0
                        && (headerView.getVisibleHeight() > 0 || deltaY > 0)) {
                    // A 90 px move down grows the header by 50 px.
                    headerView.setVisibleHeight(headerView.getVisibleHeight() + (int) (deltaY / PULL_RATIO));
                    headerView.setHint(headerView.getVisibleHeight() > headerView.getContentHeight()
                            ? "松开刷新数据" : "下拉刷新");
                    // Keeps the list at its top so the pull opens the header instead of scrolling
                    // rows.
                    setSelection(0);
                } else if (pullLoadEnabled && !loading && getLastVisiblePosition() == getCount() - 1 && deltaY < 0) {
                    // deltaY is negative here, so the upward travel is added as a positive
                    // distance.
                    pullUpDistance -= deltaY;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                lastY = -1;
                // A refreshing header is left alone; only a pulled one is resolved here.
                if (!refreshing && headerView.getVisibleHeight() > 0) {
                    // Released past the whole header: refresh; otherwise the header folds away.
                    if (pullRefreshEnabled && headerView.getVisibleHeight() > headerView.getContentHeight()) {
                        startRefresh();
                    } else {
                        headerView.setVisibleHeight(0);
                    }
                }
                // At density 2, loadDistance is 100 px, so 120 px of upward travel in one gesture
                // starts a load.
                if (pullLoadEnabled && !loading && pullUpDistance > loadDistance) {
                    startLoadMore();
                }
                pullUpDistance = 0;
                break;
        }
        // The list still gets every event, so normal scrolling and row clicks continue.
        return super.onTouchEvent(ev);
    }
}
