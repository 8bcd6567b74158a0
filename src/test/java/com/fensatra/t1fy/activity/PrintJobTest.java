package com.fensatra.t1fy.activity;

import static com.fensatra.t1fy.activity.AppDriver.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.fensatra.resources.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.util.HashSet;
import java.util.List;

import app.order3.BluetoothPrinter;
import app.order3.PermissionManager;
import app.order3.PrefsUtil;
import views.XListView;

/** J20: the print settings (cloud server and Bluetooth printer) and a bill printed with them. */
@RunWith(RobolectricTestRunner.class)
public class PrintJobTest {
    private ServiceController<MyService> service;

    @Before
    public void login() {
        signIn();
        PermissionManager.clearCache();
        // MyService, which MainActivity starts, runs the printer thread.
        if (BluetoothPrinter.getInstance().getState() == Thread.State.NEW) service = Robolectric.buildService(MyService.class).create();
    }

    @After
    public void logout() {
        if (service != null) service.destroy();
    }

    /** A posted sale printed from its detail, as the print mode set last allows: the toast it ends with. */
    static String printPostedSale(long wait) {
        OrderDetailJobTest.saveSale(true);
        OrderDetailJobTest.openDetail("已过账").findViewById(R.id.button).performClick();
        settle(wait);
        return latestToast();
    }

    /** As Settings' "default_print_set" row opens it. */
    static ActivityController<BluetoothMain> printSettings() {
        ActivityController<BluetoothMain> settings = Robolectric.buildActivity(BluetoothMain.class,
                new Intent(RuntimeEnvironment.getApplication(), BluetoothMain.class).putExtra("default_print_set", true)).setup();
        settle(300);
        return settings;
    }

    @Test
    public void aCloudPrintServerIsTestedAndPrintsAPostedBill() {
        ActivityController<BluetoothMain> screen = printSettings();
        BluetoothMain settings = screen.get();
        ((RadioButton) settings.findViewById(R.id.second)).setChecked(true);
        ((RadioGroup) settings.findViewById(R.id.tabsLayout)).check(1); // 销售单: its styles, request 114
        settle(1500);
        RadioGroup styles = settings.findViewById(R.id.radiosLayout);
        assertEquals(2, styles.getChildCount());
        assertEquals("销售单(标准)", ((TextView) styles.getChildAt(0)).getText().toString());
        ((TextView) settings.findViewById(R.id.address)).setText("127.0.0.1");
        ((TextView) settings.findViewById(R.id.portnum)).setText(SERVER.substring(SERVER.indexOf(':') + 1));
        settings.findViewById(R.id.saveadd).performClick(); // the test print, PrnApp.api billid 0
        settle(1500);
        assertEquals("默认打印机已设置为远程打印", latestToast());
        screen.pause().stop().destroy(); // keeps the cloud tab as the print mode

        assertEquals("打印任务已提交成功", printPostedSale(2000));
    }

    /** A tested cloud server joins the saved addresses without dropping the ones saved before. */
    @Test
    public void aTestedCloudServerKeepsTheSavedAddresses() {
        PrefsUtil.putValue(RuntimeEnvironment.getApplication(), "removePrintList", new String[]{"10.0.0.9:9100"});
        BluetoothMain settings = printSettings().get();
        ((RadioButton) settings.findViewById(R.id.second)).setChecked(true);
        ((TextView) settings.findViewById(R.id.address)).setText("127.0.0.1");
        ((TextView) settings.findViewById(R.id.portnum)).setText(SERVER.substring(SERVER.indexOf(':') + 1));
        settings.findViewById(R.id.saveadd).performClick();
        settle(1500);
        assertEquals("默认打印机已设置为远程打印", latestToast());
        assertTrue(PrefsUtil.getStringSet(PrefsUtil.getUserPrefs(settings), "removePrintList").contains("10.0.0.9:9100"));
    }

    @Test
    public void aCustomLineTypedIntoThePrintLayoutShowsInIt() {
        BluetoothMain settings = printSettings().get();
        settings.findViewById(R.id.action_view).performClick();
        RecyclerView lines = follow(settings, BlueToothPrinterSet.class).findViewById(R.id.recyclerView);
        int custom = lines.getAdapter().getItemCount() - 1; // the 自定义 section's row comes last
        lines.scrollToPosition(custom);
        settle(300);
        lines.findViewHolderForAdapterPosition(custom).itemView.findViewById(R.id.addcolumn).performClick();
        answer(latestAlert(), "谢谢惠顾");
        lines.scrollBy(0, 1000); // the user scrolls down to it
        settle(300);
        RecyclerView.ViewHolder added = lines.findViewHolderForAdapterPosition(custom + 1);
        assertNotNull(added);
        assertTrue(text(added.itemView, R.id.text_view).startsWith("谢谢惠顾"));
    }

    @Test
    public void aPairedBluetoothPrinterBecomesTheDefaultAndPrintsAsFarAsItsHiddenCommandsAllow() {
        // The printer singleton keeps the adapter of the first test that touched it.
        BluetoothAdapter adapter = ReflectionHelpers.getField(BluetoothPrinter.getInstance(), "bluetoothAdapter");
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice printer = adapter.getRemoteDevice("00:11:22:33:44:55");
        shadowOf(printer).setName("BT-Printer");
        shadowOf(printer).setBondState(BluetoothDevice.BOND_BONDED);
        shadowOf(adapter).setBondedDevices(new HashSet<>(List.of(printer)));
        ActivityController<BluetoothMain> screen = printSettings();
        BluetoothMain settings = screen.get();
        // Its action opens the print layout of sales bills, saved here with the default columns.
        settings.findViewById(R.id.action_view).performClick();
        Activity layout = follow(settings, BlueToothPrinterSet.class);
        layout.findViewById(R.id.confirm).performClick();
        assertEquals("保存单据打印设置成功", latestToast());
        assertTrue(PrefsUtil.getString(PrefsUtil.getUserPrefs(layout), "printJson1false", "").contains("商品名称"));
        // The title's popup switches to another bill type's layout.
        layout.findViewById(R.id.title).performClick();
        ViewGroup types = (ViewGroup) ((ViewGroup) popup()).getChildAt(0);
        types.getChildAt(6).performClick();
        assertEquals("进货单打印设置", text(layout, R.id.title));
        XListView devices = settings.findViewById(R.id.containlist);
        devices.performItemClick(null, OrderAddJobTest.row(devices, printer), 0);
        settle(300);
        assertEquals("默认打印机已设置为BT-Printer", latestToast());
        assertEquals(6, shadowOf(settings).getResultCode());
        screen.pause().stop().destroy(); // keeps the Bluetooth tab as the print mode

        // A bill printed on it: the printer's port UUID is one of its hidden strings, so the
        // connection cannot open.
        assertEquals("打开设备端口失败", printPostedSale(3000));
    }
}
