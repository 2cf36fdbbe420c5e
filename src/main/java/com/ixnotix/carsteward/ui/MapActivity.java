/*
 * Lets the user pick a location by panning a map. The camera starts at the lat/lon from the
 * launching Intent, and each time a pan settles, the map's center becomes the chosen point. On
 * confirm, Android's Geocoder reverse-geocodes that point. The coordinates and the first match's
 * address parts go back to the caller in the result Intent; with no match, a toast is shown and
 * the screen stays open. The activity forwards its own lifecycle callbacks to the MapView.
 */
package com.ixnotix.carsteward.ui;

import android.app.Activity;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.amap.api.maps2d.AMap;
import com.amap.api.maps2d.CameraUpdateFactory;
import com.amap.api.maps2d.MapView;
import com.amap.api.maps2d.model.CameraPosition;
import com.amap.api.maps2d.model.LatLng;
import com.ixnotix.carsteward.R;

import java.io.IOException;
import java.util.List;

/**
 * 地图选点：拖动地图，地图中心即所选位置，确定后逆地理编码并返回
 */
public class MapActivity extends Activity {

    private MapView mapView;
    private LatLng target;
    Geocoder geocoder;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_map);
        // The title is the launching Intent's city extra; without one, the title is null.
        setTitle(getIntent().getStringExtra("city"));
        geocoder = new Geocoder(this);
        // Missing lat or lon extras default to 0, so the map opens at 0,0 until the user pans.
        target = new LatLng(getIntent().getDoubleExtra("lat", 0), getIntent().getDoubleExtra("lon", 0));
        mapView = findViewById(R.id.map_view);
        // The MapView needs onCreate with the saved state before getMap is used.
        mapView.onCreate(savedInstanceState);
        AMap aMap = mapView.getMap();
        aMap.moveCamera(CameraUpdateFactory.newLatLngZoom(target, 16));
        aMap.setOnCameraChangeListener(new AMap.OnCameraChangeListener() {
            @Override
            public void onCameraChange(CameraPosition position) {
            }

            @Override
            public void onCameraChangeFinish(CameraPosition position) {
                // Only the end of a pan updates the target, so confirming mid-pan uses the last
                // settled center.
                target = position.target;
            }
        });
        findViewById(R.id.btn_confirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirm();
            }
        });
    }

    private void confirm() {
        List<Address> addresses = null;
        try {
            // Asks for at most one address. A failed lookup is logged and leaves addresses null,
            // which the next check turns into the not-found toast.
            addresses = geocoder.getFromLocation(target.latitude, target.longitude, 1);
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (addresses == null || addresses.isEmpty()) {
            Toast.makeText(this, R.string.address_not_found, Toast.LENGTH_SHORT).show();
            return;
        }
        Address address = addresses.get(0);
        Intent data = new Intent();
        // The coordinates come from the map center, not from the geocoded address, so they are
        // exactly the point the user picked.
        data.putExtra("longitude", target.longitude);
        data.putExtra("latitude", target.latitude);
        // An Address getter returns null when the geocoder lacks that part, and the null is put
        // into the extra as it is.
        data.putExtra("province", address.getAdminArea());
        data.putExtra("city", address.getLocality());
        data.putExtra("area", address.getSubLocality());
        data.putExtra("address", address.getFeatureName());
        data.putExtra("detailAddress", address.getAddressLine(0));
        setResult(RESULT_OK, data);
        finish();
    }

    /**
     * The MapView follows the activity's resume, pause and destroy through these forwarded calls.
     */
    @Override
    protected void onResume() {
        super.onResume();
        mapView.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mapView.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mapView.onDestroy();
    }
}
