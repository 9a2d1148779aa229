// Stand-in for CameraX (androidx.camera), which is served only as AARs that need Google's Android
// build and a real camera: just the members that this project calls. Not CameraX's code.
package androidx.camera.core;

import java.nio.ByteBuffer;

/** A camera frame; the stand-in camera gives one plane, the luminance (Y). */
public interface ImageProxy extends AutoCloseable {
    @Override
    void close();

    int getWidth();

    int getHeight();

    PlaneProxy[] getPlanes();

    interface PlaneProxy {
        ByteBuffer getBuffer();

        int getRowStride();

        int getPixelStride();
    }
}
