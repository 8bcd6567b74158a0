/*
 * The two directions a camera can face: back or front.
 */
package app.camera.device;

public enum CameraFacing {

    BACK,
    FRONT
}
