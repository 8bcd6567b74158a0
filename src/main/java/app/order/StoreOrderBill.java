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
 * Store bill. It has the same request shape as the sale bill, but adds a storeid header field, has
 * no card fields, and builds two detail lists instead of one.
 */
public final class StoreOrderBill extends BillOrder {

    @Override
    @org.jetbrains.annotations.NotNull
    public JsonBuilder buildResult() {
        // Fields come from the bundle in the order added. Keyless addValueField entries are told
        // apart only by position, so moving or inserting a line above one of them shifts it.
        return JsonBuilderKt.buildJson(getBundle(), (Function1) new Function1<JsonBuilder, Unit>() {
            @Override
            public Unit invoke(JsonBuilder $receiver) {
                Intrinsics.checkParameterIsNotNull($receiver, "$receiver");
                $receiver.addCall((Function1) new Function1<JsonStringField, String>() {
                    @Override
                    public String invoke(JsonStringField $receiver) {
                        Intrinsics.checkParameterIsNotNull($receiver, "$receiver");
                        // Submitted bills send "XSHHD", and all others send "XSHHDdft".
                        return "XSHHD" + (StoreOrderBill.this.isSubmit() ? "" : "dft");
                    }
                });
                $receiver.addData((Function1) new Function1<JsonRowBuilder, Unit>() {
                    @Override
                    public Unit invoke(JsonRowBuilder $receiver) {
                        Intrinsics.checkParameterIsNotNull($receiver, "$receiver");
                        $receiver.addIntField("orderid", StoreOrderBill.this.getQuantityCalculator());
                        JsonRowBuilder.addStringField$default($receiver, "orderno", (Function2) null, 2, (Object) null);
                        JsonRowBuilder.addValueField$default($receiver, 0, (Function2) null, 2, (Object) null);
                        JsonRowBuilder.addValueField$default($receiver, StoreOrderBill.this.getOrderTypeId(), (Function2) null, 2, (Object) null);
                        JsonRowBuilder.addStringField$default($receiver, "orderdate", (Function2) null, 2, (Object) null);
                        $receiver.addAnyField("orderdatetime", (Function2) new Function2<Object, JsonField<?>, Object>() {
                            @Override
                            public Object invoke(Object d, JsonField<?> field) {
                                Intrinsics.checkParameterIsNotNull(d, "d");
                                Intrinsics.checkParameterIsNotNull(field, "<anonymous parameter 1>");
                                return BillOrder.Companion.getFormatter().format(new SimpleDateFormat("HH:mm:ss", Locale.CHINA), d);
                            }
                        });
                        // The same key is read twice: the first entry holds only the time, and the
                        // second holds the full date and time.
                        $receiver.addAnyField("orderdatetime", (Function2) new Function2<Object, JsonField<?>, Object>() {
                            @Override
                            public Object invoke(Object d, JsonField<?> field) {
                                Intrinsics.checkParameterIsNotNull(d, "d");
                                Intrinsics.checkParameterIsNotNull(field, "<anonymous parameter 1>");
                                return BillOrder.Companion.getFormatter().format(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA), d);
                            }
                        });
                        // This stamps the time at which the request is built, not a value from the
                        // bundle.
                        JsonRowBuilder.addValueField$default($receiver, StringUtils.dateFormat.format(new Date()), (Function2) null, 2, (Object) null);
                        JsonRowBuilder.addValueField$default($receiver, -1, (Function2) null, 2, (Object) null);
                        JsonRowBuilder.addValueField$default($receiver, 100, (Function2) null, 2, (Object) null);
                        
						// Mask 6 drops the 0 passed as scale in favour of addDoubleField's
						// default. Detail fields with mask 4 keep their explicit scale.
						JsonRowBuilder.addDoubleField$default($receiver, "preferential", 0, (Function2) null, 6, (Object) null);    //优惠金额
						
						JsonRowBuilder.addIntField$default($receiver, "partnerid", (Function2) null, 2, (Object) null);        //客户ID
                        JsonRowBuilder.addIntField$default($receiver, "storeid", (Function2) null, 2, (Object) null);        //调入仓ID
                        JsonRowBuilder.addIntField$default($receiver, "outstockid", (Function2) null, 2, (Object) null);    //调出仓ID
                        JsonRowBuilder.addIntField$default($receiver, "staffid", (Function2) null, 2, (Object) null);        //经手人ID
                        JsonRowBuilder.addStringField$default($receiver, "additional", (Function2) null, 2, (Object) null);    //附加信息
                        JsonRowBuilder.addStringField$default($receiver, "notes", (Function2) null, 2, (Object) null);
                        JsonRowBuilder.addValueField$default($receiver, StoreOrderBill.this.getSubmitMoney(), (Function2) null, 2, (Object) null);
                        JsonRowBuilder.addValueField$default($receiver, StoreOrderBill.this.getTotalDisMoney(), (Function2) null, 2, (Object) null);        //折后金额
                        JsonRowBuilder.addValueField$default($receiver, StoreOrderBill.this.getIncTaxMoney(), (Function2) null, 2, (Object) null);        //金额（含税）
                        JsonRowBuilder.addValueField$default($receiver, StoreOrderBill.this.getNumber(), (Function2) null, 2, (Object) null);        //订单总数量
                        JsonRowBuilder.addIntField$default($receiver, "accountid", (Function2) null, 2, (Object) null);        //帐户
                        JsonRowBuilder.addDoubleField$default($receiver, "paymoney", 0, (Function2) null, 6, (Object) null);        //付款额
                        $receiver.addIntField("auditid", BillOrder.Companion.getAmountCalculator());
                        // Here pricetracked is read as an int, whereas the sale bill adds it as a
                        // raw field.
                        JsonRowBuilder.addIntField$default($receiver, "pricetracked", (Function2) null, 2, (Object) null);    //核对进价状态ID
                        JsonRowBuilder.addDoubleField$default($receiver, "alreadypay", 0, (Function2) null, 6, (Object) null);
                        JsonRowBuilder.addValueField$default($receiver, BaseApplication.getUserId(), (Function2) null, 2, (Object) null);    //制单人ID
                        $receiver.addIntField("ordersource", (Function2) new Function2<Integer, JsonField<?>, Integer>() {
                            @Override
                            public Integer invoke(Integer $receiver, JsonField<?> data) {
                                // Any value other than 2 is sent as 1, so 0, 1 and 3 all become 1.
                                // Unboxing means the value has to be present.
                                Intrinsics.checkParameterIsNotNull(data, "data");
                                if ($receiver != 2) {
                                    return 1;
                                } else {
                                    return $receiver;
                                }
                            }
                        });        //单据来源
                        JsonRowBuilder.addValueField$default($receiver, StoreOrderBill.this.getGoodsCount(), (Function2) null, 2, (Object) null);    //商品种类数
                        JsonRowBuilder.addValueField$default($receiver, 1, (Function2) null, 2, (Object) null);
                        JsonRowBuilder.addIntField$default($receiver, "TeamNo", (Function2) null, 2, (Object) null);
                        JsonRowBuilder.addIntField$default($receiver, "DZSign", (Function2) null, 2, (Object) null);
                        JsonRowBuilder.addStringField$default($receiver, "prefixCode", (Function2) null, 2, (Object) null);
                        JsonRowBuilder.addStringField$default($receiver, "UUID", (Function2) null, 2, (Object) null);
                        JsonRowBuilder.addDoubleField$default($receiver, "alreadyprepay", 0, (Function2) null, 6, (Object) null);
                        return Unit.INSTANCE;
                    }
                });
                // Two detail lists are built, with index 0 and index 1. The index chooses the
                // fallback warehouse and also sets the sequence number written at the end of each
                // row.
                $receiver.addRepeatedData(2, (Function2) new Function2<JsonRowBuilder, Integer, Unit>() {
					@Override
					public Unit invoke(JsonRowBuilder $receiver, Integer index) {
						Intrinsics.checkParameterIsNotNull($receiver, "$receiver");
						$receiver.addIntField("ListID", StoreOrderBill.this.getQuantityCalculator());
						$receiver.addValueField(StoreOrderBill.this.getOrderId(), StoreOrderBill.this.getQuantityCalculator());
						// rows without a warehouse: the first list uses the outgoing one, the second the store
						$receiver.addIntField("仓库ID", (Function2) new Function2<Integer, JsonField<?>, Integer>() {
							@Override
							public Integer invoke(Integer $receiver, JsonField<?> field) {
								Intrinsics.checkParameterIsNotNull(field, "<anonymous parameter 1>");
								// A value of zero or below counts as no warehouse. The comparison
								// unboxes, so the field has to be present.
								if ($receiver <= 0) {
									// List 0 falls back to getOutStockId(), and every other index
									// falls back to getStoreId().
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
						JsonRowBuilder.addIntField$default($receiver, "商品ID", (Function2) null, 2, (Object) null);    //商品ID
						JsonRowBuilder.addIntField$default($receiver, "单位ID", (Function2) null, 2, (Object) null);    //单位ID
						JsonRowBuilder.addStringField$default($receiver, "批号", (Function2) null, 2, (Object) null);
						JsonRowBuilder.addStringField$default($receiver, "出厂日期", (Function2) null, 2, (Object) null);
						JsonRowBuilder.addDoubleField$default($receiver, "数量", StringUtils.quantityScale, (Function2) null, 4, (Object) null);
						JsonRowBuilder.addDoubleField$default($receiver, "单价", StringUtils.priceScale, (Function2) null, 4, (Object) null);
						JsonRowBuilder.addDoubleField$default($receiver, "金额", 0, (Function2) null, 6, (Object) null);    //金额
						JsonRowBuilder.addDoubleField$default($receiver, "换算率", 8, (Function2) null, 4, (Object) null);
						JsonRowBuilder.addDoubleField$default($receiver, "数量*换算率", StringUtils.quantityScale, (Function2) null, 4, (Object) null);    //数量*换算率//基本数量
						JsonRowBuilder.addDoubleField$default($receiver, "折扣", 0, (Function2) null, 6, (Object) null);
						JsonRowBuilder.addDoubleField$default($receiver, "折后单价", StringUtils.priceScale, (Function2) null, 4, (Object) null);
						JsonRowBuilder.addDoubleField$default($receiver, "折后金额", 0, (Function2) null, 6, (Object) null);
						JsonRowBuilder.addDoubleField$default($receiver, "数量*单价-折后金额", 8, (Function2) null, 4, (Object) null);    //数量*单价-折后金额//优惠金额
						JsonRowBuilder.addDoubleField$default($receiver, "税率", 8, (Function2) null, 4, (Object) null);        //税率
						JsonRowBuilder.addDoubleField$default($receiver, "折后单价*(1+税率/100)", StringUtils.priceScale, (Function2) null, 4, (Object) null);    //折后单价*(1+税率/100)//含税单价
						JsonRowBuilder.addDoubleField$default($receiver, "折后金额*(1+税率/100)", 0, (Function2) null, 6, (Object) null);    //折后金额*(1+税率/100)//含税金额
						JsonRowBuilder.addDoubleField$default($receiver, "折后金额*(1+税率/100)-折后金额", 0, (Function2) null, 6, (Object) null);    //折后金额*(1+税率/100)-折后金额//税额
						$receiver.addRawField("赠品");        //是否赠品
						JsonRowBuilder.addStringField$default($receiver, "notes", (Function2) null, 2, (Object) null);    //备注
						JsonRowBuilder.addDoubleField$default($receiver, "成本价?:成本单价", 8, (Function2) null, 4, (Object) null);    //成本价//成本单价
						JsonRowBuilder.addStringField$default($receiver, "保质期截止日期", (Function2) null, 2, (Object) null);
						// Sequence numbers start at 1, so index 0 writes 1 and index 1 writes 2.
						JsonRowBuilder.addValueField$default($receiver, index + 1, (Function2) null, 2, (Object) null);            //商品明细顺序
						return Unit.INSTANCE;
					}
				});
                // The closing call comes last and uses this bill's own amount calculator, not the
                // companion's one used for auditid.
                $receiver.addCall(StoreOrderBill.this.getAmountCalculator());
                return Unit.INSTANCE;
            }
        });
    }

    /**
     * This subtracts the bundle's preferential amount from the discounted total after the base
     * load. Repeated calls subtract again. For example, 80.00 minus 5.5 leaves 74.50.
     */
    @Override
    protected void loadLists() {
        super.loadLists();
        BigDecimal totalDisMoney = this.getTotalDisMoney();
        BigDecimal preferential = Misc.parse(this.getBundle().get("preferential"));
        // If Misc.parse returns null, this throws before the subtraction.
        Intrinsics.checkExpressionValueIsNotNull(preferential, "Misc.parse(bundle.get(BillOrderKeys.PREFERENTAIL))");
        BigDecimal result = totalDisMoney.subtract(preferential);
        Intrinsics.checkExpressionValueIsNotNull(result, "this.subtract(other)");
        this.setTotalDisMoney(result);
    }

    /**
     * Only the bundle preparation runs here, because the superclass version is not called.
     */
    @Override
    public void prepareLists() {
        StringUtils.prepareBundle(this.getBundle());
    }

    public StoreOrderBill(@org.jetbrains.annotations.NotNull Bundle bundle) {
        super(checkBundle(bundle));
    }

    // the null check has to run before the superclass constructor
    private static Bundle checkBundle(Bundle bundle) {
        Intrinsics.checkParameterIsNotNull(bundle, "bundle");
        return bundle;
    }
}
