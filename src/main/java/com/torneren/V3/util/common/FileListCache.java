/*
 * Hands out new empty lists, plus one static list of device files that every screen shares through
 * getList.
 */
package com.torneren.V3.util.common;

import java.util.ArrayList;
import java.util.LinkedList;

/** New lists, and the one list of files shared between screens. */
public class FileListCache {
    private static final ArrayList<Object> SHARED = new ArrayList<>();

    public static <T> ArrayList<T> newArrayList() {
        return new ArrayList<>();
    }

    public static <T> LinkedList<T> newLinkedList() {
        return new LinkedList<>();
    }

    /** The shared file list: the device files being fetched. */
    @SuppressWarnings("unchecked")
    public static <T> ArrayList<T> getList() {
        // Always returns the same instance through an unchecked cast. A change made by one screen
        // is seen by all, and all callers must use one element type.
        return (ArrayList<T>) SHARED;
    }
}
