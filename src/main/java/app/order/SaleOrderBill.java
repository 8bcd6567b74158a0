package app.order;

import android.os.Bundle;

import app.order3.Misc;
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

/**
 * Sale bill. It turns the bundle into a request made of a call name, one header row, one list of
 * detail rows and a closing call, in that order.
 */
public final class SaleOrderBill extends BillOrder {

    @Override
    @org.jetbrains.annotations.NotNull
    public JsonBuilder buildResult() {
        // Every field is read from the bundle passed to buildJson. addValueField takes no key, so
        // those values are identified only by where they sit among the fields. Keep the order of
        // lines when editing.
        return JsonBuilderKt.buildJson(getBundle(), (Function1) new Function1<JsonBuilder, Unit>() {
            @Override
            public Unit invoke(JsonBuilder $receiver) {
				Intrinsics.checkParameterIsNotNull($receiver, "$receiver");
				$receiver.addCall((Function1) new Function1<JsonStringField, String>() {
					@Override
					public String invoke(JsonStringField $receiver) {
						Intrinsics.checkParameterIsNotNull($receiver, "$receiver");
						// Submitted bills use the bare call name, and all others get the "dft"
						// suffix: "XSD" when submitted, "XSDdft" otherwise.
						return "XSD" + (SaleOrderBill.this.isSubmit() ? "" : "dft");
					}
				});
				$receiver.addData((Function1) new Function1<JsonRowBuilder, Unit>() {
					@Override
					public Unit invoke(JsonRowBuilder $receiver) {
						Intrinsics.checkParameterIsNotNull($receiver, "$receiver");
						$receiver.addIntField("orderid", SaleOrderBill.this.getQuantityCalculator());
						JsonRowBuilder.addStringField$default($receiver, "orderno", (Function2) null, 2, (Object) null);
						JsonRowBuilder.addValueField$default($receiver, 0, (Function2) null, 2, (Object) null);
						JsonRowBuilder.addValueField$default($receiver, SaleOrderBill.this.getOrderTypeId(), (Function2) null, 2, (Object) null);
						JsonRowBuilder.addStringField$default($receiver, "orderdate", (Function2) null, 2, (Object) null);
						// The same key is added twice, first formatted as time only and then as
						// full date and time. Locale.CHINA keeps the output the same whatever the
						// device locale is.
						$receiver.addAnyField("orderdatetime", (Function2) new Function2<Object, JsonField<?>, Object>() {
							@Override
							public Object invoke(Object d, JsonField<?> field) {
								Intrinsics.checkParameterIsNotNull(d, "d");
								Intrinsics.checkParameterIsNotNull(field, "<anonymous parameter 1>");
								return BillOrder.Companion.getFormatter().format(new SimpleDateFormat("HH:mm:ss", Locale.CHINA), d);
							}
						});
						$receiver.addAnyField("orderdatetime", (Function2) new Function2<Object, JsonField<?>, Object>() {
							@Override
							public Object invoke(Object d, JsonField<?> field) {
								Intrinsics.checkParameterIsNotNull(d, "d");
								Intrinsics.checkParameterIsNotNull(field, "<anonymous parameter 1>");
								return BillOrder.Companion.getFormatter().format(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA), d);
							}
						});
						// This uses the clock at the moment the request is built, not a date taken
						// from the bundle.
						JsonRowBuilder.addValueField$default($receiver, StringUtils.dateFormat.format(new Date()), (Function2) null, 2, (Object) null);
						JsonRowBuilder.addValueField$default($receiver, -1, (Function2) null, 2, (Object) null);
						JsonRowBuilder.addValueField$default($receiver, 100, (Function2) null, 2, (Object) null);
						// With mask 6, the 0 passed as scale is not used and the field takes
						// addDoubleField's default scale. Fields below with mask 4 keep the scale
						// they pass.
						JsonRowBuilder.addDoubleField$default($receiver, "preferential", 0, (Function2) null, 6, (Object) null);
						JsonRowBuilder.addIntField$default($receiver, "partnerid", (Function2) null, 2, (Object) null);
						JsonRowBuilder.addIntField$default($receiver, "outstockid", (Function2) null, 2, (Object) null);
						JsonRowBuilder.addIntField$default($receiver, "staffid", (Function2) null, 2, (Object) null);
						JsonRowBuilder.addStringField$default($receiver, "additional", (Function2) null, 2, (Object) null);
						JsonRowBuilder.addStringField$default($receiver, "notes", (Function2) null, 2, (Object) null);
						JsonRowBuilder.addValueField$default($receiver, SaleOrderBill.this.getSubmitMoney(), (Function2) null, 2, (Object) null);
						JsonRowBuilder.addValueField$default($receiver, SaleOrderBill.this.getTotalDisMoney(), (Function2) null, 2, (Object) null);
						JsonRowBuilder.addValueField$default($receiver, SaleOrderBill.this.getIncTaxMoney(), (Function2) null, 2, (Object) null);
						JsonRowBuilder.addValueField$default($receiver, SaleOrderBill.this.getNumber(), (Function2) null, 2, (Object) null);
						JsonRowBuilder.addIntField$default($receiver, "accountid", (Function2) null, 2, (Object) null);
						JsonRowBuilder.addDoubleField$default($receiver, "paymoney", 0, (Function2) null, 6, (Object) null);
						// auditid goes through the companion's amount calculator, not this bill's
						// getAmountCalculator, which only the closing call uses.
						$receiver.addIntField("auditid", BillOrder.Companion.getAmountCalculator());
						$receiver.addRawField("pricetracked");
						JsonRowBuilder.addDoubleField$default($receiver, "alreadypay", 0, (Function2) null, 6, (Object) null);
						JsonRowBuilder.addDoubleField$default($receiver, "alreadyprepay", 0, (Function2) null, 6, (Object) null);
						JsonRowBuilder.addIntField$default($receiver, "卡ID", (Function2) null, 2, (Object) null);
						JsonRowBuilder.addStringField$default($receiver, "卡号", (Function2) null, 2, (Object) null);
						JsonRowBuilder.addStringField$default($receiver, "持卡人", (Function2) null, 2, (Object) null);
						JsonRowBuilder.addDoubleField$default($receiver, "有效积分", 0, (Function2) null, 6, (Object) null);
						JsonRowBuilder.addDoubleField$default($receiver, "储值余额", 0, (Function2) null, 6, (Object) null);
						JsonRowBuilder.addDoubleField$default($receiver, "累计消费金额", 0, (Function2) null, 6, (Object) null);
						JsonRowBuilder.addDoubleField$default($receiver, "pointvalue", 0, (Function2) null, 6, (Object) null);
						JsonRowBuilder.addDoubleField$default($receiver, "pointmoney", 0, (Function2) null, 6, (Object) null);
						JsonRowBuilder.addDoubleField$default($receiver, "cardpayvalue", 0, (Function2) null, 6, (Object) null);
						JsonRowBuilder.addDoubleField$default($receiver, "gooodspoint", 0, (Function2) null, 6, (Object) null);
						JsonRowBuilder.addValueField$default($receiver, BaseApplication.getUserId(), (Function2) null, 2, (Object) null);
						// any source other than 2 is sent as 1
						$receiver.addIntField("ordersource", (Function2) new Function2<Integer, JsonField<?>, Integer>() {
							@Override
							public Integer invoke(Integer $receiver, JsonField<?> field) {
								// The comparison unboxes the value, so ordersource has to be
								// present as an integer when this runs.
								Intrinsics.checkParameterIsNotNull(field, "<anonymous parameter 1>");
								if ($receiver != 2) {
									return 1;
								} else {
									return $receiver;
								}
							}
						});
						JsonRowBuilder.addValueField$default($receiver, SaleOrderBill.this.getGoodsCount(), (Function2) null, 2, (Object) null);
						JsonRowBuilder.addValueField$default($receiver, 1, (Function2) null, 2, (Object) null);
						JsonRowBuilder.addDoubleField$default($receiver, "抵现金额", 0, (Function2) null, 6, (Object) null);
						JsonRowBuilder.addDoubleField$default($receiver, "抵现积分", 0, (Function2) null, 6, (Object) null);
						JsonRowBuilder.addStringField$default($receiver, "deliveryadd", (Function2) null, 2, (Object) null);
						JsonRowBuilder.addStringField$default($receiver, "deliveryman", (Function2) null, 2, (Object) null);
						JsonRowBuilder.addStringField$default($receiver, "会员卡名称", (Function2) null, 2, (Object) null);
						JsonRowBuilder.addIntField$default($receiver, "TeamNo", (Function2) null, 2, (Object) null);
						JsonRowBuilder.addIntField$default($receiver, "DZSign", (Function2) null, 2, (Object) null);
						JsonRowBuilder.addStringField$default($receiver, "arrivedate", (Function2) null, 2, (Object) null);
						JsonRowBuilder.addStringField$default($receiver, "prefixCode", (Function2) null, 2, (Object) null);
						JsonRowBuilder.addStringField$default($receiver, "UUID", (Function2) null, 2, (Object) null);
						return Unit.INSTANCE;
					}
				});
				// There is a single detail list, and the index argument is not used.
				$receiver.addRepeatedData(1, (Function2) new Function2<JsonRowBuilder, Integer, Unit>() {
					@Override
					public Unit invoke(JsonRowBuilder $receiver, Integer index) {
						Intrinsics.checkParameterIsNotNull($receiver, "$receiver");
						$receiver.addIntField("ListID", SaleOrderBill.this.getQuantityCalculator());
						$receiver.addValueField(SaleOrderBill.this.getOrderId(), SaleOrderBill.this.getQuantityCalculator());
						// rows without a warehouse fall back to the bill's outgoing warehouse
						$receiver.addIntField("仓库ID", (Function2) new Function2<Integer, JsonField<?>, Integer>() {
							@Override
							public Integer invoke(Integer $receiver, JsonField<?> field) {
								Intrinsics.checkParameterIsNotNull(field, "<anonymous parameter 1>");
								// Zero counts as missing as well as negatives, so a row carrying 0
								// or -1 gets getOutStockId(). The comparison unboxes, so the value
								// has to be present.
								if ($receiver <= 0) {
									return SaleOrderBill.this.getOutStockId();
								} else {
									return $receiver;
								}
							}
						});
						JsonRowBuilder.addIntField$default($receiver, "商品ID", (Function2) null, 2, (Object) null);
						JsonRowBuilder.addIntField$default($receiver, "单位ID", (Function2) null, 2, (Object) null);
						JsonRowBuilder.addStringField$default($receiver, "批号", (Function2) null, 2, (Object) null);
						JsonRowBuilder.addStringField$default($receiver, "出厂日期", (Function2) null, 2, (Object) null);
						// Quantity and price fields use the app-wide scales from StringUtils,
						// while the rate-style fields pass a fixed 8.
						JsonRowBuilder.addDoubleField$default($receiver, "数量", StringUtils.quantityScale, (Function2) null, 4, (Object) null);
						JsonRowBuilder.addDoubleField$default($receiver, "单价", StringUtils.priceScale, (Function2) null, 4, (Object) null);
						JsonRowBuilder.addDoubleField$default($receiver, "金额", 0, (Function2) null, 6, (Object) null);
						JsonRowBuilder.addDoubleField$default($receiver, "换算率", 8, (Function2) null, 4, (Object) null);
						JsonRowBuilder.addDoubleField$default($receiver, "数量*换算率", StringUtils.quantityScale, (Function2) null, 4, (Object) null);
						JsonRowBuilder.addDoubleField$default($receiver, "折扣", 0, (Function2) null, 6, (Object) null);
						JsonRowBuilder.addDoubleField$default($receiver, "折后单价", StringUtils.priceScale, (Function2) null, 4, (Object) null);
						JsonRowBuilder.addDoubleField$default($receiver, "折后金额", 0, (Function2) null, 6, (Object) null);
						JsonRowBuilder.addDoubleField$default($receiver, "数量*单价-折后金额", 8, (Function2) null, 4, (Object) null);
						JsonRowBuilder.addDoubleField$default($receiver, "税率", 8, (Function2) null, 4, (Object) null);
						JsonRowBuilder.addDoubleField$default($receiver, "折后单价*(1+税率/100)", StringUtils.priceScale, (Function2) null, 4, (Object) null);
						JsonRowBuilder.addDoubleField$default($receiver, "折后金额*(1+税率/100)", 0, (Function2) null, 6, (Object) null);
						JsonRowBuilder.addDoubleField$default($receiver, "折后金额*(1+税率/100)-折后金额", 0, (Function2) null, 6, (Object) null);
						$receiver.addRawField("赠品");
						JsonRowBuilder.addStringField$default($receiver, "notes", (Function2) null, 2, (Object) null);
						JsonRowBuilder.addDoubleField$default($receiver, "成本价?:成本单价", 8, (Function2) null, 4, (Object) null);
						JsonRowBuilder.addStringField$default($receiver, "保质期截止日期", (Function2) null, 2, (Object) null);
						JsonRowBuilder.addStringField$default($receiver, "特价", (Function2) null, 2, (Object) null);
						// Both order-link IDs use the companion calculator, the same one as the
						// header's auditid.
						$receiver.addIntField("订单明细ID", BillOrder.Companion.getAmountCalculator());
						$receiver.addIntField("订单单据ID", BillOrder.Companion.getAmountCalculator());
						JsonRowBuilder.addStringField$default($receiver, "备注一", (Function2) null, 2, (Object) null);
						return Unit.INSTANCE;
					}
				});
				// The closing call is added after the header and every detail row, and it uses
				// this bill's own calculator.
				$receiver.addCall(SaleOrderBill.this.getAmountCalculator());
				return Unit.INSTANCE;
            }
        });
    }

    /**
     * This takes the bundle's preferential amount off the discounted total once the base lists are
     * loaded. Each call subtracts again, so running it twice removes the amount twice. For
     * example, 120.50 minus 20.25 gives 100.25.
     */
    @Override
    protected void loadLists() {
        super.loadLists();
        BigDecimal totalDisMoney = this.getTotalDisMoney();
        BigDecimal preferential = Misc.parse(this.getBundle().get("preferential"));
        // A null parse result throws here instead of reaching subtract.
        Intrinsics.checkExpressionValueIsNotNull(preferential, "Misc.parse(bundle.get(BillOrderKeys.PREFERENTAIL))");
        BigDecimal result = totalDisMoney.subtract(preferential);
        Intrinsics.checkExpressionValueIsNotNull(result, "this.subtract(other)");
        this.setTotalDisMoney(result);
    }

    /**
     * This replaces the base behaviour entirely, because super.prepareLists is not called.
     */
    @Override
    public void prepareLists() {
        StringUtils.prepareBundle(this.getBundle());
    }

    public SaleOrderBill(@org.jetbrains.annotations.NotNull Bundle bundle) {
        super(checkBundle(bundle));
    }

    // the null check has to run before the superclass constructor
    private static Bundle checkBundle(Bundle bundle) {
        Intrinsics.checkParameterIsNotNull(bundle, "bundle");
        return bundle;
    }
}
