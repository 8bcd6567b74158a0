/*
 * Static helpers that build Android dialogs and toasts: text input, alert and confirm, single and
 * multi choice, date pickers, a start/end time filter and a batch entry form. Results go back
 * through the small callback interfaces declared here, or through platform listeners, and are
 * called from each dialog's button handlers. The batch form and the time filter pair two date
 * fields, so picking one date updates or bounds the other, and dates are read and written with
 * StringUtils.DATE_FORMAT. Every toast goes through one shared static Toast. expandDialogText uses
 * reflection on a shown AlertDialog so its message text can wrap.
 */
package app.order3;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.fensatra.resources.R;
import com.fensatra.t1fy.activity.BaseApplication;

import java.lang.reflect.Field;
import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

public class DialogUtils {
    /**
     * One Toast shared by every showToast call. It is created on first use, and after that only
     * its view is swapped.
     */
    private static Toast toast;

    /**
     * Click handler for one date field of the batch form. It puts the picked date into the clicked
     * field, then writes the paired field (textView) by moving along the goods' shelf life.
     * isStart is true when the clicked field is the production date, which moves forward, and
     * false for the expiry date, which moves backward.
     */
    private static class DateFieldClickListener implements View.OnClickListener {
        /**
         * The goods map; its "保质期" entry supplies the shelf life.
         */
        private Map<String, String> extras;
        TextView textView;
        boolean isStart;

        DateFieldClickListener(TextView view, boolean isStart, Map<String, String> map) {
            this.extras = map;
            this.textView = view;
            this.isStart = isStart;
        }

        @Override
        public void onClick(View view) {
            final TextView target = (TextView) view;
            // The picker opens on the date shown in the clicked field; showDatePickerDialog
            // decides what happens when that text does not parse.
            DialogUtils.showDatePickerDialog(view.getContext(), target.getText().toString(), new DatePickerDialog.OnDateSetListener() {
                @Override
                public void onDateSet(DatePicker datePicker, int year, int month, int day) {
                    Calendar calendar = Calendar.getInstance(Locale.CHINA);
                    // DatePicker months are zero-based like Calendar's, so they pass straight
                    // through; the time of day stays at the current time.
                    calendar.set(year, month, day);
                    target.setText(StringUtils.DATE_FORMAT.format(calendar.getTime()));
                    // Shelf life is a number optionally followed by a unit (month/year); days otherwise
                    String period = StringUtils.nullToEmpty((Object) extras.get("保质期"));
                    String field = period;
                    String value = period;
                    // Calendar.DAY_OF_YEAR, the unit used when no month or year suffix follows the
                    // number.
                    int unit = 6;
                    Matcher matcher = AppUtil.intPattern.matcher(value);
                    if (matcher.find()) {
                        value = matcher.group();
                        // The text after the matched digits picks the unit. "6月" gives value "6"
                        // and unit Calendar.MONTH, "2年" gives Calendar.YEAR, and any other suffix
                        // keeps days. Without a match, the whole string goes to toInt with days as
                        // the unit.
                        switch (field.substring(value.length())) {
                            case "月":
                                unit = 2;
                                break;
                            case "年":
                                unit = 1;
                                break;
                        }
                    }
                    int num = AppUtil.toInt(value);
                    // Derive the other date: forward from the start date, backward from the end date
                    int offset = num * (isStart ? 1 : -1);
                    if (offset != 0) {
                        // The extra day makes the range inclusive. A start on the 1st with "6月"
                        // moves six months ahead and one day back, landing on the last day of the
                        // fifth month after. From the expiry date both signs flip. A zero shelf
                        // life leaves the paired field unchanged.
                        calendar.add(unit, offset);
                        calendar.add(6, isStart ? -1 : 1);
                        textView.setText(StringUtils.DATE_FORMAT.format(calendar.getTime()));
                    }
                }
            });
        }
    }

    public interface ChoiceCallback {
        void onChoice(String item, int which);
    }

    public interface InputCallback {
        void onInput(String inputText, boolean isCancle);
    }

    public interface MultiChoiceCallback {
        void onMultiChoice(boolean[] items, boolean isCancle);
    }

    public interface ResultCallback {
        void onResult(Map<String, String> result);
    }

