/*
 * Tests the map module against Robolectric's shadow LocationManager, activity and dialog. It
 * covers the app-settings Intent, the GPS status answer, the prompt that leads to location
 * settings, and getLocation with and without a position. getLocation answers asynchronously, so
 * locate feeds positions and advances the main looper in small steps until the module's callback
 * shows up, failing after a fixed number of steps.
 */
package com.ixnotix.carsteward.js.moduls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;

import com.facebook.react.bridge.ReadableMap;
import com.ixnotix.carsteward.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class AMapModuleTest {
    private final Host host = new Host();
    private final AMapModule module = host.module("AMapModule");
    /**
     * Taken from the same application the module runs on, so provider changes made through its
     * shadow are what the module sees.
     */
    private final LocationManager locationManager = (LocationManager) host.app.getSystemService(Context.LOCATION_SERVICE);

    @Test
    public void openAppSettingsShowsThisAppsDetails() {
        module.openAppSettings();
        Intent started = shadowOf(host.activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, started.getAction());
        // The data URI is the package scheme followed by this app's package name.
        assertEquals("package:com.ixnotix.carsteward", started.getDataString());
    }

    @Test
    public void gpsStatusIsOnWithAnyProviderAndOffWithNone() throws Exception {
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        Host.Answers answers = new Host.Answers();
        // One Answers collects both calls in order: the first next(0) is the network-only result
        // and the second is the all-off result.
        module.getGpsStatus(answers);
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        module.getGpsStatus(answers);
        // getGpsStatus reports its code as a String, unlike the int code in getLocation's answer.
        assertEquals("0", ((ReadableMap) answers.next(0)[0]).getString("code"));
        assertEquals("-1", ((ReadableMap) answers.next(0)[0]).getString("code"));
    }

    @Test
    public void goToOpenGpsAsksThenOpensLocationSettings() {
        module.goToOpenGps();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        // Clicking runs the button's listener; idling the main looper then runs any work it posted
        // before the started Intent is checked.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The settings screen is launched for a result, so it is read from the started-for-result
        // queue.
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS,
                shadowOf(host.activity).getNextStartedActivityForResult().intent.getAction());
    }

    @Test
    public void getLocationAnswersTheFix() throws Exception {
        // With a fix fed in, the answer carries code 0 and coordinates within 0.01 of the
        // simulated 39.90 and 116.40.
        ReadableMap answer = locate(true);
        assertEquals(0, answer.getInt("code"));
        assertEquals(39.90, answer.getDouble("latitude"), 0.01);
        assertEquals(116.40, answer.getDouble("longitude"), 0.01);
    }

    @Test
    public void getLocationWithoutAFixFails() throws Exception {
        // With no fix ever delivered, the module eventually answers code -1 with its fixed failure
        // message.
        ReadableMap answer = locate(false);
        assertEquals(-1, answer.getInt("code"));
        assertEquals("定位失败！", answer.getString("msg"));
    }

    private ReadableMap locate(boolean fix) throws InterruptedException {
        // Grants both location permissions and enables both providers so that neither check stands
        // between the module and a position.
        shadowOf(host.app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        Host.Answers answers = new Host.Answers();
        module.getLocation(answers);
        // At most 400 steps. Each step adds 100 ms of main-looper time and 50 ms of real sleep: up
        // to 40 seconds simulated and about 20 seconds real before giving up.
        for (int step = 0; step < 400; step++) {
            if (fix) {
                // A fresh fix each step, stamped with the current wall-clock and elapsed-realtime
                // values so it does not look stale.
                Location location = new Location(LocationManager.GPS_PROVIDER);
                location.setLatitude(39.90);
                location.setLongitude(116.40);
                location.setAccuracy(5);
                location.setTime(System.currentTimeMillis());
                location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
                shadowOf(locationManager).simulateLocation(location);
            }
            // Moves Robolectric's paused main-looper clock forward, delivering the simulated
            // location and any timers the module has set.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            // A non-blocking poll, because the answer may come from the main looper or from
            // another thread.
            Object[] answer = answers.next(0);
            if (answer != null) {
                return (ReadableMap) answer[0];
            }
            // The real sleep gives background threads time to run, since idling the looper only
            // moves simulated time.
            Thread.sleep(50);
        }
        // Reached only when neither a result nor a failure arrived within all 400 steps.
        throw new AssertionError("no answer");
    }
}
