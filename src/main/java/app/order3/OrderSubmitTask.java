/*
 * Computes loyalty points for an order by sending its items to a price provider in batches of up
 * to 100 and summing the points each reply returns. run() resets the running total and the batch
 * counter, builds the tax summary and sends the first batch. Each successful reply in the shared
 * callback then sends the next batch or, after the last one, hands the total to onTotalCalculated.
 * A reply without a positive 会员卡ID stops the chain and goes to onServerMessage instead.
 * setOrderItems and setMemberCard must be called before run, because run reads the item list
 * directly and submitBatch rejects a missing card.
 */
package app.order3;

import android.content.Context;

import com.fensatra.t1fy.activity.BaseApplication;

import java.lang.ref.WeakReference;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public abstract class OrderSubmitTask implements Runnable {

    /**
     * Running sum of the 积分 values from the batch replies; run resets it to zero.
     */
    private BigDecimal totalPoints;
    private List<Map<String, String>> orderItems;
    private Map<String, Object> memberCard;
    /**
     * Index of the next batch to send. run leaves it at 1 after the first send, and each reply
     * compares batchIndex * 100 with the list size to decide whether items remain.
     */
    private int batchIndex;
    private Map<String, BigDecimal> taxInfo;
    private pricing.DataRequest submitter;
    /**
     * Held weakly so a pending request does not keep the context alive; replies that arrive after
     * it is gone are dropped.
     */
    private WeakReference<Context> contextRef;
    private pricing.DataCallback resultCallback = new pricing.DataCallback() {
        @Override
        public void onRequestError(String msg, Exception e) {
            // A request failure ends the chain here, and batchIndex stays where it was until the
            // next run resets it.
            if (null != e) {
                e.printStackTrace();
            }
            showError(msg);
        }

        @Override
        public void onDataLoaded(List<Map<String, String>> result, String[] columns, boolean empty) {
            Context context = contextRef != null ? contextRef.get() : null;
            if (null == context) {
                // Returning here sends no further batch and calls no listener.
                return;
            }
            if (empty) {
                showError("没有返回任何信息");
                return;
            }

            Map<String, String> msg = result.get(0);
            // A non-positive card id in the first row is treated as a refusal: the counter is
            // cleared and the server's 返回信息 text is passed on instead of a total.
            if (AppUtil.toInt(msg.get("会员卡ID")) <= 0) {
                batchIndex = 0;
                onServerMessage(msg.get("返回信息"));
                return;
            }

            // The points of this reply are added before the next batch is chosen, so the last
            // reply's points are part of the reported total.
            totalPoints = totalPoints.add(AppUtil.toBigDecimal(msg.get("积分")));
            // submit the next batch of 100 items while any remain
            if (batchIndex * 100 < orderItems.size()) {
                // With 250 items, run sends 0–100 and sets the index to 1. Replies then send
                // 100–200 (index 2) and 200–250 (index 3). The next reply sees 300 ≥ 250 and
                // reports the total.
                submitBatch(batchIndex * 100, Math.min(batchIndex * 100 + 100, orderItems.size()));
                batchIndex++;
            } else {
                batchIndex = 0;
                onTotalCalculated(totalPoints.doubleValue());
            }
        }
    };

    public OrderSubmitTask(Context context) {
        this.contextRef = new WeakReference<>(context);
        this.batchIndex = 0;
        this.submitter = PriceProviderFactory.createPriceProvider(context, 1);
    }

    /**
     * Builds the parameters for items from startIndex (inclusive) to endIndex (exclusive) and
     * sends them through submitter, whose reply arrives in resultCallback. Each validation failure
     * calls showError and sends nothing, which also ends the batch chain.
     */
    private void submitBatch(int startIndex, int endIndex) {
        // An empty range happens when run is called with an empty item list.
        if (startIndex >= endIndex) {
            showError("商品列表为空");
            return;
        }
        if (null == memberCard) {
            showError("会员卡为空，请先选择会员卡");
            return;
        }
        if (null == orderItems || orderItems.size() == 0) {
            showError("商品为空，请先选择商品");
            return;
        }

        List<Object> params = new ArrayList<>();
        // Super users send request 303 with the items packed into one string, while others send
        // 301 with parallel comma lists.
        if (BaseApplication.isSuperUser()) {
            params.add(303);

            params.add(memberCard.get("ordertypeid"));
            params.add(memberCard.get("memcardno"));
            params.add(taxInfo.get("incTaxmoney"));
            params.add(AppUtil.toBigDecimal(memberCard.get("pointmoney")).doubleValue());

            StringBuilder Keys = new StringBuilder();
            for (int i = startIndex; i < endIndex; i++) {
                Map<String, String> item = orderItems.get(i);
                // Gift rows and rows with a negative ListID are skipped in both branches, so a
                // batch can produce empty item strings.
                if (AppUtil.isTrue(item.get("赠品")) || AppUtil.toInt(item.get("ListID")) < 0) {
                    continue;
                }
                Keys.append(item.get("商品ID"));
                Keys.append(",");
                // Because gift rows are skipped above, this flag is written as 0 here.
                Keys.append(AppUtil.isTrue(item.get("赠品")) ? "1" : "0");
                Keys.append(",");
                // Price including tax is the discounted amount × (1 + rate / HUNDRED). The rate
                // quotient is rounded half-up to TAX_SCALE digits before multiplying.
                Keys.append(AppUtil.toBigDecimal(item.get("折后金额")).multiply(BigDecimal.ONE.add(AppUtil.toBigDecimal(item.get("税率")).divide(StringUtils.HUNDRED, StringUtils.TAX_SCALE, BigDecimal.ROUND_HALF_UP)))); // 含税金额
                Keys.append(",");
                Keys.append(StringUtils.nullToEmpty(item.get("特价")).contains("特价") ? "1" : "0");
                Keys.append(";");
            }
            // Drops only the final semicolon, so two items give the form "a,0,p,0;b,0,q,1".
            if (Keys.length() > 0) {
                Keys.deleteCharAt(Keys.length() - 1);
            }
            params.add(Keys.toString()); // 商品编号,赠品,含税成交价,特价;商品编号,赠品,含税成交价,特价
        } else {
            params.add(301);

            params.add(memberCard.get("memcardno"));
            params.add(taxInfo.get("incTaxmoney"));
            params.add(100);
            params.add(memberCard.get("preferential")); // 会员卡优惠
            params.add(AppUtil.toBigDecimal(memberCard.get("pointmoney")).doubleValue());

            // Four lists are filled in step, with one entry per kept item at the same position.
            // Unlike the 303 string, their trailing commas are kept.
            StringBuilder Keys = new StringBuilder();
            StringBuilder Quantities = new StringBuilder();
            StringBuilder Prices = new StringBuilder();
            StringBuilder SpePrices = new StringBuilder();
            for (int i = startIndex; i < endIndex; i++) {
                Map<String, String> item = orderItems.get(i);
                if (AppUtil.isTrue(item.get("赠品")) || AppUtil.toInt(item.get("ListID")) < 0) {
                    continue;
                }
                Keys.append(item.get("商品ID"));
                Keys.append(",");
                Quantities.append(AppUtil.formatAmount(item.get("数量"), StringUtils.QTY_SCALE));
                Quantities.append(",");
                Prices.append(AppUtil.formatAmount(AppUtil.toBigDecimal(item.get("折后金额")).multiply(BigDecimal.ONE.add(AppUtil.toBigDecimal(item.get("税率")).divide(StringUtils.HUNDRED, StringUtils.TAX_SCALE, BigDecimal.ROUND_HALF_UP)))));
                Prices.append(",");
                SpePrices.append(StringUtils.nullToEmpty(item.get("特价")).contains("特价") ? "1" : "0");
                SpePrices.append(",");
            }
            params.add(Keys.toString()); // 商品编号,商品编号,商品编号
            params.add(Quantities.toString()); // 数量,数量,数量
            params.add(Prices.toString()); // 含税成交价,含税成交价,含税成交价,
            params.add(SpePrices.toString()); // 特价,特价,特价,
            params.add(memberCard.get("orderdate")); // 交易日期
            params.add(AppUtil.toInt(memberCard.get("ordertypeid")));
        }

        submitter.queryList(resultCallback, params);
    }

    @Override
    public void run() {
        // 开始批量计算积分
        totalPoints = BigDecimal.ZERO;
        batchIndex = 0;
        // The tax summary covers the whole item list rather than one batch, and every batch sends
        // the same incTaxmoney from it.
        taxInfo = AppUtil.summarizeOrders(orderItems);
        // Sends batch 0 and moves the index to 1; the remaining batches are sent from
        // resultCallback as replies arrive.
        submitBatch(batchIndex * 100, Math.min(batchIndex * 100 + 100, orderItems.size()));
        batchIndex++;
    }

    /**
     * Called for local validation failures, request errors and empty replies.
     */
    public abstract void showError(String msg);

    public abstract void onTotalCalculated(double points);

    public abstract void onServerMessage(String msg);

    /**
     * The list is kept by reference, so changing it during a run changes what later batches read.
     */
    public void setOrderItems(List<Map<String, String>> orderItems) {
        this.orderItems = orderItems;
    }

    public void setMemberCard(Map<String, Object> memberCard) {
        this.memberCard = memberCard;
    }

}
