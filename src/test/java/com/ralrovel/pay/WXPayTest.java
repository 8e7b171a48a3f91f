/*
 * Checks the WeChat path. WeChatApp installs a WeChat package, reads the PayReq the SDK sent it
 * and answers by starting WXPayEntryActivity. The tests check that each PayReq field comes from
 * the server's JSON answer and that a result is reported once. They also check that cancel and
 * error answers toast, and that a malformed answer or a WeChat that is too old gets no request.
 */
package com.ralrovel.pay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.tencent.mm.opensdk.constants.Build;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelpay.PayReq;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import stubs.PrePayServer;
import stubs.WeChatApp;

public class WXPayTest extends PayFlowBase {

	private PayManager.Builder wxBuilder() {
		return builder(PayManager.METHOD_WX, PrePayServer.WX_PATH);
	}

	/**
	 * The array lets the lambda keep the request it found. sentRequest consumes the started
	 * intents it reads, so a second call would not see the same request.
	 */
	private PayReq sentRequest(WeChatApp weChat) throws Exception {
		PayReq[] sent = new PayReq[1];
		waitFor(() -> (sent[0] = weChat.sentRequest()) != null);
		return sent[0];
	}

	/**
	 * getWXApi throws IllegalStateException before the agent has created the API, and that counts
	 * as not yet created.
	 */
	private static boolean wxApiCreated() {
		try {
			return PayAgent.getInstance().getWXApi() != null;
		} catch (IllegalStateException e) {
			return false;
		}
	}

	@Test
	public void paysWithTheServersAnswerAndReportsSuccessOnce() throws Exception {
		WeChatApp weChat = WeChatApp.install(Build.PAY_SUPPORTED_SDK_INT);
		pay(wxBuilder().setWxAppId("wx0000000000000000"));

		PayReq req = sentRequest(weChat);
		JSONObject answer = new JSONObject(server.lastAnswer);
		assertEquals(answer.getString("appid"), req.appId);
		assertEquals(answer.getString("partnerid"), req.partnerId);
		assertEquals(answer.getString("prepayid"), req.prepayId);
		assertEquals(answer.getString("package"), req.packageValue);
		assertEquals(answer.getString("noncestr"), req.nonceStr);
		assertEquals(answer.getString("timestamp"), req.timeStamp);
		assertEquals(answer.getString("sign"), req.sign);

		// After ERR_OK the entry activity finishes and success is counted once. A later ERR_COMM
		// answer to the same request leaves the count at 1 and shows no toast.
		weChat.answerWith(BaseResp.ErrCode.ERR_OK);
		assertTrue(weChat.answer().isFinishing());
		assertEquals(1, successes);
		weChat.answerWith(BaseResp.ErrCode.ERR_COMM);
		weChat.answer();
		assertEquals(1, successes);
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void failedAndCancelledAnswersShowToasts() throws Exception {
		WeChatApp weChat = WeChatApp.install(Build.PAY_SUPPORTED_SDK_INT);
		pay(wxBuilder());
		sentRequest(weChat);
		weChat.answer();
		assertEquals("[3003] 取消支付", toast());

		pay(wxBuilder());
		sentRequest(weChat);
		weChat.answerWith(BaseResp.ErrCode.ERR_COMM);
		weChat.answer();
		assertEquals("[3007] 支付失败", toast());
		assertEquals(0, successes);
	}

	@Test
	public void checksBeforeSending() throws Exception {
		// Renaming the sign key leaves the JSON without a sign field, which is reported as a
		// result parse error.
		pay(wxBuilder().setPrePayParser(answer -> answer.replace("\"sign\"", "\"signature\"")));
		assertEquals("[3001] 支付失败：支付结果解析错误", toast());

		pay(wxBuilder());
		assertTrue(waitFor(WXPayTest::wxApiCreated));
		// A WeChat one version below PAY_SUPPORTED_SDK_INT gets no PayReq and no toast. Waiting
		// for the API only shows that the payment got as far as creating it.
		WeChatApp tooOld = WeChatApp.install(Build.PAY_SUPPORTED_SDK_INT - 1);
		pay(wxBuilder());
		assertTrue(waitFor(WXPayTest::wxApiCreated));
		assertNull(tooOld.sentRequest());
		assertNull(ShadowToast.getTextOfLatestToast());
	}
}
