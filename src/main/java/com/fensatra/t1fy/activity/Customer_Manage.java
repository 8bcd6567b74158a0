/*
 * Lists trading-partner records page by page, either for browsing with detail and add screens or,
 * when the "Custchoice" extra is true, for picking one record that is returned to the caller.
 * setupListeners builds positional query arguments from the paging, keyword and filter fields and
 * passes this activity to request as the callback, so replies arrive in onStringsLoaded,
 * onDataLoaded, showMessage or onRequestError. Column titles have to arrive before rows are drawn,
 * because bindView reads cells by title position. A side menu, loaded when the drawer closes, sets
 * selectedId; search, menu picks and refreshes reset paging before querying again.
 */
package com.fensatra.t1fy.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.fensatra.resources.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.adapter.SortableListAdapter;
import app.order3.AppUtil;
import app.order3.PopupHelper;
import app.order3.DialogUtils;
import app.order3.PermissionManager;
import app.order3.PriceProviderFactory;
import app.order3.StringUtils;
import pricing.DataCallback;

public class Customer_Manage extends SearchListActivity {
	/**
	 * Page number sent with the next list query. onDataLoaded advances it after each appended
	 * non-empty page, and search, menu picks and the offline switch reset it to 1.
	 */
	private int pageIndex = 1;
	/**
	 * Adapter for the main list. Its unique flag decides whether onDataLoaded merges deduplicated
	 * rows at the top (true, set only by updateRefreshTime) or appends a new page (false).
	 */
	private SortableListAdapter<Map<String, String>> adapter4;
	/**
	 * Phone-choice popup shared by all rows and rebuilt in every onResume. Each row's call button
	 * replaces its click listener before showing it, so the popup dials the row tapped last.
	 */
	private PopupHelper popupMenu;
	/**
	 * True when the screen was opened to pick a record. It changes the query layout, the column
	 * indexes used in bindView, the dedupe key and what a row tap does.
	 */
	private boolean selectMode;
	/**
	 * Filter id chosen in the side menu, sent in both query layouts. The added "全部" row yields 0
	 * in browse mode.
	 */
	private int selectedId = 0;
	private int customerType = 0;
	private int filterType = 0;
	private String keyword = "";
	private int pageSize = 20;
	/**
	 * Sent only in the picking-mode query; the shown code only ever sets it to 1.
	 */
	private int loadState = 1;

	/**
	 * Filled asynchronously when PermissionManager reports back. showHelp reads it and also caches
	 * server answers for "往来单位编辑" in it.
	 */
	private Map<String, Boolean> permissions;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		drawerEnabled = true;
		actionVisible = true;
		title = getIntent().getStringExtra("title");
		actionIcon = R.drawable.main_new;

		// 加载权限表
		new PermissionManager(this, "model")
				.setPermissionListener(new PermissionManager.PermissionListener() {
					@Override
					public void onLoaded(Map<String, Boolean> result) {
						permissions = result;
					}
				});

		selectMode = getIntent().getBooleanExtra("Custchoice", false);
		pullLoadEnabled = true;
		// Pull-down refresh is turned off in picking mode, while loading further pages stays on.
		pullRefreshEnabled = !selectMode;
		// Read once from the intent and sent only in the picking-mode query.
		customerType = getIntent().getIntExtra("custtype", 0);

