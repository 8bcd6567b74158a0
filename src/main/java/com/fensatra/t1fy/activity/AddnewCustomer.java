/*
 * Screen for adding a new trading unit or editing an existing one, with a type, a category,
 * contact details, a goods address section and preset price ratios for stock in and stock out.
 * onCreate runs bindViews, then initFormData, then detaches the expandable section, so the
 * edit-mode values from the intent extras are already in every field before the form is shown. The
 * fields unitId, customerType, isAdd and the two rate indices are shared state, filled by
 * listeners or by the chooser result. showHelp later reads them to validate the form and build the
 * request for ReportRequester.queryList. When the reply text contains "成功", the screen returns
 * RESULT_OK and closes.
 */
package com.fensatra.t1fy.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.fensatra.resources.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import app.order3.DialogUtils;
import app.order3.AppUtil;
import app.order3.ChineseCharConverter;
import app.order3.StringUtils;
import pricing.DataCallback;

/**
 * 添加或编辑往来单位
 */
public class AddnewCustomer extends BaseActivity implements View.OnClickListener {
	/**
	 * The position of the chosen item in each of these spinners, not its text, is kept in
	 * inPriceRateIndex or outPriceRateIndex and sent with the request.
	 */
	private Spinner outPriceRateSpinner, inPriceRateSpinner;
	private EditText custname, contact, tel, address, instoreprice, outstoreprice, custno,
	 telphone,shtel,goodscontact,goodstel,goodsAddress,postcode;
	private Spinner typeSpinner;
	private TextView category,textView4,textView5,textView6,textView15;
	private ArrayAdapter<String> typeAdapter;
	/**
	 * Id paired with the category text: read from keyword[16] in edit mode or from the chooser
	 * result, and sent as the fifth request element.
	 */
	private int unitId;
	/**
	 * Text of the selected typeSpinner item, written only by its selection listener.
	 */
	private String customerType;
	// 判斷否是添加新往來單位
	private boolean isAdd = true;
	/**
	 * Read in bindViews; edit mode fills the form from it, and showHelp reads the record id from
	 * it through keyword[0].
	 */
	private Bundle extras;
	private Button moreInfoButton;
	/**
	 * Detached at the end of onCreate, so a null getParent() means the section is currently
	 * hidden.
	 */
	private LinearLayout expandLayout;
	/**
	 * Key names for extras, set only in edit mode; edit mode reads index 17 every time and indices
	 * up to 23 on some branches, so the array must be at least that long.
	 */
	private String[] keyword;

	/**
	 * Both stay 0 until a spinner listener reports a selection.
	 */
	private int inPriceRateIndex;
	private int outPriceRateIndex;

