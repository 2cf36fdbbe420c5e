/*
 * Runs an Alipay payment on a new background thread and passes only the result's status string to
 * a React Native callback. That callback fires on the payment thread, not the UI thread.
 */
package com.ixnotix.carsteward.callbackUtil;

import android.app.Activity;
import android.util.Log;

import com.alipay.sdk.app.PayTask;
import com.facebook.react.bridge.Callback;

import java.util.Map;

public class AliPay {

    // 支付宝支付，结果状态码（9000 成功、6001 取消等）交给 JS 回调
    public static void payAli(final String orderInfo, final Activity activity, final Callback callback) {
        Runnable payRunnable = new Runnable() {
            @Override
            public void run() {
                PayTask payTask = new PayTask(activity);
                // payV2 blocks this thread until Alipay hands back its result map.
                Map<String, String> result = payTask.payV2(orderInfo, true);
                Log.e("AliPay", result.toString());
                // If the map has no resultStatus entry, the callback gets null.
                callback.invoke(result.get("resultStatus"));
            }
        };
        // 必须异步调用
        Thread payThread = new Thread(payRunnable);
        payThread.start();
    }
}
