/*
 * Turns a bill held in an Android Bundle into a JsonBuilder request whose call name starts with
 * "XSHHD", and adjusts the bill's discounted total. buildResult follows the same sequence as the
 * sale bill: call name, one header row, detail rows, then a closing getAmountCalculator call. It
 * asks for two detail passes and uses the pass index both to pick a fallback warehouse and to
 * number each row. Its header adds "storeid" and leaves out the card, point and delivery fields.
 * loadLists subtracts the bundle's "preferential" from getTotalDisMoney after the parent's
 * loading.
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

public final class StoreOrderBill extends BillOrder {

    @Override
    @org.jetbrains.annotations.NotNull
    public JsonBuilder buildResult() {
        // Builds the request over getBundle() in a fixed call order. Several calls pass an unkeyed
        // value, so a row's layout depends on the sequence, and moving or inserting a call shifts
        // every later field.
        return JsonBuilderKt.buildJson(getBundle(), (Function1) new Function1<JsonBuilder, Unit>() {
            @Override
            public Unit invoke(JsonBuilder $receiver) {
                Intrinsics.checkParameterIsNotNull($receiver, "$receiver");
                $receiver.addCall((Function1) new Function1<JsonStringField, String>() {
                    @Override
                    public String invoke(JsonStringField $receiver) {
                        Intrinsics.checkParameterIsNotNull($receiver, "$receiver");
                        // Gives "XSHHD" when isSubmit() is true and "XSHHDdft" otherwise; nothing
                        // else in the request depends on the draft state.
                        return "XSHHD" + (StoreOrderBill.this.isSubmit() ? "" : "dft");
                    }
                });
                $receiver.addData((Function1) new Function1<JsonRowBuilder, Unit>() {
                    @Override
                    public Unit invoke(JsonRowBuilder $receiver) {
                        Intrinsics.checkParameterIsNotNull($receiver, "$receiver");
                        // "orderid" goes through getQuantityCalculator(), the same object the
                        // detail rows apply to "ListID" and pair with getOrderId().
                        $receiver.addIntField("orderid", StoreOrderBill.this.getQuantityCalculator());
                        $receiver.addStringField("orderno");
                        $receiver.addValueField(0);
                        $receiver.addValueField(StoreOrderBill.this.getOrderTypeId());
                        $receiver.addStringField("orderdate");
                        // "orderdatetime" is added twice. The first entry formats it as HH:mm:ss
                        // and the second as yyyy-MM-dd HH:mm:ss, each with a fresh
                        // SimpleDateFormat in Locale.CHINA passed to the companion's formatter.
                        $receiver.addAnyField("orderdatetime", (Function2) new Function2<Object, ValueLookup<?>, Object>() {
                            @Override
                            public Object invoke(Object d, ValueLookup<?> field) {
                                Intrinsics.checkParameterIsNotNull(d, "d");
                                Intrinsics.checkParameterIsNotNull(field, "<anonymous parameter 1>");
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
                        // Taken from the device clock when the request is built, so two builds of
                        // one bill differ in this value.
                        $receiver.addValueField(StringUtils.DATE_FORMAT.format(new Date()));
                        $receiver.addValueField(-1);
                        $receiver.addValueField(100);
                        
						// With no scale given, addDoubleField's default scale is used. Detail
						// fields that pass a scale keep it.
						$receiver.addDoubleField("preferential");    //优惠金额
						
						$receiver.addIntField("partnerid");        //客户ID
                        // The header carries both "storeid" and "outstockid". Detail rows with no
                        // warehouse fall back to getOutStockId() or getStoreId(), depending on the
                        // pass.
                        $receiver.addIntField("storeid");        //调入仓ID
                        $receiver.addIntField("outstockid");    //调出仓ID
                        $receiver.addIntField("staffid");        //经手人ID
                        $receiver.addStringField("additional");    //附加信息
                        $receiver.addStringField("notes");
                        // Totals come from BillOrder getters, not the bundle. getTotalDisMoney()
                        // reflects the "preferential" deduction only if loadLists has already run.
                        $receiver.addValueField(StoreOrderBill.this.getMoneyCount());
                        $receiver.addValueField(StoreOrderBill.this.getTotalDisMoney());        //折后金额
                        $receiver.addValueField(StoreOrderBill.this.getIncTaxMoney());        //金额（含税）
                        $receiver.addValueField(StoreOrderBill.this.getNumber());        //订单总数量
                        $receiver.addIntField("accountid");        //帐户
                        $receiver.addDoubleField("paymoney");        //付款额
                        $receiver.addIntField("auditid", BillOrder.Companion.getIdNormalizer());
                        // "pricetracked" is added as an int field here, whereas the sale bill adds
                        // the same key with addRawField.
                        $receiver.addIntField("pricetracked");    //核对进价状态ID
                        $receiver.addDoubleField("alreadypay");
                        // The creator id comes from BaseApplication's logged-in user rather than
                        // the bundle.
                        $receiver.addValueField(BaseApplication.getLoginUserId());    //制单人ID
                        // Example: a source of 0, 1 or 5 is sent as 1, and only 2 is kept.
                        $receiver.addIntField("ordersource", (Function2) new Function2<Integer, ValueLookup<?>, Integer>() {
                            @Override
                            public Integer invoke(Integer $receiver, ValueLookup<?> data) {
                                Intrinsics.checkParameterIsNotNull(data, "data");
                                if ($receiver != 2) {
                                    return 1;
                                } else {
                                    return $receiver;
                                }
                            }
                        });        //单据来源
                        $receiver.addValueField(StoreOrderBill.this.getGoodsCount());    //商品种类数
                        $receiver.addValueField(1);
                        $receiver.addIntField("TeamNo");
                        $receiver.addIntField("DZSign");
                        $receiver.addStringField("prefixCode");
                        $receiver.addStringField("UUID");
                        // "alreadyprepay" is placed last in the header, after "UUID", whereas the
                        // sale bill adds it right after "alreadypay".
                        $receiver.addDoubleField("alreadyprepay");
                        return Unit.INSTANCE;
                    }
                });
                // Asks for two detail passes. The index given to the block drives both the
                // warehouse fallback and the sequence number at the end of the row.
                $receiver.addRepeatedData(2, (Function2) new Function2<JsonRowBuilder, Integer, Unit>() {
					@Override
					public Unit invoke(JsonRowBuilder $receiver, Integer index) {
						Intrinsics.checkParameterIsNotNull($receiver, "$receiver");
						$receiver.addIntField("ListID", StoreOrderBill.this.getQuantityCalculator());
						// Pairs getOrderId() with getQuantityCalculator(), the same second
						// argument used for "orderid" and "ListID".
						$receiver.addValueField(StoreOrderBill.this.getOrderId(), StoreOrderBill.this.getQuantityCalculator());
						// rows without a warehouse: the first list uses the outgoing one, the second the store
						$receiver.addIntField("仓库ID", (Function2) new Function2<Integer, ValueLookup<?>, Integer>() {
							@Override
							public Integer invoke(Integer $receiver, ValueLookup<?> field) {
								Intrinsics.checkParameterIsNotNull(field, "<anonymous parameter 1>");
								// Example: for a row holding 0 or -1, index 0 gives
								// getOutStockId() and any other index gives getStoreId(). A
								// positive id such as 7 is kept in every pass.
								if ($receiver <= 0) {
									if (index == 0) {
										return StoreOrderBill.this.getOutStockId();
									} else {
										return StoreOrderBill.this.getStoreId();
									}
								} else {
									return $receiver;
								}
							}
						});        //仓库ID
						$receiver.addIntField("商品ID");    //商品ID
						$receiver.addIntField("单位ID");    //单位ID
						$receiver.addStringField("批号");
						$receiver.addStringField("出厂日期");
						// Quantity columns pass StringUtils.QTY_SCALE and price columns pass
						// StringUtils.PRICE_SCALE. Four columns pass a literal 8, and the rest
						// take the default scale.
						$receiver.addDoubleField("数量", StringUtils.QTY_SCALE);
						$receiver.addDoubleField("单价", StringUtils.PRICE_SCALE);
						$receiver.addDoubleField("金额");    //金额
						$receiver.addDoubleField("换算率", 8);
						$receiver.addDoubleField("数量*换算率", StringUtils.QTY_SCALE);    //数量*换算率//基本数量
						$receiver.addDoubleField("折扣");
						$receiver.addDoubleField("折后单价", StringUtils.PRICE_SCALE);
						$receiver.addDoubleField("折后金额");
						$receiver.addDoubleField("数量*单价-折后金额", 8);    //数量*单价-折后金额//优惠金额
						$receiver.addDoubleField("税率", 8);        //税率
						$receiver.addDoubleField("折后单价*(1+税率/100)", StringUtils.PRICE_SCALE);    //折后单价*(1+税率/100)//含税单价
						$receiver.addDoubleField("折后金额*(1+税率/100)");    //折后金额*(1+税率/100)//含税金额
						$receiver.addDoubleField("折后金额*(1+税率/100)-折后金额");    //折后金额*(1+税率/100)-折后金额//税额
						$receiver.addRawField("赠品");        //是否赠品
						$receiver.addStringField("notes");    //备注
						$receiver.addDoubleField("成本价?:成本单价", 8);    //成本价//成本单价
						$receiver.addStringField("保质期截止日期");
						// The sequence value is index + 1, so the pass with index 0 sends 1 and
						// index 1 sends 2. The sale bill ends its rows with normalized order-link
						// ids instead.
						$receiver.addValueField(index + 1);            //商品明细顺序
						return Unit.INSTANCE;
					}
				});
                // The closing call comes from this bill's getAmountCalculator() and is added after
                // both data sections.
                $receiver.addCall(StoreOrderBill.this.getAmountCalculator());
                return Unit.INSTANCE;
            }
        });
    }

    @Override
    protected void loadLists() {
        // Parent loading runs first, so the deduction below applies to the total as it stands
        // afterwards.
        super.loadLists();
        BigDecimal totalDisMoney = this.getTotalDisMoney();
        // Example: a total of 250.00 with a "preferential" of 30.5 leaves 219.50, which
        // setTotalDisMoney stores for buildResult to send.
        BigDecimal preferential = AppUtil.parse(this.getBundle().get("preferential"));
        // If AppUtil.parse returns null, this throws before the subtraction.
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
     * A null bundle is rejected in checkBundle before BillOrder's constructor runs.
     */
    public StoreOrderBill(@org.jetbrains.annotations.NotNull Bundle bundle) {
        super(checkBundle(bundle));
    }

    // the null check has to run before the superclass constructor
    private static Bundle checkBundle(Bundle bundle) {
        Intrinsics.checkParameterIsNotNull(bundle, "bundle");
        return bundle;
    }
}
