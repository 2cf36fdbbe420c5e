/*
 * Bridges payment calls from React Native JavaScript to the Alipay SDK and the WeChat OpenSDK.
 * Alipay payment is handed to AliPay.payAli. WeChat payment copies the order fields from the JS
 * map into a WeChatPayInfo and passes it to the WeChat helper, which reports its result code
 * through the stored callback. payWXMiniProgram opens a WeChat mini program, and payAliGetOpenId
 * runs Alipay authorization on a background thread and returns the user id taken from the result
 * string.
 */
package com.ixnotix.carsteward.js.moduls;

import android.util.Log;

import androidx.annotation.NonNull;

import com.alipay.sdk.app.AuthTask;
import com.ixnotix.carsteward.callbackUtil.AliPay;
import com.ixnotix.carsteward.callbackUtil.WeChat;
import com.ixnotix.carsteward.callbackUtil.WeChatCallBack;
import com.ixnotix.carsteward.callbackUtil.WeChatPayInfo;
import com.ixnotix.carsteward.utils.MateDataUtil;
import com.ixnotix.carsteward.utils.Utils;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.util.Map;

public class NativePayModule extends ReactContextBaseJavaModule {
    /**
     * Set by payWechat and payWXMiniProgram, each call replacing it; only the WeChat pay result
     * reads it.
     */
    private Callback mCallback;

    public NativePayModule(@NonNull ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @ReactMethod
    public void payAli(String aliPayInfo, Callback callback) {
        AliPay.payAli(aliPayInfo, getCurrentActivity(), callback);
    }

    @ReactMethod
    //支付方法  传入微信返回的信息
    public void payWechat(ReadableMap params, Callback callback) {
        mCallback = callback;
        WeChatPayInfo weChatPayInfo = new WeChatPayInfo();
        weChatPayInfo.setAppId(params.getString("appid"));
        weChatPayInfo.setNonceStr(params.getString("noncestr"));
        weChatPayInfo.setPackageValue(params.getString("package"));
        weChatPayInfo.setPartnerId(params.getString("partnerid"));
        weChatPayInfo.setPrepayId(params.getString("prepayid"));
        weChatPayInfo.setSign(params.getString("sign"));
        // timestamp is read from JS as an int and turned into the string the pay info holds, so
        // 12345 becomes "12345".
        weChatPayInfo.setTimeStamp(String.valueOf(params.getInt("timestamp")));

        WeChat.getInstance(getCurrentActivity(), MateDataUtil.getMetaData(Utils.getApp(), "WX_APPID"))
                .pay(getCurrentActivity(), weChatPayInfo, new WeChatCallBack() {
                    @Override
                    public void onResult(int result, String code) {
                        Log.e("PayBack", String.valueOf(result));
                        if (mCallback != null) {
                            // The helper's raw result code goes to JS unchanged.
                            mCallback.invoke(result);
                        }
                    }

                });
    }

    @ReactMethod
    //拉起微信小程序
    public void payWXMiniProgram(ReadableMap params, Callback callback) {
        mCallback = callback;
        final String appId = MateDataUtil.getMetaData(Utils.getApp(), "WX_APPID");
        //初始化一个WXAPI实例
        final IWXAPI api = WXAPIFactory.createWXAPI(this.getReactApplicationContext(), appId);
        WXLaunchMiniProgram.Req req = new WXLaunchMiniProgram.Req();
        //小程序原始id
        req.userName = params.getString("userName");
        //拉起后要跳转的小程序页面
        req.path = params.getString("path");
        //小程序版本类型
        req.miniprogramType = params.getInt("miniprogramType");
        //请求微信进行跳转
        api.sendReq(req);
    }

    @ReactMethod
    public void payAliGetOpenId(final String appInfo, final Callback callback) {
        Log.e("appInfo", appInfo);
        // authV2 blocks until the user finishes, so it runs on a new thread, and the callback is
        // invoked from that thread.
        Runnable authRunnable = new Runnable() {
            @Override
            public void run() {
                // 构造AuthTask 对象
                AuthTask authTask = new AuthTask(getCurrentActivity());
                // 调用授权接口，获取授权结果
                Map<String, String> result = authTask.authV2(appInfo, true);
                // resultStatus "9000" counts as success; any other status invokes the callback
                // with no arguments.
                if (result.get("resultStatus").equals("9000")) {
                    Log.e("AliAuth", result.get("result"));
                    // The result is split on & and the user id is taken by position from the
                    // seventh key=value pair: for "a=1&b=2&c=3&d=4&e=5&f=6&g=77", arr[6] is "g=77"
                    // and the callback gets "77". The key name is not checked, so the order of the
                    // pairs must stay fixed.
                    String[] arr = result.get("result").split("&");
                    String[] userArr = arr[6].split("=");
                    Log.e("user_id", userArr[1]);
                    callback.invoke(userArr[1]);

                } else {
                    Log.e("AliAuth", result.toString());
                    callback.invoke();
                }
            }
        };
        // 必须异步调用
        Thread authThread = new Thread(authRunnable);
        authThread.start();
    }


    @NonNull
    @Override
    public String getName() {
        return "NativePayModule";
    }
}
