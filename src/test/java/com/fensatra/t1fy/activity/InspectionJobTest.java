/*
 * Drives the sales inspection screen under Robolectric: a draft sale is saved, found as the first
 * row of the inspection search, opened on Activity_Verification and given quantities, then saved
 * either as passed or as passed and posted. inspectNewestDraft is the setup both tests share. It
 * returns the activity, so it hands back the listed bill number through a one-element array. Each
 * test needs signIn to have run first, and it takes row 0 of the search as the draft it has just
 * saved.
 */
package com.fensatra.t1fy.activity;

import static com.fensatra.t1fy.activity.AppDriver.*;
import static com.fensatra.t1fy.activity.BusinessDocsJobTest.*;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import com.fensatra.resources.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J8: "销售验货单" → the draft sales bills [102] → inspect one's lines [58] → save the inspection (Bill2.api). */
@RunWith(RobolectricTestRunner.class)
public class InspectionJobTest {
    @Before
    public void signedIn() {
        signIn();
    }

    /** Opens the inspection of the newest draft sale from the 销售验货单 list and enters its goods' quantity, 3. */
    static Activity_Verification inspectNewestDraft(String[] billNo) throws Exception {
        BaseFragmentActivity search = openFromHome("业务单据", "销售验货单");
        search.findViewById(R.id.search).performClick();
        run(1500);
        View row = row(search.findViewById(R.id.containlist), 0);
        // billNo works as an out-parameter: its first slot gets this row's number, so the caller
        // can later find the same bill in other lists.
        billNo[0] = text(row, R.id.no);
        assertEquals("未验货", text(row, R.id.orderstat));
        row.findViewById(R.id.imageView).performClick();
        settle(1000);
        Activity_Verification verification = follow(search, Activity_Verification.class);
        run(1000);
        // The draft holds 3 goods in all; typing 3 on its first line brings the inspected total to
        // 3.00, which matches.
        assertEquals("商品总数:3.00", text(verification.getWindow().getDecorView(), R.id.totalnum));
        RecyclerView goods = verification.findViewById(R.id.listView);
        EditText quantity = goods.getChildAt(0).findViewById(R.id.number_value);
        // Focus is taken before setText and dropped after it, so anything tied to leaving the
        // field runs before the inspected total is checked.
        quantity.requestFocus();
        quantity.setText("3");
        quantity.clearFocus();
        assertEquals("验货总数:3.00", text(verification.getWindow().getDecorView(), R.id.yanhuonum));
        return verification;
    }

    @Test
    public void aDraftSaleIsInspectedAndListedAsPassed() throws Exception {
        SavedBill.save(1, false);
        String[] billNo = new String[1];
        Activity_Verification verification = inspectNewestDraft(billNo);
        verification.onScanResult("6901234500011"); // a bottle of the bill's 矿泉水 [80]
        settle(1500);
        // One scanned bottle adds a unit to the 3 typed by hand: 3 + 1 = 4.
        assertEquals("验货总数:4.00", text(verification.getWindow().getDecorView(), R.id.yanhuonum));
        verification.findViewById(R.id.action_view).performClick();
        choose(latestAlert(), 0); // 验货通过
        settle(1500);
        assertEquals("提交成功", latestToast());
        BaseFragmentActivity inspected = follow(verification, BaseFragmentActivity.class);
        run(1500);
        View done = row(inspected.findViewById(R.id.containlist), 0);
        assertEquals(billNo[0], text(done, R.id.no));
        assertEquals("验货通过", text(done, R.id.orderstat));

        // The search's 验货通过 filter (state 1) finds it.
        BaseFragmentActivity search = openFromHome("业务单据", "销售验货单");
        Spinner state = search.findViewById(R.id.spinner);
        // Position 2 is checked against its label straight away, so a reordered spinner fails here
        // rather than at the row check below.
        state.setSelection(2);
        assertEquals("验货通过", state.getSelectedItem());
        search.findViewById(R.id.search).performClick();
        run(1500);
        assertEquals(billNo[0], text(row(search.findViewById(R.id.containlist), 0), R.id.no));
    }

    /** "验货通过并过账" saves the inspection, then posts the draft through the bill submitter. */
    @Test
    public void passingAndPostingPostsTheDraft() throws Exception {
        int billId = SavedBill.save(1, false);
        Activity_Verification verification = inspectNewestDraft(new String[1]);
        verification.findViewById(R.id.action_view).performClick();
        // Index 2 of the same dialog passes and posts, as the toast asserted below confirms.
        choose(latestAlert(), 2);
        settle(3000);
        assertEquals("提交成功,开始执行单据过账", latestToast());
        // Only the class of the next started activity is compared, not its extras.
        assertEquals(BaseFragmentActivity.class.getName(), shadowOf(verification).getNextStartedActivity().getComponent().getClassName());
        // The bill is read back from the server by its id, which proves the draft itself became
        // 已过账 and not just that a toast appeared.
        assertEquals("已过账", SavedBill.read(57, 1, 0, billId, 1).get("单据状态"));
    }
}
