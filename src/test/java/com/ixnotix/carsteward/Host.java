/*
 * For each Robolectric test, builds what React Native would normally provide: the real
 * MainApplication, a ReactApplicationContext on it, and a started Activity made the context's
 * current one. It also creates every native module from the app's packages and indexes each by the
 * name it reports. Tests fetch modules by that name and can make the package manager report WeChat
 * as installed. Answers collects JS callback calls in a queue, so a test can wait for calls made
 * on other threads.
 */
package com.ixnotix.carsteward;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Bundle;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** React Native's part, done by hand: a context on the application, a current activity, the packages' modules. */
public class Host {
    /**
     * The cast fails unless Robolectric created MainApplication as the test application.
     */
    public final MainApplication app = (MainApplication) RuntimeEnvironment.getApplication();
    public final ReactApplicationContext reactContext = new ReactApplicationContext(app);
    /**
     * setup takes the activity through create, start and resume, so it is in the foreground.
     */
    public final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final Map<String, NativeModule> modules = new HashMap<>();

    public Host() {
        // the device: the player can read the app's sounds
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // Making this activity current lets modules that start activities or show dialogs find one
        // through the context.
        reactContext.onHostResume(activity);
        for (ReactPackage reactPackage : app.getPackages()) {
            for (NativeModule module : reactPackage.createNativeModules(reactContext)) {
                // A later module with the same name replaces an earlier one in the map.
                modules.put(module.getName(), module);
            }
        }
    }

    @SuppressWarnings("unchecked")
    public <T extends NativeModule> T module(String name) {
        // Returns null for an unknown name. A wrong T fails only with a ClassCastException where
        // the caller assigns the result.
        return (T) modules.get(name);
    }

    /** Stands in for an installed WeChat: its package, with the signature and SDK version the OpenSDK checks. */
    public void installWeChat() {
        PackageInfo info = new PackageInfo();
        info.packageName = "com.tencent.mm";
        // The signature is read by reflection from the SDK's own constant, so it matches what the
        // bundled OpenSDK compares against.
        info.signatures = new Signature[]{new Signature((String) ReflectionHelpers.getStaticField(
                ReflectionHelpers.loadClass(getClass().getClassLoader(), "com.tencent.mm.opensdk.openapi.WXApiImplComm"),
                "WX_APP_SIGNATURE"))};
        info.applicationInfo = new android.content.pm.ApplicationInfo();
        info.applicationInfo.packageName = info.packageName;
        // The build entries have to live in the application's meta-data bundle, so one is created
        // here before it is filled.
        info.applicationInfo.metaData = new Bundle();
        info.applicationInfo.metaData.putInt("com.tencent.mm.BuildInfo.OPEN_SDK_VERSION", 0x28000000);
        info.applicationInfo.metaData.putString("com.tencent.mm.BuildInfo.OPEN_SDK_PAY_ENTRY_CLASSNAME",
                "com.tencent.mm.plugin.base.stub.WXPayEntryActivity");
        // Registers the package so later lookups for it succeed; getWX answers differently before
        // and after this call.
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    /** A JS callback: what it is called with, in order. */
    public static class Answers implements Callback {
        /**
         * A thread-safe queue, since modules may invoke callbacks from background threads, as the
         * Alipay payment does.
         */
        private final LinkedBlockingQueue<Object[]> calls = new LinkedBlockingQueue<>();

        @Override
        public void invoke(Object... args) {
            calls.add(args);
        }

        public Object[] next(long seconds) throws InterruptedException {
            // Waits up to the given seconds: 0 only checks, and null means no call arrived in
            // time.
            return calls.poll(seconds, TimeUnit.SECONDS);
        }
    }
}
