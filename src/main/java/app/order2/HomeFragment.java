/*
 * Builds a home screen of up to six tiles from the fragment arguments, each with a distinct random
 * background colour, an icon and a label. Clicking a tile routes by its key to a list screen, a
 * popup grid of order types (showOrderMenu), or a new-order screen. Most routes are gated by the
 * shared permissions map, which PermissionManager fills asynchronously or setPermissions supplies,
 * so it must be loaded before a tile is clicked. popupWindow holds the order-type popup so that
 * dismissPopup can close it later.
 */
package app.order2;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.fensatra.resources.R;
import com.fensatra.t1fy.activity.BaseApplication;
import com.fensatra.t1fy.activity.BaseFragmentActivity;
import com.fensatra.t1fy.activity.MainActivity;
import app.adapter.AuditItemAdapter;
import app.order3.AppUtil;
import app.order3.DialogUtils;
import app.order3.PermissionManager;
import app.order3.StringUtils;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Random;

public class HomeFragment extends android.support.v4.app.Fragment {

	/**
	 * Permission flags keyed by label or tile key; stays null until the PermissionManager callback
	 * or setPermissions assigns it.
	 */
	private Map<String, Boolean> permissions;
	/**
	 * Only the most recently opened order-type popup; each showOrderMenu call replaces it.
	 */
	private PopupWindow popupWindow;

