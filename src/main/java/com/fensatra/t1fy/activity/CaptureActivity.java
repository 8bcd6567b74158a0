/*
 * Runs a camera barcode scanner that opens the camera once a preview surface exists and hands
 * decoded text to onScanResult. onResume builds a new CameraManager and either opens the camera at
 * once or registers as SurfaceHolder callback so surfaceCreated does it; initCamera2 then creates
 * the CaptureActivityHandler, which delivers results to handleDecode. onPause undoes this in
 * order: it stops the handler, the inactivity timer, the light sensor and the beeper, then closes
 * the camera driver. A result is returned to the caller under "result" with RESULT_OK, or, when
 * started with "isgoodsadd", passed to handleGoodsResult; that method and onCaptureCancelled are
 * empty hooks for subclasses.
 */
package com.fensatra.t1fy.activity;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.Toast;

import app.camera.CameraManager;
import app.order3.DialogUtils;
import app.scan.AmbientLightManager;
import app.scan.BeepManager;
import app.scan.CaptureActivityHandler;
import app.scan.FinishListener;
import app.scan.InactivityTimer;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.google.zxing.ResultPoint;
import com.fensatra.resources.R;

import java.io.IOException;

import views.ViewfinderView;

/**
 * 初始化控制器InactivityTimer、BeepManager的功能，
 * 并处理接收到条形码扫描完毕后信息，根据需要在该活动实现功能扩展。
 */
public class CaptureActivity extends BaseActivity implements SurfaceHolder.Callback {
  private static final String TAG = CaptureActivity.class.getSimpleName();

  private CameraManager cameraManager;//相机管理器
  protected CaptureActivityHandler handler;
  private ViewfinderView viewfinderView;//扫码框视图
  protected Button cancelButton;
  /**
   * True between surfaceCreated and surfaceDestroyed. It decides whether onResume opens the camera
   * itself or waits for the callback, and whether onPause removes the callback.
   */
  private boolean hasSurface;//是否有显示层
  /**
   * Read from the "isgoodsadd" extra; it decides whether a scan result finishes the activity.
   */
  private boolean isGoodsAdd;
  private InactivityTimer inactivityTimer;//不活动计时器
  private BeepManager beepManager;//声音触发管理
  private AmbientLightManager ambientLightManager;//光线感应及闪光灯管理

  private void showCameraError() {
    DialogUtils.showConfirmDialog(this, getString(R.string.msg_camera_framework_bug),
            new FinishListener(this), new FinishListener(this));
  }

  /**
   * Marks where the code was found on the decoded bitmap: one line for two points, two lines for
   * four points of a UPC-A or EAN-13 code, and otherwise a dot for each non-null point. Points are
   * in decode coordinates and are multiplied by scaleFactor, so (200, 80) with a factor of 0.5
   * lands at (100, 40).
   */
  private void drawResultPoints(Bitmap barcode, float scaleFactor, Result rawResult) {
    ResultPoint[] points = rawResult.getResultPoints();
    if (points != null && points.length > 0) {
      Canvas canvas = new Canvas(barcode);
      Paint paint = new Paint();
      paint.setColor(getResources().getColor(R.color.result_points));
      if (points.length == 2) {
        paint.setStrokeWidth(4.0f);
        drawLine(canvas, paint, points[0], points[1], scaleFactor);
      } else if (points.length == 4 &&
              (rawResult.getBarcodeFormat() == BarcodeFormat.UPC_A ||
                      rawResult.getBarcodeFormat() == BarcodeFormat.EAN_13)) {
        // Hacky special case -- draw two lines, for the barcode and metadata
        drawLine(canvas, paint, points[0], points[1], scaleFactor);
        drawLine(canvas, paint, points[2], points[3], scaleFactor);
      } else {
        paint.setStrokeWidth(10.0f);
        for (ResultPoint point : points) {
          if (point != null) {
            canvas.drawPoint(scaleFactor * point.getX(), scaleFactor * point.getY(), paint);
          }
        }
      }
    }
  }

