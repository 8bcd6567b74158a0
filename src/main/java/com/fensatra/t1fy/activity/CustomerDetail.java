/*
 * Shows one business partner's record, taken from the launching Intent's extras, and offers
 * actions on it through a popup: dial, text, share, open receivables, list orders, create an
 * order, and open the add or edit screen. onCreate binds the views and sets up two
 * PermissionManager listeners that merge flags into the shared permissions map. The "ordergoods"
 * listener also sets canViewAmount and first fills the fields through showCustomerInfo. When an
 * edit screen returns RESULT_OK, onActivityResult queries the record again, writes the returned
 * keys into customerData and redraws it; dataChanged then makes onBackPressed pass RESULT_OK back
 * to the caller. isAddressMode decides whether the dial and text actions read the delivery-address
 * fields or the basic fields.
 */
package com.fensatra.t1fy.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.CardView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import com.fensatra.resources.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import pricing.DataCallback;
import app.order3.AppUtil;
import app.order3.PopupHelper;
import app.order3.DialogUtils;
import app.order3.PermissionManager;
import app.order3.StringUtils;

public class CustomerDetail extends BaseActivity 
implements View.OnClickListener{
	
    private TextView custNo;
    private TextView custName;
    private TextView contact;
    private TextView tel;
    private TextView phone;
    private TextView credit;
    private TextView payBalance;
    private TextView gainBalance;
    /**
     * Flags merged from both PermissionManager results and from checkAndOpenEditor; the order and
     * edit actions read them here instead of asking again.
     */
    private Map<String,Boolean> permissions=new HashMap<String, Boolean>();
    /**
     * Extras of the launching Intent, which also serve as the live record: onActivityResult
     * overwrites keys in it, and it is forwarded whole to the edit and order screens.
     */
    private Bundle customerData;
    private TextView addressBasic;
    private TextView salesReceivables;
    private TextView address;
    private TextView postCode; //邮编
    private TextView contactName;
    private TextView deliveryPhone;
    private TextView deliveryMobile;
    private CardView basicLayout;
    private PopupHelper popupManager;
    /**
     * Set by the basic_layout and address_layout clicks before the shared popcustomer popup opens,
     * so the dial, text and tellayout actions picked from that popup read the matching group of
     * fields.
     */
    private boolean isAddressMode=false;//true:送货地址模式 false:基本信息模式
    private boolean dataChanged=false;
    private boolean canViewAmount;
    /**
     * Passed unchanged as "auditStatus" to the order list screen; nothing in this class changes
     * it.
     */
    private int auditStatus=2;

	@Override
	protected void setContentLayout(){
		setContentView(R.layout.customerdetail);
	}
	
	@Override
	protected void initToolbar(){
		toolbar=(Toolbar)findViewOrThrow(R.id.toolbar);
		setSupportActionBar(toolbar);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState){		
		super.onCreate(savedInstanceState);
		
		actionVisible=true;
		filterVisible=false;
		titleClickable=false;
		
		initViews();
		customerData=getIntent().getExtras();
		title=customerData.getString("名称");
		final PermissionManager permissionManager=new PermissionManager(
				this,"model");
		permissionManager.setPermissionListener(new PermissionManager.PermissionListener() {
			
			@Override
			public void onLoaded(Map<String, Boolean> result) {
				permissions.putAll(result);
			}
		});
		final PermissionManager orderPermissionManager=new PermissionManager(this,
				"ordergoods");
		orderPermissionManager.setPermissionListener(new PermissionManager.PermissionListener() {
			
			@Override
			public void onLoaded(Map<String, Boolean> result) {
				permissions.putAll(result);
				// canViewAmount is assigned only here, and showCustomerInfo is first called only
				// from this callback, so the amounts appear either formatted or masked from the
				// first draw.
				canViewAmount=result.get("查看金额权限");
				showCustomerInfo();
			}
		});		
		popupManager=PopupHelper.create();
	}
	
	@Override
	protected void onResume(){
		super.onResume();
		// The popup's item clicks go to the same onClick as the layout's own views, so one switch
		// handles both.
		popupManager.setClickListener(this);
	}
	
	@Override 
	protected void showHelp(){
		super.showHelp();		
		// The action popup is anchored to actionButton; picking any of its items lands in onClick.
		popupManager.inflateContent(this,R.layout.customeractionview);
		popupManager.show(actionButton);
	}
	
	@Override 
	public void onBackPressed(){		
		// An empty Intent with RESULT_OK is enough to tell the caller the record was edited.
		if(dataChanged)
			setResult(RESULT_OK,new Intent());		
		super.onBackPressed();
	}
	
	@Override
	protected void onActivityResult(int requestCode,int resultCode,Intent data){		
		super.onActivityResult(requestCode,resultCode,data);
		
		// The request code is not checked; any RESULT_OK, in practice from the edit screen started
		// with code 0, triggers a reload.
		if(resultCode==RESULT_OK){
			DataCallback dataCallback=new DataCallback(){
				
				@Override
				public void onDataLoaded(final List<Map<String, String>> result,
						final String[] keyword, final boolean empty) 
				{					
					// An empty result leaves customerData and the display unchanged, although
					// dataChanged is already true.
					if(empty)
						return;
					// Only the keys listed in keyword are copied from the first row; for example,
					// keyword {"名称","手机"} updates those two entries and leaves the rest as they
					// were.
					for(String key: keyword){
						customerData.putString(key,result.get(0).get(key));
					}
					customerData.putStringArray("keyword", keyword);
					showCustomerInfo();
				}
				
				@Override
				public void onRequestError(String message,Exception ex) 
				{
					if(ex!=null)
						ex.printStackTrace();
					DialogUtils.showToast(CustomerDetail.this,message);
				}
			};	
			
			dataChanged=true;
			
			final List<Object> paramList=new ArrayList<Object>();
			// The parameter list holds the fixed number 87 followed by this record's s_ID.
			paramList.add(Integer.valueOf(87));	
			paramList.add(customerData.get("s_ID"));
			ReportRequester.queryList(dataCallback,paramList);		
		}
	}
	
	@Override
	public void onClick(View view) 
	{
		// Every click closes the popup first; the cases that show a popup reopen it with new
		// content.
		popupManager.dismiss();
		
		Intent intent=null;
		
		final Bundle bundle=new Bundle();
		
		switch(view.getId()){
		case R.id.basic_layout:			
			isAddressMode=false;
			popupManager.inflateContent(this,R.layout.popcustomer);
			popupManager.show(basicLayout);
			break;
			
		case R.id.sales_receivables:			
			intent=new Intent(this,Salesreceive.class);
			intent.putExtra("ID", customerData.getString("s_ID"));			
			startActivity(intent);		
			break;
			
		case R.id.neworder:			
			// Users who are neither super users nor on the platform or demo see a warning toast
			// and get no order screen.
			if(!BaseApplication.isSuperUser()&&
					!BaseApplication.isPlatformOrDemo()){
				DialogUtils.showToastRes(this,R.string.platformwanning);
				break;
			}
			
			customerData.putBoolean("iscustomer",true);			
			final Map<String,Object> orderType=new HashMap<String,Object>();
			orderType.put("ordertypeid",6);
			orderType.put("ordertypename","销售订单");
			
			// "类型" picks the order type: 客户 gives 6 (销售订单), 供应商 gives 5 (进货订单), and both kinds ask
			// the user. Any other value does nothing.
			if("客户".equals(customerData.getString("类型")))//客户			
				createOrder(6, "销售订单");
			else if("供应商".equals(//供应商
					customerData.getString("类型")))			
				createOrder(5,"进货订单");
			else if("两者都是".equals(customerData.getString("类型"))||//两者都是
					"两者皆是".equals(customerData.getString("类型"))){			
			    // The dialog preselects index 1 (销售订单), and orderType already defaults to 6, so
			    // pressing 确定 without a choice creates a sales order. Index 0 stores 0+5=5 with
			    // 进货订单; index 1 stores 6.
			    final AlertDialog.Builder builder=
			    		new AlertDialog.Builder(CustomerDetail.this);
			    builder.setSingleChoiceItems(new String[]{"进货订单",
			    		"销售订单"},
			    		1,
			    		new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(final DialogInterface dialog,
							int which) 
					{
						orderType.put("ordertypeid",which+5);						
						orderType.put("ordertypename",which==0?
							"进货订单":"销售订单");
					}
				});
			    
			   builder.setTitle("选择新增单据类型");
			   builder.setNegativeButton("取消",null);
			   builder.setPositiveButton("确定",new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(final DialogInterface dialog, int which) 
				{					
					createOrder(AppUtil.toInt(orderType.get("ordertypeid")),
							String.valueOf(orderType.get("ordertypename")));
				}
			 });
			 builder.show();
		  }		
			break;
			
		case R.id.share:
			intent=new Intent();
			intent.setAction(Intent.ACTION_SEND);
			// The shared text comes from the displayed TextViews, so each line keeps its label,
			// such as "名称:".
			intent.putExtra(Intent.EXTRA_TEXT,StringUtils.join(new String[]{
					custName.getText().toString(),"\n",
					contact.getText().toString(),"\n",
					phone.getText().toString(),"\n",
					tel.getText().toString()
			}));
			
			intent.setType("text/plain");
			startActivity(intent);
			break;
			
		case R.id.relete:			
			if(!BaseApplication.isSuperUser()&&
					!BaseApplication.isPlatformOrDemo()){
				DialogUtils.showToastRes(this,R.string.platformwanning);
				break;
			}
			
			intent=new Intent(this,Business_Doc_Result.class);
			bundle.putString("startdate","");
			bundle.putString("enddate","");
			
			// Types other than 客户 and 供应商 get ordertypeid 0 but the sales name, and that name also
			// picks the permission key checked below.
			if("客户".equals(customerData.getString("类型"))){//客户
				bundle.putInt("ordertypeid",6);
				bundle.putString("ordertypename","销售订单");
			}else if("供应商".equals(
					customerData.getString("类型"))){//供应商				
				bundle.putInt("ordertypeid",5);
				bundle.putString("ordertypename","进货订单");
			}else{
				bundle.putInt("ordertypeid",0);
				bundle.putString("ordertypename","销售订单");
			}
			
			bundle.putString("orderno","");
			bundle.putInt("staffid",0);
			bundle.putInt("partnerid",
					AppUtil.toInt(customerData.getString("s_ID")));
			bundle.putInt("stockid",0);
			bundle.putBoolean("isDD",true);
			bundle.putInt("auditStatus",auditStatus);
			bundle.putString("title","订单管理");
			bundle.putBoolean("isdd",true);			
			intent.putExtras(bundle);
			
			// The order list opens only if three flags all pass: the key mapped from the order
			// type name, "dd" and "订单查询".
			if(AppUtil.isTrue(
					permissions.get(
							StringUtils.getPermissionKeys().get(
									bundle.getString("ordertypename"))))&&
			   AppUtil.isTrue(permissions.get("dd"))&&
			   AppUtil.isTrue(permissions.get("订单查询"))) 
			{				
				startActivity(intent);
			}else{
				DialogUtils.showToastRes(this,
					R.string.author_forbidden);
			}
			break;
			
		case R.id.tel_layout:
			// ACTION_DIAL only fills in the dialer. Address mode uses the delivery mobile;
			// otherwise the basic mobile is used.
			if(isAddressMode)
				startActivity(new Intent(Intent.ACTION_DIAL,Uri.parse(
						StringUtils.join(new String[]{"tel:",customerData.getString("送货地址|手机")}))));
			else
				startActivity(new Intent(Intent.ACTION_DIAL,Uri.parse(
						StringUtils.join(new String[]{"tel:",customerData.getString("手机")}))));
			break;
			
		case R.id.phone_layout:			
			if(isAddressMode)
				startActivity(new Intent(Intent.ACTION_DIAL,Uri.parse(
						StringUtils.join(new String[]{"tel:",customerData.getString("送货地址|电话")}))));
			else
				startActivity(new Intent(Intent.ACTION_DIAL,Uri.parse(
						StringUtils.join(new String[]{"tel:",customerData.getString("电话")}))));
			break;
			
		case R.id.edit:			
			// If an earlier answer is cached, it is used directly; otherwise checkAndOpenEditor
			// asks the server and caches the result in permissions.
			if(permissions.containsKey("往来单位编辑")){
				if(permissions.get("往来单位编辑")){
					intent=new Intent(this,AddnewCustomer.class);
					intent.putExtras(customerData);
					intent.putExtra("isaddnew", false);
					intent.putExtra("title", "往来单位编辑");			
					// This is started for a result so that a RESULT_OK from the edit screen
					// reloads the record in onActivityResult.
					startActivityForResult(intent,0);
				}else{
					DialogUtils.showToastRes(this,
							R.string.author_forbidden);
				}			
			}else{
				checkAndOpenEditor(false);				
			}
			break;
			
		case R.id.add_new:			
			if(permissions.containsKey("往来单位编辑")){
				if(permissions.get("往来单位编辑")){
					intent=new Intent(this,AddnewCustomer.class);
					intent.putExtras(customerData);
					intent.putExtra("title", "往来单位新增");
					intent.putExtra("isaddnew", true);
					startActivity(intent);
				}else{
					DialogUtils.showToastRes(this,
							R.string.author_forbidden);
				}
			}else{
				checkAndOpenEditor(true);
			}
			break;
			
		case R.id.tellayout:
			popupManager.inflateContent(this, R.layout.poptelphone);
			// In address mode the popup is anchored to the delivery text view; otherwise it is
			// anchored to the basic card.
			if(isAddressMode)
				popupManager.show(findViewById(R.id.textView2));
			else
				popupManager.show(basicLayout);
			break;
			
		case R.id.mmslayout:			
			if(isAddressMode){
				intent=new Intent(Intent.ACTION_VIEW);
				// The text goes to the mobile field unless that field fails isMobilePhone and the
				// landline field passes. For example, an empty 手机 with a mobile number in 电话 texts
				// 电话.
				if(!AppUtil.isMobilePhone(customerData.getString("送货地址|手机"))&&
						AppUtil.isMobilePhone(customerData.getString("送货地址|电话")))
					intent.setData(Uri.parse(
							StringUtils.join(new String[]{"smsto:",customerData.getString("送货地址|电话")})));
				else
					intent.setData(Uri.parse(
							StringUtils.join(new String[]{"smsto:",customerData.getString("送货地址|手机")})));
				startActivity(intent);
			}else{
				intent=new Intent(Intent.ACTION_VIEW);
				if(!AppUtil.isMobilePhone(customerData.getString("手机"))&&
						AppUtil.isMobilePhone(customerData.getString("电话")))
					intent.setData(Uri.parse(
							StringUtils.join(new String[]{"smsto:",customerData.getString("电话")})));
				else
					intent.setData(Uri.parse(
							StringUtils.join(new String[]{"smsto:",customerData.getString("手机")})));
				startActivity(intent);
			}			
			break;
			
		case R.id.address_layout:			
			// This case is reachable only for super, platform or demo users, because initViews
			// hides address_layout for everyone else.
			isAddressMode=true;
			popupManager.inflateContent(this,R.layout.popcustomer);
			popupManager.show(findViewById(R.id.textView2));
			break;
		}
	}
	
	/**
	 * 查询往来单位编辑权限后跳转到新增或编辑界面
	 */
	private void checkAndOpenEditor(final boolean isAddNew){
        // The server query sends 83, the login user id, "往来单位" and 2. A true "权限" caches the grant
        // and opens AddnewCustomer for a result. A value of -1 or -2 shows a parameter error and
        // caches nothing. Any other false value caches the denial. An empty result does nothing.
        final DataCallback dataCallback=new  DataCallback(){

			@Override
			public void onRequestError(final String message, final Exception ex) {
				if(ex!=null)
					ex.printStackTrace();
				DialogUtils.showToast(CustomerDetail.this,message);
			}

			@Override
			public void onDataLoaded(final List<Map<String, String>> result,
					final String[] keyword, final boolean empty) {					
					if(!empty){
						final Map<String,String> messageMap=result.get(0);					
						
						// result.get(0) is the same row as messageMap; "权限" doubles as the grant
						// flag and as an error code.
						if(AppUtil.isTrue(result.get(0).get("权限"))){
							permissions.put("往来单位编辑",true);
							final Intent intent=new Intent(CustomerDetail.this,
									AddnewCustomer.class);
							
							if(!isAddNew){
								intent.putExtras(customerData);
								intent.putExtra("title","往来单位编辑");
							}else{
								intent.putExtra("title","往来单位新增");
							}
							
							// The add and edit screens both start for a result here, so either one
							// can trigger the reload in onActivityResult.
							intent.putExtra("isaddnew",isAddNew);
							startActivityForResult(intent,0);
						}else{
							if(AppUtil.toInt(messageMap.get("权限"))==-1)
								DialogUtils.showToast(CustomerDetail.this,
										"明细权限项参数不正确");
							else if(AppUtil.toInt(messageMap.get("权限"))==-2)
								DialogUtils.showToast(CustomerDetail.this,
										"信息类型参数不正确");
							else{
								permissions.put("往来单位编辑",false);
								DialogUtils.showToast(CustomerDetail.this,"你尚未有权限浏览板块");
							}
						}
					}
			}
		};
		ReportRequester.query(dataCallback,Integer.valueOf(83),
				Integer.valueOf(BaseApplication.getLoginUserId()),"往来单位",
				Integer.valueOf(2));
	}
	
	private void initViews(){
		custNo=(TextView)findViewOrThrow(R.id.custno);
		custName=(TextView)findViewOrThrow(R.id.custname);
		contact=(TextView)findViewOrThrow(R.id.contact);
		tel=(TextView)findViewOrThrow(R.id.tel);
		phone=(TextView)findViewOrThrow(R.id.phone);
		credit=(TextView)findViewOrThrow(R.id.credit);
		payBalance=(TextView)findViewOrThrow(R.id.paybalance);
		gainBalance=(TextView)findViewOrThrow(R.id.gainbalance);
		addressBasic=(TextView)findViewOrThrow(R.id.adderss_basic);
		salesReceivables=(TextView)findViewOrThrow(R.id.sales_receivables);
		contactName=(TextView)findViewOrThrow(R.id.contact_name);
		address=(TextView)findViewOrThrow(R.id.address);
		deliveryPhone=(TextView)findViewOrThrow(R.id.textView3);
		deliveryMobile=(TextView)findViewOrThrow(R.id.textView4);
		basicLayout=(CardView)findViewOrThrow(R.id.basic_layout);
		postCode=(TextView)findViewOrThrow(R.id.postcode);
		
		basicLayout.setOnClickListener(this);
		salesReceivables.setOnClickListener(this);
		
		// This uses the same super-user or platform test as the order actions: the
		// delivery-address card is hidden rather than left without a click handler.
		if(!BaseApplication.isSuperUser()&&
				!BaseApplication.isPlatformOrDemo()){
			findViewOrThrow(R.id.address_layout).setVisibility(View.GONE);
		}else{
			findViewOrThrow(R.id.address_layout).setOnClickListener(this);
		}
	}
	
	private void showCustomerInfo(){	
		// The underline and blue colour make the receivables text look like a link; clicking it
		// opens Salesreceive with the record's s_ID.
		salesReceivables.getPaint().setFlags(
				Paint.UNDERLINE_TEXT_FLAG); //下划线
		salesReceivables.setTextColor(Color.BLUE);
		
		title=customerData.getString("名称");		
		custNo.setText(StringUtils.join(new String[]{
				"编码:",customerData.getString("编码")}));		
		custName.setText(StringUtils.join(new String[]{
				"名称:",customerData.getString("名称")}));		
		contact.setText(StringUtils.join(new String[]{
				"联系人:",customerData.getString("联系人")}));		
		tel.setText(StringUtils.join(new String[]{
				"手机:",customerData.getString("手机")}));		
		phone.setText(StringUtils.join(new String[]{
				"电话:",customerData.getString("电话")}));		
		addressBasic.setText(StringUtils.join(new String[]{
				"地址:",customerData.getString("地址")}));		
		payBalance.setText(StringUtils.join(new String[]{
					"应付余额:",customerData.getString("应付余额")}));
		// Without the amount permission, the credit limit and both balances are masked as "***";
		// with it, the balances go through AppUtil.formatAmount and the credit limit is shown raw.
		if(canViewAmount){
			credit.setText(StringUtils.join(new String[]{
					"信用额度:",customerData.getString("信用额度")}));
			payBalance.setText(StringUtils.join(new String[]{
					"应付余额:",AppUtil.formatAmount(customerData.getString("应付余额"))}));
			gainBalance.setText(StringUtils.join(new String[]{
					"应收余额:",AppUtil.formatAmount(customerData.getString("应收余额"))}));
		}else{
			credit.setText("信用额度:***");
			payBalance.setText("应付余额:***");
			gainBalance.setText("应收余额:***");
		}		
		// The delivery-address values are stored under keys prefixed with "送货地址|", kept separate
		// from the basic contact keys.
		contactName.setText(StringUtils.join(new String[]{
				"联系人:",customerData.getString("送货地址|联系人")}));		
		address.setText(StringUtils.join(new String[]{
				"地址:",customerData.getString("送货地址|地址")}));
		deliveryPhone.setText(StringUtils.join(new String[]{
				"电话:",customerData.getString("送货地址|电话")}));		
		deliveryMobile.setText(StringUtils.join(new String[]{
				"手机:",customerData.getString("送货地址|手机")}));
		postCode.setText(StringUtils.join(new String[]{
				"邮编:",customerData.getString("送货地址|邮编")}));	
	}
	
	/**
	 * The order type name is mapped to a code, which only decides which flag is needed besides the
	 * type's own permission key: codes 5 and 6 need "dd", all others need "yw". ordertypeid is
	 * passed through unchanged to startOrderAdd together with customerData.
	 */
	private void createOrder(final int ordertypeid,final String ordertypeName){
		final int adjustOrderTypeCode=AppUtil.toInt(
				StringUtils.getOrderTypeMap().get(ordertypeName));
		if(adjustOrderTypeCode==5||adjustOrderTypeCode==6){
			if(AppUtil.isTrue(permissions.get(
					(StringUtils.getPermissionKeys().get(ordertypeName))))&&
			   AppUtil.isTrue(permissions.get("dd"))){
			   PermissionManager.startOrderAdd(
					   CustomerDetail.this,
					   ordertypeid,ordertypeName,
					   customerData);		   
			}else{
				DialogUtils.showToastRes(
						CustomerDetail.this,
						R.string.author_forbidden);
			}
		}else{
			if(AppUtil.isTrue(permissions.get(
					(StringUtils.getPermissionKeys().get(ordertypeName))))&&
			   AppUtil.isTrue(permissions.get("yw"))){
				PermissionManager.startOrderAdd(
						CustomerDetail.this,
						ordertypeid,
						ordertypeName,
						customerData);			
			}else{
				DialogUtils.showToastRes(
						CustomerDetail.this,
						R.string.author_forbidden);
			}
		}
	}
}
