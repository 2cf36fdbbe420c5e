/*
 * Runs a few native modules on Robolectric through Host and prints each callback's first argument,
 * showing what JS would receive. getWX is called once before and once after installWeChat, so both
 * of its answers appear.
 */
package com.ixnotix.carsteward;

import com.facebook.react.bridge.Callback;
import com.ixnotix.carsteward.js.moduls.AMapModule;
import com.ixnotix.carsteward.js.moduls.NativeLoginModule;
import com.ixnotix.carsteward.js.moduls.NativeVoiceModule;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The start (see README): mvn -q test -Dtest=HostExample */
@RunWith(RobolectricTestRunner.class)
public class HostExample {

    @Test
    public void run() {
        Host host = new Host();
        AMapModule map = host.module("AMapModule");
        NativeLoginModule login = host.module("RNWXLogin");
        NativeVoiceModule voice = host.module("NativeVoiceModule");

        map.getGpsStatus(print("AMapModule.getGpsStatus"));
        login.getWX(print("RNWXLogin.getWX"));
        host.installWeChat();
        // The same module instance is reused; only the package manager's view of WeChat has
        // changed.
        login.getWX(print("RNWXLogin.getWX, WeChat installed"));
        voice.playVoice();
        // playVoice takes no callback, so this line is printed after it returns.
        System.out.println("NativeVoiceModule.playVoice: played R.raw.appleline");
    }

    private static Callback print(final String name) {
        return new Callback() {
            @Override
            public void invoke(Object... args) {
                // Reads args[0], so it expects every callback here to be called with at least one
                // argument.
                System.out.println(name + " -> " + args[0]);
            }
        };
    }
}
