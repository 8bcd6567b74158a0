/*
 * Turns a sale bill held in an Android Bundle into a JsonBuilder request, and adjusts the bill's
 * discounted total. buildResult lays the request out in a fixed sequence: a call name chosen by
 * isSubmit, then one header row of bill fields, then detail-row fields described for a single
 * pass, then a closing call taken from getAmountCalculator. loadLists runs the parent's loading
 * first and then subtracts the bundle's "preferential" amount from getTotalDisMoney. buildResult,
 * loadLists and prepareLists all work through getBundle(), and the constructor rejects a null
 * bundle before BillOrder sees it.
 */
package app.order;

import android.os.Bundle;

import app.order3.AppUtil;
import app.order3.StringUtils;
import com.fensatra.t1fy.activity.BaseApplication;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;

public final class SaleOrderBill extends BillOrder {

    @Override
    @org.jetbrains.annotations.NotNull
    public JsonBuilder buildResult() {
        return JsonBuilderKt.buildJson(getBundle(), (Function1) new Function1<JsonBuilder, Unit>() {
            @Override
            public Unit invoke(JsonBuilder $receiver) {
				Intrinsics.checkParameterIsNotNull($receiver, "$receiver");
				$receiver.addCall((Function1) new Function1<JsonStringField, String>() {
					@Override
					public String invoke(JsonStringField $receiver) {
						Intrinsics.checkParameterIsNotNull($receiver, "$receiver");
						// Gives "XSD" when isSubmit() is true and "XSDdft" otherwise, so draft and
						// submitted bills share one builder and differ only in this name.
						return "XSD" + (SaleOrderBill.this.isSubmit() ? "" : "dft");
					}
				});
				$receiver.addData((Function1) new Function1<JsonRowBuilder, Unit>() {
					@Override
					public Unit invoke(JsonRowBuilder $receiver) {
						Intrinsics.checkParameterIsNotNull($receiver, "$receiver");
						// "orderid" goes through this bill's getQuantityCalculator(). The detail
						// rows pass the same object for "ListID" and alongside getOrderId().
						$receiver.addIntField("orderid", SaleOrderBill.this.getQuantityCalculator());
						$receiver.addStringField("orderno");
						$receiver.addValueField(0);
						$receiver.addValueField(SaleOrderBill.this.getOrderTypeId());
						$receiver.addStringField("orderdate");
						// The key "orderdatetime" is added twice. This first entry formats it with
						// the time-only pattern HH:mm:ss, and the next entry uses the full
						// yyyy-MM-dd HH:mm:ss pattern. Both go through the companion's formatter
						// with Locale.CHINA.
						$receiver.addAnyField("orderdatetime", (Function2) new Function2<Object, ValueLookup<?>, Object>() {
							@Override
							public Object invoke(Object d, ValueLookup<?> field) {
								Intrinsics.checkParameterIsNotNull(d, "d");
								Intrinsics.checkParameterIsNotNull(field, "<anonymous parameter 1>");
								// A new SimpleDateFormat is built on every call, so no formatter
								// instance is shared between invocations.
								return BillOrder.Companion.getFormatter().invoke(new SimpleDateFormat("HH:mm:ss", Locale.CHINA), d);
							}
						});
						$receiver.addAnyField("orderdatetime", (Function2) new Function2<Object, ValueLookup<?>, Object>() {
							@Override
							public Object invoke(Object d, ValueLookup<?> field) {
								Intrinsics.checkParameterIsNotNull(d, "d");
								Intrinsics.checkParameterIsNotNull(field, "<anonymous parameter 1>");
								return BillOrder.Companion.getFormatter().invoke(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA), d);
							}
						});
						// Stamped from the device clock at build time through
						// StringUtils.DATE_FORMAT rather than from the bundle, so building the
						// same bill again later yields a different value here.
						$receiver.addValueField(StringUtils.DATE_FORMAT.format(new Date()));
						$receiver.addValueField(-1);
						$receiver.addValueField(100);
						// With no scale given, the field takes addDoubleField's default scale.
						// Fields below that pass a scale keep it.
						$receiver.addDoubleField("preferential");
						$receiver.addIntField("partnerid");
						$receiver.addIntField("outstockid");
						$receiver.addIntField("staffid");
						$receiver.addStringField("additional");
						$receiver.addStringField("notes");
						// These four totals come from BillOrder getters, not the bundle.
						// getTotalDisMoney() already has "preferential" taken off if loadLists ran
						// before this build.
						$receiver.addValueField(SaleOrderBill.this.getMoneyCount());
						$receiver.addValueField(SaleOrderBill.this.getTotalDisMoney());
						$receiver.addValueField(SaleOrderBill.this.getIncTaxMoney());
						$receiver.addValueField(SaleOrderBill.this.getNumber());
						$receiver.addIntField("accountid");
						$receiver.addDoubleField("paymoney");
						// auditid goes through the companion's idNormalizer, not this bill's
						// getAmountCalculator, which only the closing call uses.
						$receiver.addIntField("auditid", BillOrder.Companion.getIdNormalizer());
						$receiver.addRawField("pricetracked");
						$receiver.addDoubleField("alreadypay");
						$receiver.addDoubleField("alreadyprepay");
						$receiver.addIntField("卡ID");
						$receiver.addStringField("卡号");
						$receiver.addStringField("持卡人");
						$receiver.addDoubleField("有效积分");
						$receiver.addDoubleField("储值余额");
						$receiver.addDoubleField("累计消费金额");
						$receiver.addDoubleField("pointvalue");
						$receiver.addDoubleField("pointmoney");
						$receiver.addDoubleField("cardpayvalue");
						$receiver.addDoubleField("gooodspoint");
						// The creator id comes from BaseApplication's logged-in user, not from the
						// bundle.
						$receiver.addValueField(BaseApplication.getLoginUserId());
						// any source other than 2 is sent as 1
						$receiver.addIntField("ordersource", (Function2) new Function2<Integer, ValueLookup<?>, Integer>() {
							@Override
							public Integer invoke(Integer $receiver, ValueLookup<?> field) {
								Intrinsics.checkParameterIsNotNull(field, "<anonymous parameter 1>");
								// Example: 0, 1 and 3 all become 1, and only 2 passes through
								// unchanged.
								if ($receiver != 2) {
									return 1;
								} else {
									return $receiver;
								}
							}
						});
						$receiver.addValueField(SaleOrderBill.this.getGoodsCount());
						$receiver.addValueField(1);
						$receiver.addDoubleField("抵现金额");
						$receiver.addDoubleField("抵现积分");
						$receiver.addStringField("deliveryadd");
						$receiver.addStringField("deliveryman");
						$receiver.addStringField("会员卡名称");
						$receiver.addIntField("TeamNo");
						$receiver.addIntField("DZSign");
						$receiver.addStringField("arrivedate");
						$receiver.addStringField("prefixCode");
						$receiver.addStringField("UUID");
						return Unit.INSTANCE;
					}
				});
				// Detail rows are described with a count of 1. The index argument is never read in
				// this block, unlike the store bill, which uses it for two passes.
				$receiver.addRepeatedData(1, (Function2) new Function2<JsonRowBuilder, Integer, Unit>() {
					@Override
					public Unit invoke(JsonRowBuilder $receiver, Integer index) {
						Intrinsics.checkParameterIsNotNull($receiver, "$receiver");
						$receiver.addIntField("ListID", SaleOrderBill.this.getQuantityCalculator());
						// Pairs getOrderId() with getQuantityCalculator(), the same second
						// argument used for "orderid" and "ListID".
						$receiver.addValueField(SaleOrderBill.this.getOrderId(), SaleOrderBill.this.getQuantityCalculator());
						// rows without a warehouse fall back to the bill's outgoing warehouse
						$receiver.addIntField("仓库ID", (Function2) new Function2<Integer, ValueLookup<?>, Integer>() {
							@Override
							public Integer invoke(Integer $receiver, ValueLookup<?> field) {
								Intrinsics.checkParameterIsNotNull(field, "<anonymous parameter 1>");
								// Zero and negative ids both count as missing: 0 or -1 becomes
								// getOutStockId(), while 7 stays 7.
								if ($receiver <= 0) {
									return SaleOrderBill.this.getOutStockId();
								} else {
									return $receiver;
								}
							}
						});
						$receiver.addIntField("商品ID");
						$receiver.addIntField("单位ID");
						$receiver.addStringField("批号");
						$receiver.addStringField("出厂日期");
						// Scales vary per column. Quantity columns pass StringUtils.QTY_SCALE,
						// price columns pass StringUtils.PRICE_SCALE, and four columns pass a
						// literal 8. The rest, such as "金额" and "折扣", take the default.
						$receiver.addDoubleField("数量", StringUtils.QTY_SCALE);
						$receiver.addDoubleField("单价", StringUtils.PRICE_SCALE);
						$receiver.addDoubleField("金额");
						$receiver.addDoubleField("换算率", 8);
						$receiver.addDoubleField("数量*换算率", StringUtils.QTY_SCALE);
						$receiver.addDoubleField("折扣");
						$receiver.addDoubleField("折后单价", StringUtils.PRICE_SCALE);
						$receiver.addDoubleField("折后金额");
						$receiver.addDoubleField("数量*单价-折后金额", 8);
						$receiver.addDoubleField("税率", 8);
						$receiver.addDoubleField("折后单价*(1+税率/100)", StringUtils.PRICE_SCALE);
						$receiver.addDoubleField("折后金额*(1+税率/100)");
						$receiver.addDoubleField("折后金额*(1+税率/100)-折后金额");
						$receiver.addRawField("赠品");
						$receiver.addStringField("notes");
						$receiver.addDoubleField("成本价?:成本单价", 8);
						$receiver.addStringField("保质期截止日期");
						$receiver.addStringField("特价");
						// Both linked ids go through the companion's idNormalizer, as "auditid"
						// does in the header.
						$receiver.addIntField("订单明细ID", BillOrder.Companion.getIdNormalizer());
						$receiver.addIntField("订单单据ID", BillOrder.Companion.getIdNormalizer());
						$receiver.addStringField("备注一");
						return Unit.INSTANCE;
					}
				});
				// The closing call is added after both data sections and comes from this bill's
				// getAmountCalculator().
				$receiver.addCall(SaleOrderBill.this.getAmountCalculator());
				return Unit.INSTANCE;
            }
        });
    }

    @Override
    protected void loadLists() {
        // Parent loading runs first, so the subtraction below works on the total as it stands
        // after super.loadLists().
        super.loadLists();
        BigDecimal totalDisMoney = this.getTotalDisMoney();
        // Example: a total of 120.00 with a "preferential" of 20 leaves 100.00. A null parse
        // result throws at the next check and never reaches subtract.
        BigDecimal preferential = AppUtil.parse(this.getBundle().get("preferential"));
        Intrinsics.checkExpressionValueIsNotNull(preferential, "Misc.parse(bundle.get(BillOrderKeys.PREFERENTAIL))");
        BigDecimal result = totalDisMoney.subtract(preferential);
        Intrinsics.checkExpressionValueIsNotNull(result, "this.subtract(other)");
        this.setTotalDisMoney(result);
    }

    @Override
    public void prepareLists() {
        // Hands the same Bundle from getBundle(), which buildResult and loadLists also read, to
        // StringUtils.prepareBundle.
        StringUtils.prepareBundle(this.getBundle());
    }

    /**
     * A null bundle is rejected inside checkBundle, so BillOrder's constructor never receives it.
     */
    public SaleOrderBill(@org.jetbrains.annotations.NotNull Bundle bundle) {
        super(checkBundle(bundle));
    }

    // the null check has to run before the superclass constructor
    private static Bundle checkBundle(Bundle bundle) {
        Intrinsics.checkParameterIsNotNull(bundle, "bundle");
        return bundle;
    }
}
