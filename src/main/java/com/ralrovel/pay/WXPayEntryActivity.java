/*
 * Receives the intent WeChat starts it with and has the pay agent's WeChat API parse it back into
 * this handler. It then passes the response's error code to PayAgent and finishes.
 */
package com.ralrovel.pay;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;

/**
 * 微信支付结果的入口：应用在 AndroidManifest.xml 中以 <包名>.wxapi.WXPayEntryActivity 声明它，
 * 微信支付结束后启动它，支付结果交给 PayAgent.onResp
 */
public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		PayAgent.getInstance().getWXApi().handleIntent(getIntent(), this);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// An intent delivered to an instance that already exists arrives here instead of in
		// onCreate, so it is parsed the same way.
		PayAgent.getInstance().getWXApi().handleIntent(intent, this);
	}

	@Override
	public void onReq(BaseReq req) {
	}

	@Override
	public void onResp(BaseResp resp) {
		PayAgent.getInstance().onResp(resp.errCode);
		finish();
	}
}
