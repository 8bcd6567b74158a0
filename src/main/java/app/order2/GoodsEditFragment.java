/*
 * Edits one goods line of an order held in a string map. The host passes the map in through
 * setGoodsData before the view is created, and every edit, picker result and price lookup writes
 * back into that same map. Each change follows one path: a field losing focus or a button click
 * updates the map, recalcAmounts derives the line amounts, and refreshViews copies the map back
 * into the widgets after clearZeroAmounts. Prices and stock arrive asynchronously from the
 * provider made in onCreate, while the unit, price and store pickers return through
 * onActivityResult with the goods ID as request code. Permission maps also load asynchronously,
 * and until they arrive refreshViews leaves the price fields untouched.
 */
package app.order2;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TextView;

import com.fensatra.resources.R;
import com.fensatra.t1fy.activity.BaseApplication;
import com.fensatra.t1fy.activity.EDchoiceActivility;
import com.fensatra.t1fy.activity.GoodsPriceChoose;
import com.fensatra.t1fy.activity.Goods_Edit_Detail;
import com.fensatra.t1fy.activity.UnitChoose;

import app.order3.AppUtil;
import app.order3.DialogUtils;
import app.order3.StringUtils;
import app.order3.PermissionManager;
import app.order3.PriceProviderFactory;
import pricing.DataCallback;
import pricing.DataRequest;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;

//修改商品数据
public class GoodsEditFragment extends Fragment implements View.OnClickListener, View.OnFocusChangeListener{
	/**
	 * These fields mirror goodsData entries, but their text is only written into the map when the
	 * field loses focus, through onFocusChange.
	 */
	private EditText aftdisprice, aftdismoney, discount, number, price, qrcode, notes, additions;
	private ImageButton add, minus;
	private TextView unit;
	private CheckBox isgifts;
	/**
	 * Bounds, in percent, for any discount the user types or derives. A discount of 100 means full
	 * price, since discounted price is price times discount divided by 100. minDiscount comes from
	 * configuration once permissions load and defaults to 0, while maxDiscount keeps its initial
	 * 10000.
	 */
	private double minDiscount, maxDiscount = 10000;
	/**
	 * Read in onCreateView; getStoreId, requestPrice and fetchStockQuantity take the partner,
	 * store and stock direction from it.
	 */
	private Bundle arguments;
	/**
	 * Null until the order-type permission listener fires; refreshViews skips all price-field
	 * handling while it is null.
	 */
	private Map<String, Boolean> permissions;
	/**
	 * The line being edited, shared by reference with the host through setGoodsData and
	 * getGoodsData, so the host sees every change made here.
	 */
	private Map<String, String> goodsData;
	private TextView stocktext;
	private int partnerId;
	/**
	 * Created in onCreate; both the price lookup and the stock query go through it.
	 */
	private DataRequest orderService;
	private TextView shelfLifeText, factoryDateText, expiryDateText;
	private EditText batchEdit;
	/**
	 * pricingMode comes from the "fmPov" argument, default 1. It changes isSealsOrder for order
	 * type 14 and the stock direction sent to the unit picker.
	 */
	private int staffId, pricingMode = 1;
	/**
	 * Only looked up when isSealsOrder is true; it stays null otherwise.
	 */
	private TableLayout batchInfoTable;
	private int orderType;
	/**
	 * Loaded from "systemconfig". When set, ticking the gift box zeroes the price and amounts and
	 * resets the discount to 100.
	 */
	private boolean clearPriceOnGift;
	/**
	 * When false, refreshViews masks the price fields with "***" and disables them.
	 */
	private boolean canViewAmount;
	private LinearLayout priceLayout;

	@Override
	public void onDestroy() {
		this.permissions = null;
		this.goodsData = null;
		this.arguments = null;
		this.orderService = null;
		super.onDestroy();
	}

	@Override
	public void onDestroyView(){
		super.onDestroyView();
	}

	/**
	 * Clearing focus makes the focused field run onFocusChange, so text typed but not yet
	 * committed reaches goodsData before the fragment pauses.
	 */
	@Override
	public void onPause() {
		super.onPause();
		this.clearInputFocus();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Arguments must be read before inflating, because isSealsOrder depends on orderType and
		// pricingMode and picks between the goods_seals_detail and goods_instock_edit layouts.
		this.arguments = this.getArguments();
		this.orderType = arguments.getInt("ordertypeid");
		this.pricingMode = arguments.getInt("fmPov", 1);
		return this.isSealsOrder() ? inflater.inflate(R.layout.goods_seals_detail, container, false) : inflater.inflate(R.layout.goods_instock_edit, container, false);
	}

	public Map<String, String> getGoodsData(){
		return this.goodsData;
	}

