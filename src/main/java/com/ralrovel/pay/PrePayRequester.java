package com.ralrovel.pay;

/**
 * 预支付请求接口，向服务器发出请求
 * 开发者可自定义实现，按项目需求修改Http请求的请求参数等
 */

public interface PrePayRequester {

  /**
   * 请求网络的方法，返回预支付的参数
   *
   * @param PrePayUrl 请求的 URL
   * @param params 请求的参数
   * @param RequestHeader 请求的请求头
   * @param errorListener 请求请求失败回调错误监听
   * @return 获取请求的预支付参数
   */
  String requestPayParams(String PrePayUrl, String params, String[] RequestHeader,
                          OnFailListener errorListener);
}
