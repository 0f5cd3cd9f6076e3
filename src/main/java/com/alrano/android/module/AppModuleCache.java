/*
 * Stores each ad as a serialized file named placement_timestamp in a subfolder of the app cache,
 * and looks up a placement's ad from those files. init must run first, because every other method
 * resolves names against the static folder it sets. Video files sit beside the ads with a .video
 * suffix and are never read as ads.
 */
package com.alrano.android.module;

import android.content.Context;

import com.alrano.android.util.AppLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.regex.Pattern;

// the cached ads, a file each
public class AppModuleCache {
    private static File folder;

    public static void init(Context context) {
        folder = new File(context.getCacheDir(), "alrano");
        folder.mkdirs();
    }

    /**
     * For example, placement main and timeStamp 5000 give main_5000, which is the form
     * getAvailableAdFromCache matches.
     */
    public static String getAdFileName(String placement, long timeStamp) {
        return placement + "_" + timeStamp;
    }

    public static File getFile(String fileName) {
        return new File(folder, fileName);
    }

    public static void saveAd(String fileName, AppAd ad) {
        try {
            ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(getFile(fileName)));
            out.writeObject(ad);
            out.close();
        } catch (IOException e) {
            AppLog.printStackTrace("AlraNo", e);
        }
    }

    // the oldest ad of the placement that has not expired; expired ones are deleted
    public static AppAd getAvailableAdFromCache(String placement) {
        AppAd result = null;
        for (File file : folder.listFiles()) {
            // The whole name must match, so for placement a neither a_5000.video nor a_b_5000 is
            // read; quote keeps regex characters in a placement literal.
            if (!file.getName().matches(Pattern.quote(placement) + "_\\d+")) {
                continue;
            }
            AppAd ad;
            try {
                ObjectInputStream in = new ObjectInputStream(new FileInputStream(file));
                ad = (AppAd) in.readObject();
                in.close();
            } catch (Exception e) {
                AppLog.printStackTrace("AlraNo", e);
                continue;
            }
            // timeStamp 2000 with expiry 60 gives 2000 + 60000 = 62000 ms, which is long past, so
            // that file is deleted.
            if (ad.getCacheExpirye() != 0 && ad.getTimeStamp() + ad.getCacheExpirye() * 1000 < System.currentTimeMillis()) {
                file.delete();
            } else if (result == null || ad.getTimeStamp() < result.getTimeStamp()) {
                result = ad;
            }
        }
        return result;
    }
}
