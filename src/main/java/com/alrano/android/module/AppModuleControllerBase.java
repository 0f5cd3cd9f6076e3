/*
 * Common state of ad controllers: the cache flag returned in the finish status and an optional app
 * listener, plus the lifecycle each controller implements.
 */
package com.alrano.android.module;

import android.content.Context;

import com.alrano.android.listener.AppModuleListener;

public abstract class AppModuleControllerBase {
    protected boolean toCache;
    protected AppModuleListener listener;

    public static String e(String s) {
        return s;
    }

    public static void onCached(AppModuleListener listener, String placement) {
        // The listener may be unset, so a null one is skipped rather than called.
        if (listener != null) {
            listener.onModuleCached(placement);
        }
    }

    public void setModuleToCacheRequest(boolean toCache) {
        this.toCache = toCache;
    }

    public void setListener(AppModuleListener listener) {
        this.listener = listener;
    }

    public abstract void loadingModule(Context context, String placement, AppAd ad);

    public abstract void pause();

    public abstract void resume();

    public abstract void destroyModule();
}
