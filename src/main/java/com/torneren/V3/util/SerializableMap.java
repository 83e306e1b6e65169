/*
 * Wraps a HashMap so that a map can travel as one Serializable Intent extra. Its keys and values
 * must be Serializable too.
 */
package com.torneren.V3.util;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/** A map carried in an Intent extra. */
public class SerializableMap<K, V> implements Serializable {
    private HashMap<K, V> map = new HashMap<>();

    public Map<K, V> getMap() {
        return map;
    }

    public void setMap(Map<K, V> map) {
        // Copies the given map, so later changes to it don't show here, and null gives an empty
        // map. getMap returns the live inner map.
        this.map = map == null ? new HashMap<K, V>() : new HashMap<>(map);
    }
}