	/**
	 * Handles the pickers started from onClick: result 65 carries a new unit, 66 a chosen price
	 * and 62 a chosen store. Each picker is started with the goods ID as request code, so a result
	 * whose code differs from this line's goods ID is dropped.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if(data == null)
			return;
		Bundle read = data.getExtras();
		if(AppUtil.toInt(this.goodsData.get("商品ID")) != requestCode)
			return;
		if(resultCode == 65){ //计量单位改变时 需要重新计算价格 回来的时候需要重新提价
			if(AppUtil.toInt(this.goodsData.get("订单单据ID")) > 0){ //原单转单的 数量改变重新计算数量等信息
				// For items taken from a source document, values are rescaled by old rate / new
				// rate. Going from a rate of 12 to a rate of 1 gives a factor of 12: a quantity of 5
				// becomes 60, and a price of 120 becomes 10.
				BigDecimal rate = AppUtil.toBigDecimal(this.goodsData.get("换算率")).divide(AppUtil.toBigDecimal(read.getString("换算率")), 8, RoundingMode.HALF_UP);
				this.goodsData.put("数量", AppUtil.toBigDecimal(this.goodsData.get("数量")).multiply(rate).toPlainString()); 
				// Prices are divided at the price scale, so "10" divided by 3 keeps its cents.
				this.goodsData.put("单价", AppUtil.toBigDecimal(this.goodsData.get("单价")).divide(rate, StringUtils.PRICE_SCALE, RoundingMode.HALF_UP).toPlainString()); 
				this.goodsData.put("折后单价", AppUtil.toBigDecimal(this.goodsData.get("折后单价")).divide(rate, StringUtils.PRICE_SCALE, RoundingMode.HALF_UP).toPlainString()); 
			}
			// The picker's unit name, barcode, unit ID, rate and available quantity replace the
			// line's own only after the rescaling above has read the old rate still in the map.
			this.goodsData.put("单位名称", read.getString("单位名称"));
			this.goodsData.put("条码", read.getString("条码"));
			this.goodsData.put("单位ID", read.getString("DWID"));
			this.goodsData.put("换算率", read.getString("换算率"));
			this.goodsData.put("可用数量", read.getString("可用库存数量"));
			// Clears the price before loadPrice for items without a source document; the others keep
			// their rescaled prices and get their amounts at the new rate. loadPrice only fetches
			// when the item is not a gift, has no source document ID above 0, and has no positive
			// price.
			if(AppUtil.toInt(this.goodsData.get("订单单据ID")) <= 0)
				this.goodsData.remove("单价");
			else
				this.recalcAmounts();
			this.loadPrice();
			this.refreshViews();
		}else if(resultCode == 66){
			// A picked price keeps the current discount. A price of 20 at discount 85 gives a
			// discounted price of 20 × 85 / 100 = 17, rounded half up (mode 4) at the price scale.
			this.goodsData.put("单价", data.getStringExtra("price") );
			this.goodsData.put("折后单价", AppUtil.formatAmount(AppUtil.toBigDecimal(this.goodsData.get("单价")).multiply(AppUtil.toBigDecimal(this.goodsData.get("折扣"))).divide( StringUtils.HUNDRED, StringUtils.PRICE_SCALE, 4),StringUtils.PRICE_SCALE));
			this.recalcAmounts();
			this.refreshViews();
		} else if (resultCode == 62) {
			// Nothing happens when the picker returns the store already in use.
			if(this.getStoreId() != AppUtil.toInt(read.getString("仓库ID"))){
				this.goodsData.put("仓库名称", read.getString("名称"));
				this.goodsData.put("仓库ID", read.getString("仓库ID") );
				// For order types 1 and 14 with the "手工指定" cost method, the host's batch chooser
				// takes over and no price or stock refresh happens here. The cast requires the
				// host activity to be Goods_Edit_Detail.
				if((this.orderType == 1 || this.orderType == 14) && "手工指定".equals(this.goodsData.get("成本算法"))){
					((Goods_Edit_Detail)this.getActivity()).openBatchChoose(this, this.goodsData);
				}else{
					// Only lines whose "订单单据ID" is 0 are offered a re-price. Confirming removes
					// the price, so loadPrice's positive-price check no longer blocks the lookup.
					if(AppUtil.toInt(this.goodsData.get("订单单据ID")) == 0){
						DialogUtils.showMessageDialog(this.getContext(), "仓库变动，是否重新提价!", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								goodsData.remove("单价");
								loadPrice();
							}
						});
					}
					// Stock figures are fetched again for the new store whatever the dialog answer
					// is; the refresh below runs before that query returns.
					this.fetchStockQuantity();
					this.refreshViews();
				}
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// This runs before onViewCreated, whose loadPrice call needs the provider.
		this.orderService = PriceProviderFactory.createPriceProvider(this.getActivity(), 1);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		// goodsData is read at once here, so setGoodsData must have been called before the view is
		// created.
		TextView model 			= (TextView) view.findViewById(R.id.model);
		TextView spec  			= (TextView) view.findViewById(R.id.spec);
		this.unit 				= (TextView) view.findViewById(R.id.unit);
		this.number 			= (EditText) view.findViewById(R.id.number);
		this.price 				= (EditText) view.findViewById(R.id.price);
		this.discount 			= (EditText) view.findViewById(R.id.discount);
		this.aftdisprice 		= (EditText) view.findViewById(R.id.aftdisprice);
		this.aftdismoney 		= (EditText) view.findViewById(R.id.aftdismoney);
		this.qrcode 			= (EditText) view.findViewById(R.id.qrcode);
		this.notes 				= (EditText) view.findViewById(R.id.notes);
		this.add 				= (ImageButton) view.findViewById(R.id.add);
		this.minus 				= (ImageButton) view.findViewById(R.id.minus);
		this.isgifts 			= (CheckBox) view.findViewById(R.id.isgifts);
		this.stocktext 			= (TextView) view.findViewById(R.id.stocktext);
		this.priceLayout 		= (LinearLayout) view.findViewById(R.id.pricelayout);

		model.setText(StringUtils.join(new String[]{"规格：", this.goodsData.get("规格")}));
		spec.setText(StringUtils.join(new String[]{"型号：", this.goodsData.get("型号")}));
		this.partnerId = this.arguments.getInt("partnerid");
		this.staffId = this.arguments.getInt("staffid");
		// The barcode is display only; it changes through the unit picker.
		this.qrcode.setEnabled(false);
		// The goods_instock_edit layout has editable batch and date fields. Dates are picked
		// through showDatePicker, and the batch number is saved when its field loses focus.
		if(!this.isSealsOrder()){
			this.batchEdit = (EditText) view.findViewById(R.id.batch);
			this.shelfLifeText = (TextView) view.findViewById(R.id.shelflifetime);
			this.factoryDateText = (TextView) view.findViewById(R.id.factory);
			this.expiryDateText = (TextView) view.findViewById(R.id.shelflifeoutdate);
			this.factoryDateText.setOnClickListener(this);
			this.batchEdit.setOnFocusChangeListener(this);
			this.expiryDateText.setOnClickListener(this);
			this.expiryDateText.setText(this.goodsData.get("保质期截止日期") == null ? "" : this.goodsData.get("保质期截止日期"));
			this.factoryDateText.setText(this.goodsData.get("出厂日期") == null ? "" : this.goodsData.get("出厂日期"));
			this.shelfLifeText.setEnabled(false);
			if(this.goodsData.get("批号") != null)
				this.batchEdit.setText(this.goodsData.get("批号"));
		}else{
			this.batchInfoTable = (TableLayout) view.findViewById(R.id.batchinfo);
		}
		// In the goods_seals_detail layout the batch table is read-only. It is hidden for platform
		// order types and filled from the line only when "outorin" is 1.
		if(this.batchInfoTable != null){
			if(StringUtils.isPlatformOrderType(this.orderType)){
				this.batchInfoTable.setVisibility(View.GONE);
			}else if(this.arguments.getInt("outorin") == 1){
				TextView batchno = (TextView) view.findViewById(R.id.batchno);
				TextView outfactory = (TextView) view.findViewById(R.id.outfactory);
				TextView shelflifeend = (TextView) view.findViewById(R.id.outdate);
				TextView shelflife = (TextView) view.findViewById(R.id.shelflife);
				batchno.setText(this.goodsData.get("批号"));
				outfactory.setText(this.goodsData.get("出厂日期"));
				shelflifeend.setText(this.goodsData.get("保质期截止日期"));
				shelflife.setText(this.goodsData.get("保质期"));
			}
		}
		// Order type 7 can't mark gifts, and its store row is hidden.
		if(this.orderType == 7){
			this.isgifts.setEnabled(false);
			view.findViewById(R.id.stockLayout).setVisibility(View.GONE);		//隐藏仓库选择
		}		
		// The additions field is used only for order types 0 and 1. Elsewhere additions stays
		// null, which refreshViews checks.
		if(this.orderType == 0 || this.orderType == 1){
			view.findViewById(R.id.additions_layout).setVisibility(View.VISIBLE);
			this.additions = (EditText) view.findViewById(R.id.additions);
			this.additions.setOnFocusChangeListener(this);
		}
		this.bindListeners();
		// A line arriving without a price fetches one, but loadPrice still skips gifts and lines
		// from a source document.
		if(this.goodsData.get("单价") == null)
			this.loadPrice();
	}

	/**
	 * True for order types 6, 1, 950 and 7, and for 14 only when pricingMode is 1. It decides the
	 * layout, the store argument getStoreId falls back to, the stock direction in
	 * fetchStockQuantity and the red over-stock warning.
	 */
	private boolean isSealsOrder(){
		return this.orderType == 6 || this.orderType == 1 || this.orderType == 950 || this.orderType == 7 || (this.orderType == 14 && this.pricingMode==1);
	}

