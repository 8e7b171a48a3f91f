package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Bundle;

import com.ralrovel.pay.WXPayEntryActivity;
import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.modelpay.PayResp;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Stand-in for the WeChat app under Robolectric, which has none. It installs package com.tencent.mm
 * with WeChat's signing certificate (the one the SDK checks), its open-SDK version and its pay
 * activity, reads the PayReq that the SDK started that activity with, and answers it the way WeChat
 * does: by starting the app's wxapi.WXPayEntryActivity with a PayResp. As a payment service it
 * answers unpaid (ERR_USER_CANCEL) unless a test's own call to answerWith sets ERR_OK (paid) or ERR_COMM.
 */
public class WeChatApp {

	public static final String PACKAGE = "com.tencent.mm";
	private static final String PAY_ACTIVITY = PACKAGE + ".PayActivity";

	private int mErrCode = BaseResp.ErrCode.ERR_USER_CANCEL;
	private PayReq mRequest;

	/** Installs WeChat with the given open-SDK version. */
	public static WeChatApp install(int sdkVersion) throws ReflectiveOperationException {
		java.lang.reflect.Field signature = Class.forName("com.tencent.mm.opensdk.openapi.WXApiImplComm").getDeclaredField("WX_APP_SIGNATURE");
		signature.setAccessible(true);
		PackageInfo info = new PackageInfo();
		info.packageName = PACKAGE;
		info.signatures = new Signature[]{new Signature((String) signature.get(null))};
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = PACKAGE;
		info.applicationInfo.metaData = new Bundle();
		info.applicationInfo.metaData.putInt("com.tencent.mm.BuildInfo.OPEN_SDK_VERSION", sdkVersion);
		info.applicationInfo.metaData.putString("com.tencent.mm.BuildInfo.OPEN_SDK_PAY_ENTRY_CLASSNAME",
				PAY_ACTIVITY);
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
		return new WeChatApp();
	}

	public void answerWith(int errCode) {
		mErrCode = errCode;
	}

	/** The PayReq that WeChat's pay activity was started with since the last call, or null. */
	public PayReq sentRequest() {
		Application app = RuntimeEnvironment.getApplication();
		for (Intent intent; (intent = shadowOf(app).getNextStartedActivity()) != null; ) {
			if (intent.getComponent() != null && PAY_ACTIVITY.equals(intent.getComponent().getClassName())) {
				mRequest = new PayReq();
				mRequest.fromBundle(intent.getExtras());
				return mRequest;
			}
		}
		return null;
	}

	/** Answers the last request read by sentRequest, and returns the entry activity it started. */
	public WXPayEntryActivity answer() {
		Application app = RuntimeEnvironment.getApplication();
		PayResp resp = new PayResp();
		resp.errCode = mErrCode;
		resp.prepayId = mRequest.prepayId;
		MMessageActV2.Args args = new MMessageActV2.Args();
		args.targetPkgName = app.getPackageName();
		args.targetClassName = app.getPackageName() + ".wxapi.WXPayEntryActivity";
		args.token = "com.tencent.mm.openapi.token";
		args.bundle = new Bundle();
		resp.toBundle(args.bundle);
		MMessageActV2.send(new ContextWrapper(app) {
			@Override
			public String getPackageName() {
				return PACKAGE;
			}
		}, args);
		Intent intent = shadowOf(app).getNextStartedActivity();
		intent.putExtra("wx_token_key", "com.tencent.mm.openapi.token");
		return Robolectric.buildActivity(WXPayEntryActivity.class, intent).create().get();
	}
}
