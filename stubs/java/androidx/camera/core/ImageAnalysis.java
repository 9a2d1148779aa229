// Stand-in for CameraX (androidx.camera), which is served only as AARs that need Google's Android
// build and a real camera: just the members that this project calls. Not CameraX's code.
package androidx.camera.core;

/** The analysis use case; the project hands its analyzer to a camera controller. */
public final class ImageAnalysis {
    private ImageAnalysis() {
    }

    public interface Analyzer {
        /** Each frame must be closed before the camera delivers the next one. */
        void analyze(ImageProxy image);
    }
}
