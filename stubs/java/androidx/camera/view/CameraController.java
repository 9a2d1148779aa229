// Stand-in for CameraX (androidx.camera), which is served only as AARs that need Google's Android
// build and a real camera: just the members that this project calls. Not CameraX's code.
package androidx.camera.view;

import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.ImageProxy;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

import java.util.concurrent.Executor;

/** Holds the analyzer and the zoom; the stand-in camera reads them. */
public abstract class CameraController {
    private volatile Executor analyzerExecutor;
    private volatile ImageAnalysis.Analyzer analyzer;
    private volatile float linearZoom;

    CameraController() {
    }

    public void setImageAnalysisAnalyzer(Executor executor, ImageAnalysis.Analyzer analyzer) {
        this.analyzerExecutor = executor;
        this.analyzer = analyzer;
    }

    /** The stand-in camera has no lens: the zoom is only kept. */
    public ListenableFuture<Void> setLinearZoom(float linearZoom) {
        if (linearZoom < 0f || linearZoom > 1f) {
            return Futures.immediateFailedFuture(
                    new IllegalArgumentException("Linear zoom must be between 0 and 1"));
        }
        this.linearZoom = linearZoom;
        return Futures.immediateVoidFuture();
    }

    /** Hands a frame of the stand-in camera to the analyzer on its executor, if one is set. */
    boolean analyze(ImageProxy frame) {
        Executor executor = analyzerExecutor;
        ImageAnalysis.Analyzer current = analyzer;
        if (executor == null || current == null) return false;
        executor.execute(() -> current.analyze(frame));
        return true;
    }
}
