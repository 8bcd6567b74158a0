/*
 * Checks the partner screens in one test whose steps share state. It reads the first partner from
 * the list, follows into its detail and its balances, edits the contact and checks that the detail
 * reloads it. It then adds a partner and checks that the list grows by one. New names and contacts
 * get a suffix from System.nanoTime, so the saved value differs from what was shown before.
 */
package com.fensatra.t1fy.activity;

import static com.fensatra.t1fy.activity.AppDriver.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.fensatra.resources.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J12: partners (kh tile): the list, a partner's detail and balances, editing it and adding a new one. */
@RunWith(RobolectricTestRunner.class)
public class CustomerJobTest {
    @Before
    public void login() {
        signIn();
    }

    @Test
    public void aPartnerShowsItsBalancesAndIsEditedAndANewOneAdded() {
        Customer_Manage list = start(Customer_Manage.class, new Intent().putExtra("title", "往来单位列表"));
        settle(1000);
        // The count is kept so the added partner can be found afterwards at index partners, the
        // first index past the old rows.
        int partners = rows(list);
        // Relies on the server data holding at least five partners before the test.
        assertTrue(partners >= 5);
        assertEquals("华联超市", rowText(list, 0, R.id.comp));
        assertEquals("电话:0571-86000001", rowText(list, 0, R.id.phone));

        openRow(list, 0);
        CustomerDetail detail = follow(list, CustomerDetail.class);
        settle(800);
        assertEquals("名称:华联超市", text(detail, R.id.custname));
        assertEquals("地址:杭州市西湖区文三路1号", text(detail, R.id.address));
        detail.findViewById(R.id.sales_receivables).performClick();
        Salesreceive balances = follow(detail, Salesreceive.class);
        settle(800);
        assertEquals("1200.00元", text(balances, R.id.beginreceive));
        // The detail's receivable figure must match the balance screen's with 元 removed; for
        // example, "230.00元" must appear on the detail as "应收余额:230.00".
        assertEquals(text(detail, R.id.gainbalance), "应收余额:" + text(balances, R.id.receivebalance).replace("元", ""));

        // The action menu's edit: the permission (83), the form, its save (73), the detail reloaded (87).
        detail.actionButton.performClick();
        popup().findViewById(R.id.edit).performClick();
        settle(800);
        AddnewCustomer edit = follow(detail, AddnewCustomer.class);
        // The edit form opens prefilled: its contact equals the detail's text after the 联系人:
        // label.
        assertEquals(text(detail, R.id.contact), "联系人:" + text(edit, R.id.contact));
        String contact = "陈" + System.nanoTime() % 1000;
        ((EditText) edit.findViewById(R.id.contact)).setText(contact);
        edit.actionButton.performClick();
        settle(1000);
        assertEquals("编辑成功", latestToast());
        // returnTo brings the detail back after the edit screen, and the reloaded contact is
        // checked there.
        returnTo(detail, edit);
        assertEquals("联系人:" + contact, text(detail, R.id.contact));

        // The list's "new" action: the form, a class from the class tree, the save, the list reloaded.
        list.actionButton.performClick();
        settle(800);
        AddnewCustomer add = follow(list, AddnewCustomer.class);
        String name = "西城便利店" + System.nanoTime() % 1000;
        ((EditText) add.findViewById(R.id.custname)).setText(name);
        // The field labelled 手机 is the one saved as the mobile; 两者都是 is the type the pickers know.
        EditText mobile = add.findViewById(R.id.telphone);
        // The label is the first child of the field's parent; checking it ties the id telphone to
        // the 手机 caption.
        assertEquals("手机", ((TextView) ((ViewGroup) mobile.getParent()).getChildAt(0)).getText().toString());
        mobile.setText("13711112222");
        ((Spinner) add.findViewById(R.id.type)).setSelection(2);
        add.findViewById(R.id.category).performClick();
        CustTypeChoose classes = follow(add, CustTypeChoose.class);
        settle(800);
        ListView tree = classes.findViewById(R.id.listView);
        // Checks the second entry of the class tree (adapter index 1) through its ratio view; the
        // form must then show that class's name.
        tree.getAdapter().getView(1, null, tree).findViewById(R.id.ratio).performClick();
        classes.actionButton.performClick();
        returnTo(add, classes);
        assertEquals("批发客户", text(add, R.id.category));
        add.actionButton.performClick();
        settle(1000);
        assertEquals("添加成功", latestToast());
        returnTo(list, add);
        assertEquals(partners + 1, rows(list));
        // The new partner is expected last, at the index equal to the earlier row count.
        assertEquals(name, rowText(list, partners, R.id.comp));
        assertEquals("手机:13711112222", rowText(list, partners, R.id.tel));
        assertEquals("类型:两者都是", rowText(list, partners, R.id.type));
    }
}
