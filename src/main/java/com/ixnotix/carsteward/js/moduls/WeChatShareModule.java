/*
 * Shares web pages and images to WeChat from React Native JavaScript. Three page-sharing methods
 * build a web page message from url, title and content, attach a thumbnail downloaded from pic
 * when it loads, and send it to the caller's scene, a chat session or the timeline. WechatShare
 * sends one image loaded from an http URL or a local file URI. Each share method first checks that
 * WeChat is installed. The callback gets 1 for a missing client or image and 0 once the request is
 * sent, which does not say whether the user completed the share.
 */
package com.ixnotix.carsteward.js.moduls;

import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import androidx.annotation.NonNull;

import com.ixnotix.carsteward.utils.MateDataUtil;
import com.ixnotix.carsteward.utils.Utils;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

public class WeChatShareModule extends ReactContextBaseJavaModule {

    /**
     * The constructor creates and registers it; every isWXAppInstalled call replaces it with an
     * instance made from the current activity, and the share methods send through whichever
     * instance was made last.
     */
    private static IWXAPI wxAPI;

    public WeChatShareModule(@NonNull ReactApplicationContext reactContext) {
        super(reactContext);
        // 微信API的初始化与注册
        wxAPI = WXAPIFactory.createWXAPI(reactContext, MateDataUtil.getMetaData(Utils.getApp(), "WX_APPID"), true);
        wxAPI.registerApp(MateDataUtil.getMetaData(Utils.getApp(), "WX_APPID"));
    }

    /**
     * 分享信息
     * params.url 分享的Url
     * params.title 分享标题
     * params.content 分享内容
     * params.pic 缩略图的存储地址,
     * scene 分享的方式
     * <p>
     * Callback 分享结果的回调函数
     * 分享的方式
     * SendMessageToWX.Req.WXSceneSession    微信好友
     * SendMessageToWX.Req.WXSceneTimeline  微信朋友圈
     * SendMessageToWX.Req.WXSceneFavorite  微信收藏
     */
    @ReactMethod
    public void WechatShareUrl(ReadableMap params, int scene, Callback callback) {
        if (!isWXAppInstalled()) {
            callback.invoke(1);
            return;
        }
        // 初始化一个WXWebpageObject对象
        WXWebpageObject webpage = new WXWebpageObject();
        webpage.webpageUrl = params.getString("url");
        // 用 WXWebpageObject 对象初始化一个 WXMediaMessage 对象
        WXMediaMessage msg = new WXMediaMessage(webpage);
        msg.title = params.getString("title");
        msg.description = params.getString("content");
        // getBitmap does a blocking HTTP GET on the calling thread; any failure or non-200 status
        // yields null, and the share then goes out without a thumbnail.
        Bitmap thumb = getBitmap(params.getString("pic"));
        if (thumb != null) {
            // The thumbnail is scaled to 120 by 240 pixels whatever the source's aspect ratio, and
            // the full-size source is recycled after the scaled copy is attached.
            Bitmap newBitmap = Bitmap.createScaledBitmap(thumb, 120, 240, true);
            msg.setThumbImage(newBitmap);
            thumb.recycle();
        }
        // 构造一个Req
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        // The current time in milliseconds serves as the transaction id for this request.
        req.transaction = String.valueOf(System.currentTimeMillis());
        req.message = msg;
        req.scene = scene;
        // 发送请求到微信
        wxAPI.sendReq(req);
        // 0 means only that the request was passed to sendReq.
        callback.invoke(0);

    }

