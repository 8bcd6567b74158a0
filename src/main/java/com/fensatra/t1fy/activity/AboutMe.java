/*
 * Builds an about screen that shows the app version and licence status, and shows the user and
 * device UIDs when the image is tapped twice quickly. onCreate fills both text views inside one
 * try block, so the version text is set only if the licence part finishes without an exception.
 * lastClickTime is the only state kept between clicks.
 */
package com.fensatra.t1fy.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.fensatra.resources.R;

import java.text.ParseException;
import java.util.Date;

import app.order3.AppUtil;
import app.order3.DialogUtils;
import app.order3.StringUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class AboutMe extends BaseActivity {
	@Override
	protected void onCreate(android.os.Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setActionVisible(false);
		setTitle("关于我们");
		final TextView txtVersion = (TextView) findViewOrThrow(R.id.version);
		final TextView txtAuthorize = (TextView) findViewOrThrow(R.id.authorize);
		ImageView imageView=(ImageView) findViewOrThrow(R.id.imageView);
		imageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// a second click within 300 ms shows the UIDs
				if(System.currentTimeMillis()-lastClickTime>300){
					lastClickTime=System.currentTimeMillis();
					return;
				}

				DialogUtils.showAlertDialog((Context) AboutMe.this, StringUtils.join("使用UID:", BaseApplication.getUid(),
						"\n硬件UID:", AppUtil.getDeviceUid(AboutMe.this)), (DialogInterface.OnClickListener) null);
			}
		});
		try {
			if (BaseApplication.isDemo()) {
				txtAuthorize.setText("授权信息:演示版本");
			} else {
				// The stored licence is a JSON string; an empty value leaves the default authorize
				// text in place.
				String strAuthorize = PreferenceManager.getDefaultSharedPreferences(this).getString("authorize", "");
				if (!TextUtils.isEmpty(strAuthorize)) {
					JSONObject jsonAuthorize = new JSONObject(strAuthorize);
					Date date = StringUtils.DATE_FORMAT.parse(jsonAuthorize.getString("LastTime"));
					txtAuthorize.setText(String.format("到期时间:%s,剩余天数:%s",
							StringUtils.DATE_FORMAT.format(date),jsonAuthorize.getString("Day")));
					// Fewer than 7 remaining days turns the text red: Day 6 is red, Day 7 keeps
					// its colour.
					if(jsonAuthorize.getInt("Day")<7){
						txtAuthorize.setTextColor(Color.RED);
					}
				}
			}
			PackageManager packageManager = getPackageManager();
			PackageInfo packageInfo = packageManager.getPackageInfo(getPackageName(), 0);
			txtVersion.setText(String.format("版本：%s", packageInfo.versionName));
		} catch (PackageManager.NameNotFoundException | JSONException | ParseException e) {
			e.printStackTrace();
		}
	}


	long lastClickTime=0;
	@Override
	protected void setContentLayout() {
		setContentView(R.layout.aboutme);
	}

	@Override
	protected void initToolbar() {
		toolbar = (Toolbar) findViewOrThrow(R.id.toolbar);
		setSupportActionBar(toolbar);

	}
}
