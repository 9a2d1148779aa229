/*
 * Turns the text of an EditText into scanned values for a consumer. start installs a key listener
 * and an editor-action listener, and stop removes both. Text is sent when a suffix key first goes
 * down or when the IME reports a next or unspecified action.
 */
package com.ak2.pikamber.scan;

import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import java.util.function.Consumer;

/** Hands the field's text on when a scanner suffix key or the IME next/unspecified action arrives. */
public final class KeyboardWedgeSource implements BarcodeSource {
    private final EditText field;

    public KeyboardWedgeSource(EditText field) {
        this.field = field;
    }

    @Override
    public void start(Consumer<String> consumer) {
        field.setOnKeyListener((view, keyCode, event) -> {
            // Only the first ACTION_DOWN counts, so an auto-repeating held key or the matching
            // ACTION_UP does not send the same text again.
            if (QuantityEditText.isSuffix(keyCode) && event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0) {
                consumer.accept(field.getText().toString());
            }
            // Every suffix event, down or up, returns true and is consumed, so Enter or Tab does
            // not reach the field's default handling.
            return QuantityEditText.isSuffix(keyCode);
        });
        field.setOnEditorActionListener((view, actionId, event) -> {
            // Actions that carry a KeyEvent return false here; hardware suffix keys are reported
            // through the key listener instead.
            if (event == null && (actionId == EditorInfo.IME_ACTION_NEXT || actionId == EditorInfo.IME_ACTION_UNSPECIFIED)) {
                consumer.accept(field.getText().toString());
                return true;
            }
            return false;
        });
    }

    @Override
    public void stop() {
        field.setOnKeyListener(null);
        field.setOnEditorActionListener(null);
    }
}
