package com.ralrovel.pay;

/**
 * 向服务器获取预支付参数的结果解析器
 */
public interface PrePayParser {

  /**
   * 解析 预支付结果
   */
  String parse(String prePayResult);

}
