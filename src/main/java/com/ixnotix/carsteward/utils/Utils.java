/*
 * Holds the process-wide Application that MainApplication.onCreate passes in; getApp returns null
 * if called before init.
 */
package com.ixnotix.carsteward.utils;

import android.app.Application;

public class Utils {

    private static Application sApp;

    // 在 Application.onCreate 中调用
    public static void init(Application app) {
        sApp = app;
    }

    public static Application getApp() {
        return sApp;
    }
}
