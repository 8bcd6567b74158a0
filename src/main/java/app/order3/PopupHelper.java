/*
 * Shows a layout in a focusable PopupWindow near an anchor view and supplies a click listener that
 * turns date-range options into start and end dates. The usual order is create, then
 * inflateContent or setContentView to build the window and measure the content, then
 * setClickListener (often with createClickListener), an optional setTitle, and finally bindContent
 * or show. show attaches the listener to each leaf TextView that has an id. It then places the
 * popup below the anchor or pins it to the screen bottom, and every click the created listener
 * handles dismisses the popup.
 */
package app.order3;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.fensatra.resources.R;

import java.util.Calendar;
import java.util.Date;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.functions.Function3;

/**
 * Description: 日期范围-选择框的封装，自动消失
 */
public class PopupHelper {
    /**
     * Natural content size, measured in setContentView and used by show for placement.
     */
    private int height;
    private int width;
    private String title;
    private View.OnClickListener clickListener;
    private PopupWindow popupWindow;
    private View contentView;

    private PopupHelper() {
    }

    public static PopupHelper create() {
        return new PopupHelper();
    }

    public View getContentView() {
        return contentView;
    }

    /**
     * The listener keeps its own start and end dates across clicks. choice reports the last stored
     * range, which is today's date for both until another option is picked.
     */
    public View.OnClickListener createClickListener(final Function3<String, String, Integer, Unit> callback) {
        return new View.OnClickListener() {
            // Captured when the listener is created, so the month, week and today ranges end on
            // that day even if the popup is used later.
            Date date = new Date();
            String startDate = StringUtils.DATE_FORMAT.format(date);
            String endDate = StringUtils.DATE_FORMAT.format(date);

            @Override
            public void onClick(View v) {
                final int viewId = v.getId();
                switch (viewId) {
                    case R.id.month: //  月
                        Calendar monthCalendar = Calendar.getInstance();
                        // Day 1 of the current month, so a click on the 17th gives the 1st through
                        // the creation date.
                        monthCalendar.set(Calendar.DATE, 1);
                        startDate = StringUtils.DATE_FORMAT.format(monthCalendar.getTime());
                        endDate = StringUtils.DATE_FORMAT.format(date);

                        callback.invoke(startDate, endDate, viewId);
                        break;
                    case R.id.week: // 周
                        Calendar weekCalendar = Calendar.getInstance();
                        weekCalendar.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
                        // getTimeInMillis resolves the Monday here using the default locale's
                        // first day of week, before setFirstDayOfWeek runs.
                        System.out.println(weekCalendar.getTimeInMillis());
                        weekCalendar.setFirstDayOfWeek(Calendar.MONDAY);
                        System.out.println(weekCalendar.getTimeInMillis());
                        // If the resolved Monday lies after now, as on a Sunday in a Sunday-first
                        // week, it moves back seven days. The lenient Calendar turns day 2 minus 7
                        // (day −5) into a date in the previous month.
                        if (weekCalendar.getTime().after(new Date())) {
                            weekCalendar.set(weekCalendar.get(Calendar.YEAR), weekCalendar.get(Calendar.MONTH), weekCalendar.get(Calendar.DATE) - 7);
                            System.out.println(weekCalendar.getTimeInMillis());
                        }

                        startDate = StringUtils.DATE_FORMAT.format(weekCalendar.getTime());
                        endDate = StringUtils.DATE_FORMAT.format(date);

                        callback.invoke(startDate, endDate, viewId);

                        break;
                    case R.id.today: // 今日
                        startDate = StringUtils.DATE_FORMAT.format(date);
                        endDate = StringUtils.DATE_FORMAT.format(date);
                        callback.invoke(startDate, endDate, viewId);
                        break;
                    case R.id.choice: // 自定义回调
                        callback.invoke(startDate, endDate, viewId);
                        break;
                    case R.id.custom: // 自定义时间
                        // The dialog starts from the stored range, and its result replaces that
                        // range before the callback runs.
                        DialogUtils.showTimeFilterDialog(v.getContext(), startDate, endDate, new Function2<String, String, Unit>() {
                            @Override
                            public Unit invoke(String s, String s2) {
                                startDate = s;
                                endDate = s2;

                                callback.invoke(s, s2, viewId);
                                return null;
                            }
                        });
                        break;
                }
                // Runs for every id, including custom, so the popup closes while the dialog is
                // open. Ids not listed close it without calling back.
                dismiss();
            }
        };
    }