	/**
	 * Text fields commit on focus loss and buttons act on click. On the first call, permissions
	 * load in a chain and refreshViews runs only when the second part arrives. If the view is
	 * recreated after they have loaded, the views are refreshed at once.
	 */
	private void bindListeners() {
		this.price.setOnFocusChangeListener(this);
		this.discount.setOnFocusChangeListener(this);
		this.aftdisprice.setOnFocusChangeListener(this);
		this.aftdismoney.setOnFocusChangeListener(this);
		this.number.setOnFocusChangeListener(this);
		this.add.setOnClickListener(this);
		this.minus.setOnClickListener(this);
		this.stocktext.setOnClickListener(this);
		// Notes are saved on every keystroke, unlike the other fields, which commit only on focus
		// loss.
		this.notes.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,int count) {}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,int after) {}

			@Override
			public void afterTextChanged(Editable s) {
				goodsData.put("notes", s.toString());
			}
		});
		this.isgifts.setOnClickListener(this);
		this.unit.setOnClickListener(this);
		if(this.permissions == null){
			PermissionManager orderTypeConf = new PermissionManager(this.getActivity(), "order_type_conf");
			orderTypeConf.setOrderTypeId(orderType);
			orderTypeConf.setPermissionListener(new PermissionManager.PermissionListener() {
				@Override
				public void onLoaded(final Map<String, Boolean> permissions) {
					GoodsEditFragment.this.permissions = permissions;
					Map<String, Double> conf = PermissionManager.getDecimalDigits();
					// The lower discount bound is keyed by order type, so order type 5 reads
					// "允许修改折扣5". A missing entry allows any discount down to 0.
					minDiscount = conf.get("允许修改折扣"+orderType)==null ? 0 : (Double)conf.get("允许修改折扣"+orderType);
					new PermissionManager(GoodsEditFragment.this.getActivity(), "ordergoods").setPermissionListener(new PermissionManager.PermissionListener() {
						@Override
						public void onLoaded(Map<String, Boolean> billPermission) {
							// The two view permissions are merged into the order-type map before
							// refreshing, so later applyFieldPermissions calls see them.
							GoodsEditFragment.this.permissions.put("查看成本权限", billPermission.get("查看成本权限"));
							GoodsEditFragment.this.permissions.put("查看金额权限", billPermission.get("查看金额权限"));
							GoodsEditFragment.this.canViewAmount = billPermission.get("查看金额权限");
							// For order types 5 and 0, showing amounts also needs the cost-view
							// permission.
							if((orderType == 5 || orderType == 0) && GoodsEditFragment.this.canViewAmount)
								GoodsEditFragment.this.canViewAmount = billPermission.get("查看成本权限");
		
							GoodsEditFragment.this.refreshViews();
						}
					});
				}
			});
			// Loaded independently of the chain above; until it returns, clearPriceOnGift stays
			// false.
			PermissionManager systemConfig = new PermissionManager(this.getActivity(), "systemconfig");
			systemConfig.setOrderTypeId(orderType);
			systemConfig.setPermissionListener(new PermissionManager.PermissionListener() {
				@Override
				public void onLoaded(Map<String, Boolean> systemConf) {
					clearPriceOnGift = systemConf.get("选赠品时将单价和金额清零"); 
				}
			});
		}else
			this.refreshViews();
	}

	/**
	 * Runs on every refreshViews, applying its rules in order so that later ones win. Permission
	 * flags come first, then the order type 7 locks, then order type 950 locks every price field.
	 * Last, a line whose "特价" value contains "特价" has all price editing disabled. Clicking
	 * priceLayout is wired only when "允许选择价格类型" is granted, or always for order type 7.
	 */
	private void applyFieldPermissions(){
		if(this.orderType != 7 && this.permissions != null){
			this.price.setEnabled(AppUtil.isTrue(this.permissions.get("允许修改单据单价")));
			this.aftdisprice.setEnabled(AppUtil.isTrue(this.permissions.get("允许修改单据单价")));
			this.discount.setEnabled(AppUtil.isTrue(this.permissions.get("允许修改折扣")));
			this.aftdismoney.setEnabled(AppUtil.isTrue(this.permissions.get("允许修改折后金额")));
			if(AppUtil.isTrue(this.permissions.get("允许选择价格类型")))
				this.priceLayout.setOnClickListener(this);
		}else if(this.orderType == 7){
			this.discount.setEnabled(false);
			this.priceLayout.setOnClickListener(this);
			this.aftdisprice.setEnabled(false);
			this.aftdismoney.setEnabled(false);
		}
		if(this.orderType == 950){
			this.price.setEnabled(false);
			this.aftdisprice.setEnabled(false);
			this.aftdismoney.setEnabled(false);
			this.isgifts.setEnabled(false);
			this.stocktext.setEnabled(false);
			this.stocktext.setOnClickListener(null);
			this.priceLayout.findViewById(R.id.imageView20).setVisibility(View.GONE);
			this.priceLayout.setClickable(false);
			this.unit.setOnClickListener(null);
		}
		if(StringUtils.nullToEmpty(this.goodsData.get("特价")).contains("特价")){
			this.price.setEnabled(false);
			this.aftdisprice.setEnabled(false);
			this.discount.setEnabled(false);
			this.aftdismoney.setEnabled(false);
			this.priceLayout.setClickable(false);
		}
	}

	/**
	 * Queries stock for this goods item in the current store using a positional argument list. The
	 * tenth value is 0 when isSealsOrder is false and the "outorin" argument otherwise. Only the
	 * first returned row is used, and an empty result changes nothing.
	 */
	private void fetchStockQuantity(){
		List<Object> reqArgs = new ArrayList<Object>();
		reqArgs.add(60);
		reqArgs.add("");
		reqArgs.add(this.arguments.getInt("partnerid", 0));
		reqArgs.add(this.getStoreId());
		reqArgs.add(1);
		reqArgs.add(1);
		reqArgs.add(0);
		reqArgs.add(0);
		reqArgs.add(1);
		if(!this.isSealsOrder())
			reqArgs.add(0);
		else
			reqArgs.add(this.arguments.getInt("outorin", 1));
		reqArgs.add(BaseApplication.getLoginUserId());
		reqArgs.add(20);
		reqArgs.add(0);
		reqArgs.add(0);
		reqArgs.add(AppUtil.toInt(this.goodsData.get("商品ID")));
		this.orderService.queryList(new DataCallback() {
			@Override
			public void onRequestError(String errorMessage, Exception error) {
				DialogUtils.showToast(GoodsEditFragment.this.getContext(), errorMessage);
			}

			@Override
			public void onDataLoaded(List<Map<String, String>> data, String[] flags, boolean empty) {
				if(!empty){
					// Lines without "换算率" fall back to "单位换算率" as their rate.
					String rateKey = GoodsEditFragment.this.goodsData.containsKey("换算率") ? "换算率" : "单位换算率";
					// Returned quantities are in the row's unit and are converted by row rate /
					// line rate. A row rate of 1, a line rate of 12 and 60 available give 60 × 1 /
					// 12 = 5.
					BigDecimal rate = AppUtil.toBigDecimal(data.get(0).get("单位换算率")).divide(AppUtil.toBigDecimal(GoodsEditFragment.this.goodsData.get(rateKey)), 8, RoundingMode.HALF_UP);
					GoodsEditFragment.this.goodsData.put("可用数量", AppUtil.formatAmount(AppUtil.toBigDecimal(data.get(0).get("可用数量")).multiply(rate), StringUtils.QTY_SCALE) );
					GoodsEditFragment.this.goodsData.put("库存数量", AppUtil.formatAmount(AppUtil.toBigDecimal(data.get(0).get("库存数量")).multiply(rate), StringUtils.QTY_SCALE) );
					GoodsEditFragment.this.refreshViews();
				}
			}
		}, reqArgs);
	}

	@Override
	public void onClick(View view) {
		switch(view.getId()){
			case R.id.add: {
				// Clearing focus first commits any typed quantity, so the +1 applies to what the
				// user sees.
				this.clearInputFocus();
				this.goodsData.put("数量", AppUtil.formatAmount(AppUtil.toBigDecimal(this.goodsData.get("数量")).add(BigDecimal.ONE), StringUtils.QTY_SCALE));
				// For order type 7 with the "先进先出" or "后进先出" cost method, the price is cleared and
				// fetched again after each quantity change, because the lookup receives the new
				// base quantity.
				if(this.orderType == 7){
					if("先进先出".equals(this.goodsData.get("成本算法")) || "后进先出".equals(this.goodsData.get("成本算法"))){
						this.goodsData.remove("单价");
						this.loadPrice();
					}
				}
				this.recalcAmounts();
				this.refreshViews();
			} break;
			case R.id.unit: {
				Intent intent = new Intent(this.getActivity(), UnitChoose.class);
				Bundle bundle = new Bundle();
					// The stock direction sent to the unit picker is forced to 2 for order type 4,
					// for order type 0 with the "手工指定" cost method, for pricingMode 2 and for
					// platform order types.
					int outOrInStock = this.arguments.getInt("outorin", 1);
					if(this.orderType == 4 || (this.orderType==0 && "手工指定".equals(this.goodsData.get("成本算法"))) || this.pricingMode == 2 || StringUtils.isPlatformOrderType(this.orderType))
						outOrInStock=2;
				bundle.putInt("goodsid", AppUtil.toInt(this.goodsData.get("商品ID")));
				bundle.putInt("ordertypeid", this.orderType);
				bundle.putString("batchno", this.goodsData.get("批号"));
				bundle.putString("outtime", this.goodsData.get("出厂日期"));
				bundle.putDouble("costprice", AppUtil.toBigDecimal(this.goodsData.get("成本价")).doubleValue());
				bundle.putInt("outorin", outOrInStock);
				bundle.putInt("storeid", this.getStoreId());
				bundle.putInt("unitid", this.partnerId);
				intent.putExtras(bundle);
				this.startActivityForResult(intent, AppUtil.toInt(this.goodsData.get("商品ID")));
			} break;
			case R.id.stocktext:{
				Intent intent = new Intent(this.getContext(),EDchoiceActivility.class);
				// Call number 62 matches the result code handled in onActivityResult.
				intent.putExtra("callno", 62);
				intent.putExtra("title", "仓库选择列表");
				intent.putExtra("includestop", 0);
				intent.putExtra("inorout", this.isSealsOrder() ? 1 : 2);
				this.startActivityForResult(intent, AppUtil.toInt(this.goodsData.get("商品ID")));
			} break;
			case R.id.pricelayout: {
				// The chosen price comes back as result 66.
				Intent intent = new Intent(this.getActivity(), GoodsPriceChoose.class);
				Bundle bundle = new Bundle();
				bundle.putInt("s_ID", AppUtil.toInt(this.goodsData.get("商品ID")));
				bundle.putInt("DWID", AppUtil.toInt(this.goodsData.get("单位ID")));
				bundle.putInt("storeid", this.getStoreId());
				bundle.putInt("partnerid", this.partnerId);
				bundle.putInt("ordertypeid", this.orderType);
				intent.putExtras(bundle);
				this.startActivityForResult(intent, AppUtil.toInt(this.goodsData.get("商品ID")));
			} break;
			case R.id.factory: {
				this.showDatePicker(true);
			} break;
			case R.id.shelflifeoutdate: {
				this.showDatePicker(false);
			} break;
			case R.id.minus: {
				this.clearInputFocus();
				// The quantity never drops below 0: 0 minus 1 gives -1, which is stored as 0.
				BigDecimal qty = AppUtil.toBigDecimal(this.goodsData.get("数量")).subtract(BigDecimal.ONE);
				this.goodsData.put("数量", AppUtil.formatAmount(qty.doubleValue() < 0 ? 0 : qty, StringUtils.QTY_SCALE));
				if(this.orderType == 7){
					if("先进先出".equals(this.goodsData.get("成本算法")) || "后进先出".equals(this.goodsData.get("成本算法"))){
						this.goodsData.remove("单价");
						this.loadPrice();
					}
				}
				this.recalcAmounts();
				this.refreshViews();
			} break;
			case R.id.isgifts: {
				if(this.isgifts.isChecked()){
					this.goodsData.put("赠品", "是");
					// With the system option on, a gift has every price field zeroed and its
					// discount reset to 100, so recalculation keeps it at zero.
					if(this.clearPriceOnGift){
						this.goodsData.put("金额", "0");
						this.goodsData.put("折后单价", "0");
						this.goodsData.put("折后金额", "0");
						this.goodsData.put("折扣", "100");
						this.goodsData.put("单价", "0");
					}
				}else{
					// The flag is set to "否" before loadPrice because loadPrice skips lines still
					// marked as gifts. A line that still has a positive price keeps it.
					this.goodsData.put("赠品", "否");
					if(AppUtil.toBigDecimal(this.goodsData.get("单价")).doubleValue() <= 0)
						this.loadPrice();
				}
				this.refreshViews();
			}break;
		}
	}

	/**
	 * The user picks one of the two dates, and the other is derived from the "保质期" shelf life. Its
	 * number is the match of AppUtil.intPattern, and the text after that many characters is the
	 * unit: "年" counts years, "月" months, anything else days. Expiry is the factory date plus the
	 * shelf life minus one day, and the factory date is the expiry date minus the shelf life plus
	 * one day. With "12月", expiry falls one day short of the same calendar day twelve months
	 * later.
	 */
	private void showDatePicker(final boolean isFactoryDate){
		// The dialog opens on today's date; the same Calendar is then set to the picked date and
		// shifted.
		final Calendar calendar = Calendar.getInstance();
		new DatePickerDialog(this.getActivity(), new DatePickerDialog.OnDateSetListener(){
			@Override
			public void onDateSet(DatePicker picker, int year, int monthOfYear, int dayOfMonth) {
				calendar.set(Calendar.YEAR, year);
				calendar.set(Calendar.MONTH, monthOfYear);
				calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
				String shelfLife = StringUtils.nullToEmpty(GoodsEditFragment.this.goodsData.get("保质期"));
				int unit = Calendar.DAY_OF_YEAR;
				Matcher m = AppUtil.intPattern.matcher(shelfLife);
				String num = shelfLife;
				if(m.find()){
					num = m.group();
					switch(shelfLife.substring(num.length())){
						case "年":unit = Calendar.YEAR;break;
						case "月":unit = Calendar.MONTH;break;
					}
				}
				if(isFactoryDate){
					GoodsEditFragment.this.factoryDateText.setText(StringUtils.DATE_FORMAT.format(calendar.getTime()));
					GoodsEditFragment.this.goodsData.put("出厂日期", GoodsEditFragment.this.factoryDateText.getText().toString());
					// A shelf life without a positive number leaves the other date unchanged.
					if( AppUtil.toInt(num) > 0){
						calendar.add(unit, AppUtil.toInt(num));
						calendar.add(Calendar.DAY_OF_YEAR, -1);
						GoodsEditFragment.this.expiryDateText.setText(StringUtils.DATE_FORMAT.format(calendar.getTime()));
						GoodsEditFragment.this.goodsData.put("保质期截止日期", GoodsEditFragment.this.expiryDateText.getText().toString());
					}
				}else{
					GoodsEditFragment.this.expiryDateText.setText(StringUtils.DATE_FORMAT.format(calendar.getTime()));
					GoodsEditFragment.this.goodsData.put("保质期截止日期", GoodsEditFragment.this.expiryDateText.getText().toString());
					if( AppUtil.toInt(num) > 0){
						calendar.add(unit, -AppUtil.toInt(num));
						calendar.add(Calendar.DAY_OF_YEAR, 1);
						GoodsEditFragment.this.factoryDateText.setText(StringUtils.DATE_FORMAT.format(calendar.getTime()));
						GoodsEditFragment.this.goodsData.put("出厂日期", GoodsEditFragment.this.factoryDateText.getText().toString());
					}
				}
		    }}, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH)).show();
	}

	@Override
	public void onFocusChange(View view, boolean hasFocus) {
		if(!hasFocus){
			switch(view.getId()){
				case R.id.price: {
					if(this.price.isEnabled()){
						if(AppUtil.toBigDecimal(this.price.getText().toString()).compareTo(AppUtil.toBigDecimal(this.goodsData.get("单价"))) != 0){
							// The price is stored at the price scale, and the discounted price
							// follows at the current discount.
							this.goodsData.put("单价", AppUtil.formatAmount(AppUtil.toBigDecimal(this.price.getText().toString()), StringUtils.PRICE_SCALE));
							this.goodsData.put("折后单价",AppUtil.formatAmount(AppUtil.toBigDecimal(this.goodsData.get("单价")).multiply(AppUtil.toBigDecimal(this.goodsData.get("折扣"))).divide(StringUtils.HUNDRED, StringUtils.PRICE_SCALE, 4),StringUtils.PRICE_SCALE));
							this.recalcAmounts();
							this.refreshViews();
						}
					}
				} break;
				case R.id.discount: {
					if(this.discount.isEnabled()){
						if(AppUtil.toBigDecimal(this.discount.getText().toString()).compareTo(AppUtil.toBigDecimal(this.goodsData.get("折扣"))) != 0){
							// A discount outside minDiscount to maxDiscount shows a dialog and
							// leaves the stored discount unchanged. The recomputation below then
							// uses the old value, and refreshViews puts it back in the field.
							final BigDecimal discount = AppUtil.toBigDecimal(this.discount.getText().toString(), StringUtils.DISCOUNT_SCALE);
							if(discount.doubleValue()-this.minDiscount < 0){ //折扣小于最小折扣
								this.showDiscountLimitDialog(false);
							}else if(discount.doubleValue() > this.maxDiscount){
								this.showDiscountLimitDialog(true);
							}else{
								this.goodsData.put("折扣", discount.toPlainString());
							}
							this.goodsData.put("折后单价", AppUtil.formatAmount(AppUtil.toBigDecimal(this.goodsData.get("单价")).multiply(AppUtil.toBigDecimal(this.goodsData.get("折扣"))).divide(StringUtils.HUNDRED, StringUtils.PRICE_SCALE, 4), StringUtils.PRICE_SCALE));
							this.recalcAmounts();
							this.refreshViews();
						}
					}
				} break;
				case R.id.aftdisprice: {
					if(this.aftdisprice.isEnabled()){
						// The discount is derived as typed discounted price × 100 / price, so 15
						// typed against a price of 20 gives 75. Lines with a zero price are
						// skipped because the division would fail.
						if(AppUtil.toBigDecimal(this.aftdisprice.getText().toString()).compareTo(AppUtil.toBigDecimal(this.goodsData.get("折后单价"))) != 0 && AppUtil.toBigDecimal(this.goodsData.get("单价")).doubleValue() != 0){
							BigDecimal discount = AppUtil.toBigDecimal(this.aftdisprice.getText().toString()).multiply(StringUtils.HUNDRED).divide(AppUtil.toBigDecimal(this.goodsData.get("单价")), StringUtils.DISCOUNT_SCALE, 4);
							if(discount.doubleValue() > this.maxDiscount){
								this.showDiscountLimitDialog(true);
							}else if(discount.doubleValue() < this.minDiscount){
								this.showDiscountLimitDialog(false);
							}else{
								this.goodsData.put("折扣", AppUtil.formatAmount(discount, StringUtils.DISCOUNT_SCALE));
								this.goodsData.put("折后单价", AppUtil.formatAmount(this.aftdisprice.getText().toString(), StringUtils.PRICE_SCALE));
							}
							this.recalcAmounts();
							this.refreshViews();
						}
					}
				} break;
				case R.id.aftdismoney: {
					if(this.aftdismoney.isEnabled()){
						// A typed discounted amount becomes a discount as typed × 100 / "金额", so
						// 150 against an amount of 200 gives 75. A zero amount instead resets the
						// discount to 100.
						if(AppUtil.toBigDecimal(this.aftdismoney.getText().toString()).compareTo(AppUtil.toBigDecimal(this.goodsData.get("折后金额"))) != 0 && AppUtil.toBigDecimal(this.goodsData.get("金额")).doubleValue() != 0){
							BigDecimal dismoney = AppUtil.toBigDecimal(this.aftdismoney.getText().toString()).multiply(StringUtils.HUNDRED).divide( AppUtil.toBigDecimal(this.goodsData.get("金额")), StringUtils.DISCOUNT_SCALE, 4);
							if(dismoney.doubleValue() > this.maxDiscount){
								this.showDiscountLimitDialog(true);
							}else if(dismoney.doubleValue() < this.minDiscount){
								this.showDiscountLimitDialog(false);
							}else{
								this.goodsData.put("折扣", AppUtil.formatAmount( dismoney, StringUtils.DISCOUNT_SCALE));
							}
						}else if(AppUtil.toBigDecimal(this.goodsData.get("金额")).doubleValue() == 0){
							this.goodsData.put("折扣", "100");
						}
						// Unlike the other cases this one does not call recalcAmounts. The
						// discounted price and amount are rebuilt from price, discount and
						// quantity, so after rounding the shown amount can differ from the typed
						// one.
						this.goodsData.put("折后单价",AppUtil.formatAmount(AppUtil.toBigDecimal(this.goodsData.get("单价")).multiply(AppUtil.toBigDecimal(this.goodsData.get("折扣"))).divide(StringUtils.HUNDRED, StringUtils.PRICE_SCALE, 4), StringUtils.PRICE_SCALE));
						this.goodsData.put("折后金额", AppUtil.formatAmount(AppUtil.toBigDecimal(this.goodsData.get("折后单价")).multiply(AppUtil.toBigDecimal(this.goodsData.get("数量"))), StringUtils.AMOUNT_SCALE));
						this.refreshViews();
					}
				} break;
				case R.id.number: {
					if(this.number.isEnabled()){
						if(AppUtil.toBigDecimal(this.number.getText().toString()).compareTo(AppUtil.toBigDecimal(this.goodsData.get("数量"))) != 0){
							this.goodsData.put("数量", AppUtil.formatAmount(AppUtil.toBigDecimal(this.number.getText().toString()), StringUtils.QTY_SCALE));
							if(this.orderType == 7){
								if("先进先出".equals(this.goodsData.get("成本算法")) || "后进先出".equals(this.goodsData.get("成本算法"))){
									this.goodsData.remove("单价");
									this.loadPrice();
								}
							}
							this.recalcAmounts();
							this.refreshViews();
						}
					}
				} break;
				case R.id.batch: 
					// Batch and additions text are copied as typed, with no recalculation.
					this.goodsData.put("批号", this.batchEdit.getText().toString());
					break;
				case R.id.additions:
					this.goodsData.put("备注一", this.additions.getText().toString());
					break;
			}
		}
	}

	/**
	 * Fetches a price through requestPrice and copies every key of the first returned row into
	 * goodsData, overwriting existing entries. The discounted price is then taken from the row's
	 * "折扣单价", and "成本价" is copied into "成本单价" when present. Amounts and views are refreshed
	 * afterwards, and an empty result leaves the line unchanged.
	 */
	public void loadPrice(){
		if(!AppUtil.isTrue(this.goodsData.get("赠品")) && AppUtil.toInt(this.goodsData.get("订单单据ID")) <= 0 && AppUtil.toBigDecimal(this.goodsData.get("单价")).doubleValue() <= 0 ){
			this.requestPrice(new DataCallback() {
				@Override
				public void onRequestError(String errorMessage, Exception error) {
					if(error != null)
						error.printStackTrace();
					DialogUtils.showToast(GoodsEditFragment.this.getActivity(), errorMessage);
				}

				@Override
				public void onDataLoaded(List<Map<String, String>> data, String[] flags, boolean empty) {
					if(!empty){
						Map<String, String> priceInfo = data.get(0);
						for(String key : priceInfo.keySet())
							GoodsEditFragment.this.goodsData.put(key, priceInfo.get(key));
						if(GoodsEditFragment.this.goodsData.containsKey("成本价"))
							GoodsEditFragment.this.goodsData.put("成本单价", GoodsEditFragment.this.goodsData.get("成本价"));
						GoodsEditFragment.this.goodsData.put("折后单价", AppUtil.formatAmount(GoodsEditFragment.this.goodsData.get("折扣单价"), StringUtils.PRICE_SCALE));
						GoodsEditFragment.this.goodsData.put("单价", AppUtil.formatAmount(GoodsEditFragment.this.goodsData.get("单价"), StringUtils.PRICE_SCALE));
						GoodsEditFragment.this.recalcAmounts();
						GoodsEditFragment.this.refreshViews();
					}
				}
			});
		}
	}

	/**
	 * Sends a positional argument list to the provider; for order type 950 nothing is sent and the
	 * callback is never called. The staff value is staffId when BaseApplication.isPlatformOrDemo()
	 * is true and BaseApplication.getId() otherwise. The stock direction is 0 for order type 7,
	 * and the last value is the base quantity, rate × quantity, so 12 × 3 = 36.
	 */
	public void requestPrice(DataCallback dataCallback){//获取商品价格
		if(this.orderType != 950){
			int stockOutOrInType = this.arguments.getInt("outorin", 1);
			if(this.orderType == 7)
				stockOutOrInType = 0;
			List<Object> args = new ArrayList<Object>(); 
			args.add(94);
			args.add(this.orderType);
			args.add(AppUtil.toInt(this.goodsData.get("商品ID")));
			args.add(this.partnerId);
			args.add(AppUtil.toInt(this.goodsData.get("单位ID")));
			args.add(this.getStoreId());
			if(BaseApplication.isPlatformOrDemo())
				args.add(this.staffId);
			else
				args.add(BaseApplication.getId());
			args.add(this.arguments.getInt("pricerate", 0));
			args.add(this.arguments.getString("orderdate"));
			args.add(BaseApplication.getLoginUserId());
			args.add(stockOutOrInType);
			args.add(this.arguments.getString("memcardno"));
			args.add(this.arguments.getInt("departid", 0));
			args.add(AppUtil.toBigDecimal(this.goodsData.get("换算率")).multiply(AppUtil.toBigDecimal(this.goodsData.get("数量"))).doubleValue());
			this.orderService.queryList(dataCallback, args);
		}
	}

	/**
	 * The message names the bound that was crossed: maxDiscount for the upper limit, minDiscount
	 * for the lower one.
	 */
	private void showDiscountLimitDialog(boolean upperLimit){
		DialogUtils.showAlertDialog(this.getContext(), upperLimit ? StringUtils.join("折扣不得大于", this.maxDiscount) : StringUtils.join("折扣不得低于", this.minDiscount), null);
	}

	/**
	 * Derives the line amounts from the price, discounted price and quantity already in the map.
	 * It never computes "折后单价", so callers must set it first. The cost amount also multiplies by
	 * the rate: a cost unit price of 2.5, rate 12 and quantity 3 give 90.
	 */
	public void computeAmounts(Map<String, String> goodsData ) {
		final BigDecimal price      = AppUtil.toBigDecimal(goodsData.get("单价"));
		final BigDecimal disPrice   = AppUtil.toBigDecimal(goodsData.get("折后单价"));
		final BigDecimal b4quantity = AppUtil.toBigDecimal(goodsData.get("数量"));
		// A present "成本价" refreshes "成本单价"; otherwise the existing "成本单价" is kept.
		if(goodsData.get("成本价") != null)
			goodsData.put("成本单价", AppUtil.formatAmount(AppUtil.toBigDecimal(goodsData.get("成本价")), StringUtils.PRICE_SCALE));
		goodsData.put("金额"    	, AppUtil.formatAmount(price.multiply(b4quantity),StringUtils.AMOUNT_SCALE));
		goodsData.put("折后金额" 		, AppUtil.formatAmount(disPrice.multiply(b4quantity), StringUtils.AMOUNT_SCALE));
		goodsData.put("成本金额"		, AppUtil.formatAmount(AppUtil.toBigDecimal(goodsData.get("成本单价"), StringUtils.PRICE_SCALE).multiply(AppUtil.toBigDecimal(goodsData.get("换算率"))).multiply(b4quantity), StringUtils.AMOUNT_SCALE));
	}

	private void recalcAmounts(){
		this.computeAmounts(this.goodsData);
	}

	/**
	 * Runs at the start of every refreshViews. When AppUtil.exceedsLimit reports true for either
	 * price, both prices are zeroed. When it reports true for quantity or discounted amount, the
	 * quantity and both amounts are zeroed.
	 */
	private void clearZeroAmounts(){
		if( AppUtil.exceedsLimit(this.goodsData.get("单价"), this.getActivity(),true) || AppUtil.exceedsLimit(this.goodsData.get("折后单价"), this.getActivity(),true)){
			this.goodsData.put("单价", "0");
			this.goodsData.put("折后单价", "0");
		}
		if( AppUtil.exceedsLimit(this.goodsData.get("数量"), this.getActivity(),true) || AppUtil.exceedsLimit(this.goodsData.get("折后金额"), this.getActivity(),true)){
			this.goodsData.put("数量", "0");
			this.goodsData.put("金额", "0");
			this.goodsData.put("折后金额", "0");
		}
	}

	/**
	 * Must be called before the view is created. The map is kept by reference and edited in place.
	 */
	public void setGoodsData(Map<String, String> goodsData){
		this.goodsData = goodsData;
	}

	/**
	 * The line's own store wins when its ID is above 0. Otherwise it falls back to the
	 * "outstockid" argument when isSealsOrder is true and to "storeid" otherwise.
	 */
	public int getStoreId(){
		int storeId = AppUtil.toInt(this.goodsData.get("仓库ID"));
		if(storeId > 0)
			return storeId;
		storeId = this.arguments.getInt("storeid");
		if(this.isSealsOrder()){
			storeId = this.arguments.getInt("outstockid");
		}
		return storeId;
	}

	/**
	 * Price fields are written only after permissions have loaded. A zero price, discounted price
	 * or quantity is shown as an empty field rather than as 0.
	 */
	public void refreshViews() {
		this.clearZeroAmounts();
		if(this.permissions != null){
			this.applyFieldPermissions();
			if(!this.canViewAmount){
				this.price.setEnabled(false);
				this.aftdisprice.setEnabled(false);
				this.aftdismoney.setEnabled(false);
				this.priceLayout.setEnabled(false);
				this.discount.setEnabled(false);
				this.price.setText( "***" );
				this.aftdisprice.setText("***" );
				this.aftdismoney.setText( "***" );
				this.discount.setText("***" );
			}else{
				this.discount.setText  ( AppUtil.formatAmount(this.goodsData.get("折扣"), StringUtils.DISCOUNT_SCALE));
				this.price.setText     ( AppUtil.toBigDecimal(this.goodsData.get("单价")).doubleValue() == 0 ? "" : AppUtil.formatAmount(this.goodsData.get("单价"), StringUtils.PRICE_SCALE));
				this.aftdisprice.setText( AppUtil.toBigDecimal(this.goodsData.get("折后单价")).doubleValue() == 0 ? "" : AppUtil.formatAmount(this.goodsData.get("折后单价"), StringUtils.PRICE_SCALE));
				this.aftdismoney.setText( AppUtil.formatAmount(this.goodsData.get("折后金额"), StringUtils.AMOUNT_SCALE));			
			}
		}
		this.number.setText    ( AppUtil.toBigDecimal(this.goodsData.get("数量")).doubleValue() == 0 ? "" : AppUtil.formatAmount(this.goodsData.get("数量"), StringUtils.QTY_SCALE) );
		// When isSealsOrder is true, a quantity above "可用数量" turns red, such as 12 against 10
		// available.
		if(this.isSealsOrder() && AppUtil.toBigDecimal(this.goodsData.get("数量")).doubleValue() > AppUtil.toBigDecimal(this.goodsData.get("可用数量")).doubleValue()){
			this.number.setTextColor(Color.RED);
		}else{
			this.number.setTextColor(Color.BLACK);
		}
		this.notes.setText     ( this.goodsData.get("notes"));
		if(this.additions != null)
			this.additions.setText(this.goodsData.get("备注一"));
		this.isgifts.setChecked( AppUtil.isTrue(this.goodsData.get("赠品")) );
		this.unit.setText( this.goodsData.get("单位名称") );
		this.qrcode.setText( this.goodsData.get("条码"));
		if(!this.isSealsOrder()){
			this.shelfLifeText.setText(this.goodsData.get("保质期") == null ? "" :  this.goodsData.get("保质期"));
		}
		// The store label prefers the line's own store name and otherwise uses the "outstock" or
		// "stock" argument, in step with getStoreId.
		if(AppUtil.toInt(this.goodsData.get("仓库ID")) > 0){
			this.stocktext.setText( this.goodsData.get("仓库名称") );
		}else{
			if(this.isSealsOrder())
				this.stocktext.setText(this.arguments.getString("outstock", ""));
			else
				this.stocktext.setText( this.arguments.getString("stock", ""));
		}
	}
	
	/**
	 * Removes focus from the focused field inside priceLayout, which runs onFocusChange and
	 * commits its text. When nothing there has focus, priceLayout takes focus itself. Every path
	 * returns false.
	 */
	public boolean clearInputFocus(){
		if(this.getView() != null){
			View view = this.priceLayout.findFocus();
			if(view != null)
				view.clearFocus();
			else if(this.priceLayout != null){
				this.priceLayout.setFocusable(true);
				this.priceLayout.setFocusableInTouchMode(true);
				this.priceLayout.requestFocus();			
			}
		}
		return false;
	}
}
