package com.fensatra.t1fy.activity;

import static com.fensatra.t1fy.activity.AppDriver.*;
import static com.fensatra.t1fy.activity.BusinessDocsJobTest.*;
import static org.junit.Assert.assertEquals;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;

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

    @Test
    public void aDraftSaleIsInspectedAndListedAsPassed() throws Exception {
        SavedBill.save(1, false);
        BaseFragmentActivity search = openFromHome("业务单据", "销售验货单");
        search.findViewById(R.id.search).performClick();
        run(1500);
        View row = row(search.findViewById(R.id.containlist), 0);
        String billNo = text(row, R.id.no);
        assertEquals("未验货", text(row, R.id.orderstat));
        row.findViewById(R.id.imageView).performClick();
        settle(1000);
        Activity_Verification verification = follow(search, Activity_Verification.class);
        run(1000);
        assertEquals("商品总数:3.00", text(verification.getWindow().getDecorView(), R.id.totalnum));
        RecyclerView goods = verification.findViewById(R.id.listView);
        EditText quantity = goods.getChildAt(0).findViewById(R.id.number_value);
        quantity.requestFocus();
        quantity.setText("3");
        quantity.clearFocus();
        assertEquals("验货总数:3.00", text(verification.getWindow().getDecorView(), R.id.yanhuonum));
        verification.findViewById(R.id.action_view).performClick();
        choose(latestAlert(), 0); // 验货通过
        settle(1500);
        assertEquals("提交成功", latestToast());
        BaseFragmentActivity inspected = follow(verification, BaseFragmentActivity.class);
        run(1500);
        View done = row(inspected.findViewById(R.id.containlist), 0);
        assertEquals(billNo, text(done, R.id.no));
        assertEquals("验货通过", text(done, R.id.orderstat));
    }
}
