/*
 * Collects filter values for an order query and passes them on to a result screen. onCreate calls
 * initViews, which finds the views, wires the listeners and reads the order type from the "id"
 * extra. initViews then calls restoreFilters. That method fills the fields from the extras when
 * "overLimit" is present. Otherwise it uses a JSON snapshot that onDestroy saved for the current
 * account in SharedPreferences. The picker rows open selection screens with request code 0, and
 * onActivityResult tells them apart by resultCode. It copies the returned name into the row's text
 * and the returned ID into the matching id field. Search checks a permission asynchronously and
 * then forwards every field to ImportDD or Business_Doc_Result.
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
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.fensatra.resources.R;

import kotlin.Unit;
import kotlin.jvm.functions.Function3;

import app.order3.AppUtil;
import app.order3.PopupHelper;
import app.order3.DialogUtils;
import app.order3.PermissionManager;
import app.order3.StringUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One onClick serves all eight views that initViews registers, and v.getId() picks the case.
 */
public class Orders_Search extends BaseActivity implements View.OnClickListener{
	private TextView startTime, endTime; // 开始日期、结束日期
	private EditText orderNo; // 订单单号
	private EditText additions; // 附加条件
	/**
	 * The four id fields use 0 to mean nothing is picked. Reset puts them back to 0 together with
	 * the "请选择" placeholder text.
	 */
	private int staffId; // 经手人ID
	private int partnerId; // 往来单位ID
	private int stockId; // 仓库ID
	/**
	 * Filled only by the goods picker, which returns resultCode 12. Search sends it, as "g_ID",
	 * only on the overLimit path.
	 */
	private int goodsId; // 商品ID
	private Spinner spinner;
	/**
	 * Holds the spinner position, which is an index into cs_dd_audit_staus. onDestroy saves it as
	 * "auditstat", restoreFilters selects it again and search sends it as "auditStatus".
	 */
	private int auditStatus = 0;
	private PopupHelper datePicker;
	/**
	 * initViews overwrites this from the "id" extra. In onClick the value 6 gives partner type "3"
	 * and any other value gives "4".
	 */
	private int orderTypeId = 6;
	/**
	 * Set to -1 here and written to the snapshot in onDestroy. restoreFilters does not read it
	 * back.
	 */
	private int billState;
	private TextView handIn, unitName, stockText, goodName; // 经手人、往来单位、仓库、商品 名称显示
	
	public Orders_Search(){
		staffId = 0;
		partnerId = 0;
		stockId = 0;
		billState = -1;
	}
	
