package app.camera;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.Display;
import android.view.SurfaceHolder;
import android.view.WindowManager;

import com.google.zxing.PlanarYUVLuminanceSource;

import java.io.IOException;
import java.util.List;

import app.camera.device.CameraFacing;
import app.camera.device.OpenCamera;

/**
 * Opens and configures the camera (the back one where there is one), runs its preview on a
 * SurfaceHolder and hands single preview frames to a decoding handler. Frames are turned to the
 * display's orientation before the framing rectangle, given in screen pixels, is cut from them.
 */
public final class CameraManager {
    // Preview sizes outside this pixel range are not chosen.
    private static final int MIN_PREVIEW_PIXELS = 480 * 320;
    private static final int MAX_PREVIEW_PIXELS = 1920 * 1080;
    // With plain auto focus, the camera is focused again this long after each focus ends.
    private static final long AUTO_FOCUS_INTERVAL_MS = 2000L;

    private final Context context;
    private final Point screenResolution = new Point();
    private final int displayDegrees;
    private final CameraPreviewCallback previewCallback;
    private final Handler focusHandler = new Handler(Looper.getMainLooper());
    private OpenCamera camera;
    private Point cameraResolution;
    private Rect framingRect;
    // Degrees a frame is turned clockwise to stand as the display does.
    private int frameRotation;
    private boolean autoFocus;
    private boolean previewing;

    private final Runnable focusTask = new Runnable() {
        @Override
        public void run() {
            if (previewing && camera != null) {
                camera.getCamera().autoFocus(focusCallback);
            }
        }
    };

    private final Camera.AutoFocusCallback focusCallback = new Camera.AutoFocusCallback() {
        @Override
        public void onAutoFocus(boolean success, Camera theCamera) {
            if (previewing) {
                focusHandler.postDelayed(focusTask, AUTO_FOCUS_INTERVAL_MS);
            }
        }
    };

    public CameraManager(Context context) {
        this.context = context;
        Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        display.getSize(screenResolution);
        displayDegrees = display.getRotation() * 90;
        previewCallback = new CameraPreviewCallback(this);
    }

    public synchronized boolean isOpen() {
        return camera != null;
    }

    /**
     * Opens the camera if needed, configures it and shows its preview on the holder's surface.
     *
     * @throws IOException if there is no camera or the surface cannot take the preview
     */
    public synchronized void openDriver(SurfaceHolder holder) throws IOException {
        if (camera == null) {
            camera = open();
            if (camera == null) {
                throw new IOException("No camera could be opened");
            }
        }
        Camera theCamera = camera.getCamera();
        if (camera.getFacing() == CameraFacing.FRONT) {
            frameRotation = (camera.getOrientation() + displayDegrees) % 360;
            theCamera.setDisplayOrientation((360 - frameRotation) % 360);
        } else {
            frameRotation = (camera.getOrientation() - displayDegrees + 360) % 360;
            theCamera.setDisplayOrientation(frameRotation);
        }
        Camera.Parameters parameters = theCamera.getParameters();
        Camera.Size size = findPreviewSize(parameters);
        parameters.setPreviewSize(size.width, size.height);
        List<String> focusModes = parameters.getSupportedFocusModes();
        autoFocus = false;
        if (focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
        } else if (focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
            autoFocus = true;
        }
        if (FrontLightMode.readMode(PreferenceManager.getDefaultSharedPreferences(context)) == FrontLightMode.ON) {
            setFlash(parameters, true);
        }
        theCamera.setParameters(parameters);
        Camera.Size previewSize = theCamera.getParameters().getPreviewSize();
        cameraResolution = new Point(previewSize.width, previewSize.height);
        theCamera.setPreviewDisplay(holder);
    }

