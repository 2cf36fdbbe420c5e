/*
 * Drives the Alipay module's payment and authorisation calls against the real SDK, which has no
 * server to reach and so answers unpaid. The tests check what reaches the JS callback and the log.
 */
package com.ixnotix.carsteward.js.moduls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ixnotix.carsteward.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;

/** Alipay can't be reached here: the real SDK answers unpaid (4000). */
@RunWith(RobolectricTestRunner.class)
public class AliPayTest {
    private final Host host = new Host();
    /**
     * Fetched by the name the module registers with React Native.
     */
    private final NativePayModule pay = host.module("NativePayModule");

    @Before
    public void letTheSdkAnswer() {
        // Robolectric's clock stands still; the SDK takes a second request in the same instant for a repeat (5000)
        ShadowSystemClock.advanceBy(Duration.ofSeconds(30));
    }

    @Test
    public void payAliAnswersTheResultStatus() throws Exception {
        Host.Answers answers = new Host.Answers();
        pay.payAli("app_id=2021000000000000&biz_content=%7B%7D&method=alipay.trade.app.pay&sign=x", answers);
        // payAli answers from its own background thread, so next waits up to 60 seconds for the
        // status string.
        assertEquals("4000", answers.next(60)[0]);
    }

    @Test
    public void payAliGetOpenIdAnswersNoUserWhenAuthorisationFails() throws Exception {
        Host.Answers answers = new Host.Answers();
        pay.payAliGetOpenId("apiname=com.alipay.account.auth&app_id=2021000000000000&scope=kuaijie&sign=x", answers);
        // A zero-length argument list means the callback ran with no user; if it never ran, next
        // would return null and this line would throw.
        assertEquals(0, answers.next(60).length);
        // The authorisation result appears only in the log, as the first entry under the AliAuth
        // tag.
        assertTrue(ShadowLog.getLogsForTag("AliAuth").get(0).msg.contains("resultStatus=4000"));
    }
}
