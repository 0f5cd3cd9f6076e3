/*
 * Declares the callbacks an ad view controller raises for a WebView module: load completion, link
 * and close clicks, loading state, media control, teardown, and showing or hiding elements.
 */
package com.alrano.android.listener;

import android.webkit.WebView;

// listener of the ad view (ad view controller)
public interface AppModuleControllerListener {
    public void onAppModuleLoaded(WebView view);
    public void onLinkClick(WebView view, String url);
    public void setLoading(WebView view, boolean isLoading);
    public void onCloseClick(WebView view);
    public void controlMedia(WebView view, String action);
    public void destroyAd(WebView view);
    
    public void showElements(WebView view);
    public void hideElements(WebView view);
}
