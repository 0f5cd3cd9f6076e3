/*
 * Shows one cached ad in a WebView laid over the Activity and turns page and bridge events into
 * loader and app callbacks. loadingModule builds the view hidden, wires the page client and the
 * JavaScript bridge, adds the view centred at the ad's size and loads the html. When the page
 * finishes, the view is made visible and shown is reported. Closing or destroying removes and
 * destroys the view, clears the field and tells the loader the ad is off screen and done.
 */
package com.alrano.android.module;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.alrano.android.advert.AppJSInterface;
import com.alrano.android.listener.AppModuleControllerListener;
import com.alrano.android.listener.AppModuleLoaderListener;

public class AppModuleController extends AppModuleControllerBase implements AppModuleControllerListener {
    private final Context context;
    private final AppModuleLoaderListener loaderListener;
    private String placement;
    private WebView webView;

    public AppModuleController(Context context, AppModuleLoaderListener loaderListener) {
        this.context = context;
        this.loaderListener = loaderListener;
    }

    @Override
    public void loadingModule(Context context, String placement, AppAd ad) {
        this.placement = placement;
        webView = new WebView(context);
        webView.getSettings().setJavaScriptEnabled(true);
        // a video ad plays a file of the cache folder
        webView.getSettings().setAllowFileAccess(true);
        // Stays hidden until onPageFinished shows it, so a half-loaded page is not seen.
        webView.setVisibility(View.INVISIBLE);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                onAppModuleLoaded(view);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                onLinkClick(view, url);
                // Returning true stops the WebView from navigating; the link opens in another app
                // instead.
                return true;
            }
        });
        // The bridge holds this controller, so page calls land in the listener methods below.
        webView.addJavascriptInterface(new AppJSInterface(webView, this), AppJSInterface.NAME);
        ((Activity) context).addContentView(webView, new FrameLayout.LayoutParams(ad.getWidth(), ad.getHeight(), Gravity.CENTER));
        webView.loadDataWithBaseURL("file:///", ad.getHtml(), "text/html", "UTF-8", null);
    }

    @Override
    public void pause() {
        if (webView != null) {
            webView.onPause();
        }
    }

    @Override
    public void resume() {
        if (webView != null) {
            webView.onResume();
        }
    }

    @Override
    public void destroyModule() {
        if (webView != null) {
            destroyAd(webView);
        }
    }

    @Override
    public void onAppModuleLoaded(WebView view) {
        view.setVisibility(View.VISIBLE);
        loaderListener.onModuleDisplayed(true);
        if (listener != null) {
            listener.onModuleShown(placement);
        }
    }

    @Override
    public void onLinkClick(WebView view, String url) {
        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    @Override
    public void setLoading(WebView view, boolean isLoading) {
        // This only toggles visibility, so setLoading(false) can show the view before the page
        // finishes.
        view.setVisibility(isLoading ? View.INVISIBLE : View.VISIBLE);
    }

    @Override
    public void onCloseClick(WebView view) {
        // The loader hears the ad is done before the app hears closed; destroy from the page goes
        // to destroyAd alone and never reports closed.
        destroyAd(view);
        if (listener != null) {
            listener.onModuleClosed(placement);
        }
    }

    @Override
    public void controlMedia(WebView view, String action) {
        // An action such as pause runs m.pause() on every video and audio element of the page.
        view.evaluateJavascript("document.querySelectorAll('video,audio').forEach(function(m) { m." + action + "(); });", null);
    }

    @Override
    public void destroyAd(WebView view) {
        ViewGroup parent = (ViewGroup) view.getParent();
        if (parent != null) {
            parent.removeView(view);
        }
        view.destroy();
        // Clearing the field turns later pause, resume and destroyModule calls into no-ops, so a
        // closed ad is not destroyed twice.
        webView = null;
        loaderListener.onModuleDisplayed(false);
        // The finish status carries the flag from setModuleToCacheRequest back to the loader.
        loaderListener.onModuleCompleted("ad closed", toCache);
    }

    @Override
    public void showElements(WebView view) {
        view.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
    }

    @Override
    public void hideElements(WebView view) {
        view.setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
    }
}
