// Stand-in for FirebaseUI Auth's BucketedTextChangeListener (not served here): keeps a field at a fixed
// number of "buckets". Typed characters fill the buckets from the left, the placeholder fills the
// rest, the cursor sits after the last typed character, and after each change the callback hears
// whenComplete() once every bucket holds a typed character, else whileIncomplete().
package com.firebase.ui.auth.util.ui;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

import androidx.annotation.NonNull;

public class BucketedTextChangeListener implements TextWatcher {
    private final EditText editText;
    private final int expectedContentLength;
    private final String placeHolder;
    private final ContentChangeCallback callback;
    private boolean normalizing = false;

    public BucketedTextChangeListener(@NonNull EditText editText, int expectedContentLength,
                                      @NonNull String placeHolder, @NonNull ContentChangeCallback callback) {
        this.editText = editText;
        this.expectedContentLength = expectedContentLength;
        this.placeHolder = placeHolder;
        this.callback = callback;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        if (normalizing) {
            return;
        }
        String content = s.toString();
        if (!placeHolder.isEmpty()) {
            content = content.replace(placeHolder, "");
        }
        content = content.replaceAll("\\s", "");
        if (content.length() > expectedContentLength) {
            content = content.substring(0, expectedContentLength);
        }
        StringBuilder bucketed = new StringBuilder(content);
        for (int i = content.length(); i < expectedContentLength; i++) {
            bucketed.append(placeHolder);
        }

        normalizing = true;
        try {
            if (!bucketed.toString().equals(s.toString())) {
                s.replace(0, s.length(), bucketed);
            }
            editText.setSelection(Math.min(content.length(), s.length()));
        } finally {
            normalizing = false;
        }

        if (content.length() == expectedContentLength) {
            callback.whenComplete();
        } else {
            callback.whileIncomplete();
        }
    }

    public interface ContentChangeCallback {
        void whenComplete();

        void whileIncomplete();
    }
}
