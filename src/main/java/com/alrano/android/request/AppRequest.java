/*
 * Sends ad requests to the configured server and downloads URLs. requestModule builds a query from
 * the key, placement, cache flag, ad set and stored session, fetches the body on a new thread and
 * hands it to the listener on the main thread. download reads any URL fully into memory and is
 * also used for video files. setServerAddress must be called before requestModule.
 */
package com.alrano.android.request;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.alrano.android.listener.AppListener;
import com.alrano.android.track.AppTracker;
import com.alrano.android.util.AppLog;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;

public class AppRequest {
    public enum TYPE { C }

    /**
     * Created once on the main looper, so results from any worker thread are delivered on the main
     * thread.
     */
    private static final Handler handler = new Handler(Looper.getMainLooper());
    private static String serverAddress;

    public static String e(String s) {
        return s;
    }

    public static void setServerAddress(String address) {
        serverAddress = address;
    }

    public static void requestModule(Context context, TYPE type, Map<String, String> params, String apiKey, String placement,
            boolean toCache, String adSetId, final AppListener listener) {
        String[] query = {"type", type.name(), "apiKey", apiKey, "placement", placement, "cache", String.valueOf(toCache),
                "adSetId", adSetId, "session", AppTracker.getSessionStore()};
        Uri.Builder builder = Uri.parse(serverAddress).buildUpon();
        // Entries alternate name and value, and a null value drops its pair; e.g. with no session
        // stored the query is type=C&apiKey=key&placement=p&cache=true&adSetId=set.
        for (int i = 0; i < query.length; i += 2) {
            if (query[i + 1] != null) {
                builder.appendQueryParameter(query[i], query[i + 1]);
            }
        }
        final String url = builder.build().toString();

        new Thread(new Runnable() {
            @Override
            public void run() {
                ArrayList<String> response = new ArrayList<String>();
                try {
                    response.add(new String(download(url), "UTF-8"));
                } catch (IOException e) {
                    AppLog.printStackTrace("AlraNo", e);
                    // null, not an empty list, tells the listener the request failed.
                    response = null;
                }
                final ArrayList<String> result = response;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onServerSync(result);
                    }
                });
            }
        }).start();
    }

    public static byte[] download(String url) throws IOException {
        InputStream in = new URL(url).openStream();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int count;
        // read may fill less than the buffer, so only count bytes are copied each time.
        while ((count = in.read(buffer)) != -1) {
            out.write(buffer, 0, count);
        }
        in.close();
        return out.toByteArray();
    }
}
