/*
 * Wraps the WeChat OpenSDK for login and payment, with one instance per app id, each holding a
 * registered API handle. login or pay stores the caller's callback and then sends the request.
 * WeChat's reply later arrives as an Intent, which the wxapi entry activity passes to
 * handleIntent, and the SDK then calls onResp here. onResp gives the error code, plus the auth
 * code for login replies, to the stored callback and clears it, so each stored callback is
 * answered at most once.
 */
package com.ixnotix.carsteward.callbackUtil;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.util.HashMap;
import java.util.Map;

/**
 * 微信登录、支付；微信的回应经 wxapi 下的 Activity 交回这里，再转给调用方的回调
 */
public class WeChat implements IWXAPIEventHandler {

    /**
     * Holds one WeChat per app id, shared by the code that sends a request and by the entry
     * activity that receives the reply. Only getInstance touches this map, and it is synchronized.
     */
    private static final Map<String, WeChat> INSTANCES = new HashMap<>();
    private final IWXAPI api;
    /**
     * Callback of the request in flight: set by login or pay, cleared when its response is
     * handled.
     */
    private WeChatCallBack callBack;

    private WeChat(Context context, String appId) {
        api = WXAPIFactory.createWXAPI(context, appId, true);
        api.registerApp(appId);
    }

    public static synchronized WeChat getInstance(Context context, String appId) {
        WeChat weChat = INSTANCES.get(appId);
        if (weChat == null) {
            // Built on the application context so the cached instance does not keep the calling
            // Activity alive.
            weChat = new WeChat(context.getApplicationContext(), appId);
            INSTANCES.put(appId, weChat);
        }
        return weChat;
    }

    public void login(Activity activity, WeChatCallBack callBack) {
        // A second login or pay before the reply overwrites this, so only the latest caller gets
        // an answer.
        this.callBack = callBack;
        SendAuth.Req req = new SendAuth.Req();
        req.scope = "snsapi_userinfo";
        api.sendReq(req);
    }

    public void pay(Activity activity, WeChatPayInfo payInfo, WeChatCallBack callBack) {
        this.callBack = callBack;
        PayReq req = new PayReq();
        req.appId = payInfo.appId;
        req.partnerId = payInfo.partnerId;
        req.prepayId = payInfo.prepayId;
        req.nonceStr = payInfo.nonceStr;
        req.timeStamp = payInfo.timeStamp;
        req.packageValue = payInfo.packageValue;
        req.sign = payInfo.sign;
        api.sendReq(req);
    }

    // 由 WXEntryActivity / WXPayEntryActivity 调用
    public boolean handleIntent(Intent intent) {
        // When the Intent carries a WeChat message, the SDK dispatches it to onReq or onResp on
        // this object; the boolean comes from the SDK.
        return api.handleIntent(intent, this);
    }

    @Override
    public void onReq(BaseReq req) {
    }

    @Override
    public void onResp(BaseResp resp) {
        // A response with no pending callback, such as a second reply to the same request, is
        // dropped.
        if (callBack == null) {
            return;
        }
        // Only login replies carry an auth code; pay and other replies pass null.
        String code = resp instanceof SendAuth.Resp ? ((SendAuth.Resp) resp).code : null;
        // Cleared before invoking, so a reply can answer only once, and the callback may start a
        // new request that sets its own callback.
        WeChatCallBack current = callBack;
        callBack = null;
        current.onResult(resp.errCode, code);
    }
}
