/*
 * Shows one membership card's fields read-only. onCreate binds the ten text views, then asks
 * PermissionManager for the "ordergoods" permissions. Only when its listener fires does it read
 * the card map passed as the "iteminfo" extra (MemberShipResult.openDetail sends it) and fill each
 * view with a label followed by the value. The two money fields depend on the "查看金额权限" flag from
 * that permission map.
 */
package com.fensatra.t1fy.activity;

import android.os.Bundle;
import android.os.Parcelable;
import android.support.v7.widget.Toolbar;
import android.widget.TextView;

import com.fensatra.resources.R;

import java.util.Map;

import app.order3.AppUtil;
import app.order3.ParcelableMap;
import app.order3.PermissionManager;
import app.order3.StringUtils;

public class MemberShipDetail extends BaseActivity {
	TextView cardNo;
	TextView cardTypeId;
	TextView cardType;
	TextView expiry;
	TextView cardHost;
	TextView discount;
	TextView point;
	TextView cardMoney;
	TextView shopTime;
	TextView shopMoney;
	@Override
	protected void setContentLayout() {
		setContentView(R.layout.activity_membership_detail);
	}

	@Override
	protected void initToolbar() {
		toolbar = (Toolbar) findViewOrThrow(R.id.toolbar);
		setSupportActionBar(toolbar);
	}

	@SuppressWarnings("unchecked")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		actionVisible = false;
		titleClickable = false;
		title = "会员卡详情";
		// The views are looked up before the permission listener is registered, because the
		// listener writes into them.
		cardNo = (TextView) findViewOrThrow(R.id.cardno);
		cardTypeId = (TextView) findViewOrThrow(R.id.cardtypeid);
		cardType = (TextView) findViewOrThrow(R.id.cardtype);
		expiry = (TextView) findViewOrThrow(R.id.time);
		cardHost = (TextView) findViewOrThrow(R.id.cardhost);
		discount = (TextView) findViewOrThrow(R.id.discount);
		point = (TextView) findViewOrThrow(R.id.point);
		cardMoney = (TextView) findViewOrThrow(R.id.cardmoney);
		shopTime = (TextView) findViewOrThrow(R.id.shoptime);
		shopMoney = (TextView) findViewOrThrow(R.id.shopmoney);
		PermissionManager pm=new PermissionManager(this, "ordergoods");
		pm.setPermissionListener(new PermissionManager.PermissionListener() {
			
			@Override
			public void onLoaded(Map<String, Boolean> map) {
				// If the extra is missing or is not a ParcelableMap, nothing is filled and the
				// views keep their layout text.
				Parcelable hashMap = getIntent().getParcelableExtra("iteminfo");
				if (hashMap instanceof ParcelableMap) {
					Map<String, String> map2 = ((ParcelableMap) hashMap).getMap();
					cardNo.setText(StringUtils.concat("会员卡卡号:",(map2.get("卡号"))));
					cardTypeId.setText(StringUtils.concat("会员卡名称:",map2.get("名称")));
					cardType.setText(StringUtils.concat("会员卡类型:",map2.get("会员卡类型")));
					expiry.setText(StringUtils.concat("有效期:",map2.get("有效期")));
					cardHost.setText(StringUtils.concat("持卡人:",map2.get("持卡人")));
					discount.setText(StringUtils.concat("有效折扣:",map2.get("有效折扣")));
					point.setText(StringUtils.concat("有效积分:",map2.get("有效积分")));
					// The balance goes through AppUtil.formatAmount only when the amount
					// permission is true; otherwise it shows "***", so a user without that right
					// sees the label but no figure.
					cardMoney.setText(StringUtils.concat("储值余额:",map.get("查看金额权限") ? AppUtil.formatAmount(map2.get("储值余额")) : "***"));
					shopTime.setText(StringUtils.concat("累计消费次数:",map2.get("累计消费次数")));
					shopMoney.setText(StringUtils.concat("累计消费金额:",map.get("查看金额权限") ? AppUtil.formatAmount(map2.get("累计消费金额")) : "***"));
				}
			}
		});
	}

}
