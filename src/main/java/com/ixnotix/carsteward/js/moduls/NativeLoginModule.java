/*
 * Implements WeChat sign-in for React Native JavaScript. wxLogin checks that the WeChat client is
 * installed, stores the JS callback and asks the WeChat helper to authorize. The returned code
 * goes to getAccessToken, which exchanges it over HTTP for an access_token and openid.
 * getWeiXinUserInfo then fetches the profile and invokes the stored callback with openid, unionid,
 * nickname, headimgurl and sex. Failures handled along this HTTP chain go through loginFailed,
 * which shows a toast when it has a message and invokes the callback with no arguments.
 */
package com.ixnotix.carsteward.js.moduls;

import android.content.pm.PackageInfo;
import android.util.Log;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.ixnotix.carsteward.callbackUtil.WeChat;
import com.ixnotix.carsteward.callbackUtil.WeChatCallBack;
import com.ixnotix.carsteward.utils.MateDataUtil;
import com.ixnotix.carsteward.utils.Utils;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.IOException;
import java.util.List;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class NativeLoginModule extends ReactContextBaseJavaModule {

    /**
     * Static, and replaced both in the constructor, where it is also registered with the app id,
     * and in every isWeChatAppInstalled call, so it holds whichever instance was created last.
     */
    private static IWXAPI wxAPI;
    /**
     * Callback of the latest wxLogin; the asynchronous HTTP chain reads it when it finishes, so a
     * newer login takes over the result of one still in flight.
     */
    private Callback mCallback;

    public NativeLoginModule(@NonNull ReactApplicationContext reactContext) {
        super(reactContext);
        // 微信API的初始化与注册
        wxAPI = WXAPIFactory.createWXAPI(reactContext, MateDataUtil.getMetaData(Utils.getApp(), "WX_APPID"), true);
        wxAPI.registerApp(MateDataUtil.getMetaData(Utils.getApp(), "WX_APPID"));
    }

    // 微信授权登录
    @ReactMethod
    public void wxLogin(final Callback callback) {
        // When WeChat is missing, the callback is never invoked and the user sees only the toast.
        if (!isWeChatAppInstalled()) {
            Toast.makeText(getCurrentActivity(), "请先安装微信客户端", Toast.LENGTH_SHORT).show();
            return;
        }
        mCallback = callback;
        WeChat.getInstance(getCurrentActivity(), MateDataUtil.getMetaData(Utils.getApp(), "WX_APPID"))
                .login(getCurrentActivity(), new WeChatCallBack() {
                    @Override
                    public void onResult(int result, String code) {
                        // The result value is not checked; every authorization reply forwards its
                        // code to the token exchange.
                        getAccessToken(code);
                    }
                });

    }

    public void getAccessToken(String code) {
        // Builds the OAuth token request from the app id and secret in manifest metadata plus the
        // authorization code, with grant_type authorization_code.
        String url = "https://api.weixin.qq.com/sns/oauth2/access_token?appid=" + MateDataUtil.getMetaData(Utils.getApp(), "WX_APPID")
                + "&secret=" + MateDataUtil.getMetaData(Utils.getApp(), "WX_SECRET")
                + "&code=" + code + "&grant_type=authorization_code";
        // enqueue runs the call on an OkHttp worker thread, so both callbacks below run off the
        // main thread.
        OkHttpClient okHttpClient = new OkHttpClient();
        Request request = new Request.Builder()
                .url(url)//请求接口。如果需要传参拼接到接口后面。
                .get()
                .build(); //创建Request 对象，设置一些参数，比如请求方式如get post等
        Call call = okHttpClient.newCall(request);//创建call对象
        call.enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                //请求失败执行的方法
                Log.d("getAccessToken", "onFailure: ");
                loginFailed(null);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                //请求成功执行的方法
                final String responseStatus = response.body().string();
                // 响应体含access_token，不写入日志
                Log.d("getAccessToken", "code:" + response.code() + " message:" + response.message());
                // The body is parsed before the status is checked, so a non-JSON body ends in
                // loginFailed(null) whatever the status; a non-200 JSON reply ends in loginFailed
                // with the HTTP message.
                try {
                    JSONObject jsonObject = new JSONObject(responseStatus);
                    // On 200 both access_token and openid are required; a reply with status 200
                    // that lacks either key makes getString throw, and the catch reports a failure
                    // without a message.
                    if (response.code() == 200) {
                        getWeiXinUserInfo(jsonObject.getString("access_token"), jsonObject.getString("openid"));
                    } else {
                        loginFailed(response.message());
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    loginFailed(null);
                }
            }
        });
    }

    public void getWeiXinUserInfo(String access_token, String openid) {
        String url = "https://api.weixin.qq.com/sns/userinfo?access_token=" + access_token
                + "&openid=" + openid;
        OkHttpClient okHttpClient = new OkHttpClient();
        Request request = new Request.Builder()
                .url(url)//请求接口。如果需要传参拼接到接口后面。
                .get()
                .build(); //创建Request 对象，设置一些参数，比如请求方式如get post等
        Call call = okHttpClient.newCall(request);//创建call对象
        call.enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                //请求失败执行的方法
                Log.d("getWeiXinUserInfo", "onFailure: ");
                loginFailed(null);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                //请求成功执行的方法
                final String responseStatus = response.body().string();
                Log.d("getWeiXinUserInfo", "code:" + response.code() + " message:" + response.message() + " onResponse: " + responseStatus);// 请求成功返回的msg
                // Only a 200 reply is parsed, and all five fields are required, so a profile
                // without unionid, for example, throws and ends in loginFailed(null).
                if (response.code() == 200) {
                    try {
                        JSONObject jsonObject = new JSONObject(responseStatus);
                        WritableMap params = Arguments.createMap();
                        params.putString("openid", jsonObject.getString("openid"));
                        params.putString("unionid", jsonObject.getString("unionid"));
                        params.putString("nickname", jsonObject.getString("nickname"));
                        params.putString("headimgurl", jsonObject.getString("headimgurl"));
                        params.putString("sex", jsonObject.getString("sex"));
                        // Null only if wxLogin has never stored a callback; this call runs on the
                        // OkHttp thread.
                        if (mCallback != null) {
                            mCallback.invoke(params);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        loginFailed(null);
                    }
                } else {
                    loginFailed(response.message());
                }

            }
        });
    }

    // 登录失败：有提示时在主线程提示，回调不带用户信息
    private void loginFailed(final String message) {
        // Failures arrive on OkHttp's worker thread, so the toast is posted to the UI thread.
        if (message != null) {
            getCurrentActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(getCurrentActivity(), message, Toast.LENGTH_SHORT).show();
                }
            });
        }
        if (mCallback != null) {
            // No arguments, so JS can tell a failure from success, which passes a map.
            mCallback.invoke();
        }
    }

    /**
     * 判断是否安装微信客户端
     */
    @ReactMethod
    public boolean isWeChatAppInstalled() {
        // Creates a fresh instance from the current activity and stores it in the static field,
        // replacing the one registered in the constructor.
        wxAPI = WXAPIFactory.createWXAPI(getCurrentActivity(), MateDataUtil.getMetaData(Utils.getApp(), "WX_APPID"));
        // 先通过SDK判断微信是否安装
        if (wxAPI.isWXAppInstalled()) {
            return true;
        }
        // 获取各类已安装应用的packageinfo
        List<PackageInfo> pinfo = getCurrentActivity().getPackageManager().getInstalledPackages(0);
        if (pinfo != null) {
            for (int i = 0; i < pinfo.size(); i++) {
                String pn = pinfo.get(i).packageName;
                if (pn.equalsIgnoreCase("com.tencent.mm")) {
                    return true;
                }
            }
        }
        return false;
    }

    @ReactMethod
    public void getWX(final Callback callback) {
        WritableMap deviceInfoMap = Arguments.createMap();
        // code 0 means installed and 1 means not installed.
        deviceInfoMap.putInt("code", isWeChatAppInstalled() ? 0 : 1);
        callback.invoke(deviceInfoMap);
    }

    @NonNull
    @Override
    public String getName() {
        // JavaScript finds this module under RNWXLogin.
        return "RNWXLogin";
    }
}
