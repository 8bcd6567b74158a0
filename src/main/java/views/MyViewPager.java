/*
 * Adds no behaviour to ViewPager; the constructor passes the context and XML attributes straight
 * through.
 */
package views;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

/**
 * The tab screens' pager.
 */
public class MyViewPager extends ViewPager {

    public MyViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
