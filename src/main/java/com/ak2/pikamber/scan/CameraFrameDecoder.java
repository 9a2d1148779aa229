/*
 * Decodes barcodes from a strided camera luminance plane with ZXing, for either a whole frame or a
 * cropped target rectangle. copyLuma validates the plane geometry and packs the bytes into a dense
 * grayscale array. decodeRegion tries the normal image and then the inverted one, and readTarget
 * keeps only codes whose points cover the crop's center, picking the nearest when several are
 * found. One reader and one hint map are shared by all calls, and the reader is reset after each
 * decode.
 */
package com.ak2.pikamber.scan;

import android.graphics.Rect;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.GrayscaleLuminanceSource;
import com.google.zxing.LuminanceSource;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.Result;
import com.google.zxing.ResultPoint;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.multi.GenericMultipleBarcodeReader;

import java.nio.ByteBuffer;
import java.util.EnumMap;
import java.util.EnumSet;

public final class CameraFrameDecoder {
  private final MultiFormatReader reader = new MultiFormatReader();
  private final EnumMap<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);

  public CameraFrameDecoder() {
    // Hints are fixed once here because decodeWithState relies on hints set beforehand, and
    // decodeMultiple receives the same map.
    hints.put(DecodeHintType.TRY_HARDER, true);
    EnumSet<BarcodeFormat> formats =
        EnumSet.allOf(BarcodeFormat.class);
    formats.remove(BarcodeFormat.UPC_A);
    hints.put(DecodeHintType.POSSIBLE_FORMATS, formats);
    reader.setHints(hints);
  }

  public Result decodeRegion(
      ByteBuffer luminance,
      int imageWidth,
      int imageHeight,
      int stride,
      int pixelStride,
      Rect target) {
    byte[] pixels = copyLuma(luminance, imageWidth, imageHeight, stride, pixelStride, target);
    LuminanceSource source = new GrayscaleLuminanceSource(target.width(), target.height(), pixels);
    try {
      Result result = readTarget(source);
      // The inverted pass catches light-on-dark codes that the normal pass misses.
      return result != null ? result : readTarget(source.invert());
    } finally {
      // Clears the reader's state so the next frame starts fresh, even after an exception.
      reader.reset();
    }
  }

  private Result readTarget(LuminanceSource source) {
    try {
      BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(source));
      Result result = reader.decodeWithState(bitmap);
      // A finite distance means the first code found already covers the center, so the slower
      // multi-code scan is skipped.
      if (Double.isFinite(targetDistance(result, source.getWidth(), source.getHeight()))) {
        return result;
      }
      // Candidates with an infinite distance never beat the starting bound, so best stays null
      // when no found code covers the center.
      Result best = null;
      double bestDistance = Double.POSITIVE_INFINITY;
      for (Result candidate :
          new GenericMultipleBarcodeReader(reader).decodeMultiple(bitmap, hints)) {
        double distance = targetDistance(candidate, source.getWidth(), source.getHeight());
        if (distance < bestDistance) {
          best = candidate;
          bestDistance = distance;
        }
      }
      return best;
    } catch (NotFoundException ignored) {
      return null;
    }
  }

  // Reject neighborhood codes only when their valid code points and modules do
  // not overlap the center target. One-dimensional decoders may inspect rows
  // outside the rectangular code, but those rows must remain on-axis for a
  // centrally targeted code.
  private static double targetDistance(Result result, int width, int height) {
    ResultPoint[] points = result.getResultPoints();
    if (points == null || points.length < 2) return Double.POSITIVE_INFINITY;
    float minimumX = width;
    float maximumX = 0;
    float minimumY = height;
    float maximumY = 0;
    int validPoints = 0;
    for (ResultPoint point : points) {
      if (point == null) continue;
      minimumX = Math.min(minimumX, point.getX());
      maximumX = Math.max(maximumX, point.getX());
      minimumY = Math.min(minimumY, point.getY());
      maximumY = Math.max(maximumY, point.getY());
      validPoints++;
    }
    if (validPoints < 2) return Double.POSITIVE_INFINITY;

    float centerX = width / 2f;
    float centerY = height / 2f;
    // The formats listed here are checked as areas. All others are treated as linear codes,
    // horizontal or vertical depending on which extent of their points is wider.
    boolean twoDimensional =
        switch (result.getBarcodeFormat()) {
          case QR_CODE,
              DATA_MATRIX,
              AZTEC,
              PDF_417,
              MAXICODE ->
              true;
          default -> false;
        };
    if (twoDimensional) {
      // A two-dimensional code must enclose the crop center within its point bounds.
      if (centerX < minimumX
          || centerX > maximumX
          || centerY < minimumY
          || centerY > maximumY) {
        return Double.POSITIVE_INFINITY;
      }
    } else if (maximumX - minimumX >= maximumY - minimumY) {
      // For a horizontal linear code, the center must fall within its span, and its row must lie
      // within 3% of the height, with a minimum of 2 pixels. A height of 480 gives 14.4 pixels,
      // and a height of 50 gives 2.
      float lateralTolerance = Math.max(2f, height * 0.03f);
      float rowCenter = (minimumY + maximumY) / 2f;
      if (centerX < minimumX
          || centerX > maximumX
          || Math.abs(rowCenter - centerY) > lateralTolerance) {
        return Double.POSITIVE_INFINITY;
      }
    } else {
      float lateralTolerance = Math.max(2f, width * 0.03f);
      float columnCenter = (minimumX + maximumX) / 2f;
      if (centerY < minimumY
          || centerY > maximumY
          || Math.abs(columnCenter - centerX) > lateralTolerance) {
        return Double.POSITIVE_INFINITY;
      }
    }
    float resultCenterX = (minimumX + maximumX) / 2f;
    float resultCenterY = (minimumY + maximumY) / 2f;
    // Offsets are normalized by the crop size, so a 200x100 crop with a result centered at (110,
    // 50) gives hypot(0.05, 0) = 0.05.
    return Math.hypot((resultCenterX - centerX) / width, (resultCenterY - centerY) / height);
  }

  /**
   * Decodes the whole frame with no center filtering, and tries the inverted image only when the
   * normal pass finds nothing.
   */
  public Result decode(
      ByteBuffer luminance, int imageWidth, int imageHeight, int stride, int pixelStride) {
    byte[] pixels = copyLuma(luminance, imageWidth, imageHeight, stride, pixelStride);
    LuminanceSource source =
        new GrayscaleLuminanceSource(imageWidth, imageHeight, pixels);
    try {
      try {
        return reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
      } catch (NotFoundException ignored) {
        return reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source.invert())));
      }
    } catch (NotFoundException ignored) {
      return null;
    } finally {
      reader.reset();
    }
  }

  static byte[] copyLuma(
      ByteBuffer luminance, int imageWidth, int imageHeight, int stride, int pixelStride) {
    return copyLuma(
        luminance,
        imageWidth,
        imageHeight,
        stride,
        pixelStride,
        new Rect(0, 0, imageWidth, imageHeight));
  }

  static byte[] copyLuma(
      ByteBuffer luminance,
      int imageWidth,
      int imageHeight,
      int stride,
      int pixelStride,
      Rect target) {
    // A row of pixels must fit inside one row stride.
    if (imageWidth <= 0
        || imageHeight <= 0
        || stride <= 0
        || pixelStride <= 0
        || (long) imageWidth * imageHeight > 16_777_216L
        || (long) (imageWidth - 1) * pixelStride >= stride) {
      // Rejects non-positive sizes, frames over 16,777,216 pixels, and widths whose pixels would
      // overrun one row stride.
      throw new IllegalArgumentException("Invalid camera frame dimensions");
    }
    // Index of the last byte read, which is the final pixel of the final row, relative to the
    // buffer position.
    long required = (long) (imageWidth - 1) * pixelStride + (long) (imageHeight - 1) * stride;
    // Absolute reads on a duplicate leave the caller's buffer position and limit untouched.
    ByteBuffer buffer = luminance.duplicate();
    int offset = buffer.position();
    // The last byte read must lie strictly before the limit.
    if (offset + required >= buffer.limit()) {
      throw new IllegalArgumentException("Truncated camera luminance plane");
    }
    // The target must be non-empty and lie wholly inside the frame, so every index computed below
    // stays within the range checked above.
    if (target == null || target.isEmpty() || !new Rect(0, 0, imageWidth, imageHeight).contains(target)) {
      throw new IllegalArgumentException("Invalid camera scan region");
    }

    byte[] pixels = new byte[target.width() * target.height()];
    for (int row = 0; row < target.height(); row++) {
      // Start of the crop row: with offset 0, stride 640, pixelStride 1, left 10 and top 20, row 0
      // begins at 20*640+10 = 12810.
      int sourceRow = offset + (target.top + row) * stride + target.left * pixelStride;
      for (int column = 0; column < target.width(); column++) {
        // Pixels are stored row by row at the crop width, skipping any interleaved bytes between
        // samples.
        pixels[row * target.width() + column] =
            buffer.get(sourceRow + column * pixelStride);
      }
    }
    return pixels;
  }
}
