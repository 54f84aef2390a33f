// Stand-in for the Monri Android SDK's CardMultilineWidget (not served here): a vertical LinearLayout
// that makes its own three MonriEditText fields, with the ids R.id.et_add_source_card_number_ml,
// et_add_source_expiry_ml and et_add_source_cvc_ml (declare the widget without children in a layout).
// getCard() returns null while a field is empty or incomplete (fewer than 12 number digits, expiry not
// MM/YY, MMYY or MM/YYYY, fewer than 3 CVC digits), else a Card with a four-digit year; whether the
// card is valid is Card.validateCard()'s call.
package com.monri.android.view;

import android.content.Context;
import android.text.InputFilter;
import android.text.InputType;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.monri.android.R;
import com.monri.android.model.Card;

public class CardMultilineWidget extends LinearLayout {
    private MonriEditText numberEditText;
    private MonriEditText expiryEditText;
    private MonriEditText cvcEditText;

    public CardMultilineWidget(Context context) {
        this(context, null);
    }

    public CardMultilineWidget(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CardMultilineWidget(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setOrientation(VERTICAL);
        numberEditText = addField(R.id.et_add_source_card_number_ml, "Card number", 23,
                InputType.TYPE_CLASS_NUMBER);
        expiryEditText = addField(R.id.et_add_source_expiry_ml, "MM/YY", 7,
                InputType.TYPE_CLASS_DATETIME | InputType.TYPE_DATETIME_VARIATION_DATE);
        cvcEditText = addField(R.id.et_add_source_cvc_ml, "CVC", 4,
                InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
    }

    public Card getCard() {
        String number = text(numberEditText).replaceAll("[\\s-]", "");
        String cvc = text(cvcEditText).trim();
        int[] expiry = parseExpiry(text(expiryEditText).trim());
        if (number.length() < 12 || cvc.length() < 3 || expiry == null) {
            return null;
        }
        return new Card(number, expiry[0], expiry[1], cvc);
    }

    public void clear() {
        numberEditText.setText("");
        expiryEditText.setText("");
        cvcEditText.setText("");
        numberEditText.requestFocus();
    }

    private MonriEditText addField(int id, String hint, int maxLength, int inputType) {
        MonriEditText field = new MonriEditText(getContext());
        field.setId(id);
        field.setHint(hint);
        field.setInputType(inputType);
        field.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxLength)});
        field.setSingleLine(true);
        addView(field, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        return field;
    }

    private static String text(MonriEditText field) {
        return field.getText() == null ? "" : field.getText().toString();
    }

    /** {month, four-digit year}, or null when the text is not a complete expiry. */
    private static int[] parseExpiry(String expiry) {
        String month, year;
        if (expiry.contains("/")) {
            String[] parts = expiry.split("/", -1);
            if (parts.length != 2) {
                return null;
            }
            month = parts[0].trim();
            year = parts[1].trim();
        } else if (expiry.matches("\\d{4}|\\d{6}")) {
            month = expiry.substring(0, 2);
            year = expiry.substring(2);
        } else {
            return null;
        }
        if (!month.matches("\\d{1,2}") || !year.matches("\\d{2}|\\d{4}")) {
            return null;
        }
        int y = Integer.parseInt(year);
        return new int[]{Integer.parseInt(month), y < 100 ? 2000 + y : y};
    }
}
