/*
 * Adapts a CameraFrameDecoder to CameraX frame analysis. For each frame it checks the active flag
 * and asks the region function for a crop rectangle. It then decodes the luminance bytes inside
 * that crop and passes a result, or any runtime failure, to the supplied callbacks.
 */
package com.ak2.pikamber.scan;

import android.graphics.Rect;

import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.ImageProxy;

import com.google.zxing.Result;

import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Function;

public final class CameraBarcodeAnalyzer implements ImageAnalysis.Analyzer {
  private final CameraFrameDecoder decoder = new CameraFrameDecoder();
  private final BooleanSupplier active;
  private final Function<ImageProxy, Rect> region;
  private final Consumer<Result> receiver;
  private final Consumer<RuntimeException> failure;

  public CameraBarcodeAnalyzer(
      BooleanSupplier active,
      Function<ImageProxy, Rect> region,
      Consumer<Result> receiver,
      Consumer<RuntimeException> failure) {
    this.active = active;
    this.region = region;
    this.receiver = receiver;
    this.failure = failure;
  }

  @Override
  public void analyze(ImageProxy frame) {
    try {
      if (!active.getAsBoolean()) return;
      Rect target = region.apply(frame);
      if (target == null || target.isEmpty()) return;
      // The first plane holds luminance in CameraX's default YUV_420_888 analysis format.
      ImageProxy.PlaneProxy luminance = frame.getPlanes()[0];
      Result result = decoder.decodeRegion(
          luminance.getBuffer(),
          frame.getWidth(),
          frame.getHeight(),
          luminance.getRowStride(),
          luminance.getPixelStride(),
          target);
      // The flag is checked again so that a result decoded after deactivation is dropped.
      if (result != null && active.getAsBoolean()) receiver.accept(result);
    } catch (RuntimeException e) {
      if (active.getAsBoolean()) failure.accept(e);
    } finally {
      // Every frame is closed, including skipped ones, so that CameraX can deliver the next one.
      frame.close();
    }
  }
}
