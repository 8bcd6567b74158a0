/*
 * Lists the keys of a map as tappable rows, each with an icon found by treating the key's value as
 * the name of a raw resource. Taps reach an OnItemSelectListener with the position and the key.
 * setData replaces the map and copies its keys into an array that getView, getItem and getValue
 * read by position.
 */
package app.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.fensatra.resources.R;

import java.util.LinkedHashMap;
import java.util.Map;

public class AuditItemAdapter extends BaseAdapter {
    private Context context;
    private LayoutInflater inflater;

    private Map<String, String> data;
    private Object[] keys;

    private OnItemSelectListener listener;

    public interface OnItemSelectListener {
        void onItemSelected(int position, String key);
    }

    public AuditItemAdapter(Context context) {
        this.context = context;
        // The map starts empty, so getCount is 0 and no row reads keys until setData runs.
        data = new LinkedHashMap<>();
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public Object getItem(int position) {
        return getValue(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        if (null == convertView) {
            convertView = inflater.inflate(R.layout.audit_list_item, parent, false);
        }
        TextView itemName = (TextView) convertView.findViewById(R.id.item_name);
        ImageView imageView = (ImageView) convertView.findViewById(R.id.purchase_type);
        // getIdentifier returns 0 for an unknown name, so no icon is loaded for keys whose value
        // names no raw resource.
        int resId = context.getResources().getIdentifier(data.get(keys[position].toString()), "raw", context.getPackageName());
        if (resId > 0) {
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) imageView.getLayoutParams();
            // The icon is sized to 16% of the screen width in each dimension. For example, 1080 px
            // gives 1080 × 0.8 × 0.2 = 172.8, cast to 172 px.
            params.width = (int) (context.getResources().getDisplayMetrics().widthPixels * 0.8f * 0.2f);
            params.height = (int) (context.getResources().getDisplayMetrics().widthPixels * 0.8f * 0.2f);
            imageView.setLayoutParams(params);

            Glide.with(context).load(Integer.valueOf(resId)).diskCacheStrategy(DiskCacheStrategy.RESULT).into(imageView);
        }
        TextView number = (TextView) convertView.findViewById(R.id.number);
        number.setVisibility(View.GONE);
        itemName.setText(keys[position].toString());
        itemName.setTextColor(Color.BLACK);

        LinearLayout rootLayout = (LinearLayout) convertView.findViewById(R.id.layout);
        // A new listener is set on each bind, capturing this position, so recycled rows report the
        // row they currently show.
        rootLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) {
                    listener.onItemSelected(position, getValue(position));
                }
            }
        });

        return convertView;
    }

    /**
     * Returns the key at the position as text, not the map value.
     */
    public String getValue(int position) {
        return String.valueOf(keys[position]);
    }

    public void setOnItemSelectListener(OnItemSelectListener listener) {
        this.listener = listener;
    }

    public void setData(Map<String, String> data) {
        this.data = data;
        // The key array is a copy in the map's own iteration order. Later edits to the map do not
        // reach it until setData is called again.
        keys = data.keySet().toArray();
        notifyDataSetChanged();
    }
}
