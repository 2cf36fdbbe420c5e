/*
 * Tests the login, share and pay modules against the real OpenSDK, with WeChat faked on both
 * sides. installWeChat makes the SDK see WeChat as present. sentToWeChat reads the Intent the SDK
 * started toward WeChat's package, and the test decodes it back into a request. answerFromWeChat
 * sends a response through the SDK's message channel into the app's entry activity, which is how
 * WeChat.onResp, and so the module callback, is reached. Network traffic goes to MockWebServer:
 * plain HTTP for thumbnails and images, and, for login's token and user-info calls, an HTTPS
 * server on port 443 whose certificate names the WeChat API host.
 */
package com.ixnotix.carsteward.js.moduls;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;
import com.ixnotix.carsteward.Host;
import com.ixnotix.carsteward.wxapi.WXEntryActivity;
import com.ixnotix.carsteward.wxapi.WXPayEntryActivity;
import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.modelpay.PayResp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.security.KeyStore;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;
import okio.Buffer;

@RunWith(RobolectricTestRunner.class)
public class WeChatModulesTest {
    private final Host host = new Host();
    /**
     * Modules are fetched by the names they register with React Native, which differ from their
     * class names.
     */
    private final NativeLoginModule login = host.module("RNWXLogin");
    private final WeChatShareModule share = host.module("NativeWeChatShare");
    private final NativePayModule pay = host.module("NativePayModule");

    @Test
    public void getWXTellsWhetherWeChatIsInstalled() throws Exception {
        Host.Answers answers = new Host.Answers();
        // Called before and after installing WeChat; the answers queue in that order, code 1
        // without WeChat and 0 with it.
        login.getWX(answers);
        host.installWeChat();
        login.getWX(answers);
        assertEquals(1, ((ReadableMap) answers.next(0)[0]).getInt("code"));
        assertEquals(0, ((ReadableMap) answers.next(0)[0]).getInt("code"));
    }

    @Test
    public void sharingNeedsWeChat() throws Exception {
        Host.Answers answers = new Host.Answers();
        // Without WeChat installed, the share answers 1 and no activity is started toward WeChat.
        share.WechatShare("file:///nothing.png", SendMessageToWX.Req.WXSceneSession, answers);
        assertEquals(1, answers.next(0)[0]);
        assertNull(shadowOf(host.app).getNextStartedActivity());
    }

