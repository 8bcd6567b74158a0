/*
 * Search form for sales details: it collects a date range, an order number, goods, stock, staff
 * and contact filters, then starts SalesDetailList with them as extras. The four selection rows
 * open picker screens whose results come back through onActivityResult by result code. A scanned
 * code is looked up through the request created in onCreate, and the first match fills the goods
 * field. Date pickers keep the start date from passing the end date. onCreate must set dateFormat
 * before bindViews, because bindViews formats today's date before it assigns that field itself.
 */
package com.fensatra.t1fy.activity;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;

import com.fensatra.resources.R;

import app.order3.PopupHelper;
import app.order3.DialogUtils;
import app.order3.PriceProviderFactory;
import app.order3.StringUtils;

import kotlin.Unit;
import kotlin.jvm.functions.Function3;

import pricing.DataCallback;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class SalesDetailSearch extends BaseActivity implements View.OnClickListener {
    private Button resetButton;
    private TextView startTimeText;
    private EditText goodsNameEdit;
    private SimpleDateFormat dateFormat;
    private Button searchButton;
    private TextView stockText;
    private TextView endTimeText;
    private EditText orderNoEdit;
    private TextView orgText;
    private TextView handinText;
    private PopupHelper popupHelper;

    /**
     * Both date fields start at today's date in dateFormat, which onCreate sets beforehand.
     */
    private void bindViews() {
        startTimeText = (TextView) findViewOrThrow(R.id.starttime);
        startTimeText.setText(dateFormat.format(new Date()));
        endTimeText = (TextView) findViewOrThrow(R.id.endtime);
        endTimeText.setText(dateFormat.format(new Date()));
        handinText = (TextView) findViewOrThrow(R.id.handin);
        stockText = (TextView) findViewOrThrow(R.id.stock_text);
        searchButton = (Button) findViewOrThrow(R.id.search);
        resetButton = (Button) findViewOrThrow(R.id.reset);
        goodsNameEdit = (EditText) findViewOrThrow(R.id.goodsname);
        orderNoEdit = (EditText) findViewOrThrow(R.id.orderno);
        orgText = (TextView) findViewOrThrow(R.id.org);
        popupHelper = PopupHelper.create();
        dateFormat = StringUtils.DATE_FORMAT;
    }

    private void bindClickListeners() {
        searchButton.setOnClickListener(this);
        resetButton.setOnClickListener(this);
        startTimeText.setOnClickListener(this);
        endTimeText.setOnClickListener(this);
        findViewOrThrow(R.id.dealinglayout).setOnClickListener(this);
        findViewOrThrow(R.id.handinlayout).setOnClickListener(this);
        findViewOrThrow(R.id.stocklayout).setOnClickListener(this);
        findViewOrThrow(R.id.goodslayout).setOnClickListener(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Contact picker result goes to orgText; codes 62 and 63 match the callno extras sent to
        // the stock and staff pickers.
        if (resultCode == 1) {
            orgText.setText(intent.getExtras().getString("名称"));
        }
        if (resultCode == 12) {
            goodsNameEdit.setText(intent.getStringExtra("goodsname"));
        } else if (resultCode == 62) {
            stockText.setText(intent.getExtras().getString("名称"));
        } else if (resultCode == 63) {
            handinText.setText(intent.getExtras().getString("职员信息"));
        }
    }

    @Override
    public void onClick(View view) {
        // The Intent declared in the first case is reused by the later cases, since a switch
        // shares one scope.
        switch (view.getId()) {
            case R.id.dealinglayout:
                Intent intent = new Intent(this, Customer_Manage.class);
                intent.putExtra("Custchoice", true);
                intent.putExtra("title", "往来单位列表");
                intent.putExtra("custtype", 3);
                startActivityForResult(intent, 0);
                return;
            case R.id.endtime:
                showDatePicker(endTimeText);
                return;
            case R.id.goodslayout:
                intent = new Intent(this, GoodsManage.class);
                intent.putExtra("isgoodselect", true);
                startActivityForResult(intent, 0);
                return;
            case R.id.handinlayout:
                intent = new Intent(this, EDchoiceActivility.class);
                intent.putExtra("callno", 63);
                intent.putExtra("title", "职员选择列表");
                startActivityForResult(intent, 0);
                return;
            case R.id.reset:
                // Restores the placeholder text that the search branch strips, so reset fields
                // search as empty filters.
                handinText.setText("请选择");
                stockText.setText("请选择");
                orgText.setText("请选择");
                orderNoEdit.setText("");
                goodsNameEdit.setText("");
                startTimeText.setText(dateFormat.format(new Date()));
                endTimeText.setText(dateFormat.format(new Date()));
                return;
            case R.id.search:
                // The bundle keys are the ones SalesDetailList.onCreate reads, so renaming one on
                // either side drops that filter.
                intent = new Intent(this, SalesDetailList.class);
                Bundle bundle = new Bundle();
                bundle.putString("title", "销售明细列表");
                bundle.putString("starttime", startTimeText.getText().toString());
                bundle.putString("endtime", endTimeText.getText().toString());
                // Removing the placeholder sends an empty string for any row that was never
                // picked.
                bundle.putString("handin", handinText.getText().toString().replace("请选择", ""));
                bundle.putString("stock", stockText.getText().toString().replace("请选择", ""));
                bundle.putString("orderno", orderNoEdit.getText().toString());
                bundle.putString("goodsname", goodsNameEdit.getText().toString().replace("请选择", ""));
                bundle.putString("contact", orgText.getText().toString().replace("请选择", ""));
                intent.putExtras(bundle);
                startActivity(intent);
                return;
            case R.id.starttime:
                showDatePicker(startTimeText);
                return;
            case R.id.stocklayout:
                intent = new Intent(this, EDchoiceActivility.class);
                intent.putExtra("callno", 62);
                intent.putExtra("title", "仓库选择列表");
                startActivityForResult(intent, 0);
                return;
            default:
                return;
        }
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        title = "销售明细查询";
        titleClickable = true;
        filterVisible = false;
        actionVisible = false;
        dateFormat = StringUtils.DATE_FORMAT;
        bindViews();
        bindClickListeners();
        initScanner();
        // The provider created here is the request that onScanResult queries.
        request = PriceProviderFactory.createPriceProvider(this, 1);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The popup callback only copies the chosen range into the two date fields; no search is
        // run until the search button is pressed.
        popupHelper.setClickListener(popupHelper.createClickListener(new Function3<String, String, Integer, Unit>() {

            @Override
            public Unit invoke(String startDate, String endDate, Integer i) {
                startTimeText.setText(startDate);
                endTimeText.setText(endDate);
                return null;
            }
        }));
        popupHelper.inflateContent(this, R.layout.popdate);
    }

    @Override
    protected void setContentLayout() {
        setContentView(R.layout.salesdetailsearchlayout);
    }

    @Override
    protected void initToolbar() {
        toolbar = (Toolbar) findViewOrThrow(R.id.toolbar);
        setSupportActionBar(toolbar);
    }

    @Override
    protected void onTitleClick() {
        super.onTitleClick();
        popupHelper.show(titleView);
    }

    // Keeps the start date not after the end date and the end date not before the start date
    public void showDatePicker(final TextView textView) {
        // The dialog always opens on today's date, whatever the field currently shows.
        Calendar instance = Calendar.getInstance();
        final Calendar calendar = instance;
        new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker datePicker, int year, int month, int dayOfMonth) {
                calendar.set(Calendar.YEAR, year);
                calendar.set(Calendar.MONTH, month);
                calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                Date time = calendar.getTime();
                if (textView == startTimeText) {
                    try {
                        // A start date later than the parsed end date is replaced by the end text,
                        // so the start never passes the end.
                        if (time.after(dateFormat.parse(endTimeText.getText().toString()))) {
                            startTimeText.setText(endTimeText.getText().toString());
                        } else {
                            textView.setText(dateFormat.format(time));
                        }
                    } catch (ParseException e) {
                        // If the end text cannot be parsed the start field keeps its old value.
                        e.printStackTrace();
                    }
                } else {
                    try {
                        // The end field is set before the check, so a parse failure still keeps
                        // the picked date, and a date before the start is then overwritten with
                        // the start text.
                        textView.setText(dateFormat.format(time));
                        if (time.before(dateFormat.parse(startTimeText.getText().toString()))) {
                            textView.setText(startTimeText.getText().toString());
                        }
                    } catch (ParseException e2) {
                        e2.printStackTrace();
                    }
                }
            }
        }, instance.get(Calendar.YEAR), instance.get(Calendar.MONTH), instance.get(Calendar.DAY_OF_MONTH)).show();
    }

    @Override
    protected void onScanResult(String code) {
        // The lookup result is used only when non-empty; the "s_ID" value of the first row goes
        // into the goods field, and errors are shown as a toast.
        DataCallback dataCallback = new DataCallback() {
            @Override
            public void onRequestError(String msg, Exception e) {
                DialogUtils.showToast(SalesDetailSearch.this, msg);
            }

            @Override
            public void onDataLoaded(List<Map<String, String>> source, String[] cols, boolean empty) {
                if (!empty) {
                    Map<String, String> record = source.get(0);
                    goodsNameEdit.setText(record.get("s_ID"));
                }
            }
        };
        // The code is converted by StringUtils.toQuery before querying, and the superclass handler
        // runs after the query has been issued.
        request.query(dataCallback, StringUtils.toQuery(code));
        super.onScanResult(code);
    }
}
