/*
 * Exercises the member-card screens against the signed-in test data. The first test searches cards
 * by partner, opens a card's detail, and shows that one card stays locked until its password is
 * typed. The second test picks a card for a bill and gets the chosen card back as a result. The
 * first test runs MemberShipSearch, Customer_Manage, MemberShipResult and then MemberShipDetail,
 * and returnTo feeds each picker's choice back to its caller. The second starts MemberShipCheck
 * with an order type and today's date, as a bill would.
 */
package com.fensatra.t1fy.activity;

import static com.fensatra.t1fy.activity.AppDriver.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.widget.EditText;
import android.widget.TextView;

import app.order3.ParcelableMap;
import app.order3.StringUtils;

import com.fensatra.resources.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Date;

/** J16: member cards (vip tile): the search, the card list (304), a card's detail behind its password; the card picker (300). */
@RunWith(RobolectricTestRunner.class)
public class MembershipJobTest {
    @Before
    public void login() {
        signIn();
    }

    @Test
    public void cardsAreListedByPartnerAndOpenBehindTheirPassword() {
        MemberShipSearch search = start(MemberShipSearch.class, new Intent());
        search.findViewById(R.id.contactlayout).performClick();
        Customer_Manage customers = follow(search, Customer_Manage.class);
        settle(800);
        openRow(customers, 0);
        // The partner picked on the customer list is handed back to the search, which then shows
        // it in its business field.
        returnTo(search, customers);
        assertEquals("华联超市", text(search, R.id.business));
        search.findViewById(R.id.search).performClick();
        MemberShipResult cards = follow(search, MemberShipResult.class);
        settle(800);
        // With the search filtered to 华联超市, exactly one card is found.
        assertEquals(1, rows(cards));
        assertEquals("卡号:VIP0001", rowText(cards, 0, R.id.product_name));
        assertEquals("名称:普通卡", rowText(cards, 0, R.id.ordertype));
        assertEquals("状态:使用", rowText(cards, 0, R.id.price));
        openRow(cards, 0);
        MemberShipDetail detail = follow(cards, MemberShipDetail.class);
        settle(500);
        assertEquals("会员卡卡号:VIP0001", text(detail, R.id.cardno));
        assertEquals("储值余额:500.00", text(detail, R.id.cardmoney));

        // All cards; the gold card asks for its password until the right one is typed.
        search.findViewById(R.id.reset).performClick();
        // Reset clears the partner filter, so this search lists both cards.
        search.findViewById(R.id.search).performClick();
        cards = follow(search, MemberShipResult.class);
        settle(800);
        assertEquals(2, rows(cards));
        openRow(cards, 1);
        // A wrong password keeps the card shut and raises a toast; the prompt is then answered
        // again with the right password, after which the detail opens.
        answer(latestAlert(), "1111");
        assertEquals("密码错误", latestToast());
        answer(latestAlert(), "8888");
        detail = follow(cards, MemberShipDetail.class);
        settle(500);
        assertEquals("持卡人:钱七", text(detail, R.id.cardhost));
    }

    @Test
    public void theCardPickerReturnsAValidCardToTheBill() {
        String today = StringUtils.DATE_FORMAT.format(new Date());
        // The date is today's, in the app's DATE_FORMAT, and the order type is 1.
        MemberShipCheck check = start(MemberShipCheck.class, new Intent().putExtra("ordertypeid", 1).putExtra("orderdate", today));
        check.findViewById(R.id.confirm).performClick();
        // Confirming with every field empty is refused; filling in one field, here the card
        // number, is enough to search.
        assertEquals("必须输入卡号，持卡人，手机号中的其中一项", latestToast());
        ((EditText) check.findViewById(R.id.cardno)).setText("VIP0002");
        check.findViewById(R.id.confirm).performClick();
        MemberShipResult cards = follow(check, MemberShipResult.class);
        settle(800);
        assertEquals("状态:使用", rowText(cards, 0, R.id.total_money));
        // "查看详情" of the row: the password, then the card's dialog.
        cards.contentList.getAdapter().getView(cards.contentList.getHeaderViewsCount(), null, cards.contentList)
                .findViewById(R.id.spec).performClick();
        settle(500);
        answer(latestAlert(), "8888");
        // The card's info dialog is found by its fragment tag only after the password is accepted.
        DialogFragment info = (DialogFragment) cards.getSupportFragmentManager().findFragmentByTag("vipcardinfo");
        assertNotNull(info);
        assertEquals("卡号:VIP0002", ((TextView) info.getView().findViewById(R.id.cardno)).getText().toString());
        info.dismiss();

        // The first data row is rebuilt from the adapter at the header count, so the index stays
        // right when the list has header rows.
        cards.contentList.getAdapter().getView(cards.contentList.getHeaderViewsCount(), null, cards.contentList)
                .findViewById(R.id.checkBox).performClick();
        cards.actionButton.performClick();
        settle(500);
        returnTo(check, cards);
        // The picker answers with result code 300 and puts the card under membercard as a
        // ParcelableMap, whose 卡号 must be the card that was ticked.
        assertEquals(300, shadowOf(check).getResultCode());
        ParcelableMap card = shadowOf(check).getResultIntent().getParcelableExtra("membercard");
        assertEquals("VIP0002", card.getMap().get("卡号"));
    }
}
