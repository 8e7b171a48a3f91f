/*
 * Checks the Alipay path. Each test sets the status PayTask will return, pays through the shared
 * builder and waits until PayTask has received an order. It then checks either the success count
 * or the toast that was shown.
 */
package com.ralrovel.pay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.alipay.sdk.app.PayTask;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import stubs.PrePayServer;

public class AliPayTest extends PayFlowBase {

	/**
	 * Clearing lastOrder first lets the wait tell this payment's call apart from the previous one,
	 * and pay() keeps calls a second apart.
	 */
	private void payWithStatus(String status) throws Exception {
		PayTask.resultStatus = status;
		PayTask.lastOrder = null;
		pay(builder(PayManager.METHOD_ALI, PrePayServer.ALI_PATH));
		assertTrue(waitFor(() -> PayTask.lastOrder != null));
	}

	@Test
	public void paidStatusCallsOnSuccess() throws Exception {
		payWithStatus("9000");
		assertTrue(waitFor(() -> successes == 1));
	}

	@Test
	public void otherStatusesShowTheirToasts() throws Exception {
		// Each row pairs a status with its expected toast. "7777" shows that an unlisted status
		// gets the same generic failure toast as "4000".
		String[][] toasts = {
				{"8000", "[3002] 支付处理中..."},
				{"6004", "[3005] 支付结果未知"},
				{"6002", "[3004] 支付失败：网络连接出错"},
				{"6001", "[3003] 取消支付"},
				{"4000", "[3007] 支付失败"},
				{"7777", "[3007] 支付失败"},
		};
		for (String[] status : toasts) {
			payWithStatus(status[0]);
			assertEquals(status[0], status[1], toast());
		}
		assertEquals(0, successes);
	}

	@Test
	public void repeatedRequestCallsNeither() throws Exception {
		// Status "5000" must give neither a success nor a toast. The 300 ms sleep followed by
		// idling the looper gives a late toast the chance to show up.
		payWithStatus("5000");
		Thread.sleep(300);
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(ShadowToast.getTextOfLatestToast());
		assertEquals(0, successes);
	}
}
