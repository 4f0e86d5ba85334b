package app.ui2;

/**
 * Marks the camera screen that a TimelapseTask reports to.
 */
public interface CameraListener {
}
