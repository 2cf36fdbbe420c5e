/*
 * Sets up the app process: it stores the Application in Utils at start-up and gives React Native
 * one package that builds the app's native modules.
 */
package com.ixnotix.carsteward;

import android.app.Application;

import com.facebook.react.ReactPackage;
import com.ixnotix.carsteward.js.NativeModulesPackage;
import com.ixnotix.carsteward.utils.Utils;

import java.util.Arrays;
import java.util.List;

public class MainApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        // Runs right after the framework's own setup, so code started later can reach the
        // Application through Utils.getApp.
        Utils.init(this);
    }

    // React Native 从这里取得本应用的原生模块包
    public List<ReactPackage> getPackages() {
        return Arrays.<ReactPackage>asList(new NativeModulesPackage());
    }
}
