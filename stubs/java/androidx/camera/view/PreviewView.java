// Stand-in for CameraX (androidx.camera), which is served only as AARs that need Google's Android
// build and a real camera: just the members that this project calls. Not CameraX's code.
package androidx.camera.view;

import android.content.Context;
import android.graphics.Color;
import android.widget.FrameLayout;

/** The camera's picture; the stand-in renders none and shows a dark surface. */
public final class PreviewView extends FrameLayout {
    private CameraController controller;

    public PreviewView(Context context) {
        super(context);
        setBackgroundColor(Color.rgb(24, 24, 24));
    }

    public void setController(CameraController controller) {
        this.controller = controller;
    }
}