    /**
     * Same dialog, starting with empty text; a null context shows nothing.
     */
    public static void showInputDialog(Context context, String title, int inputType, boolean cancancel, InputCallback callback) {
        if (context != null) {
            showInputDialog(context, title, inputType, cancancel, callback, "");
        }
    }

    /**
     * Shows an EditText prefilled with result. The callback gets the text with isCancle false from
     * the confirm button or the Enter key, and with true from the cancel button. Closing by back
     * press or outside touch, possible only when cancancel is true, calls nothing.
     */
    public static void showInputDialog(final Context context, String title, int inputType, boolean cancancel, final InputCallback callback, String result) {
        if (context != null) {
            AlertDialog dialog;
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            final EditText input = new EditText(context);
            input.setPadding(14, 14, 14, 14);
            input.setText(result);
            builder.setTitle(title);
            builder.setView(input);
            builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    // 66 is KeyEvent.KEYCODE_ENTER. Enter reports like the confirm button and
                    // closes the dialog; returning false leaves the key event unconsumed.
                    if (keyCode == 66) {
                        callback.onInput(input.getText().toString(), false);
                        dialog.dismiss();
                    }
                    return false;
                }
            });
            input.setInputType(inputType);
            builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    callback.onInput(input.getText().toString(), false);
                }
            });
            builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    callback.onInput(input.getText().toString(), true);
                }
            });
            builder.setCancelable(cancancel);
            dialog = builder.create();
            // Posted so it runs after the EditText is attached; restartInput makes the input
            // method re-read the editor, including the input type set above.
            input.post(new Runnable() {
                @Override
                public void run() {
                    ((InputMethodManager) input.getContext().getSystemService(Context.INPUT_METHOD_SERVICE)).restartInput(input);
                }
            });
            dialog.show();
            // Called after show(), because the dialog builds its views only when it is shown.
            expandDialogText(dialog);
        }
    }

    /**
     * Parses date with the shared format and opens a DatePickerDialog on that day. If parsing
     * throws ParseException, the trace is printed and the picker opens on today. Calendar fields
     * 1, 2 and 5 are YEAR, MONTH and DAY_OF_MONTH.
     */
    public static void showDatePickerDialog(Context context, String date, DatePickerDialog.OnDateSetListener callback) {
        if (context != null) {
            Calendar cal = Calendar.getInstance(Locale.CHINA);
            try {
                cal.setTimeInMillis(StringUtils.DATE_FORMAT.parse(date).getTime());
            } catch (ParseException e) {
                e.printStackTrace();
            }
            new DatePickerDialog(context, callback, cal.get(1), cal.get(2), cal.get(5)).show();
        }
    }

    /**
     * Date picker for one end of the time filter; button is the field being set, and textView
     * holds the other end and acts as its bound. The picker always opens on today, not on the
     * field's current value.
     */
    private static void showDatePicker(final View button, final TextView textView) {
        final Calendar cal = Calendar.getInstance(Locale.CHINA);
        new DatePickerDialog(textView.getContext(), new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker datePicker, int year, int month, int day) {
                cal.set(year, month, day);
                Date date = cal.getTime();
                // If the bound field's text does not parse, the catch skips the clamp and the
                // picked date is written unchanged.
                try {
                    Date dbdate = StringUtils.DATE_FORMAT.parse(textView.getText().toString());
                    // Keep the start date from passing the end date and the end date from preceding the start date
                    if ((button.getId() != R.id.starttime || !date.after(dbdate))
                            && (button.getId() == R.id.starttime || !date.before(dbdate))) {
                        dbdate = date;
                    }
                    // date now holds either the accepted pick or the bound. With the end on the
                    // 10th, a start pick of the 12th becomes the 10th, while a pick of the 8th
                    // stays the 8th. An end pick earlier than the start becomes the start date.
                    date = dbdate;
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                ((TextView) button).setText(StringUtils.DATE_FORMAT.format(date));
            }
        }, cal.get(1), cal.get(2), cal.get(5)).show();
    }

    /**
     * Resolves the string resource and shows it through showToast.
     */
    public static void showToastRes(Context context, int resid) {
        if (context != null) {
            showToast(context, context.getResources().getString(resid));
        }
    }

    /**
     * Inflates a fresh toastinfo view for every message and puts the text into its textView child.
     */
    public static void showToast(Context context, String info) {
        if (context != null) {
            View toastView = View.inflate(context.getApplicationContext(), R.layout.toastinfo, null);
            ((TextView) toastView.findViewById(R.id.textView)).setText(info);
            // Built from the application context, so the static field never holds the caller's
            // context. Duration 0 is Toast.LENGTH_SHORT, and gravity 80 is Gravity.BOTTOM with
            // 10-pixel offsets.
            if (toast == null) {
                toast = new Toast(context.getApplicationContext());
                toast.setView(toastView);
                toast.setDuration(0);
                toast.setGravity(80, 10, 10);
            } else {
                toast.setView(toastView);
            }
            toast.show();
        }
    }

    /**
     * One-button notice with a fixed title. Closing it by back press calls nothing, because the
     * builder stays cancelable.
     */
    public static void showAlertDialog(Context context, String message, DialogInterface.OnClickListener okBtnCallback) {
        if (context != null) {
            new AlertDialog.Builder(context).setTitle("提示").setMessage(message).setPositiveButton("确定", okBtnCallback).show();
        }
    }

    /**
     * Goes through showConfirmDialog with no cancel listener, so the cancel button is still shown
     * and only closes the dialog.
     */
    public static void showMessageDialog(Context context, String msg, DialogInterface.OnClickListener okCallback) {
        showConfirmDialog(context, msg, okCallback, null);
    }

    /**
     * This overload makes the dialog cancelable.
     */
    public static void showConfirmDialog(Context context, String message, DialogInterface.OnClickListener confirmCallback, DialogInterface.OnClickListener cancleCallback) {
        showConfirmDialog(context, message, confirmCallback, cancleCallback, true);
    }

    public static void showConfirmDialog(Context context, String message, DialogInterface.OnClickListener confirmCallback, DialogInterface.OnClickListener cancleCallback, boolean cancancel) {
        showConfirmDialog(context, message, confirmCallback, cancleCallback, null, cancancel);
    }

    /**
     * The full version. The button labels come from string resources, the dismiss listener (which
     * may be null) runs however the dialog closes, and expandDialogText lets the message wrap once
     * it is shown.
     */
    public static void showConfirmDialog(Context context, String message, DialogInterface.OnClickListener confirmCallback, DialogInterface.OnClickListener cancleCallback, DialogInterface.OnDismissListener dismisslistener, boolean cancancel) {
        if (context != null) {
            AlertDialog dialog = new AlertDialog.Builder(context).setTitle("提示").setMessage(message).setPositiveButton(context.getString(R.string.confirm), confirmCallback).setOnDismissListener(dismisslistener).setCancelable(cancancel).setNegativeButton(context.getString(R.string.cancle), cancleCallback).setCancelable(cancancel).create();
            dialog.show();
            expandDialogText(dialog);
        }
    }

    /**
     * A click on either field opens showDatePicker with the other field as its bound. While both
     * fields parse, the start stays on or before the end. Confirm passes both texts unchanged to
     * callback; cancel just closes.
     */
    public static void showTimeFilterDialog(Context context, String starttime, String endtime, final Function2<String, String, Unit> callback) {
        View timeFilterView = LayoutInflater.from(context).inflate(R.layout.dialog_timefilter, null, false);
        final TextView startView = (TextView) timeFilterView.findViewById(R.id.starttime);
        final TextView endView = (TextView) timeFilterView.findViewById(R.id.endtime);
        startView.setText(starttime);
        endView.setText(endtime);
        startView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DialogUtils.showDatePicker(view, endView);
            }
        });
        endView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DialogUtils.showDatePicker(view, startView);
            }
        });
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                callback.invoke(startView.getText().toString(), endView.getText().toString());
            }
        });
        builder.setNegativeButton("取消", null);
        builder.setTitle("时间段选择");
        builder.setView(timeFilterView);
        builder.show();
    }

    /**
     * Collects batch details for one goods entry. The form is prefilled from the arguments, the
     * two date fields are linked by shelf life, and callback gets either a filled result map or
     * null.
     */
    public static void showBatchDialog(final Context context, String serialNum, String costPrice, String produceDate, String expireDate, String validLimit, final Map<String, String> goods, final ResultCallback callback) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        View batchView = LayoutInflater.from(context).inflate(R.layout.add_new_batch, null);
        final EditText serialNumView = (EditText) batchView.findViewById(R.id.serialNum);
        final EditText costPriceView = (EditText) batchView.findViewById(R.id.costPrice);
        final TextView productDate = (TextView) batchView.findViewById(R.id.starttime);
        final TextView expireDateView = (TextView) batchView.findViewById(R.id.endtime);
        final TextView validLimitView = (TextView) batchView.findViewById(R.id.validDate);
        // The cost price field is enabled only while the loaded "ordergoods" permissions mark
        // "查看成本权限" as true.
        new PermissionManager(context, "ordergoods").setPermissionListener(new PermissionManager.PermissionListener() {
            @Override
            public void onLoaded(Map<String, Boolean> funcs) {
                costPriceView.setEnabled(AppUtil.isTrue(funcs.get("查看成本权限")));
            }
        });
        serialNumView.setText(serialNum);
        costPriceView.setText(costPrice);
        productDate.setText(produceDate);
        expireDateView.setText(expireDate);
        validLimitView.setText(validLimit);
        // A production date pick moves the expiry date forward; an expiry pick moves the
        // production date back.
        productDate.setOnClickListener(new DateFieldClickListener(expireDateView, true, goods));
        expireDateView.setOnClickListener(new DateFieldClickListener(productDate, false, goods));
        builder.setTitle(String.format(Locale.CHINA, "输入%s批次信息", goods.get("名称")));
        builder.setView(batchView);
        builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // When exceedsLimit reports true for the cost, the form is opened again with the
                // cost cleared and the other entered values kept, and callback is not called for
                // this press.
                if (AppUtil.exceedsLimit(costPriceView.getText().toString(), context, true)) {
                    DialogUtils.showBatchDialog(context, serialNumView.getText().toString(), "", productDate.getText().toString(), expireDateView.getText().toString(), validLimitView.getText().toString(), goods, callback);
                    return;
                }
                Date now = BaseApplication.getCurrentDate();
                // Stays today if the expiry text does not parse, which makes 有效天数 0.
                Date expire = BaseApplication.getCurrentDate();
                try {
                    expire = StringUtils.DATE_FORMAT.parse(expireDateView.getText().toString());
                } catch (ParseException e) {
                }
                // results starts as a copy of goods with the entered fields on top. The "批次" key
                // is then removed from both the copy and the caller's own goods map.
                Map<String, String> results = new HashMap(goods);
                results.put("批号", serialNumView.getText().toString());
                results.put("choice", "true");
                results.put("出厂日期", productDate.getText().toString());
                results.put("保质期截止日期", expireDateView.getText().toString());
                results.put("成本价", costPriceView.getText().toString());
                results.put("有效天数", String.valueOf(DialogUtils.daysBetween(now, expire)));
                results.remove("批次");
                goods.remove("批次");
                callback.onResult(results);
            }
        });
        builder.setNegativeButton(R.string.cancle, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // Cancel reports null instead of a map. A back press closes the dialog without any
                // call.
                callback.onResult(null);
            }
        });
        builder.show();
    }

    /**
     * Counts whole days between two dates in either order. Both dates are cut to midnight
     * (Calendar fields 11 to 14 are HOUR_OF_DAY, MINUTE, SECOND and MILLISECOND), the millisecond
     * gap is divided by 86,400,000 and the sign is dropped. A date 30 days ahead and one 30 days
     * behind both give 30.
     */
    private static int daysBetween(Date smdate, Date bdate) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(smdate);
        calendar.set(11, 0);
        calendar.set(12, 0);
        calendar.set(13, 0);
        calendar.set(14, 0);
        Calendar calendar2 = Calendar.getInstance();
        calendar2.setTime(bdate);
        calendar2.set(11, 0);
        calendar2.set(12, 0);
        calendar2.set(13, 0);
        calendar2.set(14, 0);
        return Math.abs((int) ((calendar2.getTime().getTime() - calendar.getTime().getTime()) / 86400000));
    }

    /**
     * Item 0 starts checked and selected[0] tracks later taps. Confirm reports the chosen item
     * with its index; cancel reports the last tapped item with which -1. Both buttons index items,
     * so items must be non-empty. cancleBtn only decides whether back press may close the dialog.
     */
    public static void showSingleChoiceDialog(Context context, String title, final String[] items, boolean cancleBtn, final ChoiceCallback callback) {
        final int[] selected = new int[]{0};
        new AlertDialog.Builder(context).setTitle(title).setSingleChoiceItems(items, 0, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                selected[0] = which;
            }
        }).setCancelable(cancleBtn).setPositiveButton(context.getString(R.string.confirm), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                callback.onChoice(items[selected[0]], selected[0]);
            }
        }).setNegativeButton(context.getString(R.string.cancle), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                callback.onChoice(items[selected[0]], -1);
            }
        }).show();
    }

    /**
     * Starts with every item unchecked and needs at least one checked.
     */
    public static void showMultiChoiceDialog(Context context, String[] items, MultiChoiceCallback callback, boolean cancancel) {
        showMultiChoiceDialog(context, items, new boolean[items.length], callback, cancancel);
    }

    /**
     * Keeps the given initial states and needs at least one checked item.
     */
    public static void showMultiChoiceDialog(Context context, String[] items, boolean[] initisCancle, MultiChoiceCallback callback, boolean cancancel) {
        showMultiChoiceDialog(context, items, initisCancle, callback, cancancel, 1);
    }

    /**
     * checked is updated in place as the user taps, and that same array goes to the callback.
     * cancancel lets confirm through with fewer than minChoice checked; the dialog itself can
     * never be closed by back press.
     */
    public static void showMultiChoiceDialog(final Context context, final String[] items, final boolean[] checked, final MultiChoiceCallback callback, final boolean cancancel, final int minChoice) {
        new AlertDialog.Builder(context).setMultiChoiceItems(items, checked, new DialogInterface.OnMultiChoiceClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                checked[which] = isChecked;
            }
        }).setPositiveButton(context.getString(R.string.confirm), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // Counting stops once it passes minChoice, since only reaching the minimum
                // matters.
                int cnt = 0;
                for (boolean b : checked) {
                    if (b) {
                        cnt++;
                        if (cnt > minChoice) {
                            break;
                        }
                    }
                }
                // For example, with minChoice 1, nothing checked and cancancel false, a toast asks
                // for at least one item and the dialog reopens on the same array with no callback.
                if (cancancel || cnt >= minChoice) {
                    callback.onMultiChoice(checked, false);
                    return;
                }
                DialogUtils.showToast(context, String.format(Locale.CHINA, "请至少选择%d项!", Integer.valueOf(minChoice)));
                DialogUtils.showMultiChoiceDialog(context, items, checked, callback, false, minChoice);
            }
        }).setCancelable(false).setNegativeButton(context.getString(R.string.cancle), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // Cancel clears every entry before reporting, so the caller gets an all-false
                // array with isCancle true.
                int length = checked.length;
                int index = 0;
                while (index < length) {
                    checked[index] = false;
                    index++;
                }
                callback.onMultiChoice(checked, true);
            }
        }).show();
    }

    // Let long dialog messages wrap over several lines instead of being truncated
    private static void expandDialogText(AlertDialog dialog) {
        try {
            // Takes the first non-primitive field declared on the dialog's own class as its inner
            // holder. Every TextView-typed field declared on that holder is then made multi-line,
            // up to 10 lines, with no ellipsis. Setting i to length ends the first loop after that
            // field. Any reflection failure is printed and the dialog stays as it was.
            Field[] fields = dialog.getClass().getDeclaredFields();
            int length = fields.length;
            int i = 0;
            Object obj = null;
            while (i < length) {
                Field field = fields[i];
                if (!field.getType().isPrimitive()) {
                    field.setAccessible(true);
                    obj = field.get(dialog);
                    i = length;
                }
                i++;
            }
            if (obj != null) {
                Field[] detailFields = obj.getClass().getDeclaredFields();
                length = detailFields.length;
                i = 0;
                while (i < length) {
                    Field field2 = detailFields[i];
                    if (field2.getType() == TextView.class) {
                        field2.setAccessible(true);
                        TextView contentView = (TextView) field2.get(obj);
                        contentView.setSingleLine(false);
                        contentView.setMaxLines(10);
                        contentView.setEllipsize(null);
                    }
                    i++;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
