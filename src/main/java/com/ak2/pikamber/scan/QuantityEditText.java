/*
 * Builds a one-line decimal text field and names the keys that end a scanned code.
 * KeyboardWedgeSource calls isSuffix both to trigger delivery and to swallow those keys.
 */
package com.ak2.pikamber.scan;

import android.content.Context;
import android.text.InputType;
import android.text.method.TextKeyListener;
import android.view.KeyEvent;
import android.widget.EditText;

/** Single-line decimal quantity field; isSuffix names the keys a scanner ends a code with. */
public final class QuantityEditText extends EditText {
    public QuantityEditText(Context context) {
        super(context);
        setSingleLine(true);
        // The plain text key listener accepts any typed character. The raw input type below only
        // asks the soft keyboard for a decimal layout.
        setKeyListener(TextKeyListener.getInstance(false, TextKeyListener.Capitalize.NONE));
        setRawInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
    }

    public static boolean isSuffix(int keyCode) {
        return keyCode == KeyEvent.KEYCODE_ENTER
                || keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER
                || keyCode == KeyEvent.KEYCODE_TAB;
    }
}
