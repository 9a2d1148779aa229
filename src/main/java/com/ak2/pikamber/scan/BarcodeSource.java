/*
 * Producer started with a callback for decoded barcode text, then stopped.
 */
package com.ak2.pikamber.scan;

import java.util.function.Consumer;

public interface BarcodeSource {
  void start(Consumer<String> onBarcode);

  void stop();
}