	private void initViews(){ // 别忘了给控件添加可点击监听事件
		Button 	button_search = (Button)findViewOrThrow(R.id.search),
				button_reset = (Button)findViewOrThrow(R.id.reset);
		startTime = (TextView)findViewOrThrow(R.id.starttime); 
		endTime = (TextView)findViewOrThrow(R.id.endtime);
		orderNo = (EditText)findViewOrThrow(R.id.orderno);
		additions = (EditText)findViewOrThrow(R.id.additions);
		handIn = (TextView)findViewOrThrow(R.id.handin);
		unitName = (TextView)findViewOrThrow(R.id.unitname);
		stockText = (TextView)findViewOrThrow(R.id.stock_text);
		spinner = (Spinner)findViewOrThrow(R.id.spinner);
		goodName = (TextView)findViewOrThrow(R.id.goodname);
		
		spinner.setSelection(0, true);
		// The popup gets its click listener and its layout in onResume. That method runs after
		// onCreate, so the popup is complete before onTitleClick can show it.
		datePicker = PopupHelper.create();
		
		// The spinner positions follow the order of the string array. The saved and restored
		// "auditstat" index depends on that order.
		ArrayAdapter<String> adapter = new ArrayAdapter<>(this, R.layout.spinneritem, R.id.textView, getResources().getStringArray(R.array.cs_dd_audit_staus));
		spinner.setAdapter(adapter);
		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				auditStatus = position;
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {}
		});
		startTime.setOnClickListener(this);
		endTime.setOnClickListener(this);
		button_search.setOnClickListener(this);
		button_reset.setOnClickListener(this);
		handIn.setOnClickListener(this);
		unitName.setOnClickListener(this);
		stockText.setOnClickListener(this);
		goodName.setOnClickListener(this);
		
		// If the "id" extra is missing, the default 6 is kept.
		orderTypeId = getIntent().getIntExtra("id", 6);
		
		// This must run after the views above are found, because restoreFilters writes into them.
		restoreFilters();
	}	
	
	private void restoreFilters(){
		String content = "";
		JSONObject data;
		Bundle bundle = getIntent().getExtras();
		
		// On the overLimit path the dates run from yesterday to today. Partner, stock and staff
		// come from the extras as names and ids, and the audit spinner row is hidden.
		if(bundle.containsKey("overLimit")){
			Calendar cal = Calendar.getInstance(Locale.CHINA);
			// The calendar moves back one day to get the start date, then forward one day to get
			// today as the end date.
			cal.add(Calendar.DAY_OF_YEAR, -1);
			startTime.setText(StringUtils.DATE_FORMAT.format(cal.getTime()));
			cal.add(Calendar.DAY_OF_YEAR, 1);
			endTime.setText(StringUtils.DATE_FORMAT.format(cal.getTime()));
			LinearLayout lt = (LinearLayout) findViewOrThrow(R.id.contentPanel);
			// Children 3 and 7 are picked by their position in contentPanel, so they depend on the
			// child order in the orders_search layout.
			lt.getChildAt(3).setVisibility(View.VISIBLE);
			lt.getChildAt(7).setVisibility(View.GONE);
			unitName.setText(bundle.getString("partner", ""));
			stockText.setText(bundle.getString("stock", ""));
			handIn.setText(bundle.getString("staff", ""));
			
			staffId = bundle.getInt("staffid", 0);
			partnerId = bundle.getInt("partnerid", 0);
			stockId = bundle.getInt("storeid", 0);
			((View)spinner.getParent()).setVisibility(View.GONE);
			
		}else{	
			// The prefs file name joins getZtName and getUserName, so each account keeps its own
			// filters. onDestroy writes to the same name.
			SharedPreferences pref = getSharedPreferences(BaseApplication.getZtName()+BaseApplication.getUserName(), MODE_PRIVATE);
			try {
				// The key is the class name. When nothing is saved, the empty default makes new
				// JSONObject throw JSONException, so the catch block sets both dates to the
				// current date.
				content = pref.getString(getClass().getName(), "");
				data = new JSONObject(content);
				startTime.setText(data.getString("startdate"));
				endTime.setText(data.getString("enddate"));
				spinner.setSelection(data.getInt("auditstat"));
			} catch (JSONException e) {
				e.printStackTrace();
				startTime.setText(StringUtils.DATE_FORMAT.format(BaseApplication.getCurrentDate()));
				endTime.setText(StringUtils.DATE_FORMAT.format(BaseApplication.getCurrentDate()));
			}
			
			
		}
		
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// This returns early when a picker is cancelled without data, so the fields keep their
		// values.
		if (data == null || data.getExtras() == null) {
			return;
		}
		// Every picker is started with request code 0, so the resultCode identifies the source. 1
		// is the partner picker, 12 goods, 62 stock and 63 staff.
		if (resultCode == 1) {
			Bundle b = data.getExtras();
			unitName.setText(b.getString("名称"));
			partnerId = AppUtil.toInt(b.getString("往来单位ID"));
		} else if (resultCode == 12) {
			Bundle b = data.getExtras();
			goodName.setText(b.getString("goodsname", ""));
			goodsId = AppUtil.toInt(b.getString("goodsno"));
		} else if (resultCode == 62) {
			Bundle b = data.getExtras();
			stockText.setText(b.getString("名称"));
			stockId = AppUtil.toInt(b.getString("仓库ID"));
		} else if (resultCode == 63) {
			Bundle b = data.getExtras();
			handIn.setText(b.getString("职员信息"));
			staffId = AppUtil.toInt(b.getString("职员ID"));
		} else if(resultCode == 113){
			// The result screen answered with 113. That result is handed to this screen's caller
			// and this screen closes.
			setResult(113, data);
			finish();
		}
	}
	
	@Override
	public void onClick(View v) {
		String title = null, custtype = null;
		// The picker cases share this intent. The goods and search cases build their own.
		Intent intent = new Intent();

		switch(v.getId()){
			case R.id.goodname:
				Intent intent1 = new Intent(this, GoodsManage.class);
				intent1.putExtra("isgoodselect", true);
				startActivityForResult(intent1, 0);
				break;
			case R.id.search:
				// 订单查询
				new PermissionManager(this, "ordergoods").setPermissionListener(new PermissionManager.PermissionListener() {
					
					@Override
					public void onLoaded(Map<String, Boolean> gongnengbiao) {
						if(gongnengbiao.get("订单查询")){
							Intent intent = new Intent();
							// The incoming extras bundle is reused. Keys already in it, such as
							// "overLimit", "id" and "name", go to the next screen along with the
							// filter values written below.
							Bundle bundle = getIntent().getExtras();
							if(bundle.containsKey("overLimit")){
								intent.setClass(Orders_Search.this, ImportDD.class);
								bundle.putInt("g_ID", goodsId);
							}
							else
								intent.setClass(Orders_Search.this, Business_Doc_Result.class);
							bundle.putString("startdate", startTime.getText().toString());
							bundle.putString("enddate", endTime.getText().toString());
							bundle.putString("ordertypename", getIntent().getStringExtra("name"));
							bundle.putInt("ordertypeid", orderTypeId);
							bundle.putString("orderno", orderNo.getText().toString());
							bundle.putInt("staffid", staffId);
							bundle.putInt("partnerid", partnerId);
							bundle.putInt("stockid", stockId);
							bundle.putString("additional", additions.getText().toString());
							bundle.putBoolean("isDD", true);
							bundle.putInt("auditStatus", auditStatus);
							bundle.putString("title", "订单查询");
							intent.putExtras(bundle);
							// Request code 0. If this screen returns 113, onActivityResult passes
							// it up.
							startActivityForResult(intent, 0);
						}else{
							DialogUtils.showToast(Orders_Search.this, "您尚未被授权执行该功能！");
						}
					}
				});
				break;
				
			case R.id.reset:
				// 重置
				SimpleDateFormat sdf = StringUtils.DATE_FORMAT;
				// Reset uses the device clock. The restoreFilters fallback uses
				// BaseApplication.getCurrentDate() instead.
				Date d = new Date();
				
				startTime.setText(sdf.format(d));
				endTime.setText(sdf.format(d));
				orderNo.setText("");
				handIn.setText("请选择");
				unitName.setText("请选择");
				stockText.setText("请选择");
				goodName.setText("请选择");
				additions.setText("");
				// Reset does not set auditStatus directly. It follows the spinner listener when
				// the selection moves to 0.
				staffId = partnerId = stockId = goodsId = 0;
				spinner.setSelection(0, true);
				break;
				
			case R.id.starttime:
				showDatePicker(startTime);
				break;
				
			case R.id.endtime:
				showDatePicker(endTime);
				break;
				
			case R.id.handin:
				// 经手人选择
				intent.setClass(this, EDchoiceActivility.class);
				// callno 63 matches the resultCode 63 branch, which reads "职员ID".
				intent.putExtra("callno", 63);
				intent.putExtra("title", "职员选择列表");
				// The staff list is limited by permission for everyone except a super user.
				intent.putExtra("haspermiss", BaseApplication.isSuperUser() ? false : true);
				startActivityForResult(intent, 0);
				break;
				
			case R.id.unitname:
				// 往来单位选择
				intent.setClass(this, Customer_Manage.class);
				intent.putExtra("Custchoice", true);
				title = "往来单位列表";
				// 往来类型  客户, 供应商
				custtype = orderTypeId  == 6 ? "3" : "4";
				intent.putExtra("title", title);
				intent.putExtra("custtype", Integer.parseInt(custtype));
				startActivityForResult(intent, 0);
				break;
				
			case R.id.stock_text:
				// 仓库选择
				intent.setClass(this, EDchoiceActivility.class);
				// callno 62 matches the resultCode 62 branch, which reads "仓库ID".
				intent.putExtra("callno", 62);
				intent.putExtra("title", "仓库选择列表");
				startActivityForResult(intent, 0);
				break;
		}
	}
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		titleClickable = false;
		filterVisible = false;
		actionVisible = true;
		title = "订单条件设置";
		initViews();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The snapshot is written to the same per-account file and key that restoreFilters reads.
		// It is also written on the overLimit path, so those dates become the saved ones.
		SharedPreferences pref = getSharedPreferences(BaseApplication.getZtName()+BaseApplication.getUserName(), MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		
		try {
			JSONObject data = new JSONObject();
			data.put("startdate", startTime.getText().toString());
			data.put("enddate", endTime.getText().toString());
			data.put("billState", billState);
			data.put("auditstat", auditStatus);
			
			editor.putString(getClass().getName(), data.toString());
			// apply commits the edit in the background, so onDestroy does not wait for the disk
			// write.
			editor.apply();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	
	
	@Override
	protected void onResume() {
		super.onResume();
		// The listener is attached again on every resume. The popup passes a start and an end
		// string, and both go into the date fields. The index is ignored, and null is returned as
		// the Unit result.
		datePicker.setClickListener(datePicker.createClickListener(new Function3<String, String, Integer, Unit>() {
			@Override
			public Unit invoke(String start, String end, Integer index) {
				startTime.setText(start);
				endTime.setText(end);
				return null;
			}
		}));
		datePicker.inflateContent(this, R.layout.popdate);
	}

	@Override
	protected void setContentLayout() {
		setContentView(R.layout.orders_search);
	}

	@Override
	protected void initToolbar() {
		toolbar = (Toolbar)findViewOrThrow(R.id.toolbar);
		setSupportActionBar(toolbar);
	}

	@Override
	public void onTitleClick() {
		super.onTitleClick();
		// The popup opens anchored to the title view. onCreate sets titleClickable to false.
		datePicker.show(titleView);
	}
	
	
	
	/**
	 * The dialog always opens on today's date, whatever the field shows. When the start field is
	 * the target, a picked date on or after the end date is replaced by the end date. The end
	 * field is never clamped.
	 */
	public void showDatePicker(final TextView target){
		Calendar c = Calendar.getInstance();
		// This is a final alias, so the listener class can change the same calendar.
		final Calendar calendar = c;
		DatePickerDialog dialog = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
			
			@Override
			public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
				calendar.set(Calendar.YEAR, year);
				calendar.set(Calendar.MONDAY, monthOfYear);
				calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
				
				Date d = calendar.getTime();
				
				if(target == startTime){
					try {
						// If the end text cannot be parsed, the exception is logged and the picked
						// start date is kept.
						Date dd2 = StringUtils.DATE_FORMAT.parse(endTime.getText().toString());
						if(!d.before(dd2)){
							d = dd2;
						}
					} catch (ParseException e) {
						e.printStackTrace();
					}
					
				}
				
				target.setText(StringUtils.DATE_FORMAT.format(d));
				
			}
		}, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
		
		dialog.show();
		
	}
}
