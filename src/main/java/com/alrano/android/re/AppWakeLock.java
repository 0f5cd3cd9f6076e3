/*
 * A class with a single static method that returns its argument unchanged.
 */
package com.alrano.android.re;

public class AppWakeLock {
    public static String e(String s) {
        return s;
    }
}
