/*
 * Serves as the entry point for callers. Builder collects the activity, pay method, prepay request
 * settings, parser, requester and callback. pay() then rate-limits the request and hands the
 * settings to a new PayAgent, which fetches prepay data and launches WeChat or Alipay. Only
 * settings that were actually set replace the agent's defaults.
 */
package com.ralrovel.pay;

import android.app.Activity;

public class PayManager {

  /*
   * 支付方式（METHOD）
   */
  public static final int METHOD_WX = 1;    // 微信
  public static final int METHOD_ALI = 2;   // 支付宝

  /*
   * 错误码（ERROR）
   */
  public static final int ERROR_RESULT = 11;   // 支付结果回调异常
  public static final int ERROR_PAY = 12;    // 支付过程异常
  public static final int ERROR_NETWORK = 13;  // 网络请求异常

  public static final int ERROR_NO_OR_LOW_WX = 22;  // 未安装微信或微信版本过低
  public static final int ERROR_PAY_PARAM = 23;    // 调用支付过程参数错误（开发使用不当）

  /**
   * 支付组件建造者，使用建造者模式方便配置
   */
  public static class Builder {

    private Activity mActivity;
    private String mWX_APP_ID;

    private String mPrePayUrl;
    private String mPrePayParams;
    private String[] mPrePayRequestHeader;
    private int mPayMethod;

    private PrePayParser mPrePayParser;
    private PrePayRequester mPrePayRequester;
    private PayCallBack mPayCallBack;

    //上次支付请求的时间，用于限制最短间隔
    private static long sLastTime;

    /**
     * 构造方法
     */
    public Builder(Activity activity) {
      mActivity = activity;
    }

    /**
     * 设置支付方式
     * <p>限定常量支付方式取值：[METHOD_WX 微信支付] 或者 [METHOD_ALI 支付宝支付]</p>
     *
     * @param METHOD 支付方式
     */
    public Builder setPayMethod(int METHOD) {
      mPayMethod = METHOD;
      return this;
    }

    /**
     * 设置微信APP_ID（不设置则使用 AndroidManifest.xml 中 meta-data 的 APP_ID）
     *
     * @param WX_APP_ID 微信的APP_ID
     */
    public Builder setWxAppId(String WX_APP_ID) {
      mWX_APP_ID = WX_APP_ID;
      return this;
    }

    /**
     * 设置预支付参数请求地址
     */
    public Builder setPrePayUrl(String PrePayUrl) {
      mPrePayUrl = PrePayUrl;
      return this;
    }

    /**
     * 设置预支付的参数
     */
    public Builder setPrePayParams(String PrePayParams) {
      mPrePayParams = PrePayParams;
      return this;
    }

    /**
     * 设置预支付的参数和请求头（使用在需要登录等身份验证的服务器）
     *
     * @param RequestHeader [形式：header1, value1, header2, value2 ......]
     * @return 返回 Builder
     */
    public Builder setPrePayRequestHeader(String... RequestHeader) {
      mPrePayRequestHeader = RequestHeader;
      return this;
    }

    /**
     * <p>设置预支付请求返回数据的解析器，不设置则直接把返回数据作为支付参数</p>
     * <p>由用户按照服务器返回的数据的值自己去解析数据</p>
     */
    public Builder setPrePayParser(PrePayParser mPrePayParser) {
      this.mPrePayParser = mPrePayParser;
      return this;
    }

    /**
     * <p>使用用户自己的请求方式和请求框架的时候使用</p>
     * <p>数据交给用户定义的用于解析数据的类来处理</p>
     */
    public Builder setPrePayRequest(PrePayRequester mPrePayRequester) {
      this.mPrePayRequester = mPrePayRequester;
      return this;
    }

    /**
     * <p>设置支付回调的结果</p>
     * <p>支付成功会执行 <a>PayCallBack.onSuccess()</a> 方法</p>
     */
    public Builder setPayResult(PayCallBack payResult) {
      this.mPayCallBack = payResult;
      return this;
    }

    /**
     * <p>设置微信支付的结果</p>
     * <p>支付成功会执行 <a>PayCallBack.onSuccess()</a> 方法</p>
     */
    public Builder setWXPayResult(PayCallBack payResult) {
      // Writes the same field as setPayResult, so whichever of the two is called last wins.
      this.mPayCallBack = payResult;
      return this;
    }

    public void pay() {
      // payTime 是本次支付请求的时间，用于限制支付时间间隔（防止频繁点击中途支付）
      long payTime = System.currentTimeMillis();
      // sLastTime is static and shared by all builders, and it is updated only when a call passes.
      // For example, calls at 5000 ms and 5800 ms keep only the first (800 < 1000), while a call
      // at 6000 ms passes (1000 is not < 1000).
      if (payTime - sLastTime < 1000) { //1s 内重复支付的 return
        return;
      }
      sLastTime = payTime;

      // Constructing the agent also makes it the static instance returned by PayAgent.getInstance,
      // so it replaces any earlier agent.
      PayAgent agent = new PayAgent(mActivity, mPayMethod,
          mPrePayUrl, mPrePayParams, mPrePayRequestHeader);
      // The null checks keep the agent's defaults: the manifest APP_ID, the default requester
      // chosen in PrePayTask, and no parser, which means the raw response is used as the pay
      // parameters.
      if (mWX_APP_ID != null) {
        agent.setWxAppID(mWX_APP_ID);
      }
      if (mPrePayRequester != null) {
        agent.setPrePayRequester(mPrePayRequester);
      }
      if (mPrePayParser != null) {
        agent.setPrePayParser(mPrePayParser);
      }
      if (mPayCallBack != null) {
        agent.setPayCallBack(mPayCallBack);
      }

      // Runs asynchronously, so pay() returns before the prepay request finishes.
      agent.prePay();
    }

  }

}