    public void inflateContent(Context context, int layoutResourcesID) {
        // Ids of zero or less are rejected before inflating.
        if (layoutResourcesID <= 0) {
            throw new IllegalArgumentException("LayoutResourcesID must > 0");
        }
        // Inflated with no parent, so the root's layout_ attributes from the XML are not applied.
        setContentView(LayoutInflater.from(context).inflate(layoutResourcesID, null, false));
    }

    public void bindContent(View anchor) {
        // The layout must contain a TextView with id name, which is hidden when no title is set.
        TextView namev = (TextView) this.contentView.findViewById(R.id.name);
        if (title != null) {
            namev.setText(title);
        } else {
            namev.setVisibility(View.GONE);
        }

        show(anchor);
    }

    private void bindClickListeners(View m) {
        // Recurses through view groups so only leaves get the listener. A leaf qualifies when it
        // is a TextView (Buttons included) with a positive id.
        if (m instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) m).getChildCount(); i++) {
                bindClickListeners(((ViewGroup) m).getChildAt(i));
            }
        } else {
            if (m.getId() > 0 && m instanceof TextView) {
                m.setOnClickListener(clickListener);
            }
        }
    }

    public void dismiss() {
        if (popupWindow != null && popupWindow.isShowing()) {
            popupWindow.dismiss();
        }
    }

    public void setClickListener(View.OnClickListener clickListener) {
        this.clickListener = clickListener;
    }

    public void setContentView(View contentView) {
        this.contentView = contentView;
        // The first call creates the window at wrap-content size, with focus and dismissal on
        // outside touch. Later calls swap the content into the existing window.
        if (popupWindow == null) {
            popupWindow = new PopupWindow(contentView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
            popupWindow.setBackgroundDrawable(new BitmapDrawable());
            popupWindow.setFocusable(true);
            popupWindow.setOutsideTouchable(true);
        } else {
            popupWindow.setContentView(contentView);
            popupWindow.update();
        }

        // UNSPECIFIED specs measure the content at its natural size without a parent, which gives
        // show a size before the window is laid out.
        contentView.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        this.height = contentView.getMeasuredHeight();
        this.width = contentView.getMeasuredWidth();
    }

    public void show(View anchor) {
        bindClickListeners(contentView);
        Context context = anchor.getContext();
        int[] position = new int[2];
        anchor.getLocationInWindow(position);

        // Already-showing popups are left in place; only the listener binding above is repeated.
        if (!popupWindow.isShowing()) {
            // If the popup would run past the screen bottom below the anchor, it is placed at the
            // anchor's x with its bottom on the screen edge. For example, a 1920-high screen and a
            // 600-high popup give y = 1320.
            if (position[1] + anchor.getMeasuredHeight() + height > context.getResources().getDisplayMetrics().heightPixels) {
                popupWindow.showAtLocation(anchor, Gravity.NO_GRAVITY, position[0], context.getResources().getDisplayMetrics().heightPixels - height);
            } else {
                int xoff = 0;
                // An anchor that starts in the left 15% of the screen (below 162 px on a 1080-wide
                // screen) shifts the popup right by half its width. Otherwise the popup is centred
                // on the anchor, so a 200-wide anchor and a 300-wide popup give xoff = −50.
                if (position[0] < context.getResources().getDisplayMetrics().widthPixels * 0.15) {
                    xoff = width / 2;
                } else {
                    xoff = (anchor.getMeasuredWidth() - width) / 2;
                }
                popupWindow.showAsDropDown(anchor, xoff, 0);
            }
            // Re-reads the measured size after showing, for later placement.
            height = contentView.getMeasuredHeight();
            width = contentView.getMeasuredWidth();
        }
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
