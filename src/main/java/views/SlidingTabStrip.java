/*
 * Builds one TextView tab per adapter page inside a LinearLayout that this scroll view holds, and
 * listens to the pager's scrolling. Each onPageScrolled stores the page index and fraction in
 * position and offset, which scrollToTab and onDraw both read: the first scrolls the row, the
 * second slides the underline. setViewPager must come before updateTabs, which reads the pager and
 * its adapter.
 */
package views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A scrolling row of tabs, one per page title of a ViewPager, with an underline that follows the
 * pager. Tapping a tab opens its page.
 */
public class SlidingTabStrip extends HorizontalScrollView {
    private final LinearLayout tabs;
    private final Paint paint = new Paint();
    private final int indicatorHeight;
    private ViewPager viewPager;
    private int position;
    private float offset;

    public SlidingTabStrip(Context context, AttributeSet attrs) {
        super(context, attrs);
        // 3 dp converted to pixels; the underline's thickness.
        indicatorHeight = (int) (3 * getResources().getDisplayMetrics().density);
        paint.setColor(0xffff0000);
        // Stretches the tab row to the strip's full width when the tabs together are narrower.
        setFillViewport(true);
        setHorizontalScrollBarEnabled(false);
        // A ViewGroup skips its own onDraw by default; without this the underline would not be
        // drawn.
        setWillNotDraw(false);
        tabs = new LinearLayout(context);
        addView(tabs, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setViewPager(ViewPager viewPager) {
        this.viewPager = viewPager;
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                SlidingTabStrip.this.position = position;
                offset = positionOffset;
                scrollToTab();
                invalidate();
            }
        });
        updateTabs();
    }

    /**
     * Rebuilds the tabs from the pager adapter's page titles.
     */
    public void updateTabs() {
        tabs.removeAllViews();
        PagerAdapter adapter = viewPager.getAdapter();
        int count = adapter == null ? 0 : adapter.getCount();
        int pad = (int) (12 * getResources().getDisplayMetrics().density);
        for (int i = 0; i < count; i++) {
            // A final copy per tab, so each click listener opens its own page index.
            final int page = i;
            TextView tab = new TextView(getContext());
            tab.setText(adapter.getPageTitle(i));
            tab.setGravity(Gravity.CENTER);
            tab.setSingleLine();
            tab.setPadding(pad, 0, pad, 0);
            tab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    viewPager.setCurrentItem(page);
                }
            });
            tabs.addView(tab, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
        }
        // Until the pager next scrolls, the underline sits whole under the current page's tab.
        position = viewPager.getCurrentItem();
        offset = 0;
        invalidate();
    }

    /**
     * Worked example: tab left 300, width 100, strip 400 wide, offset 0.5 gives 300 + 50 - 150 =
     * 200; HorizontalScrollView clamps the value to its scroll range, so the first tabs give 0.
     */
    private void scrollToTab() {
        View tab = tabs.getChildAt(position);
        if (tab != null) {
            // Keeps the current tab centred where the row is wider than the strip.
            scrollTo(tab.getLeft() + (int) (offset * tab.getWidth()) - (getWidth() - tab.getWidth()) / 2, 0);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // Tabs have positions and widths only after layout, so the row is scrolled again once they
        // are known.
        scrollToTab();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        View tab = tabs.getChildAt(position);
        if (tab == null) {
            return;
        }
        float left = tab.getLeft();
        float right = tab.getRight();
        View next = tabs.getChildAt(position + 1);
        // Interpolates towards the next tab: current 0 to 100, next 100 to 250, offset 0.4 gives
        // left 40 and right 160.
        if (next != null && offset > 0) {
            left += (next.getLeft() - left) * offset;
            right += (next.getRight() - right) * offset;
        }
        canvas.drawRect(left, getHeight() - indicatorHeight, right, getHeight(), paint);
    }
}
