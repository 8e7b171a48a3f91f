/*
 * Checks Builder options through Alipay payments: a parser's output replaces the server answer as
 * the order, and an app requester replaces the HTTP one. It also checks that a second pay within a
 * second is dropped and how PayError formats its message.
 */
package com.ralrovel.pay;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.alipay.sdk.app.PayTask;

import org.junit.Test;

import stubs.PrePayServer;

public class PayManagerTest extends PayFlowBase {

	@Test
	public void parserTurnsTheAnswerIntoPayParams() throws Exception {
		String[] parsed = new String[1];
		// The parser receives the raw answer, and what it returns is the order PayTask gets. For
		// example, answer A becomes "biz=A".
		pay(builder(PayManager.METHOD_ALI, PrePayServer.ALI_PATH).setPrePayParser(answer -> {
			parsed[0] = answer;
			return "biz=" + answer;
		}));

		assertEquals("[3003] 取消支付", toast());
		assertEquals(server.lastAnswer, parsed[0]);
		assertEquals("biz=" + server.lastAnswer, PayTask.lastOrder);
	}

	@Test
	public void appsRequesterReplacesTheDefault() throws Exception {
		Object[] asked = new Object[3];
		// This requester never contacts the server, so lastParams stays null, and the header
		// reaches it as the flat name/value array.
		pay(builder(PayManager.METHOD_ALI, PrePayServer.ALI_PATH).setPrePayRequest((url, params, header, listener) -> {
			asked[0] = url;
			asked[1] = params;
			asked[2] = header;
			return "app_order=7";
		}));

		assertEquals("[3003] 取消支付", toast());
		assertEquals("app_order=7", PayTask.lastOrder);
		assertEquals(server.url(PrePayServer.ALI_PATH), asked[0]);
		assertEquals(ORDER, asked[1]);
		assertArrayEquals(new String[]{"Authorization", TOKEN}, (String[]) asked[2]);
		assertNull(server.lastParams);
	}

	@Test
	public void secondPayWithinOneSecondIsDropped() throws Exception {
		PayManager.Builder builder = builder(PayManager.METHOD_ALI, PrePayServer.ALI_PATH);
		pay(builder);
		PayAgent first = PayAgent.getInstance();
		// Calling pay again straight away skips PayFlowBase's wait, so it falls inside the
		// one-second interval and leaves the same agent instance in place.
		builder.pay();
		assertSame(first, PayAgent.getInstance());
		assertEquals("[3003] 取消支付", toast());
	}

	@Test
	public void errorInfoFollowsAKnownMessageOrStandsAlone() {
		// A known code's message gets the info appended in parentheses, while an unknown code such
		// as 4242 yields the info alone.
		assertEquals("支付失败：支付结果解析错误(x)", new PayError(PayError.RESULT_PARSE, "x").getMessage());
		assertEquals("x", new PayError(4242, "x").getMessage());
	}
}