    @ReactMethod
    public void WechatShareFriend(ReadableMap params, Callback callback) {
        if (!isWXAppInstalled()) {
            callback.invoke(1);
            return;
        }
        // 初始化一个WXWebpageObject对象
        WXWebpageObject webpage = new WXWebpageObject();
        webpage.webpageUrl = params.getString("url");
        // 用 WXWebpageObject 对象初始化一个 WXMediaMessage 对象
        WXMediaMessage msg = new WXMediaMessage(webpage);
        msg.title = params.getString("title");
        msg.description = params.getString("content");
        Bitmap thumb = getBitmap(params.getString("pic"));
        if (thumb != null) {
            Bitmap newBitmap = Bitmap.createScaledBitmap(thumb, 120, 240, true);
            msg.setThumbImage(newBitmap);
            thumb.recycle();
        }
        // 构造一个Req
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = String.valueOf(System.currentTimeMillis());
        req.message = msg;
        // Same steps as WechatShareUrl, with the scene fixed to a chat session.
        req.scene = SendMessageToWX.Req.WXSceneSession;
        // 向微信好友发送消息
        wxAPI.sendReq(req);
        callback.invoke(0);

    }

    @ReactMethod
    public void WechatShareTimeline(ReadableMap params, Callback callback) {
        if (!isWXAppInstalled()) {
            callback.invoke(1);
            return;
        }
        // 初始化一个WXWebpageObject对象
        WXWebpageObject webpage = new WXWebpageObject();
        webpage.webpageUrl = params.getString("url");
        // 用 WXWebpageObject 对象初始化一个 WXMediaMessage 对象
        WXMediaMessage msg = new WXMediaMessage(webpage);
        msg.title = params.getString("title");
        msg.description = params.getString("content");
        Bitmap thumb = getBitmap(params.getString("pic"));
        if (thumb != null) {
            Bitmap newBitmap = Bitmap.createScaledBitmap(thumb, 120, 240, true);
            msg.setThumbImage(newBitmap);
            thumb.recycle();
        }
        // 构造一个Req
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = String.valueOf(System.currentTimeMillis());
        req.message = msg;
        // Same steps again, with the scene fixed to the timeline.
        req.scene = SendMessageToWX.Req.WXSceneTimeline;
        // 分享到微信朋友圈
        wxAPI.sendReq(req);
        callback.invoke(0);
    }

    @ReactMethod
    public void WechatShare(String pic, int scene, Callback callback) {
        if (!isWXAppInstalled()) {
            callback.invoke(1);
            return;
        }
        Bitmap bmp = null;
        if (pic.startsWith("http")) {
            bmp = getBitmap(pic);
        } else {
            Uri imageUri = Uri.parse(pic);
            File file = new File(imageUri.getPath());
            bmp = BitmapFactory.decodeFile(file.getAbsolutePath());
        }
        // A failed download or an undecodable file reports 1, the same code as a missing WeChat
        // client.
        if (bmp == null) {
            callback.invoke(1);
            return;
        }
        WXImageObject imgObj = new WXImageObject(bmp);

        WXMediaMessage msg = new WXMediaMessage();
        msg.mediaObject = imgObj;

        // The 120 by 240 thumbnail is scaled from the bitmap before the bitmap is recycled.
        Bitmap newBitmap = Bitmap.createScaledBitmap(bmp, 120, 240, true);
        msg.setThumbImage(newBitmap);
        bmp.recycle();

        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = String.valueOf(System.currentTimeMillis());
        req.message = msg;
        req.scene = scene;
        wxAPI.sendReq(req);
        callback.invoke(0);
    }

    /**
     * Returns null for a malformed URL, a connection failure or any status other than 200; the
     * connect timeout is 5 seconds, the stream closes through try-with-resources, and decodeStream
     * returns null for data it cannot decode.
     */
    public Bitmap getBitmap(String path) {
        try {
            URL url = new URL(path);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(5000);
            conn.setRequestMethod("GET");

            if (conn.getResponseCode() == 200) {
                try (InputStream inputStream = conn.getInputStream()) {
                    return BitmapFactory.decodeStream(inputStream);
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 判断是否安装微信客户端
     */
    @ReactMethod
    public boolean isWXAppInstalled() {
        // Each check stores a new instance, created from the current activity, in the static
        // field.
        wxAPI = WXAPIFactory.createWXAPI(getCurrentActivity(), MateDataUtil.getMetaData(Utils.getApp(), "WX_APPID"), true);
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

    @NonNull
    @Override
    public String getName() {
        // JavaScript finds this module under NativeWeChatShare.
        return "NativeWeChatShare";
    }
}
