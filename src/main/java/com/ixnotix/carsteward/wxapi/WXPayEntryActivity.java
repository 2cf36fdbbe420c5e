package com.ixnotix.carsteward.wxapi;

/**
 * 微信把支付结果交给本应用包下的 wxapi.WXPayEntryActivity
 */
public class WXPayEntryActivity extends WXEntryActivity {
}
