package com.ralrovel.pay;

/**
 * 要使用此支付组件的用户，必须实现此接口
 */
public interface PayCallBack {

  /**
   * 支付成功会的回调，必须实现，否则无法获取支付结果
   */
  void onSuccess();
}
