/*
 * Paints over the camera preview using the framing rectangle CameraManager gives at each draw;
 * drawViewfinder only asks for a redraw. The same Paint serves shade, line and border, so each
 * step sets its style and colour first.
 */
package views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import app.camera.CameraManager;

/**
 * The scanner's overlay over the camera preview: the area outside the framing rectangle is
 * darkened, and the rectangle gets a border and a red line across its middle.
 */
public final class ViewfinderView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private CameraManager cameraManager;

    public ViewfinderView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setCameraManager(CameraManager cameraManager) {
        this.cameraManager = cameraManager;
    }

    public void drawViewfinder() {
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Nothing is drawn until setCameraManager is called, nor while the manager has no framing
        // rectangle.
        if (cameraManager == null) {
            return;
        }
        Rect frame = cameraManager.getFramingRect();
        if (frame == null) {
            return;
        }
        int width = getWidth();
        int height = getHeight();
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0x60000000);
        // Bands above and below span the full width; the side pieces cover only frame.top to
        // frame.bottom, so no area is shaded twice.
        canvas.drawRect(0, 0, width, frame.top, paint);
        canvas.drawRect(0, frame.top, frame.left, frame.bottom, paint);
        canvas.drawRect(frame.right, frame.top, width, frame.bottom, paint);
        canvas.drawRect(0, frame.bottom, width, height, paint);

        paint.setColor(0xffff0000);
        int middle = frame.centerY();
        // Three pixels tall, from middle - 1 to middle + 2, drawn before the border so the border
        // covers its ends.
        canvas.drawRect(frame.left + 2, middle - 1, frame.right - 1, middle + 2, paint);

        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
        paint.setColor(0xff00ff00);
        canvas.drawRect(frame, paint);
    }
}
