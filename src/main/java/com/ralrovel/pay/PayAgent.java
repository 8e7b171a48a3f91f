/*
 * Runs one payment from start to finish. prePay fetches prepay data on an AsyncTask background
 * thread, then parsePrePayResponse turns the response into pay parameters. doPay then hands those
 * parameters either to Alipay's PayTask on a worker thread or to the WeChat API. Alipay results
 * are turned into a callback or a PayError on the main thread, and onResp does the same for a
 * WeChat error code. The constructor and setters must fill the fields before prePay, because the
 * task reads them, and only PayError codes of 2000 and above reach the fail listener.
 */
package com.ralrovel.pay;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.alipay.sdk.app.PayTask;
import com.tencent.mm.opensdk.constants.Build;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 微信支付 和 支付宝 的代理类
 */

class PayAgent {

	private Activity mActivity;
	private String mPrePayUrl;
	private String mPrePayParams;
	private int mPayMethod;
	private String[] mPrePayRequestHeader;
	private String mPayParams;

	private PrePayParser mPrePayParser;
	private PrePayRequester mPrePayRequester;
	private PayCallBack mPayCallBack;
	private OnFailListener mOnFailListener;
	/**
	 * Holds the most recently constructed agent. getInstance throws until one exists.
	 */
	private static PayAgent sPayAgent;

	/**
	 * 微信支付部分
	 */
	private IWXAPI mWXApi;
	private String mWxAppID;

	PayAgent(Activity activity, int payMethod,
			 String prePayUrl, String prePayParams, String[] prePayRequestHeader) {
		//aliPay 需要 Activity 作为上下文
		mActivity = activity;
		mPayMethod = payMethod;
		mPrePayUrl = prePayUrl;
		mPrePayParams = prePayParams;
		mPrePayRequestHeader = prePayRequestHeader;

		// Given the application context, so the toast listener does not keep the activity.
		mOnFailListener = new DefaultFailListener(activity.getApplicationContext());
		sPayAgent = this;
		// Read from manifest meta-data, and setWxAppID may replace it afterwards.
		mWxAppID = getWxAppId();
	}

	static PayAgent getInstance() {
		if (sPayAgent == null) {
			throw new IllegalStateException("PayAgent 还未初始化");
		}
		return sPayAgent;
	}

	/**
	 * Assigned only in doWXPay after the pay parameters pass validation, so calling this earlier
	 * throws.
	 */
	IWXAPI getWXApi() {
		if (mWXApi == null) {
			throw new IllegalStateException("IWXAPI 还未初始化");
		}
		return mWXApi;
	}

	void setWxAppID(String WX_APP_ID) {
		mWxAppID = WX_APP_ID;
	}


	//更换 支付参数 解析器
	void setPrePayParser(PrePayParser prePayParser) {
		mPrePayParser = prePayParser;
	}

	//更换 支付请求器
	void setPrePayRequester(PrePayRequester prePayRequester) {
		mPrePayRequester = prePayRequester;
	}

	//支付结果回调
	void setPayCallBack(PayCallBack payResultCallBack) {
		mPayCallBack = payResultCallBack;
	}


