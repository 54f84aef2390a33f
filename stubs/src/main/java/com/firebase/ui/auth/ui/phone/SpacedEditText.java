// Stand-in for FirebaseUI Auth's SpacedEditText (not served here): a code field whose characters are
// drawn apart by letter spacing; getUnspacedText() gives the typed text without any whitespace.
package com.firebase.ui.auth.ui.phone;

import android.content.Context;
import android.util.AttributeSet;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatEditText;

public class SpacedEditText extends AppCompatEditText {
    private static final float LETTER_SPACING_EM = 0.6f;

    public SpacedEditText(@NonNull Context context) {
        super(context);
        setLetterSpacing(LETTER_SPACING_EM);
    }

    public SpacedEditText(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        setLetterSpacing(LETTER_SPACING_EM);
    }

    @NonNull
    public CharSequence getUnspacedText() {
        CharSequence text = getText();
        return text == null ? "" : text.toString().replaceAll("\\s", "");
    }
}
