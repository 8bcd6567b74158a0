/*
 * Passes one camera preview frame to a handler that asked for it. setHandler stores the handler
 * and the message code, and the next onPreviewFrame sends the frame bytes with the preview width
 * as arg1 and height as arg2. It then clears the handler, so later frames are dropped until
 * setHandler is called again.
 */
package app.camera;

import android.graphics.Point;
import android.hardware.Camera;
import android.os.Handler;

/**
 * 这是一个PreviewCallback，主要监听相机预览流，每获取一帧调用一次，返回一个byte数组
 */
final class CameraPreviewCallback implements Camera.PreviewCallback {
    //相机设置
    private final CameraManager cameraManager;
    //handler,当前接收相机预览流的handler
    private Handler handler;
    //Message.what，当前，注册handler的identifier
    private int message;

    CameraPreviewCallback(CameraManager cameraManager) {
        this.cameraManager = cameraManager;
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        Point cameraResolution = cameraManager.getPreviewSize();
        // Reading the field once into a local means the null check and the send below both use the
        // same handler reference.
        Handler thePreviewHandler = handler;
        //cameraResolution需要存在，thePreviewHandler要有handler
        if (cameraResolution != null && thePreviewHandler != null) {
            //发送消息，只发送一帧，之后清除handler
            thePreviewHandler.obtainMessage(this.message, cameraResolution.x,
                    cameraResolution.y, data).sendToTarget();
            handler = null;
        }
    }

    /**
     * 设置接收下一帧预览的handler
     *
     * @param handler      接收预览帧的handler
     * @param message      消息的what
     */
    void setHandler(Handler handler, int message) {
        this.handler = handler;
        this.message = message;
    }

}
