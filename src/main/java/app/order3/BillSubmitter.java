/*
 * Submits the selected bills in the list one at a time through an OrderSubmitPresenter. Each
 * upload is started from the previous one's finish callback. Callers give the list to setBills and
 * then call confirmSubmit. submitNext scans forward from currentIndex for the next map whose
 * "choice" is true, loads its order Bundle from OrderDatabase and passes it to the uploader. The
 * listener records the result on that same map, updates the counters, moves currentIndex past it
 * and calls submitNext again. When no selected bill is left, the totals go to the ReportCallback
 * and all run state is cleared.
 */
package app.order3;

import android.content.Context;
import android.os.Bundle;

import app.order.OrderDatabase;

import com.fensatra.t1fy.activity.BaseApplication;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public final class BillSubmitter {

    /**
     * Receives the totals once a run ends. submitNext passes false as the first argument, and
     * saveAllDrafts passes true.
     */
    public interface ReportCallback {

        void onSubmitFinished(boolean success, int successCount, int failedCount);

    }

    private final Context context;
    private final ReportCallback reportCallback;
    private final OrderSubmitPresenter uploader;
    private final OrderDatabase orderHelper;

    /**
     * Starts as an immutable empty list, so a submitNext call before setBills reports zero counts
     * straight away.
     */
    private List<? extends Map<String, String>> bills = Collections.emptyList();
    /**
     * Index of the bill being uploaded. The listener uses it to find which map a result belongs
     * to, so it must not change while an upload is pending.
     */
    private int currentIndex;
    private int successCount;
    private int failedCount;
    /**
     * Stays 0 unless it is set. Any nonzero value marks every loaded order for submit, whatever
     * its type, and it goes back to 0 when a run ends.
     */
    private int submitMode;

    public BillSubmitter(Context context, ReportCallback reportCallback) {
        this.context = context;
        this.reportCallback = reportCallback;

        uploader = new OrderSubmitPresenter(this.context);
        orderHelper = new OrderDatabase(this.context, BaseApplication.getFile());
        uploader.setEditMode(true);
        uploader.setListener(new OrderSubmitPresenter.OrderListener() {
            @Override
            public void onSubmitFinished(boolean success, String message, int orderId, String orderNumber,
                                         boolean isEditing, String extraData) {
                // This relies on submitNext having set currentIndex to the bill it just handed to
                // the uploader.
                Map<String, String> bill = bills.get(currentIndex);
                String billNumber = bill.get("单据编号");
                if (success) {
                    successCount = successCount + 1;
                    bill.put("success", "1");
                    // Stores an empty string when no platform number came back. "choice" is then
                    // overwritten with "0" on this map.
                    bill.put("平台编号", orderNumber != null ? orderNumber : "");
                    bill.put("choice", "0");
                    orderHelper.reportOrderResult(Integer.toString(orderId),
                            bill.get("单据ID"), false, orderNumber, extraData);
                    DialogUtils.showToast(context, String.format("单据:%s%s\n", billNumber, message));
                } else {
                    failedCount = failedCount + 1;
                    // A positive orderId selects the posting-failure message and sends a status
                    // update for that order. Otherwise the upload-failure message is shown and
                    // nothing is sent.
                    if (orderId > 0) {
                        DialogUtils.showToast(context, String.format("%s:因%s过账失败\n", billNumber, message));
                        uploader.sendStatusUpdate(orderId);
                    } else {
                        DialogUtils.showToast(context, String.format("%s上传失败:%s\n", billNumber, message));
                    }
                }

                // Moving past the handled bill before scanning matters on failure, where "choice"
                // stays as it was and the scan would otherwise return the same bill every time.
                currentIndex = 1 + currentIndex;
                submitNext();
            }

            @Override
            public void onItemsChanged(int type, List<Map<String, String>> list,
                                       List<Map<String, String>> map) {
            }
        });
    }

    public int getFailedCount() {
        return failedCount;
    }

    public OrderDatabase getOrderHelper() {
        return orderHelper;
    }

    public void setSuccessCount(int count) {
        successCount = count;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setFailedCount(int count) {
        failedCount = count;
    }

    public int getSuccessCount() {
        return successCount;
    }

    public void setSubmitMode(int mode) {
        submitMode = mode;
    }

    public List<Map<String, String>> getBills() {
        return (List<Map<String, String>>) bills;
    }

    /**
     * Finds the first selected bill at or after currentIndex. For example, with choices [1,0,1]
     * and currentIndex 1, index 1 is skipped and index 2 is chosen. With currentIndex 3 on a
     * three-bill list, or with an empty list (lastIndex -1), nothing is chosen and the run ends.
     */
    public void submitNext() {
        Bundle orderData = null;
        int i = currentIndex;
        int lastIndex = bills.size() - 1;
        int selectedIndex;
        // 从当前位置起找下一张已勾选的单据，没有则为-1
        if (i <= lastIndex) {
            while (true) {
                if (AppUtil.isTrue(bills.get(i).get("choice"))) {
                    selectedIndex = i;
                    break;
                }
                if (!(i != lastIndex)) {
                    selectedIndex = -1;
                    break;
                }
                i++;
            }
        } else {
            selectedIndex = -1;
        }

        if (selectedIndex >= 0) {
            orderData = orderHelper.loadOrder(bills.get(selectedIndex).get("单据ID"));
            // The type defaults to 1 when the Bundle has no "ordertypeid".
            int orderTypeId = orderData.getInt("ordertypeid", 1);
            currentIndex = selectedIndex;
            // The "submit" flag is written only when "list1" holds a ParcelableList. It is true
            // for platform order types, or for any nonzero submitMode.
            if (orderData.getParcelable("list1") instanceof ParcelableList) {
                orderData.putBoolean("submit", StringUtils.isPlatformOrderType(orderTypeId) || submitMode != 0);
            }
        }

        // Reached when no selected bill was found. The totals are reported before the counters,
        // index and mode are cleared, so the next run starts fresh.
        if (orderData == null) {
            reportCallback.onSubmitFinished(false, successCount, failedCount);
            successCount = 0;
            failedCount = 0;
            currentIndex = 0;
            submitMode = 0;
        } else {
            uploader.loadOrder(orderData);
        }
    }

    /**
     * Collects the selected bills first, then writes each one through reportOrderResult with the
     * draft flag set and empty ids. Nothing is uploaded and currentIndex is left untouched. The
     * callback gets the number saved and zero failures.
     */
    public void saveAllDrafts() {
        List<Map<String, String>> selectedBills = new ArrayList<>();
        for (Map<String, String> bill : bills) {
            if (AppUtil.isTrue(bill.get("choice"))) {
                selectedBills.add(bill);
            }
        }

        int savedCount = 0;
        for (Map<String, String> bill : selectedBills) {
            orderHelper.reportOrderResult("", bill.get("单据ID"), true, "", "");
            savedCount++;
        }

        reportCallback.onSubmitFinished(true, savedCount, 0);
    }

    public void confirmSubmit() {

        // Zeroes the counters and index, switches the uploader to mode 3 and starts the scan from
        // the first bill.
        final Runnable reset = new Runnable() {
            @Override
            public void run() {
                currentIndex = 0;
                successCount = 0;
                failedCount = 0;
                uploader.setMode(3);
                submitNext();
            }
        };
        // The type is read from the first bill only, so bills must not be empty. A type name
        // missing from the map counts as 0.
        Integer typeId = StringUtils.getOrderTypeMap().get(bills.get(0).get("单据类型"));
        int billTypeId = typeId != null ? typeId : 0;
        if (!StringUtils.isPlatformOrderType(billTypeId) && billTypeId != 950) {
            DialogUtils.showSingleChoiceDialog(context, "提交类型",
                    new String[]{"草稿", "过账单"}, true, new DialogUtils.ChoiceCallback() {
                @Override
                public final void onChoice(String choiceValue, int choiceIndex) {
                    // A negative index leaves all state unchanged and starts nothing. Otherwise
                    // the chosen position, 0 or 1, becomes submitMode before the run starts.
                    if (choiceIndex >= 0) {
                        setSubmitMode(choiceIndex);
                        reset.run();
                    }
                }
            });
        } else {
            reset.run();
        }
    }

    public Context getContext() {
        return context;
    }

    public OrderSubmitPresenter getUploader() {
        return uploader;
    }

    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public void setBills(List<? extends Map<String, String>> list) {
        bills = list;
    }


}
