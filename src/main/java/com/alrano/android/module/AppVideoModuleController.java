/*
 * Downloads a video ad's file on a worker thread, rewrites the ad's html to play that file and
 * saves the ad to the cache. It then reports the status to the loader on the main thread. A static
 * set marks each placement whose download is running, from the call until the posted result runs.
 */
package com.alrano.android.module;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.alrano.android.listener.AppModuleLoaderListener;
import com.alrano.android.request.AppRequest;
import com.alrano.android.util.AppLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashSet;

public class AppVideoModuleController extends AppModuleController {
    /**
     * This is a plain HashSet that gets added to on the calling thread and removed from on the
     * main thread, so loadVideoFile belongs on the main thread too.
     */
    private static HashSet<String> downloadingPlacements = new HashSet<String>();

    public AppVideoModuleController(Context context, AppModuleLoaderListener loaderListener) {
        super(context, loaderListener);
    }

    public static boolean isPlacementDownloading(String placement) {
        return downloadingPlacements.contains(placement);
    }

    public static void loadVideoFile(final AppAd ad, final String placement, final AppModuleLoaderListener listener, final boolean toCache) {
        downloadingPlacements.add(placement);
        final String fileName = AppModuleCache.getAdFileName(placement, ad.getTimeStamp());
        // With placement video and timeStamp 5000, the file is video_5000.video beside the ad file
        // video_5000.
        final File videoFile = AppModuleCache.getFile(fileName + ".video");

        new Thread(new Runnable() {
            @Override
            public void run() {
                String status = "ad download ok";
                try {
                    byte[] video = AppRequest.download(ad.getVideo());
                    FileOutputStream out = new FileOutputStream(videoFile);
                    out.write(video);
                    out.close();
                    ad.setHtml("<video src=\"" + Uri.fromFile(videoFile) + "\" autoplay></video>");
                    // The ad is saved only after the video file is written, so a failed download
                    // leaves no ad entry and the status becomes data error.
                    AppModuleCache.saveAd(fileName, ad);
                } catch (IOException e) {
                    AppLog.printStackTrace("AlraNo", e);
                    status = "data error";
                }
                final String result = status;
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        downloadingPlacements.remove(placement);
                        listener.onModuleCompleted(result, toCache);
                    }
                });
            }
        }).start();
    }
}
