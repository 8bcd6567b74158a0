/*
 * Describes how one order and its line items are turned into JSON. buildResult hands the bundle to
 * buildJson, and inside it adds a call returning "DD", a header data block, a repeated block for
 * the lines and finally the amount calculator as a second call. Header fields read bundle keys,
 * take fixed values or use order getters. prepareLists readies the bundle through StringUtils.
 */
package app.order;

import android.os.Bundle;

import com.fensatra.t1fy.activity.BaseApplication;

import org.jetbrains.annotations.NotNull;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import app.order3.StringUtils;
import kotlin.Unit;
import kotlin.jvm.internal.Intrinsics;

public final class OrderDataBuilder extends BillOrder {
	public OrderDataBuilder(final Bundle bundle) {
		super(bundle);
		Intrinsics.checkParameterIsNotNull(bundle, "bundle");

	}

	@NotNull
	@Override
	public JsonBuilder buildResult() {
		return JsonBuilderKt.buildJson(getBundle(), (t) -> {
			Intrinsics.checkParameterIsNotNull(t, "$receiver");
			t.addCall((s) -> {
				Intrinsics.checkParameterIsNotNull(s, "$receiver");
				return "DD";
			});
			t.addData((r) -> {
				Intrinsics.checkParameterIsNotNull(r, "$receiver");
				r.addIntField("orderid", getQuantityCalculator());
				r.addStringField("orderno");
				r.addValueField(0);
				r.addValueField(getOrderTypeId());
				r.addStringField("orderdate");
				// The same key is read twice, formatted first as a time only and then as a full
				// date-time.
				r.addAnyField("orderdatetime", ((d, __) -> {
					Intrinsics.checkParameterIsNotNull(d, "d");
					return BillOrder.Companion.getFormatter().invoke(new SimpleDateFormat("HH:mm:ss",
							Locale.CHINA), d);
				}));
				r.addAnyField("orderdatetime", ((d, __) -> {
					Intrinsics.checkParameterIsNotNull(d, "d");
					return BillOrder.Companion.getFormatter().invoke(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",
							Locale.CHINA), d);
				}));
				r.addValueField(StringUtils.DATE_FORMAT.format(new Date()));
				r.addValueField(-1);
				r.addValueField(100);
				// With no scale given, addDoubleField's default scale is used.
				r.addDoubleField("preferential");
				r.addIntField("partnerid");
				// Order type 6 takes its location from outstockid; every other type uses storeid.
				if (getOrderTypeId() == 6) {
					r.addIntField("outstockid");
				} else {
					r.addIntField("storeid");
				}
				r.addIntField("staffid");
				r.addStringField("arrivedate");
				r.addStringField("additional");
				r.addStringField("notes");
				r.addValueField(this.getMoneyCount());
				r.addValueField(this.getTotalDisMoney());
				r.addValueField(this.getIncTaxMoney());
				r.addValueField(this.getTotalDisMoney());
				r.addValueField(this.getNumber());
				r.addIntField("accountid");
				r.addDoubleField("paymoney");
				r.addValueField(BaseApplication.getLoginUserId());
				// Only 2 is kept; any other source value is written as 1, so 0 becomes 1.
				r.addIntField("ordersource", ((v, __) -> {
					int i = v;
					return i == 2 ? 2 : 1;
				}));
				r.addIntField("auditid");
				r.addValueField(this.getGoodsCount());
				r.addValueField(1);
				// Type 5 writes a constant 1 here; other types read TeamNo.
				if (getOrderTypeId() == 5) {
					r.addValueField(1);
				} else {
					r.addIntField("TeamNo");
				}
				r.addStringField("prefixCode");
				r.addStringField("UUID");
				return Unit.INSTANCE;
			});
			t.addRepeatedData(1, (r, __) -> {
				Intrinsics.checkParameterIsNotNull(r, "$receiver");
				r.addIntField("ListID", getQuantityCalculator());
				r.addValueField(getOrderId(),  getQuantityCalculator());
				// A positive stored id is kept. Zero or a negative value falls back to the order's
				// location, e.g. 0 on a type 6 order gives getOutStockId().
				r.addIntField("仓库ID", ((v, __0) -> {
					int i = v;
					return i > 0 ? i : (getOrderTypeId() == 6 ? getOutStockId() : getStoreId());
				}));
				r.addIntField("商品ID");
				r.addIntField("单位ID");
				r.addStringField("批号");
				r.addStringField("出厂日期");
				// QTY_SCALE, PRICE_SCALE and 8 are passed as the scale; fields without one take
				// the default.
				r.addDoubleField("数量", StringUtils.QTY_SCALE);

				r.addDoubleField("单价", StringUtils.PRICE_SCALE);
				r.addDoubleField("金额");
				r.addDoubleField("换算率");
				r.addDoubleField("数量*换算率", StringUtils.QTY_SCALE);
				r.addDoubleField("折扣");
				r.addDoubleField("折后单价");
				r.addDoubleField("折后金额");
				r.addDoubleField("数量*单价-折后金额", 8);
				r.addDoubleField("税率", 8);
				r.addDoubleField("折后单价*(1+税率/100)");
				r.addDoubleField("折后金额*(1+税率/100)");
				r.addDoubleField("折后金额*(1+税率/100)-折后金额");
				r.addRawField("赠品");
				r.addStringField("notes");
				r.addDoubleField("成本价?:成本单价", 8);
				r.addStringField("保质期截止日期");
				return Unit.INSTANCE;
			});
			// Added after the data blocks, so it comes second among the calls.
			t.addCall(getAmountCalculator());
			return Unit.INSTANCE;
		});
	}

	@Override
	public void prepareLists() {
		StringUtils.prepareBundle(getBundle());
	}
}
