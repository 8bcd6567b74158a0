/*
 * Lets the user enter a server address and port, checks it with a "checkadd" query, and keeps
 * verified addresses as "address:port" strings. They are stored as a JSON array under
 * "neturladdlist" in the default SharedPreferences. onCreate fills the inputs from "neturladd" and
 * loads the saved list into an adapter shown in a dropdown under the comp button. Picking a row
 * fills the inputs, and deleting a row saves the list again. A successful check in onJsonLoaded
 * adds the address, saves the list, clears the permission cache, and starts Login with the address
 * and a reset flag before finishing. A blank port means 32021 wherever one is needed.
 */
package com.fensatra.t1fy.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.fensatra.resources.R;

import app.adapter.SortableListAdapter;
import app.order3.AppUtil;
import app.order3.DialogUtils;
import app.order3.PermissionManager;
import app.order3.PriceProviderFactory;
import app.order3.StringUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 配置服务器和端口
 * 
 */
public class Connectset extends BaseActivity implements View.OnClickListener {
	private EditText addressInput, portInput;
	private SortableListAdapter<String> adapter;
	private PopupWindow dropdownWindow;
	private ListView dropdownList;
	private TextView compButton;
	private JSONArray serverList;

	// 填入服务器地址，格式为 地址:端口
	private void fillAddress(String address) {
		if (!StringUtils.isEmpty(address)) {
			String[] strsadd = address.split(":");
			addressInput.setText(strsadd[0]);
			// 有端口的话
			if (strsadd.length > 1) {
				portInput.setText(strsadd[1]);
			} else {
				portInput.setText("32021");
			}
		}
	}

	private void saveServerList() {
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
		// The adapter's current items replace the whole saved list each time.
		editor.putString("neturladdlist", new JSONArray(adapter.getItems()).toString());
		editor.apply();
	}

