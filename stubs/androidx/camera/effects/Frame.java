/*
 * Stand-in for androidx.camera.effects.Frame (camera-effects, served by no registry): one video
 * frame's overlay canvas, its size and the sensor-to-buffer transform. Only what DashcamService reads.
 */
package androidx.camera.effects;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.util.Size;

public class Frame {
    private final Canvas overlayCanvas;
    private final Size size;
    private final Matrix sensorToBufferTransform;

    public Frame(Canvas overlayCanvas, Size size, Matrix sensorToBufferTransform) {
        this.overlayCanvas = overlayCanvas;
        this.size = size;
        this.sensorToBufferTransform = sensorToBufferTransform;
    }

    public Canvas getOverlayCanvas() { return overlayCanvas; }
    public Size getSize() { return size; }
    public Matrix getSensorToBufferTransform() { return sensorToBufferTransform; }
}
