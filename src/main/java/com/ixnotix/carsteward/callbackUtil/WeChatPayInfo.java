/*
 * Holds the seven payment fields that WeChat.pay copies one to one into a PayReq. They are filled
 * through setters and read directly by that class in the same package, and any field never set is
 * passed on as null.
 */
package com.ixnotix.carsteward.callbackUtil;

// 微信支付参数，由服务端下单后返回
public class WeChatPayInfo {
    String appId;
    String partnerId;
    String prepayId;
    String nonceStr;
    String timeStamp;
    String packageValue;
    String sign;

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public void setPartnerId(String partnerId) {
        this.partnerId = partnerId;
    }

    public void setPrepayId(String prepayId) {
        this.prepayId = prepayId;
    }

    public void setNonceStr(String nonceStr) {
        this.nonceStr = nonceStr;
    }

    public void setTimeStamp(String timeStamp) {
        this.timeStamp = timeStamp;
    }

    public void setPackageValue(String packageValue) {
        this.packageValue = packageValue;
    }

    public void setSign(String sign) {
        this.sign = sign;
    }
}
