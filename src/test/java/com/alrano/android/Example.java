/*
 * Runs the library end to end inside Robolectric against the server given by the server property,
 * by default a local one on port 8080. It caches one placement and waits for the listener's first
 * event. If the ad was cached, it shows the ad, fires page-finished and prints visibility, then
 * closes the ad through the bridge and prints visibility again. Each listener callback is printed
 * and stored in event, which drives the wait.
 */
package com.alrano.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;
import com.alrano.android.advert.AppJSInterface;
import com.alrano.android.listener.AppModuleListener;
import com.alrano.android.module.AppModuleLoader;
import com.alrano.android.request.AppRequest;
import com.alrano.android.track.AppTracker;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;

// the README's example
@RunWith(RobolectricTestRunner.class)
public class Example implements AppModuleListener {
    private String event;

    @Test
    public void run() throws Exception {
        String placement = System.getProperty("placement", "main");
        AppTracker.setApiKey("example-key");
        AppRequest.setServerAddress(System.getProperty("server", "http://127.0.0.1:8080/"));
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AppModuleLoader loader = new AppModuleLoader();
        loader.setListener(this);
        loader.loadingModuleToCache(activity, placement, null);
        // Results are posted to the main looper from worker threads, and the paused Robolectric
        // looper runs them only when idled.
        while (event == null) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        if (event.startsWith("cached")) {
            loader.loadingModule(activity, placement, null);
            // The activity has no layout of its own, so the ad view added by the controller is the
            // first child of the content view.
            WebView view = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
            shadowOf(view).getWebViewClient().onPageFinished(view, null);
            print("visible " + AppModuleLoader.isModuleVisible());
            ((AppJSInterface) shadowOf(view).getJavascriptInterface(AppJSInterface.NAME)).close();
            shadowOf(Looper.getMainLooper()).idle();
            print("visible " + AppModuleLoader.isModuleVisible());
        }
    }

    private void print(String line) {
        System.out.println(event = line);
    }

    public void onModuleFailed(String placement, String reason, boolean toCache) { print(reason + " " + placement); }
    public void onModuleCached(String placement) { print("cached " + placement); }
    public void onModuleShown(String placement) { print("shown " + placement); }
    public void onModuleClosed(String placement) { print("closed " + placement); }
}
