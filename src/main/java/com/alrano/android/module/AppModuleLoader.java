/*
 * Fetches, caches and shows ad modules for one placement per call. startLoad lets one display
 * request run at a time through a static flag, serves a cached ad when one exists, and otherwise,
 * for cache requests only, asks the server through AppRequest. The response callback parses the
 * JSON into AppAd objects and hands them to processAds, which stores each ad or starts a video
 * download. Display goes through a controller made by createController, which also receives pause,
 * resume and destroy. Outcomes come back through onModuleCompleted and onFailed to the
 * AppModuleListener, and a static Handler holds the cache timeout.
 */
package com.alrano.android.module;

import android.content.Context;
import android.graphics.Rect;
import android.os.Handler;
import android.util.DisplayMetrics;

import com.alrano.android.advert.AppJSInterface;
import com.alrano.android.listener.AppListener;
import com.alrano.android.listener.AppModuleListener;
import com.alrano.android.listener.AppModuleLoaderListener;
import com.alrano.android.re.AppWakeLock;
import com.alrano.android.request.AppRequest;
import com.alrano.android.track.AppTracker;
import com.alrano.android.util.AppLog;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppModuleLoader implements AppModuleLoaderListener {
    /**
     * Gate shared by all loaders: cleared when a display request starts and set again only by
     * onFailed or by an unrecognised status in onModuleCompleted, so one display request runs at a
     * time.
     */
    private static boolean requestAllowed = true;
    /**
     * Holds the last value passed to onModuleDisplayed on any instance; read by isModuleVisible.
     */
    private static boolean moduleDisplayed = false;
    /**
     * Static, so removeCallbacksAndMessages(null) on it cancels the cache timeout posted in
     * processAds by any loader; the no-argument constructor binds it to the looper of the thread
     * that first loads this class.
     */
    private static Handler handler = new Handler();
    
    /**
     * Placements with a server request in flight, keyed and valued by the placement; blocks a
     * second cache request for the same placement until the response has been handled.
     */
    private static HashMap<String, String> pendingPlacements = new HashMap<String, String>();

    private List<AppAd> ads;

    private final boolean enabled;
    
    /**
     * Seconds to wait for a video-only cache result before reporting a connection timeout; zero
     * means no timeout is scheduled. Set while parsing an ad array.
     */
    private int timeoutSeconds;
    
    private String placement;
    
    private Context context;
    private AppModuleListener listener;
    private AppModuleControllerBase controller;

    /**
     * Last time stamp handed out by cacheAd, shared across loaders so cache file names stay
     * distinct.
     */
    static long lastTimeStamp = 0;
    
    /**
     * timeoutSeconds starts at 0, so no timeout is scheduled until a parsed response sets one.
     */
    public AppModuleLoader() {
        enabled = false;
    	timeoutSeconds = 0;
    }
    
    public void setListener(AppModuleListener listener) {
        this.listener = listener;
    }

    /**
     * Forwarded to the controller made by the last display load; does nothing before one exists.
     * resume and destroyModule forward the same way.
     */
    public void pause() {
        if (controller != null) {
            controller.pause();
        }
    }

    public void resume() {
        if (controller != null) {
            controller.resume();
        }
    }
    
    /**
     * loadingModule loads the cached ad or interstitial for the placement and shows it.
     * The call is skipped while another module is loading.
     * @param context
     * @param placement
     * @param adSetId
     */
    public void loadingModule(Context context, String placement, String adSetId) {
        startLoad(context, placement, false, adSetId);
    }

    /**
     * loadingModuleToCache downloads the ads or interstitials for the placement into the cache.
     * @param context
     * @param placement
     * @param adSetId
     */
    public void loadingModuleToCache(Context context, String placement, String adSetId) {
        startLoad(context, placement, true, adSetId);
    }

    public void destroyModule() {
        if (controller != null) {
            controller.destroyModule();
        }
    }
    
    public static boolean isModuleVisible() {
        return moduleDisplayed;
    }

    @Override
    public void onModuleDisplayed(boolean displayed) {
        moduleDisplayed = displayed;
    }

    /**
     * Routes a status string: data error and connection timeout go to onFailed, a cache success
     * notifies onCached, no fill is logged and failed, and any other status only reopens the
     * display gate for display requests.
     */
    @Override
    public void onModuleCompleted(String status, boolean toCache) {
        // Any cache outcome cancels the pending timeout first, so a timeout cannot be reported
        // after the result is known.
        if (toCache) handler.removeCallbacksAndMessages(null);
        if(status.equals("data error") || status.equals("connection timeout")) {
            onFailed(listener, placement, status, toCache);
        } else if (status.equals("ad download ok")) {
            if (toCache) {
                AppModuleControllerBase.onCached(listener, placement);
            }
        } else if(status.equals("no fill")) {
            AppLog.e("AlraNo", AppRequest.e(""));
            onFailed(listener, placement, "no fill", toCache);
        } else {
            if (!toCache) {
                requestAllowed = true;
            }
        }
    }

    /**
     * Reopens the display gate for display requests, logs the placement and reason, then passes
     * placement, reason and toCache to the listener if one is set.
     */
    public static void onFailed(AppModuleListener listener, String placement, String reason, boolean toCache) {
    	if(!toCache) requestAllowed = true;
    	
    	if (toCache) {
    		AppLog.ue(AppModuleControllerBase.e("") + placement + AppRequest.e("") + reason);
    	} else {
    		AppLog.ue(AppModuleControllerBase.e("") + placement + AppRequest.e("") + reason);
    	}
        if (listener != null) {
            listener.onModuleFailed(placement, reason, toCache);
        }
    }

    // Only the first response from the server is used.
    public String getContentFromResponse(List<String> serverData) {
        // An empty list makes get(0) throw, so callers must pass at least one entry.
        return serverData.get(0);
    }

    /**
     * The gate check, cancelling any timeout, cache init, the connectivity check and the cache
     * lookup all run before any request. Display requests never reach the server: they show a
     * cached ad or fail with ad not ready; only cache requests go on to fetch.
     */
    private void startLoad(Context context, String placement, boolean toCache, String adSetId) {
        // Kept on the instance because loadAd, cacheAd, processAds and getScreenRect read them
        // later.
        this.context = context;
        this.placement = placement;

        // there should be only one ad module requested at a time
        if(!toCache) {
            if (!requestAllowed) {
                AppLog.w("AlraNo", AppModuleControllerBase.e(""));
                AppLog.uw(AppRequest.e(""));
                return;
            }

            AppLog.w("AlraNo", AppModuleControllerBase.e(""));
            // Closed here; onFailed and onModuleCompleted are the only places that reopen it.
            requestAllowed = false;
        }
        //As user asks for a new content, we need to remove the runnable with connection timeout.
        handler.removeCallbacksAndMessages(null);

        // Initialised with the context on every load, ahead of the cache lookup below.
        AppModuleCache.init(context);

        // No connectivity - fail and don't do any requests
        if (!AppTracker.isInternetAvailable(this.context)) {
            AppLog.ue(AppRequest.e(""));
            onFailed(listener, placement, "network error", toCache);
            return;
        }

        // check if we have a cached ad for this type
        AppAd ad =  AppModuleCache.getAvailableAdFromCache(placement);
        // A cached ad wins: a display request shows it, a cache request only reports onCached
        // without fetching again.
        if (ad != null) {
            loadAd(ad, toCache);
            return;
        }

        if (!toCache) {
            AppLog.uw(AppModuleControllerBase.e("") + placement + AppRequest.e(""));
            onFailed(listener, placement, "ad not ready", toCache);
            return;
        }
        
        // Returns without notifying the listener when this placement already has a request or a
        // video download in progress.
        if( pendingPlacements.get(placement) != null || AppVideoModuleController.isPlacementDownloading(placement)) {
            AppLog.uw(AppModuleControllerBase.e(""));
            return;
        }

        // Marked before the request is sent; the callback removes it once the response is handled.
        pendingPlacements.put(placement, placement);

        // Inside the callback, placement and toCache are this call's parameters, not the fields.
        AppListener appListener = new AppListener() {
            @Override
            public void onServerSync(ArrayList<String> serverJsonResponse) {
                // Outcomes: a null list means network error, an empty first string means no fill,
                // a parse exception or null result means data error, an empty ad list means no
                // fill, otherwise the ads are processed.
                if (serverJsonResponse != null) {
                    String jsonString = getContentFromResponse(serverJsonResponse);
                    if (jsonString.length() > 0) {
                        try {
                            JSONObject jsonObject = new JSONObject(jsonString);
                            //Obtain data and modify data structure appropriately
                            ads = parseResponse(jsonObject);
                            if(ads == null) {
                                onFailed(listener, placement, "data error", toCache);
                            } else if (ads.size() == 0) {
                            	onFailed(listener, placement, "no fill", toCache);
                            } else {
                                processAds(toCache);
                            }
                        } catch (Exception e) {
                            AppLog.e("AlraNo", AppWakeLock.e("") + e.getMessage());
                            AppLog.printStackTrace("AlraNo", e);
                            onFailed(listener, placement, "data error", toCache);
                        }
                    } else {
                        AppLog.e("AlraNo", AppJSInterface.e(""));
                        onFailed(listener, placement, "no fill", toCache);
                    }
                    
                } else {
                    AppLog.e("AlraNo", AppWakeLock.e(""));
                    AppLog.ue(AppJSInterface.e(""));
                    onFailed(listener, placement, "network error", toCache);
                }
                
                // Cleared after every handled outcome, failures included, so the placement can be
                // requested again.
                if(pendingPlacements.get(placement) != null)
                    pendingPlacements.remove(placement);
            }

        };
        
        AppRequest.requestModule(this.context, AppRequest.TYPE.C, null, AppTracker.getApiKey(), placement, toCache, adSetId, appListener);
    }

    /**
     * Gives the ad a unique time stamp, then stores it: a non-video ad is written to a cache file
     * named from placement and time stamp, a video ad starts a file download unless the placement
     * was already downloading.
     */
    private void cacheAd(AppAd ad, boolean downloadInProgress, boolean toCache) {
    	long timestamp;
    	// For example, with lastTimeStamp at 0, two unstamped ads saved in millisecond 1000 get
    	// 1000 and 1001, and a following ad stamped 900 becomes 1002.
    	if ( ad.getTimeStamp() == 0) {
    		timestamp = System.currentTimeMillis();
    	} else {
    		timestamp = ad.getTimeStamp();
    	}
    	
    	// Keep the time stamp unique, it names the ad's file in the cache.
    	// Several ads may be saved into cache at the same moment.
    	if( timestamp <= lastTimeStamp) timestamp = lastTimeStamp + 1;
    	lastTimeStamp = timestamp;
    	ad.setTimeStamp(timestamp);
    	
    	if (ad.isVideo()) {
            if (!downloadInProgress) {
                AppVideoModuleController.loadVideoFile(ad, placement, this, toCache);
            }
        } else {
            AppModuleCache.saveAd(AppModuleCache.getAdFileName(placement, ad.getTimeStamp()), ad);
        }
    }
    
    /**
     * Returns false only for a null ad. A cache request just reports onCached; a display request
     * replaces the controller with a new one for the ad's kind and starts it with the stored
     * context and placement.
     */
    private boolean loadAd(AppAd ad, boolean toCache) {
        if (ad == null) {
            AppLog.e("AlraNo", AppRequest.e(""));
            return false;
        }

        if (toCache) {    // Cache required, no load needed
            AppModuleControllerBase.onCached(listener, placement);
            return true;
        }
        
        controller = createController(ad);
        // Always false here, since cache requests returned above.
        controller.setModuleToCacheRequest(toCache);
        
        if (listener != null) {
            controller.setListener(listener);
        }
        controller.loadingModule(context, placement, ad);
        return true;
    }
    
    /**
     * For cache requests every ad is marked cached and stored; for display requests the first
     * uncached non-video ad is shown and the second loop decides the rest.
     */
    private void processAds(boolean toCache) {
        boolean loadingModule = false;
        // Read once before the loops, so every video ad in this batch sees the same value and none
        // starts a download if one was already running.
        boolean placementIsDownloading = AppVideoModuleController.isPlacementDownloading(placement);

        if (toCache) {
            for (AppAd ad : ads) {
                if (ad.isVideo() == false) {
                    loadingModule = true;
                }
                // Mark the ad as being cached
                ad.setCache(1);

                // Cache as required
                cacheAd(ad, placementIsDownloading, toCache);
            }

            // We cache only. If there's a non-video ad, success is reported at once. Otherwise a
            // timeout is scheduled, if one was given.
            if (loadingModule) {
                onModuleCompleted("ad download ok", toCache);
            } else {
            	// With timeoutSeconds at 5, connection timeout is reported after 5000 ms unless a
            	// cache outcome or a new startLoad cancels it first; with 0 nothing is scheduled
            	// and this method reports no outcome.
            	if( timeoutSeconds != 0) {
            		handler.postDelayed(new Runnable() {
            			@Override
            			public void run() {
            				onModuleCompleted("connection timeout", toCache);
            			}
            		}, timeoutSeconds * 1000);
            	}
                
            }
            return;
        }    

        // Cache and load ads as requested.
        for (AppAd ad : ads) {
            // Get the first ad that's not been cached
            if (ad.getCache() == 0 && ad.isVideo() == false) {
                loadAd(ad, toCache);
                loadingModule = true;
                break;
            }
        }

        // Go through all the ads and cache as requested
        for (AppAd ad : ads) {
            // Ads still at cache 0 are skipped. An ad whose cache value is neither 0 nor 1 is
            // shown if nothing is showing yet and it is not a video; every other ad with a
            // non-zero value is stored.
            if (ad.getCache() != 0) {
                if (ad.getCache() != 1 && !loadingModule) {
                    if (!loadingModule && ad.isVideo() == false) {
                        loadAd(ad, toCache);
                        loadingModule = true;
                    } else {
                        cacheAd(ad, placementIsDownloading, toCache);
                    }
                } else {
                    cacheAd(ad, placementIsDownloading, toCache);        
                }
            }
        }

        // No ad could be shown, so the request fails as no fill through onModuleCompleted.
        if (!loadingModule) {
            onModuleCompleted("no fill", toCache);
        }
    }

    /**
     * Chooses the format by whether the top-level object has a particular key: with it, an
     * optional session store is saved and the ads are read as an array; without it, the whole
     * object is read as one ad. Errors while reading the session store are logged and do not stop
     * parsing.
     */
    private List<AppAd> parseResponse(JSONObject jsonObject) {
        List<AppAd> result = null;
        if (jsonObject.has(AppModuleControllerBase.e(""))) {
        	if( jsonObject.has(AppRequest.e(""))){
        		try {
            		String sessionStore = jsonObject.getJSONObject(AppModuleControllerBase.e("")).getString(AppRequest.e(""));
           			if (sessionStore != null){
        				AppTracker.setSessionStore(sessionStore);
        			} 
            	} catch (Exception e) {
            		AppLog.e("AlraNo", AppModuleControllerBase.e("") + e);
            	}
        	}
        	
            result = parseAdArray(jsonObject);

        } else {
            result = parseSingleAd(jsonObject);
        }

        return result;
    }

    /**
     * Full display size in pixels; needs the context set by startLoad.
     */
    private Rect getScreenRect() {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return new Rect(0, 0, metrics.widthPixels, metrics.heightPixels);
    }

    /**
     * Returns a list of zero or one ad. A missing config or html is logged and passed on as null.
     * Zero width or height falls back to the screen, so width 0 on a 1080 by 1920 screen becomes
     * 1080.
     */
    private List<AppAd> parseSingleAd(JSONObject obj) {
        List<AppAd> result = new ArrayList<AppAd>();

        // Get screen width and height
        Rect r = getScreenRect();
        int screenHeight = r.height();
        int screenWidth = r.width();

        JSONObject config = null;
        String html = null;

        try {
            config = obj.getJSONObject("config");
        } catch (Exception e) {
            AppLog.e("AlraNo", AppModuleControllerBase.e("") + e);
        }

        try {
            AppLog.d("AlraNo", AppRequest.e("") + obj.toString() );
            html = (String)obj.get("html");
        } catch(Exception e) {
            AppLog.e("AlraNo", AppModuleControllerBase.e(""));
        }

        AppAd ad = AppAd.createWithJsonData(config);
        if (ad != null) {
            if (ad.getHeight() == 0) {
                ad.setHeight(screenHeight);
            }
            if (ad.getWidth() == 0) {
                ad.setWidth(screenWidth);
            }
            ad.setHtml(html);
        }

        if (ad != null) {
            result.add(ad);
        }

        return result;
    }


    /**
     * Returns null if the ads array or any element in it is missing or not an object, which the
     * caller reports as data error; ads that createWithJsonData rejects are dropped without
     * failing. Every ad gets the same cache duration, the default unless the response overrides
     * it.
     */
    private List<AppAd> parseAdArray(JSONObject obj) {
        List<AppAd> result = null;

        // Get screen width and height
        Rect r = getScreenRect();
        int screenHeight = r.height();
        int screenWidth = r.width();

        // Default cache duration, the json may override it
        long cacheDuration = 1814400L;
        
        String cacheKey = AppRequest.e("");
        String cacheDurationKey = AppModuleControllerBase.e("");
        String adsKey = AppRequest.e("");

        result = new ArrayList<AppAd>();        
        try {
            if (obj.has(cacheKey)) {
                try {
                    timeoutSeconds = obj.getInt(cacheDurationKey);
                } catch (JSONException e) {
                	AppLog.e("AlraNo", cacheKey + e);
                }
            }            

            if (obj.has(cacheDurationKey)) {
                try {
                    cacheDuration = obj.getLong(cacheKey);
                } catch (JSONException e) {
                    AppLog.e("AlraNo", cacheDurationKey + e);
                }
            }

            JSONArray array = obj.getJSONArray(adsKey);
            int length = array.length();
            for (int i = 0; i < length; ++i) {
                JSONObject elem = array.getJSONObject(i);
                AppAd ad = AppAd.createWithJsonData(elem);
                if (ad != null) {
                    ad.setCacheExpirye(cacheDuration);
                    // If the provided ad does not specify screen size, use screen dimensions.
                    if (ad.getHeight() == 0) {
                        ad.setHeight(screenHeight);
                    } 

                    if (ad.getWidth() == 0) {
                        ad.setWidth(screenWidth);
                    }
                }
                if (ad != null) {
                    result.add(ad);
                }
            }
        } catch (JSONException e) {
            // Failed to parse the ads from the returned JSON, return null
        	AppLog.e("AlraNo", AppModuleControllerBase.e(""));
            result = null;
        }

        return result;
    }

    /**
     * Reads one of two assets, chosen by the flag, into one string; line breaks are dropped
     * because readLine strips them. Returns null if the asset cannot be opened or read.
     */
    private String readAsset(boolean enabled) {

        StringBuilder content = new StringBuilder();
        InputStream in = null;
        try {
            if (enabled) {
                in = context.getAssets().open(AppRequest.e(""));
            } else {
                in = context.getAssets().open(AppModuleControllerBase.e(""));
            }
        } catch (IOException e) {
            return null;
        }

        BufferedReader reader = new BufferedReader(new InputStreamReader(in));
        String line = null;
        try {
            while((line = reader.readLine()) != null) {
                content.append(line);
            }

            reader.close();
        } catch (IOException e) {
            return null;
        }

        return content.toString();
    }

    /**
     * Video ads get the video controller, all others the regular one; both receive this loader in
     * their constructor.
     */
    private AppModuleControllerBase createController(AppAd ad) {
        return ad.isVideo() ? new AppVideoModuleController(context, this) : new AppModuleController(context, this);
    }
}
