package com.ixnotix.carsteward.callbackUtil;

/**
 * Called at most once per request, from WeChat.onResp.
 */
public interface WeChatCallBack {
    // result: 微信返回的 errCode；code: 授权登录的 code，其他请求为 null
    void onResult(int result, String code);
}
