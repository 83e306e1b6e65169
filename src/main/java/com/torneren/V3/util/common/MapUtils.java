/*
 * Creates a new empty HashMap typed for the caller on each call.
 */
package com.torneren.V3.util.common;

import java.util.HashMap;
import java.util.Map;

public class MapUtils {

    public static <K, V> Map<K, V> newMap() {
        return new HashMap<>();
    }
}
