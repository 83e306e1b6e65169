/*
 * Tells whether text is null or has no characters; spaces count as text.
 */
package com.torneren.V3.util.text;

public class StringUtils {

    public static boolean isEmpty(String text) {
        return text == null || text.length() == 0;
    }
}
