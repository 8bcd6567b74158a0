/*
 * Lists sales orders, laying out row cells by titleOffset. For offset 18 only, a tap opens an
 * order detail screen after a permission check. The tap builds a PermissionManager for the order's
 * type and registers a listener. The detail screen starts only from that listener, when the "查看"
 * flag is true; otherwise a forbidden toast is shown.
 */
package app.adapter;

import android.content.Context;
import android.content.Intent;
import android.util.SparseArray;
import android.view.View;

import app.order3.AppUtil;
import app.order3.DialogUtils;
import app.order3.PermissionManager;
import app.order3.PriceProviderFactory;
import app.order3.StringUtils;

import com.fensatra.resources.R;
import com.fensatra.t1fy.activity.Sales_Order_Detail;

import java.util.Map;

public class SalesOrderAdapter extends AccountListAdapter {

	private int queryType;
	private Context context3;

	public SalesOrderAdapter(Context context) {
		super(context);
		context3 = context;
	}

	@Override
	public void onRowSelected(final int position) {
		super.onRowSelected(position);
		if (titleOffset == 18) {
			// Column 2 of the row holds the order type text, which StringUtils.getOrderTypeMap
			// maps to a code; text that is not in that map gives a null typeCode.
			PermissionManager pm = new PermissionManager(context3, "order_type_conf");
			pm.setRequester(PriceProviderFactory.createPriceProvider(context3, 3));
			Map<String, String> q = (Map<String, String>) getItem(position);
			Integer typeCode = StringUtils.getOrderTypeMap().get(q.get(rowValues[2]));
			pm.setOrderTypeId(typeCode);
			pm.setPermissionListener(new PermissionManager.PermissionListener() {

				@Override
				public void onLoaded(Map<String, Boolean> map) {
					// map.get is unboxed to boolean, so the loaded map must contain the "查看" key
					// or a NullPointerException follows.
					if (map.get("查看")) {
						Intent intent = new Intent(context3, Sales_Order_Detail.class);
						// The listener reads getItem(position) again when it runs, so it uses
						// whichever row sits at that position at that moment.
						intent.putExtra("keyword", getItem(position).get(rowValues[1]));
						intent.putExtra("ordertype", getItem(position).get(rowValues[2]));
						intent.putExtra("orderdate", getItem(position).get(rowValues[0]));
						intent.putExtra("queryType", queryType);
						intent.putExtra("title", "销售单据明细");
						context3.startActivity(intent);
					} else {
						DialogUtils.showToastRes(context3, R.string.author_forbidden);
					}
				}

			});
		}
	}

	public void setQueryType(int queryType) {
		this.queryType = queryType;
	}

	@Override
	public void onRowBound(RowHolder holder, int position) {
		holder.accountNo.setText(getItem(position).get(rowValues[0]));
		holder.accountName.setText(getItem(position).get(rowValues[1]));
		// Offset 18 shows two text columns, a price with PRICE_SCALE that is never masked, and one
		// maskable amount. Other offsets show columns 2 to 6 as amounts, all masked when
		// showAmount is false.
		if (titleOffset == 18) {
			holder.comp.setText(getItem(position).get(rowValues[2]));
			holder.text1.setText(getItem(position).get(rowValues[3]));
			holder.text2.setText(AppUtil.formatAmount(((Map<String, String>) getItem(position)).get(rowValues[4]), StringUtils.PRICE_SCALE));
			holder.text3.setText(showAmount ? AppUtil.formatAmount(((Map<String, String>) getItem(position)).get(rowValues[5])) : "***");
			holder.text4.setVisibility(View.GONE);
		} else {
			holder.comp.setText(showAmount ? AppUtil.formatAmount(((Map<String, String>) getItem(position)).get(rowValues[2])) : "***");
			holder.text1.setText(showAmount ? AppUtil.formatAmount(((Map<String, String>) getItem(position)).get(rowValues[3])) : "***");
			holder.text2.setText(showAmount ? AppUtil.formatAmount(((Map<String, String>) getItem(position)).get(rowValues[4])) : "***");
			holder.text3.setText(showAmount ? AppUtil.formatAmount(((Map<String, String>) getItem(position)).get(rowValues[5])) : "***");
			holder.text4.setText(showAmount ? AppUtil.formatAmount(((Map<String, String>) getItem(position)).get(rowValues[6])) : "***");
		}
		holder.todaySales.setVisibility(View.GONE);
		holder.priceRate.setVisibility(View.GONE);
	}

	@Override
	public void updateFooter(SparseArray<String> summary, int size) {
		super.updateFooter(summary, size);
		// For offset 18 with rows present, footer cell 2 is replaced by summary entry 2.
		if (titleOffset == 18) {
			if (getCount() > 0) {
				footerCells[2].setText(summary.get(2));
			}
		}
	}

}
