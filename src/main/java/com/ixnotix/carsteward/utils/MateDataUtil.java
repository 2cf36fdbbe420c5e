/*
 * Reads a string value from the app's own manifest meta-data by key. It returns null when the
 * package info can't be found, the application has no meta-data, or the key is absent.
 */
package com.ixnotix.carsteward.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

public class MateDataUtil {

    /**
     * 读取 AndroidManifest.xml 中 application 下的 meta-data
     */
    public static String getMetaData(Context context, String key) {
        try {
            ApplicationInfo info = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            // Bundle.getString also returns null when the stored value is not a String, such as a
            // value the manifest records as a number.
            return info.metaData == null ? null : info.metaData.getString(key);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return null;
        }
    }
}
