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

/**
 * Builds the order request from the bundle: a "DD" call, one header data block, one repeated
 * detail row, and then the amount calculator's call, in that order.
 */
public final class OrderDataBuilder extends BillOrder {
	public OrderDataBuilder(final Bundle bundle) {
		super(bundle);
		Intrinsics.checkParameterIsNotNull(bundle, "bundle");

	}

	@NotNull
	@Override
	public JsonBuilder buildResult() {
		return JsonBuilderKt.build(getBundle(), (t) -> {
			Intrinsics.checkParameterIsNotNull(t, "$receiver");
			t.addCall((s) -> {
				Intrinsics.checkParameterIsNotNull(s, "$receiver");
				return "DD";
			});
			t.addData((r) -> {
				Intrinsics.checkParameterIsNotNull(r, "$receiver");
				r.addIntField("orderid", getQuantityCalculator());
				// The trailing "null, 2, null" is Kotlin's default-argument mask: bit 2 means the
				// second parameter takes its default, and the value passed for it is ignored.
				JsonRowBuilder.addStringField(r, "orderno", null, 2, null);
				JsonRowBuilder.addValueField(r, 0, null, 2, null);
				JsonRowBuilder.addValueField(r, getOrderTypeId(), null, 2, null);
				JsonRowBuilder.addStringField(r, "orderdate", null, 2, null);
				// Locale.CHINA is fixed so the output does not depend on the device locale. This
				// entry uses the time-only pattern, and the next one uses the full date and time.
				r.addAnyField("orderdatetime", ((d, __) -> {
					Intrinsics.checkParameterIsNotNull(d, "d");
					return BillOrder.Companion.getDateFormatter().format(new SimpleDateFormat("HH:mm:ss",
							Locale.CHINA), d);
				}));
				r.addAnyField("orderdatetime", ((d, __) -> {
					Intrinsics.checkParameterIsNotNull(d, "d");
					return BillOrder.Companion.getDateFormatter().format(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",
							Locale.CHINA), d);
				}));
				JsonRowBuilder.addValueField(r, StringUtils.dateFormat.format(new Date()), null, 2, null);
				JsonRowBuilder.addValueField(r, -1, null, 2, null);
				JsonRowBuilder.addValueField(r, 100, null, 2, null);
				// A mask of 6 means both the 0 and the following parameter take their defaults.
				JsonRowBuilder.addDoubleField(r, "preferential", 0, null, 6, null);
				JsonRowBuilder.addIntField(r, "partnerid", null, 2, null);
				// Order type 6 reads "outstockid" instead of "storeid". The detail row's warehouse
				// fallback follows the same type-6 rule.
				if (getOrderTypeId() == 6) {
					JsonRowBuilder.addIntField(r, "outstockid", null, 2, null);
				} else {
					JsonRowBuilder.addIntField(r, "storeid", null, 2, null);
				}
				JsonRowBuilder.addIntField(r, "staffid", null, 2, null);
				JsonRowBuilder.addStringField(r, "arrivedate", null, 2, null);
				JsonRowBuilder.addStringField(r, "additional", null, 2, null);
				JsonRowBuilder.addStringField(r, "notes", null, 2, null);
				JsonRowBuilder.addValueField(r, this.getMoneyCount(), null, 2, null);
				JsonRowBuilder.addValueField(r, this.getTotalDisMoney(), null, 2, null);
				JsonRowBuilder.addValueField(r, this.getIncTaxMoney(), null, 2, null);
				JsonRowBuilder.addValueField(r, this.getTotalDisMoney(), null, 2, null);
				JsonRowBuilder.addValueField(r, this.getNumber(), null, 2, null);
				JsonRowBuilder.addIntField(r, "accountid", null, 2, null);
				JsonRowBuilder.addDoubleField(r, "paymoney", 0, null, 6, null);
				JsonRowBuilder.addValueField(r, BaseApplication.getUserId(), null, 2, null);
				// A source of 2 is kept, and any other value becomes 1.
				r.addIntField("ordersource", ((v, __) -> {
					int i = v;
					return i == 2 ? 2 : 1;
				}));
				JsonRowBuilder.addIntField(r, "auditid", null, 2, null);
				JsonRowBuilder.addValueField(r, this.getGoodsCount(), null, 2, null);
				JsonRowBuilder.addValueField(r, 1, null, 2, null);
				// Order type 5 sends a constant 1 in place of the "TeamNo" value.
				if (getOrderTypeId() == 5) {
					JsonRowBuilder.addValueField(r, 1, null, 2, null);
				} else {
					JsonRowBuilder.addIntField(r, "TeamNo", null, 2, null);
				}
				JsonRowBuilder.addStringField(r, "prefixCode", null, 2, null);
				JsonRowBuilder.addStringField(r, "UUID", null, 2, null);
				return Unit.INSTANCE;
			});
			t.addRepeatedData(1, (r, __) -> {
				Intrinsics.checkParameterIsNotNull(r, "$receiver");
				r.addIntField("ListID", getQuantityCalculator());
				r.addValueField(getOrderId(),  getQuantityCalculator());
				// A positive warehouse ID is kept. Zero or a negative ID falls back to the
				// out-stock ID for order type 6, and to the store ID otherwise.
				r.addIntField("仓库ID", ((v, __0) -> {
					int i = v;
					return i > 0 ? i : (getOrderTypeId() == 6 ? getOutStockId() : getStoreId());
				}));
				JsonRowBuilder.addIntField(r, "商品ID", null, 2, null);
				JsonRowBuilder.addIntField(r, "单位ID", null, 2, null);
				JsonRowBuilder.addStringField(r, "批号", null, 2, null);
				JsonRowBuilder.addStringField(r, "出厂日期", null, 2, null);
				// A mask of 4 keeps the scale argument passed here, so quantityScale, priceScale
				// and 8 are used rather than defaults.
				JsonRowBuilder.addDoubleField(r, "数量", StringUtils.quantityScale, null, 4, null);

				JsonRowBuilder.addDoubleField(r, "单价", StringUtils.priceScale, null, 4, null);
				JsonRowBuilder.addDoubleField(r, "金额", 0, null, 6, null);
				JsonRowBuilder.addDoubleField(r, "换算率", 0, null, 6, null);
				JsonRowBuilder.addDoubleField(r, "数量*换算率", StringUtils.quantityScale, null, 4, null);
				JsonRowBuilder.addDoubleField(r, "折扣", 0, null, 6, null);
				JsonRowBuilder.addDoubleField(r, "折后单价", 0, null, 6, null);
				JsonRowBuilder.addDoubleField(r, "折后金额", 0, null, 6, null);
				JsonRowBuilder.addDoubleField(r, "数量*单价-折后金额", 8, null, 4, null);
				JsonRowBuilder.addDoubleField(r, "税率", 8, null, 4, null);
				JsonRowBuilder.addDoubleField(r, "折后单价*(1+税率/100)", 0, null, 6, null);
				JsonRowBuilder.addDoubleField(r, "折后金额*(1+税率/100)", 0, null, 6, null);
				JsonRowBuilder.addDoubleField(r, "折后金额*(1+税率/100)-折后金额", 0, null, 6, null);
				r.addRawField("赠品");
				JsonRowBuilder.addStringField(r, "notes", null, 2, null);
				JsonRowBuilder.addDoubleField(r, "成本价?:成本单价", 8, null, 4, null);
				JsonRowBuilder.addStringField(r, "保质期截止日期", null, 2, null);
				return Unit.INSTANCE;
			});
			// The amount calculator's call is added last, after both row blocks.
			t.addCall(getAmountCalculator());
			return Unit.INSTANCE;
		});
	}

	@Override
	public void prepareLists() {
		StringUtils.prepare(getBundle());
	}
}
