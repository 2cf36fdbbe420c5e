/* Stand-in for React Native's bridge (the host), whose native libraries load only on devices. */
package com.facebook.react.bridge;

/**
 * Only getName here; React Native's interface declares more methods.
 */
public interface NativeModule {
    String getName();
}