	private void showDropdown() {
		// Built once, on the first call, taking the comp button's width at that moment and
		// wrap-content height (-2). The background drawable is what lets outside touches close it.
		if (dropdownWindow == null) {
			dropdownWindow = new PopupWindow(dropdownList, compButton.getWidth(), -2, true);
			dropdownWindow.setBackgroundDrawable(new BitmapDrawable());
			dropdownWindow.setFocusable(false);
			dropdownWindow.setOutsideTouchable(true);
		}
		dropdownWindow.update();
		dropdownWindow.showAsDropDown(compButton);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.saveadd:
			// A blank port counts as 32021. Bounds are exclusive, so 0 and 65535 are rejected and
			// 32021 passes.
			int port = TextUtils.isEmpty(portInput.getText().toString()) ? 32021
					: AppUtil.toInt(portInput.getText().toString());
			if (addressInput.getText().toString().isEmpty()) {
				DialogUtils.showToast(this, "请先设置连接地址");
				return;
			}
			if (port > 0 && port < 65535) {
				showLoadingDialog();
				// 拼装；地址端口查询地址；
				String netAddress = StringUtils.concat(addressInput.getText().toString(), ":",
						TextUtils.isEmpty(portInput.getText().toString()) ? "32021" : portInput.getText().toString());
				// The reply arrives in onJsonLoaded on success or in showError on failure; both
				// dismiss the loading dialog.
				request.query(this, new Object[] { "checkadd", netAddress });
			} else {
				DialogUtils.showToast(this, "端口必须大于0并小于65535");
			}
			break;
		case R.id.comp:
			showDropdown();
			break;
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.filterVisible = false;
		this.titleClickable = false;
		this.actionVisible = false;
		title = "服务器设置";
		addressInput = (EditText) this.findViewOrThrow(R.id.address);
		portInput = (EditText) this.findViewOrThrow(R.id.portnum);
		compButton = (TextView) this.findViewOrThrow(R.id.comp);
		// Replaces the inherited request with provider 3, which is the one that runs the
		// "checkadd" query.
		this.request = PriceProviderFactory.createPriceProvider(this, 3);
		// 读取当前设置的服务器地址，和已设置的服务器列表
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
		String neturladd = sp.getString("neturladd", "");
		fillAddress(neturladd);
		String neturladdlist = sp.getString("neturladdlist", "");
		adapter = new SortableListAdapter<String>(this) {
			@Override
			public int getLayoutResId() {
				return R.layout.serversadditem;
			}

			@Override
			public void bindView(SortableListAdapter<String>.ViewHolder h, final int position) {
				TextView address = (TextView) h.findView(R.id.address);
				ImageView delBtn = (ImageView) h.findView(R.id.delbtn);
				LinearLayout layout = (LinearLayout) h.findView(R.id.layout);
				address.setText(getItem(position));
				layout.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						selectServer(position);
					}
				});
				delBtn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Saved right after removal so the deletion persists; when the last row
						// goes, showDropdown is called again.
						removeItem(position);
						saveServerList();
						if (getCount() == 0) {
							showDropdown();
						}
					}

				});
			}
		};

		// Malformed JSON is only logged, and rows added before the failing entry stay in the
		// adapter.
		if (!TextUtils.isEmpty(neturladdlist)) {
			try {
				serverList = new JSONArray(neturladdlist);
				if (serverList.length() > 0) {
					for (int i = 0; i < serverList.length(); i++) {
						adapter.add(serverList.getString(i));
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		// Left non-null even when nothing was saved or parsing failed.
		if (serverList == null) {
			serverList = new JSONArray();
		}

		dropdownList = new ListView(this);
		dropdownList.setAdapter(adapter);
		compButton.setOnClickListener(this);
		dropdownList.setBackgroundResource(R.drawable.lineboxnofocus);
		findViewOrThrow(R.id.saveadd).setOnClickListener(this);
	}

	/**
	 * Called only from dropdown rows, which are visible only after showDropdown has created
	 * dropdownWindow.
	 */
	public void selectServer(int position) {
		String item = adapter.getItem(position);
		fillAddress(item);
		if (dropdownWindow.isShowing()) {
			dropdownWindow.dismiss();
		}
	}
	
	@Override
	public void showError(String msg) {
		// Every error shows the same connection toast and ignores msg.
		dismissLoading();
		DialogUtils.showToast(this, "连接服务器失败，请检查你的服务器和网络设置");
	}

	@Override
	protected void setContentLayout() {
		setContentView(R.layout.connectset);
	}

	@Override
	protected void initToolbar() {
		toolbar = (Toolbar) findViewOrThrow(R.id.toolbar);
		setSupportActionBar(toolbar);
	}

	@Override
	public void onJsonLoaded(JSONObject json) {
		try {
			// success must equal 1. The address is rebuilt from the current inputs with the same
			// 32021 default as the save click.
			if (1 == json.getInt("success")) {
				String netAddress = StringUtils.concat(addressInput.getText().toString(), ":",
						TextUtils.isEmpty(portInput.getText().toString()) ? "32021" : portInput.getText().toString());
				if (adapter != null) {
					// Unique mode is on only for this one add and is switched off right after.
					adapter.setUnique(true);
					adapter.add(netAddress);
					adapter.setUnique(false);
					saveServerList();
				}
				dismissLoading();
				DialogUtils.showToast(this, "地址验证成功，进入账套后将成功保存!");
				// The permission cache is cleared before Login opens with the new address and
				// reset set to true.
				PermissionManager.clearCache();
				Intent intent = new Intent(Connectset.this, Login.class);
				intent.putExtra("neturladd", netAddress);
				intent.putExtra("reset", true);
				startActivity(intent);
				finish();
			} else {
				dismissLoading();
				// The server's "Result" text is shown when present; otherwise a generic
				// unavailable message appears.
				if (json.has("Result")) {
					DialogUtils.showToast(this, json.getString("Result"));
				} else {
					DialogUtils.showToast(this, "服务器不可用,请检查服务器地址！");
				}
			}
		} catch (JSONException e) {
			// A reply that cannot be read as expected is treated the same as an unavailable
			// server.
			e.printStackTrace();
			dismissLoading();
			DialogUtils.showToast(this, "服务器不可用,请检查服务器地址！");
		}

	}
}
