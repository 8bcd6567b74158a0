/*
 * Collects search criteria for business documents (date range, document number, staff, partner,
 * warehouse, order state, audit state and notes) and opens Business_Doc_Result with them in a
 * Bundle once a permission check passes. onCreate sets the title and calls initViews. initViews
 * wires the widgets, fills the spinners according to the "name", "id" and "inspector" extras, and
 * restores the last criteria saved as JSON in SharedPreferences. onDestroy writes that JSON back
 * under the same file and key. Picker activities for staff, warehouse and partner report back
 * through onActivityResult, told apart by result code, and spinner listeners keep billState,
 * inspectorState and auditStatus in step with the selections.
 */
package com.fensatra.t1fy.activity;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import app.order3.AppUtil;
import app.order3.PopupHelper;
import app.order3.DialogUtils;
import app.order3.PermissionManager;
import app.order3.StringUtils;

import com.fensatra.resources.R;

import kotlin.Unit;
import kotlin.jvm.functions.Function3;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;


public class Bussiness_Doc_Search extends BaseActivity implements View.OnClickListener {

    private TextView endTimeText, startTimeText, orderTypeText, handinText, orgText, stockText;
    private EditText orderNoEdit, additionsEdit, notesEdit;
    /**
     * Set to StringUtils.DATE_FORMAT in onCreate and again on reset; showDatePicker uses it both
     * to parse the opposite date field and to format the picked date, so both date texts must stay
     * in this format.
     */
    private SimpleDateFormat dateFormat;

    private Spinner orderStatusSpinner, auditStatusSpinner;


    private PopupHelper datePopup;

    /**
     * Order-state filter sent as "billState": the spinner position minus one, so the first entry
     * gives -1. In inspector mode onDestroy overwrites it with inspectorState + 1 before saving.
     */
    private int billState = -1;
    private boolean inspector;
    /**
     * Inspection-state filter, used only in inspector mode, where initViews starts it at -1; like
     * billState it is the spinner position minus one.
     */
    private int inspectorState = 0;

