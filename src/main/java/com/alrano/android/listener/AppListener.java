/*
 * Receives a one-element list holding the response body, or null when the download failed.
 */
package com.alrano.android.listener;

import java.util.ArrayList;

public interface AppListener {
    public void onServerSync(ArrayList<String> serverJsonResponse);
}