    private static OpenCamera open() {
        int count = Camera.getNumberOfCameras();
        if (count == 0) {
            return null;
        }
        Camera.CameraInfo info = new Camera.CameraInfo();
        int index = 0;
        for (int i = 0; i < count; i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                index = i;
                break;
            }
        }
        Camera.getCameraInfo(index, info);
        Camera theCamera = Camera.open(index);
        if (theCamera == null) {
            return null;
        }
        CameraFacing facing = info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT ? CameraFacing.FRONT : CameraFacing.BACK;
        return new OpenCamera(index, theCamera, facing, info.orientation);
    }

    /**
     * The supported size whose shape, as displayed, is nearest the screen's; the larger one on a
     * tie. The camera's current size if none is in range.
     */
    private Camera.Size findPreviewSize(Camera.Parameters parameters) {
        boolean turned = frameRotation % 180 != 0;
        float screenRatio = (float) screenResolution.x / screenResolution.y;
        Camera.Size best = parameters.getPreviewSize();
        float bestDiff = Float.MAX_VALUE;
        List<Camera.Size> sizes = parameters.getSupportedPreviewSizes();
        if (sizes != null) {
            for (Camera.Size size : sizes) {
                int pixels = size.width * size.height;
                if (pixels < MIN_PREVIEW_PIXELS || pixels > MAX_PREVIEW_PIXELS) {
                    continue;
                }
                float ratio = turned ? (float) size.height / size.width : (float) size.width / size.height;
                float diff = Math.abs(ratio - screenRatio);
                if (diff < bestDiff - 0.01f
                        || (Math.abs(diff - bestDiff) <= 0.01f && pixels > best.width * best.height)) {
                    best = size;
                    bestDiff = diff;
                }
            }
        }
        return best;
    }

    public synchronized void closeDriver() {
        stopPreview();
        if (camera != null) {
            camera.getCamera().release();
            camera = null;
        }
    }

    public synchronized void startPreview() {
        if (camera != null && !previewing) {
            camera.getCamera().startPreview();
            previewing = true;
            if (autoFocus) {
                focusHandler.removeCallbacks(focusTask);
                focusTask.run();
            }
        }
    }

    public synchronized void stopPreview() {
        focusHandler.removeCallbacks(focusTask);
        if (camera != null && previewing) {
            camera.getCamera().stopPreview();
            previewCallback.setHandler(null, 0);
            previewing = false;
        }
    }

    public synchronized void setTorch(boolean on) {
        if (camera != null) {
            Camera.Parameters parameters = camera.getCamera().getParameters();
            setFlash(parameters, on);
            camera.getCamera().setParameters(parameters);
        }
    }

    private static void setFlash(Camera.Parameters parameters, boolean on) {
        List<String> modes = parameters.getSupportedFlashModes();
        if (modes != null && modes.contains(Camera.Parameters.FLASH_MODE_TORCH)) {
            parameters.setFlashMode(on ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF);
        }
    }

    /**
     * Sends the next preview frame to the handler as a message with this what, the frame bytes as
     * obj and the preview width and height as arg1 and arg2. One frame per request.
     */
    public synchronized void requestPreviewFrame(Handler handler, int message) {
        if (camera != null && previewing) {
            previewCallback.setHandler(handler, message);
            camera.getCamera().setOneShotPreviewCallback(previewCallback);
        }
    }

    /**
     * The preview size in the camera's own orientation, or null before the camera is opened.
     */
    public synchronized Point getPreviewSize() {
        return cameraResolution;
    }

    /**
     * The area to hold the code in, in screen pixels: three quarters of the screen's width, and as
     * tall as that but at most half the screen's height, centred.
     */
    public synchronized Rect getFramingRect() {
        if (framingRect == null) {
            int width = screenResolution.x * 3 / 4;
            int height = Math.min(width, screenResolution.y / 2);
            int left = (screenResolution.x - width) / 2;
            int top = (screenResolution.y - height) / 2;
            framingRect = new Rect(left, top, left + width, top + height);
        }
        return framingRect;
    }

    /**
     * The framing rectangle's part of a preview frame, as luminance for the decoder.
     */
    public PlanarYUVLuminanceSource buildLuminanceSource(byte[] data, int width, int height) {
        int rotation;
        synchronized (this) {
            rotation = frameRotation;
        }
        if (rotation != 0) {
            data = rotate(data, width, height, rotation);
            if (rotation != 180) {
                int swap = width;
                width = height;
                height = swap;
            }
        }
        Rect frame = getFramingRect();
        Rect rect = new Rect(frame.left * width / screenResolution.x, frame.top * height / screenResolution.y,
                frame.right * width / screenResolution.x, frame.bottom * height / screenResolution.y);
        return new PlanarYUVLuminanceSource(data, width, height, rect.left, rect.top,
                rect.width(), rect.height(), false);
    }

    /**
     * Turns the luminance plane (the first width * height bytes) clockwise by 90, 180 or 270
     * degrees.
     */
    private static byte[] rotate(byte[] data, int width, int height, int degrees) {
        byte[] turned = new byte[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                byte value = data[y * width + x];
                if (degrees == 90) {
                    turned[x * height + height - 1 - y] = value;
                } else if (degrees == 180) {
                    turned[(height - 1 - y) * width + width - 1 - x] = value;
                } else {
                    turned[(width - 1 - x) * height + y] = value;
                }
            }
        }
        return turned;
    }
}