    private void initViews() {
        startTimeText = (TextView) findViewOrThrow(R.id.starttime);
        endTimeText = (TextView) findViewOrThrow(R.id.endtime);
        orderTypeText = (TextView) findViewOrThrow(R.id.ordertype);
        orderNoEdit = (EditText) findViewOrThrow(R.id.orderno);
        handinText = (TextView) findViewOrThrow(R.id.handin);
        orgText = (TextView) findViewOrThrow(R.id.org);
        stockText = (TextView) findViewOrThrow(R.id.stock_text);
        auditStatusSpinner = (Spinner) findViewOrThrow(R.id.spinner);
        orderStatusSpinner = (Spinner) findViewOrThrow(R.id.orderstat);
        notesEdit = (EditText) findViewOrThrow(R.id.notes);
        additionsEdit = (EditText) findViewOrThrow(R.id.additions);
        auditStatusSpinner.setSelection(0, true);
        datePopup = PopupHelper.create();
        // The audit-status entries depend on BaseApplication.isSuperUser(): super users get one
        // string array and everyone else another, and auditStatus indexes into whichever was
        // loaded.
        ArrayAdapter<String> adapterF = new ArrayAdapter<>(this, R.layout.spinneritem, R.id.textView);
        if (BaseApplication.isSuperUser())
            adapterF.addAll(getResources().getStringArray(R.array.bs_order_audit_staus));
        else adapterF.addAll(getResources().getStringArray(R.array.cs_audit_staus));
        String title1 = getIntent().getStringExtra("name");
        orderTypeText.setText(title1);
        // Document type id from the launching intent, defaulting to 1. It decides which fields are
        // hidden below, is sent on as "ordertypeid", and picks the partner type when a partner is
        // chosen.
        orderTypeId = getIntent().getIntExtra("id", 1);

        // Type 7 hides the partner field and its label, and type 101 hides the warehouse field and
        // its label, so for those types the matching id keeps its value of 0.
        if (orderTypeId == 7) {
            orgText.setVisibility(View.GONE);
            findViewOrThrow(R.id.textView7).setVisibility(View.GONE);
        }
        else if (orderTypeId == 101) {
            findViewOrThrow(R.id.stockinfo).setVisibility(View.GONE);
            findViewOrThrow(R.id.stock_text).setVisibility(View.GONE);
        }

        auditStatusSpinner.setAdapter(adapterF);
        auditStatusSpinner.setSelection(0, true);
        auditStatusSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Stored as the raw position, unlike the order-state spinner, so the first entry
                // is sent as 0.
                auditStatus = position;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        inspector = getIntent().getBooleanExtra("inspector", false);
        ArrayAdapter<String> adapterS;
        // Inspector mode switches the order-state spinner to inspection states, relabels it, and
        // hides and disables the audit spinner; the audit filter is then forced to 0 when the
        // search starts.
        if (inspector) {
            inspectorState = -1;
            ((TextView) findViewOrThrow(R.id.textView40)).setText("验货状态");
            adapterS = new ArrayAdapter<>(this, R.layout.spinneritem, R.id.textView, getResources().getStringArray(R.array.inspection_stat));
            auditStatusSpinner.setSelection(0);
            auditStatusSpinner.setEnabled(false);
            auditStatusSpinner.setVisibility(View.GONE);
            findViewOrThrow(R.id.audit_stat).setVisibility(View.GONE);
        } else {
            adapterS = new ArrayAdapter<>(this, R.layout.spinneritem, R.id.textView, getResources().getStringArray(R.array.order_status));
        }
        orderStatusSpinner.setAdapter(adapterS);
        orderStatusSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Position 0 maps to -1 and position 3 maps to 2. In inspector mode only
                // inspectorState changes, and billState keeps its restored value.
                if (inspector) inspectorState = position - 1;
                else
                    billState = position - 1;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        startTimeText.setOnClickListener(this);
        endTimeText.setOnClickListener(this);
        findViewOrThrow(R.id.search).setOnClickListener(this);
        findViewOrThrow(R.id.reset).setOnClickListener(this);
        handinText.setOnClickListener(this);
        orgText.setOnClickListener(this);
        stockText.setOnClickListener(this);


        // The preferences file is per account, named from getZtName() plus getUserName(), and the
        // entry key is this class's name, the same pair onDestroy writes.
        SharedPreferences preferences = getSharedPreferences(BaseApplication.getZtName() + BaseApplication.getUserName(), MODE_PRIVATE);

        try {
            // With no saved entry the default is an empty string, which the JSONObject constructor
            // rejects. That case, or any missing key, ends in the catch branch, which fills both
            // dates with the current date and leaves the spinners alone.
            String s = preferences.getString(getClass().getName(), "");
            JSONObject object = new JSONObject(s);
            startTimeText.setText(object.getString("startdate"));
            endTimeText.setText(object.getString("enddate"));
            int billState = object.getInt("billState");
            int stat = object.getInt("auditstat");
            // The field takes the saved number as it is, while the local copy becomes a spinner
            // position. Outside inspector mode one is added back to undo the minus-one mapping, so
            // a saved 1 gives position 2. In inspector mode the number was saved as inspectorState
            // + 1 and is used directly.
            this.billState = billState;
            if (!inspector) billState = billState + 1;
            // clamp saved positions to the last entry of each spinner
            if (billState >= orderStatusSpinner.getAdapter().getCount())
                billState = billState - (billState - orderStatusSpinner.getAdapter().getCount() + 1);
            // With 4 audit entries, a saved 6 becomes 6 - (6 - 4 + 1) = 3, which is the last
            // position.
            if (stat >= auditStatusSpinner.getAdapter().getCount())
                stat = stat - (stat - auditStatusSpinner.getAdapter().getCount() + 1);
            auditStatus = stat;
            orderStatusSpinner.setSelection(billState, true);
            auditStatusSpinner.setSelection(stat, true);
        } catch (JSONException e) {
            e.printStackTrace();
            startTimeText.setText(StringUtils.DATE_FORMAT.format(BaseApplication.getCurrentDate()));
            endTimeText.setText(StringUtils.DATE_FORMAT.format(BaseApplication.getCurrentDate()));
        }
    }