		// 初始化数据连接
		request = PriceProviderFactory.createPriceProvider(this, 1);
		setSearchHint("输入往来单位名称/编码查询");
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Recreated on each resume so that the popup exists before any row's call button is
		// tapped.
		popupMenu = PopupHelper.create();
		popupMenu.inflateContent(this, R.layout.poptelphone);
	}

	private void setupListeners() {
		// The two branches send different positional lists. Picking mode sends ten values,
		// including customer type, filter, state, page size and index, and the "includestop" extra
		// (default 1). Browse mode sends six values.
		List<Object> args = new ArrayList<Object>();
		if (selectMode) {
			args.add(61);
			args.add(keyword);
			args.add(customerType);
			args.add(filterType);
			args.add(selectedId);
			args.add(loadState);
			args.add(BaseApplication.getLoginUserId());
			args.add(pageSize);
			args.add(pageIndex);
			args.add(getIntent().getIntExtra("includestop", 1));
		} else {
			args.add(10);
			args.add(pageSize);
			args.add(pageIndex);
			args.add(selectedId);
			args.add(keyword);
			args.add(BaseApplication.getLoginUserId());
		}
		// Because this activity is the callback, the reply is routed to the overridden handlers
		// further down.
		request.queryList(this, args);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The detail and add screens are both started with request code 0. Only an OK result
		// triggers a reload, whatever the request code.
		if (resultCode == RESULT_OK) {
			updateRefreshTime();
		}
	}

	@Override
	protected void updateRefreshTime() {
		super.updateRefreshTime();
		// 重新加载第一页后恢复当前页数
		int savedPage = pageIndex;
		// Unique mode makes onDataLoaded merge the fresh first page into the existing rows instead
		// of appending it as the next page.
		adapter4.setUnique(true);
		pageIndex = 1;
		setupListeners();
		pageIndex = savedPage;
	}

	@Override
	public void loadData() {
		adapter4 = new SortableListAdapter<Map<String, String>>(this) {
			@Override
			public int getLayoutResId() {
				return R.layout.custer_item;
			}

			@Override
			public void bindView(
					final SortableListAdapter<Map<String, String>>.ViewHolder vh,
					final int position) {
				TextView comp = (TextView) vh.findView(R.id.comp);
				TextView name = (TextView) vh.findView(R.id.name);
				TextView tel = (TextView) vh.findView(R.id.tel);
				TextView phone = (TextView) vh.findView(R.id.phone);
				TextView mms = (TextView) vh.findView(R.id.mms);
				final TextView tell = (TextView) vh.findView(R.id.tell);
				TextView address = (TextView) vh.findView(R.id.address);
				TextView share = (TextView) vh.findView(R.id.share);
				TextView type = (TextView) vh.findView(R.id.type);
				// Column indexes differ by mode. Picking mode reads name, contact, phone, type and
				// mobile at 1, 2, 3, 6 and 7, with the address under "联系人地址". Browse mode reads
				// indexes 2 to 6, with the address under "地址".
				if (selectMode) {
					comp.setText(getItem(position).get(getColumnTitles()[1]));
					address.setText(StringUtils.concat("地址:", getItem(position)
							.get("联系人地址")));
					type.setText(StringUtils.concat("类型:", getItem(position)
							.get(getColumnTitles()[6])));
					name.setText(StringUtils.concat("联系人:", getItem(position)
							.get(getColumnTitles()[2])));
					phone.setText(StringUtils.concat("电话:", getItem(position)
							.get(getColumnTitles()[3])));
					tel.setText(StringUtils.concat("手机:", getItem(position).get(
							getColumnTitles()[7])));
					mms.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							Intent smsIntent = new Intent(Intent.ACTION_VIEW);
							// Texts the mobile column when it looks like a mobile number, or when
							// the phone column doesn't either. With an empty mobile and a
							// mobile-looking phone value, the phone column is used.
							if (AppUtil.isMobilePhone(getItem(position).get(
									getColumnTitles()[7]))
									|| !AppUtil.isMobilePhone(getItem(position)
											.get(getColumnTitles()[3]))) {
								smsIntent.setData(Uri.parse(StringUtils.concat(
										"smsto:", getItem(position).get(
												getColumnTitles()[7]))));
							} else {
								smsIntent.setData(Uri.parse(StringUtils.concat(
										"smsto:", getItem(position).get(
												getColumnTitles()[3]))));
							}
							startActivity(smsIntent);
						}
					});
					tell.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// The listener is reset on every tap because the popup is shared.
							// phone_layout dials column 3, tel_layout dials column 7, and either
							// choice dismisses the popup.
							popupMenu
									.setClickListener(new View.OnClickListener() {
										@Override
										public void onClick(View view) {
											if (view.getId() == R.id.phone_layout) {
												Intent intent = new Intent(
														Intent.ACTION_DIAL,
														Uri.parse(StringUtils
																.concat(
																		"tel:",
																		getItem(
																				position)
																				.get(getColumnTitles()[3]))));
												startActivity(intent);
											} else if (view.getId() == R.id.tel_layout) {
												Intent intent = new Intent(
														Intent.ACTION_DIAL,
														Uri.parse(StringUtils
																.concat(
																		"tel:",
																		getItem(
																				position)
																				.get(getColumnTitles()[7]))));
												startActivity(intent);
											}
											popupMenu.dismiss();
										}
									});
							popupMenu.show(tell);
						}
					});
					share.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							Intent intent = new Intent();
							intent.setAction(Intent.ACTION_SEND);
							// Shares plain text. The name and mobile lines are read by the literal
							// keys "名称" and "手机号码", not by column index.
							intent.putExtra(
									Intent.EXTRA_TEXT,
									StringUtils.concat("名称：",
											getItem(position).get("名称"),
											"\n姓名：", getItem(position)
													.get(getColumnTitles()[2]),
											"\n电话：", getItem(position)
													.get(getColumnTitles()[3]),
											"\n手机：", getItem(position).get("手机号码")));
							intent.setType("text/plain");
							startActivity(intent);
						}
					});
				} else {
					// Browse mode fills the same widgets, but the phone and mobile labels are the
					// column titles themselves.
					comp.setText(getItem(position).get(getColumnTitles()[2]));
					address.setText(StringUtils
							.concat("地址:", getItem(position).get("地址")));
					type.setText(StringUtils.concat("类型:", getItem(position)
							.get(getColumnTitles()[3])));
					name.setText(StringUtils.concat("联系人:", getItem(position)
							.get(getColumnTitles()[4])));
					phone.setText(StringUtils.concat(getColumnTitles()[5], ":",
							getItem(position).get(getColumnTitles()[5])));
					tel.setText(StringUtils.concat(getColumnTitles()[6], ":",
							getItem(position).get(getColumnTitles()[6])));
					mms.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							Intent smsIntent = new Intent(Intent.ACTION_VIEW);
							// Same choice rule as in picking mode, with mobile at column 6 and
							// phone at column 5.
							if (AppUtil.isMobilePhone(getItem(position).get(
									getColumnTitles()[6]))
									|| !AppUtil.isMobilePhone(getItem(position)
											.get(getColumnTitles()[5]))) {
								smsIntent.setData(Uri.parse(StringUtils.concat(
										"smsto:", getItem(position).get(
												getColumnTitles()[6]))));
							} else {
								smsIntent.setData(Uri.parse(StringUtils.concat(
										"smsto:", getItem(position).get(
												getColumnTitles()[5]))));
							}
							startActivity(smsIntent);
						}
					});
					tell.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// In browse mode, phone_layout dials column 5 and tel_layout dials
							// column 6.
							popupMenu
									.setClickListener(new View.OnClickListener() {
										@Override
										public void onClick(View view) {
											if (view.getId() == R.id.phone_layout) {
												Intent intent = new Intent(
														Intent.ACTION_DIAL,
														Uri.parse(StringUtils
																.concat(
																		"tel:",
																		getItem(
																				position)
																				.get(getColumnTitles()[5]))));
												startActivity(intent);
											} else if (view.getId() == R.id.tel_layout) {
												Intent intent = new Intent(
														Intent.ACTION_DIAL,
														Uri.parse(StringUtils
																.concat(
																		"tel:",
																		getItem(
																				position)
																				.get(getColumnTitles()[6]))));
												startActivity(intent);
											}
											popupMenu.dismiss();
										}
									});
							popupMenu.show(tell);
						}
					});
					share.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							Intent intent = new Intent();
							intent.setAction(Intent.ACTION_SEND);
							// The browse-mode share reads the mobile line from the key "手机"
							// instead of "手机号码".
							intent.putExtra(
									Intent.EXTRA_TEXT,
									StringUtils.concat("名称：",
											getItem(position).get("名称"),
											"\n姓名：", getItem(position)
													.get(getColumnTitles()[4]),
											"\n电话：", getItem(position)
													.get(getColumnTitles()[5]),
											"\n手机：", getItem(position).get("手机")));
							intent.setType("text/plain");
							startActivity(intent);
						}
					});
				}
			}
		};
		contentList.setAdapter(adapter4);
		// The first page is requested only once the adapter exists, because every reply handler
		// below uses adapter4.
		setupListeners();
	}

	@Override
	protected void onSearch() {
		super.onSearch();
		// A new keyword starts over with page 1, append mode and an empty list.
		pageIndex = 1;
		adapter4.setUnique(false);
		adapter4.clearItems();
		keyword = searchText.getText().toString();
		setupListeners();
	}

	@Override
	protected void onRefresh() {
		super.onRefresh();
		// Requests the page at pageIndex, which after each appended page is the next unread one,
		// so new rows are added below the current ones.
		setupListeners();
	}

	@Override
	public void showError(String msg) {
		super.showError(msg);
		// Stops both list indicators so that a failed request does not leave a spinner running.
		loadState = 1;
		contentList.stopRefresh();
		contentList.stopLoadMore();
	}

	@Override
	public void showMessage(String msg) {
		super.showMessage(msg);
		loadState = 1;
		// Shows a toast only when nothing is listed, so a message does not cover rows already
		// shown.
		if (adapter4.getCount() <= 0) {
			DialogUtils.showToast(this, msg);
		}
		contentList.stopRefresh();
		contentList.stopLoadMore();
	}

	@Override
	protected void onDrawerClosed() {
		super.onDrawerClosed();
		// adapter is the side-menu adapter from the base class. It is filled only while empty, so
		// the categories load once.
		if (adapter.getCount() == 0) {
			// 动态加载类型
			DataCallback callback = new DataCallback() {
				@Override
				public void onRequestError(String message, Exception ex) {
					if (ex != null)
						ex.printStackTrace();
					DialogUtils.showToast(Customer_Manage.this, message);
				}

				@Override
				public void onDataLoaded(List<Map<String, String>> data,
						String[] columns, boolean empty) {
					adapter.setColumnTitles(columns);
					// Adds a leading "全部" row whose first-column id is 0, plus a 0 in columns[4]
					// in picking mode, ahead of the loaded categories.
					Map<String, String> map = new HashMap<String, String>();
					map.put(columns[0], Integer.toString(0));
					if (selectMode) {
						map.put(columns[4], Integer.toString(0));
					}
					map.put(columns[1], "全部");
					adapter.add(map);
					if (!empty) {
						adapter.addAll(data);
					}
				}
			};
			// Picking mode reuses the list query with an empty keyword, page 0 and the
			// "includestop" extra. Browse mode sends its own four-value list.
			List<Object> args = new ArrayList<Object>();
			if (selectMode) {
				args.add(61);
				args.add("");
				args.add(0);
				args.add(2);
				args.add(selectedId);
				args.add(0);
				args.add(BaseApplication.getLoginUserId());
				args.add(pageSize);
				args.add(0);
				args.add(getIntent().getIntExtra("includestop", 1));
			} else {
				args.add(77);
				args.add(20);
				args.add(0);
				args.add(BaseApplication.getLoginUserId());
			}
			request.queryList(callback, args);
		}
	}

	@Override
	protected void onMenuItemClick(int position) {
		super.onMenuItemClick(position);
		// A menu pick clears the keyword and filter, then reloads from page 1, limited to the
		// chosen selectedId.
		pageIndex = 1;
		loadState = 1;
		filterType = 0;
		keyword = "";
		if (selectMode) {
			// Picking-mode menu rows are read by the "往来单位ID" key, browse-mode rows by their first
			// column.
			selectedId = AppUtil.toInt(((Map) adapter.getItems().get(position)).get("往来单位ID"));
		} else {
			// 点击类别
			selectedId = AppUtil.toInt(adapter.getItem(position).get(adapter.getColumnTitles()[0]));
		}
		adapter4.setUnique(false);
		adapter4.clearItems();
		setupListeners();
	}

	@Override
	protected void onItemClick(int position) {
		super.onItemClick(position);
		loadState = 1;
		Intent mIntent = new Intent();
		Bundle bundle = new Bundle();
		Map<String, String> data = adapter4.getItem(position);
		// Each column becomes a string extra under its title. The title array itself is sent as
		// "keyword" so that the receiver can list the keys.
		for (String title : adapter4.getColumnTitles())
			bundle.putString(title, data.get(title));
		mIntent.putExtra("keyword", adapter4.getColumnTitles());
		mIntent.putExtras(bundle);
		// Picking mode returns the row with result code 1 and closes. Browse mode opens the detail
		// screen, and an OK result from it reloads the list through onActivityResult.
		if (selectMode) {
			setResult(1, mIntent);
			finish();
		} else {
			mIntent.setClass(Customer_Manage.this, CustomerDetail.class);
			startActivityForResult(mIntent, 0);
		}
	}

	// 新增客户信息
	@Override
	protected void showHelp() {
		super.showHelp();
		// 已缓存编辑权限时直接判断，否则先向服务器查询
		if (permissions.containsKey("往来单位编辑")) {
			if (permissions.get("往来单位编辑")) {
				Intent mIntent = new Intent(this, AddnewCustomer.class);
				mIntent.putExtra("isaddnew", true);
				mIntent.putExtra("title", "新增往来单位");
				startActivityForResult(mIntent, 0);
			} else {
				DialogUtils.showToastRes(this, R.string.author_forbidden);
			}
		} else {
			DataCallback callback = new DataCallback() {
				@Override
				public void onRequestError(String message, Exception ex) {
					if (ex != null)
						ex.printStackTrace();
					DialogUtils.showToast(Customer_Manage.this, message);
				}

				@Override
				public void onDataLoaded(List<Map<String, String>> data,
						String[] columns, boolean empty) {
					if (!empty) {
						// Only the "权限" value of the first returned row is used.
						String funcRight = data.get(0).get("权限");
						if (AppUtil.isTrue(funcRight)) {
							//可以编辑
							permissions.put("往来单位编辑", true);
							Intent mIntent = new Intent(Customer_Manage.this,
									AddnewCustomer.class);
							mIntent.putExtra("isaddnew", true);
							mIntent.putExtra("title", "新增往来单位");
							startActivityForResult(mIntent, 0);
						} else if ("-1".equals(funcRight)) {
							Toast.makeText(Customer_Manage.this,
									"明细权限项参数不正确", Toast.LENGTH_SHORT).show();
						} else if ("-2".equals(funcRight)) {
							Toast.makeText(Customer_Manage.this,
									"基本信息类型参数不正确", Toast.LENGTH_SHORT).show();
						} else {
							// 权限认证不通过出现的问题
							//禁止编辑
							permissions.put("往来单位编辑", false);
							Toast.makeText(Customer_Manage.this,
									R.string.author_forbidden,
									Toast.LENGTH_SHORT).show();
						}
					}
				}
			};
			// Asks the server for the edit right on "往来单位"; the answer arrives in the callback
			// above.
			request.query(callback, 83, BaseApplication.getLoginUserId(),
					"往来单位", 2);
		}
	}

	@Override
	public void onRequestError(String message, Exception ex) {
		super.onRequestError(message, ex);
		// Returns to append mode so that a failed refresh does not cause the next reply to be
		// merged as a refresh.
		adapter4.setUnique(false);
		// The offline switch is offered only in offline mode, with an empty list and an
		// IOException. Confirming swaps in provider type 2 and reloads page 1.
		if (BaseApplication.isOfflineMode() && adapter4.getCount() <= 0
				&& ex instanceof IOException) {
			DialogUtils.showAlertDialog(this,
					"当前为离线模式，是否切换为离线数据源",
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							request = PriceProviderFactory
									.createPriceProvider(Customer_Manage.this, 2);
							pageIndex = 1;
							adapter4.clearItems();
							setupListeners();
						}
					});
		}
	}

	@Override
	public void onDataLoaded(List<Map<String, String>> data, String[] columns,
			boolean empty) {
		super.onDataLoaded(data, columns, empty);
		// The dedupe key defaults to the first column. A refresh in picking mode switches it to
		// columns[4].
		adapter4.setUniqueKey(columns[0]);
		if (!empty) {
			// On the refresh path, rows are merged at the top by key and pageIndex stays where it
			// is. On the paging path, rows are appended and pageIndex advances, for example from 2
			// to 3.
			if (adapter4.isUnique()) {
				contentList.setRefreshTime(new Date());
				if (selectMode) {
					adapter4.setUniqueKey(columns[4]);
				} else {
					adapter4.setUniqueKey(columns[0]);
				}
				adapter4.prependUnique(data);
			} else {
				pageIndex++;
				adapter4.addAll(data);
			}
		}
		// Append mode is restored after every reply, empty or not, so only the next
		// updateRefreshTime merges again.
		loadState = 1;
		adapter4.setUnique(false);
		contentList.stopRefresh();
		contentList.stopLoadMore();
	}

	@Override
	public void onStringsLoaded(String[] columns) {
		super.onStringsLoaded(columns);
		// Titles have to be set before rows bind, because bindView looks cells up by title
		// position.
		adapter4.setColumnTitles(columns);
		contentList.stopRefresh();
		contentList.stopLoadMore();
	}
}
