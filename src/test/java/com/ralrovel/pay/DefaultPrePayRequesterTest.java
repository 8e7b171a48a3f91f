/*
 * Checks the default requester through real payments against the local server. A good request
 * passes the server's answer to PayTask unchanged. A refused connection and a 401 caused by a
 * wrong Authorization header both toast a network failure and never reach PayTask.
 */
package com.ralrovel.pay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.alipay.sdk.app.PayTask;

import org.junit.Test;

import stubs.PrePayServer;

public class DefaultPrePayRequesterTest extends PayFlowBase {

	@Test
	public void postsParamsAndHeaderAndPaysWithTheAnswer() throws Exception {
		pay(builder(PayManager.METHOD_ALI, PrePayServer.ALI_PATH));

		assertEquals("[3003] 取消支付", toast());
		assertEquals(ORDER, server.lastParams);
		assertEquals(server.lastAnswer, PayTask.lastOrder);
	}

	@Test
	public void networkFailuresToastAndStartNoPayment() throws Exception {
		String unreachable = server.url(PrePayServer.ALI_PATH);
		// With the server stopped, nothing listens at the URL, so the request fails with an
		// IOException.
		server.stop();
		pay(builder(PayManager.METHOD_ALI, PrePayServer.ALI_PATH).setPrePayUrl(unreachable));
		assertEquals("支付失败：网络异常", toast());

		server = new PrePayServer(0, TOKEN);
		pay(builder(PayManager.METHOD_ALI, PrePayServer.ALI_PATH).setPrePayRequestHeader("Authorization", "wrong"));
		assertEquals("支付失败：网络异常", toast());
		assertNull(server.lastParams);
		assertNull(PayTask.lastOrder);
	}
}
