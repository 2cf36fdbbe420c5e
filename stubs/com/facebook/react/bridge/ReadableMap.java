/* Stand-in for React Native's bridge (the host), whose native libraries load only on devices. */
package com.facebook.react.bridge;

/**
 * Lacks hasKey and the other getters of React Native's interface.
 */
public interface ReadableMap {
    String getString(String name);

    int getInt(String name);

    double getDouble(String name);
}
