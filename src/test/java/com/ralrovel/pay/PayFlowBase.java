package com.ralrovel.pay;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.alipay.sdk.app.PayTask;

import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import stubs.PrePayServer;

/**
 * Runs payments as an app does, from PayManager.Builder against the pre-pay server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class PayFlowBase {

	static final String ORDER = "out_trade_no=20261216001&total_fee=1&subject=book";
	static final String TOKEN = "Bearer 7c1d";
	private static long sLastPay;

	PrePayServer server;
	Activity activity;
	int successes;

	@Before
	public void startServer() throws Exception {
		server = new PrePayServer(0, TOKEN);
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		PayTask.resultStatus = "6001";
		PayTask.lastOrder = null;
	}

	@After
	public void stopServer() {
		server.stop();
	}

	PayManager.Builder builder(int method, String path) {
		return new PayManager.Builder(activity)
				.setPayMethod(method)
				.setPrePayUrl(server.url(path))
				.setPrePayParams(ORDER)
				.setPrePayRequestHeader("Authorization", TOKEN)
				.setPayResult(() -> successes++);
	}

	/** Pays once the Builder's 1 s interval since the last payment has passed. */
	void pay(PayManager.Builder builder) throws InterruptedException {
		long wait = sLastPay + 1001 - System.currentTimeMillis();
		if (wait > 0) {
			Thread.sleep(wait);
		}
		sLastPay = System.currentTimeMillis();
		builder.pay();
	}

	/** Runs the main looper until the condition holds, for at most 5 s. */
	boolean waitFor(Callable<Boolean> condition) throws Exception {
		for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end; Thread.sleep(10)) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return true;
			}
		}
		return false;
	}

	/** The text of the next toast, or null when none shows within 5 s. */
	String toast() throws Exception {
		waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		String text = ShadowToast.getTextOfLatestToast();
		ShadowToast.reset();
		return text;
	}
}
