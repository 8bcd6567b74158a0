/*
 * Holds an opened Camera together with its id, facing and orientation in final fields. The id has
 * no getter and appears only in toString, which renders id 0, BACK and 90 as "Camera #0 :
 * BACK,90".
 */
package app.camera.device;

import android.hardware.Camera;

/**
 * 用于与相机一起返回的包装类
 */
public final class OpenCamera {

    private final int id;
    private final Camera camera;
    private final CameraFacing facing;
    private final int orientation;

    public OpenCamera(int id, Camera camera, CameraFacing facing, int orientation) {
        this.id = id;
        this.camera = camera;
        this.facing = facing;
        this.orientation = orientation;
    }

    @Override
    public String toString() {
        return "Camera #" + id + " : " + facing + ','  + orientation;
    }

    public CameraFacing getFacing() {
        return facing;
    }

    public int getOrientation() {
        return orientation;
    }

    public Camera getCamera() {
        return camera;
    }
}
