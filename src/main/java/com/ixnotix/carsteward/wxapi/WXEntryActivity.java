/*
 * Receives WeChat's reply Intent, passes it to the WeChat instance for the app id stored under
 * manifest meta-data key WX_APPID, and closes at once without showing anything.
 */
package com.ixnotix.carsteward.wxapi;

import android.app.Activity;
import android.os.Bundle;

import com.ixnotix.carsteward.callbackUtil.WeChat;
import com.ixnotix.carsteward.utils.MateDataUtil;

/**
 * 微信把登录、分享的结果交给本应用包下的 wxapi.WXEntryActivity
 */
public class WXEntryActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WeChat.getInstance(this, MateDataUtil.getMetaData(this, "WX_APPID")).handleIntent(getIntent());
        finish();
    }
}