  /**
   * Draws nothing if either end point is null.
   */
  private static void drawLine(Canvas canvas, Paint paint, ResultPoint a, ResultPoint b, float scaleFactor) {
    if (a != null && b != null) {
      canvas.drawLine(scaleFactor * a.getX(),
              scaleFactor * a.getY(),
              scaleFactor * b.getX(),
              scaleFactor * b.getY(),
              paint);
    }
  }

  /**
   * Opens the camera on the given surface and starts decoding by creating the handler; a call
   * while the camera is already open returns at once. Both kinds of open failure show the camera
   * error dialog, whose two buttons each get a FinishListener.
   */
  private void initCamera2(SurfaceHolder surfaceHolder) {
    if (surfaceHolder == null) {
      throw new IllegalStateException("No SurfaceHolder provided");
    }
    if (cameraManager.isOpen()) {
      Log.w(TAG, "initCamera() while already open -- late SurfaceView callback?");
      return;
    }
    try {
      cameraManager.openDriver(surfaceHolder);
      // A handler is built only when none exists; onResume clears the field first, so each resume
      // gets a new handler bound to the new CameraManager.
      if (handler == null)
        handler = new CaptureActivityHandler(this, null, null, null, cameraManager);
    } catch (IOException ioe) {
      Log.w(TAG, ioe);
      showCameraError();
    } catch (RuntimeException e) {
      Log.w(TAG, "Unexpected error initializing camera", e);
      showCameraError();
    }
  }

  /**
   * 响应用户取消扫描
   */
  protected void onCaptureCancelled() {
  }

  @Override
  public void onBackPressed() {
    // The cancel hook runs before the activity finishes, here for the back key and below for the
    // cancel button.
    onCaptureCancelled();
    super.onBackPressed();
  }

  @Override
  public void onConfigurationChanged(Configuration config) {
    super.onConfigurationChanged(config);
    // A configuration change tears the camera down and rebuilds it through the same steps as a
    // pause and resume, so a new CameraManager is created after the change.
    onPause();
    onResume();
  }


  /**
   * 初始化视图显示
   *
   * @param savedInstanceState 窗体视图变更状态变量
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    Window window = getWindow();
    // The screen stays on and the navigation bar is hidden while scanning.
    window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);

    hasSurface = false;
    actionVisible = false;
    hasSurface = false;
    inactivityTimer = new InactivityTimer(this);
    beepManager = new BeepManager(this);
    ambientLightManager = new AmbientLightManager(this);

    //设备屏幕内框视图
    viewfinderView = (ViewfinderView) findViewOrThrow(R.id.viewfinder_view);
    cancelButton = (Button) findViewOrThrow(R.id.btn_cancel_scan);
    // Defaults from R.xml.preferences are written only if they were not applied before, and this
    // happens before the orientation preference is read.
    PreferenceManager.setDefaultValues(this, R.xml.preferences, false);


    isGoodsAdd = getIntent().getBooleanExtra("isgoodsadd", false);
    // When "preferences_orientation" is set, the activity is locked to the orientation it has when
    // it is created.
    if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean(
            "preferences_orientation", false)) {
      setRequestedOrientation(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE
              ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }
    cancelButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        onCaptureCancelled();
        finish();
      }
    });
  }

  @Override
  protected void onDestroy() {
    inactivityTimer.shutdown();
    super.onDestroy();
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    switch (keyCode) {
      case KeyEvent.KEYCODE_VOLUME_UP:
        // The volume keys switch the torch on and off; returning true consumes them, so the volume
        // does not change.
        cameraManager.setTorch(true);
        return true;
      case KeyEvent.KEYCODE_VOLUME_DOWN:
        cameraManager.setTorch(false);
        return true;
      default:
        return super.onKeyDown(keyCode, event);
    }
  }

  @Override
  protected void onPause() {
    // The handler is stopped first so that decoding ends before the camera driver is closed under
    // it.
    if (handler != null) {
      handler.quitSynchronously();
      handler = null;
    }
    inactivityTimer.cancel();
    ambientLightManager.stop();
    beepManager.close();
    cameraManager.closeDriver();
    // Without a surface, the callback added in onResume is still registered; removing it stops a
    // later surfaceCreated from opening the camera while the activity is paused.
    if (!hasSurface) {
      SurfaceView surfaceView = (SurfaceView) findViewOrThrow(R.id.preview_view);
      SurfaceHolder surfaceHolder = surfaceView.getHolder();
      surfaceHolder.removeCallback(this);
    }
    super.onPause();
  }

  @Override
  protected void onResume() {
    super.onResume();
    // A new CameraManager is made on every resume and given to the viewfinder, because onPause
    // closed the old driver.
    cameraManager = new CameraManager(getApplication());
    viewfinderView.setCameraManager(cameraManager);

    handler = null;

    beepManager.updatePrefs();
    ambientLightManager.start(cameraManager);

    inactivityTimer.start();

    SurfaceView surfaceView = (SurfaceView) findViewOrThrow(R.id.preview_view);
    SurfaceHolder surfaceHolder = surfaceView.getHolder();
    if (hasSurface) {
      // The activity was paused but not stopped, so the surface still exists. Therefore
      // surfaceCreated() won't be called, so init the camera here.
      initCamera2(surfaceHolder);
    } else {
      // Install the callback and wait for surfaceCreated() to init the camera.
      surfaceHolder.addCallback(this);
    }

  }

  /**
   * A valid barcode has been found, so give an indication of success and show the results.
   *
   * @param rawResult The contents of the barcode.
   * @param barcode   A greyscale bitmap of the camera data which was decoded.
   * @param scaleFactor amount by which thumbnail was scaled
   */
  public void handleDecode(Result rawResult, Bitmap barcode, float scaleFactor) {
    // Any decode counts as activity for the inactivity timer.
    inactivityTimer.onActivity();
    // A null bitmap leaves no image to annotate, so the beep and point drawing are skipped and
    // only the text is delivered.
    boolean fromLiveScan = barcode != null;
    if (fromLiveScan) {
      // beep/vibrate and draw the result points on the image
      beepManager.playBeepSoundAndVibrate();
      drawResultPoints(barcode, scaleFactor, rawResult);
    }
    onScanResult(rawResult.getText());
  }