	/**
	 * Must run before initFormData, which reads every view field and extras assigned here.
	 */
	private void bindViews() {
		textView4 = (TextView) findViewOrThrow(R.id.outstorepricetext);
		textView6 = (TextView) findViewOrThrow(R.id.textView6);
		textView5 = (TextView) findViewOrThrow(R.id.textView5);
		textView15 = (TextView) findViewOrThrow(R.id.textView15);
		custname = (EditText) findViewOrThrow(R.id.custname);
		custno = (EditText) findViewOrThrow(R.id.custno);
		contact = (EditText) findViewOrThrow(R.id.contact);
		tel = (EditText) findViewOrThrow(R.id.tel);
		address = (EditText) findViewOrThrow(R.id.address);
		typeSpinner = (Spinner) findViewOrThrow(R.id.type);
		category = (TextView) findViewOrThrow(R.id.category);
		inPriceRateSpinner = (Spinner) findViewOrThrow(R.id.pricerate);
		instoreprice = (EditText) findViewOrThrow(R.id.instoreprice);
		outstoreprice = (EditText) findViewOrThrow(R.id.outstoreprice);
		telphone = (EditText) findViewOrThrow(R.id.telphone);
		shtel = (EditText) findViewOrThrow(R.id.shtel);
		moreInfoButton = (Button) findViewOrThrow(R.id.moreinfo);
		goodscontact = (EditText) findViewOrThrow(R.id.goodscontact);
		goodstel = (EditText) findViewOrThrow(R.id.goodstel);
		postcode = (EditText) findViewOrThrow(R.id.postcode);
		goodsAddress = (EditText) findViewOrThrow(R.id.goodsaddress);
		outPriceRateSpinner=(Spinner)findViewOrThrow(R.id.outpricerate);
		expandLayout = (LinearLayout) findViewOrThrow(R.id.expandlayout);
		extras=getIntent().getExtras();

		// Posted so it runs after layout, when typeSpinner has a measured height to copy onto
		// category.
		category.post(new Runnable() {

			@Override
			public void run() {
				category.setHeight(typeSpinner.getHeight());
			}
		});
		// On losing focus, super users get an empty or over-100 ratio reset, e.g. "150" or ""
		// becomes "100" while "80" stays; other users are not clamped here, only checked in
		// showHelp.
		instoreprice.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if(!hasFocus){
					if(BaseApplication.isSuperUser()){
						//超级用户预设售价比率为0-100
						if("".equals(instoreprice.getText().toString())||AppUtil.toBigDecimal(instoreprice.getText().toString()).doubleValue()>100){
							instoreprice.setText("100");
						}
					}
				}
			}
		});
		outstoreprice.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if(!hasFocus){
					if(BaseApplication.isSuperUser()){
						//超级用户预设售价比率为0-100
						if("".equals(outstoreprice.getText().toString())||AppUtil.toBigDecimal(outstoreprice.getText().toString()).doubleValue()>100){
							outstoreprice.setText("100");
						}
					}
				}
			}
		});
		//既非平台或演示用户,也非超级用户时,移除收货地址一栏
		if(!BaseApplication.isPlatformOrDemo()&&!BaseApplication.isSuperUser()){
			// The row is removed from expandLayout itself, so it stays gone whenever the section
			// is reattached.
			expandLayout.removeView(findViewOrThrow(R.id.goodsaddres));
		}

	}

	/**
	 * Builds the three spinners from string arrays, then either fills the form for editing or
	 * enables the category chooser for adding.
	 */
	private void initFormData() {
		typeAdapter = new ArrayAdapter<>(this, R.layout.spinneritem,R.id.textView, getResources().getStringArray(R.array.customer_type));
		ArrayAdapter<String> pricerateAdapter = new ArrayAdapter<>(this, R.layout.spinneritem,R.id.textView, getResources().getStringArray(R.array.price_rate));
		ArrayAdapter<String> outPricerateAdapter = new ArrayAdapter<>(this, R.layout.spinneritem, R.id.textView,getResources().getStringArray(R.array.price_rate));
		
		typeSpinner.setAdapter(typeAdapter);
		typeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View arg1, int position, long arg3) {
				// Position 0 shows only the stock-out price views, 1 only the stock-in ones, and
				// any other position shows both.
				customerType = typeAdapter.getItem(position);
				if (position == 0) {//客户
					setPriceVisibility(View.GONE, View.VISIBLE);
				} else if(position == 1){//供应商
					setPriceVisibility(View.VISIBLE, View.GONE);
				}else{//两者
					setPriceVisibility(View.VISIBLE, View.VISIBLE);
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});
		inPriceRateSpinner.setAdapter(pricerateAdapter);
		outPriceRateSpinner.setAdapter(outPricerateAdapter);
		inPriceRateSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position,
					long id) {
				inPriceRateIndex=  position;
			}
			
			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		outPriceRateSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position,
					long id) {
				outPriceRateIndex= position;
			}
			
			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		moreInfoButton.setOnClickListener(this);

		// 进入编辑已有往来单位的方法，并且设置编辑框中的内容
		if (!getIntent().getBooleanExtra("isaddnew", false)) {
			isAdd = false;
			keyword = extras.getStringArray("keyword");
			custname.setText(extras.getString("名称"));
			custno.setText(extras.getString("编码"));
			category.setText(extras.getString(keyword[17]));
			contact.setText(extras.getString(keyword[4]));
			tel.setText(extras.getString(keyword[5]));
			address.setText(extras.getString(keyword[7]));
			goodsAddress.setText(extras.getString(keyword[12]));
			postcode.setText(extras.getString(keyword[15]));
			goodscontact.setText(extras.getString(keyword[11]));
			goodstel.setText(extras.getString(keyword[13]));
			telphone.setText(extras.getString(keyword[6]));
			shtel.setText(extras.getString(keyword[14]));
			// unitId is taken only when the stored value is not the empty string; otherwise it
			// keeps its default 0.
			if(!"".equals(extras.getString(keyword[16]))){
				if(!isAdd){
					unitId = AppUtil.toInt(extras.getString(keyword[16]));
				}
			}
			// An exact "供应商" selects position 1, a value containing "两者" selects 2, and anything
			// else leaves position 0. String.valueOf turns a missing value into "null", so
			// contains does not throw. Super users read ratio and rate from keyword[20..23], other
			// users from fixed keys.
			if ("供应商".equals(extras.getString(keyword[3]))) {
				typeSpinner.setSelection(1);
				if(BaseApplication.isSuperUser()){
					instoreprice.setText(extras.getString(keyword[22]));
					inPriceRateSpinner.setSelection(AppUtil.toInt(extras.getString(keyword[20])));
				}else{
					instoreprice.setText(extras.getString("预设售价(入库)比率"));
					inPriceRateSpinner.setSelection(AppUtil.toInt(extras.getString("预设售价(入库)")));
				}
			} else if (String.valueOf(extras.getString(keyword[3])).contains("两者")) {
				typeSpinner.setSelection(2);
				if(BaseApplication.isSuperUser()){
					outstoreprice.setText(extras.getString(keyword[23]));
					outPriceRateSpinner.setSelection(AppUtil.toInt(extras.getString(keyword[21])));
					instoreprice.setText(extras.getString(keyword[22]));
					inPriceRateSpinner.setSelection(AppUtil.toInt(extras.getString(keyword[20])));
					
				}else{
					outstoreprice.setText(extras.getString("预设售价(出库)比率"));
					outPriceRateSpinner.setSelection(AppUtil.toInt(extras.getString("预设售价(出库)")));
					instoreprice.setText(extras.getString("预设售价(入库)比率"));
					inPriceRateSpinner.setSelection(AppUtil.toInt(extras.getString("预设售价(入库)")));
				}
			} else {
				if(BaseApplication.isSuperUser()){
					outstoreprice.setText(extras.getString(keyword[23]));
					outPriceRateSpinner.setSelection(AppUtil.toInt(extras.getString(keyword[21])));
				}else{
					outstoreprice.setText(extras.getString("预设售价(出库)比率"));
					outPriceRateSpinner.setSelection(AppUtil.toInt(extras.getString("预设售价(出库)")));
				}
			}

		} else {
			// Only a new unit can pick its category; in edit mode category has no click listener.
			category.setOnClickListener(this);
		}
	}
	/**
	 * 控制界面上销售价相关视图的可见度
	 * @param inVisibility 入库相关视图的可见度
	 * @param outVisibility 出库相关视图的可见度
	 */
	private void setPriceVisibility(int inVisibility,int outVisibility){
		outstoreprice.setVisibility(outVisibility);
		textView4.setVisibility(outVisibility);
		textView15.setVisibility(outVisibility);
		outPriceRateSpinner.setVisibility(outVisibility);
		instoreprice.setVisibility(inVisibility);
		textView6.setVisibility(inVisibility);
		textView5.setVisibility(inVisibility);
		inPriceRateSpinner.setVisibility(inVisibility);
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// 61 matches the "callno" extra sent to the chooser, so only that screen's result updates
		// category and unitId.
		if (resultCode == 61) {
			if (data != null) {
				category.setText(data.getStringExtra("名称"));
				unitId = AppUtil.toInt(data.getStringExtra("往来单位ID"));
			}
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.category:
			// Request code 0 is not checked; onActivityResult keys on the result code instead.
			Intent intent = new Intent(AddnewCustomer.this,CustTypeChoose.class);
			intent.putExtra("title", "往来单位分类列表");
			intent.putExtra("callno", 61);
			startActivityForResult(intent, 0);
			break;

		case R.id.moreinfo:
			// Toggles the section: it is removed when attached, otherwise reinserted at child
			// index 2 of the button's parent, with the label swapped to match.
			if (expandLayout.getParent() != null) {
				((ViewGroup) expandLayout.getParent()).removeView(expandLayout);
				moreInfoButton.setText("显示更多");
			} else {
				((ViewGroup) moreInfoButton.getParent())
						.addView(expandLayout, 2);
				moreInfoButton.setText("收起");
			}
			break;

		default:
			break;

		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		actionIcon = R.drawable.editok;
		filterVisible = false;
		title = getIntent().getStringExtra("title");
		titleClickable = false;
		actionVisible = true;
		bindViews();
		initFormData();
		// Detaching after initFormData means the hidden fields already hold their edit-mode values
		// and are still sent by showHelp.
		ViewGroup vg=(ViewGroup) expandLayout.getParent();
		vg.removeView(expandLayout);
	}

	@Override
	protected void setContentLayout() {
		setContentView(R.layout.addnewcustomer);
	}

	@Override
	protected void initToolbar() {
		toolbar = (Toolbar) findViewOrThrow(R.id.toolbar);
		setSupportActionBar(toolbar);
	}

	@Override
	protected void showHelp() {
		// Checks run in order: name, category, goods address, then in-ratio and out-ratio. The
		// first failing check shows a toast and nothing is sent.
		String customerNo = custno.getText().toString().trim();
		String customerName = custname.getText().toString().trim();
		String customerContact = contact.getText().toString();
		String customerTel = tel.getText().toString();
		String customerAddress = address.getText().toString();

		if (TextUtils.isEmpty(customerName)) {
			DialogUtils.showToast(this, "名称不能为空！");
		} else if (TextUtils.isEmpty(category.getText().toString())) {
			DialogUtils.showToast(this, "请先选择所属分类！");
		}else if(
				StringUtils.isEmpty(goodsAddress.getText().toString()) && (!BaseApplication.isSuperUser() && !StringUtils.isEmpty(goodscontact.getText().toString())|| 
					!StringUtils.isEmpty(goodstel.getText().toString())|| !StringUtils.isEmpty(postcode.getText().toString())|| 
					!StringUtils.isEmpty(goodscontact.getText().toString())) ){
			// Because && binds tighter than || and goodscontact is also tested on its own, any
			// non-empty goods contact, goods phone or postcode with an empty goods address leads
			// here, for every user.
			DialogUtils.showToast(this, "请先填写送/收货地址！");
		} else {
			// Positional request of 20 elements: code 73, number, name, type, unitId, in-rate
			// index, in-ratio, out-rate index, out-ratio, contact, tel, address, goods address,
			// postcode, goods contact, goods tel, record id, telphone, shtel, converted name.
			List<Object> list = new ArrayList<>();
			
			int code=73;
			list.add(code);
			list.add(customerNo);
			list.add(customerName);
			list.add(customerType);
			list.add(unitId);
			list.add(inPriceRateIndex);
			// A ratio over 100, e.g. "120", stops the submission with a toast. An empty field
			// sends the Integer 100, and any other value is sent as a BigDecimal.
			if(AppUtil.toInt(instoreprice.getText().toString())>100){
				DialogUtils.showToast(this, "入库比率不能超过100");
			}else{
				if(!TextUtils.isEmpty(instoreprice.getText().toString()))
					list.add(AppUtil.toBigDecimal(instoreprice.getText().toString()));
				else
					list.add(100);
				
				list.add(outPriceRateIndex);
				if(AppUtil.toInt(outstoreprice.getText().toString())>100){
					DialogUtils.showToast(this, "出库比率不能超过100");
				}else{
					if(!TextUtils.isEmpty(outstoreprice.getText().toString())){
						list.add(AppUtil.toBigDecimal(outstoreprice.getText().toString()));
					}
					else{
						list.add(100);
					}
					list.add(customerContact);
					list.add(customerTel);
					list.add(customerAddress);

					list.add(goodsAddress.getText().toString());
					list.add(postcode.getText().toString());
					list.add(goodscontact.getText().toString());
					list.add(goodstel.getText().toString());
					// An existing record sends its id from keyword[0]; a new one sends -1.
					if(!isAdd){
						list.add(AppUtil.toInt(extras.getString(keyword[0])));
					}else
						list.add(-1);

					list.add(telphone.getText().toString());
					list.add(shtel.getText().toString());
					ChineseCharConverter pinyinConvert = new ChineseCharConverter(this);
					// The name is upper-cased with Locale.CHINA before conversion and sent as the
					// last element.
					list.add(pinyinConvert.convert(custname.getText().toString().toUpperCase(Locale.CHINA)));

					DataCallback callback = new DataCallback() {

						@Override
						public void onRequestError(String message, Exception e) {
							// On error the message is shown and the screen stays open for another
							// attempt.
							if (e != null) {
								e.printStackTrace();
							}
							DialogUtils.showToast(AddnewCustomer.this, message);
						}

						@Override
						public void onDataLoaded(
								List<Map<String, String>> dataList,
								String[] keywords, boolean empty) {
							// Only a non-empty result is handled. Its first row's keywords[1] text is
							// shown, and the screen closes with RESULT_OK only when that text
							// contains "成功".
							if (!empty) {
								Map<String, String> data = dataList.get(0);
								// The toast prefixes "添加" or "编辑" according to isAdd.
								DialogUtils.showToast(AddnewCustomer.this, (isAdd?"添加":"编辑")+
										data.get(keywords[1]));
								if(data.get(keywords[1]).contains("成功"))
								{
									Intent intent=new Intent();
									setResult(RESULT_OK, intent);
									finish();
								}
							}
						}
					};
					// The result reaches the screen only through the callback's two methods.
					ReportRequester.queryList(callback,list);
				}
			}
		}
	}
}
