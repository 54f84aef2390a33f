// Stand-in for the Monri Android SDK's MonriEditText (not served here): the text field the card widget
// is made of.
package com.monri.android.view;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;

public class MonriEditText extends AppCompatEditText {
    public MonriEditText(Context context) {
        super(context);
    }

    public MonriEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
