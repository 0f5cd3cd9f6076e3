/*
 * Holds one ad as parsed from a server JSON object, plus cache bookkeeping, and AppModuleCache
 * writes it to disk and reads it back with Java serialization. The factory fills only size, html
 * and video; timeStamp, cacheExpirye and cache stay 0 until set.
 */
package com.alrano.android.module;

import java.io.Serializable;

import org.json.JSONObject;

public class AppAd implements Serializable {
    private long timeStamp;
    /**
     * Seconds the ad stays valid after timeStamp, which is in milliseconds; 0 means it never
     * expires.
     */
    private long cacheExpirye;
    private int cache;
    private int width;
    private int height;
    private String html;
    private String video;

    public static AppAd createWithJsonData(JSONObject json) {
        if (json == null) {
            return null;
        }
        AppAd ad = new AppAd();
        ad.width = json.optInt("width");
        ad.height = json.optInt("height");
        // A missing key gives null rather than an empty string, so isVideo can test the video URL
        // against null.
        ad.html = json.optString("html", null);
        ad.video = json.optString("video", null);
        return ad;
    }

    public long getTimeStamp() {
        return timeStamp;
    }

    public void setTimeStamp(long timeStamp) {
        this.timeStamp = timeStamp;
    }

    public long getCacheExpirye() {
        return cacheExpirye;
    }

    public void setCacheExpirye(long cacheExpirye) {
        this.cacheExpirye = cacheExpirye;
    }

    public int getCache() {
        return cache;
    }

    public void setCache(int cache) {
        this.cache = cache;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public String getHtml() {
        return html;
    }

    public void setHtml(String html) {
        this.html = html;
    }

    public boolean isVideo() {
        return video != null;
    }

    public String getVideo() {
        return video;
    }
}
