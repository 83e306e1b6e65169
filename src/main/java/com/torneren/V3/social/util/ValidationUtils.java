package com.torneren.V3.social.util;

import android.content.Context;
import android.text.InputType;
import android.widget.EditText;

import com.torneren.V3.R;
import com.torneren.V3.widget.ToastUtils;

/**
 * Checks form fields before a request: each must be filled in, and a phone-number field must hold
 * a phone number. The first field that fails gets the message (as its error and as a toast) and
 * the focus.
 */
public class ValidationUtils {

    /**
     * Used with String.matches, so the whole trimmed text must be 5 to 15 ASCII digits. A plus
     * sign, a space or a dash inside the number makes it fail.
     */
    private static final String PHONE_PATTERN = "[0-9]{5,15}";

    /**
     * Checks the fields in the given order and stops at the first failure, so later fields are
     * neither checked nor marked. With no fields it returns true.
     */
    public static boolean isValid(EditText... fields) {
        for (EditText field : fields) {
            Context context = field.getContext();
            String text = field.getText().toString().trim();
            if (text.isEmpty()) {
                // The hint names the field in the message; a field without a hint gets a generic
                // name string instead.
                CharSequence name = field.getHint();
                return fail(field, context.getString(R.string.validation_empty,
                        name == null ? context.getString(R.string.validation_field) : name));
            }
            // Only the class bits of the input type are compared, so a phone field that carries
            // extra flags still counts as a phone field.
            boolean phone = (field.getInputType() & InputType.TYPE_MASK_CLASS) == InputType.TYPE_CLASS_PHONE;
            if (phone && !text.matches(PHONE_PATTERN)) {
                return fail(field, context.getString(R.string.validation_phone));
            }
        }
        return true;
    }

    private static boolean fail(EditText field, String message) {
        field.setError(message);
        field.requestFocus();
        ToastUtils.show(message, false);
        return false;
    }
}
