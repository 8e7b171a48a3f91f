/*
 * Runs one payment end to end under Robolectric, with a local pre-pay server, a host activity and
 * an installed WeChat package. The payment uses PayManager.Builder, and the pay.method system
 * property picks Alipay when it is "ali" and WeChat otherwise. The test prints either "onSuccess"
 * or the text of the latest toast.
 */
package com.example.shop;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.ralrovel.pay.PayManager;
import com.tencent.mm.opensdk.constants.Build;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import stubs.PrePayServer;
import stubs.WeChatApp;

/**
 * The README's example: the app's part of a payment, run under Robolectric with the stand-ins.
 * mvn -B test -Dtest=PayExample -Dpay.method=wx (or ali)
 */
@RunWith(RobolectricTestRunner.class)
public class PayExample {

	private String seen;

	@Test
	public void pay() throws Exception {
		PrePayServer server = new PrePayServer(0, null);
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		WeChatApp weChat = WeChatApp.install(Build.PAY_SUPPORTED_SDK_INT);
		boolean wx = !"ali".equals(System.getProperty("pay.method"));

		new PayManager.Builder(activity)
				.setPayMethod(wx ? PayManager.METHOD_WX : PayManager.METHOD_ALI)
				.setPrePayUrl(server.url(wx ? PrePayServer.WX_PATH : PrePayServer.ALI_PATH))
				.setPrePayParams("out_trade_no=1001&total_fee=1&subject=book")
				.setPayResult(() -> seen = "onSuccess")
				.pay();

		// Polls at most 500 times, 10 ms apart, which is about 5 s. Each pass drains the main
		// looper and answers WeChat once a request has been sent. It keeps the latest toast if the
		// success callback has not already set seen.
		for (int i = 0; i < 500 && seen == null; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
			if (wx && weChat.sentRequest() != null) {
				weChat.answer();
			}
			seen = seen != null ? seen : ShadowToast.getTextOfLatestToast();
		}
		System.out.println("The app saw: " + seen);
		server.stop();
	}
}
