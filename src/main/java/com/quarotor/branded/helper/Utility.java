/*
 * Cuts strings to a length; a null value throws, and a 120-character value cut at 97 keeps its
 * first 97 characters.
 */
package com.quarotor.branded.helper;

public class Utility {
    /**
     * Returns the string cut to at most maxLength characters.
     */
    public static String truncate(String value, int maxLength) {
        return value.length() > maxLength ? value.substring(0, maxLength) : value;
    }
}
