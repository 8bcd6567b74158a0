/*
 * Drives the two camera scanners with synthetic preview frames. The @Before method registers a
 * back-facing camera 0 in ShadowCamera, so the scanner has a camera to open. surface fires
 * surfaceCreated the way the window would, and show draws an EAN-13 code into a white NV21 frame
 * and hands it to the camera's preview callback. The order is surface first, then one or more show
 * calls. The plain scanner finishes with the code, while the goods scanner looks up each code and
 * returns the goods it found when cancelled.
 */
package com.fensatra.t1fy.activity;

import static com.fensatra.t1fy.activity.AppDriver.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Point;
import android.hardware.Camera;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.fensatra.resources.R;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;

import app.camera.device.OpenCamera;
import app.order3.ParcelableList;

/** J21: the camera scanner decodes a code held in its preview, and the goods scanner looks each code up (80). */
@RunWith(RobolectricTestRunner.class)
public class ScanJobTest {
    @Before
    public void backCamera() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, info);
        signIn();
    }

    /** The preview surface comes up, as the window would bring it. */
    static void surface(CaptureActivity scan) {
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((SurfaceView) scan.findViewById(R.id.preview_view)).getFakeSurfaceHolder();
        // Iterates over a copy of the callbacks, so a callback that adds or removes callbacks does
        // not break the loop.
        for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) callback.surfaceCreated(holder);
        settle(100);
    }

    /** Shows the camera one preview frame (NV21, white) holding the EAN-13 code in its middle. */
    static void show(CaptureActivity scan, String code) throws Exception {
        Point size = scan.getCameraManager().getPreviewSize();
        // The code is asked for at half the preview width and a quarter of its height. The writer
        // may return a different size, so the centering uses the matrix's actual width and height.
        BitMatrix bars = new MultiFormatWriter().encode(code, BarcodeFormat.EAN_13, size.x / 2, size.y / 4);
        // An NV21 frame is a full-size luminance plane plus half as many chroma bytes. A 640×480
        // preview gives 640 × 480 × 3 / 2 = 460800 bytes.
        byte[] frame = new byte[size.x * size.y * 3 / 2];
        Arrays.fill(frame, (byte) 255);
        int left = (size.x - bars.getWidth()) / 2, top = (size.y - bars.getHeight()) / 2;
        for (int y = 0; y < bars.getHeight(); y++)
            for (int x = 0; x < bars.getWidth(); x++) if (bars.get(x, y)) frame[(top + y) * size.x + left + x] = 0;
        // The camera manager's open camera is read by reflection so the frame can go straight to
        // its preview callback.
        OpenCamera camera = ReflectionHelpers.getField(scan.getCameraManager(), "camera");
        shadowOf(camera.getCamera()).invokePreviewCallback(frame);
        settle(800);
    }

    @Test
    public void aCodeInThePreviewIsHandedBack() throws Exception {
        CaptureActivity scan = Robolectric.buildActivity(CaptureActivity.class, new Intent()).setup().get();
        surface(scan);
        show(scan, "6901234500011");
        // A decoded code ends the scanner with RESULT_OK and the code in the "result" extra.
        assertTrue(scan.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(scan).getResultCode());
        assertEquals("6901234500011", shadowOf(scan).getResultIntent().getStringExtra("result"));
    }

    @Test
    public void continuousGoodsScanLooksUpEachCodeAndHandsBackTheGoods() throws Exception {
        // as OrderGoodsFragment's multiple-scan button starts it for a sale (type 1) to 华联超市 from 总仓
        Intent intent = new Intent().putExtra("ordertypeid", 1).putExtra("partnerid", 1).putExtra("storeid", 1)
                .putExtra("outorin", 1).putExtra("issingle", false).putExtra("isgoodsadd", true);
        GoodsCaptureActivity scan = Robolectric.buildActivity(GoodsCaptureActivity.class, intent).setup().get();
        surface(scan);
        show(scan, "6901234500028");
        // Without this wait, the second frame would arrive before the preview restarts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2)); // the preview restarts 2 s after a code
        show(scan, "6901234500035");
        scan.findViewById(R.id.btn_cancel_scan).performClick();
        assertEquals(9, shadowOf(scan).getResultCode());
        ParcelableList<Map<String, String>> goods = shadowOf(scan).getResultIntent().getParcelableExtra("selectgoods");
        assertEquals(2, goods.getItems().size());
        // The items follow scan order. Each code is looked up to a goods with its own unit, here 箱
        // for the first and 瓶 for the second.
        assertEquals("矿泉水 箱", goods.getItems().get(0).get("名称") + " " + goods.getItems().get(0).get("单位名称"));
        assertEquals("可乐 瓶", goods.getItems().get(1).get("名称") + " " + goods.getItems().get(1).get("单位名称"));
    }
}