	/**
	 * Fills a three-column grid with label-to-icon pairs: the sell set when sell is true, else the
	 * business-document set. It then shows the grid centred over view and handles the selected
	 * item. LinkedHashMap keeps the grid in insertion order.
	 */
	private void showOrderMenu(View view, boolean sell) {
		View content = View.inflate(getActivity(), R.layout.activity_warnning, null);

		GridView gv = (GridView) content.findViewById(R.id.gridView);
		gv.setHorizontalSpacing(0);
		gv.setNumColumns(3);


		gv.setBackgroundDrawable(getResources().getDrawable(R.drawable.popwindowsbg));
		AuditItemAdapter adapter = new AuditItemAdapter(getActivity());
		Map<String, String> data = new LinkedHashMap<>();
		if (sell) {
			data.put("进货订单", "audit1");
			data.put("销售订单", "audit2");
			data.put("销售订单跟踪表", "audit2");
			data.put("销售订单执行表", "audit2");
		} else {
			data.put("销售单", "audit6");
			data.put("销售退货单", "audit7");
			data.put("销售换货单", "audit8");
			data.put("同价调拨单", "audit9");
			data.put("收款单", "audit11");
			data.put("进货单", "audit3");
			data.put("销售验货单", "audit6");
			data.put("盘点采集单", "audit21");
		}
		adapter.setData(data);
		gv.setAdapter(adapter);

		// Width and height are both 80% of the screen width, so the popup is square: for a 1080 px
		// screen it is 864×864.
		popupWindow = new PopupWindow(content, (int) (getResources().getDisplayMetrics().widthPixels * 0.8F), (int) (getResources().getDisplayMetrics().widthPixels * 0.8F));
		popupWindow.setAnimationStyle(sell ? R.style.ddscale : R.style.animation);
		// A non-null background is set with outside-touchable so that a tap outside the popup
		// closes it.
		popupWindow.setBackgroundDrawable(new BitmapDrawable());
		popupWindow.setFocusable(false);
		popupWindow.setOutsideTouchable(true);
		popupWindow.showAtLocation(view, Gravity.CENTER, 0, 0);

		adapter.setOnItemSelectListener(new AuditItemAdapter.OnItemSelectListener() {
			@Override
			public void onItemSelected(int pos, String name) {
				// Items named with two characters or fewer skip every check and only close the
				// popup.
				if (name.length() > 2) {
					String code = StringUtils.getPermissionKeys().get(name);
					if (permissions.get(code)) {
						Intent intent = new Intent(getActivity(), BaseFragmentActivity.class);
						// The order-type id comes from the label; entries whose names contain 跟踪
						// or 执行 overwrite it with 6 below.
						int id = AppUtil.toInt(StringUtils.getOrderTypeMap().get(name));
						intent.putExtra("name", name);
						intent.putExtra("id", id);
						if (name.contains("跟踪")) {
							intent.putExtra("id", 6);
							intent.putExtra("className", OrderSearchFragment.class.getCanonicalName());
							if (!AppUtil.isTrue(permissions.get("销售订单全程跟踪表"))) {
								DialogUtils.showToastRes(getActivity(), R.string.author_forbidden);
								// These early returns skip the dismiss at the end, so a refused
								// selection leaves the popup open.
								return;
							}
						} else if (name.contains("执行")) {
							intent.putExtra("id", 6);
							intent.putExtra("className", OrderQueryFragment.class.getCanonicalName());
							if (!AppUtil.isTrue(permissions.get("销售订单执行情况"))) {
								DialogUtils.showToastRes(getActivity(), R.string.author_forbidden);
								return;
							}
						} else if (name.contains("验货")) {
							intent.putExtra("className", InspectionSearchFragment.class.getCanonicalName());
						} else if (sell) {
							intent.putExtra("className", BillSearchFragment.class.getCanonicalName());
						} else if (id == 950) {
							if (!AppUtil.isTrue(permissions.get("移动端盘点采集记录"))) {
								DialogUtils.showToastRes(getActivity(), R.string.author_forbidden);
								return;
							}
							intent.putExtra("className", OrderSearchFragment3.class.getCanonicalName());
						} else {
							intent.putExtra("className", OrderSearchFragment2.class.getCanonicalName());
						}
						HomeFragment.this.startActivity(intent);
					} else {
						DialogUtils.showToastRes(getActivity(), R.string.author_forbidden);
					}
				}
				popupWindow.dismiss();
			}
		});
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.mainfragment, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		Bundle bundle = getArguments();
		// This colour array is shuffled in place below, so it must hold at least six entries.
		int[] colors = getContext().getResources().getIntArray(R.array.fragmentBgColor);

		// Permissions load only when none were supplied yet; the callback assigns the field
		// whenever loading finishes.
		if (permissions == null) {
			new PermissionManager(view.getContext(), "model").setPermissionListener(new PermissionManager.PermissionListener() {
				@Override
				public void onLoaded(Map<String, Boolean> data) {
					permissions = data;
				}
			});
		}
		Random random = new Random();
		int offset = 0;
		int count = 6;
		Map<String, String> labelMap = StringUtils.getLabelMap();
		// Argument keys "0" to "5" name the tiles in order; the loop stops at the first missing
		// key or at a layoutN container that already has children.
		for (int i = 0; i < count; i++) {
			if (bundle.getString(Integer.toString(i)) == null) {
				break;
			}
			LinearLayout ll = (LinearLayout) view.findViewById(getResources().getIdentifier("layout" + (i + 1), "id", getActivity().getPackageName()));
			if (ll.getChildCount() != 0) {
				break;
			}
			// pick a colour not used yet and move it behind the remaining ones
			int ran = random.nextInt(count - offset);
			ll.setBackgroundColor(colors[ran]);
			int temp = colors[ran];
			colors[ran] = colors[count - 1 - offset];
			colors[count - 1 - offset] = temp;
			offset++;
			View v = View.inflate(getActivity(), R.layout.mainfragmentitem, null);
			String key = bundle.getString(Integer.toString(i));
			final int resId = getResources().getIdentifier(key, "drawable", getActivity().getPackageName());
			ImageView img = (ImageView) v.findViewById(R.id.itemlogo);
			TextView name = (TextView) v.findViewById(R.id.itemtext);
			if (key != null) {
				name.setText(StringUtils.getLabelMap().get(key));
				if (resId > 0) {
					img.setImageDrawable(getResources().getDrawable(resId));
					LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) img.getLayoutParams();
					// The icon is a sixth of the screen width, for example 180 px on a 1080 px
					// screen.
					lp.width = getResources().getDisplayMetrics().widthPixels / 6;
					img.setLayoutParams(lp);
				}
				ll.addView(v);
				ll.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The click is ignored unless the activity's dismissPopup returns true.
						if (!((MainActivity) getActivity()).dismissPopup())
							return;
						Intent intent = new Intent();
						if (AppUtil.getActivityMap().get(key) != null) {
							intent.setClass(getActivity(), (Class) AppUtil.getActivityMap().get(key));
						}
						switch (key) {
							case "kh": {//往来单位
								// If no flag exists for the section, MainActivity opens the page
								// itself; a false flag only shows a toast.
								if (!permissions.containsKey("往来单位")) {
									((MainActivity) getActivity()).openPermissionedPage("往来单位", 1);
									return;
								} else {
									if (permissions.get("往来单位")) {
										intent.putExtra("title", "往来单位列表");
										startActivity(intent);
									} else {
										DialogUtils.showToast(getActivity(), "你未被授权查看该板块");
									}
									return;
								}
							}
							case "sp": {//商品信息
								if (!permissions.containsKey("商品信息")) {
									((MainActivity) getActivity()).openPermissionedPage("商品信息", 1);
									return;
								} else {
									if (permissions.get("商品信息")) {
										intent.putExtra("title", "商品列表");
										startActivity(intent);
									} else {
										DialogUtils.showToast(getActivity(), "你未被授权查看该板块");
									}
									return;
								}
							}
							case "yw": {
								showOrderMenu(view, false);
								return;
							}
							// Requires a super user or platform/demo mode, then loads the separate
							// "ordergoods" permission set and opens the sell menu only if 订单查询 is
							// granted.
							case "dd": {
								if (!(BaseApplication.isSuperUser() || BaseApplication.isPlatformOrDemo())) {
									DialogUtils.showToastRes(getActivity(), R.string.platformwanning);
									return;
								}
								new PermissionManager(getActivity(), "ordergoods").setPermissionListener(new PermissionManager.PermissionListener() {
									@Override
									public void onLoaded(Map<String, Boolean> data) {
										if (data.get("订单查询")) {
											showOrderMenu(view, true);
										} else {
											DialogUtils.showToast(getActivity(), "你未被授权查看该板块");
										}
									}
								});
								return;
							}
							case "vip": {
								if (!(BaseApplication.isSuperUser() || BaseApplication.isPlatformOrDemo())) {
									DialogUtils.showToastRes(getActivity(), R.string.platformwanning);
									return;
								}
								// vip passes the same gate as dd, then falls through to the
								// generic handling below.
								break;
							}
						}
						// Keys with a mapped activity open it directly. Any other key is treated
						// as an order type: its label gives the type id, and platform order types
						// also need the activity's "dd" permission while the rest need "yw" before
						// the add-order screen starts.
						if (AppUtil.getActivityMap().containsKey(key)) {

							startActivity(intent);
						} else {
							String label = labelMap.get(key);
							if (permissions.get(key)) {
								int id = StringUtils.getOrderTypeMap().get(label);
								if (StringUtils.isPlatformOrderType(id)) {
									if (!((MainActivity) getActivity()).hasPermission("dd")) {
										DialogUtils.showToastRes(getActivity(), R.string.author_forbidden);
										return;
									}
								} else {
									if (!((MainActivity) getActivity()).hasPermission("yw")) {
										DialogUtils.showToastRes(getActivity(), R.string.author_forbidden);
										return;
									}
								}
								PermissionManager.startOrderAdd(getActivity(), id, label, null);
							}
						}
					}
				});
			}
		}
	}

	public void setPermissions(Map<String, Boolean> permissions) {
		this.permissions = permissions;
	}

	/**
	 * Closes the order-type popup if it is showing and returns whether anything was closed.
	 */
	public boolean dismissPopup() {
		boolean dismiss = (popupWindow != null && popupWindow.isShowing());
		if (dismiss) {
			popupWindow.dismiss();
		}
		return dismiss;
	}
}
