/*
 * Stand-in for androidx.camera.effects.OverlayEffect (camera-effects), which no registry serves.
 * It is not a renderer: it takes no input surface and draws nothing, tells its error listener so,
 * and CameraX then records without the overlay. Only the members DashcamService calls.
 */
package androidx.camera.effects;

import android.os.Handler;

import androidx.arch.core.util.Function;
import androidx.camera.core.CameraEffect;
import androidx.camera.core.SurfaceOutput;
import androidx.camera.core.SurfaceProcessor;
import androidx.camera.core.SurfaceRequest;
import androidx.core.util.Consumer;

public class OverlayEffect extends CameraEffect implements AutoCloseable {
    private Function<Frame, Boolean> onDraw;

    public OverlayEffect(int targets, int queueDepth, Handler handler, Consumer<Throwable> errorListener) {
        super(targets, handler::post, new SurfaceProcessor() {
            @Override public void onInputSurface(SurfaceRequest request) {
                request.willNotProvideSurface();
                errorListener.accept(new UnsupportedOperationException("overlay renderer not available"));
            }
            @Override public void onOutputSurface(SurfaceOutput output) { output.close(); }
        }, errorListener);
    }

    public void setOnDrawListener(Function<Frame, Boolean> listener) { onDraw = listener; }

    @Override public void close() { onDraw = null; }
}