    @Test
    public void webPagesReachWeChatInTheirScenes() throws Exception {
        host.installWeChat();
        // try-with-resources shuts the server down when the test ends.
        try (MockWebServer server = new MockWebServer()) {
            Buffer png = new Buffer();
            Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png.outputStream());
            // Each response gets its own copy of the PNG, because an okio Buffer is emptied when
            // it is read.
            server.enqueue(new MockResponse().setBody(png.clone()));
            server.enqueue(new MockResponse().setBody(png.clone()));
            // Served in request order: the favourite and friend shares get the PNG, while the
            // timeline share and the final image share get 404.
            server.enqueue(new MockResponse().setResponseCode(404));
            server.enqueue(new MockResponse().setResponseCode(404));
            WritableMap params = Arguments.createMap();
            params.putString("url", "https://example.com/car");
            params.putString("title", "车管家");
            params.putString("content", "保养提醒");
            // pic points at the mock server, so each page share downloads its thumbnail from
            // there.
            params.putString("pic", server.url("/thumb.png").toString());
            Host.Answers answers = new Host.Answers();
            // Each share uses one queued response and starts one Intent, and assertPageShared
            // checks that Intent before the next share.
            share.WechatShareUrl(params, SendMessageToWX.Req.WXSceneFavorite, answers);
            assertPageShared(answers, SendMessageToWX.Req.WXSceneFavorite);
            // WechatShareFriend and WechatShareTimeline take no scene; the assertions show they
            // use the session and timeline scenes.
            share.WechatShareFriend(params, answers);
            assertPageShared(answers, SendMessageToWX.Req.WXSceneSession);
            share.WechatShareTimeline(params, answers);
            assertPageShared(answers, SendMessageToWX.Req.WXSceneTimeline);
            // The image itself returns 404, so this share answers 1.
            share.WechatShare(server.url("/gone.png").toString(), SendMessageToWX.Req.WXSceneSession, answers);
            assertEquals(1, answers.next(0)[0]);
        }
    }

    private void assertPageShared(Host.Answers answers, int scene) throws InterruptedException {
        // 0 is the success answer these share calls give.
        assertEquals(0, answers.next(0)[0]);
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        // fromBundle rebuilds the request from the extras the SDK put into the Intent for WeChat.
        req.fromBundle(sentToWeChat().getExtras());
        assertEquals(scene, req.scene);
        assertEquals("https://example.com/car", ((WXWebpageObject) req.message.mediaObject).webpageUrl);
        assertEquals("车管家", req.message.title);
        assertEquals("保养提醒", req.message.description);
        // no thumbnail for the timeline (404): the page goes without one
        assertEquals(scene != SendMessageToWX.Req.WXSceneTimeline, req.message.thumbData != null);
    }

    @Test
    public void aLocalImageReachesWeChat() throws Exception {
        host.installWeChat();
        // Writes a real 200x200 PNG into the cache dir so the module has a local file to read.
        File file = new File(host.app.getCacheDir(), "shot.png");
        try (OutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Host.Answers answers = new Host.Answers();
        share.WechatShare("file://" + file.getPath(), SendMessageToWX.Req.WXSceneTimeline, answers);
        assertEquals(0, answers.next(0)[0]);
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.fromBundle(sentToWeChat().getExtras());
        assertEquals(SendMessageToWX.Req.WXSceneTimeline, req.scene);
        assertTrue(((WXImageObject) req.message.mediaObject).imageData.length > 0);
    }

    /**
     * Conscrypt is off so the JVM's own TLS stack checks the server certificate; that stack reads
     * the javax.net.ssl trust-store properties set in weChatApi.
     */
    @Test
    @ConscryptMode(ConscryptMode.Mode.OFF)
    public void wxLoginGivesTheUserInfo() throws Exception {
        host.installWeChat();
        try (MockWebServer server = weChatApi()) {
            // The first response answers the token exchange; its access_token and openid are what
            // the second request must carry.
            server.enqueue(new MockResponse().setBody(TOKEN));
            server.enqueue(new MockResponse().setBody("{\"openid\":\"OPENID\",\"unionid\":\"UNIONID\",\"nickname\":\"车主\","
                    + "\"headimgurl\":\"https://example.com/head.png\",\"sex\":1}"));
            // logIn drives the SDK round trip with auth code AUTHCODE and returns the callback's
            // arguments, the first being the user map.
            ReadableMap user = (ReadableMap) logIn("AUTHCODE")[0];
            assertEquals("OPENID", user.getString("openid"));
            assertEquals("UNIONID", user.getString("unionid"));
            assertEquals("车主", user.getString("nickname"));
            assertEquals("https://example.com/head.png", user.getString("headimgurl"));
            // sex is the number 1 in the JSON, but the module passes it to JS as the string 1.
            assertEquals("1", user.getString("sex"));
            // takeRequest returns requests in arrival order: first the code-for-token exchange
            // carrying AUTHCODE, then the user-info call built from that token and openid.
            assertEquals("/sns/oauth2/access_token?appid=YOUR_WX_APPID&secret=YOUR_WX_SECRET&code=AUTHCODE"
                    + "&grant_type=authorization_code", server.takeRequest().getPath());
            assertEquals("/sns/userinfo?access_token=TOKEN&openid=OPENID", server.takeRequest().getPath());
        }
    }

    /**
     * Conscrypt is off for the same reason as in the success test, so the trust-store properties
     * take effect.
     */
    @Test
    @ConscryptMode(ConscryptMode.Mode.OFF)
    public void wxLoginAnswersWithoutAUserWhenItFails() throws Exception {
        host.installWeChat();
        // No server is listening yet, so the token request cannot connect, and the callback is
        // still called, with no arguments.
        assertEquals(0, logIn("AUTHCODE").length); // nothing answers
        try (MockWebServer server = weChatApi()) {
            // A 500 response from the token endpoint is the next failure case.
            server.enqueue(new MockResponse().setResponseCode(500).setBody("{}"));
            assertEquals(0, logIn("AUTHCODE").length);
            // Running queued main-looper work shows any pending toast; by this point exactly one
            // toast has been shown across the failed attempts.
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(1, ShadowToast.shownToastCount());
            // The API's error body, returned when the code is null, also ends in a no-argument
            // answer.
            server.enqueue(new MockResponse().setBody("{\"errcode\":40029,\"errmsg\":\"invalid code\"}"));
            assertEquals(0, logIn(null).length); // the user cancelled
            // Token and user info both succeed, but a user with no unionid still gives no user.
            server.enqueue(new MockResponse().setBody(TOKEN));
            server.enqueue(new MockResponse().setBody("{\"openid\":\"OPENID\"}"));
            assertEquals(0, logIn("AUTHCODE").length); // no unionid
        }
    }

    /**
     * The token-exchange body shared by the login tests; its openid matches the one the user-info
     * request must carry.
     */
    private static final String TOKEN = "{\"access_token\":\"TOKEN\",\"openid\":\"OPENID\"}";

    /** wxLogin until WeChat answers with the code; then what the callback gets. */
    private Object[] logIn(String code) throws Exception {
        // The auth request must have reached WeChat before a reply is faked, so its Intent is read
        // first, which also checks the scope WeChat.login sets.
        Host.Answers answers = new Host.Answers();
        login.wxLogin(answers);
        SendAuth.Req req = new SendAuth.Req();
        req.fromBundle(sentToWeChat().getExtras());
        assertEquals("snsapi_userinfo", req.scope);
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.code = code;
        // The reply goes to WXEntryActivity, whose onCreate hands it to WeChat.handleIntent.
        answerFromWeChat(resp, WXEntryActivity.class);
        // Waits up to 20 seconds for an answer that may come from another thread; null means none
        // came.
        return answers.next(20);
    }

    @Test
    public void payWechatSendsThePayReqAndAnswersWeChatsErrCode() throws Exception {
        host.installWeChat();
        WritableMap params = Arguments.createMap();
        params.putString("appid", "wxapp");
        params.putString("noncestr", "nonce");
        params.putString("package", "Sign=WXPay");
        params.putString("partnerid", "partner");
        params.putString("prepayid", "prepay");
        params.putString("sign", "signature");
        // timestamp goes in as an int and must reach the PayReq as the decimal string 1700000000.
        params.putInt("timestamp", 1700000000);
        Host.Answers answers = new Host.Answers();
        pay.payWechat(params, answers);
        PayReq req = new PayReq();
        req.fromBundle(sentToWeChat().getExtras());
        assertEquals("wxapp", req.appId);
        assertEquals("nonce", req.nonceStr);
        assertEquals("Sign=WXPay", req.packageValue);
        assertEquals("partner", req.partnerId);
        assertEquals("prepay", req.prepayId);
        assertEquals("signature", req.sign);
        assertEquals("1700000000", req.timeStamp);

        PayResp resp = new PayResp();
        resp.errCode = BaseResp.ErrCode.ERR_USER_CANCEL;
        // The reply goes to WXPayEntryActivity, which inherits WXEntryActivity's handling, and its
        // errCode reaches the JS callback unchanged.
        answerFromWeChat(resp, WXPayEntryActivity.class);
        assertEquals(BaseResp.ErrCode.ERR_USER_CANCEL, answers.next(5)[0]);
    }

    @Test
    public void payWXMiniProgramOpensTheMiniProgram() {
        host.installWeChat();
        WritableMap params = Arguments.createMap();
        params.putString("userName", "gh_carsteward");
        params.putString("path", "pages/pay?id=1");
        params.putInt("miniprogramType", WXLaunchMiniProgram.Req.MINIPROGRAM_TYPE_PREVIEW);
        // Registers WeChatProvider under the authority the OpenSDK queries to launch a mini
        // program, so that query lands in the test's provider.
        Robolectric.setupContentProvider(WeChatProvider.class, "com.tencent.mm.sdk.comm.provider");
        // The callback's answer is not checked here, only the query WeChat would receive.
        pay.payWXMiniProgram(params, new Host.Answers());
        assertEquals("/launchWXMiniprogram", WeChatProvider.uri.getPath());
        // The selection args carry, in order, the module's app id, the user name, the path, the
        // program type as a string (MINIPROGRAM_TYPE_PREVIEW shows as 2), and an empty string.
        assertArrayEquals(new String[]{"YOUR_WX_APPID", "gh_carsteward", "pages/pay?id=1", "2", ""}, WeChatProvider.args);
    }

    /** WeChat's provider, where the OpenSDK asks for a mini program: it keeps the last question. */
    public static class WeChatProvider extends ContentProvider {
        /**
         * Static, so the test can read what the instance Robolectric created received; each query
         * overwrites the previous one.
         */
        static Uri uri;
        static String[] args;

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            WeChatProvider.uri = uri;
            args = selectionArgs;
            // Returns no cursor; the test needs only the question that was asked.
            return null;
        }

        @Override
        public boolean onCreate() { return true; }

        @Override
        public String getType(Uri uri) { return null; }

        @Override
        public Uri insert(Uri uri, ContentValues values) { return null; }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) { return 0; }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) { return 0; }
    }

    private Intent sentToWeChat() {
        // Takes the next Intent the application started; each call uses one up, so calls must
        // follow the order in which the modules sent them.
        Intent intent = shadowOf(host.app).getNextStartedActivity();
        assertEquals("com.tencent.mm", intent.getComponent().getPackageName());
        return intent;
    }

    /** WeChat's side: its answer goes to the app's entry activity through the SDK's own channel. */
    private void answerFromWeChat(BaseResp resp, Class<? extends Activity> entry) {
        // The response is written into a Bundle, the form in which the SDK's channel carries it.
        Bundle bundle = new Bundle();
        resp.toBundle(bundle);
        bundle.putString("wx_token_key", "com.tencent.mm.openapi.token");
        MMessageActV2.Args args = new MMessageActV2.Args();
        // The target is this app's entry activity class, so the Intent the SDK starts points
        // there.
        args.targetPkgName = host.app.getPackageName();
        args.targetClassName = entry.getName();
        args.content = "weixin://resp";
        args.bundle = bundle;
        // A context that reports WeChat's package name, so the message is sent as if it came from
        // WeChat.
        Context weChat = new ContextWrapper(host.app) {
            @Override
            public String getPackageName() {
                return "com.tencent.mm";
            }
        };
        MMessageActV2.send(weChat, args);
        // send only starts an Intent. Building and creating the entry activity from that Intent
        // runs its onCreate, which passes the Intent to WeChat.handleIntent.
        Robolectric.buildActivity(entry, shadowOf(host.app).getNextStartedActivity()).create();
    }

    /** api.weixin.qq.com on this machine, over HTTPS with a certificate that only this test trusts. */
    private static MockWebServer weChatApi() throws Exception {
        // A self-made certificate whose subject alternative name matches the API host, so hostname
        // checks pass.
        HeldCertificate certificate = new HeldCertificate.Builder().addSubjectAlternativeName("api.weixin.qq.com").build();
        KeyStore trust = KeyStore.getInstance("PKCS12");
        // load with nulls creates an empty store that will hold only this certificate.
        trust.load(null, null);
        trust.setCertificateEntry("api.weixin.qq.com", certificate.certificate());
        // The store is written to a temp file because the trustStore property takes a file path.
        File file = File.createTempFile("trust", ".p12");
        try (OutputStream out = new FileOutputStream(file)) {
            trust.store(out, "changeit".toCharArray());
        }
        // These properties apply to the whole JVM, so they also affect TLS connections made later
        // in the same JVM.
        System.setProperty("javax.net.ssl.trustStore", file.getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        MockWebServer server = new MockWebServer();
        // The server presents the same certificate that the trust store holds.
        server.useHttps(new HandshakeCertificates.Builder().heldCertificate(certificate).build().sslSocketFactory(), false);
        // 443 is the default HTTPS port, so an https URL with no explicit port uses this port.
        server.start(443);
        return server;
    }
}
