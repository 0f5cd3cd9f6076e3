/*
 * Gives the ad page's script a set of named methods under NAME, and each one hands its arguments
 * to the controller listener together with the WebView this bridge was built for. Script calls
 * come in on a WebView worker thread, not the UI thread, so every method only posts a Runnable to
 * the view. The listener then runs later, in the order the calls were posted. One instance serves
 * one WebView.
 */
package com.alrano.android.advert;

import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.alrano.android.listener.AppModuleControllerListener;

// the ad page's bridge; each call reaches the controller on the main thread
public class AppJSInterface {
    /**
     * The page calls the bridge through this global name, e.g. AlraNoBridge.close();
     * AppModuleController registers the bridge under it.
     */
    public static final String NAME = "AlraNoBridge";

    private final WebView view;
    private final AppModuleControllerListener listener;

    public AppJSInterface(WebView view, AppModuleControllerListener listener) {
        this.view = view;
        this.listener = listener;
    }

    public static String e(String s) {
        return s;
    }

    @JavascriptInterface
    public void close() {
        // Calling the listener directly here would touch views off the UI thread; posting also
        // means the work has not happened yet when close() returns to the script.
        view.post(new Runnable() {
            @Override
            public void run() {
                listener.onCloseClick(view);
            }
        });
    }

    @JavascriptInterface
    public void openLink(final String url) {
        view.post(new Runnable() {
            @Override
            public void run() {
                listener.onLinkClick(view, url);
            }
        });
    }

    @JavascriptInterface
    public void setLoading(final boolean isLoading) {
        view.post(new Runnable() {
            @Override
            public void run() {
                listener.setLoading(view, isLoading);
            }
        });
    }

    @JavascriptInterface
    public void controlMedia(final String action) {
        view.post(new Runnable() {
            @Override
            public void run() {
                listener.controlMedia(view, action);
            }
        });
    }

    @JavascriptInterface
    public void destroy() {
        view.post(new Runnable() {
            @Override
            public void run() {
                listener.destroyAd(view);
            }
        });
    }

    @JavascriptInterface
    public void showElements() {
        view.post(new Runnable() {
            @Override
            public void run() {
                listener.showElements(view);
            }
        });
    }

    @JavascriptInterface
    public void hideElements() {
        view.post(new Runnable() {
            @Override
            public void run() {
                listener.hideElements(view);
            }
        });
    }
}
