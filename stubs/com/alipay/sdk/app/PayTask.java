package com.alipay.sdk.app;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the Alipay app behind the SDK's PayTask, for tests only: it comes ahead of the real
 * SDK on the test class path, and the main code compiles against the real one. As a payment service
 * it answers resultStatus 6001 (cancelled, unpaid) unless a test's own call sets another status, and
 * keeps the order string it was given.
 */
public class PayTask {

	public static volatile String resultStatus = "6001";
	/** The order string of the last payV2 call, or null. */
	public static volatile String lastOrder;

	public PayTask(Activity activity) {
	}

	public Map<String, String> payV2(String orderInfo, boolean showPayLoading) {
		lastOrder = orderInfo;
		Map<String, String> result = new HashMap<>();
		result.put("resultStatus", resultStatus);
		return result;
	}
}
