/*
 * Shows a fixed, sorted list of audit categories, each with an optional warning icon and a count
 * badge. setKeys and setItems must be called before the list is drawn or records are added.
 * addRecord and putValue fill a label-to-count map, and getView reads it using each row's text, so
 * a row's badge comes from the entry whose key equals that text.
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

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * 立即审核列表聚合Adapter
 */
public class AuditListAdapter2 extends BaseAdapter {
    private Context context;
    private LayoutInflater inflater;
    /**
     * Row labels, sorted in place by setItems; getView, getItem and getItemText read them by
     * position.
     */
    private Object[] items;
    /**
     * Count per row label, filled by putValue and addRecord; a later value for the same label
     * replaces the earlier one.
     */
    private Map<String, String> data;
    /**
     * keys[0] names the record field that holds the label and keys[1] the field that holds the
     * count; addRecord needs both.
     */
    private String[] keys;

    public AuditListAdapter2(Context context) {
        this.context = context;
        this.data = new HashMap<>();
        this.inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return items.length;
    }

    @Override
    public Object getItem(int position) {
        return getItemText(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.audit_list_item, null);
        }

        TextView nameView = (TextView) convertView.findViewById(R.id.item_name);
        ImageView typeView = (ImageView) convertView.findViewById(R.id.purchase_type);

        // Looks up a raw resource whose name StringUtils.join builds from "warn" and the row
        // position. getIdentifier returns 0 when no such resource exists, so rows without an icon
        // skip the block below. The icon follows the position, not the label, so it depends on the
        // sorted order.
        int imageId = context.getResources().getIdentifier(StringUtils.join("warn", position),
                "raw", context.getPackageName());

        if (imageId > 0) {
            RelativeLayout.LayoutParams param = (RelativeLayout.LayoutParams) typeView.getLayoutParams();

            // The icon is a square whose side is 24% of the screen width, for example 259 px on a
            // 1080 px wide screen.
            param.width = ((int) (context.getResources().getDisplayMetrics().widthPixels * 0.24));
            param.height = ((int) (context.getResources().getDisplayMetrics().widthPixels * 0.24));
            typeView.setLayoutParams(param);
            Glide.with(context).load(imageId).diskCacheStrategy(DiskCacheStrategy.RESULT).into(typeView);
        }

        TextView numberView = (TextView) convertView.findViewById(R.id.number);
        nameView.setText(String.valueOf(items[position]));

        // Hides the badge when this label's stored count converts to 0 through AppUtil.toInt, and
        // otherwise shows the stored string unchanged.
        if (AppUtil.toInt(data.get(String.valueOf(items[position]))) == 0) {
            numberView.setVisibility(View.GONE);
        } else {
            numberView.setVisibility(View.VISIBLE);
            numberView.setText(data.get(String.valueOf(items[position])));
        }
        return convertView;
    }

    public String getItemText(int position) {
        return String.valueOf(items[position]);
    }

    /**
     * 给每条记录赋值对应值
     *
     * @param key   项目名称
     * @param value 值
     */
    public void putValue(String key, String value) {
        data.put(key, value);
    }

    /**
     * 聚合处理一条记录
     */
    public void addRecord(Map<String, String> record) {
        // If any field of the record equals the negative-stock warning text, the label field is
        // overwritten with the alarm label, so the count is filed under that row. This changes the
        // caller's map.
        if (record.containsValue("负库存预警")) {
            record.put(keys[0], "负库存报警");
        }
        data.put(record.get(keys[0]), record.get(keys[1]));
        notifyDataSetChanged();
    }

    /**
     * 设置需要列表展示的项目
     */
    public void setItems(Object[] tips) {
        items = tips;
        // Sorts the caller's own array, so its elements must be mutually comparable. No refresh is
        // triggered here.
        Arrays.sort(items);
    }

    /**
     * 设置明细的主键，存值的字段
     */
    public void setKeys(String[] keys) {
        this.keys = keys;
    }

}