  /**
   * Null until the first onResume.
   */
  public CameraManager getCameraManager() {
    return cameraManager;
  }

  @Override
  public void surfaceCreated(SurfaceHolder holder) {
    // A null holder is only logged here; if hasSurface is still false, initCamera2 then throws
    // IllegalStateException for it.
    if (holder == null)
      Log.e(TAG, "*** WARNING *** surfaceCreated() gave us a null surface!");
    // The flag keeps a repeated callback from opening the camera a second time.
    if (!hasSurface) {
      hasSurface = true;
      initCamera2(holder);
    }
  }

  @Override
  public void surfaceDestroyed(SurfaceHolder holder) {
    // Only the flag changes; the camera itself is closed in onPause.
    hasSurface = false;
  }

  @Override
  public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

  }

  public void drawViewfinder() {
    viewfinderView.drawViewfinder();
  }

  protected void handleGoodsResult(String result) {
  }

  @Override
  protected void setContentLayout() {
    setContentView(R.layout.capture);
  }

  @Override
  protected void initToolbar() {

  }

  public ViewfinderView getViewfinderView() {
    return viewfinderView;
  }

  public Handler getHandler() {
    return handler;
  }

  /**
   * Asks the handler to restart the preview after delayMS milliseconds; does nothing while no
   * handler exists, such as after onPause.
   */
  public void restartPreviewAfterDelay(long delayMS) {
    if (handler != null) {
      handler.sendEmptyMessageDelayed(R.id.restart_preview, delayMS);
    }
  }

  @Override
  protected void onScanResult(String text) {
    // An empty or null text only shows a toast, and the scanner stays open.
    if (TextUtils.isEmpty(text)) {
      Toast.makeText(this, "Scan failed!", Toast.LENGTH_SHORT).show();
    } else {
      Intent intent = new Intent();
      Bundle b = new Bundle();
      b.putString("result", text);
      intent.putExtras(b);
      // In goods-add mode the text goes to the subclass hook and the activity stays open.
      // Otherwise it returns RESULT_OK with "result".
      if (isGoodsAdd) {
        handleGoodsResult(text);
      } else {
        setResult(RESULT_OK, intent);
        finish();
      }
    }
    // The base class is notified in every case, and on the normal path this comes after finish()
    // has been called.
    super.onScanResult(text);
  }

}
