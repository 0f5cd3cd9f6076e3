/*
 * Per-placement events for the app: a failure with its reason, then cached, shown and closed.
 */
package com.alrano.android.listener;

public interface AppModuleListener {
    public void onModuleFailed(String placement, String reason, boolean toCache);
    public void onModuleCached(String placement);
    public void onModuleShown(String placement);
    public void onModuleClosed(String placement);
}
