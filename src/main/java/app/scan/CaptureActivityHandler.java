package app.scan;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;

import com.fensatra.resources.R;
import com.fensatra.t1fy.activity.CaptureActivity;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.util.Collection;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Map;

import app.camera.CameraManager;

/**
 * Runs the scan on the activity's thread: starts the preview, asks the camera for one frame at a
 * time for a decoding thread, and hands a found code to the activity. After a code is found no
 * frame is asked for until restart_preview arrives.
 */
public final class CaptureActivityHandler extends Handler {
    private static final String BARCODE_BITMAP = "barcode_bitmap";
    private static final String BARCODE_SCALED_FACTOR = "barcode_scaled_factor";

    private enum State {
        PREVIEW, SUCCESS, DONE
    }

    private final CaptureActivity activity;
    private final CameraManager cameraManager;
    private final HandlerThread decodeThread;
    private final Handler decodeHandler;
    private State state;

    /**
     * @param decodeFormats the formats to look for; null for those the scan preferences pick
     *                      (1D codes while "preferences_decode_1D" is on, else any)
     * @param baseHints     further decoder hints, or null
     * @param characterSet  the text encoding to assume, or null
     */
    public CaptureActivityHandler(CaptureActivity activity, Collection<BarcodeFormat> decodeFormats,
                                  Map<DecodeHintType, ?> baseHints, String characterSet, CameraManager cameraManager) {
        super(Looper.getMainLooper());
        this.activity = activity;
        this.cameraManager = cameraManager;
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        if (baseHints != null) {
            hints.putAll(baseHints);
        }
        if (decodeFormats == null) {
            decodeFormats = EnumSet.noneOf(BarcodeFormat.class);
            if (PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("preferences_decode_1D", true)) {
                decodeFormats.addAll(EnumSet.of(BarcodeFormat.UPC_A, BarcodeFormat.UPC_E, BarcodeFormat.EAN_13,
                        BarcodeFormat.EAN_8, BarcodeFormat.RSS_14, BarcodeFormat.RSS_EXPANDED, BarcodeFormat.CODE_39,
                        BarcodeFormat.CODE_93, BarcodeFormat.CODE_128, BarcodeFormat.ITF, BarcodeFormat.CODABAR));
            }
        }
        // An empty set leaves the reader trying every format.
        hints.put(DecodeHintType.POSSIBLE_FORMATS, decodeFormats);
        if (characterSet != null) {
            hints.put(DecodeHintType.CHARACTER_SET, characterSet);
        }
        final MultiFormatReader reader = new MultiFormatReader();
        reader.setHints(hints);

        decodeThread = new HandlerThread("decode");
        decodeThread.start();
        decodeHandler = new Handler(decodeThread.getLooper()) {
            @Override
            public void handleMessage(Message message) {
                if (message.what == R.id.decode) {
                    decode(reader, (byte[]) message.obj, message.arg1, message.arg2);
                } else if (message.what == R.id.quit) {
                    Looper.myLooper().quit();
                }
            }
        };

        state = State.SUCCESS;
        cameraManager.startPreview();
        restartPreviewAndDecode();
    }

    /**
     * Runs on the decoding thread. Answers decode_succeeded with the result, and a greyscale
     * thumbnail of the framed area with its scale, or decode_failed.
     */
    private void decode(MultiFormatReader reader, byte[] data, int width, int height) {
        PlanarYUVLuminanceSource source = cameraManager.buildLuminanceSource(data, width, height);
        Result result = null;
        try {
            result = reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
        } catch (ReaderException re) {
            // no code in this frame
        } finally {
            reader.reset();
        }
        if (result == null) {
            Message.obtain(this, R.id.decode_failed).sendToTarget();
            return;
        }
        int[] pixels = source.renderThumbnail();
        int thumbnailWidth = source.getThumbnailWidth();
        int thumbnailHeight = source.getThumbnailHeight();
        // Mutable, so the activity can draw the result points on it.
        Bitmap bitmap = Bitmap.createBitmap(thumbnailWidth, thumbnailHeight, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, thumbnailWidth, 0, 0, thumbnailWidth, thumbnailHeight);
        Message message = Message.obtain(this, R.id.decode_succeeded, result);
        Bundle bundle = new Bundle();
        bundle.putParcelable(BARCODE_BITMAP, bitmap);
        bundle.putFloat(BARCODE_SCALED_FACTOR, (float) thumbnailWidth / source.getWidth());
        message.setData(bundle);
        message.sendToTarget();
    }

    @Override
    public void handleMessage(Message message) {
        if (message.what == R.id.restart_preview) {
            restartPreviewAndDecode();
        } else if (message.what == R.id.decode_succeeded) {
            state = State.SUCCESS;
            Bundle bundle = message.getData();
            activity.handleDecode((Result) message.obj, (Bitmap) bundle.getParcelable(BARCODE_BITMAP),
                    bundle.getFloat(BARCODE_SCALED_FACTOR));
        } else if (message.what == R.id.decode_failed) {
            // Try the next frame.
            state = State.PREVIEW;
            cameraManager.requestPreviewFrame(decodeHandler, R.id.decode);
        } else if (message.what == R.id.return_scan_result) {
            activity.setResult(Activity.RESULT_OK, (Intent) message.obj);
            activity.finish();
        }
    }

    /**
     * Stops the preview and the decoding thread, and drops the answers still queued.
     */
    public void quitSynchronously() {
        state = State.DONE;
        cameraManager.stopPreview();
        Message.obtain(decodeHandler, R.id.quit).sendToTarget();
        try {
            // Waits at most half a second for the thread's last frame.
            decodeThread.join(500L);
        } catch (InterruptedException e) {
            // continue
        }
        removeMessages(R.id.decode_succeeded);
        removeMessages(R.id.decode_failed);
    }

    private void restartPreviewAndDecode() {
        if (state == State.SUCCESS) {
            state = State.PREVIEW;
            cameraManager.requestPreviewFrame(decodeHandler, R.id.decode);
            activity.drawViewfinder();
        }
    }
}
