/*
 * Treats null and zero-length strings as empty, and a string of spaces is not empty.
 */
package com.tellerel.sdk2.utils;

public class StringUtils {

    public static boolean stringIsEmpty(String str) {
        return str == null || str.length() == 0;
    }
}
