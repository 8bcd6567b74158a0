/*
 * Collects the search criteria for the stock list: a goods keyword, typed in or filled by the
 * goods picker or a scanned code, and a warehouse from a selection list. Both pickers use request
 * code 0, so onActivityResult tells them apart by result code 12 and treats any other result as a
 * warehouse. Search passes the keyword, warehouse name and id to NowStockList, and reset restores
 * the 请选择 placeholder and stockId 0.
 */
package com.fensatra.t1fy.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import app.order3.AppUtil;
import app.order3.DialogUtils;
import app.order3.StringUtils;

import com.fensatra.resources.R;

import java.util.List;
import java.util.Map;

import pricing.DataCallback;

/**
 * 实时库存查询
 */

public class NowStockSearch extends BaseActivity implements View.OnClickListener{
	private TextView stockText;
	private EditText goodsNameEdit;
	/**
	 * Warehouse id from the picker. It is 0 when nothing is chosen or after a reset.
	 */
	private int stockId;

	private void initViews() {
		stockText=(TextView)findViewOrThrow(R.id.stocktext);
		goodsNameEdit=(EditText)findViewOrThrow(R.id.goodsname);
		stockText.setOnClickListener(this);
		findViewOrThrow(R.id.search).setOnClickListener(this);
		findViewOrThrow(R.id.reset).setOnClickListener(this);
		findViewOrThrow(R.id.imageView).setOnClickListener(this);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A picker that returns no extras leaves both fields unchanged.
		if(data==null||data.getExtras()==null)
			return;
		Bundle bundle=data.getExtras();
		if(resultCode==12)
			goodsNameEdit.setText(bundle.getString("goodsname"));
		else {
			stockText.setText(bundle.getString("名称"));
			stockId= AppUtil.toInt(bundle.getString("仓库ID"));
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()){
			case R.id.imageView:
				Intent intent=new Intent(this,GoodsManage.class);
				intent.putExtra("isgoodselect", true);
				startActivityForResult(intent,0);
				break;
			case R.id.stocktext:
				intent=new Intent(this,EDchoiceActivility.class);
				intent.putExtra("callno",62);
				intent.putExtra("title","仓库选择列表");
				startActivityForResult(intent,0);
				break;
			case R.id.reset:
				stockText.setText("请选择");
				goodsNameEdit.setText("");
				stockId=0;
				break;
			case R.id.search:
				intent=new Intent(this,NowStockList.class);
				Bundle b=new Bundle();
				b.putString("title","实时库存列表");
				b.putString("goodsname",goodsNameEdit.getText().toString());
				// The placeholder is stripped, so an unchosen warehouse sends an empty stockname.
				b.putString("stockname",stockText.getText().toString().replace("请选择", ""));
				b.putInt("stockid",stockId);
				intent.putExtras(b);
				startActivity(intent);
				break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		title = "实时库存查询";
		titleClickable = false;
		actionVisible = false;
		actionVisible = false;
		initViews();
		initScanner();
	}

	@Override
	protected void setContentLayout() {
		setContentView(R.layout.nowstocklayout);
	}

	@Override
	protected void initToolbar() {
		toolbar = (Toolbar) findViewOrThrow(R.id.toolbar);
		setSupportActionBar(toolbar);
	}

	@Override
	protected void onScanResult(String code) {
		DataCallback callback = new DataCallback() {
			@Override
			public void onRequestError(String msg, Exception e) {
				DialogUtils.showToast(NowStockSearch.this,msg);
			}
			@Override
			public void onDataLoaded(List<Map<String, String>> data, String[] titles,boolean empty) {
				if(!empty){
					Map<String,String> goods=data.get(0);
					goodsNameEdit.setText(goods.get("商品名称"));
				}
			}
		};
		ReportRequester.query(callback, StringUtils.toQuery(code));
		super.onScanResult(code);
	}
}
