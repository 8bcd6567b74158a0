/*
 * Shows the line items of one document in a list, loaded through the inherited dataCapture
 * provider. onCreateView chooses the provider from the "offline" argument, builds an adapter that
 * shows columns 0, 1, 2 and 5 of each row, reads category and DraftID, and calls updateView.
 * updateView either shows rows that onCreate restored from saved state or calls fetchDetails. When
 * the response is empty, fetchDetails shows a status text taken from the arguments instead.
 * onSaveInstanceState writes items and keywords under the keys that onCreate reads back.
 */
package app.order2;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.fensatra.resources.R;
import com.fensatra.t1fy.activity.BaseApplication;

import app.adapter.SortableListAdapter;
import app.order3.AppUtil;
import app.order3.DialogUtils;
import app.order3.ParcelableList;
import app.order3.PriceProviderFactory;
import app.order3.StringUtils;
import pricing.DataCallback;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class VendorDetailFragment extends BigDecimalFragment{
	private String[] keywords;
	private List<Map<String, String>> items;
	private SortableListAdapter<Map<String, String>> adapter;
	private TextView statusView;
	/**
	 * category and draftId come from the "category" and "DraftID" arguments. getInt gives 0 when a
	 * key is absent.
	 */
	private int category;
	private int draftId;
	/**
	 * The request is 88, category, draftId, then a status code for users who are not super users,
	 * then the user id. When the status-text branch runs, "已过账" gives [88, category, draftId, 1,
	 * user id]. An unmatched status text shows a toast and returns before anything is sent.
	 */
	private void fetchDetails(){
		DataCallback callback = new DataCallback() {
			
			@Override
			public void onRequestError(String error, Exception e) {
				DialogUtils.showToast(getActivity(), error);
			}
			
			@Override
			public void onDataLoaded(List<Map<String, String>> data,
					String[] schema, boolean empty) {
				// A detached fragment has no activity or arguments to work with, so the callback
				// stops.
				if(getActivity()==null)return;
				if(!empty){
					keywords = schema;
					items = data;
					adapter.setColumnTitles(keywords);
					adapter.addAll(items);
				}else{
					statusView.setVisibility(View.VISIBLE);
					String key ="单据状态";
					// "审核状态" takes precedence over "单据状态" when both arguments exist. A missing or
					// empty value is replaced by the fixed text below.
					if(getArguments().containsKey("审核状态"))
					{
						key = "审核状态";
					}
					String reason = getArguments().getString(key, "");
					if(StringUtils.isEmpty(reason)){
						reason = "审核历史为空";
					}
					statusView.setText(reason);
					// Status text containing "未审核" is shown in red.
					if(reason.contains("未审核")){
						statusView.setTextColor(Color.RED);
					}
				}
			}
		};
		List<Object> request = new ArrayList<Object>();
		request.add(88);
		request.add(this.category);
		request.add(this.draftId);
		if(!BaseApplication.isSuperUser())
		{
			Bundle args = getArguments();
		if (args.containsKey("单据状态ID")) {
			// The status ID argument is parsed with AppUtil.toInt. If the key is present but has
			// no string value, "2" is used.
			request.add(AppUtil.toInt(args.getString("单据状态ID","2")));
		} else {
			if (StringUtils.isEmpty(this.category)) {
				request.add(2);
			} else {
				// map the document status text to its status code
				switch (String.valueOf(getArguments().getString("单据状态"))) {
				case "草稿":
					request.add(0);
					break;
				case "已过账":
					request.add(1);
					break;
				case "过账审核流程中":
					request.add(3);
					break;
				case "过账审核中":
					request.add(3);
					break;
				case "多级审核中":
					request.add(3);
					break;
				default:
					DialogUtils.showToast(getContext(), "单据状态匹配失败");
					return;
				}
			}
		}
		}
		request.add(BaseApplication.getLoginUserId());

		dataCapture.queryList(callback,request);
	}
	public static VendorDetailFragment newInstance(Bundle args){
		VendorDetailFragment f = new VendorDetailFragment();
		f.setArguments(args);
		return f;
	}

	/**
	 * With no rows, it hides the status text and replaces items with an empty list, so
	 * onSaveInstanceState never saves null, then fetches. With restored rows, it fills the adapter
	 * without a request.
	 */
	private void updateView(){
		if(StringUtils.isEmpty(items)){
			statusView.setVisibility(View.GONE);
			items = new ArrayList<Map<String,String>>();
			fetchDetails();
		}else{
			adapter.setColumnTitles(keywords);
			adapter.addAll(items);
			if(items.isEmpty()){
				statusView.setText("审核历史为空");
				statusView.setTextColor(Color.RED);
			}else{
				statusView.setVisibility(View.GONE);
			}
		}
	}

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Rows and column names are saved under "list" and "keyword", the same keys that onCreate
        // reads back.
        ParcelableList<Map<String,String>> list = new ParcelableList<>();
        list.setItems(items);
        outState.putParcelable("list", list);
        outState.putStringArray("keyword", keywords);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.vendor_detai,container,false);
        statusView = (TextView) view.findViewById(R.id.textView);
        ListView listView = (ListView) view.findViewById(R.id.listView);
        // All setup happens only when arguments exist. Without them, the adapter and dataCapture
        // stay unset and nothing is loaded.
        if(getArguments()!=null){
            if(getArguments().getBoolean("offline",false)){
                // The "offline" argument selects provider type 2; otherwise type 0 is used.
                this.dataCapture = PriceProviderFactory.createPriceProvider(getActivity(), 2);
            }else{
                this.dataCapture = PriceProviderFactory.createPriceProvider(getActivity(), 0);
            }
            adapter = new SortableListAdapter<Map<String, String>>(getActivity()) {
                @Override
                public int getLayoutResId() {
                    return R.layout.product_detail;
                }

                @Override
                public void bindView(ViewHolder holder, int position) {
                    TextView name = (TextView) holder.findView(R.id.product_name);
                    TextView orderNumber = (TextView) holder.findView(R.id.ordertype);
                    TextView number = (TextView) holder.findView(R.id.unit);
                    TextView unitPrice = (TextView) holder.findView(R.id.number);
                    TextView money = (TextView) holder.findView(R.id.price);
                    TextView requireTime = (TextView) holder.findView(R.id.total_money);
                    LinearLayout goodsInfo = (LinearLayout) holder.findView(R.id.goodsinfo);
                    // Rows are read from the fragment's items field at the same position, so the
                    // adapter's contents and items must stay in the same order. Index 5 also
                    // requires at least six column titles.
                    name.setText(StringUtils.join(new String[]{getColumnTitles()[0], ":", items.get(position).get(getColumnTitles()[0])}));
                    number.setText(StringUtils.join(new String[]{getColumnTitles()[1], ":", items.get(position).get(getColumnTitles()[1])}));
                    unitPrice.setText(StringUtils.join(new String[]{getColumnTitles()[2], ":", items.get(position).get(getColumnTitles()[2])}));
                    orderNumber.setVisibility(View.VISIBLE);
                    orderNumber.setText(StringUtils.join(new String[]{getColumnTitles()[5], ":", items.get(position).get(getColumnTitles()[5])}));
                    money.setVisibility(View.GONE);
                    requireTime.setVisibility(View.GONE);
                    goodsInfo.setVisibility(View.GONE);
                }
            };
            category = getArguments().getInt("category");
            draftId = getArguments().getInt("DraftID");

            listView.setVisibility(View.VISIBLE);
            listView.setAdapter(adapter);
            updateView();
        }
        return  view;
    }

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// State is restored here, before onCreateView, so updateView can show saved rows instead
		// of sending a new request.
		super.onCreate(savedInstanceState);
		if(savedInstanceState!=null){
			keywords = savedInstanceState.getStringArray("keyword");
			ParcelableList<Map<String,String>> list = (ParcelableList<Map<String,String>>)savedInstanceState.getParcelable("list");
			if(list!=null){
				items = list.getItems();
			}
		}
	}

}
