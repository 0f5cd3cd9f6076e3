/*
 * Controllers report through it whether an ad is on screen, and a finish status with its cache
 * flag.
 */
package com.alrano.android.listener;

public interface AppModuleLoaderListener {
    public void onModuleDisplayed(boolean displayed);
    public void onModuleCompleted(String status, boolean toCache);
}
