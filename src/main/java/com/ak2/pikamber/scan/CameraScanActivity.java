package com.ak2.pikamber.scan;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.camera.core.ImageProxy;
import androidx.camera.view.LifecycleCameraController;
import androidx.camera.view.PreviewView;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LifecycleRegistry;

import com.ak2.pikamber.R;
import com.google.zxing.Result;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Scans one barcode with the camera for MainActivity. The result always echoes camera_request;
 * a scan adds camera_barcode, a failure camera_error.
 */
public final class CameraScanActivity extends Activity implements LifecycleOwner {
    private static final int CAMERA_PERMISSION = 1;
    /** The aiming frame's share of the preview, and so of each frame that is decoded. */
    private static final float TARGET_WIDTH = 0.8f;
    private static final float TARGET_HEIGHT = 0.4f;

    private final LifecycleRegistry lifecycle = new LifecycleRegistry(this);
    private final AtomicBoolean active = new AtomicBoolean();
    private ExecutorService analysis;
    private LifecycleCameraController controller;
    private PreviewView preview;
    private TextView status;
    private String request;

    @Override
    public Lifecycle getLifecycle() {
        return lifecycle;
    }

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        lifecycle.handleLifecycleEvent(Lifecycle.Event.ON_CREATE);
        request = getIntent().getStringExtra("camera_request");
        int accent = getColor(R.color.ak2_red);
        FrameLayout root = new FrameLayout(this);
        preview = new PreviewView(this);
        preview.setId(R.id.camera_preview);
        root.addView(preview, new FrameLayout.LayoutParams(-1, -1));
        View target = new View(this);
        target.setId(R.id.camera_target);
        GradientDrawable frame = new GradientDrawable();
        frame.setStroke(dp(3), accent);
        target.setBackground(frame);
        // The preview fills the window, so the target covers the same share of it as the
        // region does of each frame.
        root.addView(target, new FrameLayout.LayoutParams(
                Math.round(getResources().getDisplayMetrics().widthPixels * TARGET_WIDTH),
                Math.round(getResources().getDisplayMetrics().heightPixels * TARGET_HEIGHT),
                Gravity.CENTER));
        LinearLayout controls = new LinearLayout(this);
        controls.setOrientation(LinearLayout.VERTICAL);
        controls.setBackgroundColor(Color.argb(200, 0, 0, 0));
        controls.setPadding(dp(12), dp(8), dp(12), dp(8));
        status = new TextView(this);
        status.setId(R.id.camera_status);
        status.setText(R.string.camera_starting);
        status.setTextColor(Color.WHITE);
        status.setTextSize(16);
        controls.addView(status);
        SeekBar zoom = new SeekBar(this);
        zoom.setId(R.id.camera_zoom);
        zoom.setMax(100);
        zoom.setContentDescription(getString(R.string.camera_zoom));
        zoom.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override public void onProgressChanged(SeekBar bar, int progress, boolean user) {
                if (controller != null) controller.setLinearZoom(progress / 100f);
            }
            @Override public void onStartTrackingTouch(SeekBar bar) { }
            @Override public void onStopTrackingTouch(SeekBar bar) { }
        });
        controls.addView(zoom, new LinearLayout.LayoutParams(-1, dp(48)));
        Button close = new Button(this);
        close.setId(R.id.camera_close);
        close.setText(R.string.camera_close);
        close.setAllCaps(false);
        close.setOnClickListener(view -> end(RESULT_CANCELED, null));
        controls.addView(close, new LinearLayout.LayoutParams(-1, -2));
        root.addView(controls, new FrameLayout.LayoutParams(-1, -2, Gravity.BOTTOM));
        setContentView(root);

        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY)) {
            fail(R.string.camera_missing);
        } else if (checkSelfPermission(Manifest.permission.CAMERA)
                == PackageManager.PERMISSION_GRANTED) {
            startCamera();
        } else {
            requestPermissions(new String[]{Manifest.permission.CAMERA}, CAMERA_PERMISSION);
        }
    }

    @Override
    public void onRequestPermissionsResult(int code, String[] permissions, int[] results) {
        super.onRequestPermissionsResult(code, permissions, results);
        if (code != CAMERA_PERMISSION || isFinishing()) return;
        if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) startCamera();
        else fail(R.string.camera_permission_denied);
    }

    private void startCamera() {
        analysis = Executors.newSingleThreadExecutor();
        controller = new LifecycleCameraController(this);
        controller.setImageAnalysisAnalyzer(analysis, new CameraBarcodeAnalyzer(
                active::get, this::region,
                result -> runOnUiThread(() -> found(result)),
                failure -> runOnUiThread(() -> fail(R.string.camera_unavailable))));
        preview.setController(controller);
        try {
            controller.bindToLifecycle(this);
        } catch (RuntimeException e) {
            fail(R.string.camera_unavailable);
            return;
        }
        active.set(true);
        status.setText(R.string.camera_scanning);
    }

    /** The centred part of the frame that the aiming frame covers on the preview. */
    private Rect region(ImageProxy frame) {
        int width = Math.round(frame.getWidth() * TARGET_WIDTH);
        int height = Math.round(frame.getHeight() * TARGET_HEIGHT);
        int left = (frame.getWidth() - width) / 2;
        int top = (frame.getHeight() - height) / 2;
        return new Rect(left, top, left + width, top + height);
    }

    /** Only the first barcode ends the scan; later frames are already inactive. */
    private void found(Result result) {
        if (!active.getAndSet(false) || isFinishing()) return;
        end(RESULT_OK, new Intent().putExtra("camera_barcode", result.getText()));
    }

    private void fail(int message) {
        if (isFinishing()) return;
        end(RESULT_CANCELED, new Intent().putExtra("camera_error", getString(message)));
    }

    private void end(int result, Intent data) {
        active.set(false);
        setResult(result, (data == null ? new Intent() : data).putExtra("camera_request", request));
        finish();
    }

    @Override
    protected void onStart() {
        super.onStart();
        lifecycle.handleLifecycleEvent(Lifecycle.Event.ON_START);
    }

    @Override
    protected void onResume() {
        super.onResume();
        lifecycle.handleLifecycleEvent(Lifecycle.Event.ON_RESUME);
    }

    @Override
    protected void onPause() {
        lifecycle.handleLifecycleEvent(Lifecycle.Event.ON_PAUSE);
        super.onPause();
    }

    @Override
    protected void onStop() {
        lifecycle.handleLifecycleEvent(Lifecycle.Event.ON_STOP);
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        active.set(false);
        lifecycle.handleLifecycleEvent(Lifecycle.Event.ON_DESTROY);
        if (analysis != null) analysis.shutdown();
        super.onDestroy();
    }

    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
}
