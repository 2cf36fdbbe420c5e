/*
 * Drives AMapModule.openMapActivity from a fake host and then runs the MapActivity it started,
 * built by Robolectric from the captured Intent. In the first test, the activity's geocoder is
 * stubbed with one address and the camera is moved. The test then confirms and sends the
 * activity's result back through the react context, so the module's listener can answer the
 * callback. In the second test, confirm is clicked with the geocoder left unstubbed, and the
 * activity must stay open.
 */
package com.ixnotix.carsteward.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.location.Address;
import android.os.Looper;

import com.amap.api.maps2d.CameraUpdateFactory;
import com.amap.api.maps2d.MapView;
import com.amap.api.maps2d.model.LatLng;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;
import com.ixnotix.carsteward.Host;
import com.ixnotix.carsteward.R;
import com.ixnotix.carsteward.js.moduls.AMapModule;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;
import java.util.Locale;

/** AMapModule.openMapActivity through MapActivity, and back. */
@RunWith(RobolectricTestRunner.class)
public class MapActivityTest {
    /**
     * JUnit makes a new instance for each test method, so every test gets its own Host and module.
     */
    private final Host host = new Host();
    private final AMapModule module = host.module("AMapModule");

    @Test
    public void openMapActivityAnswersThePickedAddress() throws Exception {
        Host.Answers answers = new Host.Answers();
        MapActivity map = openMap(answers);
        // Reverse geocoding of any point now yields this one address.
        shadowOf(map.geocoder).setFromLocation(Collections.singletonList(address()));
        ((MapView) map.findViewById(R.id.map_view)).getMap()
                .moveCamera(CameraUpdateFactory.newLatLng(new LatLng(39.91, 116.41)));
        // Runs the work queued on the main looper, so the camera move has been handled before
        // confirm is clicked.
        shadowOf(Looper.getMainLooper()).idle();
        map.findViewById(R.id.btn_confirm).performClick();
        // Robolectric doesn't deliver the result to the host, so it is forwarded by hand with
        // request code 0.
        host.reactContext.onActivityResult(host.activity, 0, shadowOf(map).getResultCode(), shadowOf(map).getResultIntent());
        ReadableMap picked = (ReadableMap) answers.next(0)[0];
        // The expected point is the camera target (39.91, 116.41), not the center passed in
        // (39.90, 116.40).
        assertEquals(39.91, picked.getDouble("latitude"), 1e-5);
        assertEquals(116.41, picked.getDouble("longitude"), 1e-5);
        assertEquals("北京市", picked.getString("province"));
        assertEquals("北京市", picked.getString("city"));
        assertEquals("东城区", picked.getString("area"));
        assertEquals("天安门", picked.getString("address"));
        assertEquals("北京市东城区东长安街", picked.getString("detailAddress"));
    }

    @Test
    public void mapActivityStaysOpenWhenNoAddressIsFound() throws Exception {
        MapActivity map = openMap(new Host.Answers());
        map.findViewById(R.id.btn_confirm).performClick();
        // The title is the city from the params.
        assertEquals("北京市", map.getTitle());
        assertFalse(map.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(map).getResultCode());
    }

    private MapActivity openMap(Host.Answers answers) {
        WritableMap params = Arguments.createMap();
        // Longitude comes first: 116.40 is the longitude and 39.90 the latitude.
        params.putString("center", "116.40,39.90");
        params.putString("city", "北京市");
        module.openMapActivity(params, answers);
        // Takes the Intent that the module started for a result from the host activity.
        Intent intent = shadowOf(host.activity).getNextStartedActivityForResult().intent;
        // setup() takes the activity through create, start and resume before it is returned.
        return Robolectric.buildActivity(MapActivity.class, intent).setup().get();
    }

    private static Address address() {
        Address address = new Address(Locale.CHINA);
        address.setAdminArea("北京市");
        address.setLocality("北京市");
        address.setSubLocality("东城区");
        address.setFeatureName("天安门");
        address.setAddressLine(0, "北京市东城区东长安街");
        return address;
    }
}
