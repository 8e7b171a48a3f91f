/*
 * Defines numbered payment error codes with default texts. Each error's message is built from that
 * table plus optional extra detail, and codes of 2000 and up count as real errors.
 */
package com.ralrovel.pay;

import android.util.SparseArray;

/**
 * 预支付，请求和返回报错信息
 * 错误码（1000-1999）：是 请求支付宿服务 相关的错误
 * 错误码（2000-2999）：预支付结果相关的错误
 * 错误码（3000-3999）：是 PayResult 非 9000 错误码
 */
public class PayError extends Throwable {
	/**
	 * 网络异常
	 */
	public static final int NETWORK_IO = 1001;
	public static final int NETWORK_FAIL = 1002;
	public static final int WX_NO_OR_LOW = 1003;

	/**
	 * 业务层次错误
	 */
	public static final int PREPAY_RESULT = 2001;

	/**
	 * PayResult 判定错误
	 */
	public static final int RESULT_PARSE = 3001;
	public static final int RESULT_DEALING = 3002;
	public static final int RESULT_CANCEL = 3003;
	public static final int RESULT_NETWORK = 3004;
	public static final int RESULT_UNKNOWN = 3005;
	public static final int RESULT_REPEAT = 3006;
	public static final int RESULT_FAIL = 3007;
	public static final int RESULT_OTHER = 3007;


	/**
	 * Filled in the static block below, and make looks up texts here by code.
	 */
	public static final SparseArray<String> messages;

	static {
		messages = new SparseArray<>();
		/*
		 * 网络异常(1XXX)
		 */
		messages.append(NETWORK_IO, "支付失败：网络异常");
		messages.append(NETWORK_FAIL, "支付失败：网络异常");
		messages.append(WX_NO_OR_LOW, "支付失败：未安装微信或微信版本过低");

		/*
		 * 预支付错误 (2XXX)
		 */
		messages.append(PREPAY_RESULT, "支付失败：预支付结果为空");

		/*
		 * PayResult 判定错误(3XXX)
		 */
		messages.append(RESULT_PARSE, "支付失败：支付结果解析错误");
		messages.append(RESULT_DEALING, "支付处理中...");

		messages.append(RESULT_CANCEL, "取消支付");
		messages.append(RESULT_NETWORK, "支付失败：网络连接出错");

		messages.append(RESULT_UNKNOWN, "支付结果未知");
		messages.append(RESULT_REPEAT, "支付失败：重复请求");

		messages.append(RESULT_FAIL, "支付失败：支付错误");
		messages.append(RESULT_OTHER, "支付失败");
	}

	public final int code;

	/**
	 * Uses the table text alone, so PayError(3003) gets the message "取消支付".
	 */
	public PayError(int error) {
		this(error, null);
	}

	public PayError(int code, String info) {
		super(PayError.make(code, info));
		this.code = code;
	}

	/**
	 * Codes below 2000, the 1xxx network group, count as non-errors, and PayAgent forwards only
	 * errors to its listener.
	 */
	public boolean isError() {
		return code >= 2000;
	}

	/**
	 * An error renders as "[code] message", for example "[3004] 支付失败：网络连接出错". A non-error shows
	 * only the message.
	 */
	@Override
	public String toString() {
		if (isError()) {
			return "[" + code + "] " + getMessage();
		} else {
			return getMessage();
		}
	}

	/**
	 * With both table text and detail the result is "text(detail)". With only one of them, that
	 * one is returned, and an unknown code with no detail gives null.
	 */
	private static String make(int code, String info) {
		String msg = messages.get(code);
		if (msg == null) {
			return info;
		} else if (info == null) {
			return msg;
		} else {
			return msg + "(" + info + ")";
		}
	}
}
