// Stand-in for CameraX (androidx.camera), which is served only as AARs that need Google's Android
// build and a real camera: just the members that this project calls. Not CameraX's code.
package androidx.camera.view;

import android.content.Context;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;

/** Runs the camera while its owner is started; frames come from StandInCamera. */
public final class LifecycleCameraController extends CameraController {
    private volatile LifecycleOwner owner;

    public LifecycleCameraController(Context context) {
    }

    public void bindToLifecycle(LifecycleOwner owner) {
        if (owner.getLifecycle().getCurrentState() == Lifecycle.State.DESTROYED) {
            throw new IllegalArgumentException("Cannot bind a destroyed lifecycle");
        }
        this.owner = owner;
        StandInCamera.bind(this);
    }

    /** False once the owner is destroyed: the camera then forgets this controller. */
    boolean isBound() {
        LifecycleOwner current = owner;
        return current != null
                && current.getLifecycle().getCurrentState() != Lifecycle.State.DESTROYED;
    }

    /** True while frames flow to the analyzer. */
    boolean isStarted() {
        LifecycleOwner current = owner;
        return current != null
                && current.getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED);
    }
}