    private int auditStatus = 0;
    private int orderTypeId = 1;
    /**
     * Ids chosen in the picker activities; 0 means nothing chosen and is what reset restores.
     */
    private int partnerId = 0;
    private int staffId = 0;
    private int stockId = 0;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every picker is started with request code 0, so the result code tells them apart: 1 for
        // a partner, 62 for a warehouse and 63 for a staff member, the latter two matching the
        // "callno" extras. Ids arrive as strings and go through AppUtil.toInt.
        if (data != null && data.getExtras() != null) {
            if (resultCode == 1) {
                Bundle b = data.getExtras();
                orgText.setText(b.getString("名称"));
                partnerId = (AppUtil.toInt(b.getString("往来单位ID")));
            } else if (resultCode == 62) {
                Bundle b = data.getExtras();
                stockText.setText(b.getString("名称"));
                stockId = AppUtil.toInt(b.getString("仓库ID"));
            } else if (resultCode == 63) {
                Bundle b = data.getExtras();
                handinText.setText(b.getString("职员信息"));
                staffId = AppUtil.toInt(b.getString("职员ID"));
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.search:
                // Nothing is started until the listener's onLoaded receives the permission map for
                // "ordergoods"; the criteria are read from the screen at that point.
                PermissionManager permissionManager = new PermissionManager(this, "ordergoods");
                permissionManager.setPermissionListener(new PermissionManager.PermissionListener() {
                    @Override
                    public void onLoaded(Map<String, Boolean> manager) {
                        // Outside inspector mode, only bill states 0 and 1 need a permission.
                        // Every other case goes straight to the search.
                        if (!inspector && ((billState == 0 && !manager.get("业务草稿")) || (billState == 1 && !manager.get("经营历程")))) {
                            DialogUtils.showToastRes(Bussiness_Doc_Search.this, R.string.author_forbidden);
                        } else {
                            Intent intent = new Intent(Bussiness_Doc_Search.this, Business_Doc_Result.class);
                            Bundle b = new Bundle();
                            b.putString("startdate", startTimeText.getText().toString());
                            b.putString("enddate", endTimeText.getText().toString());
                            b.putInt("billState", billState);
                            b.putString("ordertypename", orderTypeText.getText().toString());
                            b.putInt("ordertypeid", orderTypeId);
                            b.putString("orderno", orderNoEdit.getText().toString());
                            b.putInt("staffid", staffId);
                            b.putInt("partnerid", partnerId);
                            b.putInt("stockid", stockId);
                            b.putString("additional", additionsEdit.getText().toString());
                            b.putString("notes", notesEdit.getText().toString());
                            // In inspector mode inspectorState is added, and both billState and
                            // auditStatus are zeroed. billState was already put into the Bundle
                            // above, so of the two only auditStatus goes out as 0.
                            if (inspector) {
                                b.putInt("inspectorState", inspectorState);
                                billState = 0;
                                auditStatus = 0;
                            }
                            b.putInt("auditStatus", auditStatus);
                            b.putBoolean("inspector", inspector);
                            b.putString("title", orderTypeText.getText().toString() + "列表");
                            intent.putExtras(b);
                            startActivity(intent);
                        }
                    }
                });
                break;
            case R.id.reset:
                // Reset sets both dates to today, clears the text fields and picker labels, zeroes
                // the three ids and moves both spinners to their first entry. The spinner-backed
                // filters are updated by the spinner listeners when the position changes.
                dateFormat = StringUtils.DATE_FORMAT;
                Date curDate = new Date();
                startTimeText.setText(dateFormat.format(curDate));
                endTimeText.setText(dateFormat.format(curDate));
                orderNoEdit.setText("");
                handinText.setText("请选择");
                orgText.setText("请选择");
                stockText.setText("请选择");
                additionsEdit.setText("");
                orderStatusSpinner.setSelection(0);
                notesEdit.setText("");
                staffId = 0;
                partnerId = 0;
                stockId = 0;
                auditStatusSpinner.setSelection(0, true);
                break;
            case R.id.starttime:
                showDatePicker(startTimeText);
                break;
            case R.id.endtime:
                showDatePicker(endTimeText);
                break;
            case R.id.handin:
                // Staff picker: callno 63 matches the result code handled in onActivityResult, and
                // only this picker gets "haspermiss".
                Intent empintent = new Intent(this, EDchoiceActivility.class);
                empintent.putExtra("callno", 63);
                empintent.putExtra("title", "职员选择列表");
                empintent.putExtra("haspermiss", true);
                startActivityForResult(empintent, 0);
                break;
            case R.id.stock_text:
                // Warehouse picker, answered under result code 62.
                Intent stockintent = new Intent(this, EDchoiceActivility.class);
                stockintent.putExtra("callno", 62);
                stockintent.putExtra("title", "仓库选择列表");
                startActivityForResult(stockintent, 0);
                break;
            case R.id.org:
                Intent orgintent = new Intent(this, Customer_Manage.class);
                orgintent.putExtra("Custchoice", true);
                orgintent.putExtra("title", "往来单位列表");
                // Partner type 4 is requested only for document type 0 and type 3 for all others;
                // the reply is handled under result code 1.
                orgintent.putExtra("custtype", orderTypeId == 0 ? 4 : 3);
                startActivityForResult(orgintent, 0);
                break;
            default:

                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // These BaseActivity flags hide the action and filter menus and make the title clickable;
        // a title click opens the date-range popup in onTitleClick.
        actionVisible = false;
        filterVisible = false;
        titleClickable = true;
        title = getIntent().getStringExtra("name") + "查询";

        dateFormat = StringUtils.DATE_FORMAT;
        initViews();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        SharedPreferences preferences = getSharedPreferences(BaseApplication.getZtName() + BaseApplication.getUserName(), MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        try {
            // Inspector mode stores inspectorState + 1 under "billState" so that initViews can use
            // the saved number directly as a spinner position; for example, inspection state 1 is
            // saved as 2.
            if (inspector) billState = inspectorState + 1;
            JSONObject object = new JSONObject();
            object.put("startdate", startTimeText.getText().toString());
            object.put("enddate", endTimeText.getText().toString());
            object.put("billState", billState);
            object.put("auditstat", auditStatus);
            editor.putString(getClass().getName(), object.toString());
            editor.apply();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The popup's listener is rebuilt and its content reinflated on every resume. Choosing a
        // range writes both date fields directly, without the start/end ordering check that
        // showDatePicker applies.
        datePopup.setClickListener(datePopup.createClickListener(new Function3<String, String, Integer, Unit>() {
            @Override
            public Unit invoke(String start, String end, Integer integer) {
                startTimeText.setText(start);
                endTimeText.setText(end);
                return null;
            }
        }));
        datePopup.inflateContent(this, R.layout.popdate);
    }

    @Override
    protected void setContentLayout() {
        setContentView(R.layout.bussiness_doc_search);
    }

    @Override
    protected void initToolbar() {
        toolbar = (Toolbar) findViewOrThrow(R.id.toolbar);
        setSupportActionBar(toolbar);
    }

    @Override
    public void onTitleClick() {
        super.onTitleClick();
        // Anchors the date-range popup to titleView.
        datePopup.show(titleView);
    }

    public void showDatePicker(final TextView target) {
        // The dialog opens on today's date, not on the date already shown in target.
        final Calendar calendar = Calendar.getInstance();
        DatePickerDialog dialog = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                calendar.set(Calendar.YEAR, year);
                calendar.set(Calendar.MONTH, monthOfYear);
                calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                Date date = calendar.getTime();
                try {
                    // Keeps the start no later than the end. A start later than the end field is
                    // replaced by the end date, and an end not after the start field is replaced
                    // by the start date: with the start on day 10, picking day 8 for the end gives
                    // day 10.
                    if (target == startTimeText) {
                        Date date1 = dateFormat.parse(endTimeText.getText().toString());
                        if (date.after(date1)) date = date1;
                    } else {
                        Date date2 = dateFormat.parse(startTimeText.getText().toString());
                        if (!date.after(date2)) date = date2;
                    }
                    target.setText(dateFormat.format(date));
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }
        }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
        dialog.show();
    }
}
