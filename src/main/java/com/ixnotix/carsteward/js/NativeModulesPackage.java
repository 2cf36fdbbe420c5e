/*
 * Gives React Native the app's five native modules, creating a fresh instance of each against the
 * given context on every call.
 */
package com.ixnotix.carsteward.js;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.ixnotix.carsteward.js.moduls.AMapModule;
import com.ixnotix.carsteward.js.moduls.NativeLoginModule;
import com.ixnotix.carsteward.js.moduls.NativePayModule;
import com.ixnotix.carsteward.js.moduls.NativeVoiceModule;
import com.ixnotix.carsteward.js.moduls.WeChatShareModule;

import java.util.Arrays;
import java.util.List;

public class NativeModulesPackage implements ReactPackage {

    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        // Callers find modules by the names the modules report, not by their position here;
        // Arrays.asList makes the list fixed-size.
        return Arrays.<NativeModule>asList(
                new AMapModule(reactContext),
                new NativeLoginModule(reactContext),
                new NativePayModule(reactContext),
                new NativeVoiceModule(reactContext),
                new WeChatShareModule(reactContext));
    }
}
