// Stand-in camera for the CameraX stand-in in stubs/: these machines have no camera, so a run
// hands it frames itself. Not part of CameraX.
package androidx.camera.view;

import androidx.camera.core.ImageProxy;

import java.nio.ByteBuffer;
import java.util.concurrent.CopyOnWriteArrayList;

/** The device's one camera: every started controller with an analyzer gets each frame shown. */
public final class StandInCamera {
    private static final CopyOnWriteArrayList<LifecycleCameraController> BOUND =
            new CopyOnWriteArrayList<>();

    private StandInCamera() {
    }

    static void bind(LifecycleCameraController controller) {
        BOUND.addIfAbsent(controller);
    }

    /**
     * Shows the camera one frame, width by height luminance bytes row after row. Returns how many
     * analyzers it was handed to.
     */
    public static int show(int width, int height, byte[] luminance) {
        if (width <= 0 || height <= 0 || luminance.length < width * height) {
            throw new IllegalArgumentException("A frame needs width x height luminance bytes");
        }
        int handed = 0;
        for (LifecycleCameraController controller : BOUND) {
            if (!controller.isBound()) {
                BOUND.remove(controller);
                continue;
            }
            if (controller.isStarted()
                    && controller.analyze(new Frame(width, height, luminance.clone()))) {
                handed++;
            }
        }
        return handed;
    }

    private static final class Frame implements ImageProxy, ImageProxy.PlaneProxy {
        private final int width;
        private final int height;
        private final byte[] luminance;

        Frame(int width, int height, byte[] luminance) {
            this.width = width;
            this.height = height;
            this.luminance = luminance;
        }

        @Override public void close() { }
        @Override public int getWidth() { return width; }
        @Override public int getHeight() { return height; }
        @Override public PlaneProxy[] getPlanes() { return new PlaneProxy[]{this}; }
        @Override public ByteBuffer getBuffer() { return ByteBuffer.wrap(luminance).asReadOnlyBuffer(); }
        @Override public int getRowStride() { return width; }
        @Override public int getPixelStride() { return 1; }
    }
}
