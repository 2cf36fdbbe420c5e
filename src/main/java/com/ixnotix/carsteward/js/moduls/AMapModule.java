/*
 * Exposes location and map features to React Native JavaScript: a single high-accuracy location
 * fix from the AMap location client, a check of the GPS and network providers, prompts that open
 * the system location and app settings screens, and a map screen for picking an address. The
 * address picker works through the activity result: openMapActivity stores the JS callback in
 * chooseAddrCallback and starts MapActivity with request code 0. The listener registered in the
 * constructor later reads the chosen point and address from the result intent and invokes that
 * stored callback. The constructor also publishes the React context through a static field, so
 * getReactContext can return it without an instance.
 */
package com.ixnotix.carsteward.js.moduls;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.net.Uri;
import android.provider.Settings;
import android.util.Log;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.ixnotix.carsteward.ui.MapActivity;
import com.facebook.react.bridge.ActivityEventListener;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.BaseActivityEventListener;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.WritableNativeMap;

public class AMapModule extends ReactContextBaseJavaModule {

    //声明AMapLocationClient类对象
    public AMapLocationClient mapLocationClient = null;
    private Context context;
    /**
     * Static so getReactContext can return it without an instance; each constructor call
     * overwrites it, so it holds the context of the module created most recently.
     */
    private static Context mContext;// react上下文
    /**
     * Passed to startActivityForResult in openMapActivity and matched in onActivityResult; results
     * with other request codes, such as code 1 from the location settings screen, are ignored.
     */
    private static final int OPEN_MAP_CHOOSE_ADDRESS = 0; // 打开地图选取位置
    /**
     * Holds the JS callback from the latest openMapActivity call; a second call before the picker
     * returns replaces it, so only the newest caller receives the chosen address.
     */
    Callback chooseAddrCallback;
    /**
     * Registered with the React context in the constructor, so it sees every activity result
     * routed through React, not only the map picker's.
     */
    private ActivityEventListener mActEventListener = new BaseActivityEventListener() {
        @Override
        public void onActivityResult(Activity activity, final int requestCode, final int resultCode, final Intent intent) {
            // 根据请求码的标识，区分出具体的事件
            double longitude;
            double latitude;
            String province;
            String city;
            String area;
            String address;
            String detailAddress;
            // Only the picker's request code is handled, and only with RESULT_OK; a cancelled
            // picker leaves the JS callback uninvoked.
            if (requestCode == OPEN_MAP_CHOOSE_ADDRESS) {
                if (resultCode == Activity.RESULT_OK) {
                    // Missing coordinate extras default to 0, so such a result reports 0,0 instead
                    // of failing; missing string extras come through as null values in the map.
                    longitude = intent.getDoubleExtra("longitude", 0);
                    latitude = intent.getDoubleExtra("latitude", 0);
                    province = intent.getStringExtra("province");
                    city = intent.getStringExtra("city");
                    area = intent.getStringExtra("area");
                    address = intent.getStringExtra("address");
                    detailAddress = intent.getStringExtra("detailAddress");
                    WritableNativeMap writableNativeMap = new WritableNativeMap();
                    writableNativeMap.putDouble("longitude", longitude);
                    writableNativeMap.putDouble("latitude", latitude);
                    writableNativeMap.putString("province", province);
                    writableNativeMap.putString("city", city);
                    writableNativeMap.putString("area", area);
                    writableNativeMap.putString("address", address);
                    writableNativeMap.putString("detailAddress", detailAddress);
                    Log.e("map", "onActivityResult: "+writableNativeMap.toString() );
                    // 将结果传递给 react
                    chooseAddrCallback.invoke(writableNativeMap);
                }
            }

        }
    };

    public AMapModule(ReactApplicationContext reactContext) {
        super(reactContext);
        // Without this registration the picker result would never reach chooseAddrCallback.
        reactContext.addActivityEventListener(mActEventListener);
        mContext = this.context = reactContext;

    }

    public static ReactApplicationContext getReactContext() {
        return (ReactApplicationContext) mContext;
    }

    @Override
    public String getName() {
        return "AMapModule";
    }

    @ReactMethod
    public void openAppSettings() {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        // The package: URI names this app, so the settings screen opens on its own details page,
        // where the user can change permissions they denied.
        Uri uri = Uri.parse("package:" + getCurrentActivity().getPackageName());
        intent.setData(uri);
        getCurrentActivity().startActivity(intent);
    }

    @ReactMethod
    public void openMapActivity(ReadableMap params, final Callback callback) {
        Intent intent = new Intent(context, MapActivity.class);

        // center is expected as "lon,lat": "116.40,39.90" splits into arr[0]="116.40" and
        // arr[1]="39.90", which are parsed into the lon and lat extras; a string without a comma
        // or with non-numeric parts throws here, before the activity starts.
        String[] arr = params.getString("center").split(",");
        Log.e("center", "lon:"+arr[0]+"     lat:"+arr[1]);
        intent.putExtra("lon", Double.parseDouble(arr[0]));
        intent.putExtra("lat",Double.parseDouble(arr[1]));
        intent.putExtra("city", params.getString("city"));
        // Stored before the activity starts so the result listener can find it.
        chooseAddrCallback = callback;

        // Started from the current activity so the result returns through the registered listener
        // with request code 0.
        getCurrentActivity().startActivityForResult(intent, OPEN_MAP_CHOOSE_ADDRESS);

    }