	private String getWxAppId() {
		String WX_APP_ID = null;
		try {
			ApplicationInfo info = mActivity.getApplication().getPackageManager()
					.getApplicationInfo(mActivity.getPackageName(),
							PackageManager.GET_META_DATA); //获取meta-data
			WX_APP_ID = info.metaData.getString("APP_ID"); //获取 appId
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return WX_APP_ID;
	}

	/**
	 * Only codes for which isError is true (2000 and up) are passed on; 1xxx codes stop here.
	 */
	private void doFailure(PayError error) {
		if (error.isError()) {
			mOnFailListener.onFailure(error);
		}
	}

	/**
	 * 支付流程的入口方法
	 * 1、用户主动调用
	 * 2、准备结束后自动调用，进而执行 doPay 方法
	 */
	void prePay() {
		// Creates a new task on each call. The task keeps this agent and runs parsing and doPay
		// back on the main thread.
		new PrePayTask().execute(this);
	}

	/*
	 * 执行支付流程（检验支付方式，选择具体的处理方式之 wxPay 或 aliPay）
	 */
	private static class PrePayTask extends AsyncTask<PayAgent, Void, String> {
		private PayAgent agent;

		@Override
		protected String doInBackground(PayAgent... params) {
			agent = params[0];
			if (agent == null) {
				return null;
			}
			// The default requester is created on first use and kept on the agent for later runs.
			if (agent.mPrePayRequester == null) {
				/**
				 * 用户没有设置请求器则使用默认请求器
				 */
				agent.mPrePayRequester = new DefaultPrePayRequester();
			}
			String prePayResponse = agent.mPrePayRequester.requestPayParams(agent.mPrePayUrl,
					agent.mPrePayParams, agent.mPrePayRequestHeader, agent.mOnFailListener);

			// Cancelling makes AsyncTask call onCancelled instead of onPostExecute, so an empty
			// response ends the flow with no parsing and no doPay.
			if (TextUtils.isEmpty(prePayResponse)) {
				//预支付结果为空，取消本次支付
				cancel(true);
			}
			return prePayResponse;
		}

		@Override
		protected void onPostExecute(String prePayResponse) {
			//处理解析PrePay 的结果（提取支付参数）
			agent.parsePrePayResponse(prePayResponse);
			//调用第三方支付
			agent.doPay();
		}
	}

	/**
	 * 兼容 String
	 */
	private void parsePrePayResponse(String prePayResponse) {
		// The do-while(false) lets break act as an early exit. An empty response fails with
		// PREPAY_RESULT, and with no parser the raw response becomes mPayParams; otherwise the
		// parser's output is used.
		do {
			if (TextUtils.isEmpty(prePayResponse)) {
				//预支付结果为空，回调失败
				doFailure(new PayError(PayError.PREPAY_RESULT));
				break;
			}
			if (mPrePayParser == null) {
				//支付结果解析器为空，认为服务器直接返回支付参数
				mPayParams = prePayResponse;
				break;
			}
			mPayParams = mPrePayParser.parse(prePayResponse);
		} while (false);
	}

	/**
	 * 调用第三方支付
	 */
	private void doPay() {
		// Empty parameters stop here without any failure callback, and an unknown pay method also
		// ends silently in the default branch.
		if (TextUtils.isEmpty(mPayParams)) {
			return;
		}
		switch (mPayMethod) {
			case PayManager.METHOD_WX:
				doWXPay();
				break;
			case PayManager.METHOD_ALI:
				doAliPay();
				break;
			default:
				break;
		}
	}

	/**
	 * 支付宝支付方法
	 */
	private void doAliPay() {
		// payV2 blocks until Alipay finishes, so it runs on its own thread. The handler brings the
		// result back to the main thread for the callback and the listener.
		final Handler handler = new Handler(Looper.getMainLooper());
		new Thread(new Runnable() {
			@Override
			public void run() {
				PayTask alipay = new PayTask(mActivity);
				final Map<String, String> payResult = alipay.payV2(mPayParams, true);

				handler.post(new Runnable() {
					@Override
					public void run() {
						if (mPayCallBack == null) {
							throw new IllegalArgumentException("支付回调 PayCallBack 不能为空");
						}
						if (payResult == null) {
							doFailure(new PayError(PayError.RESULT_PARSE));
							return;
						}
						// 5000 produces neither a callback nor a failure, while 4000 and any
						// unlisted code both become RESULT_OTHER.
						String resultStatus = payResult.get("resultStatus");
						switch (resultStatus) {
							case "9000"://支付成功
								mPayCallBack.onSuccess();
								break;
							case "8000"://支付结果确认中
								doFailure(new PayError(PayError.RESULT_DEALING));
								break;
							case "6004"://支付结果未知
								doFailure(new PayError(PayError.RESULT_UNKNOWN));
								break;
							case "6002"://网络连接出错
								doFailure(new PayError(PayError.RESULT_NETWORK));
								break;
							case "6001"://用户中途取消
								doFailure(new PayError(PayError.RESULT_CANCEL));
								break;
							case "5000":// 重复请求
								break;
							case "4000":// 支付失败
								doFailure(new PayError(PayError.RESULT_OTHER));
								break;
							default://其他 支付失败
								doFailure(new PayError(PayError.RESULT_OTHER));
								break;
						}
					}
				});
			}
		}).start();

	}

	/**
	 * 发起微信支付，调用微信支付的API
	 */

	private void doWXPay() {
		if (mPayCallBack == null) {
			throw new IllegalArgumentException("支付回调 PayCallBack 不能为空");
		}
		JSONObject param;
		try {
			param = new JSONObject(mPayParams);
		} catch (JSONException e) {
			e.printStackTrace();
			doFailure(new PayError(PayError.RESULT_PARSE));
			return;
		}

		// optString returns "" for a missing key, so a missing field fails with RESULT_PARSE just
		// as an empty one does.
		if (TextUtils.isEmpty(param.optString("appid"))
				|| TextUtils.isEmpty(param.optString("partnerid"))
				|| TextUtils.isEmpty(param.optString("prepayid"))
				|| TextUtils.isEmpty(param.optString("package"))
				|| TextUtils.isEmpty(param.optString("noncestr"))
				|| TextUtils.isEmpty(param.optString("timestamp"))
				|| TextUtils.isEmpty(param.optString("sign"))) {
			doFailure(new PayError(PayError.RESULT_PARSE));
			return;
		}

		PayReq req = new PayReq();
		req.appId = param.optString("appid");
		req.partnerId = param.optString("partnerid");
		req.prepayId = param.optString("prepayid");
		req.packageValue = param.optString("package");
		req.nonceStr = param.optString("noncestr");
		req.timeStamp = param.optString("timestamp");
		req.sign = param.optString("sign");

		// Registers with the appid taken from the response, not with mWxAppID.
		mWXApi = WXAPIFactory.createWXAPI(mActivity, req.appId, true);
		mWXApi.registerApp(req.appId);
		if (!mWXApi.isWXAppInstalled() //没有安装微信
				|| mWXApi.getWXAppSupportAPI() < Build.PAY_SUPPORTED_SDK_INT) {//微信版本不兼容支付
			doFailure(new PayError(PayError.WX_NO_OR_LOW));
			return;
		}

		mWXApi.sendReq(req);
	}

	/**
	 * An unlisted code gives neither a callback nor a failure. The callback is cleared in every
	 * case, so a second onResp for the same payment returns early.
	 */
	void onResp(int errorCode) {
		if (mPayCallBack == null) {
			return;
		}
		switch (errorCode) {
			case BaseResp.ErrCode.ERR_OK: //支付成功
				mPayCallBack.onSuccess();
				break;
			case BaseResp.ErrCode.ERR_COMM: //支付失败
				doFailure(new PayError(PayError.RESULT_OTHER));
				break;
			case BaseResp.ErrCode.ERR_USER_CANCEL: //用户中途取消
				doFailure(new PayError(PayError.RESULT_CANCEL));
				break;
		}
		mPayCallBack = null; //回调只使用一次，用完即释放
	}

}
