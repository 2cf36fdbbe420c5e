/* Stand-in for React Native's bridge (the host), whose native libraries load only on devices. */
package com.facebook.react.bridge;

public class Arguments {
    public static WritableMap createMap() {
        return new WritableNativeMap();
    }
}
