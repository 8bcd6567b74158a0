/*
 * Shows a list of names, each row with a raw-resource image chosen by its position and an optional
 * number badge looked up by name in valueMap. setItems must run before the list asks for getCount
 * or getView, because items stays null until then. putValue stores a badge value and redraws at
 * once, while setShowValues only changes what the next getView renders.
 */
package app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.order3.AppUtil;
import app.order3.StringUtils;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.fensatra.resources.R;
import com.fensatra.t1fy.activity.BaseApplication;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

public class AuditListAdapter extends BaseAdapter {
	private LayoutInflater inflater;
	private String[] items;
	private Map<String, String> valueMap;
	/**
	 * When false, every badge is hidden whatever valueMap holds.
	 */
	private boolean showValues = true;
	private Context context;

	public AuditListAdapter(Context context) {
		this.context = context;
		this.valueMap = new LinkedHashMap<String, String>();

		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public int getCount() {
		return items.length;
	}

	@Override
	public Object getItem(int position) {
		return getItemName(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		ViewHolder viewHolder = null;

		if (view == null) {
			view = inflater.inflate(R.layout.audit_list_item, parent, false);

			viewHolder = new ViewHolder();
			viewHolder.numberView = (TextView) view.findViewById(R.id.number);
			viewHolder.nameView = (TextView) view.findViewById(R.id.item_name);
			viewHolder.icon = (ImageView) view.findViewById(R.id.purchase_type);

			// The icon is made square, each side 26% of the screen width; a 1080-pixel-wide screen
			// gives (int) 280.8 = 280 pixels. This runs only when a row view is first inflated, so
			// recycled views keep the size they already have.
			RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) viewHolder.icon.getLayoutParams();
			layoutParams.width = (int) (context.getResources().getDisplayMetrics().widthPixels * 0.26);
			layoutParams.height = (int) (context.getResources().getDisplayMetrics().widthPixels * 0.26);

			viewHolder.icon.setLayoutParams(layoutParams);

			view.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) view.getTag();
		}

		// Looks up a raw resource whose name is built from "audit" and position + 1, so row 0 goes
		// with 1. getIdentifier returns 0 when no such resource exists, and then no image is
		// loaded.
		int textResId = context.getResources().getIdentifier(StringUtils.concat(new Serializable[]{"audit", position + 1}), "raw", context.getPackageName());
		if (textResId > 0) {
			Glide.with(context).load(textResId).diskCacheStrategy(DiskCacheStrategy.RESULT).into(viewHolder.icon);
		}

		// The badge appears only when display is on and AppUtil.toInt of the stored value is not
		// 0, so a missing or zero value hides it.
		if (showValues && AppUtil.toInt(valueMap.get(items[position])) != 0) {
			viewHolder.numberView.setVisibility(View.VISIBLE);
			viewHolder.numberView.setText(valueMap.get(items[position]));
			viewHolder.numberView.setText(valueMap.get(items[position]));
		} else {
			viewHolder.numberView.setVisibility(View.GONE);
		}

		viewHolder.nameView.setText(String.valueOf(items[position]));

		return view;
	}

	public String getItemName(int position) {
		return items[position];
	}

	public void putValue(String key, String value) {
		valueMap.put(key, value);
		notifyDataSetChanged();
	}

	public void setShowValues(boolean showValues) {
		this.showValues = showValues;
	}

	/**
	 * Users who are not super users get every entry but the last two, so 8 names become the first
	 * 6. Super users keep the caller's own array.
	 */
	public void setItems(String items[]) {
		if (!BaseApplication.isSuperUser()) {
			this.items = new String[items.length - 2];
			System.arraycopy(items, 0, this.items, 0, items.length - 2);
		} else {
			this.items = items;
		}
	}

	private class ViewHolder {
		TextView numberView;
		TextView nameView;
		ImageView icon;
	}
}