    @ReactMethod
    public void getLocation(final Callback callback) {
        initLocation(callback);
    }

    /**
     * Every call creates a new client, overwrites mapLocationClient, configures a single
     * high-accuracy fix and starts it; the fix arrives later through the listener, which invokes
     * the callback.
     */
    private void initLocation(final Callback callback) {
        //声明定位回调监听器
        AMapLocationListener mapLocationListener;
        //在App首次启动同意隐私协议之前
        //直接调用module的同意方法，传入的是否同意隐私协议（总开关，包含App和SDK隐私协议的同意）和弹窗展示策略的值（默认置灰）
        AMapLocationClient.updatePrivacyShow(context, true, true);
        AMapLocationClient.updatePrivacyAgree(context, true);
        //初始化定位
        try {
            // If construction throws, the exception is only printed and the field keeps its
            // previous value, which is null on the first call.
            mapLocationClient = new AMapLocationClient(context);
        } catch (Exception e) {
            e.printStackTrace();
        }
        //声明AMapLocationClientOption对象
        AMapLocationClientOption mLocationOption = null;
        //初始化AMapLocationClientOption对象
        mLocationOption = new AMapLocationClientOption();
        //设置定位模式为AMapLocationMode.Hight_Accuracy，高精度模式。
        mLocationOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
        //单次定位
        mLocationOption.setOnceLocation(true);
        // 是否等待wifi刷新，默认为false.如果设置为true,会自动变为单次定位，持续定位时不要使用
        mLocationOption.setOnceLocationLatest(false);
        //给定位客户端对象设置定位参数
        mapLocationClient.setLocationOption(mLocationOption);
        //设置定位监听
        mapLocationListener = new AMapLocationListener() {
            @Override
            public void onLocationChanged(AMapLocation amapLocation) {
                // The result map carries code 0 with coordinates and address parts on success, or
                // code -1 with msg on failure.
                WritableNativeMap params = new WritableNativeMap();
                if (amapLocation != null) {
                    // The SDK reports success as error code 0; any other code is treated as a
                    // failed fix.
                    if (amapLocation.getErrorCode() == 0) {
                        //可在其中解析amapLocation获取相应内容。
                        Log.e("map", "onLocationChanged: " + amapLocation.getCity());
                        Log.e("map", "onLocationChanged: cityCode-->" + amapLocation.getCityCode());
                        Log.e("map", "onLocationChanged:----> " + amapLocation.getAccuracy());
                        // code is sent as an int here, whereas getGpsStatus sends it as a string.
                        params.putInt("code", 0);
                        params.putDouble("latitude", amapLocation.getLatitude());//获取纬度
                        params.putDouble("longitude", amapLocation.getLongitude());//获取经度
                        params.putString("province", amapLocation.getProvince());//省信息
                        params.putString("city", amapLocation.getCity());//城市信息
                        params.putString("district", amapLocation.getDistrict());//城区信息
                        params.putString("number", amapLocation.getStreetNum());//门牌号信息
                        params.putString("poiName", amapLocation.getPoiName());//兴趣点名称
                        params.putString("formattedAddress", amapLocation.getAddress());
                        Log.e("map", "onLocationChanged: " + params);

                    } else {
                        params.putInt("code", -1);
                        params.putString("msg", "定位失败！");
                    }
                    callback.invoke(params);
                } else {
                    params.putInt("code", -1);
                    params.putString("msg", "定位失败！");
                    callback.invoke(params);
                }
            }
        };
        mapLocationClient.setLocationListener(mapLocationListener);
        // Returns at once; because once-location is set, the listener receives one fix for this
        // start.
        mapLocationClient.startLocation();
    }

    @ReactMethod
    public void getGpsStatus(final Callback callback) {
        WritableMap map = Arguments.createMap();
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        boolean gps = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
        boolean network = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        // Location counts as available when either provider is enabled, and code goes to JS as the
        // string "0" or "-1".
        if (gps || network) {
            map.putString("code", "0");
        } else {
            map.putString("code", "-1");
        }
        callback.invoke(map);

    }

    @ReactMethod
    public void goToOpenGps() {
        showDialog();
    }

    /**
     * Shows a confirm dialog on the current activity with only a positive button, which opens the
     * system location source settings.
     */
    public void showDialog() {
        new AlertDialog.Builder(getCurrentActivity())
                .setTitle("提示")
                .setMessage("未开启位置信息，是否前往开启？")
                .setPositiveButton("去开启", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                        // Request code 1 differs from OPEN_MAP_CHOOSE_ADDRESS, so the listener
                        // ignores the return from settings, and JS has to call getGpsStatus again
                        // to see any change.
                        getCurrentActivity().startActivityForResult(intent, 1);
                        dialog.dismiss();
                    }
                }).show();

    }
}
